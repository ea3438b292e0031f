package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped answer to a session request: the session and the tutor who accepted it. A session
 * id of 0 means no tutor was found.
 */
public class SessionResponse {

    @SerializedName("sessionId")
    private long sessionId;

    @SerializedName("sessionAcceptorId")
    private String sessionAcceptorId;

    @SerializedName("startTimeStamp")
    private long startTimeStamp;

    public long getSessionId() {
        return sessionId;
    }

    public String getSessionAcceptorId() {
        return sessionAcceptorId;
    }

    public long getStartTimeStamp() {
        return startTimeStamp;
    }
}
