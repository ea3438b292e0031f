/*
 * Holds one progress record, built either from stored values through the full constructor or from
 * a topic status request; with getters only, nothing in the class changes it after construction.
 */
package com.dordavia.sling.model.catalogue;

/**
 * A topic's progress status for a user, a row of device_progress_tracker_response. Built from a
 * TopicStatusRequest it has a topic count of 0.
 */
public class DeviceProgressTrackerResponse {
	private String userName;
	private int topicId;
	private int progressStatus;
	private int topicCount;
	private int catalogueId;
	private int categoryId;
	private int productId;
	/**
	 * A long, unlike the int ids, matching the long session id in SessionResponse.
	 */
	private long sessionId;

	/**
	 * Six int parameters follow one another from topicId to productId, so the compiler cannot
	 * catch a swapped pair.
	 */
	public DeviceProgressTrackerResponse(String userName, int topicId, int progressStatus, int topicCount,
	                                     int catalogueId, int categoryId, int productId, long sessionId) {
		this.userName = userName;
		this.topicId = topicId;
		this.progressStatus = progressStatus;
		this.topicCount = topicCount;
		this.catalogueId = catalogueId;
		this.categoryId = categoryId;
		this.productId = productId;
		this.sessionId = sessionId;
	}

	/**
	 * The request's getUserId value becomes userName; the remaining values are read through the
	 * request's getters in constructor order, and a null request throws NullPointerException.
	 */
	public DeviceProgressTrackerResponse(TopicStatusRequest request) {
		this(request.getUserId(), request.getTopicId(), request.getProgressStatus(), 0,
				request.getCatalogueId(), request.getCategoryId(), request.getProductId(), request.getSessionId());
	}

	public String getUserName() {
		return userName;
	}

	public int getTopicId() {
		return topicId;
	}

	public int getProgressStatus() {
		return progressStatus;
	}

	public int getTopicCount() {
		return topicCount;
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

	public long getSessionId() {
		return sessionId;
	}
}
