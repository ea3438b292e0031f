package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

/**
 * A scheduled reminder: its title, analytics tag and the deep link it opens. Sent whole as JSON
 * in the deep link's payload.
 */
public class UtterNotificationData {

    @SerializedName("title")
    private String title;

    @SerializedName("analyticTag")
    private String analyticTag;

    @SerializedName("notificationAction")
    private String notificationAction;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAnalyticTag() {
        return analyticTag;
    }

    public void setAnalyticTag(String analyticTag) {
        this.analyticTag = analyticTag;
    }

    public String getNotificationAction() {
        return notificationAction;
    }

    public void setNotificationAction(String notificationAction) {
        this.notificationAction = notificationAction;
    }
}
