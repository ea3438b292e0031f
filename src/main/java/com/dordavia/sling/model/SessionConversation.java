/*
 * Holds the upload request for one session's conversations, set once by the constructor and
 * written by Gson under the annotated keys.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Request body uploading the conversations of a session.
 */
public class SessionConversation {

    @SerializedName("sessionId")
    private long sessionId;

    /**
     * Stores the caller's list rather than a copy, so any change made to that list before Gson
     * writes the request shows up in the body.
     */
    @SerializedName("conversations")
    private ArrayList<ChatConversation> conversations;

    @SerializedName("trendName")
    private String trendName;

    @SerializedName("sessionStartTime")
    private long sessionStartTime;

    /**
     * The student and tutor ids are Strings, unlike the long sessionId.
     */
    @SerializedName("studentId")
    private String studentId;

    @SerializedName("tutorId")
    private String tutorId;

    public SessionConversation(long sessionId, ArrayList<ChatConversation> conversations, String trendName,
                               long sessionStartTime, String studentId, String tutorId) {
        this.sessionId = sessionId;
        this.conversations = conversations;
        this.trendName = trendName;
        this.sessionStartTime = sessionStartTime;
        this.studentId = studentId;
        this.tutorId = tutorId;
    }
}
