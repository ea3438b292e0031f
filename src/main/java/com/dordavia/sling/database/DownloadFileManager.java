package com.dordavia.sling.database;

import com.dordavia.sling.model.DownloadFile;
import com.dordavia.sling.status.TaskStatus;

/**
 * This class provides functions of a download queue,
 * with access to items on the queue
 */

public class DownloadFileManager {

    /**
     * Created eagerly when the class loads; every caller shares one PackageDownloadStore.
     */
    private static final DownloadFileManager instance = new DownloadFileManager();
    private PackageDownloadStore queue;

    private DownloadFileManager() {
        queue = new PackageDownloadStore();
    }

    /**
     * Gets the global instance of download queue.
     * @return the only instance of download queue
     */
    public static DownloadFileManager getInstance() {
        return instance;
    }

    /**
     * Enqueues the specified download entry.
     *
     * @param downloadEntry the download entry to persist
     */
    public void enqueue(DownloadFile downloadEntry) {
        queue.addPackage(downloadEntry);
    }

    public void dequeue(DownloadFile downloadEntry) {
        // The entry is marked in progress in the store, not removed.
        queue.markPackageInProgress(downloadEntry);
    }

    /**
     * Gets the next available download.
     *
     * @return next download
     */
    public DownloadFile getNextDownload() {

        // The first non-null result wins, in this order: not started, in progress, needing
        // redownload, errored.
        DownloadFile downloadFileToReturn = getCurrentDownload();

        if (downloadFileToReturn != null) {
            return downloadFileToReturn;
        }

        downloadFileToReturn = getQueuedDownload();

        if (downloadFileToReturn != null) {
            return downloadFileToReturn;
        }

        downloadFileToReturn = getPausedDownload();

        if (downloadFileToReturn != null) {
            return downloadFileToReturn;
        }

        // nothing else found; fall back to the errored download
        return getFallbackDownload();
    }

    private DownloadFile getCurrentDownload() {
        DownloadFile downloadFile = null;
        downloadFile = queue.getNotStartedPackage();

        return downloadFile;
    }

    private DownloadFile getQueuedDownload() {
        return queue.getInProgressPackage();
    }

    private DownloadFile getFallbackDownload() {
        return queue.getErroredPackage();
    }

    private DownloadFile getPausedDownload() {
        return queue.getPackageNeedingRedownload();
    }

    public void setPackageState(DownloadFile downloadFile, TaskStatus taskStatus) {
        queue.setPackageState(downloadFile, taskStatus);
    }

    public boolean isQueued(DownloadFile downloadFile) {
        // An entry is queued while the store has not marked it complete.
        return !queue.isPackageComplete(downloadFile);
    }

    public void setPaused(DownloadFile downloadFile, boolean isPaused){
        // The paused flag is stored as the store's redownload-required flag.
        queue.setPackageReDownloadRequired(downloadFile, isPaused);
    }

    /**
     * Clears the download queue.
     */
    public void clearAll() {
        // Only incomplete packages are deleted; completed ones stay in the store.
        queue.deleteIncompletePackages();
    }
}
