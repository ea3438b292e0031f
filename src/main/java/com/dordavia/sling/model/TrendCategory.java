package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Gson-mapped chapter of a product with the trends under it; the trend list may be null.
 */
public class TrendCategory {

    @SerializedName("chapterId")
    private int chapterId;

    @SerializedName("chapterName")
    private String chapterName;

    @SerializedName("sortKey")
    private int sortKey;

    @SerializedName("trends")
    private ArrayList<Trend> trends;

    public int getChapterId() {
        return chapterId;
    }

    public String getChapterName() {
        return chapterName;
    }

    public int getSortKey() {
        return sortKey;
    }

    public ArrayList<Trend> getTrends() {
        return trends;
    }
}
