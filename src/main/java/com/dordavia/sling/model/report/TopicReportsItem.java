/*
 * Leaf of the report tree: one session's counts on a topic, filled only by Gson and read through
 * getters.
 */
package com.dordavia.sling.model.report;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped report of one session on a topic.
 */
public class TopicReportsItem {

	/**
	 * sessionId is a long, matching TopicStatusRequest.sessionId and TopicsItem.sessionId.
	 */
	@SerializedName(value = "sessionId")
	private long sessionId;

	@SerializedName(value = "sessionType")
	private int sessionType;

	@SerializedName(value = "rightCount")
	private int rightCount;

	@SerializedName(value = "wrongCount")
	private int wrongCount;

	/**
	 * The reply supplies this float; this class does not compute it from rightCount and
	 * wrongCount.
	 */
	@SerializedName(value = "rightCountNormalized")
	private float rightCountNormalized;

	@SerializedName(value = "timeStamp")
	private long timeStamp;

	public long getSessionId() {
		return sessionId;
	}

	public int getSessionType() {
		return sessionType;
	}

	public int getRightCount() {
		return rightCount;
	}

	public int getWrongCount() {
		return wrongCount;
	}

	public float getRightCountNormalized() {
		return rightCountNormalized;
	}

	public long getTimeStamp() {
		return timeStamp;
	}
}
