package com.dordavia.sling.model.catalogue;

/**
 * The payment reminder row of the catalogue list. The offer text may be null.
 */
public class PaymentReminderItem {
	private String message;
	private String offerText;

	public PaymentReminderItem(String message, String offerText) {
		this.message = message;
		this.offerText = offerText;
	}

	public String getMessage() {
		return message;
	}

	public String getOfferText() {
		return offerText;
	}
}
