/*
 * Request body that asks the server to send an OTP to a phone number. The constructor always sets
 * useHash to true and hashKey to a fixed string. Callers supply only the contact number, gcmId,
 * country code and app id.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

public class OTPRequest {

    @SerializedName("contactNo")
    private String contactNo;
    @SerializedName("gcmId")
    private String gcmId;
    @SerializedName("countryCode")
    private String countryCode;
    @SerializedName("appId")
    private int appId;
    @SerializedName("useHash")
    private boolean useHash;

    @SerializedName("hashKey")
    private String hashKey;

    public OTPRequest(String contactNo, String gcmId, String countryCode, int appId) {
        this.contactNo = contactNo;
        this.gcmId = gcmId;
        this.countryCode = countryCode;
        this.appId = appId;
        this.useHash = true;
        this.hashKey = "YOUR_APP_HASH";
    }
}
