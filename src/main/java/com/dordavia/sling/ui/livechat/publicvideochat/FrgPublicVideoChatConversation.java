/*
 * Shows the message list of the current public video chat and plays its audio messages. A
 * FirebaseRecyclerAdapter fed by a LiveChatController query turns each LiveChatConversation into a
 * view holder and a Bubble, chosen by the message type. Bubbles report taps, seeks and recording
 * changes back through onItemEvent. Those events drive one shared MediaPlayer, the static playback
 * state in AudioBubble and a CountDownTimer that redraws the active audio row once a second.
 * onCreateView wires everything in order (events, player, views, then adapter). onStart and onStop
 * resume and pause the Firebase listening, send a presence message and run a one-minute refresh
 * timer. onDestroyView releases the player and the event channels.
 */
package com.dordavia.sling.ui.livechat.publicvideochat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.framework.core.events.EventManager;
import com.framework.core.events.EventListener;
import com.framework.core.logging.AppLogger;
import com.dordavia.sling.controller.LiveChatController;
import com.dordavia.sling.controller.PublicVideoChatController;
import com.dordavia.sling.database.UserSession;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;
import com.dordavia.sling.util.TimeFormatter;
import com.dordavia.sling.model.LiveChatConversation;
import com.dordavia.sling.model.livechat.publicvideochat.PublicVideoChat;
import com.dordavia.sling.model.viewmodel.livechat.ActionBubble;
import com.dordavia.sling.model.viewmodel.livechat.ActionBubbleViewHolder;
import com.dordavia.sling.model.viewmodel.livechat.AudioBubble;
import com.dordavia.sling.model.viewmodel.livechat.AudioBubbleViewHolder;
import com.dordavia.sling.model.viewmodel.livechat.Bubble;
import com.dordavia.sling.model.viewmodel.livechat.BubbleViewHolder;
import com.dordavia.sling.model.viewmodel.livechat.ImageBubble;
import com.dordavia.sling.model.viewmodel.livechat.ImageBubbleViewHolder;
import com.dordavia.sling.model.viewmodel.livechat.TextBubble;
import com.dordavia.sling.model.viewmodel.livechat.TextBubbleViewHolder;
import com.dordavia.sling.ui.ScrMediaPreview;
import com.dordavia.sling.ui.ItemEventListener;
import com.dordavia.sling.ui.ServiceInvoker;
import com.dordavia.sling.ui.BaseFragment;
import com.dordavia.sling.ui.utils.LinearLayoutManagerWithSmoothScroller;
import com.dordavia.sling.ui.ConfirmationDialog;
import com.firebase.ui.common.ChangeEventType;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Listens on four fronts: MediaPlayer completion and error, app event channels 1 and 8 through
 * eventNotify, and item events through onItemEvent. createBubble hands this fragment to every
 * bubble it builds.
 */
public class FrgPublicVideoChatConversation extends BaseFragment implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, EventListener, ItemEventListener {
    /**
     * Debounce delay in milliseconds between the last added message and the automatic scroll that
     * follows it.
     */
    public static final long SCROLL_DELAY = 500;
    private static final String TAG = "FrgPublicVideoChatConversation";
    private LinearLayoutManagerWithSmoothScroller layoutManager;
    private View rootView;
    private RecyclerView chatList;
    private LiveChatAdapter chatAdapter;
    private AudioBubble activeAudioBubble;
    /**
     * Read by the swipe callback before it starts a reply, and reset to 0 after each completed
     * swipe.
     */
    private float swipeOffset = 0;
    /**
     * Adapter position of the row that last started a reply. onChildDraw runs many times during
     * one swipe, and this field keeps the reply from starting more than once for the same row.
     * Item event 10 resets it to -1.
     */
    private int swipedPosition = -1;
    private PopupWindow popupWindow;
    private Timer refreshTimer;
    private RefreshTask refreshTask;
    /**
     * Position to jump to on the next debounced scroll instead of the end of the list. Item event
     * 7 sets it before the media preview opens; -1 means nothing is pending.
     */
    private int pendingScrollPosition = -1;
    private ProgressTimer progressTimer;
    /**
     * True while the last item is visible. It decides whether newly added messages scroll the list
     * to the bottom.
     */
    private boolean isAtEnd = true;
    /**
     * Position of the message being replied to. It is restored when the scroll lock turns on while
     * the activity is in correction mode.
     */
    private int replyPosition;
    private View scrollToEndButton;
    /**
     * Set by item event 1; while true, the scroll-to-end button stays hidden.
     */
    private boolean isScrollLocked;
    private MediaPlayer mediaPlayer;
    /**
     * True between item events 4 and 5. Play, seek and select all refuse to start audio while it
     * is set.
     */
    private boolean isRecording;

