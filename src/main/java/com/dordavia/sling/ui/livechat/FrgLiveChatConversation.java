/*
 * Shows one live chat conversation as a RecyclerView fed by a Firebase query, with a different
 * bubble for each message type, swipe-to-reply, and playback of audio messages through a single
 * MediaPlayer. onCreateView registers for events, creates the player and views, and only then
 * builds the adapter, because setupAdapter needs the RecyclerView that initViews finds. Audio
 * state is shared between the instance field activeAudioBubble and static state on AudioBubble
 * (playing flag, active position, progress, seek), and every playback change ends with a rebind of
 * the affected row so the bubble redraws from that state. onResume and onPause pair up the
 * adapter's Firebase listening and a one-minute refresh timer. Events from the event channels
 * arrive in eventNotify, and events from the host activity and the bubbles arrive in onItemEvent.
 */
package com.dordavia.sling.ui.livechat;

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
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.framework.core.logging.AppLogger;
import com.framework.core.events.EventManager;
import com.framework.core.events.EventListener;
import com.dordavia.sling.controller.LiveChatController;
import com.dordavia.sling.database.UserSession;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.TimeFormatter;
import com.dordavia.sling.util.UiUtils;
import com.dordavia.sling.model.LiveChatConversation;
import com.dordavia.sling.model.livechat.LiveChat;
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
import com.dordavia.sling.ui.LoadingDialog;
import com.dordavia.sling.ui.ItemEventListener;
import com.dordavia.sling.ui.BaseFragment;
import com.dordavia.sling.ui.utils.LinearLayoutManagerWithSmoothScroller;
import com.dordavia.sling.ui.ConfirmationDialog;
import com.firebase.ui.common.ChangeEventType;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.Query;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

public class FrgLiveChatConversation extends BaseFragment implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, EventListener, ItemEventListener {

