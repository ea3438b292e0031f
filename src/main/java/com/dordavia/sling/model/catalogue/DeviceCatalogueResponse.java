/*
 * Gson fills every field from the device catalogue reply; the class has only getters, so callers
 * copy out what they keep, such as the timestamp and flags.
 */
package com.dordavia.sling.model.catalogue;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson-mapped catalogue response with the user's feature flags and the data timestamp.
 */
public class DeviceCatalogueResponse {

	/**
	 * Null when the JSON has no catalogues key.
	 */
	@SerializedName(value = "catalogues")
	private List<Catalogue> catalogues;

	/**
	 * A missing key leaves this at 0, since primitive fields keep their default.
	 */
	@SerializedName(value = "timeStamp")
	private long timeStamp;

	/**
	 * Unlike the three boolean flags below, this one is an int, so its getter returns the raw
	 * value rather than true or false.
	 */
	@SerializedName(value = "isExpertChatEnabled")
	private int isExpertChatEnabled;

	@SerializedName(value = "isUtterLiveChatEnabled")
	private boolean isUtterLiveChatEnabled;

	@SerializedName(value = "isShareDialogEnabled")
	private boolean isShareDialogEnabled;

	@SerializedName(value = "isUtterNotificationsEnabled")
	private boolean isUtterNotificationsEnabled;

	public List<Catalogue> getCatalogues() {
		return catalogues;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public int getIsExpertChatEnabled() {
		return isExpertChatEnabled;
	}

	public boolean isUtterLiveChatEnabled() {
		return isUtterLiveChatEnabled;
	}

	public boolean isShareDialogEnabled() {
		return isShareDialogEnabled;
	}

	public boolean isUtterNotificationsEnabled() {
		return isUtterNotificationsEnabled;
	}
}
