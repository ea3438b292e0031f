package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

/**
 * A user's presence, sent as the ordinal of PresenceStatus and read back from the server's reply.
 */
public class UserPresence {

    @SerializedName("userName")
    private String userName;

    @SerializedName("presenceStatus")
    private int presenceStatus;

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPresenceStatus(int presenceStatus) {
        this.presenceStatus = presenceStatus;
    }

    public int getPresenceStatus() {
        return presenceStatus;
    }
}
