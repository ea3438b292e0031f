package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped header enrichment reply of a carrier: the user's number and the value of the
 * CarrierSubscriptionType it is on.
 */
public class CarrierHEResponse {

    @SerializedName("contactNumber")
    private String contactNumber;

    @SerializedName("subsType")
    private int subsType;

    public String getContactNumber() {
        return contactNumber;
    }

    public int getSubsType() {
        return subsType;
    }
}
