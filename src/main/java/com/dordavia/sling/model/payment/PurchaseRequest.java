/*
 * Gson-mapped purchase record. It is filled once through the constructor, as
 * PurchaseRequestBuilder.build does, and afterwards only the order id and checksum can change. In
 * the constructor, null or empty order and transaction ids are replaced by "-1".
 */
package com.dordavia.sling.model.payment;

import com.dordavia.sling.util.StringUtils;
import com.google.gson.annotations.SerializedName;

public class PurchaseRequest {
	@SerializedName("userName")
	private String mUserName;
	
	@SerializedName("planId")
	private String mPlanId;
	
	@SerializedName("paymentMode")
	private String mPaymentMode;
	
	/**
	 * A boxed Double, so it is null when the builder never set an amount.
	 */
	@SerializedName("amount")
	private Double amount;
	
	@SerializedName("currencyCode")
	private String currencyCode;
	
	@SerializedName("countryCode")
	private String countryCode;

	/**
	 * Status and status code are separate ints, copied unchanged by the constructor.
	 */
	@SerializedName("paymentStatus")
	private int mPaymentStatus;

	@SerializedName("paymentStatusCode")
	private int mPaymentStatusCode;

	@SerializedName("orderId")
	private String mOrderId;
	
	@SerializedName("transactionId")
	private String mTransactionId;
	
	@SerializedName("paymentTS")
	private String mPaymentTS;

	@SerializedName("inAppPaymentGatewayType")
	private int inAppPaymentGatewayType;

	@SerializedName("catalogueId")
	private int catalogueId;

	@SerializedName("categoryId")
	private int categoryId;

	@SerializedName("productId")
	private int productId;

	@SerializedName("checksumhash")
	private String checksumhash;

	/**
	 * Substituted for a null or empty order id or transaction id in the constructor.
	 */
	private static final String FORTUMO_FAILURE_CODE = "-1";
	
	/**
	 * Assigns every field; for example, orderId "" and transactionId null both end up stored as
	 * "-1", while a real id passes through unchanged.
	 */
	public PurchaseRequest(String userName,String planId,
	                       String paymentMode, Double amount, String currencyCode,
	                       String countryCode, int paymentStatus, int paymentStatusCode, String orderId,
	                       String transactionId, String paymentTS, int inAppPaymentGatewayType, int catalogueId,
	                       int categoryId, int productId, String checksumhash) {
		this.mPlanId = planId;
		this.mPaymentMode = paymentMode;
		this.amount = amount;
		this.currencyCode = currencyCode;
		this.countryCode = countryCode;
		this.mPaymentTS = paymentTS;
		this.mPaymentStatus = paymentStatus;
		if (StringUtils.isNullOrEmpty(orderId)) {
			orderId = FORTUMO_FAILURE_CODE;
		}
		mOrderId = orderId;
		if (StringUtils.isNullOrEmpty(transactionId)) {
			transactionId = FORTUMO_FAILURE_CODE;
		}
		mTransactionId = transactionId;
		this.mUserName = userName;
		this.mPaymentStatusCode = paymentStatusCode;
		this.inAppPaymentGatewayType = inAppPaymentGatewayType;
		this.catalogueId = catalogueId;
		this.categoryId = categoryId;
		this.productId = productId;
		this.checksumhash = checksumhash;
	}
	
	/**
	 * Returns the same field as getmUserName.
	 */
	public String getUserName() {
		return mUserName;
	}

	public String getmPlanId() {
		return mPlanId;
	}

	/**
	 * Unlike the constructor, this does not replace a null or empty value with "-1".
	 */
	public void setmOrderId(String mOrderId) {
		this.mOrderId = mOrderId;
	}

	public Double getAmount() {
		return amount;
	}

	public String getmUserName() {
		return mUserName;
	}

	public String getCountryCode() {
		return countryCode;
	}
	
	public String getCurrencyCode() {
		return currencyCode;
	}
	
	public String getmPaymentMode() {
		return mPaymentMode;
	}


	public int getmPaymentStatus() {
		return mPaymentStatus;
	}

	public int getmPaymentStatusCode() {
		return mPaymentStatusCode;
	}

	public String getmOrderId() {
		return mOrderId;
	}

	public String getmTransactionId() {
		return mTransactionId;
	}

	public String getmPaymentTS() {
		return mPaymentTS;
	}

	public int getInAppPaymentGatewayType() {
		return inAppPaymentGatewayType;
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

	public String getChecksumhash() {
		return checksumhash;
	}

	/**
	 * Lets the checksum be set or replaced after construction, with no check applied.
	 */
	public void setChecksumhash(String checksumhash) {
		this.checksumhash = checksumhash;
	}
}
