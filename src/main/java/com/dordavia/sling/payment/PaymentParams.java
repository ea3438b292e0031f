/*
 * Carries the inputs of one payment request to a provider helper. Each constructor fills only the
 * fields its flow needs and leaves the others null, or 0 for retryCount, and no setter changes
 * them afterwards. PaytmHelper reads the order, customer, amount, mobile and email fields.
 * RazorPayHelper reads the order, amount, mobile and email fields.
 */
package com.dordavia.sling.payment;

import com.dordavia.sling.model.payment.CarrierBillingConfig;
import com.dordavia.sling.model.payment.FortumoConfig;

public class PaymentParams {

    private String orderId;

    private String customerId;

    /**
     * Kept as a string and passed on unchanged, into the checksum request body or the payment
     * screen's extras.
     */
    private String amount;

    private String email;

    private String mobileNo;

    private String reference;

    /**
     * Only the seven-argument constructor sets this; every other constructor leaves it 0.
     */
    private int retryCount;

    private FortumoConfig fortumoConfig;

    private CarrierBillingConfig carrierBillingConfig;

    /**
     * Every constructor sets this; it is the only field all of them fill.
     */
    private String token;


    public String getToken() {
        return token;
    }


    public PaymentParams(String orderId, String customerId, String amount, String email, String mobileNo, String token) {
        this.orderId = orderId;
        this.customerId = customerId;
        this.amount = amount;
        this.email = email;
        this.mobileNo = mobileNo;
        this.token = token;
    }

    public PaymentParams(String orderId, String customerId, String amount, String email, String mobileNo, String token, int retryCount) {
        this.orderId = orderId;
        this.customerId = customerId;
        this.amount = amount;
        this.email = email;
        this.mobileNo = mobileNo;
        this.token = token;
        this.retryCount = retryCount;
    }


    /**
     * Sets order and customer only. Amount, email and mobile stay null, so a checksum body built
     * from this has no MOBILE_NO or EMAIL entry.
     */
    public PaymentParams(String orderId, String customerId, String token) {

        this.orderId = orderId;
        this.customerId = customerId;
        this.token = token;
    }

    /**
     * Fills only the carrier billing config and the token; the other fields stay unset.
     */
    public PaymentParams(CarrierBillingConfig carrierBillingConfig, String token) {
        this.carrierBillingConfig = carrierBillingConfig;
        this.token = token;
    }

    /**
     * Fills only the reference and the token.
     */
    public PaymentParams(String reference, String token) {
        this.reference = reference;
        this.token = token;
    }

    /**
     * Fills only the mp payment config and the token, as FortumoHelper.startPayment needs.
     */
    public PaymentParams(FortumoConfig fortumoConfig, String token) {
        this.fortumoConfig = fortumoConfig;
        this.token = token;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getCustomerId() {
        return customerId;
    }

    public String getAmount() {
        return amount;
    }

    public String getEmail() {
        return email;
    }

    public String getMobileNo() {
        return mobileNo;
    }

    public String getReference() {
        return reference;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public FortumoConfig getFortumoConfig() {
        return fortumoConfig;
    }

    public CarrierBillingConfig getCarrierBillingConfig() {
        return carrierBillingConfig;
    }
}
