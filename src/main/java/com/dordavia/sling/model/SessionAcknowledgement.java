package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

/**
 * Request body acknowledging a session, with the ordinal of its close reason.
 */
public class SessionAcknowledgement {

    @SerializedName("sessionId")
    private long sessionId;

    @SerializedName("sessionAckStatus")
    private int sessionAckStatus;

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public void setSessionAckStatus(int sessionAckStatus) {
        this.sessionAckStatus = sessionAckStatus;
    }
}
