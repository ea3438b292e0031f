/*
 * Holds the values of one report request, set once by the constructor and written by Gson under
 * the annotated keys; it has no getters.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

/**
 * Request body uploading the report of one session on a topic; results is a JSON object text.
 */
public class SaveSessionReportRequest {

    @SerializedName("sessionId")
    private long sessionId;

    @SerializedName("catalogueId")
    private int catalogueId;

    @SerializedName("categoryId")
    private int categoryId;

    @SerializedName("productId")
    private int productId;

    @SerializedName("topicId")
    private int topicId;

    @SerializedName("reportTS")
    private long reportTS;

    @SerializedName("sessionType")
    private int sessionType;

    /**
     * results is a String, so Gson writes it as one escaped JSON string, not as a nested object;
     * the server has to parse it again.
     */
    @SerializedName("results")
    private String results;

    @SerializedName("userName")
    private String userName;

    @SerializedName("topicName")
    private String topicName;

    /**
     * Seven numeric parameters come before the strings, and most of them are int, so swapping, for
     * example, categoryId and productId still compiles.
     */
    public SaveSessionReportRequest(long sessionId, int catalogueId, int categoryId, int productId, int topicId,
                                    long reportTS, int sessionType, String results, String userName, String topicName) {
        this.sessionId = sessionId;
        this.catalogueId = catalogueId;
        this.categoryId = categoryId;
        this.productId = productId;
        this.topicId = topicId;
        this.reportTS = reportTS;
        this.sessionType = sessionType;
        this.results = results;
        this.userName = userName;
        this.topicName = topicName;
    }
}
