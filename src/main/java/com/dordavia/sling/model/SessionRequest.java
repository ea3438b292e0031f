/*
 * Collects the details of one live session request through setters only; the class has no getters,
 * so its values are read by serializing it with Gson, which writes each field under the key in its
 * annotation.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Request body for a live session with a tutor. The duration is in minutes.
 */
public class SessionRequest {

    /**
     * Like the other numeric fields, this stays 0 if its setter is never called, and Gson still
     * writes that 0, whereas a string left unset stays null and Gson's default settings omit it.
     */
    @SerializedName("sessionRequestId")
    private long sessionRequestId;

    @SerializedName("requestTimeStamp")
    private long requestTimeStamp;

    /**
     * Unless set, this stays null and is left out of the JSON by default; the setter stores the
     * caller's list itself, so later changes to that list show up here.
     */
    @SerializedName("sessionRejectorList")
    private ArrayList<String> sessionRejectorList;

    @SerializedName("sessionRequestor")
    private String sessionRequestor;

    @SerializedName("sessionName")
    private String sessionName;

    @SerializedName("sessionDuration")
    private int sessionDuration;

    @SerializedName("catalogId")
    private int catalogId;

    @SerializedName("categoryId")
    private int categoryId;

    @SerializedName("productId")
    private int productId;

    @SerializedName("topicId")
    private int topicId;

    public void setSessionRequestId(long sessionRequestId) {
        this.sessionRequestId = sessionRequestId;
    }

    public void setRequestTimeStamp(long requestTimeStamp) {
        this.requestTimeStamp = requestTimeStamp;
    }

    /**
     * Taking ArrayList rather than List means callers holding another List type must copy it
     * first.
     */
    public void setSessionRejectorList(ArrayList<String> sessionRejectorList) {
        this.sessionRejectorList = sessionRejectorList;
    }

    public void setSessionRequestor(String sessionRequestor) {
        this.sessionRequestor = sessionRequestor;
    }

    public void setSessionName(String sessionName) {
        this.sessionName = sessionName;
    }

    public void setSessionDuration(int sessionDuration) {
        this.sessionDuration = sessionDuration;
    }

    public void setCatalogId(int catalogId) {
        this.catalogId = catalogId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public void setTopicId(int topicId) {
        this.topicId = topicId;
    }
}
