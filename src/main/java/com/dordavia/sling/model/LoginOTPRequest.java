/*
 * Extends the shared login body with the one-time password the user entered, sent under the key
 * "otp"; every other field comes from LoginRequest.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

public class LoginOTPRequest extends LoginRequest {

    @SerializedName("otp")
    private String otp;

    public LoginOTPRequest(String contactNo, String gcmId, String countryCode, int appId, boolean disableSignUp, String otp, InstallReferrerInfo installReferrerInfo) {
        super(contactNo, gcmId, countryCode, appId, disableSignUp, installReferrerInfo);
        this.otp = otp;
    }


}
