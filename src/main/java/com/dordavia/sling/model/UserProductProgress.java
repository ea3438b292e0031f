/*
 * Carries one user's progress figure for a product within a category and catalogue, with a
 * timestamp. The shorter constructor delegates to the full one, and afterwards only the user name
 * and timestamp can change, while the ids and progress keep their constructed values.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

/**
 * A user's progress in one product, a row of user_product_progress and an element of the
 * progress response. Built without a progress, it starts at 0.
 */
public class UserProductProgress {

    @SerializedName("userName")
    private String userName;

    @SerializedName("productId")
    private int productId;

    @SerializedName("categoryId")
    private int categoryId;

    @SerializedName("catalogueId")
    private int catalogueId;

    @SerializedName("progress")
    private int progress;

    @SerializedName("timeStamp")
    private long timeStamp;

    /**
     * Product, category and catalogue ids are three ints in a row, so a swapped pair compiles and
     * only shows up as wrong data.
     */
    public UserProductProgress(String userName, int productId, int categoryId, int catalogueId, int progress, long timeStamp) {
        this.userName = userName;
        this.productId = productId;
        this.categoryId = categoryId;
        this.catalogueId = catalogueId;
        this.progress = progress;
        this.timeStamp = timeStamp;
    }

    /**
     * Delegating keeps all assignments in one place; e.g. new UserProductProgress("u", 5, 2, 1,
     * ts) gives product 5, category 2, catalogue 1, progress 0 and timestamp ts.
     */
    public UserProductProgress(String userName, int productId, int categoryId, int catalogueId, long timeStamp) {
        this(userName, productId, categoryId, catalogueId, 0, timeStamp);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getProductId() {
        return productId;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public int getCatalogueId() {
        return catalogueId;
    }

    public int getProgress() {
        return progress;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    /**
     * Lets callers refresh the timestamp of an existing object without rebuilding it.
     */
    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }
}
