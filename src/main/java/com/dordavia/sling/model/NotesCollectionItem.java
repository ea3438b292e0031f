/*
 * A note item set once through the constructor and written to and read back from the collection
 * file by Gson under the annotated keys. There are no setters, so editing a note means replacing
 * its item in the list.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

/**
 * A note file of the user's collection, with its text and time stamp.
 */
public class NotesCollectionItem {

    @SerializedName("filePath")
    private String filePath;

    @SerializedName("noteText")
    private String noteText;

    @SerializedName("timeStamp")
    private long timeStamp;

    public NotesCollectionItem(String filePath, String noteText, long timeStamp) {
        this.filePath = filePath;
        this.noteText = noteText;
        this.timeStamp = timeStamp;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getNoteText() {
        return noteText;
    }

    public long getTimeStamp() {
        return timeStamp;
    }
}
