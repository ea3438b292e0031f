package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

/**
 * The phone number a carrier partner verified, with the partner's event id.
 */
public class VerifiedPartnerData {

    @SerializedName("eventId")
    private int eventId;

    @SerializedName("partnerNumber")
    private String partnerNumber;

    public VerifiedPartnerData(int eventId, String partnerNumber) {
        this.eventId = eventId;
        this.partnerNumber = partnerNumber;
    }
}
