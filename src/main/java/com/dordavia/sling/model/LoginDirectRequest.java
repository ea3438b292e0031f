/*
 * Builds the Gson request body for a direct login by adding the login type, the signup method and
 * any social profile fields to the shared LoginRequest fields. Each constructor fills a different
 * subset. The first keeps the contact number, and the other two pass null as contactNo and add
 * either a facebookId or a googleId along with profile details. Fields that a constructor does not
 * set stay null.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

public class LoginDirectRequest extends LoginRequest {

    @SerializedName("loginType")
    private int loginType;
    @SerializedName("facebookId")
    private String facebookId;
    @SerializedName("fullName")
    private String fullName;
    @SerializedName("profilePicUrl")
    private String profilePicUrl;
    @SerializedName("signupMethod")
    private String signupMethod;
    @SerializedName("googleId")
    private String googleId;
    @SerializedName("emailId")
    private String emailId;

    /**
     * Contact-number variant: it adds only loginType and signupMethod, so facebookId, googleId,
     * fullName, emailId and profilePicUrl all stay null.
     */
    public LoginDirectRequest(String contactNo,
                              String gcmId,
                              String countryCode,
                              int appId,
                              boolean disableSignUp,
                              int loginType,
                              String signupMethod, InstallReferrerInfo installReferrerInfo) {
        super(contactNo, gcmId, countryCode, appId, disableSignUp, installReferrerInfo);
        this.loginType = loginType;
        this.signupMethod = signupMethod;
    }


    /**
     * Variant built around facebookId; the name parameter is stored as fullName, and no emailId or
     * googleId is taken.
     */
    public LoginDirectRequest(String gcmId,
                              String countryCode,
                              int appId,
                              boolean disableSignUp,
                              int loginType, String facebookId,
                              String name, String profilePicUrl, String signupMethod, InstallReferrerInfo installReferrerInfo) {
        super(null, gcmId, countryCode, appId, disableSignUp, installReferrerInfo);
        this.loginType = loginType;
        this.facebookId = facebookId;
        this.fullName = name;
        this.profilePicUrl = profilePicUrl;
        this.signupMethod = signupMethod;
    }

    /**
     * Same shape as the facebookId variant, but it stores googleId and also fills emailId.
     */
    public LoginDirectRequest(String gcmId,
                              String countryCode,
                              int appId,
                              boolean disableSignUp,
                              int loginType,
                              String googleId,
                              String fullName,
                              String emailId,
                              String profilePicUrl,
                              String signupMethod,
                              InstallReferrerInfo installReferrerInfo) {
        super(null, gcmId, countryCode, appId, disableSignUp, installReferrerInfo);
        this.loginType = loginType;
        this.googleId = googleId;
        this.fullName = fullName;
        this.emailId = emailId;
        this.profilePicUrl = profilePicUrl;
        this.signupMethod = signupMethod;
    }
}
