/*
 * One topic's progress within a product report: its status and count from the reply, plus the
 * per-session TopicReportsItem list.
 */
package com.dordavia.sling.model.report;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson-mapped progress of one topic with its session reports, which may be null.
 */
public class TopicsItem {

	@SerializedName(value = "topicId")
	private int topicId;

	@SerializedName(value = "status")
	private int status;

	@SerializedName(value = "topicCount")
	private int topicCount;

	@SerializedName(value = "sessionId")
	private long sessionId;

	/**
	 * Callers must null-check this list before iterating; unlike
	 * ProductTopicReportResponse.topics, it has no empty default.
	 */
	@SerializedName(value = "topicReports")
	private List<TopicReportsItem> topicReports;

	public int getTopicId() {
		return topicId;
	}

	public int getStatus() {
		return status;
	}

	public int getTopicCount() {
		return topicCount;
	}

	public long getSessionId() {
		return sessionId;
	}

	public List<TopicReportsItem> getTopicReports() {
		return topicReports;
	}
}
