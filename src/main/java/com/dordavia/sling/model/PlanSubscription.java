/*
 * Gson fills this from the plans response. Each element of subscribedProducts is itself a
 * PlanSubscription, so one class describes both a plan and a product the user is subscribed to.
 * Having no declared constructor, Gson can use the default one, so the list initializers run and a
 * key missing from the JSON leaves an empty list; a JSON null still sets the field to null. There
 * are no setters, so the values come only from JSON.
 */
package com.dordavia.sling.model;

import com.dordavia.sling.model.payment.FortumoConfig;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Gson-mapped plan of the plans response. The same shape describes each subscribed product of a
 * plan, with its subscription window, completed session counts and state.
 */
public class PlanSubscription {

    /**
     * Stored as ordinals in user_plan_subscription.userPlanSubscriptionStatus, where 1 is the
     * active subscription; keep the order.
     */
    public enum UserPlanSubscriptionStatus {
        /**
         * Ordinals are INACTIVE 0, ACTIVATED 1 and EXPIRED 2; a new status has to go after
         * EXPIRED, since inserting one earlier shifts the numbers already stored.
         */
        INACTIVE,
        ACTIVATED,
        EXPIRED
    }

    /**
     * planId is a String here while Plan and CouponPlan hold an int, so matching a plan across
     * these types needs a conversion.
     */
    @SerializedName("planId")
    private String planId;

    @SerializedName("planTitle")
    private String planTitle;

    @SerializedName("planDescription")
    private String planDescription;

    @SerializedName("planValidity")
    private int planValidity;

    /**
     * amount and promotionalPlanAmount are separate doubles; choosing which one to show is left to
     * the caller.
     */
    @SerializedName("amount")
    private double amount;

    @SerializedName("maxLiveSessions")
    private int maxLiveSessions;

    @SerializedName("maxBotSessions")
    private int maxBotSessions;

    @SerializedName("planType")
    private int planType;

    @SerializedName("skuId")
    private String skuId;

    @SerializedName("promotionalPlanAmount")
    private double promotionalPlanAmount;

    /**
     * Carries the whole config object from the JSON, unlike Plan, which stores only its id and
     * looks the config up.
     */
    @SerializedName("fortumoConfig")
    private FortumoConfig fortumoConfig;

    @SerializedName("offer")
    private String offer;

    @SerializedName("planSummary")
    private String planSummary;

    @SerializedName("sortKey")
    private int sortKey;

    /**
     * The JSON key is spelled "availbleForProducts" and must match the server's key exactly; only
     * the Java field name can change safely.
     */
    @SerializedName("availbleForProducts")
    private ArrayList<Integer> availbleForProducts = new ArrayList<>();

    /**
     * Elements here carry the subscription window, completed session counts and state that the
     * surrounding plan describes.
     */
    @SerializedName("subscribedProducts")
    private ArrayList<PlanSubscription> subscribedProducts = new ArrayList<>();

    @SerializedName("productIds")
    private ArrayList<Integer> productIds = new ArrayList<>();

    /**
     * Both timestamps stay 0 when the JSON omits them.
     */
    @SerializedName("subscriptionStartTS")
    private long subscriptionStartTS;

    @SerializedName("subscriptionEndTS")
    private long subscriptionEndTS;

    @SerializedName("completedLiveSessions")
    private int completedLiveSessions;

    @SerializedName("completedBotSessions")
    private int completedBotSessions;

    @SerializedName("planState")
    private int planState;

    /**
     * Gson maps fields, not getters, so the key "isRenewal" goes with the field, even though the
     * getter is also named isRenewal().
     */
    @SerializedName("isRenewal")
    private boolean isRenewal;

    public String getPlanId() {
        return planId;
    }

    public String getPlanTitle() {
        return planTitle;
    }

    public String getPlanDescription() {
        return planDescription;
    }

    public int getPlanValidity() {
        return planValidity;
    }

    public double getAmount() {
        return amount;
    }

    public int getMaxLiveSessions() {
        return maxLiveSessions;
    }

    public int getMaxBotSessions() {
        return maxBotSessions;
    }

    public int getPlanType() {
        return planType;
    }

    public String getSkuId() {
        return skuId;
    }

    public double getPromotionalPlanAmount() {
        return promotionalPlanAmount;
    }

    public FortumoConfig getFortumoConfig() {
        return fortumoConfig;
    }

    public String getOffer() {
        return offer;
    }

    public String getPlanSummary() {
        return planSummary;
    }

    public int getSortKey() {
        return sortKey;
    }

    public ArrayList<Integer> getAvailbleForProducts() {
        return availbleForProducts;
    }

    public ArrayList<PlanSubscription> getSubscribedProducts() {
        return subscribedProducts;
    }

    public ArrayList<Integer> getProductIds() {
        return productIds;
    }

    public long getSubscriptionStartTS() {
        return subscriptionStartTS;
    }

    public long getSubscriptionEndTS() {
        return subscriptionEndTS;
    }

    public int getCompletedLiveSessions() {
        return completedLiveSessions;
    }

    public int getCompletedBotSessions() {
        return completedBotSessions;
    }

    public int getPlanState() {
        return planState;
    }

    public boolean isRenewal() {
        return isRenewal;
    }
}
