/*
 * One payment record, built either by Gson from the payment history reply or through the
 * fifteen-argument constructor. setUserName is the only setter, so every field except userName is
 * fixed after creation. The status appears twice, as the text paymentStatus and the integer
 * paymentStatusCode. The catalogue, category and product ids link the payment to that content.
 */
package com.dordavia.sling.model.payment;

import com.google.gson.annotations.SerializedName;

/**
 * One payment of the user, from the payment history response and the payment_history table.
 */
public class PaymentHistoryItem
{
    @SerializedName("userName")
    private String userName;

    @SerializedName("planId")
    private int planId;

    @SerializedName("paymentMethodId")
    private int paymentMethodId;

    /**
     * Three identifiers are kept apart: transactionId, orderId and slingTxnId; none is derived
     * from another here.
     */
    @SerializedName("transactionId")
    private String transactionId;

    /**
     * amount is a double that only has meaning together with currencyCode; nothing here converts
     * or rounds it.
     */
    @SerializedName("amount")
    private double amount;

    @SerializedName("currencyCode")
    private String currencyCode;

    @SerializedName("orderId")
    private String orderId;

    @SerializedName("paymentMode")
    private String paymentMode;

    /**
     * paymentTS is stored as given by the reply or table; nothing here converts its unit.
     */
    @SerializedName("paymentTS")
    private long paymentTS;

    /**
     * paymentStatus and paymentStatusCode are stored separately, and nothing here keeps them
     * consistent.
     */
    @SerializedName("paymentStatus")
    private String paymentStatus;

    @SerializedName("paymentStatusCode")
    private int paymentStatusCode;

    @SerializedName("slingTxnId")
    private String slingTxnId;

    @SerializedName("catalogueId")
    private int catalogueId;

    @SerializedName("categoryId")
    private int categoryId;

    @SerializedName("productId")
    private int productId;

    /**
     * Parameters follow the field order. Neighbouring parameters often share a type, such as the
     * three trailing ints and the strings in the middle, so a call with swapped arguments still
     * compiles.
     */
    public PaymentHistoryItem(String userName, int planId, int paymentMethodId, String transactionId, double amount,
                              String currencyCode, String orderId, String paymentMode, long paymentTS,
                              String paymentStatus, int paymentStatusCode, String slingTxnId, int catalogueId,
                              int categoryId, int productId)
    {
        this.userName = userName;
        this.planId = planId;
        this.paymentMethodId = paymentMethodId;
        this.transactionId = transactionId;
        this.amount = amount;
        this.currencyCode = currencyCode;
        this.orderId = orderId;
        this.paymentMode = paymentMode;
        this.paymentTS = paymentTS;
        this.paymentStatus = paymentStatus;
        this.paymentStatusCode = paymentStatusCode;
        this.slingTxnId = slingTxnId;
        this.catalogueId = catalogueId;
        this.categoryId = categoryId;
        this.productId = productId;
    }

    public String getUserName()
    {
        return userName;
    }

    /**
     * The only mutator, letting callers set the owning user after the item is built.
     */
    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public int getPlanId()
    {
        return planId;
    }

    public int getPaymentMethodId()
    {
        return paymentMethodId;
    }

    public String getTransactionId()
    {
        return transactionId;
    }

    public double getAmount()
    {
        return amount;
    }

    public String getCurrencyCode()
    {
        return currencyCode;
    }

    public String getOrderId()
    {
        return orderId;
    }

    public String getPaymentMode()
    {
        return paymentMode;
    }

    public long getPaymentTS()
    {
        return paymentTS;
    }

    public String getPaymentStatus()
    {
        return paymentStatus;
    }

    public int getPaymentStatusCode()
    {
        return paymentStatusCode;
    }

    public String getSlingTxnId()
    {
        return slingTxnId;
    }

    public int getCatalogueId()
    {
        return catalogueId;
    }

    public int getCategoryId()
    {
        return categoryId;
    }

    public int getProductId()
    {
        return productId;
    }
}
