/*
 * Request body that Gson serializes to report a topic's progress. The constructor sets all seven
 * fields and there are no setters. Each @SerializedName key equals its field name, so renaming a
 * field leaves the JSON keys unchanged.
 */
package com.dordavia.sling.model.catalogue;

import com.google.gson.annotations.SerializedName;

/**
 * Request body that reports a topic's progress status for a session.
 */
public class TopicStatusRequest {

	@SerializedName(value = "userId")
	private String userId;

	@SerializedName(value = "topicId")
	private int topicId;

	@SerializedName(value = "progressStatus")
	private int progressStatus;

	/**
	 * sessionId is a long while the other ids are int, so only this id can hold values above
	 * 2147483647.
	 */
	@SerializedName(value = "sessionId")
	private long sessionId;

	@SerializedName(value = "catalogueId")
	private int catalogueId;

	@SerializedName(value = "categoryId")
	private int categoryId;

	@SerializedName(value = "productId")
	private int productId;

	public TopicStatusRequest(String userId, int topicId, int progressStatus, long sessionId,
	                          int catalogueId, int categoryId, int productId) {
		this.userId = userId;
		this.topicId = topicId;
		this.progressStatus = progressStatus;
		this.sessionId = sessionId;
		this.catalogueId = catalogueId;
		this.categoryId = categoryId;
		this.productId = productId;
	}

	public String getUserId() {
		return userId;
	}

	public int getTopicId() {
		return topicId;
	}

	public int getProgressStatus() {
		return progressStatus;
	}

	public long getSessionId() {
		return sessionId;
	}

	public int getCatalogueId() {
		return catalogueId;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public int getProductId() {
		return productId;
	}
}
