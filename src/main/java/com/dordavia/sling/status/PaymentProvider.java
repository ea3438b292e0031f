/*
 * Payment providers, each with its own Gson wire name that does not always match the constant
 * name.
 */
package com.dordavia.sling.status;

import com.google.gson.annotations.SerializedName;

/**
 * Payment provider constants
 */
public enum PaymentProvider {
    @SerializedName("coupons")
    Coupon,
    @SerializedName("paytm")
    Paytm,
    @SerializedName("Google")
    Google_Play,
    @SerializedName("Fortumo")
    Fortumo,
    @SerializedName("FreeCharge")
    FreeCharge,
    @SerializedName("Robi")
    Robi,
    @SerializedName("IMIMobile")
    OoredooIMIMobile,
    @SerializedName("")
    OoredooKuwait,
    @SerializedName("RazorPay")
    RazorPay;

    /**
     * The id is the declaration position plus one, so Coupon is 1 and RazorPay is 9; reordering
     * the constants changes every id.
     */
    public int getValue(){return ordinal()+1;}
}
