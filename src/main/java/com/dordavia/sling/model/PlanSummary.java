package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Gson-mapped plan summary: newline-separated points and the indices of the highlighted ones.
 */
public class PlanSummary {

    @SerializedName("summaryText")
    private String summaryText;

    @SerializedName("highlightedPointIndices")
    private ArrayList<Integer> highlightedPointIndices = new ArrayList<>();

    public String getSummaryText() {
        return summaryText;
    }

    public ArrayList<Integer> getHighlightedPointIndices() {
        return highlightedPointIndices;
    }
}
