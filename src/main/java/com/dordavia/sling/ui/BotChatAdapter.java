package com.dordavia.sling.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.communication.S3FileTransferHelper;
import com.dordavia.sling.controller.AppConfigurationController;
import com.dordavia.sling.controller.BotController;
import com.dordavia.sling.controller.BotMediaManager;
import com.dordavia.sling.controller.FirebaseStorylineController;
import com.dordavia.sling.controller.TranslationController;
import com.dordavia.sling.controller.UserSettingsController;
import com.dordavia.sling.database.MediaDownloadManager;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.media.MediaPlayerComponent;
import com.dordavia.sling.model.Answer;
import com.dordavia.sling.model.BotChatConversation;
import com.dordavia.sling.model.BotScriptScores;
import com.dordavia.sling.model.BubbleTranslation;
import com.dordavia.sling.model.Trend;
import com.dordavia.sling.model.UtterStorageConfiguration;
import com.dordavia.sling.status.AnswerType;
import com.dordavia.sling.status.MessageType;
import com.dordavia.sling.status.RegistrationStatus;
import com.dordavia.sling.status.TaskStatus;
import com.dordavia.sling.ui.utils.FontLoader;
import com.dordavia.sling.ui.utils.RoundedImageView;
import com.dordavia.sling.ui.utils.TextHighlighter;
import com.dordavia.sling.ui.utils.views.Button;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StoragePaths;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.TimeFormatter;
import com.dordavia.sling.util.UiUtils;
import com.framework.core.logging.AppLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * The holders are inner, non-static classes, so they read conversations, context, fontSize and the
 * two menu flags of the adapter that created them directly. The adapter is also registered as a
 * long-click listener.
 */
public class BotChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnLongClickListener {
    /**
     * This is the same list object the screen passed in, not a copy. Listeners and posted
     * Runnables capture positions into it, so inserting or removing entries before a captured
     * position makes that callback act on a different bubble.
     */
    private ArrayList<BotChatConversation> conversations = null;
    private Context context = null;
    private Trend trend;
    /**
     * Named placeholders for replaceFallbackText, stored with their angle brackets:
     * addPlaceholder({"name","Ana"}) stores "<name>" → "Ana". clearPlaceholders empties the map.
     */
    private HashMap<String, String> replacements = new HashMap<>();
    /**
     * Bubble text size, read once from the CHAT_BUBBLE_FONT_SIZE setting with "15" as the default.
     * Float.parseFloat throws NumberFormatException during construction if the stored value is not
     * a number.
     */
    protected float fontSize = Float.parseFloat(SettingsManager.getInstance().getString("CHAT_BUBBLE_FONT_SIZE", "15"));
    /**
     * Bound to the looper of the thread that constructs the adapter. Within this adapter it is
     * used only by scheduleNextBubble, so a pending script load can be cancelled through the same
     * handler that posted it.
     */
    private Handler handler = new Handler();
    /**
     * The constructor casts the context, so construction fails with ClassCastException unless the
     * context implements View.OnClickListener.
     */
    private View.OnClickListener clickListener;
    /**
     * The one pending delayed script load, if any. scheduleNextBubble cancels it before posting a
     * new one, so quick successive entry points load only the last script.
     */
    private Runnable hideRunnable;
    /**
     * longPressed and tapped decide what dismissing a bubble menu does: onDismiss calls
     * notifyItemChanged(position) only when tapped is true and longPressed is false. Every path clears both
     * through resetFlags.
     */
    boolean longPressed;
    boolean tapped;
    /**
     * Read once in the constructor from SHOULD_PLAY_CHAT_SOUND. A later change to that setting
     * reaches only an adapter built afterwards.
     */
    boolean isChatSoundEnable;

    /**
     * Takes the screen's own list. The context must be a ScrBotChatConversation, because getScores
     * and every script callback cast it to that type, and it must also be a View.OnClickListener.
     */
    public BotChatAdapter(Context context, Trend trend, ArrayList<BotChatConversation> conversations) {
        this.longPressed = false;
        this.tapped = false;
        this.isChatSoundEnable = false;
        this.context = context;
        this.trend = trend;
        this.conversations = conversations;
        this.clickListener = (View.OnClickListener) context;
        this.isChatSoundEnable = SettingsManager.getInstance().getBoolean("SHOULD_PLAY_CHAT_SOUND", false);
    }

    /**
     * Fetched from the screen on every call rather than cached, so it always reflects the scores
     * object the screen holds now. It may be null, which onBindViewHolder treats as not ready.
     */
    private BotScriptScores getScores() {
        return ((ScrBotChatConversation) this.context).getBotScriptScores();
    }

    @Override
    public int getItemCount() {
        return this.conversations.size();
    }

