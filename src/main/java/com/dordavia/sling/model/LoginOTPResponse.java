package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

/**
 * Login response to an OTP login, with whether the OTP matched.
 */
public class LoginOTPResponse extends LoginResponse {

    @SerializedName("isValidOTP")
    private boolean isValidOTP;

    public boolean isValidOTP() {
        return isValidOTP;
    }
}
