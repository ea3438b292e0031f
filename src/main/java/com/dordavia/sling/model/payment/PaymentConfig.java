/*
 * Gson-mapped payment settings: nested Paytm and coupon configs, a Google in-app key, a production
 * flag and per-provider enable switches, exposed mostly through read-only getters.
 */
package com.dordavia.sling.model.payment;

import com.google.gson.annotations.SerializedName;

public class PaymentConfig
{
    /**
     * Stays null if the JSON has no Paytm object, so getPaytmPSConfig returns null; the same holds
     * for Coupon and getCouponConfig.
     */
    @SerializedName("Paytm")
    private PaytmPSConfig mPaytmPSConfig;

    @SerializedName("Coupon")
    private CouponConfig mCouponConfig;

    @SerializedName("googleInAppKey")
    private String mGoogleInAppKey;

    /**
     * Sent as an int; isProduction() is true only for exactly 1, so 0, 2 or an absent field all
     * mean non-production.
     */
    @SerializedName("isProduction")
    private int isProduction;

    /**
     * These provider switches are plain JSON booleans and are false when absent.
     */
    @SerializedName("isFortumoEnabled")
    private boolean fortumoEnabled;

    @SerializedName("isRobiEnabled")
    private boolean isRobiEnabled;

    @SerializedName("isODMMEnabled")
    private boolean isOoredooMMEnabled;

    @SerializedName("isOoredooKuwaitEnabled")
    private boolean isOoredooKuwaitEnabled;

    @SerializedName("isRazorEnabled")
    private boolean isRazorEnabled;

    public PaytmPSConfig getPaytmPSConfig()
    {
        return mPaytmPSConfig;
    }

    public void setPaytmPSConfig(PaytmPSConfig paytmPSConfig)
    {
        mPaytmPSConfig = paytmPSConfig;
    }

    public CouponConfig getCouponConfig()
    {
        return mCouponConfig;
    }

    public void setCouponConfig(CouponConfig mCouponConfig)
    {
        this.mCouponConfig = mCouponConfig;
    }

    public boolean isProduction()
    {
        return isProduction == 1;
    }
    public void setIsProduction(boolean isProduction)
    {
        this.isProduction = isProduction ? 1 : 0;
    }

    public String getGoogleInAppKey()
    {
        return mGoogleInAppKey;
    }

    public boolean isFortumoEnabled() {
        return fortumoEnabled;
    }

    public boolean isRobiEnabled()
    {
        return isRobiEnabled;
    }

    public boolean isOoredooMMEnabled()
    {
        return isOoredooMMEnabled;
    }

    public boolean isOoredooKuwaitEnabled() {
        return isOoredooKuwaitEnabled;
    }

    public boolean isRazorEnabled() {
        return isRazorEnabled;
    }

}
