package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

/**
 * Request body for the tutor feedback about another user.
 */
public class GetFeedbackRequest {

    @SerializedName("otherUser")
    private String otherUser;

    @SerializedName("getType")
    private int getType;

    public GetFeedbackRequest(String otherUser, int getType) {
        this.otherUser = otherUser;
        this.getType = getType;
    }
}
