/*
 * Fluent builder for PurchaseRequest. Each setter stores one value and returns this, so calls
 * chain, and build passes the collected values to the constructor in its parameter order.
 */
package com.dordavia.sling.model.payment;

/**
 * Any field left unset keeps its Java default: null for the strings and the amount, 0 for the int
 * ids and status values.
 */
public class PurchaseRequestBuilder {
	private String userName;
	private String planId;
	private String paymentMode;
	/**
	 * Boxed, so an unset amount reaches PurchaseRequest as null rather than 0.
	 */
	private Double amount;
	private String currencyCode;
	private String countryCode;

	private String transactionId;
	private int paymentStatus;
	private int paymentStatusCode;
	private String orderId;
	private String paymentTS;

	private int inAppPaymentGatewayType;
	private int catalogueId;
	private int categoryId;
	private int productId;
	private String checksumhash;

	public PurchaseRequestBuilder setUserName(String userName) {
		this.userName = userName;
		return this;
	}

	public PurchaseRequestBuilder setPlanId(String planId) {
		this.planId = planId;
		return this;
	}

	public PurchaseRequestBuilder setPaymentMode(String paymentMode) {
		this.paymentMode = paymentMode;
		return this;
	}

	public PurchaseRequestBuilder setAmount(Double amount) {
		this.amount = amount;
		return this;
	}

	public PurchaseRequestBuilder setCountryCode(String countryCode) {
		this.countryCode = countryCode;
		return this;
	}

	public PurchaseRequestBuilder setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
		return this;
	}

	public PurchaseRequestBuilder setPaymentStatus(int paymentStatus) {
		this.paymentStatus = paymentStatus;
		return this;
	}

	public PurchaseRequestBuilder setPaymentStatusCode(int paymentStatusCode) {
		this.paymentStatusCode = paymentStatusCode;
		return this;
	}

	public PurchaseRequestBuilder setOrderId(String orderId) {
		this.orderId = orderId;
		return this;
	}

	public PurchaseRequestBuilder setTransactionId(String transactionId) {
		this.transactionId = transactionId;
		return this;
	}

	public PurchaseRequestBuilder setPaymentTS(String paymentTS) {
		this.paymentTS = paymentTS;
		return this;
	}

	public PurchaseRequestBuilder setInAppPaymentGatewayType(int inAppPaymentGatewayType) {
		this.inAppPaymentGatewayType = inAppPaymentGatewayType;
		return this;
	}

	public PurchaseRequestBuilder setCatalogueId(int catalogueId) {
		this.catalogueId = catalogueId;
		return this;
	}

	public PurchaseRequestBuilder setCategoryId(int categoryId) {
		this.categoryId = categoryId;
		return this;
	}

	public PurchaseRequestBuilder setProductId(int productId) {
		this.productId = productId;
		return this;
	}

	/**
	 * Each call creates a new PurchaseRequest from the current values without resetting the
	 * builder, so one builder can produce several requests; unset order and transaction ids arrive
	 * as null and become "-1" in the constructor.
	 */
	public PurchaseRequest build() {

		// The argument order must match the constructor exactly: several neighbouring parameters
		// share a type, such as the String ids or catalogueId, categoryId and productId, so a swap
		// would still compile.
		PurchaseRequest request =
				new PurchaseRequest(userName, planId, paymentMode, amount,
						currencyCode, countryCode, paymentStatus, paymentStatusCode, orderId, transactionId,
						paymentTS, inAppPaymentGatewayType, catalogueId, categoryId, productId, checksumhash);

		return request;
	}

	/**
	 * Chains like the other setters even though it is declared after build.
	 */
	public PurchaseRequestBuilder setChecksumhash(String checksumhash) {
		this.checksumhash = checksumhash;
		return this;
	}
}
