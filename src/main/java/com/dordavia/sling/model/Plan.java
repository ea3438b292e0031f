/*
 * Holds one plan table row, built by the constructor with every column value. Every getter but one
 * returns a stored field unchanged; getFortumoConfig turns the stored id into a config by querying
 * fortumo_config on each call.
 */
package com.dordavia.sling.model;

import com.dordavia.sling.database.FortumoConfigDao;
import com.dordavia.sling.model.payment.FortumoConfig;

/**
 * A row of the plan table. Only the Fortumo config id is stored; getFortumoConfig looks the
 * config up in fortumo_config and returns null when none has that id.
 */
public class Plan {

    private int planId;
    private String planName;
    private String planDescription;
    private int planValidity;
    private double planAmount;
    private int noOfLiveSessions;
    private int planTypeId;
    private String skuId;
    private double promotionalPlanAmount;
    private int noOfBotSessions;
    /**
     * Only the id is kept, so the config is read from its table when asked for rather than carried
     * inside the plan.
     */
    private int fortumoConfigId;
    private String offer;
    private String summary;
    private int sortKey;

    /**
     * The arguments are positional, and many of them share a type (noOfLiveSessions, planTypeId,
     * noOfBotSessions, fortumoConfigId and sortKey are all int), so swapping two of them still
     * compiles and silently stores the wrong value.
     */
    public Plan(int planId, String planName, String planDescription, int planValidity, double planAmount,
                int noOfLiveSessions, int planTypeId, String skuId, double promotionalPlanAmount,
                int noOfBotSessions, int fortumoConfigId, String offer, String summary, int sortKey) {
        this.planId = planId;
        this.planName = planName;
        this.planDescription = planDescription;
        this.planValidity = planValidity;
        this.planAmount = planAmount;
        this.noOfLiveSessions = noOfLiveSessions;
        this.planTypeId = planTypeId;
        this.skuId = skuId;
        this.promotionalPlanAmount = promotionalPlanAmount;
        this.noOfBotSessions = noOfBotSessions;
        this.fortumoConfigId = fortumoConfigId;
        this.offer = offer;
        this.summary = summary;
        this.sortKey = sortKey;
    }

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

    public int getNoOfLiveSessions() {
        return noOfLiveSessions;
    }

    public int getPlanTypeId() {
        return planTypeId;
    }

    public String getSkuId() {
        return skuId;
    }

    public double getPromotionalPlanAmount() {
        return promotionalPlanAmount;
    }

    /**
     * Nothing is cached: each call makes a new FortumoConfigDao and queries again, so calling it
     * in a loop costs one lookup per call, and a change to the table shows up on the next call.
     */
    public FortumoConfig getFortumoConfig() {
        return new FortumoConfigDao().getFortumoConfig(fortumoConfigId);
    }

    public String getOffer() {
        return offer;
    }

    public String getSummary() {
        return summary;
    }

    public int getSortKey() {
        return sortKey;
    }
}
