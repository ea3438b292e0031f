/*
 * Holds one session report for a user and topic: session id and type, timestamp, counts of right
 * and wrong answers, a normalized right count, a topic name and report JSON text. Gson maps the
 * fields from JSON. The constructor fills the ids and counts, while the topic name and report text
 * arrive through Gson or their setters. As an Item it never reports itself as a category.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

public class UserReports implements Item {

    private String userName;
    @SerializedName("sessionId")
    private long sessionId;
    @SerializedName("topicName")
    private String topicName;
    @SerializedName("sessionType")
    public int sessionType;
    /**
     * Filled from the JSON key "report" or through setReportsJson; no getter returns it.
     */
    @SerializedName("report")
    private String reportsJson;
    @SerializedName("timeStamp")
    private long reportTS;
    @SerializedName("topicId")
    private int topicId;

    private int rightCount;
    private int wrongCount;
    private float rightCountNormalized;

    /**
     * Leaves topicName and reportsJson null until Gson or their setters fill them.
     */
    public UserReports(String userName, int topicId, long sessionId, int sessionType, int rightCount, int wrongCount, float rightCountNormalized, long reportTS) {
        this.userName = userName;
        this.sessionId = sessionId;
        this.sessionType = sessionType;
        this.reportTS = reportTS;
        this.topicId = topicId;
        this.rightCount = rightCount;
        this.wrongCount = wrongCount;
        this.rightCountNormalized = rightCountNormalized;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getSessionId() {
        return sessionId;
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public int getSessionType() {
        return sessionType;
    }

    public void setSessionType(int sessionType) {
        this.sessionType = sessionType;
    }

    public void setReportsJson(final String reportsJson) {
        this.reportsJson = reportsJson;
    }

    public long getReportTS() {
        return this.reportTS;
    }

    public void setReportTS(long reportTS) {
        this.reportTS = reportTS;
    }

    public int getTopicId() {
        return this.topicId;
    }

    public void setTopicId(int topicId) {
        this.topicId = topicId;
    }

    public int getRightCount() {
        return this.rightCount;
    }

    public void setRightCount(int rightCount) {
        this.rightCount = rightCount;
    }

    public int getWrongCount() {
        return this.wrongCount;
    }

    public void setWrongCount(int wrongCount) {
        this.wrongCount = wrongCount;
    }

    public float getRightCountNormalized() {
        return this.rightCountNormalized;
    }

    public void setRightCountNormalized(float rightCountNormalized) {
        this.rightCountNormalized = rightCountNormalized;
    }

    /**
     * Always false: a report is never treated as a category.
     */
    @Override
    public boolean isCategory() {
        return false;
    }
}
