/*
 * Gson fills these fields from the checksum service reply using the upper-case keys. The getters
 * expose them with no setters or constructor, so the values stay as received. The m-prefixed field
 * names differ from the keys, so only the @SerializedName values have to match the reply.
 */
package com.dordavia.sling.model.payment;

import com.google.gson.annotations.SerializedName;

/**
 * Paytm order parameters, as the checksum service returns them, under Paytm's own key names.
 */
public class PaytmPSConfig
{
    @SerializedName("MID")
    private String mMid;

    @SerializedName("CHANNEL_ID")
    private String mChannelId;

    @SerializedName("INDUSTRY_TYPE_ID")
    private String mIndustryTypeId;

    @SerializedName("WEBSITE")
    private String mWebsite;

    @SerializedName("ORDER_ID")
    private String mOrderId;

    @SerializedName("CUST_ID")
    private String mCustId;

    @SerializedName("MOBILE_NO")
    private String mMobileNo;

    @SerializedName("EMAIL")
    private String mEmail;

    /**
     * TXN_AMOUNT is kept as a string, exactly as the reply spells it, and is not parsed into a
     * number.
     */
    @SerializedName("TXN_AMOUNT")
    private String mTxnAmount;

    @SerializedName("CALLBACK_URL")
    private String mCallbackUrl;

    /**
     * The checksum is carried as received; nothing in this class computes or checks it.
     */
    @SerializedName("CHECKSUMHASH")
    private String mChecksumHash;

    public String getMid()
    {
        return mMid;
    }

    public String getChannelId()
    {
        return mChannelId;
    }

    public String getIndustryTypeId()
    {
        return mIndustryTypeId;
    }

    public String getWebsite()
    {
        return mWebsite;
    }

    public String getOrderId()
    {
        return mOrderId;
    }

    public String getCustId()
    {
        return mCustId;
    }

    public String getMobileNo()
    {
        return mMobileNo;
    }

    public String getEmail()
    {
        return mEmail;
    }

    public String getTxnAmount()
    {
        return mTxnAmount;
    }

    public String getCallbackUrl()
    {
        return mCallbackUrl;
    }

    public String getChecksumHash()
    {
        return mChecksumHash;
    }
}