  /**
   * Inflated in onCreateView and used by initViews to look up the child views.
   */
  private View rootView;
  private LoadingDialog loadingDialog;
  private LiveChatAdapter chatAdapter;
  private MediaPlayer mediaPlayer;
  /**
   * Set by item events 4 and 5; while true, playAudio, selectAudioBubble and seekAudioBubble
   * refuse to play and show a toast instead.
   */
  private boolean isRecording;
  /**
   * Read only by onChildDraw, which starts a reply only while it is zero or less, and set back to
   * 0 in onSwiped.
   */
  private float swipeOffset = 0F;
  /**
   * Chooses what applySuggestion writes: 1 stores the text as a suggestion, 2 stores it as an
   * auto-applied correction.
   */
  private int suggestionMode = 1;
  /**
   * The audio bubble currently tied to mediaPlayer, or null when no bubble is playing or paused.
   */
  private AudioBubble activeAudioBubble;
  private AudioProgressTimer progressTimer;
  /**
   * Updated each time scrolling settles; item event 1 scrolls to the newest message only while
   * this is true.
   */
  private boolean atBottom = true;
  /**
   * Set by item event 7 before the media preview opens, then used once by scrollRunnable and put
   * back to -1.
   */
  private int highlightPosition = -1;
  private RecyclerView recyclerView;
  private LinearLayout typingNotification;
  /**
   * Adapter position of the row last swiped for reply; item event 1 scrolls back to it while the
   * keyboard is shown.
   */
  private int replyPosition;
  private boolean autoScroll;
  private PopupWindow popupWindow;
  /**
   * Row that already opened the reply bar during the current swipe, so the repeated onChildDraw
   * calls do not open it again; item event 10 resets it to -1.
   */
  private int swipedPosition = -1;
  private Timer refreshTimer;
  private RefreshTask refreshTask;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // The calls below run in this order because setupLiveChat attaches the adapter to the
    // RecyclerView that initViews looks up.
    rootView = inflater.inflate(R.layout.frg_live_chat_conversation, container, false);
    registerEvents();
    createMediaPlayer();
    initViews();
    setupLiveChat();
    return rootView;

  }

  private void initViews() {
    typingNotification = rootView.findViewById(R.id.llTypingNotification);
    recyclerView = rootView.findViewById(R.id.rvFBChatConversation);
    // The layout manager is set here, before setupLiveChat attaches the adapter.
    recyclerView.setLayoutManager(new LinearLayoutManagerWithSmoothScroller(getActivity()));
    loadingDialog = new LoadingDialog(getContext());
    loadingDialog.setMessage(getString(R.string.str_progress_loading_msg));
    loadingDialog.setCancelable(false);
    // Stays up until the adapter's first onDataChanged dismisses it, and cannot be cancelled by
    // the user.
    loadingDialog.show();
    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
          // canScrollVertically only checks the sign of its argument, so any positive value asks
          // whether the list can still scroll down; false means the last row is in view.
          atBottom = !recyclerView.canScrollVertically(130);
        }
      }
    });
  }

  @Override
  public void onAttach(@NonNull Context context) {
    super.onAttach(context);
    // The cast requires the host to be a ScrLiveChatConversation; any other host throws
    // ClassCastException here.
    ScrLiveChatConversation activity = (ScrLiveChatConversation) getActivity();
    activity.setItemEventListener(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    if (chatAdapter != null) {
      // Resumes the Firebase updates that onPause stopped.
      chatAdapter.startListening();
    }
    // Sent with the last flag true here and false in onPause, so the controller is told each time
    // this screen becomes visible or hidden.
    LiveChatController.getInstance().sendTextMessage(UserSession.getInstance().getCurrentUser().getDisplayName(), true, true);
    // Paired with stopRefreshTimer in onPause, so each visible period has its own timer.
    startRefreshTimer();
  }


  @Override
  public void onPause() {
    super.onPause();
    if (chatAdapter != null) {
      chatAdapter.stopListening();
    }
    LiveChatController.getInstance().sendTextMessage(UserSession.getInstance().getCurrentUser().getDisplayName(), true, false);
    stopRefreshTimer();
  }

  private void setupLiveChat() {
    LiveChatController controller = LiveChatController.getInstance();
    // Called before setupAdapter, so it runs before any row is bound.
    controller.saveLiveChat();
    setupAdapter();
    // The swipe-to-reply gesture is attached only when the controller's filter is on.
    if (LiveChatController.filterEnabled) {
      setupSwipeReply();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Clears the controller's chats, then unregisters so eventNotify is no longer called on a
    // destroyed fragment.
    LiveChatController.getInstance().clearLiveChats();
    unregisterEvents();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // The player is created in onCreateView, so it is released with the view; each new view gets
    // its own player.
    releaseMediaPlayer();
  }

  private void registerEvents() {
    // Both channels use the same value, 1000; unregisterEvents removes the listener from the same
    // two channels in onDestroy.
    EventManager.getInstance().getChannel(1).register(this, 1000);
    EventManager.getInstance().getChannel(8).register(this, 1000);
  }

  private void unregisterEvents() {
    EventManager.getInstance().getChannel(1).unregister(this);
    EventManager.getInstance().getChannel(8).unregister(this);
  }

  private void setupAdapter() {
    // The second flag is the opposite of filterEnabled.
    Query conversationRef = LiveChatController.getInstance().queryMessages(true, !LiveChatController.filterEnabled);
    FirebaseRecyclerOptions<LiveChatConversation> options =
      new FirebaseRecyclerOptions.Builder<LiveChatConversation>()
        .setQuery(conversationRef, LiveChatConversation.class)
        .build();
    chatAdapter = new LiveChatAdapter(options);
    // Starts delivering snapshots right away; onDataChanged then dismisses the loading dialog.
    chatAdapter.startListening();
    recyclerView.setAdapter(chatAdapter);
  }

  /**
   * Binds each Firebase record to a bubble view chosen by the record's type, and after new
   * messages arrive scrolls either to a highlighted row or to the end.
   */
  class LiveChatAdapter extends FirebaseRecyclerAdapter<LiveChatConversation, RecyclerView.ViewHolder> {

    /**
     * Created when the adapter is built in onCreateView, so it posts to the main thread.
     */
    Handler handler = new Handler();

    /**
     * Runs once after a burst of additions: it jumps to highlightPosition if one is pending and
     * clears it, otherwise it jumps to the last row.
     */
    Runnable scrollRunnable = new Runnable() {
      @Override
      public void run() {
        if (highlightPosition != -1) {
          scrollToPosition(highlightPosition, false);
          highlightPosition = -1;
        } else {
          scrollToPosition(-9999, false);
        }
      }
    };

    public LiveChatAdapter(@NonNull FirebaseRecyclerOptions<LiveChatConversation> options) {
      super(options);
    }

    @Override
    public void onChildChanged(ChangeEventType type, @NonNull DataSnapshot snapshot, int newIndex, int oldIndex) {
      super.onChildChanged(type, snapshot, newIndex, oldIndex);
      if (type == ChangeEventType.ADDED) {
        // Debounces the scroll: if 20 messages arrive 100 ms apart, each one cancels the pending
        // run, so a single scroll happens 500 ms after the last one.
        handler.removeCallbacks(scrollRunnable);
        handler.postDelayed(scrollRunnable, 500);
      }
    }

    @Override
    public void onDataChanged() {
      super.onDataChanged();
      // Called after every batch of changes, not only the first; the dialog only needs to be
      // dismissed once the first data arrives.
      dismissDialog(loadingDialog);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.live_chat_bubble_text, parent, false);
      // Types other than 1, 2, 3 and 8 keep this text bubble holder.
      RecyclerView.ViewHolder holder = new TextBubbleViewHolder(view);
      switch (viewType) {
        case 1: {
          view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.live_chat_bubble_text, parent, false);
          holder = new TextBubbleViewHolder(view);
          break;
        }
        case 2: {
          view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.live_chat_bubble_audio, parent, false);
          holder = new AudioBubbleViewHolder(view);
          break;
        }
        case 3: {
          view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.live_chat_bubble_image, parent, false);
          holder = new ImageBubbleViewHolder(view);
          break;
        }
        case 8: {
          view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.live_chat_bubble_action, parent, false);
          holder = new ActionBubbleViewHolder(view);
          break;
        }
      }
      return holder;

    }

    @Override
    public int getItemViewType(int position) {
      LiveChatConversation conversation = getItem(position);
      // The message type is used as the view type, so onCreateViewHolder picks the layout from it.
      return conversation.getType();
    }

    @Override
    protected void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull LiveChatConversation conversation) {
      if (getActivity() == null)
        return;
      // Copies the Firebase key onto the model so the bubble and any later send refer to the same
      // record.
      conversation.setId(getRef(position).getKey());
      Bubble bubble = createBubble(conversation);
      // Every holder built above is cast to BubbleViewHolder here.
      bubble.render(getActivity(), (BubbleViewHolder) holder, position, LiveChatController.filterEnabled);
      applySuggestion(position, conversation);
    }

    /**
     * Offers a rewrite only for the newest message in the list. Example: a last message "Myself X"
     * that is not chatFrom 1 and has no suggested or corrected text becomes "My name is X" and is
     * sent back through the controller. Once the record carries either field, the blank checks
     * stop a second send on later binds.
     */
    private void applySuggestion(int position, LiveChatConversation conversation) {
      if (StringUtils.isNullOrEmpty(conversation.getText()))
        return;
      boolean isCorrected = StringUtils.isNotBlank(conversation.getCorrectedText());
      boolean isSuggestionUsed = StringUtils.isNotBlank(conversation.getSuggestedText());
      if (conversation.getChatFrom() != 1
        && chatAdapter.getItemCount() - 1 == position
        && !isSuggestionUsed
        && !isCorrected
        && isMyselfMessage(conversation.getText())) {
        StringTokenizer tokenizer = new StringTokenizer(conversation.getText(), " ");
        // isMyselfMessage has already ensured there are exactly two tokens, so the first call
        // skips "Myself" and the second returns the name without throwing.
        tokenizer.nextToken();
        String word = tokenizer.nextToken();
        String suggestion = "My name is " + word;
        // In mode 1 only the suggestion is stored; in mode 2 the text is stored as a correction
        // and flagged as auto-corrected; any other mode sends nothing.
        if (suggestionMode == 1) {
          conversation.setSuggestedText(suggestion);
          LiveChatController.getInstance().sendConversation(true, conversation);
        } else if (suggestionMode == 2) {
          conversation.setCorrectedText(suggestion);
          conversation.setAutoCorrected(true);
          LiveChatController.getInstance().sendConversation(true, conversation);
        }
      }
    }
  }

  private boolean isMyselfMessage(String text) {
    StringTokenizer tokenizer = new StringTokenizer(text, " ");
    return tokenizer.countTokens() == 2
      && tokenizer.nextToken().equalsIgnoreCase("Myself");
  }

  private void setupSwipeReply() {
    // Drag flags are 0 and only right swipes are enabled, so rows can be swiped to reply but never
    // reordered.
    ItemTouchHelper.SimpleCallback itemTouchHelper = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT) {
      @Override
      public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        // Returns false because rows cannot be moved.
        return false;
      }

      @Override
      public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
          float width = viewHolder.itemView.getWidth();
          if (swipeOffset <= 0 && dX > 0) {
            // The reply starts once the drag passes one fifteenth of the row width; for a 450 px
            // row that is 30 px.
            if (dX > width / 15.0) {
              // Row 0 never opens a reply, and swipedPosition stops the many draw frames of one
              // swipe from opening it again.
              if (viewHolder.getAdapterPosition() != swipedPosition && viewHolder.getAdapterPosition() > 0) {

                showReplyFor(viewHolder);
                swipedPosition = viewHolder.getAdapterPosition();
              }
            }
          }
        }
        // The default drawing still moves the row, whether or not a reply was started.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
      }

      @Override
      public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Returning 0 turns off swiping for action bubbles (type 8), for chatFrom 1 messages from
        // another user, and for messages without text; row 0 keeps the default flags.
        int position = viewHolder.getAdapterPosition();
        if (position > 0) {
          LiveChatConversation conversation = ((FirebaseRecyclerAdapter<LiveChatConversation, RecyclerView.ViewHolder>) FrgLiveChatConversation.this.recyclerView.getAdapter()).getItem(position);
          if (conversation.getType() == 8)
            return 0;
          else if (conversation.getChatFrom() == 1 && !conversation.getfromUser().equals(UserSession.getInstance().getUserName()))
            return 0;
          else if (StringUtils.isNullOrEmpty(conversation.getText()))
            return 0;
        }
        return super.getMovementFlags(recyclerView, viewHolder);
      }

      private void showReplyFor(RecyclerView.ViewHolder viewHolder) {
        int position = viewHolder.getAdapterPosition();
        ScrLiveChatConversation activity = (ScrLiveChatConversation) getActivity();
        // Vibrates for 175 as tactile feedback that the reply was triggered.
        UiUtils.vibrate2(175);
        LiveChatConversation conversation = ((FirebaseRecyclerAdapter<LiveChatConversation, RecyclerView.ViewHolder>) recyclerView.getAdapter()).getItem(position);
        // Kept so item event 1 can scroll back to this row while the keyboard is open.
        replyPosition = position;
        // Passes the text shown in the swiped holder's text view, together with the model and its
        // position, to the activity's reply bar.
        activity.showReplyBar(true, ((BubbleViewHolder) viewHolder).tvText.getText().toString(), conversation, position);
      }

      @Override
      public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        // Rebinding the row after 100 ms puts the swiped view back in place, because the swipe
        // never removes the item.
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            recyclerView.getAdapter().notifyItemChanged(viewHolder.getAdapterPosition());
          }
        }, 100);
        swipeOffset = 0;
      }
    };
    new ItemTouchHelper(itemTouchHelper).attachToRecyclerView(recyclerView);
  }


  /**
   * Posts the scroll so it runs after pending layout work and uses the item count at that moment.
   * Negative targets are ignored; for example, -9999 with an empty list becomes -1 and nothing
   * happens.
   */
  public void scrollToPosition(int position, boolean smooth) {
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    if (adapter == null)
      return;

    new Handler().post(new Runnable() {
      @Override
      public void run() {
        int target = position;
        // -9999 stands for the last item
        if (target == -9999) {
          target = adapter.getItemCount() - 1;
        }
        if (target < 0)
          return;
        // A non-smooth scroll jumps through the layout manager; a smooth scroll animates through
        // the RecyclerView.
        if (!smooth) recyclerView.getLayoutManager().scrollToPosition(target);
        else recyclerView.smoothScrollToPosition(target);
      }
    });
  }

  @Override
  public int eventNotify(int event, Object value) {

    switch (event) {
      case 26: {
        FragmentActivity activity = getActivity();
        // Skipped when the fragment has no activity or is not added, because the RecyclerView may
        // be gone.
        if (activity == null || !isAdded()) break;
        // Adapter notifications must run on the UI thread, so the refresh is posted there.
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            int position = (int) value;
            if (position > -1) {
              recyclerView.getAdapter().notifyItemChanged(position);
            } else {
              recyclerView.getAdapter().notifyDataSetChanged();
            }
          }
        });
        break;
      }
      case 68: {
        showErrorDialog(getString(R.string.msg_not_connected_to_internet));
        break;
      }
    }
    return 3;
  }

  @Override
  public void onItemEvent(int event, Object data) {

    switch (event) {

      case 1: {
        autoScroll = (boolean) data;
        if (autoScroll) {
          // Posted so the keyboard check and the scroll happen after the current layout pass.
          recyclerView.post(new Runnable() {
            @Override
            public void run() {
              ScrLiveChatConversation activity = (ScrLiveChatConversation) getActivity();
              // With the keyboard hidden, the list follows new content only if the user was
              // already at the bottom; with it shown, the list keeps the replied-to row in view.
              if (!activity.isKeyboardVisible()) {
                if (atBottom)
                  scrollToPosition(-9999, false);
              } else {
                scrollToPosition(replyPosition, false);
              }
            }
          });
        }
        break;
      }
      case 2: {
        scrollToPosition((int) data, false);
        break;
      }
      case 3: {
        scrollToPosition((int) data, true);
        break;
      }
      case 4: {
        // Stops any playback before recording starts, so the player and the recorder never run
        // together.
        resetAudioState();
        isRecording = true;
        break;
      }
      case 5: {
        isRecording = false;
        break;
      }
      case 6: {
        playAudio(data);
        break;
      }
      case 7: {
        LiveChatConversation conversation = (LiveChatConversation) data;
        // Remembered so scrollRunnable can return to this row after the list changes.
        highlightPosition = conversation.getPos();
        openMediaPreview(conversation);
        break;
      }
      case 8: {
        // While recording, the given bubble is only redrawn and cleared; pausePlayback then has no
        // active bubble to act on.
        if (isRecording)
          clearActiveBubble((AudioBubble) data);
        pausePlayback();
        selectAudioBubble((AudioBubble) data);
        break;
      }
      case 9: {
        seekAudioBubble((AudioBubble) data);
        break;
      }
      case 10: {
        // Allows the same row to trigger a reply again on the next swipe.
        swipedPosition = -1;
        break;
      }
      case 11: {
        // Stored so onStop can dismiss it if it is still showing.
        popupWindow = (PopupWindow) data;
        break;
      }

    }
  }

  /**
   * Opens the preview for the message's local media file with its caption and creation time
   * formatted as "h:mm aa", using request code 106.
   */
  private void openMediaPreview(LiveChatConversation conversation) {
    Intent intent = new Intent(getActivity(), ScrMediaPreview.class);
    intent.putExtra("EXTRA_IMAGE_PATH", conversation.getLocalMediaPath());
    intent.putExtra("EXTRA_CAPTION", conversation.getText());
    intent.putExtra("EXTRA_TIME_TEXT", TimeFormatter.formatMillis("h:mm aa", conversation.getCreationTS()));
    startActivityForResult(intent, 106);
  }

  /**
   * Built inside runOnUiThread because eventNotify may call it from any thread; nothing is shown
   * once the fragment has lost its activity.
   */
  private void showErrorDialog(String errorMessage) {
    final FragmentActivity activity = getActivity();
    if (activity != null) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          ConfirmationDialog errorDialog = new ConfirmationDialog(activity,
            0,
            errorMessage,
            getString(R.string.dlg_btn_ok),
            true,
            null);
          errorDialog.show();
        }
      });
    }
  }

  /**
   * Acts as a play/pause toggle on a bubble. Tapping bubble A starts it fresh; tapping A while it
   * plays pauses it; tapping A again resumes it, because the media paths match. Tapping B while A
   * is active stops A, rebinds A's row, then starts B from the beginning.
   */
  private void playAudio(Object obj) {

    if (isRecording) {
      UiUtils.showResToast(R.string.msg_cannot_play_while_recording, Toast.LENGTH_SHORT);
      return;
    }
    AudioBubble audioBubble = (AudioBubble) obj;
    // Moving to another bubble fully stops the old one and redraws its row without a payload, so
    // it returns to its idle look.
    if (activeAudioBubble != null && audioBubble.positionInList != activeAudioBubble.positionInList) {
      stopPlayback();
      chatAdapter.notifyItemChanged(activeAudioBubble.positionInList);
      activeAudioBubble = null;
    }
    // Resuming is detected by comparing getMediaPath, although playback reads getLocalMediaPath.
    boolean isResuming = activeAudioBubble != null &&
      audioBubble.conversation.getMediaPath().equals(activeAudioBubble.conversation.getMediaPath());
    activeAudioBubble = audioBubble;
    // Bubbles read this static position when rendering to decide which row shows playback state.
    AudioBubble.setActiveBubblePos(activeAudioBubble.positionInList);
    if (AudioBubble.isPlaying()) {
      pausePlayback();
      // Payload 0 asks for a partial rebind of the row rather than a full one.
      chatAdapter.notifyItemChanged(activeAudioBubble.positionInList, 0);
    } else {
      startPlayback(isResuming);
      ScrLiveChatConversation activity = (ScrLiveChatConversation) getActivity();
      activity.updateToolbar();
    }
  }

  /**
   * Refuses to play unless the local file exists. A resume restarts the existing player where it
   * paused. Otherwise it resets the player to idle, or builds a new one when reset throws (null
   * after a release, or an illegal state), then loads and prepares the file synchronously.
   */
  public void startPlayback(boolean isResuming) {
    String mediaPath = activeAudioBubble.conversation.getLocalMediaPath();
    if (StringUtils.isNullOrEmpty(mediaPath) || !new File(mediaPath).exists()) {
      UiUtils.showResToast(R.string.msg_audio_play_error, Toast.LENGTH_SHORT);
      return;
    }
    if (activeAudioBubble != null) {
      AudioBubble.setPlaying(true);
      AppLogger.log(Log.DEBUG, "FrgLiveChatConversation", "MediaPlayer : Playing");

      // A resume needs a live player; after handlePlayException or onError has released it, the
      // code falls through to a fresh load.
      if (isResuming && mediaPlayer != null) {
        mediaPlayer.start();
        startProgressTimer();
        return;
      }
      boolean shouldCreatePlayer = false;
      try {
        mediaPlayer.reset();
      } catch (IllegalStateException | NullPointerException ex) {
        shouldCreatePlayer = true;
      }
      try {
        if (shouldCreatePlayer)
          createMediaPlayer();
        mediaPlayer.setDataSource(mediaPath);
        mediaPlayer.prepare();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
          @Override
          public void onPrepared(MediaPlayer mp) {
            mp.start();
            startProgressTimer();
          }
        });
      } catch (IllegalArgumentException e) {
        handlePlayException(e);
      } catch (SecurityException e) {
        handlePlayException(e);
      } catch (IllegalStateException e) {
        handlePlayException(e);
      } catch (IOException e) {
        handlePlayException(e);
      }
    }
  }


  /**
   * The static playing flag is cleared even when the player is already null, so the bubble stops
   * showing itself as playing. Cancelling the timer freezes the progress display at its current
   * value.
   */
  public void pausePlayback() {
    if (activeAudioBubble != null) {

      AppLogger.log(Log.DEBUG, "FrgLiveChatConversation", "AudioBubble : Pausing");
      AudioBubble.setPlaying(false);
      if (mediaPlayer == null)
        return;
      if (mediaPlayer.isPlaying()) {
        mediaPlayer.pause();
      }
      cancelProgressTimer();
    }
  }

  /**
   * Redraws the given bubble's row with a full rebind and leaves no active bubble.
   */
  private void clearActiveBubble(AudioBubble audioBubble) {
    this.activeAudioBubble = audioBubble;
    chatAdapter.notifyItemChanged(this.activeAudioBubble.positionInList);
    activeAudioBubble = null;
  }

  /**
   * Marks the bubble as the active row and redraws it, but leaves activeAudioBubble null. A later
   * playAudio on it therefore starts fresh rather than resuming.
   */
  private void selectAudioBubble(AudioBubble audioBubble) {
    if (isRecording) {
      UiUtils.showResToast(R.string.msg_cannot_play_while_recording, Toast.LENGTH_SHORT);
      return;
    }
    if (activeAudioBubble != null && audioBubble.positionInList != activeAudioBubble.positionInList) {
      stopPlayback();
      chatAdapter.notifyItemChanged(activeAudioBubble.positionInList);
      activeAudioBubble = null;
    }
    this.activeAudioBubble = audioBubble;
    AudioBubble.setActiveBubblePos(this.activeAudioBubble.positionInList);
    if (activeAudioBubble != null) {
      chatAdapter.notifyItemChanged(this.activeAudioBubble.positionInList, 0);
      activeAudioBubble = null;
    }
  }

  /**
   * Jumps to the static seek position held by AudioBubble. If audio is playing it pauses, seeks,
   * and plays again; if not, it starts playback and then seeks, giving up and resetting when
   * startPlayback left no player.
   */
  private void seekAudioBubble(AudioBubble audioBubble) {
    if (isRecording) {
      UiUtils.showResToast(R.string.msg_cannot_play_while_recording, Toast.LENGTH_SHORT);
      return;
    }
    if (activeAudioBubble != null && audioBubble.positionInList != activeAudioBubble.positionInList) {
      stopPlayback();
      chatAdapter.notifyItemChanged(activeAudioBubble.positionInList);
      activeAudioBubble = null;
    }
    boolean isResuming = activeAudioBubble != null &&
      audioBubble.conversation.getMediaPath().equals(activeAudioBubble.conversation.getMediaPath());
    activeAudioBubble = audioBubble;
    AudioBubble.setActiveBubblePos(activeAudioBubble.positionInList);

    if (AudioBubble.isPlaying()) {
      pausePlayback();
      // The seek uses the player as it is before startPlayback, which may reset or rebuild it when
      // the clip is not being resumed.
      mediaPlayer.seekTo(AudioBubble.getAudioSeek());
      startPlayback(isResuming);
      chatAdapter.notifyItemChanged(this.activeAudioBubble.positionInList, 0);
    } else {
      startPlayback(isResuming);
      if (mediaPlayer != null) {
        mediaPlayer.seekTo(AudioBubble.getAudioSeek());
      } else {
        AppLogger.log(Log.DEBUG, "FrgLiveChatConversation", "handleSeekEvent : mediaPlayer null stopping");
        resetAudioState();
      }
      ScrLiveChatConversation activity = (ScrLiveChatConversation) getActivity();
      activity.updateToolbar();
    }
  }

  /**
   * Clears the static bubble state, stops the player if it is playing, and resets it to idle so
   * the next setDataSource is allowed; unlike pausePlayback, progress is discarded.
   */
  public void stopPlayback() {
    if (activeAudioBubble != null) {
      AppLogger.log(Log.DEBUG, "FrgLiveChatConversation", "AudioBubble : Stopping");
      AudioBubble.reset();

      if (mediaPlayer == null)
        return;

      if (mediaPlayer.isPlaying()) {
        mediaPlayer.stop();
      }
      mediaPlayer.reset();
      cancelProgressTimer();
    }
  }

  /**
   * The fragment itself receives completion and error callbacks, and both return the UI to its
   * idle state.
   */
  private void createMediaPlayer() {
    mediaPlayer = new MediaPlayer();
    mediaPlayer.setOnCompletionListener(this);
    mediaPlayer.setOnErrorListener(this);
  }

  private void releaseMediaPlayer() {
    AppLogger.log(Log.DEBUG, "FrgLiveChatConversation", "AudioBubble : Releasing resources");
    if (mediaPlayer != null) {
      mediaPlayer.release();
    }
    // Set to null even if release was skipped, so startPlayback's reset throws
    // NullPointerException and a new player is created.
    mediaPlayer = null;

  }

  /**
   * Logs the failure, marks playback stopped and drops the player; the next play builds a new one.
   */
  private void handlePlayException(Exception exception) {
    AppLogger.log(Log.ERROR, "FrgLiveChatConversation", "AudioBubble : handlePlayExceptions(): " + "Exception: " + exception.getMessage());
    AudioBubble.setPlaying(false);
    releaseMediaPlayer();
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    // At the natural end of a clip, stops the player, redraws the row and clears the active
    // bubble.
    resetAudioState();
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    AppLogger.log(Log.ERROR, "FrgLiveChatConversation", "AudioBubble: onError(): what: " + what + " extra: " + extra);
    UiUtils.showResToast(R.string.msg_audio_play_error, Toast.LENGTH_SHORT);
    resetAudioState();
    releaseMediaPlayer();
    // Returning false makes MediaPlayer also call onCompletion, which finds activeAudioBubble
    // already null and does nothing.
    return false;
  }

  private void startProgressTimer() {
    // Counts down over the clip's full duration, ticking every second; a 45 s clip gives about 45
    // updates.
    progressTimer = new AudioProgressTimer(mediaPlayer.getDuration(), 1000L);
    progressTimer.start();
  }

  private void cancelProgressTimer() {
    if (progressTimer != null) {
      progressTimer.cancel();
      progressTimer = null;
    }
  }

  /**
   * Drives the progress display once per second while audio plays; onFinish does nothing because
   * onCompletion handles the end of the clip.
   */
  public class AudioProgressTimer extends CountDownTimer {

    AudioProgressTimer(long totalTime, long interval) {
      super(totalTime, interval);
    }

    @Override
    public void onFinish() {
    }

    @Override
    public void onTick(long millisUntilFinished) {
      int currentPosition = mediaPlayer.getCurrentPosition();
      int totalDuration = mediaPlayer.getDuration();
      AudioBubble.setTimeElapsed(TimeFormatter.formatDuration(currentPosition));
      // The percentage is integer math: 15,000 ms into a 60,000 ms clip gives 25; a duration of 0
      // gives 0 to avoid dividing by zero.
      int progress = totalDuration > 0 ? ((currentPosition * 100) / totalDuration) : 0;
      AudioBubble.setAudioProgress(progress);
      // Partial rebind with payload 0, so only the playing row refreshes its progress.
      chatAdapter.notifyItemChanged(activeAudioBubble.positionInList, 0);
    }
  }

  /**
   * Has no effect when no bubble is active, which makes it safe to call repeatedly, for example
   * from both onError and onCompletion.
   */
  private void resetAudioState() {
    if (activeAudioBubble != null) {
      stopPlayback();
      chatAdapter.notifyItemChanged(activeAudioBubble.positionInList, 0);
      activeAudioBubble = null;
    }
  }

  /**
   * Picks the bubble class from the message type: 1 text, 2 audio, 3 image, 8 action; any other
   * type falls back to a text bubble. This matches the holder choice in onCreateViewHolder.
   */
  public Bubble createBubble(LiveChatConversation conversation) {
    LiveChat liveChat = LiveChatController.getInstance().getLiveChat();
    Bubble bubble = new TextBubble(conversation, liveChat, this);
    switch (conversation.getType()) {
      case 1: {
        bubble = new TextBubble(conversation, liveChat, this);
        break;
      }
      case 2: {
        bubble = new AudioBubble(conversation, liveChat, this);
        break;
      }
      case 3: {
        bubble = new ImageBubble(conversation, liveChat, this);
        break;
      }
      case 8: {
        bubble = new ActionBubble(conversation, liveChat, this);
        break;
      }
    }
    return bubble;
  }

  @Override
  public void onStop() {
    super.onStop();
    // Stops audio once the screen is no longer visible, and closes any popup a bubble registered
    // through item event 11.
    resetAudioState();
    if (popupWindow != null && popupWindow.isShowing())
      popupWindow.dismiss();
  }

  /**
   * Cancels both the timer and its task, and can be called again safely because of the null check.
   */
  private void stopRefreshTimer() {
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
    // First run is immediate, then one run every 60,000 ms on the Timer's own background thread.
    refreshTimer.schedule(refreshTask, 0, 1000 * 60);//1 minute
  }

  /**
   * Runs on the Timer thread, so the full list refresh is posted to the UI thread; it is skipped
   * once the fragment has no activity.
   */
  public class RefreshTask extends TimerTask {
    @Override
    public void run() {
      if (chatAdapter != null) {
        final Activity activity = getActivity();
        if (activity != null)
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              chatAdapter.notifyDataSetChanged();
            }
          });
      }
    }
  }


}
