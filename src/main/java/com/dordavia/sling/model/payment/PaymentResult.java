/*
 * Mutable carrier of one payment's outcome. The three-argument constructor sets the result,
 * provider and error text. The no-argument constructor plus setters build a full transaction
 * record field by field. Nothing here checks that the fields agree with result.
 */
package com.dordavia.sling.model.payment;

import com.dordavia.sling.status.PaymentProvider;

/**
 * Outcome of a Paytm or Google Play payment. result is 0 for an error before any transaction,
 * 1 for success and 2 for failure. statusCode stays -8149361 until a provider code is set, and
 * that value means "no status code".
 */
public class PaymentResult {
    /**
     * With the no-argument constructor, result stays 0, the error code, until setResult is called.
     */
    private int result;
    private PaymentProvider paymentMethod;
    private String errorMsg;
    private String orderId;
    /**
     * Stays 0 until setTxnTs is called.
     */
    private long txnTs;
    private String txnId;
    /**
     * amount is a boxed Double, so it is null until set, and unboxing it to a double before then
     * throws NullPointerException.
     */
    private Double amount;
    private String currencyCode;
    private String countryCode;
    private String checksumHash;
    /**
     * The field is initialized here, so both constructors start from the no-status marker. Compare
     * against this exact value, not 0, to tell whether a provider code arrived.
     */
    private int statusCode = -8149361;

    public PaymentResult() {
    }

    /**
     * Every other field keeps its default: the strings and amount stay null, txnTs stays 0 and
     * statusCode stays at the marker.
     */
    public PaymentResult(int result, PaymentProvider paymentMethod, String errorMsg) {
        this.result = result;
        this.paymentMethod = paymentMethod;
        this.errorMsg = errorMsg;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public PaymentProvider getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(PaymentProvider paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public long getTxnTs() {
        return txnTs;
    }

    public void setTxnTs(long txnTs) {
        this.txnTs = txnTs;
    }

    public String getTxnId() {
        return txnId;
    }

    public void setTxnId(String txnId) {
        this.txnId = txnId;
    }

    public Double getAmount() {
        return amount;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getChecksumHash() {
        return checksumHash;
    }

    public void setChecksumHash(String checksumHash) {
        this.checksumHash = checksumHash;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }
}
