/*
 * A mutable range of two ints that Gson writes under startIndex and endIndex. Nothing here checks
 * that start is at most end or that either index lies within the text, so a caller that shifts a
 * range through the setters must keep it valid.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

/**
 * A character range of a text, from startIndex up to endIndex.
 */
public class SelectedTextIndices {

    @SerializedName("startIndex")
    private int startIndex;

    @SerializedName("endIndex")
    private int endIndex;

    /**
     * Taken as given; new SelectedTextIndices(5, 2) is accepted even though the start lies past
     * the end.
     */
    public SelectedTextIndices(int startIndex, int endIndex) {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }
}
