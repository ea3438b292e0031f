/*
 * Holds the fields that every login request shares and lets Gson serialize them under the listed
 * keys. Subclasses in this package fill it through the constructor.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

class LoginRequest {
    @SerializedName("contactNo")
    private String contactNo;
    @SerializedName("groupId")
    private String groupId;
    @SerializedName("countryCode")
    private String countryCode;
    @SerializedName("appId")
    private int appId;
    @SerializedName("disableSignUp")
    private boolean disableSignUp;
    @SerializedName("utmSource")
    private String utmSource;
    @SerializedName("utmMedium")
    private String utmMedium;
    @SerializedName("utmCampaign")
    private String utmCampaign;

    /**
     * Copies the three UTM values out of installReferrerInfo, so that argument must not be null or
     * construction fails with a NullPointerException.
     */
    public LoginRequest(String contactNo, String gcmId, String countryCode, int appId, boolean disableSignUp, InstallReferrerInfo installReferrerInfo) {
        this.contactNo = contactNo;
        // The gcmId argument is sent under the JSON key groupId.
        this.groupId = gcmId;
        this.countryCode = countryCode;
        this.appId = appId;
        this.disableSignUp = disableSignUp;
        this.utmSource = installReferrerInfo.getUtmSource();
        this.utmMedium = installReferrerInfo.getUtmMedium();
        this.utmCampaign = installReferrerInfo.getUtmCampaign();
    }

}