    public FrgPublicVideoChatConversation() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                    Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frg_public_video_chat_conversation, container,
                false);
        // Order matters here. setupViews must create chatList before initConversation attaches the
        // adapter to it, and the player has to exist before any bubble can ask for playback.
        registerEvents();
        createMediaPlayer();
        setupViews();
        initConversation();
        return rootView;
    }

    /**
     * Returns null when the controller has no current chat. initConversation checks this before
     * building the adapter.
     */
    private PublicVideoChat getPublicVideoChat() {
        return PublicVideoChatController.getInstance().getCurrentChat();
    }

    private void setupViews() {
        chatList = rootView.findViewById(R.id.rvFBChatConversation);
        layoutManager = new LinearLayoutManagerWithSmoothScroller(getActivity());
        chatList.setLayoutManager(layoutManager);

        chatList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Recomputed whenever the scroll state changes. With 20 items, a last visible
                // index of 19 means at end; 17 means not.
                isAtEnd = layoutManager.findLastVisibleItemPosition() == (layoutManager.getItemCount() - 1);
                // The button appears only when the list is not locked and is scrolled away from
                // the last item.
                UiUtils.setVisibleOrGone(scrollToEndButton, !isScrollLocked && !isAtEnd);
            }
        });

        scrollToEndButton = rootView.findViewById(R.id.ivScrollToEnd);
        scrollToEndButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // scrollToBottom only posts the scroll, so isAtEnd is set to true right away.
                // Messages that arrive before the next scroll-state callback then still
                // auto-scroll.
                scrollToBottom(false);
                view.setVisibility(View.GONE);
                isAtEnd = true;
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        // The hosting activity must be a ScrPublicVideoChatConversation; the cast fails for any
        // other host. The activity receives this fragment as its event tracker.
        super.onAttach(context);
        ((ScrPublicVideoChatConversation) getActivity()).setEventTracker(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // chatAdapter stays null when there was no current chat at creation. That is why both
        // onStart and onStop check it before touching listening.
        if(chatAdapter != null) {
            chatAdapter.startListening();
        }
        // Sends the user's display name with a true last argument. onStop sends the same call with
        // false, so the two bracket the visible period.
        LiveChatController.getInstance().sendTextMessage(UserSession.getInstance().getCurrentUser().getDisplayName(), false, true);
        // The refresh timer runs only between onStart and onStop.
        startRefreshTimer();
    }

    @Override
    public void onStop() {
        super.onStop();
        if(chatAdapter != null) {
            chatAdapter.stopListening();
        }
        LiveChatController.getInstance().sendTextMessage(UserSession.getInstance().getCurrentUser().getDisplayName(), false, false);
        stopRefreshTimer();
    }

    private void initConversation() {
        // Without a current chat, no adapter and no swipe handler are created. The failure is
        // logged and reported through ServiceInvoker with a false flag.
        if (getPublicVideoChat() != null) {
            // The controller is notified of the current chat before the message query is built
            // from it.
            PublicVideoChatController.getInstance().notifyCurrentChat();

            setupAdapter();
            // Swipe-to-reply is attached only when the chat allows expert actions; otherwise rows
            // cannot be swiped at all.
            if(getPublicVideoChat().isExpertActionAllowed()) {
                setupSwipeToReply();
            }
        } else {
            AppLogger.log(Log.ERROR, TAG, "pvc not initialized");
            // Same report the adapter sends on a load error. onDataChanged sends the true
            // counterpart.
            ServiceInvoker.invokeService(8, 264, false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Tears down in this order: controller listening, both event channels, the media player,
        // then the static AudioBubble state. A later instance therefore does not inherit an active
        // position or playing flag.
        PublicVideoChatController.getInstance().stopChatListening();
        unregisterEvents();
        releaseMediaPlayer();
        AudioBubble.reset();
    }

    private void registerEvents() {
        // Registers on channels 1 and 8 with the value 1000. unregisterEvents removes both in
        // onDestroyView.
        EventManager.getInstance().getChannel(1).register(this, 1000);
        EventManager.getInstance().getChannel(8).register(this, 1000);
    }

    private void unregisterEvents() {
        EventManager.getInstance().getChannel(1).unregister(this);
        EventManager.getInstance().getChannel(8).unregister(this);
    }

    private void setupAdapter() {
        // Messages come from LiveChatController's query built with both flags false. FirebaseUI
        // maps each child to a LiveChatConversation.
        Query query = LiveChatController.getInstance().queryMessages(false, false);
        FirebaseRecyclerOptions<LiveChatConversation> options =
                new FirebaseRecyclerOptions.Builder<LiveChatConversation>()
                        .setQuery(query, LiveChatConversation.class)
                        .build();
        chatAdapter = new LiveChatAdapter(options);
        // Listening starts here so the list fills as soon as the view exists. onStop pauses it and
        // onStart resumes it.
        chatAdapter.startListening();
        chatList.setAdapter(chatAdapter);
    }

    /**
     * Builds a view holder for each message type and binds each row by wrapping its model in a
     * Bubble. After messages are added, it also schedules one delayed scroll.
     */
    class LiveChatAdapter extends FirebaseRecyclerAdapter<LiveChatConversation, RecyclerView.ViewHolder> {
        /**
         * Created during onCreateView, so the handler posts its scroll runnable to the main
         * thread.
         */
        Handler handler = new Handler();
        /**
         * A pending position from a media preview wins over following the end. Without one, the
         * list scrolls to the bottom only if the user was already at the end.
         */
        Runnable scrollRunnable = new Runnable() {
            @Override
            public void run() {
                boolean shouldScrollToMessage = pendingScrollPosition != -1;
                if (shouldScrollToMessage) {
                    scrollTo(pendingScrollPosition, false);
                    // Cleared after use, so the saved position is applied exactly once.
                    pendingScrollPosition = -1;
                } else {
                    if (isAtEnd) {
                        scrollToBottom(false);
                    }
                }
            }
        };

        public LiveChatAdapter(@NonNull FirebaseRecyclerOptions<LiveChatConversation> options) {
            super(options);
        }

        @Override
        public void onChildChanged(ChangeEventType type, DataSnapshot snapshot, int newIndex, int oldIndex) {
            super.onChildChanged(type, snapshot, newIndex, oldIndex);
            // Only additions reschedule the scroll, and removing the earlier callback restarts the
            // delay. For example, ten messages arriving 100 ms apart produce a single scroll 500
            // ms after the last one.
            if (type == ChangeEventType.ADDED) {
                handler.removeCallbacks(scrollRunnable);
                handler.postDelayed(scrollRunnable, SCROLL_DELAY);
            }
        }


        @Override
        public void onDataChanged() {
            super.onDataChanged();
            // Reports success through ServiceInvoker after every data change, including the first
            // load.
            ServiceInvoker.invokeService(8, 264, true);
        }

        @Override
        public void onError(@NonNull DatabaseError error) {
            super.onError(error);
            // Logs the error message, or an empty string when the error is null, then reports
            // failure.
            AppLogger.log(Log.ERROR, TAG, "chat msgs load error: " + (error != null ? error.getMessage() : ""));
            ServiceInvoker.invokeService(8, 264, false);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.live_chat_bubble_text, parent, false);
            RecyclerView.ViewHolder viewHolder = new TextBubbleViewHolder(view);
            switch (viewType) {
                case 1:
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.live_chat_bubble_text, parent, false);
                    viewHolder = new TextBubbleViewHolder(view);
                    break;
                case 2:
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.live_chat_bubble_audio, parent, false);
                    viewHolder = new AudioBubbleViewHolder(view);
                    break;
                case 3:
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.live_chat_bubble_image, parent, false);
                    viewHolder = new ImageBubbleViewHolder(view);
                    break;
                case 8:
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.live_chat_bubble_action, parent, false);
                    viewHolder = new ActionBubbleViewHolder(view);
                    break;

            }
            return viewHolder;
        }

        @Override
        public int getItemViewType(int position) {
            // The item's type becomes the view type. createBubble must map the same numbers to
            // bubbles that onCreateViewHolder maps to holders.
            LiveChatConversation chat = getItem(position);
            return chat.getType();
        }

        @Override
        protected void onBindViewHolder( RecyclerView.ViewHolder viewHolder, int position,  LiveChatConversation model) {
            // When the fragment is detached, binding is skipped and the recycled row keeps
            // whatever it showed before.
            if (getActivity() != null) {
                // The Firebase key is written into the model before the bubble is built, so the
                // bubble sees the message id.
                model.setId(getRef(position).getKey());
                Bubble bubble = createBubble(model);
                // The bubble draws itself into the holder, given the activity, the row position
                // and true.
                bubble.render(getActivity(), (BubbleViewHolder) viewHolder, position, true);
            }
        }


    }


    private void setupSwipeToReply() {
        // No drag directions and only right swipes.
        ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT) {

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Reordering rows is never allowed.
                return false;
            }

            @Override
            public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // Only swipe drawing can start a reply; idle and other draw states go straight to
                // the default drawing.
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    //start editing on swipe
                    float width = viewHolder.itemView.getWidth();

                    if (swipeOffset <= 0 && dX > 0) {
                        int pos = viewHolder.getAdapterPosition();
                        // A reply starts once the row moves past one fifteenth of its width, for
                        // example 20 px on a 300 px row. Positions below 0 are skipped, as is a
                        // row that already started one.
                        if (dX > width / 15 && pos != swipedPosition && pos >= 0) {
                            startCorrection(viewHolder);
                            swipedPosition = pos;
                        }
                    }

                }
                // The default drawing still translates the row by dX, so the swipe stays visible.
                super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                int pos = viewHolder.getAdapterPosition();
                // A negative adapter position falls through to the default directions without
                // reading an item.
                if (pos >= 0) {
                    LiveChatConversation chat = (LiveChatConversation) ((FirebaseRecyclerAdapter) chatList.getAdapter()).getItem(pos);
                    if (chat.getType() == 8) {
                        return 0;
                    } else if (chat.getChatFrom() == 1 && !chat.getfromUser().equals(UserSession.getInstance().getUserName())) {
                        return 0;
                    } else if(StringUtils.isNullOrEmpty(chat.getText())) {
                        return 0;
                    }
                }
                return super.getSwipeDirs(recyclerView, viewHolder);
            }

            // Vibrates, remembers the row in replyPosition and puts the activity into correction
            // mode. The activity receives the text, the model and the position.
            private void startCorrection(RecyclerView.ViewHolder viewHolder) {
                int pos = viewHolder.getAdapterPosition();

                ScrPublicVideoChatConversation activity = (ScrPublicVideoChatConversation) getActivity();

                UiUtils.vibrate2(175);
                LiveChatConversation cdm = (LiveChatConversation) ((FirebaseRecyclerAdapter) chatList.getAdapter()).getItem(pos);
                replyPosition = pos;
                // The quoted text is read from the bubble's text view as displayed, not from the
                // model.
                final String text = ((BubbleViewHolder) viewHolder).tvText.getText().toString();
                activity.setCorrectionMode(true, text, cdm, pos);
            }

            @Override
            public void onSwiped( final RecyclerView.ViewHolder viewHolder,  int direction) {
                // After 100 ms the swiped row is rebound, which draws it back in place instead of
                // leaving it swiped out.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The position is read when the runnable runs, so it reflects any changes
                        // made during the delay.
                        chatList.getAdapter().notifyItemChanged(viewHolder.getAdapterPosition());
                    }
                }, 100);
                swipeOffset = 0;
            }


        };
        ItemTouchHelper helper = new ItemTouchHelper(callback);
        helper.attachToRecyclerView(chatList);
    }


    /**
     * Posts the scroll so it runs after pending layout. The value -9999 is resolved to the last
     * index inside the runnable, so the item count is current at that moment. On an empty list,
     * -9999 becomes -1 and the call does nothing, like any other negative position.
     */
    private void scrollTo(final int position, final boolean smooth) {
        // -9999 stands for the last item
        final RecyclerView.Adapter adapter = chatList.getAdapter();
        if (adapter == null) {
            return;
        }

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                int position2 = position;
                if (position2 == -9999) {
                    position2 = adapter.getItemCount() - 1;
                }
                if (position2 < 0) {
                    return;
                }
                if (!smooth) {
                    // Non-smooth scrolling jumps directly through the layout manager.
                    chatList.getLayoutManager().scrollToPosition(position2);
                } else {
                    chatList.smoothScrollToPosition(position2);

                }
            }
        });
    }

    private void scrollToBottom(boolean smooth) {
        scrollTo(-9999, smooth);
    }

    @Override
    public int eventNotify( int eventId,  Object data) {
        switch (eventId) {
            case 26:
                final FragmentActivity activity = getActivity();
                // Ignored while the fragment is detached or hidden. Otherwise the redraw runs on
                // the UI thread.
                if (activity != null && isVisible()) {
                    final Object finalData = data;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The data must be an Integer; the cast fails on anything else.
                            int pos = (int) finalData;
                            if(pos > -1 ) {
                                chatList.getAdapter().notifyItemChanged((int) finalData);
                            } else{
                                chatList.getAdapter().notifyDataSetChanged();
                            }

                        }
                    });
                }
                break;
            case 68:
                showErrorDialog(getString(R.string.msg_not_connected_to_internet));
                break;
        }
        return 3;
    }

    @Override
    public void onItemEvent(int id,  Object data) {
        switch (id) {
            case 9: {
                handleSeekEvent((AudioBubble) data);
                break;
            }
            case 8: {
                handleProgressTouchDown((AudioBubble) data);
                break;
            }
            case 4: {
                // Recording first ends any playback, so the player and the recorder never run
                // together.
                finishAudioPlayback();
                isRecording = true;
                break;
            }
            case 5: {
                isRecording = false;
                break;
            }
            case 6: {
                handlePlayEvent(data);
                break;
            }
            case 1: {
                // The data must be a Boolean.
                isScrollLocked = (Boolean) data;
                if (isScrollLocked) {
                    scrollToEndButton.setVisibility(View.GONE);
                    // Posted so it runs after layout. In correction mode the list returns to the
                    // message being replied to; otherwise it jumps to the bottom only if it was
                    // already at the end.
                    chatList.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!((ScrPublicVideoChatConversation) getActivity()).isCorrectionMode()) {
                                if (isAtEnd)
                                    scrollToBottom(false);
                            } else {
                                scrollTo(replyPosition, false);
                            }
                        }
                    });
                } else {
                    // When unlocked, the button shows again only if the list is away from the end.
                    scrollToEndButton.requestLayout();
                    UiUtils.setVisibleOrGone(scrollToEndButton, !isAtEnd);
                }
                break;
            }
            case 11: {
                popupWindow = (PopupWindow) data;
                break;
            }

            case 10: {
                swipedPosition = -1;
                break;
            }
            case 7: {
                LiveChatConversation conversation = (LiveChatConversation) data;
                // Remembers the message's position, so the next debounced scroll returns to it
                // after the preview.
                pendingScrollPosition = conversation.getPos();
                openMediaPreview(conversation);
                break;
            }
            case 2: {
                // Event 2 jumps to the given position without animation; event 3 below scrolls
                // there smoothly.
                scrollTo((Integer) data, false);
                break;
            }
            case 3: {
                scrollTo((Integer) data, true);
                break;
            }

            default:
                break;
        }
    }

    private void openMediaPreview( LiveChatConversation conversation) {
        // Passes the local media path, the caption and the creation time, formatted as "h:mm aa",
        // to the preview screen. It is started with request code 106.
        Intent intent = new Intent(getActivity(), ScrMediaPreview.class);

        intent.putExtra("EXTRA_IMAGE_PATH", conversation.getLocalMediaPath());
        intent.putExtra("EXTRA_CAPTION", conversation.getText());
        intent.putExtra("EXTRA_TIME_TEXT", TimeFormatter.formatMillis("h:mm aa", conversation.getCreationTS()));


        startActivityForResult(intent, 106);
    }

    private void showErrorDialog( final String finalMessage) {
        final FragmentActivity activity = getActivity();
        // Does nothing when detached. Otherwise the dialog is built and shown on the UI thread.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new ConfirmationDialog(activity, 0, finalMessage, getString(R.string.dlg_btn_ok), true, null).show();
                }
            });
        }
    }

    /**
     * Toggles playback for the tapped bubble. A different active bubble is stopped and its row
     * redrawn first. changeinSrc is true when no bubble was active or the media path differs; a
     * fresh start is used then, and a resume otherwise. For example, tapping the bubble that is
     * playing pauses it, and tapping it again resumes from the same player.
     */
    private void handlePlayEvent( Object data) {
        if (isRecording) {
            UiUtils.showResToast(R.string.msg_cannot_play_while_recording, Toast.LENGTH_SHORT);
            return;
        }

        ScrPublicVideoChatConversation activity = (ScrPublicVideoChatConversation) getActivity();
        AudioBubble bubble = (AudioBubble) data;
        if (activeAudioBubble != null && bubble.positionInList != activeAudioBubble.positionInList) {
            stopAudio();
            chatAdapter.notifyItemChanged(activeAudioBubble.positionInList);
            activeAudioBubble = null;
        }

        // The comparison uses the remote media path, while playback itself reads the local path.
        boolean changeinSrc = activeAudioBubble == null || !bubble.conversation.getMediaPath().equals(activeAudioBubble.conversation.getMediaPath());
        activeAudioBubble = bubble;
        AudioBubble.setActiveBubblePos(activeAudioBubble.positionInList);
        if (AudioBubble.isPlaying()) {
            pauseAudio();
            // Payload 0 asks for a partial rebind of only the active row.
            chatAdapter.notifyItemChanged(activeAudioBubble.positionInList, 0);

        } else {
            startPlayback(!changeinSrc);
            // The activity's own audio is paused whenever a message starts, and it is told below
            // whether audio is now playing.
            activity.pauseAudio();
        }
        activity.setVideoPlaying(AudioBubble.isPlaying());


    }

    /**
     * Refuses to play, with a toast, when the local file path is empty or the file is missing.
     * Resume restarts the existing player. Otherwise the player is reset and its data source set
     * to the local path, then it is prepared synchronously.
     */
    public void startPlayback( boolean resume) {
        String mediaPath = activeAudioBubble.conversation.getLocalMediaPath();
        if(StringUtils.isNullOrEmpty(mediaPath) ||!new File(mediaPath).exists()) {
            UiUtils.showResToast(R.string.msg_audio_play_error, Toast.LENGTH_SHORT);
            return;
        }
        if (activeAudioBubble != null) {
            // The shared playing flag is set before the player starts; if preparing fails
            // afterwards, the error handler clears it again.
            AudioBubble.setPlaying(true);
            AppLogger.log(Log.DEBUG, TAG, "MediaPlayer : Playing");
            // Resume requires a live player; without one this falls through to a fresh setup.
            if (resume && mediaPlayer != null) {
                mediaPlayer.start();
                startProgressTimer();
            } else {
                boolean doNew = false;
                try {
                    // reset throws NullPointerException when an earlier error released the player
                    // and nulled the field, and then the player is rebuilt.
                    mediaPlayer.reset();
                } catch (IllegalStateException | NullPointerException e) {
                    doNew = true;

                }
                try {
                    if (doNew) {
                        createMediaPlayer();
                    }
                    mediaPlayer.setDataSource(mediaPath);
                    mediaPlayer.prepare();
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        public void onPrepared( MediaPlayer mp) {
                            mp.start();

                            startProgressTimer();

                        }
                    });
                } catch (IllegalArgumentException e) {
                    // Every setup failure goes through handlePlayError, which clears the playing
                    // flag and releases the player.
                    handlePlayError(e);

                } catch (SecurityException e) {
                    handlePlayError(e);

                } catch (IllegalStateException e) {
                    handlePlayError(e);

                } catch (IOException e) {
                    handlePlayError(e);
                }
            }
        }
    }


    /**
     * Clears the shared playing flag even when there is no player. Pausing also cancels the
     * progress timer, so the row stops updating.
     */
    public void pauseAudio() {
        if (activeAudioBubble != null) {
            AppLogger.log(Log.DEBUG, TAG, "AudioBubble : Pausing");
            AudioBubble.setPlaying(false);
            if(mediaPlayer==null) {
                return;
            }
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            cancelProgressTimer();
        }
    }


    /**
     * During recording, the touched row is only redrawn. Otherwise, playback pauses and the bubble
     * becomes the selected one.
     */
    private void handleProgressTouchDown( AudioBubble bubble) {
        if (isRecording) {
            refreshBubble(bubble);
        }
        pauseAudio();
        selectAudioBubble(bubble);

    }

    /**
     * Uses activeAudioBubble only long enough to redraw the row, then leaves no bubble active.
     */
    private void refreshBubble( AudioBubble bubble) {
        activeAudioBubble = bubble;
        chatAdapter.notifyItemChanged(activeAudioBubble.positionInList);
        activeAudioBubble = null;
    }

    /**
     * Marks the bubble's position as the active one in AudioBubble's static state and redraws it.
     * The field is then cleared, so no bubble stays held here while the static position remains
     * set.
     */
    private void selectAudioBubble( AudioBubble bubble) {
        if (isRecording) {
            UiUtils.showResToast(R.string.msg_cannot_play_while_recording, Toast.LENGTH_SHORT);
            return;
        }

        if (activeAudioBubble != null && bubble.positionInList != activeAudioBubble.positionInList) {
            stopAudio();
            chatAdapter.notifyItemChanged(activeAudioBubble.positionInList);
            activeAudioBubble = null;
        }
        activeAudioBubble = bubble;
        AudioBubble.setActiveBubblePos(activeAudioBubble.positionInList);
        if (activeAudioBubble != null) {
            chatAdapter.notifyItemChanged(activeAudioBubble.positionInList, 0);
            activeAudioBubble = null;
        }
    }

    /**
     * Seeks inside the touched bubble's audio. Here changeinSrc is true when the source is
     * unchanged, the opposite of handlePlayEvent, and it is passed straight as the resume
     * argument. Seeking inside the already active clip therefore resumes it, while a different
     * clip is set up fresh.
     */
    private void handleSeekEvent( AudioBubble bubble) {
        if (isRecording) {
            UiUtils.showResToast(R.string.msg_cannot_play_while_recording, Toast.LENGTH_SHORT);
            return;
        }

        if (activeAudioBubble != null && bubble.positionInList != activeAudioBubble.positionInList) {
            stopAudio();
            chatAdapter.notifyItemChanged(activeAudioBubble.positionInList);
            activeAudioBubble = null;
        }
        boolean changeinSrc = activeAudioBubble != null && bubble.conversation.getMediaPath().equals(activeAudioBubble.conversation.getMediaPath());

        activeAudioBubble = bubble;

        AudioBubble.setActiveBubblePos(activeAudioBubble.positionInList);
        if (AudioBubble.isPlaying()) {
            pauseAudio();
            // The seek target comes from AudioBubble's static seek value.
            mediaPlayer.seekTo(AudioBubble.getAudioSeek());
            startPlayback(changeinSrc);
            chatAdapter.notifyItemChanged(activeAudioBubble.positionInList, 0);

        } else {
            startPlayback(changeinSrc);
            // After startPlayback the player can be null if an error released it. In that case the
            // seek is skipped and playback is finished instead.
            if (mediaPlayer != null) {
                mediaPlayer.seekTo(AudioBubble.getAudioSeek());
            } else {
                AppLogger.log(Log.DEBUG, TAG, "handleSeekEvent : mediaPlayer null stopping");
                finishAudioPlayback();
            }
            ((ScrPublicVideoChatConversation) getActivity()).pauseAudio();
        }
        ((ScrPublicVideoChatConversation) getActivity()).setVideoPlaying(AudioBubble.isPlaying());
    }


    /**
     * Resets the static bubble state, stops and resets the player, cancels the timer and tells the
     * activity. Without a player it returns right after the static reset.
     */
    public void stopAudio() {
        if (activeAudioBubble != null) {
            AppLogger.log(Log.DEBUG, TAG, "AudioBubble : Stopping");
            AudioBubble.reset();
            if(mediaPlayer==null) {
                return;
            }
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            cancelProgressTimer();

            ((ScrPublicVideoChatConversation) getActivity()).setVideoPlaying(AudioBubble.isPlaying());

        }
    }

    /**
     * Completion and error callbacks both come back to this fragment.
     */
    private void createMediaPlayer() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
    }

    /**
     * Clean up the media player
     */
    private void releaseMediaPlayer() {
        // The field is nulled after release, and startPlayback relies on this to know it must
        // build a new player.
        AppLogger.log(Log.DEBUG, TAG, "AudioBubble : Releasing resources");
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = null;
    }

    /**
     * Logs the exception, clears the playing flag and releases the player. The next play request
     * then builds a new player.
     */
    private void handlePlayError( Exception e) {
        AppLogger.log(Log.ERROR, TAG, "AudioBubble : handlePlayExceptions(): Exception: " + e.getMessage());
        AudioBubble.setPlaying(false);
        releaseMediaPlayer();
    }

    @Override
    public void onCompletion( MediaPlayer mediaPlayer) {
        finishAudioPlayback();
    }

    @Override
    public boolean onError( MediaPlayer mediaPlayer, int what, int extra) {
        // Shows a toast, ends playback and releases the player. Returning false makes MediaPlayer
        // also call onCompletion, which finds no active bubble and does nothing.
        AppLogger.log(Log.ERROR, TAG, "AudioBubble: onError(): what: " + what + " extra: "+extra);
        UiUtils.showResToast(R.string.msg_audio_play_error, Toast.LENGTH_SHORT);
        finishAudioPlayback();

        releaseMediaPlayer();

        return false;
    }

    private void startProgressTimer() {
        // Runs for the clip's duration and ticks once a second. A 30 000 ms clip gives about 30
        // row updates.
        progressTimer = new ProgressTimer(mediaPlayer.getDuration(), 1000);
        progressTimer.start();


    }

    private void cancelProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    /**
     * Acts only when a bubble is active. It stops the audio, partially redraws that row and clears
     * the active bubble.
     */
    private void finishAudioPlayback() {

        if (activeAudioBubble != null) {
            stopAudio();
            chatAdapter.notifyItemChanged(activeAudioBubble.positionInList, 0);
            activeAudioBubble = null;

        }
    }

    /**
     * Maps message types to bubbles: 1 text, 2 audio, 3 image, 8 action. Unknown types fall back
     * to a text bubble, matching onCreateViewHolder.
     */
    public Bubble createBubble( LiveChatConversation item) {
        PublicVideoChat data = getPublicVideoChat();
        Bubble bubble = new TextBubble(item, data, this);
        switch (item.getType()) {
            case 1:
                bubble = new TextBubble(item, data, this);
                break;
            case 3:
                bubble = new ImageBubble(item, data, this);
                break;
            case 8:
                bubble = new ActionBubble(item, data, this);
                break;
            case 2:
                bubble = new AudioBubble(item, data, this);
                break;
        }
        return bubble;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen stops any audio. It also dismisses the popup a bubble handed over
        // through item event 11.
        finishAudioPlayback();
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    private void stopRefreshTimer() {
        // Cancels both the timer and its task, and nulls them so startRefreshTimer can create new
        // ones.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
            refreshTask.cancel();
            refreshTask = null;
        }
    }

    private void startRefreshTimer() {
        refreshTimer = new Timer();
        refreshTask = new RefreshTask();
        // First run is immediate, then every 60 000 ms.
        refreshTimer.schedule(refreshTask, 0, 60000);
    }

    /**
     * Runs on the Timer's background thread and posts a full-list redraw to the UI thread. It
     * skips the redraw when there is no adapter or activity.
     */
    public class RefreshTask extends TimerTask {

        @Override
        public void run() {
            if(chatAdapter != null) {
                final Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            chatAdapter.notifyDataSetChanged();
                        }
                    });
                }

            }
        }
    }

    /**
     * On each tick it reads the player's position and duration, then stores the elapsed time text
     * and a percentage in AudioBubble's static state. Then it partially redraws the active row.
     */
    public class ProgressTimer extends CountDownTimer {


        ProgressTimer( long millisInFuture,  long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick( long millisUntilFinished) {
            int curPosition = mediaPlayer.getCurrentPosition();
            int duration = mediaPlayer.getDuration();

            AudioBubble.setTimeElapsed(TimeFormatter.formatDuration(curPosition));
            int progress = 0;
            if (duration > 0) {
                // Integer percentage, for example 15 000 of 60 000 ms gives 25. A zero duration
                // leaves progress at 0 instead of dividing by zero.
                progress = curPosition * 100 / duration;
            }
            AudioBubble.setAudioProgress(progress);

            chatAdapter.notifyItemChanged(activeAudioBubble.positionInList, 0);

        }

        @Override
        public void onFinish() {

        }
    }
}
