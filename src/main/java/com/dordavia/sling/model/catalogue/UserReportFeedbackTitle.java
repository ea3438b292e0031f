package com.dordavia.sling.model.catalogue;

import com.dordavia.sling.model.Item;

/**
 * Title row of a group in the report feedback list; type 0 marks the group that needs
 * improvement.
 */
public class UserReportFeedbackTitle implements Item {
	private String title;
	private int type;

	public UserReportFeedbackTitle(String title, int type) {
		this.title = title;
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public int getType() {
		return type;
	}

	@Override
	public boolean isCategory() {
		return true;
	}
}
