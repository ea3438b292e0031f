package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

/**
 * Login response to a Facebook or Google login, with the ids and email it used.
 */
public class LoginDirectResponse extends LoginResponse {

    @SerializedName("email")
    private String email;

    @SerializedName("facebookId")
    private String facebookId;

    @SerializedName("googleId")
    private String googleId;

    @SerializedName("signupMethod")
    private String signupMethod;

    public String getEmail() {
        return email;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public String getGoogleId() {
        return googleId;
    }

    public String getSignupMethod() {
        return signupMethod;
    }
}
