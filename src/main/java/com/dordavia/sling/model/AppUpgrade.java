package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped upgrade notice: the newest version code, whether the upgrade is mandatory, its
 * message and where to download it.
 */
public class AppUpgrade {

    @SerializedName("appVersionCode")
    private int appVersionCode;

    @SerializedName("isMandatory")
    private boolean isMandatory;

    @SerializedName("appUpgradeMessage")
    private String appUpgradeMessage;

    @SerializedName("appDownloadUrl")
    private String appDownloadUrl;

    public int getAppVersionCode() {
        return appVersionCode;
    }

    public boolean isMandatory() {
        return isMandatory;
    }

    public String getAppUpgradeMessage() {
        return appUpgradeMessage;
    }

    public String getAppDownloadUrl() {
        return appDownloadUrl;
    }
}
