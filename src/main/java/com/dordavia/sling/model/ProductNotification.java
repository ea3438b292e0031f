/*
 * A notification value with three ids set once by the constructor; when Gson writes it, the fields
 * inherited from UtterNotificationData are written as well.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

/**
 * A reminder about a course as a whole rather than one topic.
 */
public class ProductNotification extends UtterNotificationData {

    @SerializedName("userId")
    private int userId;

    @SerializedName("catalogueId")
    private int catalogueId;

    @SerializedName("categoryId")
    private int categoryId;

    /**
     * The three ids are positional ints, so swapping catalogueId and categoryId compiles without
     * error.
     */
    public ProductNotification(int userId, int catalogueId, int categoryId) {
        this.userId = userId;
        this.catalogueId = catalogueId;
        this.categoryId = categoryId;
    }

    public int getCatalogueId() {
        return catalogueId;
    }
}