    @Override
    public int getItemViewType(int position) {
        BotChatConversation m = this.conversations.get(position);
        // view types are chosen by the ordinal of the response type
        switch (m.getResponseType().ordinal()) {
            // Ordinal 0 is the only response type split by sender: bot entries get view type 7
            // (bot text) and user entries get view type 1 (UserViewHolder).
            case 0:
                if (m.isOfBot()) {
                    return 7;
                }
                return 1;
            // onBindViewHolder casts holders by MessageType name, not by view type, so these
            // ordinals must match the enum's declaration order. Image must be ordinal 2
            // (ImageViewHolder), Audio 3 (AudioViewHolder, for both sides), Command 5, Rating 6,
            // Gif 7 and Video 8. Reordering MessageType would make those casts throw
            // ClassCastException.
            case 2:
                return 3;
            case 3:
                return 2;
            case 5:
                return 5;
            case 6:
                return 8;
            case 7:
                return 9;
            case 8:
                return 4;
            // Ordinals 1 and 4, and any ordinal above 8, fall back to the bot text layout.
            default:
                return 7;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View types come from getItemViewType: 1 user text, 2 audio, 3 image, 4 video, 5 command,
        // 7 bot text, 8 rating, 9 GIF. Each layout is inflated with attachToRoot false because
        // RecyclerView attaches the row itself.
        switch (viewType) {
            case 1:
                View convView = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_bubble, parent, false);
                return new UserViewHolder(convView);
            case 2:
                View convView1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.bot_chat_bubble_audio, parent, false);
                return new AudioViewHolder(convView1);
            case 3:
                View convView2 = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_bubble_image, parent, false);
                return new ImageViewHolder(convView2);
            case 4:
                View convView3 = LayoutInflater.from(parent.getContext()).inflate(R.layout.bot_chat_bubble_video, parent, false);
                return new VideoViewHolder(convView3);
            case 5:
                View convView4 = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_bubble_cmd, parent, false);
                return new CommandViewHolder(convView4);
            // Java allows default to sit before later cases. Any type not listed, such as 6, gets
            // the same bot_bubble layout and BotViewHolder as type 7.
            default:
                View convView5 = LayoutInflater.from(parent.getContext()).inflate(R.layout.bot_bubble, parent, false);
                return new BotViewHolder(convView5);
            case 7:
                View convView6 = LayoutInflater.from(parent.getContext()).inflate(R.layout.bot_bubble, parent, false);
                return new BotViewHolder(convView6);
            case 8:
                View convView7 = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_bubble_rating, parent, false);
                return new RatingViewHolder(convView7);
            case 9:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_gif_bubble, parent, false);
                return new GifViewHolder(view);
        }
    }

    /**
     * Plays a short cue only for a new user bubble, and only if the chat-sound setting was on when
     * the adapter was built. Callers invoke it only for the last row, so rebinding older rows
     * stays silent.
     */
    private void playBubbleSound(BotChatConversation message) {
        if (!message.isOfBot() && this.isChatSoundEnable && message.isNewBubble()) {
            // For scored answers, a score above 0 plays the right cue and a score of 0 or less
            // plays the wrong cue (score 2 → right, 0 → wrong). Every other answer type plays the
            // neutral cue.
            if (message.getAnswerType() == AnswerType.ScoreText) {
                if (message.getScore() > 0) {
                    UiUtils.playBriefSound(UtterApp.appContext, R.raw.right_bubble);
                } else {
                    UiUtils.playBriefSound(UtterApp.appContext, R.raw.wrong_bubble);
                }
            } else {
                UiUtils.playBriefSound(UtterApp.appContext, R.raw.neutral_bubble);
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        int afterCheck;
        // Until the screen has a scores object nothing is bound, so a recycled holder keeps its
        // previous content. The test logic below dereferences getScores().
        if (getScores() == null) {
            return;
        }
        final BotChatConversation conversation = this.conversations.get(position);
        // afterCheck is 1 only for the last row. Sounds and script advancement run only there, so
        // scrolling back to older rows never triggers them again.
        if (position == this.conversations.size() - 1) {
            afterCheck = 1;
        } else {
            afterCheck = 0;
        }
        // Only entries flagged new drive the script. This method records progress with
        // setBubbleState(registered) and does not clear the flag itself.
        boolean shouldRefreshList = conversation.isNewBubble();
        // Rating rows are handled before the sender split, so a rating entry from either side gets
        // the rating holder and never advances the script.
        if (conversation.getResponseType() != null && conversation.getResponseType() == MessageType.Rating) {
            final RatingViewHolder ratingHolder = (RatingViewHolder) holder;
            // The send button's tag carries the adapter position that RatingViewHolder.onClick
            // reports.
            ratingHolder.sendButton.setTag(Integer.valueOf(position));
            // Resetting the rating can fire the listener the holder attached to itself in its
            // constructor, and that listener shows the send button. Hiding the button must
            // therefore come after the reset.
            ratingHolder.ratingBar.setRating(0.0f);
            ratingHolder.sendButton.setVisibility(View.GONE);
            // Re-attached because onClick detaches the listener after a send; without this, a
            // recycled holder would ignore new ratings.
            ratingHolder.ratingBar.setOnRatingBarChangeListener(ratingHolder);
            return;
        }
        if (this.conversations.get(position).isOfBot()) {
            // Command rows have no translation row. bindBubble still rewrites the placeholders in
            // the stored text before it is shown.
            if (conversation.getResponseType() == MessageType.Command) {
                bindBubble(conversation, holder, position);
                ((CommandViewHolder) holder).commandText.setText(conversation.getText());
                // Advance step, shared with the media branches: mark the entry registered, let a
                // special next-id or an entry point take over, and otherwise post
                // loadNextConversation after the bubble's delay.
                if (shouldRefreshList && afterCheck != 0) {
                    conversation.setBubbleState(RegistrationStatus.registered);
                    boolean terminated = handleLastBubbleAction(position, conversation);
                    boolean nonEntryPoint = handleEntryPoint(position, conversation);
                    // Auto-advance happens only when the answers list exists and is empty. A null
                    // list, or one that holds answers, leaves the row waiting and posts nothing.
                    if (terminated || nonEntryPoint || conversation.getAnswers() == null || !conversation.getAnswers().isEmpty()) {
                        return;
                    }
                    // getDelay() is multiplied by 1000 and truncated to long, so a delay of 1.5
                    // posts the next load 1500 ms later. The new Handler is bound to the main
                    // thread, where rows are bound.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((ScrBotChatConversation) BotChatAdapter.this.context).loadNextConversation(conversation.getNextBotChatConversationId(), conversation.getFileId());
                        }
                    }, (long) (conversation.getDelay() * 1000.0d));
                    return;
                }
                return;
            }
            // Image rows resolve the local file under bots/images, reconcile the download record
            // with the disk, then show a placeholder, a retry button or the decoded bitmap
            // according to the state.
            if (conversation.getResponseType() == MessageType.Image) {
                final ImageViewHolder imageHolder = (ImageViewHolder) holder;
                imageHolder.imageText.setTag(Integer.valueOf(position));
                // The first row gets extra top space from my_chats_list_first_item_margin_top and
                // every other row gets 0, which also clears a margin left on a recycled first-row
                // holder. The existing params object is edited in place.
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) imageHolder.conversationLayout.getLayoutParams();
                int topMargin = position == 0 ? (int) this.context.getResources().getDimension(R.dimen.my_chats_list_first_item_margin_top) : 0;
                margins.setMargins(0, topMargin, 0, 0);
                final String botImgDir = "bots" + File.separator + "images";
                // mediaUrl doubles as the file name under the app dir: "cat.png" becomes
                // <appDir>/bots/images/cat.png. The same relative dir plus name is the remote key
                // in downloadMedia.
                final String imageLocalPath = StoragePaths.getAppDir() + File.separator + botImgDir + File.separator + conversation.getMediaUrl();
                bindBubble(conversation, holder, position);
                // Placed after bindBubble, whose applyTranslation would otherwise overwrite it.
                // While the controller holds a bubble at this position, the translation row shows
                // "Loading...".
                if (BotController.getInstance().hasBubbleAtPosition(position)) {
                    imageHolder.showLoading();
                }
                // Decoded on every bind, before the state is known. decodeFile returns null when
                // the file is missing or cannot be decoded, and the bitmap is only used in the
                // COMPLETED case.
                Bitmap image = BitmapFactory.decodeFile(imageLocalPath);
                final File img = new File(imageLocalPath);
                imageHolder.imageText.setText(Html.fromHtml(conversation.getText()));
                // A null state means it has not yet been resolved on this entry. The stored
                // integer maps 0 → NOT_STARTED, 1 → IN_PROGRESS, 2 → COMPLETED and 3 → ERROR, and
                // the result is cached on the entry.
                if (conversation.getMediaDownloadState() == null) {
                    TaskStatus status = TaskStatus.NOT_STARTED;
                    int sqlState = MediaDownloadManager.getInstance().getMediaState(conversation.getMediaUrl());
                    // Any other stored value leaves the status at NOT_STARTED, which starts a
                    // download below.
                    switch (sqlState) {
                        case 0:
                            status = TaskStatus.NOT_STARTED;
                            break;
                        case 1:
                            status = TaskStatus.IN_PROGRESS;
                            break;
                        case 2:
                            status = TaskStatus.COMPLETED;
                            break;
                        case 3:
                            status = TaskStatus.ERROR;
                            break;
                    }
                    conversation.setMediaDownloadState(status);
                }
                // The disk wins over the record. A COMPLETED record whose file is missing is
                // deleted and reset to NOT_STARTED, so this same bind restarts the download. A
                // file that exists under any other state is promoted once setMediaState returns
                // more than 0.
                if (conversation.getMediaDownloadState() == TaskStatus.COMPLETED && !img.exists()) {
                    MediaDownloadManager.getInstance().removeMedia(conversation.getMediaUrl());
                    conversation.setMediaDownloadState(TaskStatus.NOT_STARTED);
                } else if (conversation.getMediaDownloadState() != TaskStatus.COMPLETED && img.exists() && MediaDownloadManager.getInstance().setMediaState(conversation.getMediaUrl(), TaskStatus.COMPLETED) > 0L) {
                    conversation.setMediaDownloadState(TaskStatus.COMPLETED);
                }
                // Opening the preview pauses any playing bubble audio and marks the entry at the
                // manager's current index PAUSED, so that row shows the play icon when it is
                // rebound.
                final View.OnClickListener imageClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BotMediaManager.getInstance().setReady(true);
                        if (MediaPlayerComponent.getInstance().isPlaying()) {
                            MediaPlayerComponent.getInstance().pause();
                            BotChatAdapter.this.conversations.get(BotMediaManager.getInstance().getCurrentIndex()).setAudioPlayState(BotMediaManager.PlaybackState.PAUSED);
                        }
                        Intent i = new Intent(BotChatAdapter.this.context, ScrMediaPreview.class);
                        i.putExtra("EXTRA_IMAGE_PATH", imageLocalPath);
                        i.putExtra("EXTRA_CAPTION", conversation.getText());
                        BotChatAdapter.this.context.startActivity(i);
                    }
                };
                // NOT_STARTED and IN_PROGRESS both show a grey placeholder with no click action.
                // They differ only in starting a new transfer versus resuming the recorded one.
                switch (conversation.getMediaDownloadState()) {
                    case NOT_STARTED:
                        imageHolder.retryButton.setVisibility(View.INVISIBLE);
                        imageHolder.loadingText.setVisibility(View.VISIBLE);
                        imageHolder.imageThumbnail.setVisibility(View.VISIBLE);
                        imageHolder.imageThumbnail.setImageDrawable(new ColorDrawable(this.context.getResources().getColor(R.color.grey_1)));
                        imageHolder.imageThumbnail.setOnClickListener(null);
                        // The transfer is started during binding, so each bind of a row in
                        // NOT_STARTED calls downloadMedia.
                        downloadMedia(conversation.getMediaUrl(), botImgDir, imageLocalPath, StoragePaths.MediaType.IMAGE, position);
                        break;
                    case IN_PROGRESS:
                        imageHolder.retryButton.setVisibility(View.INVISIBLE);
                        imageHolder.loadingText.setVisibility(View.VISIBLE);
                        imageHolder.imageThumbnail.setVisibility(View.VISIBLE);
                        imageHolder.imageThumbnail.setImageDrawable(new ColorDrawable(this.context.getResources().getColor(R.color.grey_1)));
                        imageHolder.imageThumbnail.setOnClickListener(null);
                        resumeMedia(conversation.getMediaUrl(), botImgDir, imageLocalPath, StoragePaths.MediaType.IMAGE, position);
                        break;
                    case ERROR:
                        imageHolder.loadingText.setVisibility(View.INVISIBLE);
                        imageHolder.retryButton.setVisibility(View.VISIBLE);
                        imageHolder.imageThumbnail.setVisibility(View.VISIBLE);
                        imageHolder.imageThumbnail.setImageDrawable(new ColorDrawable(this.context.getResources().getColor(R.color.grey_1)));
                        imageHolder.imageThumbnail.setOnClickListener(null);
                        // Retry restarts the transfer, sets the cached state to IN_PROGRESS and
                        // rebinds. That rebind takes the IN_PROGRESS branch, which calls
                        // resumeMedia for the same file.
                        imageHolder.retryButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                BotChatAdapter.this.downloadMedia(conversation.getMediaUrl(), botImgDir, imageLocalPath, StoragePaths.MediaType.IMAGE, position);
                                conversation.setMediaDownloadState(TaskStatus.IN_PROGRESS);
                                BotChatAdapter.this.notifyItemChanged(position);
                            }
                        });
                        break;
                    case COMPLETED:
                        // Only COMPLETED makes the thumbnail clickable and opens the preview.
                        imageHolder.retryButton.setVisibility(View.INVISIBLE);
                        imageHolder.loadingText.setVisibility(View.INVISIBLE);
                        imageHolder.imageThumbnail.setVisibility(View.VISIBLE);
                        imageHolder.imageThumbnail.setOnClickListener(imageClickListener);
                        imageHolder.imageThumbnail.setImageBitmap(image);
                        break;
                }
                // The caption collapses when its text is null or empty, so the bubble shrinks to
                // the image alone.
                if (StringUtils.isNullOrEmpty(conversation.getText())) {
                    imageHolder.imageText.setVisibility(View.GONE);
                } else {
                    imageHolder.imageText.setVisibility(View.VISIBLE);
                }
                // Same advance rules as the command branch, with delay × 1000 ms.
                if (shouldRefreshList && afterCheck != 0) {
                    conversation.setBubbleState(RegistrationStatus.registered);
                    boolean terminated2 = handleLastBubbleAction(position, conversation);
                    boolean nonEntryPoint2 = handleEntryPoint(position, conversation);
                    if (terminated2 || nonEntryPoint2 || conversation.getAnswers() == null || !conversation.getAnswers().isEmpty()) {
                        return;
                    }
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((ScrBotChatConversation) BotChatAdapter.this.context).loadNextConversation(conversation.getNextBotChatConversationId(), conversation.getFileId());
                        }
                    }, (long) (conversation.getDelay() * 1000.0d));
                    return;
                }
                return;
            }
            // GIF rows share the image folder and the download bookkeeping with image rows, but
            // they animate through GifViewHolder instead of decoding a bitmap.
            if (conversation.getResponseType() == MessageType.Gif) {
                final GifViewHolder gifHolder = (GifViewHolder) holder;
                gifHolder.imageText.setTag(Integer.valueOf(position));
                ViewGroup.MarginLayoutParams margins2 = (ViewGroup.MarginLayoutParams) gifHolder.conversationLayout.getLayoutParams();
                int topMargin2 = position == 0 ? (int) this.context.getResources().getDimension(R.dimen.my_chats_list_first_item_margin_top) : 0;
                margins2.setMargins(0, topMargin2, 0, 0);
                final String botImgDir2 = "bots" + File.separator + "images";
                final String imageLocalPath2 = StoragePaths.getAppDir() + File.separator + botImgDir2 + File.separator + conversation.getMediaUrl();
                bindBubble(conversation, holder, position);
                if (BotController.getInstance().hasBubbleAtPosition(position)) {
                    gifHolder.showGifLoading();
                }
                final File img2 = new File(imageLocalPath2);
                // Unlike the image branch, a whitespace-only text also hides the caption here, and
                // fromHtml runs only when the caption is shown.
                if (conversation.getText() == null || conversation.getText().trim().length() < 1) {
                    gifHolder.imageText.setVisibility(View.GONE);
                } else {
                    gifHolder.imageText.setVisibility(View.VISIBLE);
                    gifHolder.imageText.setText(Html.fromHtml(conversation.getText()));
                }
                if (conversation.getMediaDownloadState() == null) {
                    TaskStatus status2 = TaskStatus.NOT_STARTED;
                    int sqlState2 = MediaDownloadManager.getInstance().getMediaState(conversation.getMediaUrl());
                    switch (sqlState2) {
                        case 0:
                            status2 = TaskStatus.NOT_STARTED;
                            break;
                        case 1:
                            status2 = TaskStatus.IN_PROGRESS;
                            break;
                        case 2:
                            status2 = TaskStatus.COMPLETED;
                            break;
                        case 3:
                            status2 = TaskStatus.ERROR;
                            break;
                    }
                    conversation.setMediaDownloadState(status2);
                }
                // Same disk-versus-record reconciliation as the image branch.
                if (conversation.getMediaDownloadState() == TaskStatus.COMPLETED && !img2.exists()) {
                    MediaDownloadManager.getInstance().removeMedia(conversation.getMediaUrl());
                    conversation.setMediaDownloadState(TaskStatus.NOT_STARTED);
                } else if (conversation.getMediaDownloadState() != TaskStatus.COMPLETED && img2.exists() && MediaDownloadManager.getInstance().setMediaState(conversation.getMediaUrl(), TaskStatus.COMPLETED) > 0L) {
                    conversation.setMediaDownloadState(TaskStatus.COMPLETED);
                }
                final View.OnClickListener imageClickListener2 = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BotMediaManager.getInstance().setReady(true);
                        if (MediaPlayerComponent.getInstance().isPlaying()) {
                            MediaPlayerComponent.getInstance().pause();
                            BotChatAdapter.this.conversations.get(BotMediaManager.getInstance().getCurrentIndex()).setAudioPlayState(BotMediaManager.PlaybackState.PAUSED);
                        }
                        Intent i = new Intent(BotChatAdapter.this.context, ScrMediaPreview.class);
                        i.putExtra("EXTRA_IMAGE_PATH", imageLocalPath2);
                        i.putExtra("EXTRA_CAPTION", conversation.getText());
                        // EXTRA_IS_GIF tells the preview to treat the image path as an animation.
                        i.putExtra("EXTRA_IS_GIF", true);
                        BotChatAdapter.this.context.startActivity(i);
                    }
                };
                // IN_PROGRESS hides the thumbnail with INVISIBLE, which keeps its space, while
                // NOT_STARTED and ERROR keep the grey placeholder visible. The play button appears
                // only once the file is complete.
                switch (conversation.getMediaDownloadState()) {
                    case NOT_STARTED:
                        gifHolder.retryButton.setVisibility(View.INVISIBLE);
                        gifHolder.loadingText.setVisibility(View.VISIBLE);
                        gifHolder.gifThumbnail.setVisibility(View.VISIBLE);
                        gifHolder.playButton.setVisibility(View.INVISIBLE);
                        gifHolder.gifThumbnail.setImageDrawable(new ColorDrawable(this.context.getResources().getColor(R.color.grey_1)));
                        gifHolder.gifThumbnail.setOnClickListener(null);
                        downloadMedia(conversation.getMediaUrl(), botImgDir2, imageLocalPath2, StoragePaths.MediaType.IMAGE, position);
                        break;
                    case IN_PROGRESS:
                        gifHolder.retryButton.setVisibility(View.INVISIBLE);
                        gifHolder.loadingText.setVisibility(View.VISIBLE);
                        gifHolder.gifThumbnail.setVisibility(View.INVISIBLE);
                        gifHolder.playButton.setVisibility(View.INVISIBLE);
                        gifHolder.gifThumbnail.setImageDrawable(new ColorDrawable(this.context.getResources().getColor(R.color.grey_1)));
                        gifHolder.gifThumbnail.setOnClickListener(null);
                        resumeMedia(conversation.getMediaUrl(), botImgDir2, imageLocalPath2, StoragePaths.MediaType.IMAGE, position);
                        break;
                    case ERROR:
                        gifHolder.loadingText.setVisibility(View.INVISIBLE);
                        gifHolder.retryButton.setVisibility(View.VISIBLE);
                        gifHolder.gifThumbnail.setVisibility(View.VISIBLE);
                        gifHolder.playButton.setVisibility(View.INVISIBLE);
                        gifHolder.gifThumbnail.setImageDrawable(new ColorDrawable(this.context.getResources().getColor(R.color.grey_1)));
                        gifHolder.gifThumbnail.setOnClickListener(null);
                        gifHolder.retryButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                BotChatAdapter.this.downloadMedia(conversation.getMediaUrl(), botImgDir2, imageLocalPath2, StoragePaths.MediaType.IMAGE, position);
                                conversation.setMediaDownloadState(TaskStatus.IN_PROGRESS);
                                BotChatAdapter.this.notifyItemChanged(position);
                            }
                        });
                        break;
                    case COMPLETED:
                        gifHolder.retryButton.setVisibility(View.INVISIBLE);
                        gifHolder.loadingText.setVisibility(View.INVISIBLE);
                        gifHolder.gifThumbnail.setVisibility(View.VISIBLE);
                        gifHolder.playButton.setVisibility(View.VISIBLE);
                        // Reloading on every bind restarts the animation and recycles the holder's
                        // previous drawable.
                        gifHolder.loadGif(imageLocalPath2);
                        gifHolder.gifThumbnail.setOnClickListener(imageClickListener2);
                        gifHolder.playButton.setOnClickListener(imageClickListener2);
                        break;
                }
                // This is the inverted form of the advance check used in the other branches; the
                // rules after it are the same.
                if (!shouldRefreshList || afterCheck == 0) {
                    return;
                }
                conversation.setBubbleState(RegistrationStatus.registered);
                boolean terminated3 = handleLastBubbleAction(position, conversation);
                boolean nonEntryPoint3 = handleEntryPoint(position, conversation);
                if (terminated3 || nonEntryPoint3 || conversation.getAnswers() == null || !conversation.getAnswers().isEmpty()) {
                    return;
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((ScrBotChatConversation) BotChatAdapter.this.context).loadNextConversation(conversation.getNextBotChatConversationId(), conversation.getFileId());
                    }
                }, (long) (conversation.getDelay() * 1000.0d));
                return;
            }
            // Bot audio uses a file under bots/audio and the same download bookkeeping as images,
            // and it plays through AudioViewHolder in a left-aligned bubble.
            if (conversation.getResponseType() == MessageType.Audio) {
                AudioViewHolder audioHolder = (AudioViewHolder) holder;
                audioHolder.audioText.setTag(Integer.valueOf(position));
                audioHolder.playButton.setTag(Integer.valueOf(position));
                ViewGroup.MarginLayoutParams margins3 = (ViewGroup.MarginLayoutParams) audioHolder.conversationLayout.getLayoutParams();
                int topMargin3 = position == 0 ? (int) this.context.getResources().getDimension(R.dimen.my_chats_list_first_item_margin_top) : 0;
                margins3.setMargins(0, topMargin3, 0, 0);
                // Audio rows write the edited params back with setLayoutParams, which requests a
                // new layout.
                audioHolder.conversationLayout.setLayoutParams(margins3);
                // Reset to the start label first; bindAudio then replaces it with the total
                // duration or the current position.
                audioHolder.elapsedTime.setText(UtterApp.appContext.getResources().getString(R.string.lbl_audio_progress_start));
                final String botAudioDir = "bots" + File.separator + "audio";
                final String audioLocalPath = StoragePaths.getAppDir() + File.separator + botAudioDir + File.separator + conversation.getMediaUrl();
                final File audio = new File(audioLocalPath);
                // setAudioPath must come before bindAudio, because bindAudio can reach resetPlayer
                // → loadDuration, which reads audioPath.
                audioHolder.setAudioPath(audioLocalPath);
                audioHolder.bindAudio(true, position);
                String text = conversation.getText();
                // Only applyTranslation runs here, not bindBubble, so the audio caption is shown
                // without <fb>, count or named placeholder substitution.
                applyTranslation(conversation, holder);
                // While the controller holds a bubble at this position, the translation row shows
                // "Loading...", overriding what applyTranslation just set.
                if (BotController.getInstance().hasBubbleAtPosition(position)) {
                    audioHolder.showTranslationLoading();
                }
                if (StringUtils.isNullOrEmpty(text)) {
                    audioHolder.audioText.setVisibility(View.GONE);
                    audioHolder.audioDivider.setVisibility(View.GONE);
                } else {
                    audioHolder.audioDivider.setVisibility(View.VISIBLE);
                    audioHolder.audioText.setVisibility(View.VISIBLE);
                    audioHolder.audioText.setText(Html.fromHtml(text));
                }
                if (conversation.getMediaDownloadState() == null) {
                    TaskStatus status3 = TaskStatus.NOT_STARTED;
                    int sqlState3 = MediaDownloadManager.getInstance().getMediaState(conversation.getMediaUrl());
                    switch (sqlState3) {
                        case 0:
                            status3 = TaskStatus.NOT_STARTED;
                            break;
                        case 1:
                            status3 = TaskStatus.IN_PROGRESS;
                            break;
                        case 2:
                            status3 = TaskStatus.COMPLETED;
                            break;
                        case 3:
                            status3 = TaskStatus.ERROR;
                            break;
                    }
                    conversation.setMediaDownloadState(status3);
                }
                if (conversation.getMediaDownloadState() == TaskStatus.COMPLETED && !audio.exists()) {
                    MediaDownloadManager.getInstance().removeMedia(conversation.getMediaUrl());
                    conversation.setMediaDownloadState(TaskStatus.NOT_STARTED);
                } else if (conversation.getMediaDownloadState() != TaskStatus.COMPLETED && audio.exists() && MediaDownloadManager.getInstance().setMediaState(conversation.getMediaUrl(), TaskStatus.COMPLETED) > 0L) {
                    conversation.setMediaDownloadState(TaskStatus.COMPLETED);
                }
                // Play is offered only for COMPLETED. The loader spins for NOT_STARTED and
                // IN_PROGRESS, and ERROR swaps the loader for the retry button.
                switch (conversation.getMediaDownloadState()) {
                    case NOT_STARTED:
                        audioHolder.loader.setVisibility(View.VISIBLE);
                        audioHolder.retryButton.setVisibility(View.INVISIBLE);
                        audioHolder.playButton.setVisibility(View.INVISIBLE);
                        audioHolder.elapsedTime.setVisibility(View.VISIBLE);
                        downloadMedia(conversation.getMediaUrl(), botAudioDir, audioLocalPath, StoragePaths.MediaType.AUDIO, position);
                        break;
                    case IN_PROGRESS:
                        audioHolder.loader.setVisibility(View.VISIBLE);
                        audioHolder.retryButton.setVisibility(View.INVISIBLE);
                        audioHolder.playButton.setVisibility(View.INVISIBLE);
                        audioHolder.elapsedTime.setVisibility(View.VISIBLE);
                        resumeMedia(conversation.getMediaUrl(), botAudioDir, audioLocalPath, StoragePaths.MediaType.AUDIO, position);
                        break;
                    case ERROR:
                        audioHolder.loader.setVisibility(View.INVISIBLE);
                        audioHolder.playButton.setVisibility(View.INVISIBLE);
                        audioHolder.retryButton.setVisibility(View.VISIBLE);
                        audioHolder.elapsedTime.setVisibility(View.VISIBLE);
                        audioHolder.retryButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Retry deletes any partial file first, so the disk check on the
                                // next bind cannot promote a truncated file to COMPLETED.
                                audio.delete();
                                BotChatAdapter.this.downloadMedia(conversation.getMediaUrl(), botAudioDir, audioLocalPath, StoragePaths.MediaType.AUDIO, position);
                                conversation.setMediaDownloadState(TaskStatus.IN_PROGRESS);
                                BotChatAdapter.this.notifyItemChanged(position);
                            }
                        });
                        break;
                    case COMPLETED:
                        audioHolder.loader.setVisibility(View.INVISIBLE);
                        audioHolder.retryButton.setVisibility(View.INVISIBLE);
                        audioHolder.playButton.setVisibility(View.VISIBLE);
                        audioHolder.elapsedTime.setVisibility(View.VISIBLE);
                        break;
                }
                // Bot audio advances like the other media rows, but it scales the delay by 500, so
                // a delay of 2 waits 1000 ms instead of 2000.
                if (shouldRefreshList && afterCheck != 0) {
                    conversation.setBubbleState(RegistrationStatus.registered);
                    boolean terminated4 = handleLastBubbleAction(position, conversation);
                    boolean nonEntryPoint4 = handleEntryPoint(position, conversation);
                    if (terminated4 || nonEntryPoint4 || conversation.getAnswers() == null || !conversation.getAnswers().isEmpty()) {
                        return;
                    }
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((ScrBotChatConversation) BotChatAdapter.this.context).loadNextConversation(conversation.getNextBotChatConversationId(), conversation.getFileId());
                        }
                    }, (long) (conversation.getDelay() * 500.0d));
                    return;
                }
                return;
            }
            // Video rows download nothing. Only a thumbnail is fetched remotely, and playback is
            // handed to the preview screen.
            if (conversation.getResponseType() == MessageType.Video) {
                final VideoViewHolder videoHolder = (VideoViewHolder) holder;
                videoHolder.videoText.setTag(Integer.valueOf(position));
                ViewGroup.MarginLayoutParams margins4 = (ViewGroup.MarginLayoutParams) videoHolder.conversationLayout.getLayoutParams();
                int topMargin4 = position == 0 ? (int) this.context.getResources().getDimension(R.dimen.my_chats_list_first_item_margin_top) : 0;
                margins4.setMargins(0, topMargin4, 0, 0);
                bindBubble(conversation, holder, position);
                if (BotController.getInstance().hasBubbleAtPosition(position)) {
                    videoHolder.showLoading();
                }
                if (conversation.getText() == null || conversation.getText().trim().length() < 1) {
                    videoHolder.videoText.setVisibility(View.GONE);
                } else {
                    videoHolder.videoText.setVisibility(View.VISIBLE);
                    videoHolder.videoText.setText(Html.fromHtml(conversation.getText()));
                }
                // The first source that matches supplies the thumbnail: a YouTube id, then an
                // explicit thumbnail, then the media file name with its extension swapped for
                // jpgExtension. With none of these, the blank thumbnail value is passed on as it
                // is.
                String thumbUrl = conversation.getThumbnail();
                if (StringUtils.isNotBlank(conversation.getYoutubeID())) {
                    String videoID;
                    try {
                        // The result of getBotFileIdOrNull is formatted into the
                        // youtube_thumbnail_url template. If that throws, the raw id is formatted
                        // instead.
                        videoID = String.format(this.context.getString(R.string.youtube_thumbnail_url), BotController.getBotFileIdOrNull(conversation.getYoutubeID()));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        videoID = String.format(this.context.getString(R.string.youtube_thumbnail_url), conversation.getYoutubeID());
                    }
                    // true loads the formatted URL as it is, without the stream-base prefix.
                    videoHolder.loadThumbnail(videoID, true);
                } else if (StringUtils.isNotBlank(thumbUrl)) {
                    // Explicit thumbnails are relative paths, and loadThumbnail prefixes them with
                    // the stream base.
                    videoHolder.loadThumbnail(conversation.getThumbnail(), false);
                } else if (StringUtils.isNotBlank(conversation.getMediaUrl())) {
                    // split takes a regex, hence the escaped dot: "intro.mp4" becomes "intro" +
                    // jpgExtension. Only the text before the first dot survives, so "a.b.mp4"
                    // gives "a", and a name without a dot loads nothing.
                    String[] urlSplit = conversation.getMediaUrl().split("\\.");
                    if (urlSplit.length > 1) {
                        videoHolder.loadThumbnail(urlSplit[0] + BotMediaManager.jpgExtension, false);
                    }
                } else {
                    videoHolder.loadThumbnail(thumbUrl, false);
                }
                // At tap time a YouTube id takes priority over mediaUrl too, matching the
                // thumbnail choice.
                final View.OnClickListener videoClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (StringUtils.isNotBlank(conversation.getYoutubeID())) {
                            videoHolder.playYoutubeVideo(conversation.getYoutubeID());
                        } else {
                            videoHolder.playVideo(conversation.getMediaUrl(), conversation.getText());
                        }
                    }
                };
                videoHolder.playButton.setOnClickListener(videoClickListener);
                videoHolder.thumbnail.setOnClickListener(videoClickListener);
                if (!shouldRefreshList || afterCheck == 0) {
                    return;
                }
                conversation.setBubbleState(RegistrationStatus.registered);
                boolean terminated5 = handleLastBubbleAction(position, conversation);
                boolean nonEntryPoint5 = handleEntryPoint(position, conversation);
                if (terminated5 || nonEntryPoint5 || conversation.getAnswers() == null || !conversation.getAnswers().isEmpty()) {
                    return;
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((ScrBotChatConversation) BotChatAdapter.this.context).loadNextConversation(conversation.getNextBotChatConversationId(), conversation.getFileId());
                    }
                }, (long) (conversation.getDelay() * 1000.0d));
                return;
            }
            // Any bot entry not handled above that was given a BotViewHolder is bound here as
            // plain text.
            if (holder.getClass() == BotViewHolder.class) {
                BotViewHolder messageHolder = (BotViewHolder) holder;
                messageHolder.messageText.setTag(Integer.valueOf(position));
                ViewGroup.MarginLayoutParams margins5 = (ViewGroup.MarginLayoutParams) messageHolder.conversationLayout.getLayoutParams();
                int topMargin5 = position == 0 ? (int) this.context.getResources().getDimension(R.dimen.my_chats_list_first_item_margin_top) : 0;
                margins5.setMargins(0, topMargin5, 0, 0);
                messageHolder.conversationLayout.setLayoutParams(margins5);
                // An empty bot text collapses the row and returns before the advance step, so such
                // an entry schedules nothing from this bind.
                if (StringUtils.isNullOrEmpty(conversation.getText())) {
                    messageHolder.conversationLayout.setVisibility(View.GONE);
                    return;
                }
                messageHolder.conversationLayout.setVisibility(View.VISIBLE);
                // bindBubble rewrites the stored text first, so fromHtml below shows the
                // substituted version.
                bindBubble(conversation, holder, position);
                messageHolder.messageText.setText(Html.fromHtml(conversation.getText()));
                applyTranslation(conversation, holder);
                if (BotController.getInstance().hasBubbleAtPosition(position)) {
                    messageHolder.showLoading();
                }
            }
            // Input entries are displayed but never advance from here.
            if (conversation.getResponseType() != MessageType.Input) {
                if (shouldRefreshList && afterCheck != 0) {
                    conversation.setBubbleState(RegistrationStatus.registered);
                    boolean terminated6 = handleLastBubbleAction(position, conversation);
                    boolean nonEntryPoint6 = handleEntryPoint(position, conversation);
                    if (terminated6 || nonEntryPoint6) {
                        return;
                    }
                    // When the answered count has reached the maximum (for example max 5 and count
                    // 5), the result screen is shown at once with the controller's last saved
                    // conversation, and nothing else is posted.
                    if (getScores().getTestCount() == getScores().getMaxTestCount()) {
                        ((ScrBotChatConversation) this.context).showTestResult(getScores().getTestSpecificScore(), BotController.getInstance().popLastConversation());
                        return;
                    } else {
                        // Bot text advances on its own only when it offers no options, after delay
                        // × 500 ms (delay 3 → 1500 ms). With options, nothing is posted.
                        if (conversation.getOptionsCount() == 0) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ((ScrBotChatConversation) BotChatAdapter.this.context).loadNextConversation(conversation.getNextBotChatConversationId(), conversation.getFileId());
                                }
                            }, (long) (conversation.getDelay() * 500.0d));
                            return;
                        }
                        return;
                    }
                }
                return;
            }
            return;
        }
        // For user audio, mediaUrl already holds the full local path of the recording, so no
        // download runs; the row only checks that the file exists.
        if (conversation.getResponseType() == MessageType.Audio) {
            AudioViewHolder audioHolder2 = (AudioViewHolder) holder;
            audioHolder2.audioText.setTag(Integer.valueOf(position));
            audioHolder2.playButton.setTag(Integer.valueOf(position));
            ViewGroup.MarginLayoutParams margins6 = (ViewGroup.MarginLayoutParams) audioHolder2.conversationLayout.getLayoutParams();
            int topMargin6 = position == 0 ? (int) this.context.getResources().getDimension(R.dimen.my_chats_list_first_item_margin_top) : 0;
            margins6.setMargins(0, topMargin6, 0, 0);
            audioHolder2.conversationLayout.setLayoutParams(margins6);
            audioHolder2.elapsedTime.setText(UtterApp.appContext.getResources().getString(R.string.lbl_audio_progress_start));
            // The cue plays only on the last row, as with user text.
            if (afterCheck != 0) {
                playBubbleSound(conversation);
            }
            String audioLocalPath2 = conversation.getMediaUrl();
            final File audio2 = new File(audioLocalPath2);
            audioHolder2.setAudioPath(audioLocalPath2);
            // false aligns the bubble to the right and hides the translation row.
            audioHolder2.bindAudio(false, position);
            String text2 = conversation.getText();
            if (StringUtils.isNullOrEmpty(text2)) {
                audioHolder2.audioText.setVisibility(View.GONE);
                audioHolder2.audioDivider.setVisibility(View.GONE);
            } else {
                audioHolder2.audioDivider.setVisibility(View.VISIBLE);
                audioHolder2.audioText.setVisibility(View.VISIBLE);
                // User captions are set as plain text, without Html.fromHtml.
                audioHolder2.audioText.setText(text2);
            }
            // On the first bind the state starts as IN_PROGRESS. The next check turns it into
            // ERROR at once if the file is missing.
            if (conversation.getMediaDownloadState() == null) {
                conversation.setMediaDownloadState(TaskStatus.IN_PROGRESS);
            }
            if ((conversation.getMediaDownloadState() == TaskStatus.COMPLETED || conversation.getMediaDownloadState() == TaskStatus.IN_PROGRESS) && !audio2.exists()) {
                conversation.setMediaDownloadState(TaskStatus.ERROR);
            }
            switch (conversation.getMediaDownloadState()) {
                case IN_PROGRESS:
                    audioHolder2.loader.setVisibility(View.VISIBLE);
                    audioHolder2.retryButton.setVisibility(View.INVISIBLE);
                    audioHolder2.playButton.setVisibility(View.INVISIBLE);
                    audioHolder2.elapsedTime.setVisibility(View.VISIBLE);
                    // The loader shows for 1000 ms, then the bubble is marked COMPLETED and
                    // notifyItemChanged(position) is called. This timing is not tied to any transfer.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            conversation.setMediaDownloadState(TaskStatus.COMPLETED);
                            BotChatAdapter.this.notifyItemChanged(position);
                        }
                    }, 1000L);
                    break;
                case COMPLETED:
                    audioHolder2.loader.setVisibility(View.INVISIBLE);
                    audioHolder2.retryButton.setVisibility(View.INVISIBLE);
                    audioHolder2.playButton.setVisibility(View.VISIBLE);
                    audioHolder2.elapsedTime.setVisibility(View.VISIBLE);
                    break;
                case ERROR:
                    audioHolder2.loader.setVisibility(View.INVISIBLE);
                    audioHolder2.playButton.setVisibility(View.INVISIBLE);
                    audioHolder2.retryButton.setVisibility(View.VISIBLE);
                    audioHolder2.elapsedTime.setVisibility(View.VISIBLE);
                    break;
            }
            // User audio skips the answers and test checks. Unless a special next-id or an entry
            // point took over, it posts the next load after a fixed 500 ms.
            if (shouldRefreshList && afterCheck != 0) {
                conversation.setBubbleState(RegistrationStatus.registered);
                boolean terminated7 = handleLastBubbleAction(position, conversation);
                boolean nonEntryPoint7 = handleEntryPoint(position, conversation);
                if (terminated7 || nonEntryPoint7) {
                    return;
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((ScrBotChatConversation) BotChatAdapter.this.context).loadNextConversation(conversation.getNextBotChatConversationId(), conversation.getFileId());
                    }
                }, 500L);
                return;
            }
            return;
        }
        // For user text, the bubble colour and praise follow the answer score, the test counter
        // advances, and then the next step is posted after 1000 ms.
        if (holder.getClass() == UserViewHolder.class) {
            UserViewHolder userHolder = (UserViewHolder) holder;
            userHolder.messageText.setTag(Integer.valueOf(position));
            // With text, the bubble is bound and may play a cue. Without text it collapses, but
            // the styling below still runs on the hidden layout.
            if (!StringUtils.isNullOrEmpty(conversation.getText())) {
                userHolder.conversationLayout.setVisibility(View.VISIBLE);
                bindBubble(conversation, holder, position);
                userHolder.messageText.setText(Html.fromHtml(conversation.getText()));
                if (afterCheck != 0) {
                    playBubbleSound(conversation);
                }
            } else {
                userHolder.conversationLayout.setVisibility(View.GONE);
            }
            // Cleared on every bind so a recycled holder never keeps the praise banner or the
            // correct-answer divider colour; showPraise below turns it back on.
            userHolder.hidePraise();
            // Shows the loading label while the controller holds a bubble at this position.
            if (BotController.getInstance().hasBubbleAtPosition(position)) {
                userHolder.showUserLoading();
            }
            ViewGroup.MarginLayoutParams margins7 = (ViewGroup.MarginLayoutParams) userHolder.conversationLayout.getLayoutParams();
            int topMargin7 = position == 0 ? (int) this.context.getResources().getDimension(R.dimen.my_chats_list_first_item_margin_top) : 0;
            margins7.setMargins(0, topMargin7, 0, 0);
            userHolder.conversationLayout.setLayoutParams(margins7);
            // For scored answers, 0 is wrong, exactly THUMBS_UP_SCORE is correct with praise, and
            // any other value, negative ones included, is correct without praise. Unscored answers
            // get the normal bubble.
            if (conversation.getAnswerType() == AnswerType.ScoreText) {
                if (conversation.getScore() == 0) {
                    userHolder.conversationLayout.setBackgroundResource(R.drawable.chat_bubble_wrong_right);
                    userHolder.dividerView.setBackgroundColor(this.context.getResources().getColor(R.color.wrong_bubble_divider_color));
                    userHolder.translatedToView.setTextColor(this.context.getResources().getColor(R.color.wrong_bubble_translated_to_string_color));
                } else if (conversation.getScore() == Answer.THUMBS_UP_SCORE) {
                    userHolder.conversationLayout.setBackgroundResource(R.drawable.chat_bubble_correct_right);
                    userHolder.showPraise();
                } else {
                    userHolder.conversationLayout.setBackgroundResource(R.drawable.chat_bubble_correct_right);
                    userHolder.dividerView.setBackgroundColor(this.context.getResources().getColor(R.color.correct_bubble_divider_color));
                    userHolder.translatedToView.setTextColor(this.context.getResources().getColor(R.color.correct_bubble_translated_to_string_color));
                }
            } else {
                userHolder.dividerView.setBackgroundColor(this.context.getResources().getColor(R.color.default_list_divider));
                userHolder.conversationLayout.setBackgroundResource(R.drawable.chat_bubble_normal_right);
                userHolder.translatedToView.setTextColor(this.context.getResources().getColor(R.color.normal_bubble_translated_to_string_color));
            }
            // -16777216 is ARGB 0xFF000000, opaque black, and it is set on every bind whatever the
            // bubble style.
            userHolder.messageText.setTextColor(-16777216);
            // Counts this answer toward the running test before the completion check below. With
            // max 3, the third new answer raises the count from 2 to 3 and the result is shown.
            if (shouldRefreshList && afterCheck != 0 && getScores().isTestOnGoing()) {
                BotScriptScores botScriptScores = getScores();
                botScriptScores.setTestCount(botScriptScores.getTestCount() + 1);
            }
            if (shouldRefreshList && afterCheck != 0) {
                conversation.setBubbleState(RegistrationStatus.registered);
                boolean terminated8 = handleLastBubbleAction(position, conversation);
                boolean nonEntryPoint8 = handleEntryPoint(position, conversation);
                if (terminated8 || nonEntryPoint8) {
                    return;
                }
                if (getScores().getTestCount() == getScores().getMaxTestCount()) {
                    // The 1000 ms pause comes before the result screen, and the check reads the
                    // count just incremented above.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((ScrBotChatConversation) BotChatAdapter.this.context).showTestResult(BotChatAdapter.this.getScores().getTestSpecificScore(), BotController.getInstance().popLastConversation());
                        }
                    }, 1000L);
                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((ScrBotChatConversation) BotChatAdapter.this.context).loadNextConversation(conversation.getNextBotChatConversationId(), conversation.getFileId());
                        }
                    }, 1000L);
                }
            }
        }
    }

    // Special next-conversation ids on the last bubble end the script or trigger an action.
    private boolean handleLastBubbleAction(int position, BotChatConversation m) {
        // Only the last row can end or redirect the script. The next-id is compared with the
        // controller's status codes, and a true result tells the caller to stop there and post
        // nothing.
        if (position == this.conversations.size() - 1) {
            if (m.getNextBotChatConversationId() == BotController.StatusCodes.CODE_MINUS_1) {
                ServiceInvoker.invokeService(16, 159, null);
                return true;
            } else if (m.getNextBotChatConversationId() == BotController.StatusCodes.CODE_MINUS_2) {
                ServiceInvoker.invokeService(16, 161, null);
                return true;
            } else if (m.getNextBotChatConversationId() == BotController.StatusCodes.CODE_MINUS_3) {
                ServiceInvoker.invokeService(16, 160, null);
                return true;
            } else if (m.getNextBotChatConversationId() == BotController.StatusCodes.CODE_MINUS_4) {
                ServiceInvoker.invokeService(16, 224, null);
                return true;
            } else if (m.getOptionsCount() == 0 && m.getNextBotChatConversationId() == BotController.StatusCodes.CODE_MINUS_5) {
                // The service call is skipped once the bot is completed, but the method still
                // returns true.
                if (!BotController.getInstance().isBotCompleted()) {
                    ServiceInvoker.invokeService(16, 142, null);
                }
                return true;
            } else if (m.getOptionsCount() == 0 && m.getNextBotChatConversationId() == BotController.StatusCodes.CODE_MINUS_6) {
                // Resumes the conversation saved last in the controller's list, for example by
                // handleEntryPoint. With none saved, it just returns true.
                if (!BotController.getInstance().getConversations().isEmpty()) {
                    ((ScrBotChatConversation) this.context).resumeConversation(BotController.getInstance().popLastConversation());
                }
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Starts a test or a nested bot script from the last row. Both paths save a return point built
     * from this bubble's next id and file id in the controller's conversation list, set the
     * controller's bot index, schedule the next script file and mark the chat busy. They return
     * true so the caller posts nothing.
     */
    private boolean handleEntryPoint(int position, BotChatConversation m) {
        if (position == this.conversations.size() - 1) {
            if (m.isEntryPointForNewTest()) {
                // Only a count of -1 starts a test. A test entry met with any other count falls
                // through and returns false, so the caller advances normally.
                if (getScores().getTestCount() == -1) {
                    getScores().setTestCount(0);
                    getScores().setTestOnGoing(true);
                    getScores().setMaxTestCount(m.getQuestionsCount());
                    // position is the last index, so this entry is m itself; its next id and file
                    // id become the return point.
                    BotChatConversation lastConversationInList = this.conversations.get(this.conversations.size() - 1);
                    BotController.getInstance().getConversations().add(new BotChatConversation(lastConversationInList.getNextBotChatConversationId(), lastConversationInList.getFileId()));
                    // A user bubble starts the test at its testStartBubbleId, a bot bubble at
                    // index 0.
                    int startStoryId = !m.isOfBot() ? m.getTestStartBubbleId() : 0;
                    BotController.getInstance().setBotIndex(startStoryId);
                    scheduleNextBubble(m.getNextFileName());
                    refreshChat();
                    return true;
                }
            } else if (m.isEntryPointForNewBot()) {
                // Substitutes placeholders in the bubble's stored text without touching any
                // holder.
                bindTextBubble(m, position);
                BotChatConversation lastConversationInList = this.conversations.get(this.conversations.size() - 1);
                BotController.getInstance().getConversations().add(new BotChatConversation(lastConversationInList.getNextBotChatConversationId(), lastConversationInList.getFileId()));
                BotController.getInstance().setBotIndex(0);
                scheduleNextBubble(m.getNextFileName());
                refreshChat();
                return true;
            }
        }
        return false;
    }

    /**
     * Marks the chat busy, then loads scr after 500 ms on the adapter's handler. A second call
     * within that window cancels the first load, so only the latest script is loaded.
     */
    private void scheduleNextBubble(final String scr) {
        refreshChat();
        Runnable runnable = this.hideRunnable;
        if (runnable != null) {
            this.handler.removeCallbacks(runnable);
            this.hideRunnable = null;
        }
        this.hideRunnable = new Runnable() {
            @Override
            public void run() {
                BotController.getInstance().loadScript(scr);
            }
        };
        this.handler.postDelayed(this.hideRunnable, 500L);
    }

    /**
     * Rewrites m's text in place. <fb> becomes the text of the nearest non-bot entry at or before
     * position, found by scanning backwards; with no such entry the token stays. Then each
     * space-separated word is stripped to letters, digits and angle brackets, and if it is a key
     * in replacements it is replaced everywhere in the text.
     */
    public void replaceFallbackText(BotChatConversation m, int position) {
        String text = m.getText();
        if (text == null) {
            return;
        }
        if (text.contains("\"<fb>\"") || text.contains("<fb>")) {
            int i = position;
            while (true) {
                if (i < 0) {
                    break;
                }
                BotChatConversation botConversation = this.conversations.get(i);
                if (botConversation.isOfBot()) {
                    i--;
                } else {
                    // replace swaps every <fb> in the text, not just the first.
                    text = text.replace("<fb>", botConversation.getText());
                    break;
                }
            }
        }
        String[] words = text.split(" ");
        for (String word : words) {
            // For example, "<name>," strips to "<name>", so with "<name>" → "Ana" the text "Hello
            // <name>, bye" becomes "Hello Ana, bye". Only ASCII letters survive the strip, so a
            // key containing other letters never matches.
            String word2 = word.replaceAll("[^a-zA-Z0-9<>]", "");
            if (this.replacements.containsKey(word2)) {
                text = text.replace(word2, this.replacements.get(word2));
            }
        }
        // The rewritten text is stored back, so substitution is permanent: later binds find no
        // tokens, and a placeholder registered after the first bind has no effect on that entry.
        m.setText(text);
    }

    /**
     * Same substitution as the overload above, but it returns the result and leaves the entries
     * untouched. text must be non-null, because contains is called on it directly.
     */
    public String replaceFallbackText(String text, int position) {
        if (text.contains("\"<fb>\"") || text.contains("<fb>")) {
            for (int i = position; i >= 0; i--) {
                BotChatConversation botConversation = this.conversations.get(i);
                if (!botConversation.isOfBot()) {
                    text = text.replace("<fb>", botConversation.getText());
                    break;
                }
            }
        }
        String[] words = text.split(" ");
        for (String word : words) {
            String word2 = word.replaceAll("[^a-zA-Z0-9<>]", "");
            if (this.replacements.containsKey(word2)) {
                text = text.replace(word2, this.replacements.get(word2));
            }
        }
        return text;
    }

    /**
     * Shows the entry's translation on the holder if it has one, and otherwise hides the
     * translation row. Holders are matched by exact class, so command and rating holders are left
     * unchanged.
     */
    private void applyTranslation(BotChatConversation conversation, RecyclerView.ViewHolder holder) {
        if (conversation.getBubbleTranslation() != null) {
            if (holder.getClass() == BotViewHolder.class) {
                ((BotViewHolder) holder).showTranslation(conversation.getBubbleTranslation());
                return;
            } else if (holder.getClass() == UserViewHolder.class) {
                ((UserViewHolder) holder).showTranslation(conversation.getBubbleTranslation());
                return;
            } else if (holder.getClass() == ImageViewHolder.class) {
                ((ImageViewHolder) holder).showTranslation(conversation.getBubbleTranslation());
                return;
            } else if (holder.getClass() == GifViewHolder.class) {
                ((GifViewHolder) holder).showTranslation(conversation.getBubbleTranslation());
                return;
            } else if (holder.getClass() == AudioViewHolder.class) {
                ((AudioViewHolder) holder).showTranslation(conversation.getBubbleTranslation());
                return;
            } else if (holder.getClass() == VideoViewHolder.class) {
                ((VideoViewHolder) holder).showTranslation(conversation.getBubbleTranslation());
                return;
            } else {
                return;
            }
        }
        if (holder.getClass() == BotViewHolder.class) {
            ((BotViewHolder) holder).hideTranslation();
        } else if (holder.getClass() == UserViewHolder.class) {
            ((UserViewHolder) holder).hideUserTranslation();
        } else if (holder.getClass() == ImageViewHolder.class) {
            ((ImageViewHolder) holder).hideTranslation();
        } else if (holder.getClass() == GifViewHolder.class) {
            ((GifViewHolder) holder).hideTranslation();
        } else if (holder.getClass() == AudioViewHolder.class) {
            ((AudioViewHolder) holder).hideTranslation();
        } else if (holder.getClass() == VideoViewHolder.class) {
            ((VideoViewHolder) holder).hideTranslation();
        }
    }

    /**
     * Fills the score tokens from the screen's scores and stores the text back, so the numbers are
     * frozen at the first bind. With 3 correct and 2 wrong, "<correct>/<total>" becomes "3/5".
     */
    private void replaceCountPlaceholders(BotChatConversation m) {
        String text = m.getText();
        if (text == null) {
            return;
        }
        if (text.contains("<total>")) {
            int totalCount = getScores().getWrongAnswersCount() + getScores().getCorrectAnswersCount();
            text = text.replace("<total>", String.valueOf(totalCount));
        }
        if (text.contains("<correct>")) {
            text = text.replace("<correct>", "" + getScores().getCorrectAnswersCount());
        }
        if (text.contains("<incorrect>")) {
            text = text.replace("<incorrect>", "" + getScores().getWrongAnswersCount());
        }
        m.setText(text);
    }

    /**
     * Only sets the screen's busy flag to true; nothing in this adapter sets it back to false.
     */
    private void refreshChat() {
        ((ScrBotChatConversation) this.context).setChatBusy(true);
    }

    /**
     * Requests the transfer of dir/mediaUrl to downloadFilePath, handing BotMediaManager to the
     * helper. An id of -1 reports the failure through the service invoker with the row position.
     * Any other id is registered as pending for this position and recorded in the download table,
     * so a later bind can resume it.
     */
    private void downloadMedia(String mediaUrl, String dir, String downloadFilePath, StoragePaths.MediaType mediaType, int position) {
        int dloadID = S3FileTransferHelper.getInstance().downloadFile(dir + File.separator + mediaUrl, downloadFilePath, BotMediaManager.getInstance());
        if (dloadID == -1) {
            ServiceInvoker.invokeService(2, 135, Integer.valueOf(position));
        } else {
            BotMediaManager.getInstance().addPending(dloadID, position);
            MediaDownloadManager.getInstance().addMedia(dloadID, mediaUrl, downloadFilePath, mediaType);
        }
    }

    /**
     * Resumes the transfer recorded for mediaUrl. If the helper returns -1, the transfer is
     * started again through downloadMedia; otherwise only the position is registered as pending,
     * since the table already holds the record.
     */
    private void resumeMedia(final String mediaUrl, String dir, String downloadFilePath, StoragePaths.MediaType mediaType, int position) {
        int downloadId = MediaDownloadManager.getInstance().getMediaDownloadId(mediaUrl);
        int dloadID = S3FileTransferHelper.getInstance().resumeDownload(downloadId, BotMediaManager.getInstance());
        if (dloadID == -1) {
            downloadMedia(mediaUrl, dir, downloadFilePath, mediaType, position);
        } else {
            BotMediaManager.getInstance().addPending(dloadID, position);
        }
    }

    /**
     * Expects a two-element array {name, value}: {"city","Rome"} stores "<city>" → "Rome". A
     * repeated name overwrites the earlier value, and entries already substituted keep their old
     * text.
     */
    public void addPlaceholder(String[] nameValuePair) {
        this.replacements.put("<" + nameValuePair[0] + ">", nameValuePair[1]);
    }

    /**
     * Called before each menu is built and on every dismissal.
     */
    public void resetFlags() {
        this.longPressed = false;
        this.tapped = false;
    }

    private void requestTranslation(BotChatConversation conversation, int position) {
        BotController.getInstance().requestTranslation(conversation, position);
    }

    /**
     * The order matters: count tokens first, then <fb> and named placeholders, then the
     * translation row, so the holder shows fully substituted text.
     */
    public void bindBubble(BotChatConversation conversation, RecyclerView.ViewHolder holder, int position) {
        replaceCountPlaceholders(conversation);
        replaceFallbackText(conversation, position);
        applyTranslation(conversation, holder);
    }

    /**
     * Text-only variant of bindBubble that updates the stored text without touching a holder.
     */
    public void bindTextBubble(BotChatConversation conversation, int position) {
        replaceCountPlaceholders(conversation);
        replaceFallbackText(conversation, position);
    }

    /**
     * Entries whose text was already substituted keep it.
     */
    public void clearPlaceholders() {
        this.replacements.clear();
    }

    /**
     * Any text containing "http" is passed to the system as a URI. tapped is cleared, so a later
     * dismissal does not call notifyItemChanged(position).
     */
    private boolean openLink(String text) {
        if (text != null && text.contains("http")) {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(text));
            this.context.startActivity(intent);
            this.tapped = false;
            return true;
        }
        return false;
    }

    /**
     * Builds the analytics bundle from three parts. The first is the trimmed tapped text when it
     * is non-empty, cut to its first 99 characters once it reaches 100 (a 150-character tap logs
     * 99). The second is the trend id as topic_id, and the third is the translation language code
     * when one is set. tappedText must be non-null, because trim is called on it.
     */
    public void logBubbleTap(String analyticsEvent, String storylineEvent, String tappedText) {
        Bundle bundle = new Bundle();
        String trimmed = tappedText.trim();
        if (!trimmed.isEmpty()) {
            bundle.putString("bot_bubble_tapped_text", trimmed.length() >= 100 ? trimmed.substring(0, 99) : trimmed);
        }
        bundle.putInt("topic_id", this.trend.getTrendId());
        String languageCode = UserSettingsController.getInstance().getTranslationLanguageCode2();
        if (StringUtils.isNotBlank(languageCode)) {
            bundle.putString("translation_language_code", languageCode);
        }
        AnalyticsHelper.logEvent(this.context, analyticsEvent, bundle);
        // The storyline event is logged without extra properties.
        FirebaseStorylineController.getInstance().logStoryline(storylineEvent, (HashMap<String, Object>) null);
    }

    @Override
    public boolean onLongClick(View view) {
        // Consumes every long click it is attached to without acting; the holders' own listeners
        // do the work.
        return true;
    }

    /**
     * Left-aligned bot text bubble with a selectable message and a translation row made of a
     * caption, a divider and a 'translated to' label.
     */
    private class BotViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener {
        /**
         * The word the last selection resolved to; the dictionary action reads it when that menu
         * item is picked.
         */
        String selectedText;
        TextView messageText = null;
        LinearLayout conversationLayout = null;
        TextView translatedToView = null;
        TextView captionView = null;
        View dividerView = null;
        /**
         * Rebuilt on every showBubbleMenu call. The selection Runnable reads this field, so it
         * targets the latest menu.
         */
        PopupMenu popupMenu;

        private BotViewHolder(View view) {
            super(view);
            this.conversationLayout = (LinearLayout) view.findViewById(R.id.llConversation);
            this.messageText = (TextView) view.findViewById(R.id.tvMessage);
            this.captionView = (TextView) view.findViewById(R.id.tvCaption);
            this.translatedToView = (TextView) view.findViewById(R.id.tvTranslatedTo);
            // When the controller has a bot typeface, it applies to the message, caption and label
            // alike; otherwise the layout's fonts stay.
            Typeface typeface = BotController.getInstance().getBotTypeface(view.getContext());
            if (typeface != null) {
                this.messageText.setTypeface(typeface);
                this.captionView.setTypeface(typeface);
                this.translatedToView.setTypeface(typeface);
            }
            this.dividerView = view.findViewById(R.id.vBotBubbleDivider);
            // Caps message and caption width at bot_conv_bubble_text_max_width so long text wraps.
            this.messageText.setMaxWidth((int) BotChatAdapter.this.context.getResources().getDimension(R.dimen.bot_conv_bubble_text_max_width));
            this.captionView.setMaxWidth((int) BotChatAdapter.this.context.getResources().getDimension(R.dimen.bot_conv_bubble_text_max_width));
            // The holder itself is the first long-click listener. setupTextSelection swaps in a
            // one-shot listener and puts this one back after each selection.
            this.messageText.setOnLongClickListener(this);
            this.messageText.setTextIsSelectable(true);
            // Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so fontSize is in dp.
            this.messageText.setTextSize(1, BotChatAdapter.this.fontSize);
            // A plain tap is routed to the long-click path, so one tap opens the word menu.
            this.messageText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view2) {
                    BotViewHolder.this.messageText.performLongClick();
                }
            });
            // Gaining focus counts as a tap too; selectable text views take focus.
            this.messageText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view2, boolean hasFocus) {
                    if (hasFocus) {
                        BotViewHolder.this.messageText.performClick();
                    }
                }
            });
        }

        @Override
        public boolean onLongClick(View v) {
            // The message view's tag must hold the Integer position set in onBindViewHolder; an
            // untagged view throws here.
            int position = ((Integer) v.getTag()).intValue();
            // The screen can veto the menu for this text, and the long click is still consumed.
            if (!((ScrBotChatConversation) BotChatAdapter.this.context).canShowBubbleMenu(this.messageText.getText().toString())) {
                return true;
            }
            // The flags are cleared before a new menu so a previous menu cannot decide how this
            // one is dismissed.
            BotChatAdapter.this.resetFlags();
            showBubbleMenu(this, position);
            return true;
        }

        /**
         * Builds the popup for this row. The menu is shown later by the Runnable that
         * setupTextSelection posts, once the tapped word is known. A position at or past the list
         * size shows nothing and leaves the long-click listener unchanged.
         */
        private void showBubbleMenu(View.OnLongClickListener longClickListener, final int position) {
            this.popupMenu = new PopupMenu(BotChatAdapter.this.context, this.messageText);
            this.popupMenu.getMenuInflater().inflate(R.menu.popup_bubble_menu, this.popupMenu.getMenu());
            if (BotChatAdapter.this.conversations != null && position < BotChatAdapter.this.conversations.size()) {
                // Translate is offered only when translation is enabled and the entry has no
                // translation yet.
                if (BotChatAdapter.this.conversations.get(position).getBubbleTranslation() != null || !BotController.getInstance().isTranslationEnabled()) {
                    this.popupMenu.getMenu().removeItem(R.id.iTranslate);
                }
                // Runs before the listeners below are set, but the Runnable it posts shows the
                // menu only after this method returns, by which time those listeners are attached.
                setupTextSelection(longClickListener);
                this.popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            // Sends the selected word and the position to the dictionary service
                            // call; the word is the one set by the latest selection.
                            case R.id.iDictionary:
                                ArrayList<Object> args = new ArrayList<>();
                                args.add(BotViewHolder.this.selectedText);
                                args.add(Integer.valueOf(position));
                                ServiceInvoker.invokeService(1, 141, args);
                                // Stops the dismissal from calling notifyItemChanged(position) after a dictionary
                                // lookup.
                                BotChatAdapter.this.longPressed = true;
                                BotChatAdapter.this.logBubbleTap("bubble_tapped_for_meaning", FirebaseStorylineController.EVENT_BUBBLE_TAP_MEANING, BotViewHolder.this.selectedText);
                                break;
                            // Speaks the whole bubble text, not the selection, and then rebinds
                            // the row.
                            case R.id.iTTS:
                                String text = BotViewHolder.this.messageText.getText().toString();
                                ((ScrBotChatConversation) BotChatAdapter.this.context).speakText(text);
                                BotChatAdapter.this.notifyItemChanged(position);
                                BotChatAdapter.this.logBubbleTap("bubble_tapped_for_speak", FirebaseStorylineController.EVENT_BUBBLE_TAP_SPEAK, text);
                                break;
                            // Requests a translation for the entry; the menu was built without
                            // this item if the entry already has one.
                            case R.id.iTranslate:
                                BotChatConversation conversation = BotChatAdapter.this.conversations.get(position);
                                BotChatAdapter.this.requestTranslation(conversation, position);
                                BotChatAdapter.this.logBubbleTap("bubble_tapped_for_translate", FirebaseStorylineController.EVENT_BUBBLE_TAP_TRANSLATE, conversation.getText());
                                break;
                        }
                        return true;
                    }
                });
                this.popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                    @Override
                    public void onDismiss(PopupMenu menu) {
                        // notifyItemChanged(position) runs only when a word tap opened the menu and no dictionary
                        // lookup followed. Both flags are cleared either way.
                        if (BotChatAdapter.this.tapped && !BotChatAdapter.this.longPressed) {
                            BotChatAdapter.this.notifyItemChanged(position);
                            BotChatAdapter.this.resetFlags();
                            return;
                        }
                        BotChatAdapter.this.resetFlags();
                    }
                });
                return;
            }
        }

        /**
         * Prepares the view for one selection. It hides the system selection toolbar, installs a
         * one-shot long-click listener and fires it at once with performLongClick. The TextView's
         * own long-press selection then runs, and the posted Runnable reads the result.
         */
        private void setupTextSelection(final View.OnLongClickListener longClickListener) {
            // From API 23 the action mode is created with an emptied menu, so the text stays
            // selected but no copy or paste items appear.
            if (Build.VERSION.SDK_INT >= 23) {
                AppLogger.log(Log.DEBUG, "BotChatAdapter", "API LEVEL >= 23");
                this.messageText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        menu.clear();
                        return true;
                    }

                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        menu.clear();
                        return true;
                    }

                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                        return false;
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                    }
                });
            } else {
                AppLogger.log(Log.DEBUG, "BotChatAdapter", "API LEVEL <= 23");
                // Below API 23, onCreateActionMode returns false, which cancels the action mode
                // altogether.
                this.messageText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                        return false;
                    }

                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        return false;
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                    }

                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        return false;
                    }
                });
            }
            // Replaces the holder's listener until the Runnable restores it.
            this.messageText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Posted so it runs after the current long-click event has been handled, by
                    // which time the TextView's default long-press selection has been made.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            int startSelection = BotViewHolder.this.messageText.getSelectionStart();
                            int endSelection = BotViewHolder.this.messageText.getSelectionEnd();
                            // An empty selection ends the flow here, without the menu; the next long click builds it anew.
                            if (endSelection - startSelection <= 0) {
                                BotViewHolder.this.messageText.setOnLongClickListener(longClickListener);
                                return;
                            }
                            BotViewHolder.this.selectedText = BotViewHolder.this.messageText.getText().toString().substring(startSelection, endSelection);
                            // Keeps only the first word. For "hello world" selected at 10..21,
                            // spaceIndex is 5, so endSelection becomes 21 - (11 - 5) = 15 and the
                            // word is "hello". The shortened end is also used for highlighting.
                            int spaceIndex = BotViewHolder.this.selectedText.indexOf(" ");
                            if (spaceIndex != -1) {
                                endSelection -= BotViewHolder.this.selectedText.length() - spaceIndex;
                                BotViewHolder.this.selectedText = BotViewHolder.this.messageText.getText().toString().substring(startSelection, endSelection);
                            }
                            // Drops characters in the listed Unicode ranges and all whitespace, so
                            // a selection made only of such characters becomes empty.
                            BotViewHolder.this.selectedText = BotViewHolder.this.selectedText.replaceAll("[\\uD83C\\uDF00-\\uD83D\\uDDFF]|[\\uD83D\\uDE00-\\uD83D\\uDE4F]|[\\uD83D\\uDE80-\\uD83D\\uDEFF]|[\\u2600-\\u26FF]|[\\u2700-\\u27BF]|[\\s]|[\\n]", "");
                            // When nothing word-like was selected, the menu opens without the
                            // dictionary entry.
                            if (StringUtils.isNullOrEmpty(BotViewHolder.this.selectedText.trim())) {
                                BotViewHolder.this.popupMenu.getMenu().removeItem(R.id.iDictionary);
                                BotViewHolder.this.messageText.setOnLongClickListener(longClickListener);
                                BotViewHolder.this.popupMenu.show();
                                BotChatAdapter.this.tapped = true;
                                BotChatAdapter.this.logBubbleTap("bubble_tapped", FirebaseStorylineController.EVENT_BUBBLE_TAPPED, BotViewHolder.this.selectedText);
                                return;
                            } else if (BotChatAdapter.this.openLink(BotViewHolder.this.selectedText)) {
                                return;
                            } else {
                                // Restored before showing the menu, so the next tap starts a fresh
                                // showBubbleMenu.
                                BotViewHolder.this.messageText.setOnLongClickListener(longClickListener);
                                // Highlights the trimmed word range, not the raw selection.
                                new TextHighlighter((ScrBotChatConversation) BotChatAdapter.this.context).highlightSelection(BotViewHolder.this.messageText, startSelection, endSelection);
                                String value = String.format(BotChatAdapter.this.context.getString(R.string.menu_dictionary), BotViewHolder.this.selectedText);
                                // Item 0 is retitled with the word through menu_dictionary, which
                                // treats the dictionary entry as the first item of
                                // popup_bubble_menu. The removal below then drops it for words the
                                // translation controller rejects as too short.
                                BotViewHolder.this.popupMenu.getMenu().getItem(0).setTitle(value);
                                if (!TranslationController.getInstance().isWordLongEnough(BotViewHolder.this.selectedText.trim())) {
                                    BotViewHolder.this.popupMenu.getMenu().removeItem(R.id.iDictionary);
                                }
                                BotViewHolder.this.popupMenu.show();
                                BotChatAdapter.this.tapped = true;
                                BotChatAdapter.this.logBubbleTap("bubble_tapped", FirebaseStorylineController.EVENT_BUBBLE_TAPPED, BotViewHolder.this.selectedText);
                            }
                        }
                    });
                    // Returning false lets the TextView's default long-click handling run, and
                    // that handling makes the selection the Runnable reads.
                    return false;
                }
            });
            // Fires the listener just installed, so one tap goes straight into the selection flow.
            this.messageText.performLongClick();
        }

        /**
         * Renders the caption as HTML. A non-blank font type loads assets from fonts/<type>.ttf,
         * so type "serif" loads fonts/serif.ttf. The label shows the translation description.
         */
        private void showTranslation(BubbleTranslation translation) {
            this.captionView.setVisibility(View.VISIBLE);
            this.dividerView.setVisibility(View.VISIBLE);
            this.translatedToView.setVisibility(View.VISIBLE);
            String caption = translation.getTranslatedText();
            this.captionView.setText(Html.fromHtml(caption));
            if (StringUtils.isNotBlank(translation.getFontType())) {
                this.captionView.setTypeface(FontLoader.getTypeface(BotChatAdapter.this.context.getAssets(), "fonts/" + translation.getFontType() + ".ttf"));
            }
            this.translatedToView.setText(translation.getTranslationDescription());
        }

        /**
         * Hides the caption but keeps the divider and label visible to carry the loading text.
         */
        private void showLoading() {
            this.captionView.setVisibility(View.GONE);
            this.dividerView.setVisibility(View.VISIBLE);
            this.translatedToView.setVisibility(View.VISIBLE);
            this.translatedToView.setText("Loading...");
        }

        /**
         * Collapses the whole translation row.
         */
        private void hideTranslation() {
            this.captionView.setVisibility(View.GONE);
            this.dividerView.setVisibility(View.GONE);
            this.translatedToView.setVisibility(View.GONE);
        }
    }

    /**
     * Audio bubble for both sides: bot rows play a downloaded file and user rows play a recorded
     * one. Play state lives on the conversation entries and in the shared BotMediaManager and
     * MediaPlayerComponent singletons, so a recycled holder recovers it from its entry at bind
     * time.
     */
    public class AudioViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        String selectedText;
        /**
         * Local file path, set by onBindViewHolder before bindAudio; startPlayback and
         * loadDuration read it.
         */
        String audioPath;
        LinearLayout conversationLayout = null;
        RelativeLayout bubbleLayout = null;
        LinearLayout audioBubbleLayout = null;
        ImageView playButton = null;
        TextView elapsedTime = null;
        TextView audioText = null;
        ProgressBar progressBar = null;
        ProgressBar loader = null;
        ImageView retryButton = null;
        View audioDivider = null;
        TextView captionView = null;
        TextView translatedToView = null;
        View dividerView = null;
        /**
         * Created lazily when a playing row is bound and replaced by startProgressUpdates.
         * resetPlayer removes the progress callback from whichever handler is current.
         */
        private Handler handler = null;
        PopupMenu popupMenu;
        /**
         * Progress loop. While this holder's row is playing, it refreshes the time and bar and
         * reposts itself with zero delay, so it runs on every pass of the main looper. Once the
         * row is idle, it zeroes the bar, shows the total duration and stops reposting. A paused
         * row matches neither branch, so the loop ends and the last values stay.
         */
        private Runnable progressRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // The position comes from the progress bar's tag, set by bindAudio, so a
                    // recycled holder follows its current row.
                    int position = ((Integer) AudioViewHolder.this.progressBar.getTag()).intValue();
                    if (AudioViewHolder.this.isPlayingAt(position)) {
                        AudioViewHolder.this.updateElapsedTime(position);
                        AudioViewHolder.this.updateProgress();
                        if (AudioViewHolder.this.handler != null) {
                            AudioViewHolder.this.handler.postDelayed(AudioViewHolder.this.progressRunnable, 0L);
                        }
                    } else if (AudioViewHolder.this.isIdleAt(position)) {
                        if (AudioViewHolder.this.progressBar.getProgress() != 0) {
                            AudioViewHolder.this.progressBar.setProgress(0);
                        }
                        AudioViewHolder.this.loadDuration();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        /**
         * The play button's clicks go to this holder's onClick, and the caption uses the same
         * tap-to-word-menu flow as the other holders.
         */
        AudioViewHolder(View view) {
            super(view);
            this.conversationLayout = (LinearLayout) view.findViewById(R.id.llConversation);
            this.bubbleLayout = (RelativeLayout) view.findViewById(R.id.rlBubble);
            this.audioBubbleLayout = (LinearLayout) view.findViewById(R.id.llAudioBubble);
            this.playButton = (ImageView) view.findViewById(R.id.ivPlayBtn);
            this.elapsedTime = (TextView) view.findViewById(R.id.tvAudioTimeElapsed);
            this.audioText = (TextView) view.findViewById(R.id.tvAudioText);
            this.progressBar = (ProgressBar) view.findViewById(R.id.pbAudioProgress);
            this.loader = (ProgressBar) view.findViewById(R.id.pbAudioLoader);
            this.retryButton = (ImageView) view.findViewById(R.id.ivAudioRetry);
            this.playButton.setOnClickListener(this);
            this.audioDivider = view.findViewById(R.id.vBotAudioBubbleDivider);
            this.audioText.setTextIsSelectable(true);
            this.audioText.setTextSize(1, BotChatAdapter.this.fontSize);
            this.audioText.setOnLongClickListener(this);
            this.captionView = (TextView) this.itemView.findViewById(R.id.tvCaption);
            this.translatedToView = (TextView) this.itemView.findViewById(R.id.tvTranslatedTo);
            this.dividerView = this.itemView.findViewById(R.id.vBotBubbleDivider);
            Typeface typeface = BotController.getInstance().getBotTypeface(view.getContext());
            if (typeface != null) {
                this.audioText.setTypeface(typeface);
                this.captionView.setTypeface(typeface);
                this.translatedToView.setTypeface(typeface);
            }
            this.audioText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view2) {
                    AudioViewHolder.this.audioText.performLongClick();
                }
            });
            this.audioText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view2, boolean hasFocus) {
                    if (hasFocus) {
                        AudioViewHolder.this.audioText.performClick();
                    }
                }
            });
        }

        /**
         * Restores the row from its entry: alignment and background by side, then one of three
         * displays. A playing row gets the pause icon with the progress loop, a paused row gets
         * the play icon with its saved position, and any other row gets a full reset showing the
         * total duration.
         */
        private void bindAudio(boolean isOfBot, int position) {
            this.progressBar.setTag(Integer.valueOf(position));
            if (isOfBot) {
                // Gravity 3 is Gravity.LEFT and 5 is Gravity.RIGHT.
                this.conversationLayout.setGravity(3);
                this.bubbleLayout.setBackgroundResource(R.drawable.chat_imagebubble_normal_left);
            } else {
                this.conversationLayout.setGravity(5);
                this.bubbleLayout.setBackgroundResource(R.drawable.chat_imagebubble_normal_right);
                hideTranslation();
            }
            // The handler created here is replaced right away by startProgressUpdates inside
            // showPauseButton.
            if (isPlayingAt(position)) {
                if (this.handler == null) {
                    this.handler = new Handler(Looper.getMainLooper());
                }
                showPauseButton();
            } else if (isPausedAt(position)) {
                this.playButton.setImageResource(R.drawable.chat_audioplay_normal);
                updateProgress();
                updateElapsedTime(position);
            } else {
                resetPlayer();
            }
        }

        void showPauseButton() {
            this.playButton.setImageResource(R.drawable.chat_audiopause_normal);
            startProgressUpdates();
        }

        /**
         * Three cases, decided by the shared player. If it is idle, this row starts. If this row
         * is already current, the click toggles pause and resume. If another row is current, that
         * row is stopped and scheduled for rebind, then this row starts.
         */
        @Override
        public void onClick(View v) {
            // The play button's tag holds the position set in onBindViewHolder.
            int position = ((Integer) v.getTag()).intValue();
            if (!BotMediaManager.getInstance().isBusy()) {
                startPlayback(position);
            } else if (BotMediaManager.getInstance().getCurrentIndex() == position) {
                if (isPlayingAt(position)) {
                    pausePlayback();
                } else {
                    startPlayback(position);
                }
            } else {
                BotChatAdapter.this.stopAudio();
                startPlayback(position);
            }
        }

        /**
         * Notifies the screen first, even if playback is then refused. While BotMediaManager is
         * enabled, a toast says audio cannot play during recording and nothing starts. The current
         * index is set before play so pausePlayback and stopAudio find this row.
         */
        void startPlayback(int position) {
            ((ScrBotChatConversation) BotChatAdapter.this.context).onAudioPlayRequested(true);
            if (BotMediaManager.getInstance().isEnabled()) {
                UiUtils.showResToast(R.string.msg_cannot_play_while_recording, Toast.LENGTH_SHORT);
                return;
            }
            BotMediaManager.getInstance().setCurrentIndex(position);
            MediaPlayerComponent.getInstance().play(this.audioPath);
            BotChatAdapter.this.conversations.get(position).setAudioPlayState(BotMediaManager.PlaybackState.PLAYING);
        }

        /**
         * Pauses the shared player and marks the entry at the manager's current index, which
         * onClick has checked is this row.
         */
        void pausePlayback() {
            MediaPlayerComponent.getInstance().pause();
            this.playButton.setImageResource(R.drawable.chat_audioplay_normal);
            BotChatAdapter.this.conversations.get(BotMediaManager.getInstance().getCurrentIndex()).setAudioPlayState(BotMediaManager.PlaybackState.PAUSED);
        }

        /**
         * Stops this holder's progress loop and shows the start state with the total duration.
         */
        void resetPlayer() {
            Handler handler = this.handler;
            if (handler != null) {
                handler.removeCallbacks(this.progressRunnable);
            }
            this.playButton.setImageResource(R.drawable.chat_audioplay_normal);
            this.progressBar.setProgress(0);
            loadDuration();
        }

        public void setAudioPath(String audioLocalPath) {
            this.audioPath = audioLocalPath;
        }

        /**
         * A row counts as playing only when the manager is busy and this entry's own state is
         * PLAYING.
         */
        private boolean isPlayingAt(int position) {
            return BotMediaManager.getInstance().isBusy() && !BotChatAdapter.this.conversations.isEmpty() && BotChatAdapter.this.conversations.get(position).getAudioPlayState() == BotMediaManager.PlaybackState.PLAYING;
        }

        /**
         * Position -1 counts as idle outright; otherwise the entry must be STOPPED and the shared
         * player silent.
         */
        private boolean isIdleAt(int position) {
            return position == -1 || (!BotChatAdapter.this.conversations.isEmpty() && BotChatAdapter.this.conversations.get(position).getAudioPlayState() == BotMediaManager.PlaybackState.STOPPED && !MediaPlayerComponent.getInstance().isPlaying());
        }

        private boolean isPausedAt(int position) {
            return !BotChatAdapter.this.conversations.isEmpty() && BotChatAdapter.this.conversations.get(position).getAudioPlayState() == BotMediaManager.PlaybackState.PAUSED && !MediaPlayerComponent.getInstance().isPlaying();
        }

        /**
         * Reads the file's duration through MediaMetadataRetriever key 9 (METADATA_KEY_DURATION)
         * and shows it formatted. A missing or unreadable file, or a null duration (parsed as ""
         * and rejected), is logged and leaves the label unchanged.
         */
        private void loadDuration() {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(this.audioPath);
                String duration = retriever.extractMetadata(9);
                this.elapsedTime.setText(TimeFormatter.formatDuration(Long.parseLong(duration == null ? "" : duration)));
            } catch (Exception e) {
                AppLogger.log(Log.ERROR, "BotChatAdapter", "BUBBLE EXCEPTION : " + e.getMessage());
            } finally {
                try {
                    // Release runs in finally so the retriever's native resources are freed on
                    // failure too.
                    retriever.release();
                } catch (Exception e) {
                    AppLogger.log(Log.ERROR, "BotChatAdapter", "BUBBLE EXCEPTION : " + e.getMessage());
                }
            }
        }

        /**
         * Posts the loop at once on a fresh main-looper handler.
         */
        private void startProgressUpdates() {
            this.handler = new Handler(Looper.getMainLooper());
            this.handler.post(this.progressRunnable);
        }

        /**
         * Shows the player's current position only while this row is playing or paused. Otherwise,
         * or if the player throws, the row is reset to its start state.
         */
        private void updateElapsedTime(int position) {
            try {
                if (!isPlayingAt(position) && !isPausedAt(position)) {
                    resetPlayer();
                } else {
                    String elapsedTime = TimeFormatter.formatDuration(MediaPlayerComponent.getInstance().getCurrentPosition());
                    this.elapsedTime.setText(elapsedTime);
                }
            } catch (Exception e) {
                resetPlayer();
            }
        }

        /**
         * Percentage for the bar: 45,000 ms of 180,000 ms gives 25, and a zero or negative
         * duration gives 0. currentPos * 100 is int arithmetic and stays in range up to 21,474,836
         * ms of position.
         */
        private void updateProgress() {
            int duration = MediaPlayerComponent.getInstance().getDuration();
            int currentPos = MediaPlayerComponent.getInstance().getCurrentPosition();
            int progressPercent = duration > 0 ? (currentPos * 100) / duration : 0;
            this.progressBar.setProgress(progressPercent);
        }

        @Override
        public boolean onLongClick(View v) {
            // The position comes from the caption view's tag.
            int position = ((Integer) v.getTag()).intValue();
            if (!((ScrBotChatConversation) BotChatAdapter.this.context).canShowBubbleMenu(this.audioText.getText().toString())) {
                return true;
            }
            BotChatAdapter.this.resetFlags();
            showBubbleMenu(this, position);
            return true;
        }

        /**
         * Same menu setup as BotViewHolder.showBubbleMenu, anchored to the audio caption.
         */
        private void showBubbleMenu(View.OnLongClickListener longClickListener, final int position) {
            this.popupMenu = new PopupMenu(BotChatAdapter.this.context, this.audioText);
            this.popupMenu.getMenuInflater().inflate(R.menu.popup_bubble_menu, this.popupMenu.getMenu());
            if (BotChatAdapter.this.conversations != null && position < BotChatAdapter.this.conversations.size()) {
                if (BotChatAdapter.this.conversations.get(position).getBubbleTranslation() != null || !BotController.getInstance().isTranslationEnabled()) {
                    this.popupMenu.getMenu().removeItem(R.id.iTranslate);
                }
                setupTextSelection(longClickListener);
                this.popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.iDictionary:
                                ArrayList<Object> args = new ArrayList<>();
                                args.add(AudioViewHolder.this.selectedText);
                                args.add(Integer.valueOf(position));
                                ServiceInvoker.invokeService(1, 141, args);
                                BotChatAdapter.this.longPressed = true;
                                BotChatAdapter.this.logBubbleTap("bubble_tapped_for_meaning", FirebaseStorylineController.EVENT_BUBBLE_TAP_MEANING, AudioViewHolder.this.selectedText);
                                break;
                            case R.id.iTTS:
                                String text = AudioViewHolder.this.audioText.getText().toString();
                                ((ScrBotChatConversation) BotChatAdapter.this.context).speakText(text);
                                BotChatAdapter.this.notifyItemChanged(position);
                                BotChatAdapter.this.logBubbleTap("bubble_tapped_for_speak", FirebaseStorylineController.EVENT_BUBBLE_TAP_SPEAK, text);
                                break;
                            case R.id.iTranslate:
                                BotChatConversation conversation = BotChatAdapter.this.conversations.get(position);
                                BotChatAdapter.this.requestTranslation(conversation, position);
                                BotChatAdapter.this.logBubbleTap("bubble_tapped_for_translate", FirebaseStorylineController.EVENT_BUBBLE_TAP_TRANSLATE, conversation.getText());
                                break;
                        }
                        return true;
                    }
                });
                this.popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                    @Override
                    public void onDismiss(PopupMenu menu) {
                        if (BotChatAdapter.this.tapped && !BotChatAdapter.this.longPressed) {
                            BotChatAdapter.this.notifyItemChanged(position);
                            BotChatAdapter.this.resetFlags();
                            return;
                        }
                        BotChatAdapter.this.resetFlags();
                    }
                });
                return;
            }
        }

        /**
         * Same selection flow as BotViewHolder.setupTextSelection, on the audio caption.
         */
        private void setupTextSelection(final View.OnLongClickListener longClickListener) {
            if (Build.VERSION.SDK_INT >= 23) {
                AppLogger.log(Log.DEBUG, "BotChatAdapter", "API LEVEL >= 23");
                this.audioText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        menu.clear();
                        return true;
                    }

                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        menu.clear();
                        return true;
                    }

                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                        return false;
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                    }
                });
            } else {
                AppLogger.log(Log.DEBUG, "BotChatAdapter", "API LEVEL <= 23");
                this.audioText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                        return false;
                    }

                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        return false;
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                    }

                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        return false;
                    }
                });
            }
            this.audioText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            int startSelection = AudioViewHolder.this.audioText.getSelectionStart();
                            int endSelection = AudioViewHolder.this.audioText.getSelectionEnd();
                            if (endSelection - startSelection <= 0) {
                                AudioViewHolder.this.audioText.setOnLongClickListener(longClickListener);
                                return;
                            }
                            AudioViewHolder.this.selectedText = AudioViewHolder.this.audioText.getText().toString().substring(startSelection, endSelection);
                            int spaceIndex = AudioViewHolder.this.selectedText.indexOf(" ");
                            if (spaceIndex != -1) {
                                // First-word trim: "play now" at 0..8 gives spaceIndex 4 and end 8
                                // - (8 - 4) = 4, so the word is "play".
                                endSelection -= AudioViewHolder.this.selectedText.length() - spaceIndex;
                                AudioViewHolder.this.selectedText = AudioViewHolder.this.audioText.getText().toString().substring(startSelection, endSelection);
                            }
                            AudioViewHolder.this.selectedText = AudioViewHolder.this.selectedText.replaceAll("[\\uD83C\\uDF00-\\uD83D\\uDDFF]|[\\uD83D\\uDE00-\\uD83D\\uDE4F]|[\\uD83D\\uDE80-\\uD83D\\uDEFF]|[\\u2600-\\u26FF]|[\\u2700-\\u27BF]|[\\s]|[\\n]", "");
                            if (StringUtils.isNullOrEmpty(AudioViewHolder.this.selectedText.trim())) {
                                AudioViewHolder.this.popupMenu.getMenu().removeItem(R.id.iDictionary);
                                AudioViewHolder.this.audioText.setOnLongClickListener(longClickListener);
                                AudioViewHolder.this.popupMenu.show();
                                BotChatAdapter.this.tapped = true;
                                BotChatAdapter.this.logBubbleTap("bubble_tapped", FirebaseStorylineController.EVENT_BUBBLE_TAPPED, AudioViewHolder.this.selectedText);
                                return;
                            } else if (BotChatAdapter.this.openLink(AudioViewHolder.this.selectedText)) {
                                return;
                            } else {
                                AudioViewHolder.this.audioText.setOnLongClickListener(longClickListener);
                                new TextHighlighter((ScrBotChatConversation) BotChatAdapter.this.context).highlightSelection(AudioViewHolder.this.audioText, startSelection, endSelection);
                                String value = String.format(BotChatAdapter.this.context.getString(R.string.menu_dictionary), AudioViewHolder.this.selectedText);
                                AudioViewHolder.this.popupMenu.getMenu().getItem(0).setTitle(value);
                                if (!TranslationController.getInstance().isWordLongEnough(AudioViewHolder.this.selectedText.trim())) {
                                    AudioViewHolder.this.popupMenu.getMenu().removeItem(R.id.iDictionary);
                                }
                                AudioViewHolder.this.popupMenu.show();
                                BotChatAdapter.this.tapped = true;
                                BotChatAdapter.this.logBubbleTap("bubble_tapped", FirebaseStorylineController.EVENT_BUBBLE_TAPPED, AudioViewHolder.this.selectedText);
                            }
                        }
                    });
                    return false;
                }
            });
            this.audioText.performLongClick();
        }

        /**
         * Loading label shown while the controller holds a bubble at this position.
         */
        private void showTranslationLoading() {
            this.captionView.setVisibility(View.GONE);
            this.dividerView.setVisibility(View.VISIBLE);
            this.translatedToView.setVisibility(View.VISIBLE);
            this.translatedToView.setText("Loading...");
        }

        /**
         * Same rendering as the bot holder: HTML caption, optional fonts/<type>.ttf, and the
         * description label.
         */
        private void showTranslation(BubbleTranslation translation) {
            this.captionView.setVisibility(View.VISIBLE);
            this.dividerView.setVisibility(View.VISIBLE);
            this.translatedToView.setVisibility(View.VISIBLE);
            String caption = translation.getTranslatedText();
            this.captionView.setText(Html.fromHtml(caption));
            if (StringUtils.isNotBlank(translation.getFontType())) {
                this.captionView.setTypeface(FontLoader.getTypeface(BotChatAdapter.this.context.getAssets(), "fonts/" + translation.getFontType() + ".ttf"));
            }
            this.translatedToView.setText(translation.getTranslationDescription());
        }

        private void hideTranslation() {
            this.captionView.setVisibility(View.GONE);
            this.dividerView.setVisibility(View.GONE);
            this.translatedToView.setVisibility(View.GONE);
        }
    }

    /**
     * Right-side user text bubble. Its colours and praise banner are set on each bind from the
     * answer score, and it has the same word menu as bot text.
     */
    private class UserViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener {
        String selectedText;
        TextView messageText = null;
        LinearLayout conversationLayout = null;
        TextView translatedToView = null;
        TextView captionView = null;
        View dividerView = null;
        /**
         * Praise banner, shown only for answers scoring exactly THUMBS_UP_SCORE.
         */
        LinearLayout praiseLayout = null;
        PopupMenu popupMenu;

        private UserViewHolder(View view) {
            super(view);
            this.messageText = (TextView) view.findViewById(R.id.tvUserMessage);
            this.praiseLayout = (LinearLayout) view.findViewById(R.id.llPraise);
            this.conversationLayout = (LinearLayout) view.findViewById(R.id.llConversation);
            this.messageText.setMaxWidth((int) BotChatAdapter.this.context.getResources().getDimension(R.dimen.bot_conv_bubble_text_max_width));
            this.messageText.setOnLongClickListener(this);
            this.messageText.setTextIsSelectable(true);
            this.messageText.setTextSize(1, BotChatAdapter.this.fontSize);
            // Caption width is capped like the message so both wrap at the same width.
            this.captionView = (TextView) view.findViewById(R.id.tvCaption);
            this.captionView.setMaxWidth((int) BotChatAdapter.this.context.getResources().getDimension(R.dimen.bot_conv_bubble_text_max_width));
            this.translatedToView = (TextView) view.findViewById(R.id.tvTranslatedTo);
            this.dividerView = view.findViewById(R.id.vBotBubbleDivider);
            Typeface typeface = BotController.getInstance().getBotTypeface(view.getContext());
            if (typeface != null) {
                this.messageText.setTypeface(typeface);
                this.captionView.setTypeface(typeface);
                this.translatedToView.setTypeface(typeface);
            }
            this.messageText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view2) {
                    UserViewHolder.this.messageText.performLongClick();
                }
            });
            this.messageText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view2, boolean hasFocus) {
                    if (hasFocus) {
                        UserViewHolder.this.messageText.performClick();
                    }
                }
            });
        }

        @Override
        public boolean onLongClick(View v) {
            int position = ((Integer) v.getTag()).intValue();
            if (!((ScrBotChatConversation) BotChatAdapter.this.context).canShowBubbleMenu(this.messageText.getText().toString())) {
                return true;
            }
            BotChatAdapter.this.resetFlags();
            showBubbleMenu(this, position);
            return true;
        }

        /**
         * Also switches the divider and label to the correct-answer colours, because the bind
         * branch that calls it sets no colours of its own.
         */
        public void showPraise() {
            this.praiseLayout.setVisibility(View.VISIBLE);
            this.dividerView.setBackgroundColor(BotChatAdapter.this.context.getResources().getColor(R.color.correct_bubble_divider_color));
            this.translatedToView.setTextColor(BotChatAdapter.this.context.getResources().getColor(R.color.correct_bubble_translated_to_string_color));
        }

        /**
         * Resets only the divider to the default colour; the score branch in onBindViewHolder sets
         * the label colour.
         */
        public void hidePraise() {
            this.praiseLayout.setVisibility(View.GONE);
            this.dividerView.setBackgroundColor(BotChatAdapter.this.context.getResources().getColor(R.color.default_list_divider));
        }

        /**
         * Same menu setup as BotViewHolder.showBubbleMenu, anchored to the user message.
         */
        private void showBubbleMenu(View.OnLongClickListener longClickListener, final int position) {
            this.popupMenu = new PopupMenu(BotChatAdapter.this.context, this.messageText);
            this.popupMenu.getMenuInflater().inflate(R.menu.popup_bubble_menu, this.popupMenu.getMenu());
            if (BotChatAdapter.this.conversations != null && position < BotChatAdapter.this.conversations.size()) {
                if (BotChatAdapter.this.conversations.get(position).getBubbleTranslation() != null || !BotController.getInstance().isTranslationEnabled()) {
                    this.popupMenu.getMenu().removeItem(R.id.iTranslate);
                }
                setupTextSelection(longClickListener);
                this.popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.iDictionary:
                                ArrayList<Object> args = new ArrayList<>();
                                args.add(UserViewHolder.this.selectedText);
                                args.add(Integer.valueOf(position));
                                ServiceInvoker.invokeService(1, 141, args);
                                BotChatAdapter.this.longPressed = true;
                                BotChatAdapter.this.logBubbleTap("bubble_tapped_for_meaning", FirebaseStorylineController.EVENT_BUBBLE_TAP_MEANING, UserViewHolder.this.selectedText);
                                break;
                            case R.id.iTTS:
                                String text = UserViewHolder.this.messageText.getText().toString();
                                ((ScrBotChatConversation) BotChatAdapter.this.context).speakText(text);
                                BotChatAdapter.this.notifyItemChanged(position);
                                BotChatAdapter.this.logBubbleTap("bubble_tapped_for_speak", FirebaseStorylineController.EVENT_BUBBLE_TAP_SPEAK, text);
                                break;
                            case R.id.iTranslate:
                                BotChatConversation conversation = BotChatAdapter.this.conversations.get(position);
                                BotChatAdapter.this.requestTranslation(conversation, position);
                                BotChatAdapter.this.logBubbleTap("bubble_tapped_for_translate", FirebaseStorylineController.EVENT_BUBBLE_TAP_TRANSLATE, conversation.getText());
                                break;
                        }
                        return true;
                    }
                });
                this.popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                    @Override
                    public void onDismiss(PopupMenu menu) {
                        if (BotChatAdapter.this.tapped && !BotChatAdapter.this.longPressed) {
                            BotChatAdapter.this.notifyItemChanged(position);
                            BotChatAdapter.this.resetFlags();
                            return;
                        }
                        BotChatAdapter.this.resetFlags();
                    }
                });
                return;
            }
        }

        /**
         * Same selection flow as the bot holder, on the user message.
         */
        private void setupTextSelection(final View.OnLongClickListener longClickListener) {
            if (Build.VERSION.SDK_INT >= 23) {
                AppLogger.log(Log.DEBUG, "BotChatAdapter", "API LEVEL >= 23");
                this.messageText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        menu.clear();
                        return true;
                    }

                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        menu.clear();
                        return true;
                    }

                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                        return false;
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                    }
                });
            } else {
                AppLogger.log(Log.DEBUG, "BotChatAdapter", "API LEVEL <= 23");
                this.messageText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                        return false;
                    }

                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        return false;
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                    }

                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        return false;
                    }
                });
            }
            this.messageText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            int startSelection = UserViewHolder.this.messageText.getSelectionStart();
                            int endSelection = UserViewHolder.this.messageText.getSelectionEnd();
                            if (endSelection - startSelection <= 0) {
                                UserViewHolder.this.messageText.setOnLongClickListener(longClickListener);
                                return;
                            }
                            UserViewHolder.this.selectedText = UserViewHolder.this.messageText.getText().toString().substring(startSelection, endSelection);
                            int spaceIndex = UserViewHolder.this.selectedText.indexOf(" ");
                            if (spaceIndex != -1) {
                                endSelection -= UserViewHolder.this.selectedText.length() - spaceIndex;
                                UserViewHolder.this.selectedText = UserViewHolder.this.messageText.getText().toString().substring(startSelection, endSelection);
                            }
                            UserViewHolder.this.selectedText = UserViewHolder.this.selectedText.replaceAll("[\\uD83C\\uDF00-\\uD83D\\uDDFF]|[\\uD83D\\uDE00-\\uD83D\\uDE4F]|[\\uD83D\\uDE80-\\uD83D\\uDEFF]|[\\u2600-\\u26FF]|[\\u2700-\\u27BF]|[\\s]|[\\n]", "");
                            if (StringUtils.isNullOrEmpty(UserViewHolder.this.selectedText.trim())) {
                                UserViewHolder.this.popupMenu.getMenu().removeItem(R.id.iDictionary);
                                UserViewHolder.this.messageText.setOnLongClickListener(longClickListener);
                                UserViewHolder.this.popupMenu.show();
                                BotChatAdapter.this.tapped = true;
                                BotChatAdapter.this.logBubbleTap("bubble_tapped", FirebaseStorylineController.EVENT_BUBBLE_TAPPED, UserViewHolder.this.selectedText);
                                return;
                            } else if (BotChatAdapter.this.openLink(UserViewHolder.this.selectedText)) {
                                return;
                            } else {
                                UserViewHolder.this.messageText.setOnLongClickListener(longClickListener);
                                new TextHighlighter((ScrBotChatConversation) BotChatAdapter.this.context).highlightSelection(UserViewHolder.this.messageText, startSelection, endSelection);
                                String value = String.format(BotChatAdapter.this.context.getString(R.string.menu_dictionary), UserViewHolder.this.selectedText);
                                UserViewHolder.this.popupMenu.getMenu().getItem(0).setTitle(value);
                                if (!TranslationController.getInstance().isWordLongEnough(UserViewHolder.this.selectedText.trim())) {
                                    UserViewHolder.this.popupMenu.getMenu().removeItem(R.id.iDictionary);
                                }
                                UserViewHolder.this.popupMenu.show();
                                BotChatAdapter.this.tapped = true;
                                BotChatAdapter.this.logBubbleTap("bubble_tapped", FirebaseStorylineController.EVENT_BUBBLE_TAPPED, UserViewHolder.this.selectedText);
                            }
                        }
                    });
                    return false;
                }
            });
            this.messageText.performLongClick();
        }

        /**
         * Loading label for the user bubble's translation row.
         */
        private void showUserLoading() {
            this.captionView.setVisibility(View.GONE);
            this.dividerView.setVisibility(View.VISIBLE);
            this.translatedToView.setVisibility(View.VISIBLE);
            this.translatedToView.setText("Loading...");
        }

        /**
         * Same rendering as the bot holder's showTranslation.
         */
        private void showTranslation(BubbleTranslation translation) {
            this.captionView.setVisibility(View.VISIBLE);
            this.dividerView.setVisibility(View.VISIBLE);
            this.translatedToView.setVisibility(View.VISIBLE);
            translation.getTranslationCode();
            String caption = translation.getTranslatedText();
            this.captionView.setText(Html.fromHtml(caption));
            if (StringUtils.isNotBlank(translation.getFontType())) {
                this.captionView.setTypeface(FontLoader.getTypeface(BotChatAdapter.this.context.getAssets(), "fonts/" + translation.getFontType() + ".ttf"));
            }
            this.translatedToView.setText(translation.getTranslationDescription());
        }

        private void hideUserTranslation() {
            this.captionView.setVisibility(View.GONE);
            this.dividerView.setVisibility(View.GONE);
            this.translatedToView.setVisibility(View.GONE);
        }
    }

    /**
     * Stops the row the shared manager marks as current: its entry becomes STOPPED, the manager is
     * reset, and the row is rebound, so bindAudio shows the play icon and the full duration. An
     * index below 0 does nothing.
     */
    public void stopAudio() {
        int audioIndex = BotMediaManager.getInstance().getCurrentIndex();
        if (audioIndex >= 0) {
            this.conversations.get(audioIndex).setAudioPlayState(BotMediaManager.PlaybackState.STOPPED);
            BotMediaManager.getInstance().reset();
            notifyItemChanged(audioIndex);
        }
    }

    /**
     * Bot GIF bubble. It plays the downloaded file through GifDrawable, stops after four completed
     * loops and shows a play button, and taps open the full-screen preview.
     */
    public class GifViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener {
        RelativeLayout bubbleLayout;
        ImageView retryButton;
        ImageView playButton;
        String selectedText;
        LinearLayout conversationLayout = null;
        TextView loadingText = null;
        GifDrawable gifDrawable = null;
        GifImageView gifThumbnail = null;
        TextView imageText = null;
        TextView captionView = null;
        TextView translatedToView = null;
        View dividerView = null;
        PopupMenu popupMenu;
        /**
         * Counts completed animation loops since the last stop, not frames.
         */
        int frameCount = 0;

        private GifViewHolder(View view) {
            super(view);
            this.conversationLayout = (LinearLayout) view.findViewById(R.id.llConversation);
            this.bubbleLayout = (RelativeLayout) view.findViewById(R.id.rlBubble);
            this.bubbleLayout.setBackgroundResource(R.drawable.chat_imagebubble_normal_left);
            this.gifThumbnail = (GifImageView) view.findViewById(R.id.ivGifThumbnail);
            this.retryButton = (ImageView) view.findViewById(R.id.ivImageRetry);
            this.playButton = (ImageView) view.findViewById(R.id.ivGifPlay);
            // The listener starts null; onBindViewHolder sets it once the file is complete.
            this.playButton.setOnClickListener(null);
            this.loadingText = (TextView) view.findViewById(R.id.tvImageLoading);
            this.imageText = (TextView) view.findViewById(R.id.tvImageText);
            // Starts hidden; onBindViewHolder shows it when the entry has text.
            this.imageText.setVisibility(View.GONE);
            this.imageText.setTextIsSelectable(true);
            this.imageText.setTextSize(1, BotChatAdapter.this.fontSize);
            this.imageText.setOnLongClickListener(this);
            this.captionView = (TextView) view.findViewById(R.id.tvCaption);
            this.translatedToView = (TextView) view.findViewById(R.id.tvTranslatedTo);
            this.dividerView = view.findViewById(R.id.vBotBubbleDivider);
            Typeface typeface = BotController.getInstance().getBotTypeface(view.getContext());
            if (typeface != null) {
                this.imageText.setTypeface(typeface);
                this.captionView.setTypeface(typeface);
                this.translatedToView.setTypeface(typeface);
            }
            this.imageText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view2) {
                    GifViewHolder.this.imageText.performLongClick();
                }
            });
            this.imageText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view2, boolean hasFocus) {
                    if (hasFocus) {
                        GifViewHolder.this.imageText.performClick();
                    }
                }
            });
        }

        /**
         * Builds a new GifDrawable from the local path, shows it, recycles the drawable it
         * replaced and starts the new one. A decoding error is logged and leaves the view as it
         * was.
         */
        public void loadGif(String gifUrl) {
            try {
                GifDrawable previous = this.gifDrawable;
                GifDrawable drawable = this.gifDrawable = new GifDrawable(gifUrl);
                this.gifThumbnail.setImageDrawable(drawable);
                // Recycled only after the view holds the new drawable, so the view never draws a
                // recycled one.
                if (previous != null && previous != drawable) {
                    previous.recycle();
                }
                startGif();
                // stop after a few loops and show the play button again
                this.gifDrawable.addAnimationListener(new AnimationListener() {
                    @Override
                    public void onAnimationCompleted(int loopNumber) {
                        // Four completions stop the animation: the count goes 1, 2, 3, and at 4
                        // stopGif runs, which also resets the count to 0.
                        GifViewHolder.this.frameCount++;
                        if (GifViewHolder.this.frameCount >= 4) {
                            GifViewHolder.this.stopGif();
                        }
                    }
                });
            } catch (Exception e) {
                AppLogger.log(Log.ERROR, "BotChatAdapter", "GIF ERROR");
            }
        }

        /**
         * Stops the animation and brings the play button back; tapping that button opens the
         * preview rather than restarting the animation here.
         */
        private void stopGif() {
            this.playButton.setVisibility(View.VISIBLE);
            this.gifDrawable.stop();
            this.frameCount = 0;
        }

        /**
         * Hides the play button while the animation runs.
         */
        private void startGif() {
            this.playButton.setVisibility(View.INVISIBLE);
            this.gifDrawable.start();
        }

        @Override
        public boolean onLongClick(View v) {
            // The position comes from the caption's tag.
            int position = ((Integer) v.getTag()).intValue();
            if (!((ScrBotChatConversation) BotChatAdapter.this.context).canShowBubbleMenu(this.imageText.getText().toString())) {
                return true;
            }
            BotChatAdapter.this.resetFlags();
            showBubbleMenu(this, position);
            return true;
        }

        /**
         * Same menu setup as BotViewHolder.showBubbleMenu, anchored to the GIF caption.
         */
        private void showBubbleMenu(View.OnLongClickListener longClickListener, final int position) {
            this.popupMenu = new PopupMenu(BotChatAdapter.this.context, this.imageText);
            this.popupMenu.getMenuInflater().inflate(R.menu.popup_bubble_menu, this.popupMenu.getMenu());
            if (BotChatAdapter.this.conversations != null && position < BotChatAdapter.this.conversations.size()) {
                if (BotChatAdapter.this.conversations.get(position).getBubbleTranslation() != null || !BotController.getInstance().isTranslationEnabled()) {
                    this.popupMenu.getMenu().removeItem(R.id.iTranslate);
                }
                setupTextSelection(longClickListener);
                this.popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.iDictionary:
                                ArrayList<Object> args = new ArrayList<>();
                                args.add(GifViewHolder.this.selectedText);
                                args.add(Integer.valueOf(position));
                                ServiceInvoker.invokeService(1, 141, args);
                                BotChatAdapter.this.longPressed = true;
                                BotChatAdapter.this.logBubbleTap("bubble_tapped_for_meaning", FirebaseStorylineController.EVENT_BUBBLE_TAP_MEANING, GifViewHolder.this.selectedText);
                                break;
                            case R.id.iTTS:
                                String text = GifViewHolder.this.imageText.getText().toString();
                                ((ScrBotChatConversation) BotChatAdapter.this.context).speakText(text);
                                BotChatAdapter.this.notifyItemChanged(position);
                                BotChatAdapter.this.logBubbleTap("bubble_tapped_for_speak", FirebaseStorylineController.EVENT_BUBBLE_TAP_SPEAK, text);
                                break;
                            case R.id.iTranslate:
                                BotChatConversation conversation = BotChatAdapter.this.conversations.get(position);
                                BotChatAdapter.this.requestTranslation(conversation, position);
                                BotChatAdapter.this.logBubbleTap("bubble_tapped_for_translate", FirebaseStorylineController.EVENT_BUBBLE_TAP_TRANSLATE, conversation.getText());
                                break;
                        }
                        return true;
                    }
                });
                this.popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                    @Override
                    public void onDismiss(PopupMenu menu) {
                        if (BotChatAdapter.this.tapped && !BotChatAdapter.this.longPressed) {
                            BotChatAdapter.this.notifyItemChanged(position);
                            BotChatAdapter.this.resetFlags();
                            return;
                        }
                        BotChatAdapter.this.resetFlags();
                    }
                });
                return;
            }
        }

        /**
         * Same selection flow as the bot holder, on the GIF caption.
         */
        private void setupTextSelection(final View.OnLongClickListener longClickListener) {
            if (Build.VERSION.SDK_INT >= 23) {
                AppLogger.log(Log.DEBUG, "BotChatAdapter", "API LEVEL >= 23");
                this.imageText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        menu.clear();
                        return true;
                    }

                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        menu.clear();
                        return true;
                    }

                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                        return false;
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                    }
                });
            } else {
                AppLogger.log(Log.DEBUG, "BotChatAdapter", "API LEVEL <= 23");
                this.imageText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                        return false;
                    }

                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        return false;
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                    }

                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        return false;
                    }
                });
            }
            this.imageText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            int startSelection = GifViewHolder.this.imageText.getSelectionStart();
                            int endSelection = GifViewHolder.this.imageText.getSelectionEnd();
                            if (endSelection - startSelection <= 0) {
                                GifViewHolder.this.imageText.setOnLongClickListener(longClickListener);
                                return;
                            }
                            GifViewHolder.this.selectedText = GifViewHolder.this.imageText.getText().toString().substring(startSelection, endSelection);
                            int spaceIndex = GifViewHolder.this.selectedText.indexOf(" ");
                            if (spaceIndex != -1) {
                                endSelection -= GifViewHolder.this.selectedText.length() - spaceIndex;
                                GifViewHolder.this.selectedText = GifViewHolder.this.imageText.getText().toString().substring(startSelection, endSelection);
                            }
                            GifViewHolder.this.selectedText = GifViewHolder.this.selectedText.replaceAll("[\\uD83C\\uDF00-\\uD83D\\uDDFF]|[\\uD83D\\uDE00-\\uD83D\\uDE4F]|[\\uD83D\\uDE80-\\uD83D\\uDEFF]|[\\u2600-\\u26FF]|[\\u2700-\\u27BF]|[\\s]|[\\n]", "");
                            if (StringUtils.isNullOrEmpty(GifViewHolder.this.selectedText.trim())) {
                                GifViewHolder.this.popupMenu.getMenu().removeItem(R.id.iDictionary);
                                GifViewHolder.this.imageText.setOnLongClickListener(longClickListener);
                                GifViewHolder.this.popupMenu.show();
                                BotChatAdapter.this.tapped = true;
                                BotChatAdapter.this.logBubbleTap("bubble_tapped", FirebaseStorylineController.EVENT_BUBBLE_TAPPED, GifViewHolder.this.selectedText);
                                return;
                            } else if (BotChatAdapter.this.openLink(GifViewHolder.this.selectedText)) {
                                return;
                            } else {
                                GifViewHolder.this.imageText.setOnLongClickListener(longClickListener);
                                new TextHighlighter((ScrBotChatConversation) BotChatAdapter.this.context).highlightSelection(GifViewHolder.this.imageText, startSelection, endSelection);
                                String value = String.format(BotChatAdapter.this.context.getString(R.string.menu_dictionary), GifViewHolder.this.selectedText);
                                GifViewHolder.this.popupMenu.getMenu().getItem(0).setTitle(value);
                                if (!TranslationController.getInstance().isWordLongEnough(GifViewHolder.this.selectedText.trim())) {
                                    GifViewHolder.this.popupMenu.getMenu().removeItem(R.id.iDictionary);
                                }
                                GifViewHolder.this.popupMenu.show();
                                BotChatAdapter.this.tapped = true;
                                BotChatAdapter.this.logBubbleTap("bubble_tapped", FirebaseStorylineController.EVENT_BUBBLE_TAPPED, GifViewHolder.this.selectedText);
                            }
                        }
                    });
                    return false;
                }
            });
            this.imageText.performLongClick();
        }

        /**
         * Loading label shown while the controller holds a bubble at this position.
         */
        private void showGifLoading() {
            this.captionView.setVisibility(View.GONE);
            this.dividerView.setVisibility(View.VISIBLE);
            this.translatedToView.setVisibility(View.VISIBLE);
            this.translatedToView.setText("Loading...");
        }

        /**
         * Same rendering as the bot holder's showTranslation.
         */
        private void showTranslation(BubbleTranslation translation) {
            this.captionView.setVisibility(View.VISIBLE);
            this.dividerView.setVisibility(View.VISIBLE);
            this.translatedToView.setVisibility(View.VISIBLE);
            String caption = translation.getTranslatedText();
            this.captionView.setText(Html.fromHtml(caption));
            if (StringUtils.isNotBlank(translation.getFontType())) {
                this.captionView.setTypeface(FontLoader.getTypeface(BotChatAdapter.this.context.getAssets(), "fonts/" + translation.getFontType() + ".ttf"));
            }
            this.translatedToView.setText(translation.getTranslationDescription());
        }

        private void hideTranslation() {
            this.captionView.setVisibility(View.GONE);
            this.dividerView.setVisibility(View.GONE);
            this.translatedToView.setVisibility(View.GONE);
        }
    }

    /**
     * Bot image bubble: a rounded thumbnail that opens the preview once the file is complete, a
     * retry button and loading label for the download states, and an optional selectable caption.
     */
    private class ImageViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener {
        String selectedText;
        LinearLayout conversationLayout = null;
        RelativeLayout bubbleLayout = null;
        RoundedImageView imageThumbnail = null;
        TextView loadingText = null;
        TextView imageText = null;
        ImageView retryButton = null;
        TextView captionView = null;
        TextView translatedToView = null;
        View dividerView = null;
        PopupMenu popupMenu;

        private ImageViewHolder(View view) {
            super(view);
            this.conversationLayout = (LinearLayout) view.findViewById(R.id.llConversation);
            this.bubbleLayout = (RelativeLayout) view.findViewById(R.id.rlBubble);
            // The left background is set once here, and binding never changes it.
            this.bubbleLayout.setBackgroundResource(R.drawable.chat_imagebubble_normal_left);
            this.imageThumbnail = (RoundedImageView) view.findViewById(R.id.ivImageThumbnail);
            this.retryButton = (ImageView) view.findViewById(R.id.ivImageRetry);
            this.loadingText = (TextView) view.findViewById(R.id.tvImageLoading);
            this.imageText = (TextView) view.findViewById(R.id.tvImageText);
            this.imageText.setTextIsSelectable(true);
            this.imageText.setTextSize(1, BotChatAdapter.this.fontSize);
            this.imageText.setOnLongClickListener(this);
            this.captionView = (TextView) view.findViewById(R.id.tvCaption);
            this.translatedToView = (TextView) view.findViewById(R.id.tvTranslatedTo);
            this.dividerView = view.findViewById(R.id.vBotBubbleDivider);
            Typeface typeface = BotController.getInstance().getBotTypeface(view.getContext());
            if (typeface != null) {
                this.imageText.setTypeface(typeface);
                this.captionView.setTypeface(typeface);
                this.translatedToView.setTypeface(typeface);
            }
            this.imageText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view2) {
                    ImageViewHolder.this.imageText.performLongClick();
                }
            });
            this.imageText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view2, boolean hasFocus) {
                    if (hasFocus) {
                        ImageViewHolder.this.imageText.performClick();
                    }
                }
            });
        }

        @Override
        public boolean onLongClick(View v) {
            // The position comes from the caption's tag.
            int position = ((Integer) v.getTag()).intValue();
            if (!((ScrBotChatConversation) BotChatAdapter.this.context).canShowBubbleMenu(this.imageText.getText().toString())) {
                return true;
            }
            BotChatAdapter.this.resetFlags();
            showBubbleMenu(this, position);
            return true;
        }

        /**
         * Same menu setup as BotViewHolder.showBubbleMenu, anchored to the image caption.
         */
        private void showBubbleMenu(View.OnLongClickListener longClickListener, final int position) {
            this.popupMenu = new PopupMenu(BotChatAdapter.this.context, this.imageText);
            this.popupMenu.getMenuInflater().inflate(R.menu.popup_bubble_menu, this.popupMenu.getMenu());
            if (BotChatAdapter.this.conversations != null && position < BotChatAdapter.this.conversations.size()) {
                if (BotChatAdapter.this.conversations.get(position).getBubbleTranslation() != null || !BotController.getInstance().isTranslationEnabled()) {
                    this.popupMenu.getMenu().removeItem(R.id.iTranslate);
                }
                setupTextSelection(longClickListener);
                this.popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.iDictionary:
                                ArrayList<Object> args = new ArrayList<>();
                                args.add(ImageViewHolder.this.selectedText);
                                args.add(Integer.valueOf(position));
                                ServiceInvoker.invokeService(1, 141, args);
                                BotChatAdapter.this.longPressed = true;
                                BotChatAdapter.this.logBubbleTap("bubble_tapped_for_meaning", FirebaseStorylineController.EVENT_BUBBLE_TAP_MEANING, ImageViewHolder.this.selectedText);
                                break;
                            case R.id.iTTS:
                                String text = ImageViewHolder.this.imageText.getText().toString();
                                ((ScrBotChatConversation) BotChatAdapter.this.context).speakText(text);
                                BotChatAdapter.this.notifyItemChanged(position);
                                BotChatAdapter.this.logBubbleTap("bubble_tapped_for_speak", FirebaseStorylineController.EVENT_BUBBLE_TAP_SPEAK, text);
                                break;
                            case R.id.iTranslate:
                                BotChatConversation conversation = BotChatAdapter.this.conversations.get(position);
                                BotChatAdapter.this.requestTranslation(conversation, position);
                                BotChatAdapter.this.logBubbleTap("bubble_tapped_for_translate", FirebaseStorylineController.EVENT_BUBBLE_TAP_TRANSLATE, conversation.getText());
                                break;
                        }
                        return true;
                    }
                });
                this.popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                    @Override
                    public void onDismiss(PopupMenu menu) {
                        if (BotChatAdapter.this.tapped && !BotChatAdapter.this.longPressed) {
                            BotChatAdapter.this.notifyItemChanged(position);
                            BotChatAdapter.this.resetFlags();
                            return;
                        }
                        BotChatAdapter.this.resetFlags();
                    }
                });
                return;
            }
        }

        /**
         * Same selection flow as the bot holder, on the image caption.
         */
        private void setupTextSelection(final View.OnLongClickListener longClickListener) {
            if (Build.VERSION.SDK_INT >= 23) {
                AppLogger.log(Log.DEBUG, "BotChatAdapter", "API LEVEL >= 23");
                this.imageText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        menu.clear();
                        return true;
                    }

                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        menu.clear();
                        return true;
                    }

                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                        return false;
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                    }
                });
            } else {
                AppLogger.log(Log.DEBUG, "BotChatAdapter", "API LEVEL <= 23");
                this.imageText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                        return false;
                    }

                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        return false;
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                    }

                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        return false;
                    }
                });
            }
            this.imageText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            int startSelection = ImageViewHolder.this.imageText.getSelectionStart();
                            int endSelection = ImageViewHolder.this.imageText.getSelectionEnd();
                            if (endSelection - startSelection <= 0) {
                                ImageViewHolder.this.imageText.setOnLongClickListener(longClickListener);
                                return;
                            }
                            ImageViewHolder.this.selectedText = ImageViewHolder.this.imageText.getText().toString().substring(startSelection, endSelection);
                            int spaceIndex = ImageViewHolder.this.selectedText.indexOf(" ");
                            if (spaceIndex != -1) {
                                endSelection -= ImageViewHolder.this.selectedText.length() - spaceIndex;
                                ImageViewHolder.this.selectedText = ImageViewHolder.this.imageText.getText().toString().substring(startSelection, endSelection);
                            }
                            ImageViewHolder.this.selectedText = ImageViewHolder.this.selectedText.replaceAll("[\\uD83C\\uDF00-\\uD83D\\uDDFF]|[\\uD83D\\uDE00-\\uD83D\\uDE4F]|[\\uD83D\\uDE80-\\uD83D\\uDEFF]|[\\u2600-\\u26FF]|[\\u2700-\\u27BF]|[\\s]|[\\n]", "");
                            if (StringUtils.isNullOrEmpty(ImageViewHolder.this.selectedText.trim())) {
                                ImageViewHolder.this.popupMenu.getMenu().removeItem(R.id.iDictionary);
                                ImageViewHolder.this.imageText.setOnLongClickListener(longClickListener);
                                ImageViewHolder.this.popupMenu.show();
                                BotChatAdapter.this.tapped = true;
                                BotChatAdapter.this.logBubbleTap("bubble_tapped", FirebaseStorylineController.EVENT_BUBBLE_TAPPED, ImageViewHolder.this.selectedText);
                                return;
                            } else if (BotChatAdapter.this.openLink(ImageViewHolder.this.selectedText)) {
                                return;
                            } else {
                                ImageViewHolder.this.imageText.setOnLongClickListener(longClickListener);
                                new TextHighlighter((ScrBotChatConversation) BotChatAdapter.this.context).highlightSelection(ImageViewHolder.this.imageText, startSelection, endSelection);
                                String value = String.format(BotChatAdapter.this.context.getString(R.string.menu_dictionary), ImageViewHolder.this.selectedText);
                                ImageViewHolder.this.popupMenu.getMenu().getItem(0).setTitle(value);
                                if (!TranslationController.getInstance().isWordLongEnough(ImageViewHolder.this.selectedText.trim())) {
                                    ImageViewHolder.this.popupMenu.getMenu().removeItem(R.id.iDictionary);
                                }
                                ImageViewHolder.this.popupMenu.show();
                                BotChatAdapter.this.tapped = true;
                                BotChatAdapter.this.logBubbleTap("bubble_tapped", FirebaseStorylineController.EVENT_BUBBLE_TAPPED, ImageViewHolder.this.selectedText);
                            }
                        }
                    });
                    return false;
                }
            });
            this.imageText.performLongClick();
        }

        /**
         * Loading label shown while the controller holds a bubble at this position.
         */
        private void showLoading() {
            this.captionView.setVisibility(View.GONE);
            this.dividerView.setVisibility(View.VISIBLE);
            this.translatedToView.setVisibility(View.VISIBLE);
            this.translatedToView.setText("Loading...");
        }

        private void showTranslation(BubbleTranslation translation) {
            this.captionView.setVisibility(View.VISIBLE);
            this.dividerView.setVisibility(View.VISIBLE);
            this.translatedToView.setVisibility(View.VISIBLE);
            String caption = translation.getTranslatedText();
            this.captionView.setText(Html.fromHtml(caption));
            if (StringUtils.isNotBlank(translation.getFontType())) {
                this.captionView.setTypeface(FontLoader.getTypeface(BotChatAdapter.this.context.getAssets(), "fonts/" + translation.getFontType() + ".ttf"));
            }
            this.translatedToView.setText(translation.getTranslationDescription());
        }

        private void hideTranslation() {
            this.captionView.setVisibility(View.GONE);
            this.dividerView.setVisibility(View.GONE);
            this.translatedToView.setVisibility(View.GONE);
        }
    }

    /**
     * Star rating row with a send button that stays dimmed and disabled until at least one star is
     * chosen. Sending reports the position and the whole-star count, then detaches the rating
     * listener.
     */
    public class RatingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, RatingBar.OnRatingBarChangeListener {
        Button sendButton;
        RatingBar ratingBar;

        private RatingViewHolder(View itemView) {
            super(itemView);
            this.sendButton = null;
            this.ratingBar = null;
            this.sendButton = (Button) itemView.findViewById(R.id.ivBotRatingSend);
            this.ratingBar = (RatingBar) itemView.findViewById(R.id.rbBotStar);
            // The holder listens to its own bar; onBindViewHolder re-attaches the listener after a
            // send.
            this.ratingBar.setOnRatingBarChangeListener(this);
            this.ratingBar.setRating(0.0f);
            this.sendButton.setOnClickListener(this);
            // The button is dimmed, hidden and disabled until the first rating change.
            this.sendButton.setAlpha(0.5f);
            this.sendButton.setVisibility(View.GONE);
            this.sendButton.setEnabled(false);
        }

        /**
         * A rating of 1 or more enables the send button. A user choice below 1 is pushed back to
         * 1, which calls this method again with fromUser false and enables the button, so the user
         * cannot send zero stars. The button is made visible on every change.
         */
        @Override
        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
            AppLogger.log(Log.ERROR, "BotChatAdapter", fromUser + " fromUser");
            if (rating >= 1.0f) {
                this.sendButton.setAlpha(1.0f);
                this.sendButton.setEnabled(true);
            } else {
                this.sendButton.setAlpha(0.5f);
                this.sendButton.setEnabled(false);
            }
            if (fromUser && rating < 1.0f) {
                ratingBar.setRating(1.0f);
            }
            this.sendButton.setVisibility(View.VISIBLE);
        }

        @Override
        public void onClick(View v) {
            int position = ((Integer) v.getTag()).intValue();
            // Truncated to whole stars, so 3.5 sends 3.
            int ratingValue = (int) this.ratingBar.getRating();
            // Detached so later touches do not change the button; a rebind attaches the listener
            // again.
            this.ratingBar.setOnRatingBarChangeListener(null);
            // Sends [position, stars] through the service invoker; the position is the send
            // button's tag from onBindViewHolder.
            ServiceInvoker.invokeService(16, 162, new ArrayList<>(Arrays.asList(new Integer[]{Integer.valueOf(position), Integer.valueOf(ratingValue)})));
        }
    }

    /**
     * Holds a command row's text; binding sets only the text.
     */
    public class CommandViewHolder extends RecyclerView.ViewHolder {
        LinearLayout commandLayout;
        TextView commandText;

        public CommandViewHolder(View itemView) {
            super(itemView);
            this.commandLayout = null;
            this.commandText = null;
            this.commandLayout = (LinearLayout) itemView.findViewById(R.id.llCommand);
            this.commandText = (TextView) itemView.findViewById(R.id.tvCmdText);
        }
    }

    /**
     * Bot video bubble: a thumbnail loaded with Glide, a play button and thumbnail that both start
     * playback in the preview screen, and an optional selectable caption.
     */
    private class VideoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        String selectedText;
        RoundedImageView thumbnail;
        ImageView retryButton;
        ImageView playButton;
        TextView loadingText;
        TextView videoText;
        TextView captionText;
        TextView translatedToView;
        View dividerView;
        PopupMenu popupMenu;
        LinearLayout conversationLayout = null;
        RelativeLayout bubbleLayout = null;

        public VideoViewHolder(View itemView) {
            super(itemView);
            this.thumbnail = null;
            this.retryButton = null;
            this.playButton = null;
            this.loadingText = null;
            this.videoText = null;
            this.captionText = null;
            this.translatedToView = null;
            this.dividerView = null;
            this.conversationLayout = (LinearLayout) itemView.findViewById(R.id.llConversation);
            this.bubbleLayout = (RelativeLayout) itemView.findViewById(R.id.rlBubble);
            this.bubbleLayout.setBackgroundResource(R.drawable.chat_imagebubble_normal_left);
            this.thumbnail = (RoundedImageView) itemView.findViewById(R.id.ivVideoImage);
            this.retryButton = (ImageView) itemView.findViewById(R.id.ivVideoRetry);
            this.playButton = (ImageView) itemView.findViewById(R.id.ivVideoPlay);
            this.loadingText = (TextView) itemView.findViewById(R.id.tvVideoLoading);
            this.videoText = (TextView) itemView.findViewById(R.id.tvVideoText);
            this.videoText.setTextIsSelectable(true);
            this.videoText.setTextSize(1, BotChatAdapter.this.fontSize);
            this.videoText.setOnLongClickListener(this);
            this.captionText = (TextView) itemView.findViewById(R.id.tvCaption);
            this.translatedToView = (TextView) itemView.findViewById(R.id.tvTranslatedTo);
            this.dividerView = itemView.findViewById(R.id.vBotBubbleDivider);
            Typeface typeface = BotController.getInstance().getBotTypeface(itemView.getContext());
            if (typeface != null) {
                this.videoText.setTypeface(typeface);
                this.captionText.setTypeface(typeface);
                this.translatedToView.setTypeface(typeface);
            }
            this.videoText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    VideoViewHolder.this.videoText.performLongClick();
                }
            });
            this.videoText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        VideoViewHolder.this.videoText.performClick();
                    }
                }
            });
        }

        /**
         * Non-YouTube thumbnails are paths relative to the storage configuration's video stream
         * URL. With no configuration, an empty base or an empty path, it returns before loading
         * anything and leaves the view's current image. YouTube URLs are loaded as given.
         */
        public void loadThumbnail(String thumbUrl, boolean youtube) {
            this.thumbnail.setVisibility(View.VISIBLE);
            // Dimensions are read in pixels and truncated to int for Glide's size override.
            int thumnailWidth = (int) BotChatAdapter.this.context.getResources().getDimension(R.dimen.slingLogoDimensCertificateWidth);
            int thumnailHeight = (int) BotChatAdapter.this.context.getResources().getDimension(R.dimen.slingLogoDimensCertificateHeight);
            if (!youtube) {
                String videoThumbnailBaseUrl = "";
                UtterStorageConfiguration configuration = AppConfigurationController.getInstance().getStorageConfiguration();
                if (configuration != null) {
                    videoThumbnailBaseUrl = configuration.getVideoStreamUrl();
                }
                if (StringUtils.isNullOrEmpty(videoThumbnailBaseUrl) || StringUtils.isNullOrEmpty(thumbUrl)) {
                    return;
                }
                thumbUrl = videoThumbnailBaseUrl + thumbUrl;
            }
            // A blank URL shows the placeholder resource instead of making a request.
            if (StringUtils.isNullOrEmpty(thumbUrl.trim())) {
                this.thumbnail.setImageResource(R.drawable.catalogue_item_placeholder);
                return;
            }
            // Scales the image to the override size, fits it inside the view, and shows the
            // placeholder while it loads.
            Glide.with(BotChatAdapter.this.context).load(thumbUrl).apply(new com.bumptech.glide.request.RequestOptions().override(thumnailWidth, thumnailHeight).centerInside().placeholder(R.drawable.catalogue_item_placeholder)).into(this.thumbnail);
        }

        /**
         * Refused with a toast while BotMediaManager is enabled. Otherwise it pauses bubble audio
         * (marking its entry PAUSED) or stops the screen's speaker, cleans up the manager, and
         * opens the preview with the file path, the caption and the video flag.
         */
        private void playVideo(String mediaURL, String caption) {
            if (BotMediaManager.getInstance().isEnabled()) {
                UiUtils.showResToast(R.string.msg_cannot_play_while_recording, Toast.LENGTH_SHORT);
                return;
            }
            BotMediaManager.getInstance().setReady(true);
            // If the shared player is busy, the audio entry at its current index is marked PAUSED;
            // otherwise a speaker playing without a bubble is stopped.
            if (BotMediaManager.getInstance().isBusy()) {
                MediaPlayerComponent.getInstance().pause();
                BotChatAdapter.this.conversations.get(BotMediaManager.getInstance().getCurrentIndex()).setAudioPlayState(BotMediaManager.PlaybackState.PAUSED);
            } else if (BotMediaManager.getInstance().isPlayingWithoutItem()) {
                ((ScrBotChatConversation) BotChatAdapter.this.context).bubbleSpeaker.stop();
            }
            BotMediaManager.getInstance().cleanUp();
            Intent i = new Intent(BotChatAdapter.this.context, ScrMediaPreview.class);
            i.putExtra("EXTRA_VIDEO_PATH", mediaURL);
            i.putExtra("EXTRA_CAPTION", caption);
            i.putExtra("EXTRA_IS_VIDEO", true);
            BotChatAdapter.this.context.startActivity(i);
        }

        /**
         * Same hand-off as playVideo, but it passes the YouTube id as the path, sets the YouTube
         * flag and sends no caption.
         */
        private void playYoutubeVideo(String mediaURL) {
            if (BotMediaManager.getInstance().isEnabled()) {
                UiUtils.showResToast(R.string.msg_cannot_play_while_recording, Toast.LENGTH_SHORT);
                return;
            }
            BotMediaManager.getInstance().setReady(true);
            if (BotMediaManager.getInstance().isBusy()) {
                MediaPlayerComponent.getInstance().pause();
                BotChatAdapter.this.conversations.get(BotMediaManager.getInstance().getCurrentIndex()).setAudioPlayState(BotMediaManager.PlaybackState.PAUSED);
            } else if (BotMediaManager.getInstance().isPlayingWithoutItem()) {
                ((ScrBotChatConversation) BotChatAdapter.this.context).bubbleSpeaker.stop();
            }
            BotMediaManager.getInstance().cleanUp();
            Intent i = new Intent(BotChatAdapter.this.context, ScrMediaPreview.class);
            i.putExtra("EXTRA_VIDEO_PATH", mediaURL);
            i.putExtra("EXTRA_IS_YOUTUBE_VIDEO", true);
            BotChatAdapter.this.context.startActivity(i);
        }

        @Override
        public boolean onLongClick(View v) {
            // The position comes from the caption's tag.
            int position = ((Integer) v.getTag()).intValue();
            if (!((ScrBotChatConversation) BotChatAdapter.this.context).canShowBubbleMenu(this.videoText.getText().toString())) {
                return true;
            }
            BotChatAdapter.this.resetFlags();
            showBubbleMenu(this, position);
            return true;
        }

        /**
         * Same menu setup as BotViewHolder.showBubbleMenu, anchored to the video caption.
         */
        private void showBubbleMenu(View.OnLongClickListener longClickListener, final int position) {
            this.popupMenu = new PopupMenu(BotChatAdapter.this.context, this.videoText);
            this.popupMenu.getMenuInflater().inflate(R.menu.popup_bubble_menu, this.popupMenu.getMenu());
            if (BotChatAdapter.this.conversations != null && position < BotChatAdapter.this.conversations.size()) {
                if (BotChatAdapter.this.conversations.get(position).getBubbleTranslation() != null || !BotController.getInstance().isTranslationEnabled()) {
                    this.popupMenu.getMenu().removeItem(R.id.iTranslate);
                }
                setupTextSelection(longClickListener);
                this.popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.iDictionary:
                                ArrayList<Object> args = new ArrayList<>();
                                args.add(VideoViewHolder.this.selectedText);
                                args.add(Integer.valueOf(position));
                                ServiceInvoker.invokeService(1, 141, args);
                                BotChatAdapter.this.longPressed = true;
                                BotChatAdapter.this.logBubbleTap("bubble_tapped_for_meaning", FirebaseStorylineController.EVENT_BUBBLE_TAP_MEANING, VideoViewHolder.this.selectedText);
                                break;
                            case R.id.iTTS:
                                String textMenuItem = VideoViewHolder.this.videoText.getText().toString();
                                ((ScrBotChatConversation) BotChatAdapter.this.context).speakText(textMenuItem);
                                BotChatAdapter.this.notifyItemChanged(position);
                                BotChatAdapter.this.logBubbleTap("bubble_tapped_for_speak", FirebaseStorylineController.EVENT_BUBBLE_TAP_SPEAK, textMenuItem);
                                break;
                            case R.id.iTranslate:
                                BotChatConversation message = BotChatAdapter.this.conversations.get(position);
                                BotChatAdapter.this.requestTranslation(message, position);
                                BotChatAdapter.this.logBubbleTap("bubble_tapped_for_translate", FirebaseStorylineController.EVENT_BUBBLE_TAP_TRANSLATE, message.getText());
                                break;
                        }
                        return true;
                    }
                });
                this.popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                    @Override
                    public void onDismiss(PopupMenu menu) {
                        if (BotChatAdapter.this.tapped && !BotChatAdapter.this.longPressed) {
                            BotChatAdapter.this.notifyItemChanged(position);
                            BotChatAdapter.this.resetFlags();
                            return;
                        }
                        BotChatAdapter.this.resetFlags();
                    }
                });
                return;
            }
        }

        /**
         * Same selection flow as the bot holder, on the video caption.
         */
        private void setupTextSelection(final View.OnLongClickListener longClickListener) {
            if (Build.VERSION.SDK_INT >= 23) {
                AppLogger.log(Log.DEBUG, "BotChatAdapter", "API LEVEL >= 23");
                this.videoText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        menu.clear();
                        return true;
                    }

                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        menu.clear();
                        return true;
                    }

                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                        return false;
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                    }
                });
            } else {
                AppLogger.log(Log.DEBUG, "BotChatAdapter", "API LEVEL <= 23");
                this.videoText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                        return false;
                    }

                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        return false;
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                    }

                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        return false;
                    }
                });
            }
            this.videoText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            int startSelection = VideoViewHolder.this.videoText.getSelectionStart();
                            int endSelection = VideoViewHolder.this.videoText.getSelectionEnd();
                            if (endSelection - startSelection <= 0) {
                                VideoViewHolder.this.videoText.setOnLongClickListener(longClickListener);
                                return;
                            }
                            VideoViewHolder.this.selectedText = VideoViewHolder.this.videoText.getText().toString().substring(startSelection, endSelection);
                            int spaceIndex = VideoViewHolder.this.selectedText.indexOf(" ");
                            if (spaceIndex != -1) {
                                endSelection -= VideoViewHolder.this.selectedText.length() - spaceIndex;
                                VideoViewHolder.this.selectedText = VideoViewHolder.this.videoText.getText().toString().substring(startSelection, endSelection);
                            }
                            VideoViewHolder.this.selectedText = VideoViewHolder.this.selectedText.replaceAll("[\\uD83C\\uDF00-\\uD83D\\uDDFF]|[\\uD83D\\uDE00-\\uD83D\\uDE4F]|[\\uD83D\\uDE80-\\uD83D\\uDEFF]|[\\u2600-\\u26FF]|[\\u2700-\\u27BF]|[\\s]|[\\n]", "");
                            if (StringUtils.isNullOrEmpty(VideoViewHolder.this.selectedText.trim())) {
                                VideoViewHolder.this.popupMenu.getMenu().removeItem(R.id.iDictionary);
                                VideoViewHolder.this.videoText.setOnLongClickListener(longClickListener);
                                VideoViewHolder.this.popupMenu.show();
                                BotChatAdapter.this.tapped = true;
                                BotChatAdapter.this.logBubbleTap("bubble_tapped", FirebaseStorylineController.EVENT_BUBBLE_TAPPED, VideoViewHolder.this.selectedText);
                                return;
                            } else if (BotChatAdapter.this.openLink(VideoViewHolder.this.selectedText)) {
                                return;
                            } else {
                                VideoViewHolder.this.videoText.setOnLongClickListener(longClickListener);
                                new TextHighlighter((ScrBotChatConversation) BotChatAdapter.this.context).highlightSelection(VideoViewHolder.this.videoText, startSelection, endSelection);
                                String value = String.format(BotChatAdapter.this.context.getString(R.string.menu_dictionary), VideoViewHolder.this.selectedText);
                                VideoViewHolder.this.popupMenu.getMenu().getItem(0).setTitle(value);
                                if (!TranslationController.getInstance().isWordLongEnough(VideoViewHolder.this.selectedText.trim())) {
                                    VideoViewHolder.this.popupMenu.getMenu().removeItem(R.id.iDictionary);
                                }
                                VideoViewHolder.this.popupMenu.show();
                                BotChatAdapter.this.tapped = true;
                                BotChatAdapter.this.logBubbleTap("bubble_tapped", FirebaseStorylineController.EVENT_BUBBLE_TAPPED, VideoViewHolder.this.selectedText);
                            }
                        }
                    });
                    return false;
                }
            });
            this.videoText.performLongClick();
        }

        @Override
        public void onClick(View v) {
            if (v.getId() != R.id.ivVideoRetry) {
            }
        }

        /**
         * Collapses the caption, divider and label of the translation row.
         */
        private void hideTranslation() {
            this.captionText.setVisibility(View.GONE);
            this.dividerView.setVisibility(View.GONE);
            this.translatedToView.setVisibility(View.GONE);
        }

        /**
         * Same rendering as the bot holder's showTranslation, using the captionText view.
         */
        private void showTranslation(BubbleTranslation translation) {
            this.captionText.setVisibility(View.VISIBLE);
            this.dividerView.setVisibility(View.VISIBLE);
            this.translatedToView.setVisibility(View.VISIBLE);
            String caption = translation.getTranslatedText();
            this.captionText.setText(Html.fromHtml(caption));
            if (StringUtils.isNotBlank(translation.getFontType())) {
                this.captionText.setTypeface(FontLoader.getTypeface(BotChatAdapter.this.context.getAssets(), "fonts/" + translation.getFontType() + ".ttf"));
            }
            this.translatedToView.setText(translation.getTranslationDescription());
        }

        /**
         * Loading label shown while the controller holds a bubble at this position.
         */
        private void showLoading() {
            this.captionText.setVisibility(View.GONE);
            this.dividerView.setVisibility(View.VISIBLE);
            this.translatedToView.setVisibility(View.VISIBLE);
            this.translatedToView.setText("Loading...");
        }
    }
}
