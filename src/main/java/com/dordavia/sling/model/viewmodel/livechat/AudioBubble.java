/*
 * Renders an audio message bubble and turns its taps and seek-bar drags into transfer requests or
 * numbered item events for the listener. Playback state lives in static fields shared by every
 * AudioBubble, and only the bubble whose position equals activeBubblePos shows it; every other
 * bubble shows its full duration and zero progress. render must run before the other methods,
 * since it stores the holder and the active flag that setBackground, setMediaBackground and the
 * listeners read. The media status decides which of the play, loader, retry or download icons is
 * visible, while the correct/incorrect status picks colors and drawables.
 */
package com.dordavia.sling.model.viewmodel.livechat;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.SeekBar;

import com.dordavia.sling.UtterApp;
import com.dordavia.sling.communication.S3FileTransferHelper;
import com.dordavia.sling.controller.LiveChatController;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.ui.ItemEventListener;
import com.dordavia.sling.model.LiveChatConversation;
import com.dordavia.sling.model.livechat.LiveChat;
import com.dordavia.sling.util.StoragePaths;
import com.dordavia.sling.util.TimeFormatter;
import com.dordavia.sling.util.UiUtils;

import java.io.File;

public class AudioBubble extends Bubble implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private static String TAG = AudioBubble.class.getSimpleName();

    /**
     * Static, so one playback state is shared by all audio bubbles; it is set from outside through
     * the static setters and cleared by reset.
     */
    private static boolean isPlaying;
    /**
     * Read from UtterApp.appContext when the class loads, so that context must already exist the
     * first time AudioBubble is touched.
     */
    private static String timeElapsed = UtterApp.appContext.getResources().getString(R.string.lbl_audio_progress_start);
    private static int audioProgress = 0;

    private AudioBubbleViewHolder audioBubbleViewHolder;
    private boolean isActive;
    /**
     * Seek target in the same units as getDuration, computed from the seek bar percentage when a
     * drag ends.
     */
    private static int audioSeek = 0;

    /**
     * -1 means no bubble is active; reset restores it.
     */
    private static int activeBubblePos = -1;

    public AudioBubble(LiveChatConversation conversation, LiveChat chat, ItemEventListener fragmentListener) {
        super(conversation, chat, fragmentListener);
        this.fragmentListener = fragmentListener;
    }

    @Override
    public void render(Context context, BubbleViewHolder holder, int position, boolean keywordMatch) {
        super.render(context, holder, position, keywordMatch);
        // Recomputed on every bind, because the same bubble can move into or out of the active
        // position.
        isActive = activeBubblePos == position;

        String textTimeElapsed;
        int progress;
        audioBubbleViewHolder = (AudioBubbleViewHolder) holder;
        // isActive is set above first, because setBackground reads it through showPlay and
        // getSeekBarThumbRes.
        setBackground();
        setMediaBackground();

        /**
         * set tag this obj on play icon
         */
        audioBubbleViewHolder.ivPlayPause.setTag(this);
        // Example: with activeBubblePos 4, the bubble at position 4 shows the shared elapsed text
        // and audioProgress, while the one at 5 shows its own formatted duration and progress 0.
        if (isActive) {
            textTimeElapsed = String.valueOf(timeElapsed);
            progress = audioProgress;

        } else {
            textTimeElapsed = TimeFormatter.formatDuration(conversation.getDuration());
            progress = 0;
        }

        // The listener is attached before setProgress, so the programmatic update below also
        // reaches onProgressChanged, with fromUser false.
        audioBubbleViewHolder.sbAudioProgress.setOnSeekBarChangeListener(this);
        audioBubbleViewHolder.tvAudioTimeElapsed.setText(textTimeElapsed);
        audioBubbleViewHolder.sbAudioProgress.setProgress(progress);
    }

    private void setMediaBackground() {
        int status = conversation.getMediaStatus();
        String mediaPath = conversation.getMediaPath();
        // Sent and received media sit under different storage categories, so the local path
        // depends on who sent the message.
        StoragePaths.Category2 category = conversation.isMine() ? StoragePaths.Category2.SENT : StoragePaths.Category2.RECEIVED;
        String localPath = StoragePaths.getMediaPath(category, StoragePaths.MediaType.AUDIO, mediaPath);

        //Whether play or download icon should be present
        boolean showDownload = false;
        // With the file on disk the seek bar is enabled, and a status of 2 calls startUpload from
        // that file on each bind.
        if (new File(localPath).exists()) {
            audioBubbleViewHolder.ivAudioRetry.setOnClickListener(null);
            if (status == 2) { // transfer in progress
                LiveChatController.getInstance().startUpload(positionInList, chat.isPrivate(), conversation.getId(), localPath,
                        S3FileTransferHelper.getInstance().getMediaFolder() + conversation.getMediaPath());
            }
            UiUtils.setEnabledState(audioBubbleViewHolder.sbAudioProgress, true);
        } else if (status == 3) { // not downloaded
            UiUtils.setEnabledState(audioBubbleViewHolder.sbAudioProgress, false);
            showDownload = true;
        }
        audioBubbleViewHolder.ivPlayPause.setOnClickListener(this);
        audioBubbleViewHolder.ivDownload.setOnClickListener(this);

        //Whether play, loading or retry icon should be present
        boolean showPlay = false;
        boolean showLoader = false;
        boolean showRetry = false;

        // This switch chooses one of play, loader or retry from the status. showDownload can only
        // be true for status 3, which lands in default, and then replaces play. Example: no file
        // with status 3 shows only the download icon, and status 1 shows only retry.
        switch (status) {
            case 2: // transfer in progress
                audioBubbleViewHolder.ivAudioRetry.setOnClickListener(null);
                showLoader = true;
                break;
            case 1: // transfer failed
                audioBubbleViewHolder.ivAudioRetry.setOnClickListener(this);
                showRetry = true;
                break;
            default:
                showPlay = true;
        }

        if (showLoader || showRetry) {
            showPlay = false;
        }
        //To consider when media not downloaded in file system
        if (showDownload) {
            showPlay = false;
        }
        UiUtils.setVisibleOrGone(audioBubbleViewHolder.ivPlayPause, showPlay);
        UiUtils.setVisibleOrGone(audioBubbleViewHolder.pbAudioLoading, showLoader);
        UiUtils.setVisibleOrGone(audioBubbleViewHolder.ivAudioRetry, showRetry);
        UiUtils.setVisibleOrGone(audioBubbleViewHolder.ivDownload, showDownload);
    }

    @Override
    protected void setBackground() {
        int backgroundRes = -1;
        int playPauseRes = -1;
        int progressDrawableRes = -1;
        int audioTimeElapsedRes = -1;
        int loadingDrawableRes = R.drawable.phone_progress_indeterminate_circular;
        // True unless this is the active bubble and playback is running, so only the playing
        // bubble gets the pause drawable.
        boolean playPause = showPlay();
        int downloadImageTintRes = R.color.audio_neutral;


        // Statuses outside 1 to 3 keep the -1 defaults, so the bubble background, play icon,
        // progress drawable and time color stay as the recycled holder had them; the loader
        // drawable and download tint still get their neutral defaults.
        switch (conversation.getCorrectIncorrectStatus()) {
            case 1: // correct
                if (playPause) {
                    playPauseRes = R.drawable.chat_audioplay_correct;
                } else {
                    playPauseRes = R.drawable.chat_audiopause_right;
                }
                audioTimeElapsedRes = R.color.pb_audio_play_correct_background;
                progressDrawableRes = R.drawable.audio_bubble_seekbar_progress_bg_correct;
                if (isMine()) {
                    backgroundRes = R.drawable.chat_bubble_correct_right;
                } else {
                    backgroundRes = R.drawable.chat_bubble_correct_left;
                }
                loadingDrawableRes = R.drawable.phone_progress_indeterminate_circular_green;
                downloadImageTintRes = R.color.audio_correct;
                break;
            case 2: // incorrect
                if (playPause) {
                    playPauseRes = R.drawable.chat_audioplay_wrong;
                } else {
                    playPauseRes = R.drawable.chat_audiopause_wrong;
                }
                audioTimeElapsedRes = R.color.pb_audio_play_incorrect_background;
                progressDrawableRes = R.drawable.audio_bubble_seekbar_progress_bg_incorrect;
                if (isMine()) {
                    backgroundRes = R.drawable.chat_bubble_wrong_right;
                } else {
                    backgroundRes = R.drawable.chat_bubble_wrong_left;
                }
                loadingDrawableRes = R.drawable.phone_progress_indeterminate_circular_dark;
                downloadImageTintRes = R.color.audio_incorrect;
                break;
            case 3: // normal
                if (playPause) {
                    playPauseRes = R.drawable.chat_audioplay_normal;
                } else {
                    playPauseRes = R.drawable.chat_audiopause_normal;
                }
                audioTimeElapsedRes = R.color.pb_audio_play_tutor_background;

                progressDrawableRes = R.drawable.audio_bubble_seekbar_progress_bg;
                if (isMine()) {
                    backgroundRes = R.drawable.chat_bubble_normal_right;
                } else {
                    backgroundRes = R.drawable.chat_bubble_normal_left;
                }
                loadingDrawableRes = R.drawable.phone_progress_indeterminate_circular;
                downloadImageTintRes = R.color.audio_neutral;
                break;
        }
        if (backgroundRes != -1) {
            audioBubbleViewHolder.rlBubble.setBackgroundResource(backgroundRes);
        }

        Resources resources = context.getResources();
        if (playPauseRes != -1) {
            audioBubbleViewHolder.ivPlayPause.setImageDrawable(resources.getDrawable(playPauseRes));
        }

        if (progressDrawableRes != -1) {
            audioBubbleViewHolder.sbAudioProgress.setProgressDrawable(resources.getDrawable(progressDrawableRes));
        }

        if (audioTimeElapsedRes != -1) {
            audioBubbleViewHolder.tvAudioTimeElapsed.setTextColor(resources.getColor(audioTimeElapsedRes));
        }

        // The new indeterminate drawable takes the old one's bounds, so the spinner keeps its size
        // when it is swapped.
        Drawable drawable = resources.getDrawable(loadingDrawableRes, null);
        drawable.setBounds(audioBubbleViewHolder.pbAudioLoading.getIndeterminateDrawable().getBounds());
        audioBubbleViewHolder.pbAudioLoading.setIndeterminateDrawable(drawable);

        audioBubbleViewHolder.ivDownload.setImageTintList(ColorStateList.valueOf(resources.getColor(downloadImageTintRes)));


        int thumgnailRes = getSeekBarThumbRes();
        audioBubbleViewHolder.sbAudioProgress.setThumb(resources.getDrawable(thumgnailRes));
    }

    private boolean showPlay() {
        return !isActive || !AudioBubble.isPlaying;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivAudioRetry:
                // Retry sends the whole conversation to the controller; the retry icon only has
                // this listener while the status is 1.
                LiveChatController.getInstance().transferMedia(positionInList, chat.isPrivate(), conversation);
                break;
            case R.id.ivDownload:
                // The loader replaces the download icon at once, before any transfer callback
                // arrives.
                UiUtils.setVisibleOrGone(audioBubbleViewHolder.pbAudioLoading, true);
                UiUtils.setVisibleOrGone(audioBubbleViewHolder.ivDownload, false);
                String mediaPath = conversation.getMediaPath();
                StoragePaths.Category2 mediaCategory = conversation.isMine() ? StoragePaths.Category2.SENT : StoragePaths.Category2.RECEIVED;
                // Built the same way as in setMediaBackground, so a finished download is found
                // there by the exists check on the next bind.
                String localPath = StoragePaths.getMediaPath(mediaCategory, StoragePaths.MediaType.AUDIO, mediaPath);
                LiveChatController.getInstance().startDownload(positionInList, chat.isPrivate(), conversation.getId(), S3FileTransferHelper.getInstance().getMediaFolder() + mediaPath, localPath);
                break;
            case R.id.ivPlayPause:
                // play/pause event
                fragmentListener.onItemEvent(6, this);
                break;
        }
    }

    public static boolean isPlaying() {
        return isPlaying;
    }

    public static void setPlaying(boolean isPlaying) {
        AudioBubble.isPlaying = isPlaying;
    }

    public static void setTimeElapsed(String timeElapsed) {
        AudioBubble.timeElapsed = timeElapsed;
    }

    public static void setAudioProgress(int audioProgress) {
        AudioBubble.audioProgress = audioProgress;
    }

    public static void setActiveBubblePos(int activeBubblePos) {
        AudioBubble.activeBubblePos = activeBubblePos;
    }

    /**
     * Restores every shared playback field to its starting value except audioSeek, which keeps its
     * last value.
     */
    public static void reset() {
        isPlaying = false;
        timeElapsed = UtterApp.appContext.getResources().getString(R.string.lbl_audio_progress_start);
        audioProgress = 0;
        activeBubblePos = -1;
    }

    public static int getAudioSeek() {
        return audioSeek;
    }

    public static void setAudioSeek(int audioSeek) {
        AudioBubble.audioSeek = audioSeek;
    }

    private int getSeekBarThumbRes() {
        // Reads the shared progress, which only applies to the active bubble. Every other bubble
        // gets the inactive thumb.
        boolean playPause = isActive && audioProgress != 0;
        int thumbRes;
        // Unlike setBackground, an unknown status falls to default and uses the normal thumbs, so
        // a drawable id is always returned.
        switch (conversation.getCorrectIncorrectStatus()) {
            case 1: // correct
                if (playPause) {
                    thumbRes = R.drawable.audio_bubble_thumb_active_correct;
                } else {
                    thumbRes = R.drawable.audio_bubble_thumb_deactive_correct;
                }
                break;

            case 2: // incorrect
                if (playPause) {
                    thumbRes = R.drawable.audio_bubble_thumb_active_incorrect;
                } else {
                    thumbRes = R.drawable.audio_bubble_thumb_deactive_incorrect;
                }
                break;

            case 3: // normal
            default:
                if (playPause) {
                    thumbRes = R.drawable.audio_bubble_thumb_active;
                } else {
                    thumbRes = R.drawable.audio_bubble_thumb_deactive;
                }
                break;
        }
        return thumbRes;
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        audioBubbleViewHolder.sbAudioProgress.setProgress(progress);
        if (fromUser) {
            // Progress is treated as a percentage of the duration: progress 25 with duration
            // 120000 gives 30000, which becomes the shared elapsed text.
            int duration = (int) (seekBar.getProgress() * conversation.getDuration() / 100L);
            timeElapsed = TimeFormatter.formatDuration(duration);
            audioProgress = seekBar.getProgress();
            // seeking event
            fragmentListener.onItemEvent(8, this);
        }
        // The thumb is refreshed on every change, so the active bubble switches to the active
        // thumb once the shared progress leaves 0.
        int thumgnailRes = getSeekBarThumbRes();
        audioBubbleViewHolder.sbAudioProgress.setThumb(context.getResources().getDrawable(thumgnailRes));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Same percentage conversion as in onProgressChanged, done at touch start so the shared
        // state matches the thumb before any drag.
        int duration = (int) (seekBar.getProgress() * conversation.getDuration() / 100L);
        timeElapsed = TimeFormatter.formatDuration(duration);
        audioProgress = seekBar.getProgress();
        // seeking event
        fragmentListener.onItemEvent(8, this);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        audioProgress = seekBar.getProgress();
        // Final seek target: progress 50 of duration 8000 gives 50 * 8000 / 100 = 4000, kept in
        // audioSeek for getAudioSeek.
        audioSeek = (int) (seekBar.getProgress() * conversation.getDuration() / 100L);
        // seek finished event
        fragmentListener.onItemEvent(9, this);
    }

}
