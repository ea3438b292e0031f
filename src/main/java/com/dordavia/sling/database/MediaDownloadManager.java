/*
 * Gives a single shared entry point to the media download records, keyed by the media URL. Each
 * method forwards to one MediaDownloadStore and returns its result unchanged, so callers never
 * touch the table directly.
 */
package com.dordavia.sling.database;

import com.dordavia.sling.status.TaskStatus;
import com.dordavia.sling.util.StoragePaths;

public class MediaDownloadManager {
    private static final MediaDownloadManager INSTANCE = new MediaDownloadManager();
    private MediaDownloadStore media = new MediaDownloadStore();

    private MediaDownloadManager() {}

    public static MediaDownloadManager getInstance() {
        return INSTANCE;
    }

    public void addMedia(int downloadId, String mediaUrl, String localMediaPath, StoragePaths.MediaType mediaType) {
        media.insertMediaInProgress(downloadId, mediaUrl, localMediaPath, mediaType);
    }

    public void addCompletedMedia(int downloadId, String mediaUrl, String localMediaPath, StoragePaths.MediaType mediaType) {
        media.insertCompletedMedia(downloadId, mediaUrl, localMediaPath, mediaType);
    }

    /**
     * Returns whatever the store's update call returns.
     */
    public long setMediaState(String mediaUrl, TaskStatus taskStatus) {
        return media.setMediaState(mediaUrl, taskStatus);
    }

    public int getMediaState(String mediaUrl) {
        // Returns a TaskStatus ordinal, not the enum.
        return media.getMediaState(mediaUrl);
    }

    public int getMediaDownloadId(String mediaUrl) {
        return media.getMediaDownloadId(mediaUrl);
    }

    public void removeMedia(String mediaUrl) {
        media.deleteMedia(mediaUrl);
    }
}
