/*
 * Runs the screen for one public video chat, which shows either a live YouTube stream or a
 * countdown to an upcoming session above a chat fragment, plus a bottom bar for text, corrections
 * and edits, images and hold-to-record audio. onCreate and onResume call setupChat once the
 * required permissions are granted. setupChat reads the chat from PublicVideoChatController, binds
 * views, registers on four event channels and either adds the conversation fragment or waits for
 * the chat server to start. After that, eventNotify applies connection, status, typing and failure
 * events to the shared chat field and views. The touch handler, the reveal animation and the
 * countdown timers coordinate audio recording through the recordingActive, micReleased and
 * recordedAudioPath fields.
 */
package com.dordavia.sling.ui.livechat.publicvideochat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.communication.CommunicationController;
import com.dordavia.sling.communication.LiveChatCommunicationController;
import com.dordavia.sling.util.CrashReporter;
import com.dordavia.sling.controller.LiveChatController;
import com.dordavia.sling.controller.PublicVideoChatController;
import com.dordavia.sling.database.UserSession;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.media.MediaUtils;
import com.dordavia.sling.model.LiveChatConversation;
import com.dordavia.sling.model.livechat.LiveChat;
import com.dordavia.sling.model.livechat.publicvideochat.PublicVideoChat;
import com.dordavia.sling.ui.BaseActivity;
import com.dordavia.sling.ui.ConfirmationDialog;
import com.dordavia.sling.ui.ItemEventListener;
import com.dordavia.sling.ui.LoadingDialog;
import com.dordavia.sling.ui.ScrAddCaption;
import com.dordavia.sling.ui.ScrCameraPreview;
import com.dordavia.sling.ui.utils.TextHighlighter;
import com.dordavia.sling.util.BitmapUtils;
import com.dordavia.sling.util.ConnectionState;
import com.dordavia.sling.util.FileUtils;
import com.dordavia.sling.util.NetworkUtils;
import com.dordavia.sling.util.PermissionManager;
import com.dordavia.sling.util.StoragePaths;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.TimeFormatter;
import com.dordavia.sling.util.UiUtils;
import com.dordavia.sling.storage.chat.LiveChatConversationFactory;
import com.framework.core.events.EventListener;
import com.framework.core.events.EventManager;
import com.framework.core.logging.AppLogger;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerCallback;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import io.codetail.animation.ViewAnimationUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own listener for MediaPlayer completion and errors, for view clicks and mic
 * touches, and for chat events, so several flows end in the same onClick and eventNotify methods.
 * Dialogs built with this as listener send their button clicks to onClick, carrying the dialog id
 * as the view tag.
 */
public class ScrPublicVideoChatConversation extends BaseActivity implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, View.OnClickListener, View.OnTouchListener, EventListener {

    /**
     * Used both as the log tag and as the wake lock tag.
     */
    private static String TAG3 = "ScrPublicVideoChatConversation";

