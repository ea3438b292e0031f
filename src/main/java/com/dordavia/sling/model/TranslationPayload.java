/*
 * Carries one bubble's text and target language in a body that only the constructor fills; with no
 * setters or getters, nothing in the class changes the fields afterwards, and Gson writes them
 * under their annotated keys.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

/**
 * Request body asking for the translation of one bot bubble.
 */
public class TranslationPayload {

    @SerializedName("scriptFileName")
    private String scriptFileName;

    @SerializedName("bubbleId")
    private long bubbleId;

    @SerializedName("languageCode")
    private String languageCode;

    @SerializedName("text")
    private String text;

    @SerializedName("s3Bucket")
    private String s3Bucket;

    @SerializedName("groupId")
    private int groupId;

    /**
     * Null strings passed here are left out of the JSON under Gson's default settings, while the
     * two numeric ids are always written.
     */
    public TranslationPayload(String scriptFileName, long bubbleId, String languageCode, String text,
                              String s3Bucket, int groupId) {
        this.scriptFileName = scriptFileName;
        this.bubbleId = bubbleId;
        this.languageCode = languageCode;
        this.text = text;
        this.s3Bucket = s3Bucket;
        this.groupId = groupId;
    }
}
