package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped answer to whether a session is still valid.
 */
public class SessionValidityResponse {

    @SerializedName("sessionId")
    private long sessionId;

    @SerializedName("isValid")
    private boolean isValid;

    public long getSessionId() {
        return sessionId;
    }

    public boolean isValid() {
        return isValid;
    }
}
