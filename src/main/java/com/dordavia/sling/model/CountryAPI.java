package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

/**
 * A carrier partner's number lookup endpoint; the partner id also tags its request.
 */
public class CountryAPI {

    @SerializedName("partnerId")
    private int partnerId;

    @SerializedName("partnerAPIURL")
    private String partnerAPIURL;

    public int getPartnerId() {
        return partnerId;
    }

    public String getPartnerAPIURL() {
        return partnerAPIURL;
    }
}
