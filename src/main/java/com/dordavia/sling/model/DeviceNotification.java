package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped body of a live chat message push.
 */
public class DeviceNotification {

    @SerializedName("contentTitle")
    private String contentTitle;

    public String getContentTitle() {
        return contentTitle;
    }
}
