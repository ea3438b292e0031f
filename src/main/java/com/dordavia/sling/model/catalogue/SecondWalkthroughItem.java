package com.dordavia.sling.model.catalogue;

/**
 * One page of the second walkthrough: its text, button, media, image and the action its button
 * starts. The offer text stays null unless set.
 */
public class SecondWalkthroughItem {
	private String description;
	private String btnText;
	private String mediaUrl;
	private int resourceId;
	private String actionTag;
	private String offerText;

	public SecondWalkthroughItem(String description, String btnText, String mediaUrl, int resourceId, String actionTag) {
		this.description = description;
		this.btnText = btnText;
		this.mediaUrl = mediaUrl;
		this.resourceId = resourceId;
		this.actionTag = actionTag;
	}

	public String getDescription() {
		return description;
	}

	public String getBtnText() {
		return btnText;
	}

	public String getMediaUrl() {
		return mediaUrl;
	}

	public int getResourceId() {
		return resourceId;
	}

	public String getActionTag() {
		return actionTag;
	}

	public String getOfferText() {
		return offerText;
	}

	public void setOfferText(String offerText) {
		this.offerText = offerText;
	}
}
