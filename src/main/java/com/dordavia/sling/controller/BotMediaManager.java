/*
 * Tracks the state of bot media. It maps S3 transfer ids to values and turns each finished or
 * failed transfer into a service call carrying that value. It also holds the index of the item
 * being played, along with ready and enabled flags. addPending must register a transfer id before
 * its events arrive, since onStateChanged ignores ids it does not know. init prepares the media
 * folders, fetchAudio starts a recording and cleanUp discards it, while reset clears the pending
 * items and the playback state.
 */
package com.dordavia.sling.controller;

import android.os.Handler;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.dordavia.sling.media.MediaPlayerComponent;
import com.dordavia.sling.media.MediaUtils;
import com.dordavia.sling.ui.ServiceInvoker;
import com.dordavia.sling.util.StoragePaths;
import com.dordavia.sling.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class BotMediaManager implements TransferListener {

    private static final BotMediaManager INSTANCE = new BotMediaManager();
    public static String jpgExtension = ".jpg";
    /**
     * Pairs of transfer id and value, added by addPending with no repeated ids and emptied only by
     * reset.
     */
    ArrayList<PendingItem> pendingItems;
    private boolean ready;
    /**
     * -1 means no item is selected; isBusy and isPlayingWithoutItem check the player's state
     * against it.
     */
    private int currentIndex;
    private boolean enabled;

    public BotMediaManager() {
        currentIndex = -1;
        pendingItems = new ArrayList<>();
    }

    public static BotMediaManager getInstance() {
        return INSTANCE;
    }

    @Override
    public void onStateChanged(int id2, TransferState state) {

        // Keeps the last match, though addPending keeps ids unique; a stored value of -1 looks the
        // same as no match and is ignored.
        int index = -1;
        for (PendingItem item : getPendingItems()) {
            if (item.getId() == id2) {
                index = item.getValue();
            }
        }

        if (index == -1)
            return;

        switch (state) {
            case CANCELED:
                break;
            case COMPLETED:

                // The same index is passed on for both outcomes; only the second argument differs
                // between completion and failure.
                ServiceInvoker.invokeService(2, 134, index);
                break;
            case WAITING:
                break;
            case IN_PROGRESS:
                break;
            case FAILED:
                ServiceInvoker.invokeService(2, 135, index);
                break;
        }
    }

    @Override
    public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

    }

    @Override
    public void onError(int id, Exception ex) {

    }

    private static class PendingItem {
        int id;
        int value;

        public PendingItem(int id, int value) {
            this.id = id;
            this.value = value;
        }

        public int getId() {
            return id;
        }

        public int getValue() {
            return value;
        }
    }

    public ArrayList<PendingItem> getPendingItems() {
        return pendingItems;
    }

    /**
     * A repeated tag keeps its first value and the new one is dropped.
     */
    public void addPending(int tag, int value) {
        PendingItem pending = new PendingItem(tag, value);

        boolean found = false;
        for (PendingItem r : pendingItems) {
            if (r.id == tag) {
                found = true;
                break;
            }
        }

        if (!found)
            pendingItems.add(pending);
    }

    public enum PlaybackState {
        STOPPED, PAUSED, PLAYING
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    public boolean isBusy() {
        return currentIndex != -1 && MediaPlayerComponent.getInstance().isPlaying();
    }

    public boolean isPlayingWithoutItem() {
        return currentIndex == -1 && MediaPlayerComponent.getInstance().isPlaying();
    }

    /**
     * Clears the index, the pending items and the ready flag, and stops the player only if it is
     * playing.
     */
    public void reset() {
        currentIndex = -1;
        pendingItems.clear();
        ready = false;
        if (MediaPlayerComponent.getInstance().isPlaying()) {
            MediaPlayerComponent.getInstance().stop();
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }


    public void init() {
        createMediaFolders();
    }

    private void createMediaFolders() {
        // new Handler() binds to the calling thread's Looper, so init must run on a thread that
        // has one; the folders are created when that looper runs the task.
        new Handler().post(new Runnable() {
            @Override
            public void run() {

                ArrayList<String> folders = new ArrayList<>(Arrays.asList("images", "audio"));
                for (String folder : folders) {
                    String folderPath = StoragePaths.getAppDir() + File.separator + "bots" + File.separator + folder;
                    File dir = new File(folderPath);
                    // The .nomedia marker keeps Android's media scanner out of these folders; a
                    // folder that already has one is left untouched.
                    File file = new File(folderPath + File.separator + ".nomedia");

                    if (!file.exists()) {
                        try {
                            if (!dir.exists()) {
                                dir.mkdirs();
                            }
                            file.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }


                }
            }
        });
    }

    public void fetchAudio() {

        // Each call records into a freshly created bot audio file path.
        MediaUtils.getInstance().startAudioRecording2(StoragePaths.createMediaFilePath(StoragePaths.Category2.BOT, StoragePaths.MediaType.AUDIO));
    }

    /**
     * Acts only while enabled: it clears the flag, stops the recording and deletes the file it
     * returns, so the recording is discarded.
     */
    public void cleanUp() {
        if (isEnabled()) {
            setEnabled(false);
            String file = MediaUtils.getInstance().stopAudioRecording2();

            if (StringUtils.isNotBlank(file)) {
                new File(file).delete();
            }
        }
    }
}
