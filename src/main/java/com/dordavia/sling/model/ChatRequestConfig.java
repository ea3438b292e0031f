/*
 * Holds the network-check settings read through Gson under the @SerializedName keys; the field
 * initialisers supply the defaults that stay when the JSON omits a key.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

public class ChatRequestConfig {

    @SerializedName("nwCheckIntervalInSec")
    private int nwCheckIntervalInSec = 60;

    @SerializedName("noOfAllowedDisconn")
    private int noOfAllowedDisconn = 4;

    /**
     * Stored as an int under the key isEnabledNetworkCheck; isNetworkCheckEnabled reports true
     * only for exactly 1, so values like 2 or -1 count as off.
     */
    @SerializedName("isEnabledNetworkCheck")
    private int isNetworkCheckEnabled = 0;

    public int getNwCheckIntervalInSec() {
        return nwCheckIntervalInSec;
    }

    public void setNwCheckIntervalInSec(int nwCheckIntervalInSec) {
        this.nwCheckIntervalInSec = nwCheckIntervalInSec;
    }

    public int getNoOfAllowedDisconn() {
        return noOfAllowedDisconn;
    }

    public void setNoOfAllowedDisconn(int noOfAllowedDisconn) {
        this.noOfAllowedDisconn = noOfAllowedDisconn;
    }

    public boolean isNetworkCheckEnabled() {
        return this.isNetworkCheckEnabled == 1;
    }

    public void setNetworkCheckEnabled(boolean isEnabledNetworkCheck) {
        this.isNetworkCheckEnabled = isEnabledNetworkCheck ? 1 : 0;
    }

}
