/*
 * Gson fills the plan ids, labels, paid flag and plan list of one catalogue; the class has getters
 * only.
 */
package com.dordavia.sling.model.catalogue;

import com.dordavia.sling.model.PlanSubscription;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Gson-mapped plans response of a catalogue.
 */
public class ResPlanSubscriptions {

	@SerializedName(value = "catalogueId")
	private int catalogueId;

	/**
	 * Like popularPlanId, this is 0 when the key is missing.
	 */
	@SerializedName(value = "defaultPlanId")
	private int defaultPlanId;

	@SerializedName(value = "popularPlanId")
	private int popularPlanId;

	@SerializedName(value = "trialSessionLabel")
	private String trialSessionLabel;

	@SerializedName(value = "paidSessionLabel")
	private String paidSessionLabel;

	@SerializedName(value = "topupSessionLabel")
	private String topupSessionLabel;

	/**
	 * False when the key is missing, the same as an explicit false.
	 */
	@SerializedName(value = "isEverPaid")
	private boolean isEverPaid;

	/**
	 * Starts empty, so a reply without planList yields an empty list rather than null, because
	 * Gson uses the implicit no-argument constructor and runs the initializer; an explicit null
	 * still overwrites it.
	 */
	@SerializedName(value = "planList")
	private ArrayList<PlanSubscription> planList = new ArrayList<>();

	public int getCatalogueId() {
		return catalogueId;
	}

	public int getDefaultPlanId() {
		return defaultPlanId;
	}

	public int getPopularPlanId() {
		return popularPlanId;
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

	public boolean isEverPaid() {
		return isEverPaid;
	}

	/**
	 * Returns the list itself, so changes made by callers alter this response.
	 */
	public ArrayList<PlanSubscription> getPlanList() {
		return planList;
	}
}
