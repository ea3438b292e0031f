package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped login error telling the user to sign in with another app, and where to get it.
 */
public class AppLoginConflict {

    @SerializedName("errorMessage")
    private String errorMessage;

    @SerializedName("appDownloadURL")
    private String appDownloadURL;

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getAppDownloadURL() {
        return appDownloadURL;
    }
}
