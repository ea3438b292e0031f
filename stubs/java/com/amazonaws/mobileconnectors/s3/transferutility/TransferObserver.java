// Stand-in for the AWS SDK's TransferObserver: one transfer, its local file and its listener.
package com.amazonaws.mobileconnectors.s3.transferutility;

import java.io.File;

public class TransferObserver {

    private final int id;
    final File source;
    final File target;
    private final File localFile;
    private TransferListener listener;
    private TransferState state = TransferState.WAITING;
    private Exception error;

    TransferObserver(int id, File source, File target, File localFile) {
        this.id = id;
        this.source = source;
        this.target = target;
        this.localFile = localFile;
    }

    public int getId() {
        return id;
    }

    public String getAbsoluteFilePath() {
        return localFile.getAbsolutePath();
    }

    /** A transfer that already ended tells a listener set late how it ended. */
    public synchronized void setTransferListener(TransferListener listener) {
        this.listener = listener;
        if (state == TransferState.FAILED && error != null) listener.onError(id, error);
        if (state == TransferState.COMPLETED || state == TransferState.FAILED) listener.onStateChanged(id, state);
    }

    public synchronized void cleanTransferListener() {
        listener = null;
    }

    synchronized void setState(TransferState state) {
        this.state = state;
        if (listener != null) listener.onStateChanged(id, state);
    }

    synchronized void setProgress(long bytesCurrent, long bytesTotal) {
        if (listener != null) listener.onProgressChanged(id, bytesCurrent, bytesTotal);
    }

    synchronized void setError(Exception error) {
        this.error = error;
        if (listener != null) listener.onError(id, error);
    }
}
