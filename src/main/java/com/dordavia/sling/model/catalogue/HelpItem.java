package com.dordavia.sling.model.catalogue;

/**
 * The "talk to an expert" row of the catalogue list: its message string resource, an optional
 * condition text and whether it is locked.
 */
public class HelpItem {
	private int messageRes;
	private String condition;
	private boolean locked;

	public HelpItem(int messageRes, String condition, boolean locked) {
		this.messageRes = messageRes;
		this.condition = condition;
		this.locked = locked;
	}

	public int getMessageRes() {
		return messageRes;
	}

	public String getCondition() {
		return condition;
	}

	public boolean isLocked() {
		return locked;
	}
}
