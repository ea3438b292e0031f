// Stand-in for the AWS SDK's TransferUtility: uploads and downloads are file copies between local files and the folder AmazonS3Client names, on a background thread, with listener calls on the main thread.
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectMetadata;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class TransferUtility {

    private static final Map<Integer, TransferObserver> transfers = new ConcurrentHashMap<>();
    private static final AtomicInteger nextId = new AtomicInteger(1);
    private static final ExecutorService copier = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "s3-transfer");
        thread.setDaemon(true);
        return thread;
    });

    private final AmazonS3Client s3Client;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private TransferUtility(AmazonS3Client s3Client) {
        this.s3Client = s3Client;
    }

    public static Builder builder() {
        return new Builder();
    }

    public TransferObserver upload(String bucket, String key, File file) {
        return upload(bucket, key, file, new ObjectMetadata());
    }

    /**
     * The metadata is ignored here, whereas the SDK sends it with the upload.
     */
    public TransferObserver upload(String bucket, String key, File file, ObjectMetadata metadata) {
        return start(file, objectFile(bucket, key), file);
    }

    public TransferObserver download(String bucket, String key, File file) {
        return start(objectFile(bucket, key), file, file);
    }

    /** Starts an unfinished transfer again from the beginning; null for an unknown id. */
    public TransferObserver resume(int id) {
        TransferObserver observer = transfers.get(id);
        if (observer != null) copier.execute(() -> copy(observer));
        return observer;
    }

    public TransferObserver getTransferById(int id) {
        return transfers.get(id);
    }

    private File objectFile(String bucket, String key) {
        return new File(s3Client.getUrl(bucket, key).getPath());
    }

    private TransferObserver start(File source, File target, File localFile) {
        TransferObserver observer = new TransferObserver(nextId.getAndIncrement(), source, target, localFile);
        transfers.put(observer.getId(), observer);
        // As the SDK's transfer service does, the transfer begins after the caller's current work (which keeps its id).
        Looper caller = Looper.myLooper();
        if (caller != null) new Handler(caller).post(() -> copier.execute(() -> copy(observer)));
        else copier.execute(() -> copy(observer));
        return observer;
    }

    private void copy(TransferObserver observer) {
        long total = observer.source.length();
        mainHandler.post(() -> observer.setState(TransferState.IN_PROGRESS));
        try {
            File parent = observer.target.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) throw new IOException("cannot create " + parent);
            try (InputStream in = new FileInputStream(observer.source); OutputStream out = new FileOutputStream(observer.target)) {
                byte[] buffer = new byte[64 * 1024];
                long done = 0;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    long current = done;
                    mainHandler.post(() -> observer.setProgress(current, total));
                }
            }
            mainHandler.post(() -> observer.setState(TransferState.COMPLETED));
        } catch (IOException e) {
            mainHandler.post(() -> {
                observer.setError(e);
                observer.setState(TransferState.FAILED);
            });
        }
    }

    public static class Builder {
        private AmazonS3Client s3Client;

        public Builder s3Client(AmazonS3Client s3Client) {
            this.s3Client = s3Client;
            return this;
        }

        /**
         * The context is dropped, whereas the SDK's builder needs one to build.
         */
        public Builder context(Context context) {
            return this;
        }

        public TransferUtility build() {
            return new TransferUtility(s3Client);
        }
    }
}
