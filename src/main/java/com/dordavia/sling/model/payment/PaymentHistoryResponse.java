/*
 * Gson target for the payment history list. The field has no initializer, so getPaymentHistoryList
 * returns null when the reply lacks the key.
 */
package com.dordavia.sling.model.payment;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Gson-mapped payment history of the user.
 */
public class PaymentHistoryResponse
{
    @SerializedName("paymentHistoryList")
    private ArrayList<PaymentHistoryItem> paymentHistoryList;

    public ArrayList<PaymentHistoryItem> getPaymentHistoryList()
    {
        return paymentHistoryList;
    }
}
