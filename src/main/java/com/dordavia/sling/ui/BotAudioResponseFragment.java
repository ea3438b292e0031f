/*
 * Drives the preview panel for a recorded bot-chat audio answer, letting the user play or pause
 * it, send it, or discard it. Playback needs setConversation first, since it reads the stored
 * conversation's media path. While playback is PLAYING, a main-thread Runnable ticks once a second
 * to show the current position on the play button. stopPlayback and resetRecording end the ticks
 * and stop the shared player. A playback-error event discards the recording, and the host must be
 * a ScrBotChatConversation because send, discard and busy play cast to it.
 */
package com.dordavia.sling.ui;

import android.app.Activity;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.framework.core.logging.AppLogger;
import com.framework.core.events.EventManager;
import com.framework.core.events.EventListener;
import com.dordavia.sling.controller.BotMediaManager;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.media.MediaPlayerComponent;
import com.dordavia.sling.model.BotChatConversation;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.TimeFormatter;
import com.dordavia.sling.util.UiUtils;

import java.io.File;

public class BotAudioResponseFragment extends Fragment implements View.OnClickListener,
        EventListener {

    /**
     * Recording being previewed; set by setConversation and cleared by resetRecording, so it is
     * null between recordings.
     */
    BotChatConversation conversation;
    ImageView sendButton, retryButton;
    Button playButton;
    Activity activity;
    String durationText;
    /**
     * Formatted duration shown on the button while not playing; stays null until a duration is
     * read.
     */
    String durationLabel = null;
    Handler handler;
    BotMediaManager.PlaybackState playbackState = BotMediaManager.PlaybackState.STOPPED;
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {

            // While the media manager reports busy, a tick neither updates nor reschedules, so
            // progress updates stop until playback is started again.
            if (BotMediaManager.getInstance().isBusy()) {

                return;
            }

            if (playbackState == BotMediaManager.PlaybackState.PLAYING) {

                // Rescheduled before the label update, giving about one update per second while
                // PLAYING.
                handler.postDelayed(progressRunnable, 1000);
                updatePlayButton(TimeFormatter.formatDuration(MediaPlayerComponent.getInstance()
                        .getCurrentPosition()));

            } else if (playbackState != BotMediaManager.PlaybackState.STOPPED && MediaPlayerComponent
                    .getInstance().isPlaying()) {
                // Neither PLAYING nor STOPPED, yet the player still plays: show the position once,
                // with no further tick.
                updatePlayButton(TimeFormatter.formatDuration(MediaPlayerComponent.getInstance()
                        .getCurrentPosition()));
            } else {

                // State STOPPED, or not PLAYING with the player idle: stop and restore the
                // duration label.
                stopPlayback();
            }
        }
    };

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        // Host must be an Activity here, and a ScrBotChatConversation wherever send, discard or
        // busy play cast it.
        activity = (Activity) context;
        registerEventBus();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {

        View view = inflater.inflate(R.layout.chat_botton_audio_options, container, false);
        retryButton = (ImageView) view.findViewById(R.id.ivBotRecordRetry);
        retryButton.setOnClickListener(this);
        sendButton = (ImageView) view.findViewById(R.id.ivBotRecordSend);
        sendButton.setOnClickListener(this);
        playButton = (Button) view.findViewById(R.id.btnBotRecordPlay);
        playButton.setOnClickListener(this);
        return view;
    }

    private void registerEventBus() {

        // bot media channel, priority 1000
        EventManager.getInstance().getChannel(4).register
                (this, 1000);
    }

    private void unregisterEventBus() {

        EventManager.getInstance().getChannel(4).unregister(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.ivBotRecordRetry:
                discardRecording();
                break;
            // Order matters: input is disabled and the response sent, then the adapter is told the
            // last item of the activity's list is new. This presumes sendResponse appended it.
            case R.id.ivBotRecordSend:
                ((ScrBotChatConversation) activity).setInputEnabled(false);
                ((ScrBotChatConversation) activity).sendResponse(conversation);
                ((ScrBotChatConversation) activity).chatAdapter.notifyItemInserted((
                        (ScrBotChatConversation) activity).conversations.size() - 1);
                resetRecording();
                break;
            case R.id.btnBotRecordPlay:

                // Busy starts playback with input disabled. Playing without an item pauses. Any
                // other state starts playback.
                if (BotMediaManager.getInstance().isBusy()) {
                    playbackState = BotMediaManager.PlaybackState.PLAYING;
                    ((ScrBotChatConversation) activity).setInputEnabled(false);
                    startPlayback();
                } else {
                    if (BotMediaManager.getInstance().isPlayingWithoutItem()) {
                        playbackState = BotMediaManager.PlaybackState.PAUSED;
                        MediaPlayerComponent.getInstance().pause();
                    } else {
                        playbackState = BotMediaManager.PlaybackState.PLAYING;
                        startPlayback();
                    }
                }
                break;
        }

    }

    /**
     * Deletes the recorded file at the conversation's media path, ignoring whether deletion
     * succeeded. It then hides this panel and resets the activity's recording controls. With no
     * conversation, only the reset steps run.
     */
    public void discardRecording() {

        ((ScrBotChatConversation) activity).setInputEnabled(false);
        if (conversation != null) {
            String audioPath = conversation.getMediaUrl();
            File file = new File(audioPath);
            file.delete();
        }
        resetRecording();
        ((ScrBotChatConversation) activity).resetRecordingUi();
    }

    private void startPlayback() {

        // Requires a non-null conversation; a null or empty media path leaves the player
        // untouched.
        String mediaUrl = conversation.getMediaUrl();
        if (!StringUtils.isNullOrEmpty(mediaUrl)) {
            // A fresh main-looper handler is made on each call. When called from a click, the
            // posted tick runs on a later pass of the main loop, after play() has returned.
            handler = new Handler(Looper.getMainLooper());
            handler.post(progressRunnable);
            MediaPlayerComponent.getInstance().play(mediaUrl);
        }
    }

    public void resetRecording() {

        // Hides the panel, ends ticks and stops the shared player, then forgets the conversation.
        if (getView() != null) getView().setVisibility(View.GONE);
        stopProgressUpdates();
        conversation = null;
    }

    public void stopPlayback() {

        stopProgressUpdates();
        // Restores the full duration; updatePlayButton reads the now-stopped player, so it shows
        // the play label.
        updatePlayButton(durationLabel);
    }

    private void stopProgressUpdates() {

        if (handler != null) handler.removeCallbacks(progressRunnable);
        playbackState = BotMediaManager.PlaybackState.STOPPED;
        MediaPlayerComponent.getInstance().stop();
    }

    public void setConversation(BotChatConversation conversation) {

        this.conversation = conversation;
        // Conversation must be non-null, since its media path is read at once to label the button.
        loadDuration(conversation.getMediaUrl());
    }

    private void loadDuration(String mediaUrl) {

        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        try {

            metaRetriever.setDataSource(mediaUrl);
            durationText = metaRetriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A missing duration becomes an empty string, whose parse throws; the catch logs it
            // and durationLabel keeps its previous value. Example: 5000 ms parses to 5000 for the
            // formatter.
            durationLabel = TimeFormatter.formatDuration(Long.parseLong(durationText != null ?
                    durationText : ""));
            updatePlayButton(durationLabel);
        } catch (Exception e) {

            AppLogger.log(Log.ERROR, "FrgAudioResponse", "RECORD BUBBLE EXCEPTION : " + e
                    .getMessage());
        } finally {
            // Release has its own try because it is declared to throw IOException on newer API
            // levels and must not escape the finally.
            try {
                metaRetriever.release();
            } catch (Exception e) {
                AppLogger.log(Log.ERROR, "FrgAudioResponse", "Retriever release failed");
            }
        }
    }

    private void updatePlayButton(String duration) {

        boolean isPlaying = MediaPlayerComponent.getInstance().isPlaying();

        try {
            // Chooses by the player's actual state, not playbackState. Example: while playing with
            // formatted duration d, the text is the pause label followed by " (d)".
            String durationString = getString(!isPlaying ? R.string.lbl_play : R.string
                    .lbl_pause) + " (" + duration + ")";
            if (isPlaying) {
                playButton.setBackgroundDrawable(getResources().getDrawable(R.drawable
                        .response_record_selector));
                playButton.setTextColor(getResources().getColor(R.color.white));
            } else {
                playButton.setBackgroundDrawable(getResources().getDrawable(R.drawable
                        .record_options_background_selector));
                playButton.setTextColor(getResources().getColor(R.color.primary));
            }
            playButton.setText(durationString);
        } catch (IllegalStateException e) {
            AppLogger.log(Log.ERROR, "FrgAudioResponse", "Record Preview Illegal state");
        }

    }

    @Override
    public int eventNotify(int what, Object obj) {

        switch (what) {
            // playback error
            case 251:

                UiUtils.showResToast(R.string.msg_something_went_wrong_try_again, Toast
                        .LENGTH_SHORT);
                // Turns the bot media manager off, then deletes the recording and resets the
                // panel.
                BotMediaManager.getInstance().setEnabled(false);
                discardRecording();
                break;
        }
        return 2;
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
        // Drops pending ticks so none runs against the destroyed view.
        if (handler != null) handler.removeCallbacks(progressRunnable);
        unregisterEventBus();
    }
}
