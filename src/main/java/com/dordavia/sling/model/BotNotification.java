/*
 * Notification data that extends UtterNotificationData with ids, a message and a colour. The
 * constructor sets only the four ids, and message and color have no setters, so they are set only
 * by deserialization. Only trendId, message and color have getters.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

/**
 * A reminder for one topic, or the bot session push that carries a message and a colour.
 */
public class BotNotification extends UtterNotificationData {

    @SerializedName("userId")
    private int userId;

    @SerializedName("catalogueId")
    private int catalogueId;

    @SerializedName("categoryId")
    private int categoryId;

    @SerializedName("trendId")
    private int trendId;

    @SerializedName("message")
    private String message;

    @SerializedName("color")
    private String color;

    /**
     * Message and color stay null on objects built through this constructor.
     */
    public BotNotification(int userId, int catalogueId, int categoryId, int trendId) {
        this.userId = userId;
        this.catalogueId = catalogueId;
        this.categoryId = categoryId;
        this.trendId = trendId;
    }

    public int getTrendId() {
        return trendId;
    }

    public String getMessage() {
        return message;
    }

    public String getColor() {
        return color;
    }
}
