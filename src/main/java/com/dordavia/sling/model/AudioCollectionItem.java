/*
 * Holds one saved audio clip, set only through the constructor and serialized by Gson under the
 * annotated keys. It has no setters, so an item does not change after creation.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

/**
 * An audio file of the user's collection, with its name, time stamp and duration in ms.
 */
public class AudioCollectionItem {

    @SerializedName("filePath")
    private String filePath;

    @SerializedName("fileName")
    private String fileName;

    @SerializedName("timeStamp")
    private long timeStamp;

    @SerializedName("duration")
    private long duration;

    /**
     * timeStamp and duration are both long, so passing them in swapped order still compiles.
     */
    public AudioCollectionItem(String filePath, String fileName, long timeStamp, long duration) {
        this.filePath = filePath;
        this.fileName = fileName;
        this.timeStamp = timeStamp;
        this.duration = duration;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public long getDuration() {
        return duration;
    }
}
