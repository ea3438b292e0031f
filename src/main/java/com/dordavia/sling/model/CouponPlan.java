/*
 * Values Gson fills from the coupon reply; with no setters and no constructor taking arguments, a
 * key missing from the JSON leaves its field at 0 or null.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped plan that a redeemed coupon subscribed the user to.
 */
public class CouponPlan {

    @SerializedName("planId")
    private int planId;

    @SerializedName("planDescription")
    private String planDescription;

    @SerializedName("planValidity")
    private int planValidity;

    /**
     * Both amounts are doubles kept exactly as parsed; nothing here rounds them or checks that the
     * promotional amount is below the plan amount.
     */
    @SerializedName("planAmount")
    private double planAmount;

    @SerializedName("promotionalPlanAmount")
    private double promotionalPlanAmount;

    public int getPlanId() {
        return planId;
    }

    public String getPlanDescription() {
        return planDescription;
    }

    public int getPlanValidity() {
        return planValidity;
    }

    public double getPlanAmount() {
        return planAmount;
    }

    public double getPromotionalPlanAmount() {
        return promotionalPlanAmount;
    }
}
