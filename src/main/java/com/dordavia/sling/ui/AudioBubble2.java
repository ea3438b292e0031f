/*
 * Renders one audio message in the chat list and lets the user play it or retry getting its media.
 * Playback state lives in static fields that every bubble shares and that are set from outside
 * through the static setters. bind compares the shared playing position with its own list position
 * to decide whether this bubble is the active one. The active bubble shows the shared progress
 * text and bar value, while any other bubble reads its file's duration and shows an empty bar.
 * updateControls picks the visible control from the media status, and bindContent picks drawables
 * and colours from the correct/incorrect status.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.util.Log;
import android.view.View;

import com.dordavia.sling.UtterApp;
import com.dordavia.sling.controller.ChatController;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.util.TimeFormatter;
import com.dordavia.sling.model.ChatConversation;
import com.framework.core.logging.AppLogger;

public class AudioBubble2 extends ChatBubble implements View.OnClickListener {

    /**
     * True when this bubble's list position matched the shared playing position at the last bind;
     * recomputed on every bind because views are recycled.
     */
    private boolean current;

    /**
     * Shared by all bubbles: whether audio is playing for the bubble at playingPosition.
     */
    private static boolean playing;

    private AudioBubbleViewHolder2 holder;

    /**
     * Label for the active bubble; starts as, and is reset to, the progress-start string from the
     * application resources.
     */
    private static String progressText = UtterApp.appContext.getResources()
            .getString(R.string.lbl_audio_progress_start);

    private static int progress = 0;

    /**
     * List position of the bubble being played; -1 marks no bubble as playing.
     */
    private static int playingPosition = -1;

    public AudioBubble2(ChatConversation conversation) {
        super(conversation);
    }

    @Override
    public void bind(View newview, Context ctx, int position, boolean fromUser) {
        super.bind(newview, ctx, position, fromUser);

        // Must be set before bindContent and updateControls, because shouldShowPlay reads it to
        // choose the play or pause icon.
        current = playingPosition == position;

        // The view's tag must be an AudioBubbleViewHolder2, otherwise this cast throws
        // ClassCastException.
        holder = (AudioBubbleViewHolder2) newview.getTag();
        bindContent();
        updateControls();
        // The play button carries this bubble as its tag, which onClick hands to the service call.
        holder.playButton.setTag(this);
        String elapsedTimeText = null;
        int mProgress = 0;

        // The active bubble mirrors the shared progress, so a rebind during playback keeps the
        // running time and bar position.
        if (current) {
            elapsedTimeText = String.valueOf(progressText);
            mProgress = progress;
        } else {

            String pathname = conversation.getMediaPath();
            elapsedTimeText = UtterApp.appContext.getResources().getString(
                    R.string.lbl_audio_progress_start);
            if (pathname != null) {
                // Inactive bubbles show the clip length: the duration metadata is in milliseconds,
                // so "65000" is parsed to 65000 before formatting; if it is missing, the start
                // label stays.
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                try {
                    mmr.setDataSource(pathname);
                    String duration = mmr
                            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    elapsedTimeText = duration != null ? TimeFormatter
                            .formatDuration(Long.parseLong(duration))
                            : elapsedTimeText;
                } catch (Exception e) {
                    // Any failure to open or read the file is only logged, and the start label is
                    // kept.
                    AppLogger.log(Log.ERROR, "AudioBubble", "Exception in getting duration : "
                            + e.getMessage());
                } finally {
                    // The retriever is released on every path; release declares IOException, which
                    // is ignored here.
                    try { mmr.release(); } catch (java.io.IOException ignored) { }
                }
            }
        }

        holder.elapsedTime.setText(elapsedTimeText);
        holder.progressBar.setProgress(mProgress);
    }

    /**
     * Clears both listeners first so a recycled view never keeps a handler from an earlier status,
     * then enables at most one control: status 1 shows the loader, 2 the play button, 0 the retry
     * button, and any other status hides all three.
     */
    private void updateControls() {
        int mediaStatus = conversation.getMediaStatus();
        boolean loaderVisible = false, reloadVisible = false, playVisible = false;

        holder.retryButton.setOnClickListener(null);
        holder.playButton.setOnClickListener(null);

        switch (mediaStatus) {
            case 1:
                loaderVisible = true;
                break;
            case 2:
                playVisible = true;
                holder.playButton.setOnClickListener(this);
                break;
            case 0:
                reloadVisible = true;

                holder.retryButton.setOnClickListener(this);
                break;

            default:
                break;
        }

        setViewVisible(holder.loader, loaderVisible);
        setViewVisible(holder.retryButton, reloadVisible);
        setViewVisible(holder.playButton, playVisible);
    }

    @Override
    protected void bindContent() {
        // -1 marks a resource as unset; a status outside 1–5 leaves all four unset, so the view
        // keeps the background, icon, bar drawable and text colour it already had.
        int bgLayout = -1, playIcon = -1, progressDrawable = -1, playProgressColor = -1;

        // This local shadows the static field: it is true whenever the play icon should show, and
        // false selects the pause icon.
        boolean playing = shouldShowPlay();
        int status = conversation.getCorrectIncorrectStatus();
        switch (status) {
            case 1:
                playIcon = R.drawable.chat_audioplay_correct;
                if (!playing)
                    playIcon = R.drawable.chat_audiopause_right;
                progressDrawable = R.drawable.pb_audio_play_correct_selector;
                playProgressColor = R.color.pb_audio_play_correct_background;

                bgLayout = fromUser ? R.drawable.chat_bubble_correct_right
                        : R.drawable.chat_bubble_correct_left;
                break;

            case 2:
                playIcon = R.drawable.chat_audioplay_wrong;
                if (!playing)
                    playIcon = R.drawable.chat_audiopause_wrong;
                progressDrawable = R.drawable.pb_audio_play_incorrect_selector;
                playProgressColor = R.color.pb_audio_play_incorrect_background;
                bgLayout = fromUser ? R.drawable.chat_bubble_wrong_right
                        : R.drawable.chat_bubble_wrong_left;
                break;

            case 4:
                playIcon = R.drawable.chat_audioplay_correct;
                if (!playing)
                    playIcon = R.drawable.chat_audiopause_right;

                progressDrawable = R.drawable.pb_audio_play_correct_selector;
                playProgressColor = R.color.pb_audio_play_correct_background;

                bgLayout = fromUser ? R.drawable.chat_bubble_correct_right
                        : R.drawable.chat_bubble_correct_left;
                // Status 4 is drawn like status 1 plus the praise layout; no branch here changes
                // that layout's visibility otherwise.
                setViewVisible(holder.praiseLayout, true);
                break;

            case 3:
            case 5:
                playIcon = playing ? R.drawable.chat_audioplay_normal
                        : R.drawable.chat_audiopause_normal;
                progressDrawable = R.drawable.pb_audio_play_tutor_selector;
                playProgressColor = R.color.pb_audio_play_tutor_background;

                bgLayout = fromUser ? R.drawable.chat_bubble_normal_right
                        : R.drawable.chat_bubble_normal_left;
                break;
        }

        if (bgLayout != -1)
            holder.bubbleLayout.setBackgroundResource(bgLayout);
        Resources res = context.getResources();
        if (playIcon != -1)
            holder.playButton.setImageDrawable(res.getDrawable(playIcon));
        if (progressDrawable != -1)
            holder.progressBar.setProgressDrawable(res
                    .getDrawable(progressDrawable));
        if (playProgressColor != -1)
            holder.elapsedTime.setTextColor(context.getResources().getColor(
                    playProgressColor));
    }

    /**
     * True unless this bubble is the active one and audio is playing.
     */
    private boolean shouldShowPlay() {
        return !current || !playing;
    }

    @Override
    public void onClick(View v) {
        // Only the listener matching the current media status is attached, so play clicks reach
        // here only at status 2 and retry clicks only at status 0.
        int vid = v.getId();
        switch (vid) {
            case R.id.ivPlayBtn:
                ServiceInvoker.invokeService(1, 2, v.getTag());
                break;

            case R.id.ivAudioRetry:
                ChatController controller = ChatController.getInstance();
                controller.syncMedia(conversation);
                break;
        }

    }

    public static boolean isPlaying() {
        return playing;
    }

    /**
     * The static setters only store values; bubbles already on screen pick them up at their next
     * bind.
     */
    public static void setPlaying(boolean inPlaying) {
        playing = inPlaying;
    }

    public static void setProgressText(String text) {
        progressText = text;
    }

    public static void setProgress(int mProgress) {
        progress = mProgress;
    }

    public static void setPlayingPosition(int position) {
        playingPosition = position;
    }

    /**
     * Returns every shared field to its initial value, leaving playingPosition at -1 and the start
     * label with an empty bar for the next bind.
     */
    public static void resetPlaybackState() {
        playing = false;
        progressText = UtterApp.appContext.getResources().getString(
                R.string.lbl_audio_progress_start);
        progress = 0;
        playingPosition = -1;
    }

}
