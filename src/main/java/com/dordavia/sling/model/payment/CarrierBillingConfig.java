package com.dordavia.sling.model.payment;

import com.google.gson.annotations.SerializedName;

/**
 * Request body of a carrier billing payment or consent page: the pending purchase it pays for.
 */
public class CarrierBillingConfig
{
    @SerializedName("purchaseRequest")
    private PurchaseRequest mPurchaseRequest;

    public CarrierBillingConfig(PurchaseRequest purchaseRequest)
    {
        mPurchaseRequest = purchaseRequest;
    }
}
