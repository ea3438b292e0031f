/*
 * Plays one audio source at a time through a single MediaPlayer owned by an eagerly created
 * singleton. play() either resumes the source that is already loaded, or resets the player, loads
 * the new path and prepares it synchronously. Load failures and player errors log the problem,
 * release the player and signal ServiceInvoker. Pause and natural completion also signal
 * ServiceInvoker. release() nulls the player, so later calls either rebuild it (play after a
 * failed reset, getCurrentPosition) or treat it as idle (pause, stop, getDuration). currentSource
 * records which path is loaded and is cleared on stop and release, so the next play() reloads it.
 */
package com.dordavia.sling.media;

import android.media.MediaPlayer;
import android.util.Log;

import com.framework.core.logging.AppLogger;
import com.dordavia.sling.ui.ServiceInvoker;

import java.io.IOException;

/**
 * MediaPlayerComponent Class
 * Simple audio player component
 */
public class MediaPlayerComponent implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static String tag = "MediaPlayerComponent";
    private String currentSource = null;
    private MediaPlayer mediaPlayer;

    /**
     * Created when the class loads, and the constructor builds the MediaPlayer, so a player exists
     * before the first call.
     */
    private static final MediaPlayerComponent instance = new MediaPlayerComponent();


    private MediaPlayerComponent() {
        if (mediaPlayer == null)
            initPlayer();
    }

    // Get singleton instance
    public static MediaPlayerComponent getInstance() {
        return instance;
    }

    // Play audio from the given source
    public void play(String mDataSource) {

        // Same path as the loaded one, so the player resumes without reloading; a null argument
        // throws NullPointerException here because equals is called on it.
        if (mDataSource.equals(currentSource)) {
            mediaPlayer.start();
            ServiceInvoker.invokeService(2, 5, null);
            return;
        }

        // Set before loading, so a failed load leaves it set only until handleError's release()
        // clears it.
        currentSource = mDataSource;
        // to check when the exception arises
        boolean exceptionHappenedBefore = false;
        try {
            // After release() the field is null and this throws NullPointerException; the flag
            // makes the next block build a fresh player instead.
            mediaPlayer.reset();
        } catch (IllegalStateException | NullPointerException e) {
            exceptionHappenedBefore = true;
        }

        try {
            // reinitialize if exception happened before
            if (exceptionHappenedBefore)
                initPlayer();
            mediaPlayer.setDataSource(mDataSource);
            // prepare sync, it might bring UI interruption.
            mediaPlayer.prepare();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                    ServiceInvoker.invokeService(2, 5, null);
                }
            });
        } catch (IllegalArgumentException e) {
            handleError(e);
        } catch (SecurityException e) {
            handleError(e);
        } catch (IllegalStateException e) {
            handleError(e);
        } catch (IOException e) {
            handleError(e);
        }
    }

    /**
     * Shared failure path: logs the message, releases the player so that the next play or
     * getCurrentPosition builds a new one, and sends the same ServiceInvoker codes as onError.
     */
    private void handleError(Exception e) {
        AppLogger.log(Log.ERROR, "MediaPlayerComponent: handlePlayExceptions(): Exception: " + e.getMessage());
        release();
        ServiceInvoker.invokeService(2, 4, null);
    }

    // Pause
    public void pause() {
        // Acts only while the player is playing, so pausing an idle or released player does
        // nothing and sends no signal.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            ServiceInvoker.invokeService(2, 78, null);
        }
    }

    // Stop
    public void stop() {

        if (mediaPlayer == null)
            return;

        // Clearing the source makes the next play() reload the file rather than resume it.
        currentSource = null;
        if (mediaPlayer.isPlaying())
            mediaPlayer.stop();

        // always resetting
        mediaPlayer.reset();
    }

    // Release resources
    private void release() {
        AppLogger.log(Log.DEBUG, tag, "Releasing resources");
        if (mediaPlayer != null)
            mediaPlayer.release();
        // Other methods test for null to detect the released state; play() rebuilds the player
        // through its reset-failure branch.
        mediaPlayer = null;
        currentSource = null;
    }

    // Check if player is playing
    public boolean isPlaying() {
        boolean isPlaying = false;
        try {
            // A released (null) or invalid player is caught and routed through handleError, so the
            // caller gets false and an error signal.
            isPlaying = mediaPlayer.isPlaying();
        } catch (IllegalStateException e) {
            handleError(e);
        } catch (NullPointerException e) {
            handleError(e);
        }
        return isPlaying;
    }

    // Get current position
    public int getCurrentPosition() {
        // Unlike getDuration, this rebuilds a released player instead of returning early.
        if (mediaPlayer == null)
            initPlayer();
        return mediaPlayer.getCurrentPosition();
    }

    // Get duration of the audio
    public int getDuration() {
        // Returns 0 after release() instead of rebuilding the player.
        return mediaPlayer == null ? 0 : mediaPlayer.getDuration();
    }

    // Initializes
    private void initPlayer() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
    }

    /**
     * Logs the error codes, sends the same ServiceInvoker codes as handleError, then resets and
     * releases the player; returning false tells the platform the error was not handled, which
     * under the MediaPlayer contract also leads to onCompletion.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        AppLogger.log(Log.ERROR, "MediaPlayerComponent: onError(): MediaPlayer error: what: " + what +
                " extra: " + extra);
        ServiceInvoker.invokeService(2, 4, null);
        mediaPlayer.reset();
        release();
        return false;
    }

    /**
     * On a natural end, stop() resets the player and clears the source, and then ServiceInvoker is
     * signalled.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        stop();
        ServiceInvoker.invokeService(2, 3, null);
    }
}
