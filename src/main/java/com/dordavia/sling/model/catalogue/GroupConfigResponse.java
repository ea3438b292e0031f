/*
 * Gson fills both fields, and missing keys leave false and 0; isExpertChatEnabled is an int here,
 * as in the catalogue response, rather than a boolean.
 */
package com.dordavia.sling.model.catalogue;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped configuration of the user's group.
 */
public class GroupConfigResponse {

	@SerializedName(value = "isProfileMandatory")
	private boolean isProfileMandatory;

	@SerializedName(value = "isExpertChatEnabled")
	private int isExpertChatEnabled;

	public boolean getIsProfileMandatory() {
		return isProfileMandatory;
	}

	public int getIsExpertChatEnabled() {
		return isExpertChatEnabled;
	}
}
