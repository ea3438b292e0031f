/*
 * Holds the plan ids and session labels as a value set once through the constructor and read back
 * through getters. Gson writes and reads each field under the key in its annotation, which is how
 * the value goes to and from the JSON text in settings. There are no setters, so changing a value
 * means building a new instance.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

/**
 * Plan ids and session labels of the last plans response, kept in settings as JSON.
 */
public class CatalogueConfiguration {

    /**
     * The annotation strings are the stored JSON keys, so changing one stops JSON saved earlier
     * from filling that field; renaming the Java field alone is harmless.
     */
    @SerializedName("defaultPlanId")
    private int defaultPlanId;

    @SerializedName("mostPopularPlanId")
    private int mostPopularPlanId;

    @SerializedName("trialSessionLabel")
    private String trialSessionLabel;

    @SerializedName("paidSessionLabel")
    private String paidSessionLabel;

    @SerializedName("topupSessionLabel")
    private String topupSessionLabel;

    public CatalogueConfiguration(int defaultPlanId, int mostPopularPlanId, String trialSessionLabel,
                                  String paidSessionLabel, String topupSessionLabel) {
        this.defaultPlanId = defaultPlanId;
        this.mostPopularPlanId = mostPopularPlanId;
        this.trialSessionLabel = trialSessionLabel;
        this.paidSessionLabel = paidSessionLabel;
        this.topupSessionLabel = topupSessionLabel;
    }

    public int getDefaultPlanId() {
        return defaultPlanId;
    }

    public int getMostPopularPlanId() {
        return mostPopularPlanId;
    }

    public String getTrialSessionLabel() {
        return trialSessionLabel;
    }

    public String getPaidSessionLabel() {
        return paidSessionLabel;
    }

    public String getTopupSessionLabel() {
        return topupSessionLabel;
    }
}
