/*
 * Downloads bot packages one at a time and installs their contents. Callers add package names to
 * the queue kept by DownloadFileManager, and a transfer starts only when none is running.
 * startNextDownload takes the queue head and posts a DownloadTask that starts an S3 transfer,
 * whose id is then kept in activeFiles. Transfer events come back through onStateChanged: a
 * finished package is unzipped into the bots directory, its files are registered by folder and the
 * next download starts. A failure is counted per file, and once a file has failed three times it
 * is set aside in favour of others.
 */
package com.dordavia.sling.controller;

import android.util.Log;
import android.util.SparseArray;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.framework.core.logging.AppLogger;
import com.dordavia.sling.communication.S3FileTransferHelper;
import com.dordavia.sling.database.BotScriptManager;
import com.dordavia.sling.database.DownloadFileManager;
import com.dordavia.sling.database.MediaDownloadManager;
import com.dordavia.sling.model.DownloadFile;
import com.dordavia.sling.status.TaskStatus;
import com.dordavia.sling.util.BackgroundHandler;
import com.dordavia.sling.util.BotPaths;
import com.dordavia.sling.util.StoragePaths;
import com.dordavia.sling.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BotDownloadController implements TransferListener {

    /**
     * Single shared instance, so the queue flag, callback and failure counts are shared by every
     * caller.
     */
    private static final BotDownloadController INSTANCE = new BotDownloadController();
    /**
     * Starting transfers and unpacking finished zips are posted to separate handlers, so each kind
     * of work is queued on its own.
     */
    private BackgroundHandler downloadHandler = new BackgroundHandler();
    private BackgroundHandler unzipHandler = new BackgroundHandler();
    /**
     * Maps a transfer id from S3FileTransferHelper to the file it fetches; DownloadTask fills it
     * once the transfer starts and onStateChanged reads it.
     */
    private SparseArray<DownloadFile> activeFiles = new SparseArray<>();
    /**
     * Failure count per package, held only in this object; recordFailure adds to it, and
     * shouldRetry and pickRetryFile compare it with MAX_RETRIES.
     */
    HashMap<DownloadFile, Integer> failureCounts = new HashMap<>();

    /**
     * Callback from the latest startNextDownload call; each call replaces it, including the null
     * calls made after an unzip or a failure, so a callback hears only the outcome reported before
     * the next download is started.
     */
    DownloadCallback listener;

    /**
     * Volatile because the posted tasks write it while enqueue callers read it.
     */
    private volatile boolean downloading;

    public interface DownloadCallback {
        void onDownloadFailed();

        void onDownloadComplete();
    }

    public static BotDownloadController getInstance() {
        return INSTANCE;
    }

    /**
     * Queues every name first and starts at most one download, so the rest follow one after
     * another as each finishes.
     */
    public void enqueueAll(ArrayList<String> zips) {
        for (String s : zips) {
            addToQueue(s);
        }

        if (!downloading) {
            startNextDownload(null);
        }
    }

    public void enqueue(String filePath) {
        addToQueue(filePath);
        if (!downloading) {
            startNextDownload(null);
        }
    }

    /**
     * Id -1 and type 0 mark a package whose transfer has not started; DownloadTask later dequeues
     * it using the real transfer id.
     */
    private void addToQueue(String filePath) {
        DownloadFileManager.getInstance().enqueue(new DownloadFile(-1, filePath, 0));
    }

    // Returns true when there is nothing left in the queue.
    public boolean startNextDownload(DownloadCallback l) {
        this.listener = l;
        // Cleared first so that an empty or exhausted queue leaves enqueue free to start a
        // download; startDownload sets it again.
        downloading = false;
        boolean empty;
        DownloadFile filePath = DownloadFileManager.getInstance().getNextDownload();
        empty = filePath == null;

        if (!empty) {
            // Example: the head has failed 3 times, so shouldRetry is false; if another package
            // has 1 failure, pickRetryFile returns it and that package is downloaded instead of
            // the head.
            if (!shouldRetry(filePath)) {
                DownloadFile head = filePath;
                filePath = pickRetryFile();
                if (filePath == null) {
                    // The head has used up its retries, so it goes behind the other queued files
                    // (ERROR comes last) and the next file is tried. When the head comes back,
                    // nothing else is left and nothing is downloaded.
                    DownloadFileManager.getInstance().setPackageState(head, TaskStatus.ERROR);
                    DownloadFile next = DownloadFileManager.getInstance().getNextDownload();
                    if (next != null && !next.equals(head)) {
                        return startNextDownload(l);
                    }
                }
            }
            startDownload(filePath);
        } else {
            AppLogger.log(Log.DEBUG, "BotDownloadController", "Nothing to download In Q");
        }

        // Reports whether the queue was empty on entry, not whether a download started, so an
        // exhausted head that is the only entry gives false.
        return empty;
    }

    private void startDownload(DownloadFile q) {

        if (q == null)
            return;

        String file = q.getName();
        String source = BotPaths.getZipPath(file);
        String dest = BotPaths.getZipPathWithSuffix(file, ".zip");


        // A leftover zip from an earlier attempt is removed so that the transfer writes a fresh
        // file.
        File f = new File(dest);
        if (f.exists()) {
            f.delete();
        }

        AppLogger.log(8, "BotDownloadController", "Downloading : " + file);
        // Set before posting so that an enqueue arriving while the task waits does not start a
        // second download.
        downloading = true;
        downloadHandler.post(new DownloadTask(source, dest, 0, this));
    }


    private void markDownloaded(int id, final String name) {
        AppLogger.log(8, "BotDownloadController", "Downloaded : " + name);
        unzipHandler.post(new UnzipTask(id, name));
    }

    private class UnzipTask implements Runnable {

        int id;
        String name;

        public UnzipTask(int id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public void run() {
            // The zip is deleted once extracted; the returned list of relative paths drives
            // registration.
            String zipFilePath = BotPaths.getZipPathWithSuffix(name, ".zip");
            ArrayList<String> files = StoragePaths.unzip(zipFilePath, BotPaths.getBotsDir());
            File f = new File(zipFilePath);
            f.delete();
            registerFiles(id, files);
            DownloadFileManager.getInstance().setPackageState(new DownloadFile(id, name, 0), TaskStatus.COMPLETED);

            if (listener != null) {
                listener.onDownloadComplete();
            }
            AppLogger.log(Log.DEBUG, "BotDownloadController", "UnZipping success: " + name);


            // Chains to the next package; true means the queue was empty, which is logged as a
            // storyline event.
            if (startNextDownload(null)) {
                FirebaseStorylineController.getInstance().logStoryline(FirebaseStorylineController.EVENT_CATALOGUE_AUTO_BOT_DOWNLOAD_QUEUE_EMPTY, null);
            }
        }
    }

    /**
     * Each extracted path is read as folder/name, and the folder picks the registry. Example: id
     * 42 with a second entry "audio/intro.mp3" registers audio "intro.mp3" with local id 42 +
     * 10000 + 1 = 10043. Folders not listed are skipped.
     */
    private void registerFiles(int id, ArrayList<String> files) {
        for (int i = 0; i <= files.size() - 1; i++) {
            // Extracted files get local ids offset from the transfer id.
            int localId = id + 10000 + i;

            String path = files.get(i);
            String folder = path.split("/")[0];
            String name = path.split("/")[1];
            // The media path is built from the app dir and the bare file name, without the folder
            // segment.
            String fullPath = StoragePaths.getAppDir() + "/" + name;
            switch (folder) {

                case "scripts":
                    BotScriptManager.getInstance().markScriptCompleted(localId, name);
                    // Scripts are marked completed before BotController encrypts the file.
                    BotController.getInstance().encryptScriptFile(name);
                    break;
                case "audio":
                    MediaDownloadManager.getInstance().addCompletedMedia(localId, name, fullPath, StoragePaths.MediaType.AUDIO);
                    break;

                case "videos":
                    MediaDownloadManager.getInstance().addCompletedMedia(localId, name, fullPath, StoragePaths.MediaType.VIDEO);
                    break;

                case "images":
                    MediaDownloadManager.getInstance().addCompletedMedia(localId, name, fullPath, StoragePaths.MediaType.IMAGE);
                    break;


            }
        }
    }

    private class DownloadTask implements Runnable {
        String source, destination;
        int type;
        TransferListener listener;

        public DownloadTask(String source, String destination, int type, TransferListener listener) {
            this.source = source;
            this.destination = destination;
            this.type = type;
            this.listener = listener;
        }

        @Override
        public void run() {
            // A result of -1 means no transfer id was issued; then only the downloading flag is
            // cleared, so a later enqueue can start a download.
            int id = S3FileTransferHelper.getInstance().downloadFile(source, destination, listener);

            if (id != -1) {
                String name = StoragePaths.getBaseName(source, false);
                switch (type) {
                    case 0:
                        // A type 0 package leaves the pending queue once its transfer has an id,
                        // whereas a type 1 script transfer is registered with BotScriptManager.
                        DownloadFileManager.getInstance().dequeue(new DownloadFile(id, name, type));

                        break;
                    case 1:
                        BotScriptManager.getInstance().startScriptDownload(id, name);

                        break;
                }
                // Tracked so that onStateChanged can map the transfer id back to its name and
                // type.
                trackFile(id, name, type);
            } else {
                downloading = false;
            }

        }
    }

    private void trackFile(int id, String name, int type) {
        activeFiles.append(id, new DownloadFile(id, name, type));
    }

    @Override
    public void onStateChanged(int id, TransferState state) {

        // Type 0 hands the zip to the unzip task, which reports completion. Type 1
        // takes only the shared path. Any other type returns without notifying.
        DownloadFile file = activeFiles.get(id);
        // Only COMPLETED and FAILED are handled; progress and the other states fall through.
        switch (state) {
            case COMPLETED:
                switch (file.getType()) {

                    case 0:
                        activeFiles.remove(id);
                        markDownloaded(id, file.getName());
                        return;

                    case 1:
                        break;
                    default:
                        return;
                }

                activeFiles.remove(id);

                if (listener != null) {
                    listener.onDownloadComplete();
                }

                // Script names carry a .json suffix, and the state is stored under the part before
                // it, e.g. "greeting.json" gives "greeting".
                String fileName = StringUtils.substringBefore(file.getName(), ".json");
                BotScriptManager.getInstance().setScriptState(fileName, TaskStatus.COMPLETED);
                break;
            case FAILED:

                // The callback hears of a failure for every type, before the type 0 handling.
                if (listener != null) {
                    listener.onDownloadFailed();
                }

                switch (file.getType()) {
                    case 0:
                        DownloadFileManager.getInstance().setPackageState(new DownloadFile(id, file.getName(), 0), TaskStatus.ERROR);
                        AppLogger.log(8, "BotDownloadController", "Failed : " + file.getName());
                        // Counted so that the next startNextDownload can judge whether this
                        // package may be tried again.
                        recordFailure(file);
                        // Keeps the queue moving after a failure.
                        startNextDownload(null);
                        break;
                }


                break;

        }
    }

    /**
     * A first failure stores 1 and a third stores 3, at which point shouldRetry rejects the file.
     */
    private void recordFailure(DownloadFile file) {
        if (failureCounts != null) {

            int count = failureCounts.get(file) == null ? 0 : failureCounts.get(file);

            failureCounts.put(file, ++count);
        }
    }

    /**
     * Number of failures after which a package is no longer retried.
     */
    private static final int MAX_RETRIES = 3;

    /**
     * A file with no recorded failure may retry; e.g. 2 failures give true and 3 give false.
     */
    private boolean shouldRetry(DownloadFile file) {
        boolean retry = true;

        if (failureCounts != null && failureCounts.get(file) != null) {
            retry = failureCounts.get(file) >= MAX_RETRIES ? false : true;
        }

        return retry;
    }

    /**
     * Scans every count and keeps the last entry below MAX_RETRIES in HashMap iteration order,
     * which is unspecified; returns null when none has failed or every recorded file is exhausted.
     */
    private DownloadFile pickRetryFile() {
        DownloadFile retry = null;
        if (failureCounts != null) {
            for (Map.Entry<DownloadFile, Integer> entry : failureCounts.entrySet()) {
                if (entry.getValue() < MAX_RETRIES) {
                    retry = entry.getKey();
                }
            }
        }

        return retry;
    }


    @Override
    public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

    }

    @Override
    public void onError(int id, Exception ex) {

    }


}