    /**
     * Starts the screen with FLAG_ACTIVITY_NEW_TASK so that any context can launch it, including
     * one that is not an activity. The screen takes its chat from PublicVideoChatController in
     * setupChat, not from intent extras.
     */
    public static void start(final Context context, final String str) {
        final Intent intent = new Intent(context, ScrPublicVideoChatConversation.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private TextView recordingToolTip;
    private TextView playingTimerText;
    private TextView recordingTimerText;
    private TextView activeTypingTutors;
    private TextView title;
    private TextView chatInstruction;
    private TextView correctionTitle;
    private TextView correctionMessage;
    private TextView upcomingText;
    private EditText messageInput;
    private ImageView recSendButton;
    private ImageView recPlayButton;
    private ImageView recDeleteButton;
    private ImageView upcomingBackground;
    private ImageView micButton;
    private ImageView mediaButton;
    private ImageView sendButton;
    private ImageView overflowButton;
    private ImageView backButton;
    private ProgressBar audioProgress;
    private YouTubePlayerView videoPlayerView;
    private VideoStateListener videoListener;
    private ConfirmationDialog errorDialog;
    private ConfirmationDialog deleteDialog;
    private LoadingDialog loadingDialog;
    /**
     * Becomes true only when the reveal animation finishes while the mic is still held. It becomes
     * false again when the stop button is pressed, on onPause, and on event 251. onTouch reads it
     * to decide whether lifting the finger should abort the reveal.
     */
    private boolean recordingActive;
    /**
     * Last keyboard state reported by the layout listener, so onKeyboardVisibilityChanged acts
     * only on real changes.
     */
    private boolean keyboardVisible;
    /**
     * Set on ACTION_UP or ACTION_CANCEL before recording has begun. The reveal's end callback
     * checks it to choose between restoring the input and starting a recording.
     */
    private boolean micReleased;
    private BottomSheetDialog mediaPickerSheet;
    private CountDownTimer playbackCountdown;
    private CountDownTimer recordingCountdown;
    private CountDownTimer upcomingCountdown;
    /**
     * Time the reveal animation started. The end callback subtracts it to detect a press that
     * ended within 150 ms.
     */
    private long revealStartTime;
    private Animator revealAnimator;
    private ItemEventListener eventTracker;
    private PublicVideoChat chat;
    private boolean resumeAfterPause;
    private LinearLayout recStopContainer;
    /**
     * Target file for ScrCameraPreview. onActivityResult deletes it when request 102 comes back
     * cancelled.
     */
    private String cameraImagePath;
    /**
     * Path returned by stopAudioRecording2. The play, send and delete actions all work on this
     * file until the next recording replaces it.
     */
    private String recordedAudioPath;
    /**
     * Elapsed-time text from the last recording. The stop button copies it into the playback label
     * so the recorded length is shown.
     */
    private String savedTimerText;
    private MediaPlayer mediaPlayer;
    private RelativeLayout messageInputContainer;
    private RelativeLayout recordingContainer;
    private RelativeLayout recordedLayout;
    private RelativeLayout correctionContainer;
    private RelativeLayout upcomingContainer;
    private RelativeLayout recordingLayout;
    private RelativeLayout activeTypingContainer;
    private LinearLayout videoSection;
    /**
     * Holds whichever watcher is attached to messageInput. setCorrectionMode needs this reference
     * to remove the old watcher before attaching an InputModeWatcher or a SendEnabledWatcher.
     */
    private TextWatcher inputWatcher = new InputModeWatcher();
    private BottomSheetDialog chatInfoSheet;
    /**
     * Set at the start of setupChat so that onResume and the permission callback never run setup a
     * second time, even when setup ends by finishing the activity.
     */
    private boolean initialized = false;
    private Snackbar connectionSnackbar;
    private PowerManager.WakeLock wakeLock;
    /**
     * Created during construction on the UI thread, so the timeout task it posts runs on the UI
     * thread.
     */
    private Handler handler = new Handler();
    /**
     * Posted 10 seconds after connectChat finds the chat server not yet initialised. It is removed
     * when event 253 arrives or in onDestroy, so the error dialog appears only if the server never
     * reports back in time.
     */
    private Runnable connectionTimeoutTask = new Runnable() {
        @Override
        public void run() {
            errorDialog.setMessage(getConnectivityErrorMessage());
            showDialog(errorDialog);
        }
    };

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setStatusBarColor(getResources().getColor(R.color.black));
        setContentView(R.layout.scr_public_video_chat_conversation);
        if (!PermissionManager.getInstance().hasRequiredPermissions(this))
            return;
        setupChat();
    }

    /**
     * The order matters. Views are bound before updateViewState uses them. Listeners are
     * registered before the connection attempt so that eventNotify is already in place. The wake
     * lock exists only when the chat allows sending, which is the case in which the input bar, and
     * with it the mic, is visible.
     */
    private void setupChat() {
        initialized = true;

        chat = PublicVideoChatController.getInstance().getCurrentChat();
        // With no current chat the screen cannot show anything, so it closes with the generic
        // error toast.
        if (chat == null) {
            finishWithError(null);
            return;
        }

        // Id 404 is the tag the btnPositive branch of onClick matches to retry the server
        // connection.
        errorDialog = new ConfirmationDialog(this, 404, getConnectivityErrorMessage(),
                getString(R.string.dlg_btn_retry), false, this);

        bindViews();
        updateViewState();

        registerChatListeners();
        connectChat();
        registerLayoutListener();
        initMediaPlayer();

        if (chat.isSendMessageEnabled()) {
            // FULL_WAKE_LOCK keeps the screen on while the mic is held. Because
            // setReferenceCounted(false) is set, the single release in onTouch or onDestroy
            // cancels any number of acquires.
            wakeLock = ((PowerManager) UtterApp.appContext.getSystemService(POWER_SERVICE)).newWakeLock(
                    PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG3);
            wakeLock.setReferenceCounted(false);
        }
    }

    /**
     * A blank or null str falls back to the generic error text. The loading dialog is dismissed
     * first so it does not outlive the finishing activity.
     */
    private void finishWithError(final String str) {
        dismissDialog(loadingDialog);
        UiUtils.showToast(!StringUtils.isNotBlank(str) ? getString(R.string.msg_something_went_wrong) : str,
                Toast.LENGTH_SHORT);
        this.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshes the connection snackbar on every resume, because events may have been missed
        // while the activity was paused.
        updateConnectionState(CommunicationController.getInstance().getConnectionState());

        // Exactly one branch runs. Missing permissions trigger a request. An unfinished setup is
        // completed. Otherwise an active chat's stream is reloaded from the start.
        if (!PermissionManager.getInstance().hasRequiredPermissions(this))
            requestStoragePermission();
        else if (!initialized)
            setupChat();
        else if (chat != null && chat.isActiveChat())
            loadVideo();
    }

    private void bindViews() {
        backButton = (ImageView) findViewById(R.id.ivAbBack);
        backButton.setOnClickListener(this);

        overflowButton = (ImageView) findViewById(R.id.ivAbOverFlowMenu);
        overflowButton.setOnClickListener(this);

        videoSection = (LinearLayout) findViewById(R.id.llVideoSection);

        upcomingContainer = (RelativeLayout) findViewById(R.id.rlPVCUpcoming);
        upcomingBackground = (ImageView) findViewById(R.id.ivPVCUpcomingBg);
        upcomingText = (TextView) findViewById(R.id.tvPVCUpcoming);

        videoPlayerView = (YouTubePlayerView) findViewById(R.id.vPVC);
        // Registering the player as a lifecycle observer lets it follow the activity's lifecycle
        // without explicit calls in onPause or onDestroy.
        getLifecycle().addObserver(videoPlayerView);

        title = (TextView) findViewById(R.id.tvTitle);
        chatInstruction = (TextView) findViewById(R.id.tvChatInstruction);
        activeTypingContainer = (RelativeLayout) findViewById(R.id.rlActiveTypingChatContainer);
        activeTypingTutors = (TextView) findViewById(R.id.tvActiveTypingTutors);

        final LinearLayout messageSendContainer = (LinearLayout) findViewById(R.id.llMsgSend);

        messageInputContainer = (RelativeLayout) findViewById(R.id.rlMessageInput);
        sendButton = (ImageView) messageSendContainer.findViewById(R.id.ivSend);
        sendButton.setOnClickListener(this);

        messageInput = (EditText) messageSendContainer.findViewById(R.id.etChatMessage);
        messageInput.addTextChangedListener(inputWatcher);

        correctionContainer = (RelativeLayout) messageSendContainer.findViewById(R
                .id.rlBottomCorrectionParent);
        correctionMessage = (TextView) messageSendContainer.findViewById(R.id.tvChatCorrectionMessage);
        correctionTitle = (TextView) messageSendContainer.findViewById(R.id.tvTitleCorrection);
        // Tapping the quoted-message bar opens a popup whose paste item copies the quoted text
        // into the input and moves the cursor to the end.
        correctionContainer.findViewById(R.id.rlCorrectionMsgSend).setOnClickListener(new View
                .OnClickListener() {
            @Override
            public void onClick(View view) {
                final PopupMenu popup = new PopupMenu(
                        ScrPublicVideoChatConversation.this, correctionMessage);
                popup.getMenuInflater().inflate(R.menu.popup_live_chat_correction_menu,
                        popup.getMenu());

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        if (menuItem.getItemId() == R.id.pmPasteBelow) {
                            messageInput.setText(correctionMessage.getText());
                            messageInput.setSelection(messageInput.getText().length());
                        }
                        return true;
                    }
                });
                popup.show();
            }
        });

        // The cross button shares the onClick path that also runs when the keyboard closes during
        // correction mode.
        messageSendContainer.findViewById(R.id.ivCross).setOnClickListener(this);

        mediaButton = (ImageView) messageSendContainer.findViewById(R.id.ivMedia);
        mediaButton.setOnClickListener(this);

        micButton = (ImageView) messageSendContainer.findViewById(R.id.ivMic);
        // The mic uses a touch listener rather than a click listener, because recording follows
        // press and release.
        micButton.setOnTouchListener(this);

        recordingContainer = (RelativeLayout) findViewById(R.id.rlRecordingContainer);
        recordingLayout = (RelativeLayout) findViewById(R.id.rlRecording);
        recordedLayout = (RelativeLayout) findViewById(R.id.rlRecorded);
        recordingTimerText = (TextView) findViewById(R.id.tvRecordingTimer);
        playingTimerText = (TextView) findViewById(R.id.tvPlayingTimer);
        audioProgress = (ProgressBar) findViewById(R.id.pbAudioProgress);

        recStopContainer = (LinearLayout) findViewById(R.id.ivRecStopContainer);
        recStopContainer.setOnClickListener(this);

        recDeleteButton = (ImageView) findViewById(R.id.ivRecDelete);
        recDeleteButton.setOnClickListener(this);

        recPlayButton = (ImageView) findViewById(R.id.ivRecPlay);
        recPlayButton.setOnClickListener(this);

        recSendButton = (ImageView) findViewById(R.id.ivRecSend);
        recSendButton.setOnClickListener(this);

        recordingToolTip = (TextView) findViewById(R.id.tvRecordingToolTip);

        // Not cancelable, so it stays up until event 264 or finishWithError dismisses it.
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessage(getString(R.string.str_progress_loading_msg));
        loadingDialog.setCancelable(false);
    }

    /**
     * Both panels are hidden first and any previous upcoming countdown is cancelled, so repeated
     * status events never leave two timers running. Statuses 1 and 3 show the player with live UI
     * for active chats. Status 5 shows the background image and countdown. Any other status shows
     * neither panel, only the title and input state.
     */
    private void updateViewState() {
        videoSection.setVisibility(View.VISIBLE);

        upcomingContainer.setVisibility(View.GONE);
        videoPlayerView.setVisibility(View.GONE);
        if (upcomingCountdown != null) upcomingCountdown.cancel();
        switch (chat.getStatus()) {
            case 1:
            case 3:
                videoPlayerView.setVisibility(View.VISIBLE);
                videoPlayerView.getPlayerUiController().enableLiveVideoUi(chat.isActiveChat());
                // The listener object is created once and reused for later status updates.
                if (videoListener == null)
                    videoListener = new VideoStateListener();
                videoPlayerView.addYouTubePlayerListener(videoListener);
                loadVideo();
                break;
            case 5:
                upcomingContainer.setVisibility(View.VISIBLE);
                if (StringUtils.isNotBlank(chat.gettUrl()))
                    Glide.with(this).load(chat.gettUrl()).apply(new RequestOptions()
                            .centerCrop().placeholder(R.drawable.catalogue_item_placeholder)).into(upcomingBackground);
                // remainingMillis is the start time minus now. For a start 90 seconds away, the
                // timer runs for 90000 ms and ticks every 1000 ms. If the start has already
                // passed, the static upcoming label is shown instead.
                final long remainingMillis = chat.getSts() - System.currentTimeMillis();
                if (remainingMillis > 1) {
                    upcomingCountdown = new UpcomingCountdownTimer(remainingMillis, 1000);
                    upcomingCountdown.start();
                } else {
                    upcomingText.setText(getString(R.string.lbl_pvc_state_upcoming));
                }
                break;
        }

        // Falls back to the generic sessions title when the chat title is blank.
        title.setText(StringUtils.isNotBlank(chat.getTitle()) ? chat.getTitle() : getString
                (R.string.title_live_video_sessions));
        updateInputVisibility();
    }

    public void setEventTracker(final ItemEventListener itemEventListener) {
        eventTracker = itemEventListener;
    }

    /**
     * Detects the soft keyboard by comparing the root view height with the visible window frame
     * height. The threshold is 100 dp, plus 48 dp on API 21 and above. At density 3 on API 21+,
     * the threshold is 148 dp, or 444 px. A 2000 px root with a 1200 px visible frame differs by
     * 800 px, which counts as the keyboard being open.
     */
    private void registerLayoutListener() {
        final View contentView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver
                .OnGlobalLayoutListener() {

            final int defaultKeyboardDp = 100;
            final int estimatedKeyboardDp = defaultKeyboardDp + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 48 : 0);
            final Rect visibleRect = new Rect();

            @Override
            public void onGlobalLayout() {
                final int threshold = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        estimatedKeyboardDp, contentView.getResources().getDisplayMetrics());
                contentView.getWindowVisibleDisplayFrame(visibleRect);
                onKeyboardVisibilityChanged(contentView.getRootView().getHeight() - (visibleRect.bottom - visibleRect.top) >= threshold);
            }
        };
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Changes are reported to eventTracker as event 1 with the new boolean, so setEventTracker
     * must be called before the first layout pass. Closing the keyboard while correcting runs the
     * cross-button path, which leaves correction mode and clears the input.
     */
    private void onKeyboardVisibilityChanged(boolean visible) {
        if (this.keyboardVisible == visible)
            return;
        this.keyboardVisible = visible;
        eventTracker.onItemEvent(1, visible);
        if (!visible && isCorrectionMode())
            onClick(findViewById(R.id.ivCross));
    }

    /**
     * With a network and an initialised server, the conversation fragment is added behind the
     * loading dialog. With a network but no server, the code waits up to 10 seconds for event 253.
     * With no network, the error dialog is shown at once.
     */
    private void connectChat() {
        final boolean noInternet = !NetworkUtils.isNetworkAvailable();

        if (!noInternet && LiveChatCommunicationController.getInstance().isInitialized()) {
            showDialog(loadingDialog);
            replaceFragment(new FrgPublicVideoChatConversation(), R.id.flContainer);
        } else if (!noInternet) {
            // Removing the task before reposting keeps exactly one pending timeout when
            // connectChat runs several times.
            handler.removeCallbacks(connectionTimeoutTask);
            handler.postDelayed(connectionTimeoutTask, 10000);
            showDialog(loadingDialog);
        } else {
            errorDialog.setMessage(getConnectivityErrorMessage());
            showDialog(errorDialog);
        }
    }

    /**
     * The message is chosen at call time, so it reflects whether the network is available at the
     * moment the dialog is shown.
     */
    private String getConnectivityErrorMessage() {
        return getString(NetworkUtils.isNetworkAvailable() ? R.string.msg_chat_server_connectivity_error :
                R.string.msg_chat_server_connectivity_error_no_internet);
    }

    /**
     * Registers this activity on four channels, each with the value 1000. unregisterChatListeners
     * removes the same four channels in onDestroy, so the two lists must change together.
     */
    private void registerChatListeners() {
        EventManager
                .getInstance()
                .getChannel(19)
                .register(this, 1000);

        EventManager
                .getInstance()
                .getChannel(8)
                .register(this, 1000);

        EventManager
                .getInstance()
                .getChannel(15)
                .register(this, 1000);

        EventManager
                .getInstance()
                .getChannel(4)
                .register(this, 1000);

    }

    private void unregisterChatListeners() {
        EventManager
                .getInstance()
                .getChannel(19)
                .unregister(this);

        EventManager
                .getInstance()
                .getChannel(8)
                .unregister(this);

        EventManager
                .getInstance()
                .getChannel(15)
                .unregister(this);

        EventManager
                .getInstance()
                .getChannel(4)
                .unregister(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
        stopAudio();
        if (recordingActive) {
            recordingActive = false;
            setRecordingMode(false);
            stopTimer(recordingCountdown);
            stopTimer(playbackCountdown);
            recordedAudioPath = MediaUtils.getInstance().stopAudioRecording2();
            FileUtils.deleteFile(recordedAudioPath);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterChatListeners();
        PublicVideoChatController.getInstance().reset();

        if (upcomingCountdown != null) upcomingCountdown.cancel();

        handler.removeCallbacks(connectionTimeoutTask);
        stopTimer(playbackCountdown);
        releaseMediaPlayer();
        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();
    }

    /**
     * Swaps the camera and mic container for the send button. The ALIGN_PARENT_RIGHT rule is added
     * when the send button shows and cleared with 0 when it hides, so the button only pins to the
     * right while visible.
     */
    private void setSendButtonVisible(final boolean shouldShowSendButton) {
        final LinearLayout micContainer = (LinearLayout) findViewById(R.id.llCameraMic);
        final ImageView send = (ImageView) findViewById(R.id.ivSend);
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) send.getLayoutParams();

        if (shouldShowSendButton) {
            micContainer.setVisibility(View.GONE);

            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            send.setLayoutParams(layoutParams);
            send.setVisibility(View.VISIBLE);
        } else {
            micContainer.setVisibility(View.VISIBLE);

            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            send.setLayoutParams(layoutParams);
            send.setVisibility(View.GONE);
        }
    }

    /**
     * z true hides the text, media and mic controls and shows the live recording layout. z false
     * shows them again and resets the playback label. recordedLayout is shown whenever z is false,
     * but it is inside recordingContainer, which is hidden then.
     */
    private void setRecordingMode(final boolean z) {
        UiUtils.setVisibleOrGone(mediaButton, !z);
        UiUtils.setVisibleOrGone(micButton, !z);
        UiUtils.setVisibleOrGone(messageInput, !z);
        UiUtils.setVisibleOrGone(recordingContainer, z);
        UiUtils.setVisibleOrGone(recordingLayout, z);
        UiUtils.setVisibleOrGone(recordedLayout, !z);

        if (!z) playingTimerText.setText(getString(R.string.lbl_audio_progress_start));
    }

    /**
     * centerX is measured from the mic's left edge to the bottom bar's right edge, and centerY is
     * the bar's vertical middle. The radius reaches the farthest corner of the dummy view. For a
     * 1080 by 200 view with centerX 200 and centerY 100, the radius is hypot(880, 100), about 886.
     * Passing false ends a running reveal early.
     */
    private void animateRecordingReveal(final boolean show) {
        if (show) {
            final View dummy = findViewById(R.id.vRevealDummy);
            final View reveal = findViewById(R.id.rvfReveal);
            final View bottomParent = findViewById(R.id.rlBottomParent);
            final int centerX = bottomParent.getRight() - micButton.getLeft();
            final int centerY = (bottomParent.getTop() + bottomParent.getBottom()) / 2;

            revealAnimator = ViewAnimationUtils.createCircularReveal(dummy, centerX, centerY, 0, (float) Math.hypot
                    (Math.max(centerX, dummy.getWidth() - centerX), Math.max(centerY, dummy
                            .getHeight() - centerY)));
            revealAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            revealAnimator.setDuration(300);
            revealAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);

                    UiUtils.setVisibleOrGone(recordingToolTip, false);
                    reveal.setVisibility(View.VISIBLE);
                    dummy.setBackgroundResource(R.drawable.audio_rec_reveal_anim_bg);
                    // Recorded at animation start, so a release that ends the animation early
                    // yields a small elapsed time in onAnimationEnd.
                    revealStartTime = System.currentTimeMillis();
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    reveal.setVisibility(View.GONE);
                    dummy.setBackgroundResource(R.color.white);

                    // The mic was released before the reveal completed, so the hidden controls are
                    // restored and no recording starts.
                    if (micReleased) {
                        UiUtils.setVisibleOrGone(mediaButton, true);
                        UiUtils.setVisibleOrGone(messageInput, true);

                        // A very short press shows the hold-to-record hint for a while
                        if (System.currentTimeMillis() - revealStartTime < 150) {
                            UiUtils.setVisibleOrGone(recordingToolTip, true);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    UiUtils.setVisibleOrGone(recordingToolTip, false);
                                }
                            }, 3000);
                        }

                        return;
                    }

                    // Reaching this point means the mic was held for the whole 300 ms reveal. The
                    // stream is paused, the device vibrates, the recording UI appears and the
                    // two-minute timer starts.
                    setVideoPlaying(false);
                    UiUtils.vibrate2(150);
                    recordingActive = true;
                    LiveChatController.getInstance().syncSentAudio();
                    eventTracker.onItemEvent(4, null);
                    setRecordingMode(true);
                    startRecordingTimer();
                }
            });

            revealAnimator.start();
        } else {
            cancelAnimator(revealAnimator);
        }
    }

    /**
     * Uses end() rather than cancel(), so onAnimationEnd still runs and restores the controls
     * after an aborted press.
     */
    private void cancelAnimator(Animator animator) {
        if (animator != null && animator.isRunning()) animator.end();
    }

    /**
     * Recording is capped at 120000 ms with one-second ticks. The saved text is reset so an old
     * length is never shown for a new recording.
     */
    private void startRecordingTimer() {
        savedTimerText = getString(R.string.lbl_audio_progress_start);
        recordingCountdown = new RecordingTimer(120000L, 1000);
        recordingCountdown.start();

    }

    /**
     * The countdown length is the prepared file's duration. If playAudio released the player after
     * a failure, mediaPlayer is null and no timer starts.
     */
    private void startPlaybackTimer() {
        if (mediaPlayer == null)
            return;
        playbackCountdown = new PlaybackTimer(mediaPlayer.getDuration(), 1000);
        playbackCountdown.start();
    }

    /**
     * Cancelling a PlaybackTimer restores the play icon, the label and the progress bar.
     * Cancelling any other timer captures the recording time currently shown, for later display.
     */
    private void stopTimer(final CountDownTimer countDownTimer) {
        if (countDownTimer != null) {
            countDownTimer.cancel();

            if (countDownTimer instanceof PlaybackTimer) {
                recPlayButton.setImageResource(R.drawable.ic_play);
                playingTimerText.setText(getString(R.string.lbl_audio_progress_start));
                audioProgress.setProgress(0);
            } else {
                savedTimerText = recordingTimerText.getText().toString();
            }
        }
    }

    /**
     * The activity handles completion and errors for every file this player plays.
     */
    private void initMediaPlayer() {
        mediaPlayer = new MediaPlayer();

        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
    }

    /**
     * reset() returns the player to its idle state so a new data source can be set, and prepare()
     * loads the file synchronously. Any of the four caught exceptions releases the player and
     * leaves mediaPlayer null. The next call then creates a fresh player.
     */
    public void playAudio(String audioFileLocation) {
        AppLogger.log(Log.DEBUG, TAG3, "MediaPlayer : Playing");
        if (mediaPlayer == null)
            initMediaPlayer();
        mediaPlayer.reset();

        try {
            mediaPlayer.setDataSource(audioFileLocation);
            mediaPlayer.prepare();

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
        } catch (IllegalArgumentException ex) {
            handlePlayException(ex);
        } catch (SecurityException ex) {
            handlePlayException(ex);
        } catch (IllegalStateException ex) {
            handlePlayException(ex);
        } catch (IOException ex) {
            handlePlayException(ex);
        }
    }

    public void stopAudio() {
        AppLogger.log(Log.DEBUG, TAG3, "MediaPlayer : Stopping");

        // Nothing to stop after the player has been released by an error.
        if (mediaPlayer == null)
            return;

        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }

        // Always resets, even when the player is not playing, so the next playAudio starts from
        // the idle state.
        mediaPlayer.reset();
    }

    /**
     * Setting mediaPlayer to null tells playAudio and startPlaybackTimer that the player must be
     * recreated.
     */
    private void releaseMediaPlayer() {
        AppLogger.log(Log.DEBUG, TAG3, "MediaPlayer : Releasing resources");

        if (mediaPlayer != null) {
            mediaPlayer.release();
        }

        mediaPlayer = null;
    }

    private void handlePlayException(Exception ex) {
        AppLogger.log(Log.ERROR, TAG3, "handlePlayExceptions(): Exception: " + ex.getMessage());
        releaseMediaPlayer();
    }

    /**
     * Resets the player when a file finishes. PlaybackTimer separately resets the progress display
     * when its own countdown ends.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        stopAudio();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        AppLogger.log(Log.ERROR, TAG3, "MediaPlayer: " + "onError(): what: " + what + " extra: " + extra);

        mediaPlayer.reset();
        releaseMediaPlayer();
        stopTimer(playbackCountdown);

        return false;
    }

    /**
     * Playback stops and resets rather than pausing, so pressing play again restarts the file from
     * the beginning.
     */
    public void pauseAudio() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            stopAudio();
            stopTimer(playbackCountdown);
        }
    }

    /**
     * When on is true, the input is prefilled with the user's own text for an edit, or with an
     * existing correction of someone else's message. With no correction, the input is left empty
     * and send is disabled. When on is false, message and conversation are not read, so null is
     * allowed.
     */
    public void setCorrectionMode(final boolean on, final String message, final LiveChatConversation conversation,
                                  final int position) {
        correctionContainer.setVisibility(on ? View.VISIBLE : View.GONE);
        messageInput.setHint(on ? (conversation.isMine() ? R.string.edit_message_hint :
                R.string.msg_hint_add_correction) : R.string.send_message_hint);
        // The watcher is detached before setText so that prefilling does not trigger the old
        // watcher's send-button logic. A watcher matching the new mode is attached at the end.
        messageInput.removeTextChangedListener(inputWatcher);

        boolean enableSendButton = true;

        if (on) {
            correctionMessage.setText(message);
            correctionMessage.setTag(conversation);
            correctionTitle.setText(conversation.isMine() ? R.string.lbl_edit_mode : R.string.lbl_correction_mode);

            if (conversation.isMine()) {
                messageInput.setText(conversation.getText());
                messageInput.setSelection(messageInput.getText().length());
            } else {
                if (StringUtils.isNotBlank(conversation.getCorrectedText())) {
                    messageInput.setText(conversation.getCorrectedText());
                    messageInput.setSelection(messageInput.getText().length());
                } else {
                    messageInput.setText("");
                    enableSendButton = false;
                }
            }

            messageInput.requestFocus();
            showKeyboard();

            // Reports event 3 with the list position, and turning correction mode on always shows
            // the send button in place of the mic.
            eventTracker.onItemEvent(3, position);

            setSendButtonVisible(on);
        } else {
            setSendButtonVisible(StringUtils.isNotBlank(messageInput.getText().toString().trim()));
        }

        messageInput.addTextChangedListener(inputWatcher = on ? new SendEnabledWatcher() : new
                InputModeWatcher());
        sendButton.setEnabled(enableSendButton);
    }

    public boolean isCorrectionMode() {
        // The null check on correctionMessage covers calls made before bindViews, such as a
        // keyboard change during setup.
        return correctionMessage != null && correctionContainer.getVisibility() == View.VISIBLE;
    }

    /**
     * The typing text comes from LiveChatController, and its first word is set in Roboto Medium.
     * For "Tutor1 and Tutor2 are typing", the first space is at index 6, so characters 0 to 6 are
     * styled. An empty text hides the bar.
     */
    private void updateActiveTyping(LiveChat liveChat) {
        if (liveChat == null)
            return;

        String text = LiveChatController.getInstance().getTutorStatusText(this, liveChat);

        if (StringUtils.isNullOrEmpty(text)) {
            activeTypingContainer.setVisibility(View.GONE);
        } else {
            activeTypingContainer.setVisibility(View.VISIBLE);
            activeTypingTutors.setText(text);
            TextHighlighter textHighlighter = new TextHighlighter(this);
            int startIndex = 0;
            int endIndex = text.indexOf(" ");
            textHighlighter.applyFont(activeTypingTutors, startIndex, endIndex, "fonts/Roboto-Medium.ttf");
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Request 101 is the gallery pick, 102 is ScrCameraPreview and 103 is ScrAddCaption. A
        // successful 102 or 103 sends a media message, with type 4 for video and 3 otherwise. A
        // cancelled 102 or 103 deletes the file it would have sent.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 102:
                case 103:
                    final Bundle bundle = intent.getExtras();
                    if (bundle != null && !StringUtils.isNullOrEmpty(bundle.getString("EXTRA_IMAGE_PATH"))) {
                        int type = bundle.getBoolean("EXTRA_IS_VIDEO") ? 4 : 3;
                        LiveChatConversationFactory.getInstance().createMediaMessage(false, bundle.getString("EXTRA_IMAGE_PATH"),
                                -1, bundle.getString("EXTRA_CAPTION"), type, true);
                    }
                    break;
                case 101:
                    final Uri uri = intent.getData();
                    // The picked file is rejected if it is missing or larger than
                    // BitmapUtils.MAX_FILE_SIZE. Otherwise it goes to the caption screen, whose
                    // result returns as request 103.
                    final String imagePath = MediaUtils.getFilePath(this, uri);
                    File file = new File(imagePath);
                    if (!file.exists()) {
                        UiUtils.showToastAt(getString(R.string.msg_file_does_not_exist), Toast.LENGTH_SHORT,
                                Gravity.CENTER);
                        return;
                    }
                    if (file.length() > BitmapUtils.MAX_FILE_SIZE) {
                        UiUtils.showToastAt(getString(R.string.dlg_msg_file_size_is_too_large), Toast.LENGTH_SHORT,
                                Gravity.CENTER);
                        return;
                    }
                    Intent captionIntent = new Intent(this, ScrAddCaption.class);
                    // Video is detected only by the word video in the URI's encoded path.
                    if (uri.getEncodedPath().contains("video")) {
                        captionIntent.putExtra("EXTRA_IS_VIDEO", true);
                    }
                    captionIntent.putExtra("EXTRA_IMAGE_PATH", imagePath);
                    captionIntent.putExtra("EXTRA_COMPRESSED_IMAGE_PATH", StoragePaths.createMediaFilePath
                            (StoragePaths.Category2.SENT, StoragePaths.MediaType.IMAGE));
                    startActivityForResult(captionIntent, 103);
                    break;
            }
        } else if (resultCode == RESULT_CANCELED) {
            switch (requestCode) {
                case 102:
                    if (!StringUtils.isNullOrEmpty(cameraImagePath))
                        new File(cameraImagePath).delete();
                    break;
                case 103:
                    if (intent != null) {
                        final Bundle bundle = intent.getExtras();
                        if (bundle != null && !StringUtils.isNullOrEmpty(bundle.getString("EXTRA_IMAGE_PATH")))
                            new File(bundle.getString("EXTRA_IMAGE_PATH")).delete();
                    }
                    break;

            }
        }
    }

    public void updateInputVisibility() {
        // Input shows only when the chat allows sending, and the instruction text shows only for
        // locked chats.
        UiUtils.setVisibleOrGone(messageInputContainer, chat.isSendMessageEnabled());
        UiUtils.setVisibleOrGone(chatInstruction, chat.isLockedChat());
    }

    /**
     * The info item opens a bottom sheet. Only the first RelativeLayout row is made visible and
     * given a copy popup, because the loop breaks after it. The sheet must be showing before
     * updateChatId fills in the id. The report item sends an email with a screenshot.
     */
    private void showOverflowMenu() {
        final PopupMenu menu = new PopupMenu(this, overflowButton, 0,
                com.dordavia.sling.expert.R.attr.actionOverflowMenuStyle, 0);
        menu.getMenuInflater().inflate(R.menu.scr_public_video_chat_menu, menu.getMenu());
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                menu.dismiss();

                switch (item.getItemId()) {
                    case R.id.action_button_chat_info:
                        chatInfoSheet = new BottomSheetDialog(
                                ScrPublicVideoChatConversation.this);
                        chatInfoSheet.setContentView(R.layout.dlg_bs_chat_info);

                        LinearLayout llParent = (LinearLayout) chatInfoSheet.findViewById(R.id.llParent);

                        for (int i = 0; i < llParent.getChildCount(); i++) {
                            final View view = llParent.getChildAt(i);
                            if (view instanceof RelativeLayout) {
                                view.setVisibility(View.VISIBLE);
                                view.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(final View view) {
                                        final PopupMenu popup = new PopupMenu(ScrPublicVideoChatConversation
                                                .this, view);
                                        final TextView tvDetail = (TextView) ((ViewGroup) view)
                                                .getChildAt(1);
                                        popup.getMenuInflater().inflate(R.menu.popup_copy, popup.getMenu());
                                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                            @Override
                                            public boolean onMenuItemClick(MenuItem menuItem) {
                                                if (menuItem.getItemId() == R.id.pmCopy) {
                                                    final String text = (String) tvDetail.getText();
                                                    UiUtils.copyToClipboard(ScrPublicVideoChatConversation
                                                            .this, text);
                                                    popup.dismiss();
                                                }
                                                return true;
                                            }
                                        });
                                        popup.show();
                                    }
                                });
                                break;
                            }
                        }

                        chatInfoSheet.show();
                        updateChatId();

                        break;
                    case R.id.action_button_chat_report_issue:
                        hideKeyboard();
                        // The 300 ms delay after hiding the keyboard lets the layout settle before
                        // the root view's drawing cache is captured.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                File bugReport = null;
                                try {
                                    View createView = messageInput.getRootView();
                                    createView.setDrawingCacheEnabled(true);
                                    createView.invalidate();
                                    Bitmap bitmap = createView.getDrawingCache();
                                    // Any earlier screenshot at the CrashReporter path is
                                    // replaced. The file is attached only if it exists after the
                                    // write, so a failed capture still sends the email without it.
                                    bugReport = new File(CrashReporter.getScreenshotPath());
                                    if (bugReport.exists())
                                        bugReport.delete();
                                    bugReport.createNewFile();//Create new file in storage
                                    FileOutputStream outputStream = null;
                                    try {
                                        outputStream = new FileOutputStream(bugReport);
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                                        outputStream.flush();
                                    } catch (Exception ex) {
                                        AppLogger.log(Log.DEBUG, TAG3, "report issue screenshot: " + ex.getMessage());
                                    } finally {
                                        if (outputStream != null) {
                                            try { outputStream.close(); } catch (IOException ignored) { }
                                        }
                                    }
                                } catch (Exception ex) {
                                    AppLogger.log(Log.DEBUG, TAG3, "report issue screenshot: " + ex.getMessage());
                                }
                                String chatId = chat.getId();
                                String email = UserSession.getInstance().getEmail();
                                // The body includes the chat id and the signed-in user's email,
                                // and the mail goes to both addresses from resources.
                                String messageBody = String.format(getString(R.string.send_logs_message_with_chat_id),
                                        chatId, email, getString(R.string.title_live_video_sessions));
                                String subject = String.format(getString(R.string.send_logs_mail_from_chat_subject), email);
                                String[] recepients = {getString(R.string.dev_email_id), getString(R.string.tutor_email_id)};
                                ArrayList<File> attachment = new ArrayList<>(1);
                                if (bugReport != null && bugReport.exists())
                                    attachment.add(bugReport);
                                UiUtils.sendEmailWithLogsAndFiles(ScrPublicVideoChatConversation.this, recepients,
                                        subject, messageBody, attachment);
                            }
                        }, 300);
                        break;
                }

                return true;
            }
        });
        menu.show();
    }

    private void loadVideo() {
        if (chat == null || videoPlayerView == null)
            return;

        // The callback runs once the player is ready. The stream is paused, then loaded from
        // second 0, so every reload starts at the beginning. A blank stream URL is only logged.
        videoPlayerView.getYouTubePlayerWhenReady(new YouTubePlayerCallback() {
            @Override
            public void onYouTubePlayer(YouTubePlayer youTubePlayer) {
                if (StringUtils.isNotBlank(chat.getsUrl())) {
                    youTubePlayer.pause();
                    youTubePlayer.loadVideo(chat.getsUrl(), 0);
                } else {
                    AppLogger.log(Log.DEBUG, TAG3, "video failed empty sURL");
                }
            }
        });
    }

    /**
     * Deferred like loadVideo, so it is safe to call before the player has initialised.
     */
    public void setVideoPlaying(final boolean play) {
        if (videoPlayerView != null)
            videoPlayerView.getYouTubePlayerWhenReady(new YouTubePlayerCallback() {
                @Override
                public void onYouTubePlayer(YouTubePlayer youTubePlayer) {
                    if (play)
                        youTubePlayer.play();
                    else
                        youTubePlayer.pause();
                }
            });
    }

    private void updateChatId() {
        // Fills the id only while the info sheet is showing, because the TextView exists only in
        // that sheet.
        if (chatInfoSheet != null && chatInfoSheet.isShowing()) {
            TextView tvChatId = (TextView) chatInfoSheet.findViewById(R.id.tvChatId);
            tvChatId.setText(chat.getId());
        }
    }

    @Override
    public void onClick(final View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.ivAbBack:
                onBackPressed();
                break;
            case R.id.ivAbOverFlowMenu:
                showOverflowMenu();
                break;
            case R.id.ivCross:
                // Leaves correction mode and clears the input, then reports event 10.
                setCorrectionMode(false, null, null, 0);
                messageInput.setText("");
                eventTracker.onItemEvent(10, null);
                break;
            case R.id.ivSend:
                // The text is read and the input cleared before branching. isCorrectionMode is
                // checked before setCorrectionMode(false) hides the bar. The conversation is still
                // found afterwards in correctionMessage's tag, which is never cleared.
                String text = messageInput.getText().toString().trim();
                messageInput.setText("");
                if (StringUtils.isNotBlank(text)) {
                    if (isCorrectionMode()) {
                        setCorrectionMode(false, null, null, 0);
                        final LiveChatConversation correctedConversation = (LiveChatConversation)
                                correctionMessage.getTag();
                        if (correctedConversation.isMine()) {
                            // Own messages are re-sent as edits only when the text changed. For
                            // other people's messages, a correction is applied only when it
                            // differs from the existing corrected text.
                            if (!text.equals(correctedConversation.getText())) {
                                LiveChatConversationFactory.getInstance().markEdited(correctedConversation, text);
                                LiveChatController.getInstance().sendConversation(false, correctedConversation);
                            }
                        } else {
                            if (!text.equals(correctedConversation.getCorrectedText())) {
                                LiveChatConversationFactory.getInstance().applyCorrection(correctedConversation, text);
                                LiveChatController.getInstance().sendConversation(false, correctedConversation);
                            }
                        }
                        eventTracker.onItemEvent(10, null);
                    } else {
                        LiveChatConversationFactory.getInstance().createTextMessage(false, text, true);
                    }
                    // Any non-blank send also tells the controller that the current user has
                    // stopped typing.
                    LiveChatController.getInstance().setTyping(UserSession.getInstance().getCurrentUser()
                            .getDisplayName(), false);
                }
                break;
            case R.id.ivMedia:
                mediaPickerSheet = new BottomSheetDialog(this);
                mediaPickerSheet.setContentView(R.layout.dlg_bs_media_picker);
                mediaPickerSheet.findViewById(R.id.btnCaptureImage).setOnClickListener(this);
                mediaPickerSheet.findViewById(R.id.btnFromImages).setOnClickListener(this);
                mediaPickerSheet.show();
                break;
            case R.id.btnCaptureImage:
                Intent capturePreviewIntent = new Intent(this, ScrCameraPreview.class);
                // A fresh path for each capture, kept in cameraImagePath so a cancelled capture
                // can delete it.
                cameraImagePath = StoragePaths.createMediaFilePath(StoragePaths.Category2.SENT,
                        StoragePaths.MediaType.IMAGE);
                capturePreviewIntent.putExtra("EXTRA_IMAGE_PATH", cameraImagePath);
                capturePreviewIntent.putExtra("EXTRA_SHOW_CAPTION_SCREEN", true);
                startActivityForResult(capturePreviewIntent, 102);
                mediaPickerSheet.dismiss();
                break;
            case R.id.btnFromImages:
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media
                        .EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                startActivityForResult(Intent.createChooser(intent, getString(R.string.title_select_media)),
                        101);
                dismissDialog(mediaPickerSheet);
                break;
            case R.id.ivMic:
                UiUtils.showToast(getString(R.string.lbl_coming_soon), Toast.LENGTH_SHORT);
                break;
            case R.id.ivRecStopContainer:
                // Switches to the recorded layout and shows the final length in the playback
                // label. The file path from stopAudioRecording2 becomes the target for play, send
                // and delete.
                UiUtils.setVisibleOrGone(recordingLayout, false);
                UiUtils.setVisibleOrGone(recordedLayout, true);
                stopTimer(recordingCountdown);
                playingTimerText.setText(savedTimerText);
                recordedAudioPath = MediaUtils.getInstance().stopAudioRecording2();
                recordingActive = false;
                eventTracker.onItemEvent(5, null);
                break;
            case R.id.ivRecPlay:
                // Nothing to play until a recording has been stopped and its path stored.
                if (StringUtils.isNullOrEmpty(recordedAudioPath)) {
                    AppLogger.log(Log.DEBUG, TAG3, "recAudioFilePath null");
                    return;
                }

                // Toggles playback. The icon becomes a stop icon while playing, and stopTimer
                // restores the play icon.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    stopAudio();
                    stopTimer(playbackCountdown);
                } else {
                    playAudio(recordedAudioPath);
                    startPlaybackTimer();
                    recPlayButton.setImageResource(R.drawable.ic_recording_stop);
                }
                break;
            case R.id.ivRecDelete:

                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    stopAudio();
                    stopTimer(playbackCountdown);
                }

                // Playback stops first. The actual deletion happens in the btnPositive case 105,
                // after the user confirms.
                deleteDialog = new ConfirmationDialog(this, 105, getString(R.string.msg_cnf_del_rec_aud),
                        getString(R.string.yes_cap), getString(R.string.no_cap), true, this);
                deleteDialog.show();

                break;
            case R.id.ivRecSend:
                stopTimer(playbackCountdown);
                stopAudio();
                setRecordingMode(false);

                // The duration comes from MediaMetadataRetriever in milliseconds, parsed from its
                // string form. If it is missing or reading fails, the message is still sent with
                // -1.
                long duration = -1;
                if (StringUtils.isNotBlank(recordedAudioPath)) {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    try {
                        retriever.setDataSource(recordedAudioPath);
                        String dur = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        if (StringUtils.isNotBlank(dur))
                            duration = Long.parseLong(dur);
                    } catch (Exception ex) {
                        AppLogger.log(Log.ERROR, TAG3, "Exception in getting duration : "
                                + ex.getMessage());
                    } finally {
                        try { retriever.release(); } catch (java.io.IOException ignored) { }
                    }

                    LiveChatConversationFactory.getInstance().createMediaMessage(false, recordedAudioPath, duration, null, 2, true);
                } else {
                    UiUtils.showResToast(R.string.msg_file_does_not_exist, Toast.LENGTH_SHORT);
                }

                // Resumes the stream that the reveal paused when recording began.
                if (chat.isActiveChat())
                    setVideoPlaying(true);
                break;
            case R.id.btnNegative:
                // Tags 1111 and 1112 are matched here, and a negative click from either leaves the
                // screen.
                switch ((Integer) view.getTag()) {
                    case 1111:
                    case 1112:
                        onBackPressed();
                        break;
                }
                break;
            case R.id.btnPositive:
                int id = (Integer) view.getTag();
                switch (id) {
                    case 404:
                        // With a network, this restarts server initialisation, whose result
                        // returns as event 253. Without one, the error dialog is shown again.
                        if (NetworkUtils.isNetworkAvailable()) {
                            dismissDialog(errorDialog);
                            showDialog(loadingDialog);
                            LiveChatCommunicationController.getInstance().initialize();
                        } else {
                            dismissDialog(errorDialog);
                            showDialog(errorDialog);
                        }
                        break;
                    case 105:
                        dismissDialog(deleteDialog);
                        stopTimer(playbackCountdown);
                        stopAudio();
                        setRecordingMode(false);
                        // After confirmation the file is deleted and the recording UI closed, and
                        // an active chat's video is set to paused.
                        FileUtils.deleteFile(recordedAudioPath);
                        if (chat.isActiveChat())
                            setVideoPlaying(false);
                        break;
                }
                break;
        }
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent motionEvent) {
        // Without audio permission, a permanently denied permission opens audioSettingsDialog and
        // any other case requests it with code 3. Returning false ignores the rest of the gesture.
        if (view.getId() == R.id.ivMic && !PermissionManager.getInstance().hasAudioPermission(this)) {
            if (PermissionManager.getInstance().isAudioPermanentlyDenied()) {
                showDialog(audioSettingsDialog);
            } else {
                ActivityCompat.requestPermissions(this, PermissionManager.AUDIO_PERMISSIONS, 3);
            }
            return false;
        }

        switch (motionEvent.getAction()) {
            // A new press clears both flags and hides the text input and media button while the
            // reveal runs. Returning true keeps the following up and cancel events coming to this
            // listener.
            case MotionEvent.ACTION_DOWN:
                recordingActive = false;
                micReleased = false;
                wakeLock.acquire();
                view.setPressed(true);
                UiUtils.setVisibleOrGone(mediaButton, false);
                UiUtils.setVisibleOrGone(messageInput, false);
                animateRecordingReveal(true);
                return true;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Before the reveal finishes, lifting the finger ends the animation, whose end
                // callback restores the controls. Once recording has started, lifting the finger
                // leaves it running until the stop button or the two-minute timer.
                if (!recordingActive) {
                    micReleased = true;
                    animateRecordingReveal(false);
                }
                wakeLock.release();
                view.setPressed(false);
                return true;
        }
        return false;
    }

    @Override
    public int eventNotify(final int event, final Object data) {
        switch (event) {
            case 36:
            case 37:
            case 70:
            case 74:
                runOnUiThread(new Runnable() {
                    public void run() {
                        final ConnectionState connectionState = (ConnectionState) data;
                        updateConnectionState(connectionState);
                        // The stream is reloaded after a connection or reconnection, but only for
                        // an active chat.
                        if (connectionState == ConnectionState.CONNECTED || connectionState == ConnectionState.RECONNECTED) {
                            if (chat != null && chat.isActiveChat())
                                loadVideo();
                        }
                    }
                });
                return 2;
            case 253:
                runOnUiThread(new Runnable() {
                    public void run() {
                        AppLogger.log(Log.INFO, TAG3, "LIVE_CHAT_SERVER_INITIALIZED");
                        final boolean created = ((Boolean) data).booleanValue();
                        dismissDialog(errorDialog);
                        // On success the pending timeout is removed, and connectChat now takes its
                        // initialised branch and adds the fragment.
                        if (created) {
                            handler.removeCallbacks(connectionTimeoutTask);
                            connectChat();
                        } else {
                            errorDialog.setMessage(getConnectivityErrorMessage());
                            showDialog(errorDialog);
                        }
                    }
                });
                break;
            case 263:
                chat = PublicVideoChatController.getInstance().getCurrentChat();
                updateActiveTyping(chat);
                return 2;
            case 262:
                chat = PublicVideoChatController.getInstance().getCurrentChat();
                // Statuses 1, 3 and 5 rebuild the video area. Status 2 closes the screen with the
                // closed-session message. Other values change only the chat field.
                switch ((Integer) data) {
                    case 1:
                    case 3:
                    case 5:
                        updateViewState();
                        break;
                    case 2:
                        finishWithError(getString(R.string.msg_pvc_closed));
                        break;
                }
                return 2;
            case 264:
                // A false result closes the screen. The loading dialog is dismissed either way.
                if (!(Boolean) data)
                    finishWithError(null);
                dismissDialog(loadingDialog);
                break;
            case 251:
                // Resets the recording UI and state exactly like a discarded recording, then
                // deletes the file and shows a retry toast.
                stopTimer(recordingCountdown);
                stopTimer(playbackCountdown);
                setRecordingMode(false);
                recordingActive = false;
                eventTracker.onItemEvent(5, null);
                FileUtils.deleteFile(recordedAudioPath);
                UiUtils.showResToast(R.string.msg_something_went_wrong_try_again, Toast.LENGTH_SHORT);
                break;
        }
        // Events 253, 264, 251 and any unknown event return 3. Events 36, 37, 70, 74, 262 and 263
        // return 2.
        return 3;
    }

    private void showConnectionSnackbar() {
        // Dismisses any previous snackbar so only one is attached to the root layout.
        if (connectionSnackbar != null)
            connectionSnackbar.dismiss();
        connectionSnackbar = UiUtils.createSnackbar(this, findViewById(R.id.rlRootLayout));
    }

    /**
     * The snackbar is created on demand and updated on every call. A hidden snackbar is shown only
     * for states other than connected or reconnected. After a connection, it is dismissed and
     * cleared 2.5 seconds later if the controller still reports connected, so the next state
     * change builds a fresh one.
     */
    public void updateConnectionState(final ConnectionState connectionState) {
        if (connectionSnackbar == null)
            showConnectionSnackbar();
        UiUtils.updateSnackbarStatus(this, connectionSnackbar, connectionState);
        if (!connectionSnackbar.isShown()) {
            if (connectionState == ConnectionState.CONNECTED || connectionState == ConnectionState.RECONNECTED)
                return;
            connectionSnackbar.show();
        }
        if (connectionState == ConnectionState.CONNECTED || connectionState == ConnectionState.RECONNECTED) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (CommunicationController.getInstance().isConnected() && connectionSnackbar != null) {
                                connectionSnackbar.dismiss();
                                connectionSnackbar = null;
                            }
                        }
                    });
                }
            }, 2500);
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(code, permissions, grantResults);
        if (code == 1 && PermissionManager.getInstance().hasRequiredPermissions(this)) {
            // Setup waits 250 ms when the API level is 23 and runs at once otherwise. The
            // initialized check stops a second setup if onResume has already run it.
            final int delay = Build.VERSION.SDK_INT == 23 ? 250 : 0;

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!initialized)
                        setupChat();
                }
            }, delay);
        }
    }

    /**
     * Watcher for normal mode. The send button replaces the mic as soon as the trimmed text is
     * non-empty, so input made only of spaces keeps the mic.
     */
    private class InputModeWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            setSendButtonVisible(editable.toString().trim().length() > 0);
        }
    }

    /**
     * Watcher for correction and edit mode. The send button stays visible and is only enabled or
     * disabled, depending on whether the trimmed text is non-blank.
     */
    private class SendEnabledWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            sendButton.setEnabled(editable.toString().trim().length() > 0);
        }
    }

    /**
     * Only reacts for active chats. resumeAfterPause records whether the last state was PAUSED,
     * and a PLAYING state right after it reloads the stream instead of resuming. Any other state
     * in between, such as buffering, clears the flag.
     */
    class VideoStateListener extends AbstractYouTubePlayerListener {

        @Override
        public void onError(YouTubePlayer youTubePlayer, PlayerConstants.PlayerError error) {
            super.onError(youTubePlayer, error);
            AppLogger.log(Log.DEBUG, TAG3, "video onError: " + error.name());
        }

        @Override
        public void onStateChange(final YouTubePlayer youTubePlayer, final PlayerConstants.PlayerState state) {
            super.onStateChange(youTubePlayer, state);

            if (!chat.isActiveChat())
                return;

            boolean playbackDuringDrawing = resumeAfterPause && state == PlayerConstants.PlayerState.PLAYING;

            // A live chat resuming after a pause reloads the stream from the start
            if (playbackDuringDrawing) {
                // The flag is cleared before the reload so the PLAYING state that the reload
                // produces does not trigger another reload.
                resumeAfterPause = false;
                youTubePlayer.loadVideo(chat.getsUrl(), 0);
            } else {
                resumeAfterPause = state == PlayerConstants.PlayerState.PAUSED;
            }
        }
    }

    public class PlaybackTimer extends CountDownTimer {


        PlaybackTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * Progress is the position times 100, divided by the duration. A position of 4500 ms in a
         * 9000 ms file gives 50. A duration of 0 or less leaves the progress at 0 instead of
         * dividing by zero.
         */
        @Override
        public void onTick(long millisUntilFinished) {
            int mPosition = mediaPlayer.getCurrentPosition();
            int mDuration = mediaPlayer.getDuration();
            String durationString = TimeFormatter.formatDuration(mPosition);
            playingTimerText.setText(durationString);
            int progress = 0;
            if (mDuration > 0) {
                progress = (mPosition * 100) / mDuration;
            }

            audioProgress.setProgress(progress);
        }

        @Override
        public void onFinish() {
            // Shows a full bar briefly, then after 300 ms resets the bar and the play icon.
            audioProgress.setProgress(100);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    audioProgress.setProgress(0);
                    recPlayButton.setImageResource(R.drawable.ic_play);
                }
            }, 300);

        }
    }

    public class RecordingTimer extends CountDownTimer {

        RecordingTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Elapsed time is 120000 minus the remaining time. With 115000 ms left, the label
            // shows 5000 ms in TimeFormatter's format.
            String seconds = TimeFormatter.formatDuration(120000L - millisUntilFinished);
            recordingTimerText.setText(seconds);
        }

        @Override
        public void onFinish() {
            // When the two-minute cap is reached, the recording is stopped through the same path
            // as the stop button. The recording label is then reset, and the length shown just
            // before the reset is kept.
            onClick(recStopContainer);
            savedTimerText = recordingTimerText.getText().toString();
            recordingTimerText.setText(getString(R.string.lbl_audio_progress_start));
        }
    }

    public class UpcomingCountdownTimer extends CountDownTimer {

        UpcomingCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Each tick shows the time remaining before the session starts, including hours.
            upcomingText.setText(String.format(getString(R.string
                            .lbl_pvc_state_upcoming_with_time),
                    TimeFormatter.formatDurationWithHours(millisUntilFinished, false)));
        }

        @Override
        public void onFinish() {
            // When the countdown ends, the static upcoming label replaces the time.
            upcomingText.setText(getString(R.string.lbl_pvc_state_upcoming));
        }
    }

}
