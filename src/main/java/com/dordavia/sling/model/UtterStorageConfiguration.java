/*
 * Holds remote storage settings that Gson reads from JSON through the serialized names. These are
 * the storage URL, bucket, region, access key, folders for media, profile and log files, and a
 * video stream URL. It only stores and returns these strings, with a getter and setter for each
 * and no checks, so any key absent from the JSON leaves its field null.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

public class UtterStorageConfiguration {

    @SerializedName("storageUrl")
    private String storageUrl;
    @SerializedName("storageBucket")
    private String storageBucket;
    /**
     * The folder fields are independent strings; nothing here joins them with the bucket or the
     * URL.
     */
    @SerializedName("storageMediaFolder")
    private String storageMediaFolder;
    @SerializedName("storageProfileFolder")
    private String storageProfileFolder;
    /**
     * Arrives with the rest of the JSON and is handed back unchanged by its getter; nothing here
     * checks or transforms it.
     */
    @SerializedName("storageAccessKey")
    private String storageAccessKey;
    @SerializedName("region")
    private String region;
    @SerializedName("storageLogFolder")
    private String storageLogFolder;
    @SerializedName("videoStreamUrl")
    private String videoStreamUrl;

    public String getVideoStreamUrl() {
        return this.videoStreamUrl;
    }

    public void setVideoStreamUrl(String videoStreamUrl) {
        this.videoStreamUrl = videoStreamUrl;
    }

    public String getStorageUrl() {
        return this.storageUrl;
    }

    public void setStorageUrl(String storageUrl) {
        this.storageUrl = storageUrl;
    }

    public String getStorageBucket() {
        return this.storageBucket;
    }

    public void setStorageBucket(String storageBucket) {
        this.storageBucket = storageBucket;
    }

    public String getStorageMediaFolder() {
        return this.storageMediaFolder;
    }

    public void setStorageMediaFolder(String storageMediaFolder) {
        this.storageMediaFolder = storageMediaFolder;
    }

    public String getStorageProfileFolder() {
        return this.storageProfileFolder;
    }

    public void setStorageProfileFolder(String storageProfileFolder) {
        this.storageProfileFolder = storageProfileFolder;
    }

    public String getStorageAccessKey() {
        return this.storageAccessKey;
    }

    public void setStorageAccessKey(String storageAccessKey) {
        this.storageAccessKey = storageAccessKey;
    }

    public String getRegion() {
        return this.region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getStorageLogFolder() {
        return this.storageLogFolder;
    }

    public void setStorageLogFolder(String storageLogFolder) {
        this.storageLogFolder = storageLogFolder;
    }
}
