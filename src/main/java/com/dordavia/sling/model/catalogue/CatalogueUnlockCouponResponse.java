package com.dordavia.sling.model.catalogue;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped reply to a catalogue subscription with a coupon: the transaction and the plan.
 */
public class CatalogueUnlockCouponResponse {

	@SerializedName(value = "planId")
	private int planId;

	@SerializedName(value = "orderId")
	private String orderId;

	@SerializedName(value = "transactionId")
	private String transactionId;

	@SerializedName(value = "rechargeTS")
	private long rechargeTS;

	public int getPlanId() {
		return planId;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public long getRechargeTS() {
		return rechargeTS;
	}
}
