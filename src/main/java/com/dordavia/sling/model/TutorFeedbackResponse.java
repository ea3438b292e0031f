package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Gson-mapped tutor feedback of a learner, with the learner's group and completed session count.
 */
public class TutorFeedbackResponse {

    @SerializedName("feedbackList")
    private ArrayList<TutorFeedback> feedbackList;

    @SerializedName("completedSessionCount")
    private int completedSessionCount;

    @SerializedName("groupName")
    private String groupName;

    public ArrayList<TutorFeedback> getFeedbackList() {
        return feedbackList;
    }

    public int getCompletedSessionCount() {
        return completedSessionCount;
    }

    public String getGroupName() {
        return groupName;
    }
}
