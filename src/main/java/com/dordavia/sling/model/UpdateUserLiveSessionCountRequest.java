/*
 * Packs the plan and user identifiers with the new count into one object set once by the
 * constructor; it has no accessors, so its values are read by serializing it with Gson under the
 * annotated keys.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

/**
 * Request body with the user's new count of completed live sessions on a plan.
 */
public class UpdateUserLiveSessionCountRequest {

    @SerializedName("catalogueId")
    private int catalogueId;

    @SerializedName("categoryId")
    private int categoryId;

    @SerializedName("completedLiveSessionCount")
    private int completedLiveSessionCount;

    @SerializedName("planId")
    private int planId;

    @SerializedName("userName")
    private String userName;

    /**
     * Four ints come first in a row (catalogue, category, count, plan), so swapping two of them
     * compiles and sends wrong data without any error.
     */
    public UpdateUserLiveSessionCountRequest(int catalogueId, int categoryId, int completedLiveSessionCount,
                                             int planId, String userName) {
        this.catalogueId = catalogueId;
        this.categoryId = categoryId;
        this.completedLiveSessionCount = completedLiveSessionCount;
        this.planId = planId;
        this.userName = userName;
    }
}
