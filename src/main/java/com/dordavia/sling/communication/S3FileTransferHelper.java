/*
 * Wraps the AWS TransferUtility to upload and download S3 objects in the bucket named by
 * AppConfigurationController's storage configuration. The utility is created by initialize, or
 * lazily by getTransferUtility once CommunicationController has a server configuration. Upload and
 * download return the TransferObserver id, or -1 when the bucket or an argument is missing, and a
 * download id can later be passed to resumeDownload. The folder and key getters re-read the
 * storage configuration on every call, and the two transfer maps are only handed out here for
 * other classes to fill and read.
 */
package com.dordavia.sling.communication;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.controller.AppConfigurationController;
import com.dordavia.sling.util.MediaDownloadInfo;
import com.dordavia.sling.util.S3Utils;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.TransferRecord;
import com.dordavia.sling.model.UtterStorageConfiguration;
import com.framework.core.logging.AppLogger;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class S3FileTransferHelper {

    private static final S3FileTransferHelper instance = new S3FileTransferHelper();

    private TransferUtility transferUtility;
    /**
     * Never written in this class; callers change the returned map directly.
     */
    private HashMap<Integer, MediaDownloadInfo> transferObservers = new HashMap<>();
    /**
     * Like transferObservers, this map is filled and read only through its getter.
     */
    private HashMap<Integer, TransferRecord> transferRecords = new HashMap<>();

    public static S3FileTransferHelper getInstance() {
        return instance;
    }

    private S3FileTransferHelper() {
    }

    public void initialize() {
        transferUtility = S3Utils.getTransferUtility(UtterApp.appContext, true);
        AppLogger.log(Log.DEBUG, "S3FileTransferHelper", "S3FileTransferHelper initialized");
    }

    /**
     * Registers the AWS TransferNetworkLossHandler for connectivity broadcasts so the library can
     * pause and resume transfers when the network drops; unregistering is left to the caller.
     */
    public void registerNetworkReceiver(Context context) {
        context.registerReceiver(TransferNetworkLossHandler.getInstance(context),
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Returns null while no server configuration exists; uploadFile then catches the resulting
     * exception and returns -1, while downloadFile and resumeDownload let it propagate.
     */
    private TransferUtility getTransferUtility() {
        if (transferUtility == null && CommunicationController.getInstance().getServerConfiguration() != null) {
            initialize();
        }
        return transferUtility;
    }

    public int uploadFile(String filePath, String path, TransferListener transferListener,
                          Map<String, String> userMetadata) {
        // -1 is the failure result shared with downloadFile and resumeDownload.
        int id = -1;
        // A missing bucket also makes getBucket request a storage-configuration sync, so a later
        // call may succeed.
        if (StringUtils.isNullOrEmpty(getBucket()) || StringUtils.isNullOrEmpty(filePath)
                || StringUtils.isNullOrEmpty(path)) {
            return id;
        }
        File file;
        try {
            file = new File(filePath);
            TransferObserver observer;
            // User metadata is attached to the S3 object only when a map is given; otherwise the
            // plain upload overload is used.
            if (userMetadata != null) {
                ObjectMetadata metadata = new ObjectMetadata();
                metadata.setUserMetadata(userMetadata);
                observer = getTransferUtility().upload(getBucket(), path, file, metadata);
            } else {
                observer = getTransferUtility().upload(getBucket(), path, file);
            }
            if (transferListener != null) {
                observer.setTransferListener(transferListener);
            }
            // id changes only after the upload was accepted, so any exception above leaves -1.
            id = observer.getId();
        } catch (Exception e) {
            AppLogger.log(Log.ERROR, "S3FileTransferHelper", "uploadFile " + e.getMessage());
        }

        return id;
    }

    /**
     * Unlike uploadFile, exceptions are not caught here, and the bucket is fetched a second time
     * for the download call itself.
     */
    public int downloadFile(String path, String fileDirectory, TransferListener transferListener) {
        String bucket = getBucket();
        if (StringUtils.isNullOrEmpty(bucket) || StringUtils.isNullOrEmpty(path)
                || StringUtils.isNullOrEmpty(fileDirectory)) {
            AppLogger.log(Log.ERROR, "S3FileTransferHelper",
                    "cannot download from: " + path + " to: " + fileDirectory + "| bucket: " + bucket);
            return -1;
        }

        File file;
        TransferObserver observer;

        // The value is handed to download as the destination File, so it names the file to write,
        // not only its folder.
        file = new File(fileDirectory);
        observer = getTransferUtility().download(getBucket(), path, file);

        if (transferListener != null) {
            observer.setTransferListener(transferListener);
        }

        return observer.getId();
    }

    /**
     * Returns -1 when downloadId is -1 or when no listener is given, even though the transfer was
     * still resumed; for example, resumeDownload(7, null) resumes transfer 7 but returns -1.
     */
    public int resumeDownload(int downloadId, TransferListener transferListener) {
        TransferObserver observer;
        if (downloadId != -1) {
            observer = getTransferUtility().resume(downloadId);
            if (transferListener != null) {
                AppLogger.log(Log.INFO, "S3FileTransferHelper", "Resuming file download of id " + downloadId);
                observer.setTransferListener(transferListener);
                return observer.getId();
            }

        }
        return -1;
    }

    /**
     * When the configuration or its bucket is missing, a forced sync is requested (argument true)
     * and null is returned, so callers must try again later.
     */
    public String getBucket() {
        AppConfigurationController appConfigurationController = AppConfigurationController.getInstance();
        UtterStorageConfiguration storageConfig = appConfigurationController.getStorageConfiguration();
        if(storageConfig == null || storageConfig.getStorageBucket() == null) {
            appConfigurationController.syncStorageConfiguration(true);
            AppLogger.log(Log.ERROR, "S3FileTransferHelper", "Storage Bucket null error");
            return null;
        }

        return storageConfig.getStorageBucket();
    }

    public String getLogFolder() {
        AppConfigurationController appConfigurationController = AppConfigurationController.getInstance();
        UtterStorageConfiguration storageConfig = appConfigurationController.getStorageConfiguration();
        // The trailing slash is appended to whatever the configuration holds, so a null folder
        // value yields the text "null/".
        return storageConfig == null ? null : (storageConfig.getStorageLogFolder() + "/");
    }

    public String getMediaFolder() {
        AppConfigurationController appConfigurationController = AppConfigurationController.getInstance();
        UtterStorageConfiguration storageConfig = appConfigurationController.getStorageConfiguration();
        return storageConfig == null ? null : (storageConfig.getStorageMediaFolder() + "/");
    }

    public String getProfileFolder() {
        AppConfigurationController appConfigurationController = AppConfigurationController.getInstance();
        UtterStorageConfiguration storageConfig = appConfigurationController.getStorageConfiguration();
        return storageConfig == null ? null : (storageConfig.getStorageProfileFolder() + "/");
    }

    /**
     * Fixed prefix that does not depend on the storage configuration.
     */
    public String getTutorCollectionsFolder() {
        return "tutorCollections" + "/";
    }

    public String getAccessKey() {
        AppConfigurationController appConfigurationController = AppConfigurationController.getInstance();
        UtterStorageConfiguration storageConfig = appConfigurationController.getStorageConfiguration();
        return storageConfig == null ? null : storageConfig.getStorageAccessKey();
    }

    public String getRegion() {
        AppConfigurationController appConfigurationController = AppConfigurationController.getInstance();
        UtterStorageConfiguration storageConfig = appConfigurationController.getStorageConfiguration();
        String region = storageConfig != null ? storageConfig.getRegion() : null;
        // Falls back to "us-west-2" when the configuration is missing or its region is blank.
        return !StringUtils.isNotBlank(region) ? "us-west-2" : region;
    }

    public HashMap<Integer, MediaDownloadInfo> getTransferObservers() {
        return transferObservers;
    }

    public HashMap<Integer, TransferRecord> getTransferRecords() {
        return transferRecords;
    }
}
