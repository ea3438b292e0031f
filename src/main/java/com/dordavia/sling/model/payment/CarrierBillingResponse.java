/*
 * Read-only Gson target for a carrier billing reply. Only deserialization fills the fields, and
 * the getters expose them; there are no setters and no constructor.
 */
package com.dordavia.sling.model.payment;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped reply of a carrier billing request. paymentStatus is an ordinal of
 * PaymentController.PaymentStatus and paymentMethodId a PaymentProvider value.
 */
public class CarrierBillingResponse
{
    @SerializedName("paymentMethodId")
    private int paymentMethodId;

    @SerializedName("paymentStatus")
    private int paymentStatus;

    @SerializedName("orderId")
    private String orderId;

    /**
     * transactionTS is kept as the raw JSON string, unlike the long timestamps in CouponResponse
     * and PaymentHistoryItem, so callers parse it themselves.
     */
    @SerializedName("transactionTS")
    private String transactionTS;

    @SerializedName("consentUrl")
    private String consentUrl;

    /**
     * amount is a double, so it holds the value as parsed binary floating point, not as an exact
     * decimal.
     */
    @SerializedName("amount")
    private double amount;

    @SerializedName("errorMessage")
    private String errorMessage;

    public int getPaymentMethodId()
    {
        return paymentMethodId;
    }

    public int getPaymentStatus()
    {
        return paymentStatus;
    }

    public String getOrderId()
    {
        return orderId;
    }

    public String getTransactionTS()
    {
        return transactionTS;
    }

    public String getConsentUrl()
    {
        return consentUrl;
    }

    public double getAmount()
    {
        return amount;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }
}
