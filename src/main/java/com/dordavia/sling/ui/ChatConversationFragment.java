/*
 * Shows one chat session as a list of typed message bubbles read from a database cursor, and runs
 * the session's live controls around that list. Events from the event manager's channels enter
 * through eventNotify, and item events from the host activity enter through onItemEvent. Most of
 * them end in reloading the cursor, notifying the adapter, scrolling, or toggling the typing
 * indicator, and are posted to the UI thread first. For an active session, timer events drive a
 * countdown with alert tones at fixed remaining times. The default user type gets a timed offer to
 * extend the session; the other user type gets a menu drawer of keyboard and mic toggles that send
 * commands. Audio bubbles share static playback state on AudioBubble2, which a one-second
 * main-looper loop updates while the media player plays.
 */
package com.dordavia.sling.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.framework.core.events.EventListener;
import com.framework.core.events.EventManager;
import com.framework.core.logging.AppLogger;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.communication.CommunicationController;
import com.dordavia.sling.controller.ChatController;
import com.dordavia.sling.database.ChatConversationManager;
import com.dordavia.sling.database.UserProfileManager;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.media.MediaPlayerComponent;
import com.dordavia.sling.model.ChatConversation;
import com.dordavia.sling.model.Session;
import com.dordavia.sling.ui.utils.ChatActionFactory;
import com.dordavia.sling.ui.utils.SwipeGestureListener;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.TimeFormatter;
import com.dordavia.sling.util.UiUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own click, touch, event-manager and item-event listener, so every callback funnels
 * into the switch statements below. The activity field must already be set by onAttach when
 * onCreate runs, because onCreate casts it to ScrChatConversation.
 */
public class ChatConversationFragment extends BaseFragment
    implements View.OnClickListener, View.OnTouchListener, EventListener , ItemEventListener
{
    /**
     * Read from the "session_id" argument; it keys the cursor query, the session lookups and every
     * command or extension request sent from here.
     */
    private long                        sessionId;
    private ListView                    chatList                = null;
    private TextView                    sessionTimerView        = null;
    private LinearLayout                animationDrawer         = null;
    private ChatAdapter                 adapter                 = null;
    private LinearLayout                tutorMenuBar;
    private LinearLayout                studentMenuBar;
    private TextView                    extensionTimerText;
    private SwipeGestureListener        swipeListener;
    private GestureDetector             gestureDetector;
    /**
     * The bubble whose audio is playing or paused, or null when none is. Only handleAudioPlayPause
     * sets it, and stopAudioBubble and onAudioFinished clear it.
     */
    private AudioBubble2 currentAudioBubble = null;
    /**
     * Replaced on every reloadCursor; onDestroy closes whichever cursor is held at the end.
     */
    private Cursor                      cursor                  = null;
    /**
     * True while the tutor drawer sits at y 0. toggleDrawer flips it as soon as the animation
     * starts, not when it ends.
     */
    public boolean                      drawerOpen              = false;
    /**
     * Set in onAttach and cleared in onDetach; the event handlers use it to post work to the UI
     * thread and to start activities.
     */
    private Activity                    activity                = null;
    /**
     * The timer alerts fire only on a tick whose formatted text equals one of these three strings
     * exactly, because onTimerTick compares them with equals.
     */
    private String                      extensionPromptTime     = "03:00";
    private String                      twoMinTime              = "02:00";
    private String                      oneMinTime              = "01:00";
    /**
     * The last of item events 3 or 4 handled, so a repeated 3 or 4 does not scroll to the end
     * again.
     */
    private int                         lastEvent               = -1;
    /**
     * Read from the "isActive" argument; it gates the countdown, the drawer, the first-row margins
     * and the typing margin.
     */
    private boolean                     active;
    /**
     * Guards the two-minute alert for this fragment instance only, unlike the extension prompt
     * flag, which is kept in SettingsManager.
     */
    private boolean                     twoMinAlertShown;
    /**
     * The last formatted countdown text. Both onTimerTick and the extension timer's onTick write
     * it, and the delayed runnable in refreshSessionUi shows it.
     */
    private String                      remainingTime;
    private Timer                       typingTimer             = null;
    private TypingDotsTask              typingTask              = null;
    /**
     * The typing dots first advance 500 ms after the timer starts, then every 500 ms.
     */
    private final long                  typingDelay             = 500;
    private final long                  typingPeriod            = 500;
    /**
     * Captured on item event 8. Event 3 scrolls to the end only when this equals the index of the
     * last row.
     */
    private int                         mediaScrollPosition     = -1;
    /**
     * Recorded on item events 3 and 9. Event 4 scrolls to the end only if the last row was visible
     * at that moment.
     */
    private int                         lastScrollPosition      = -1;
    /**
     * While true, the last bubble's bottom margin grows by the typing-dot drawable height plus 24
     * dp, which leaves room below it for the indicator.
     */
    private boolean                     typingVisible           = false;
    /**
     * Loaded only in the non-tutor branch of refreshSessionUi; slideDrawer plays them.
     */
    private Animation                   hideAnimation;
    private Animation                   showAnimation;
    /**
     * Length of the extension prompt window: 60 * 1000 = 60000 ms. The field initializer of
     * sessionExtensionTimer reads it, so it must stay declared above that timer, and later changes
     * do not reach the timer already built.
     */
    private int                         sessionTimeoutMs        = 60 * 1000;  //  1 minute

    /**
     * Counts down the extension prompt once per second after onTimerTick starts it. The Yes and No
     * buttons cancel it; if neither is pressed, onFinish hides the prompt.
     */
    private CountDownTimer     sessionExtensionTimer = new CountDownTimer(sessionTimeoutMs, 1000)
    {
        @Override
        public void onTick(final long millisUntilFinished)
        {
            // Null once the fragment is detached; the tick is then skipped rather than touching
            // views.
            final Activity activity = getActivity();

            if (activity != null)
            {
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Writes the shared remainingTime, the same field the session countdown
                        // uses, then shows it in the prompt's own text view.
                        remainingTime = TimeFormatter.formatDuration(millisUntilFinished);
                        extensionTimerText.setText(remainingTime);
                    }
                });
            }
        }

        @Override
        public void onFinish()
        {
            // Reached only when the student answered neither Yes nor No within the window.
            AppLogger.log(Log.DEBUG, "FrgChatConversation", "mSessionExtendedCountDownTimer : Timeout for extending the session. THE END");
            Activity activity = getActivity();

            if (activity != null)
            {
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Hides the student menu first, then slides the drawer out with the hide
                        // animation.
                        studentMenuBar.setVisibility(View.GONE);
                        slideDrawer(false); //  Close Drawer
                    }
                });
            }
        }
    };

    public ChatConversationFragment()
    {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Both keys must be in the arguments bundle; a missing key reads as 0 or false.
        sessionId   = getArguments().getLong("session_id");
        active      = getArguments().getBoolean("isActive");

        // Subscribes to channels 1, 6 and 8 before handing this fragment to the activity as its
        // item-event listener.
        registerEvents();

        //  Set event listener
        ((ScrChatConversation) activity).setItemEventListener(this);
    }

    /**
     * Channels 1, 6 and 8 stay subscribed from onCreate until onDestroyView. Channel 2 is handled
     * separately by registerAudioEvents.
     */
    private void registerEvents()
    {
        //  Register this class to receive events
        EventManager.getInstance().getChannel(1).register(this, 1000);
        EventManager.getInstance().getChannel(6).register(this, 1000);
        EventManager.getInstance().getChannel(8).register(this, 1000);
    }

    /**
     * Mirrors registerEvents channel for channel, so no callbacks reach eventNotify after the view
     * is gone.
     */
    private void unregisterEvents()
    {
        //  UnRegister this class from receiving events
        EventManager.getInstance().getChannel(1).unregister(this);
        EventManager.getInstance().getChannel(6).unregister(this);
        EventManager.getInstance().getChannel(8).unregister(this);
    }

    /**
     * Channel 2 is subscribed only while a bubble plays: play registers it, and pause, stop and
     * completion unregister it.
     */
    private void registerAudioEvents()
    {
        EventManager.getInstance().getChannel(2).register(this, 1000);
    }

    private void unregisterAudioEvents()
    {
        EventManager.getInstance().getChannel(2).unregister(this);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Stops the typing timer too, so its task stops posting dot updates once the view is
        // destroyed.
        unregisterEvents();
        stopTypingTimer();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        //  close cursor
        if (cursor != null)
        {
            cursor.close();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Any playing audio stops when the fragment pauses, so playback never continues in the
        // background.
        stopAudioAndRefresh();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        activity = null;
    }

    /**
     * Does nothing when no bubble is current; otherwise it stops playback and redraws the list so
     * the bubble shows its stopped state.
     */
    private void stopAudioAndRefresh()
    {
        //  stop audio bubble
        if (currentAudioBubble != null)
        {
            stopAudioBubble();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without a parent; the fragment manager attaches the returned view.
        View view = inflater.inflate(R.layout.frg_chat_conversation, null);
        chatList            = (ListView) view.findViewById(R.id.lvChatConversation);
        sessionTimerView    = (TextView) view.findViewById(R.id.tvSessionTimer);
        tutorMenuBar        = (LinearLayout)view.findViewById(R.id.llMenuBarDrawerTutor);
        studentMenuBar      = (LinearLayout)  view.findViewById(R.id.llMenuBarDrawerStudent);
        animationDrawer     = (LinearLayout) view.findViewById(R.id.llAnimationDrawer);

        // scrollToLast only posts a delayed runnable, so the adapter that refreshSessionUi creates
        // further down exists by the time it runs 300 ms later.
        if (active)
        {
            scrollToLast(true);
        }

        // Swipe handling exists only for the non-default user type; onTouch depends on
        // gestureDetector, which is created only here.
        if (!UtterApp.isDefaultUserType)
        {
            swipeListener   = new SwipeGestureListener(this);
            gestureDetector = new GestureDetector(activity, swipeListener);

            //setting ontouch listener on chatlist to handle swipe gesture
            chatList.setOnTouchListener(this);
        }

        refreshSessionUi();

        return view;
    }

    /**
     * Rebuilds the session chrome from active and the user type, then reloads the cursor and
     * creates a fresh adapter. An inactive session hides the timer. An active tutor gets an open
     * menu drawer. Every other case gets the student extension menu wiring with the drawer closed.
     */
    public void refreshSessionUi()
    {
        //  If session is not active then hide timer layout
        if (!active)
        {
            sessionTimerView.setVisibility(View.GONE);
        }
        else
        {
            // The handler binds to the calling thread's looper; after 800 ms it shows whatever
            // remainingTime holds, which is null if no tick has arrived yet.
            final Handler cHandler  = new Handler();
            final Runnable r        = new Runnable()
            {
                @Override
                public void run()
                {
                    sessionTimerView.setText(remainingTime);
                    sessionTimerView.setVisibility(View.VISIBLE);
                }
            };
            cHandler.postDelayed(r, 800);
        }

        // Tutor branch: each button is first marked selected by setupMenuButton, then set to the
        // controller's current keyboard or mic state.
        if (active && !UtterApp.isDefaultUserType)    //  Tutor
        {
            drawerOpen = true;
            tutorMenuBar.setVisibility(View.VISIBLE);

            ImageView keyboardEnabled   = (ImageView) tutorMenuBar.findViewById(R.id.ivMenuKeyboard);
            setupMenuButton(keyboardEnabled);
            keyboardEnabled.setSelected(ChatController.getInstance().getKeyboardEnabled());

            ImageView micEnabled        = (ImageView) tutorMenuBar.findViewById(R.id.ivMenuMic);
            setupMenuButton(micEnabled);
            micEnabled.setSelected(ChatController.getInstance().getMicEnabled());
        }
        else
        {
            //  Drawer is closed initially
            drawerOpen = false;
            tutorMenuBar.setVisibility(View.GONE);

            studentMenuBar.findViewById(R.id.btnNO) .setOnClickListener(this);
            studentMenuBar.findViewById(R.id.btnYes).setOnClickListener(this);

            // Only this branch assigns extensionTimerText, which the extension timer's onTick
            // writes into.
            extensionTimerText = (TextView) studentMenuBar.findViewById(R.id.tvSessionExtensionTimer);

            // Only this branch loads these animations, which slideDrawer uses for the student
            // prompt.
            hideAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_top);
            showAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_top);
        }

        // Cursor first, because createAdapter hands the current cursor to a new ChatAdapter and
        // attaches it to the list.
        reloadCursor();
        createAdapter();
    }

    /**
     * Registers the button with this fragment's onClick and starts it selected; the caller then
     * overwrites the selection with the real state.
     */
    private void setupMenuButton(ImageView btn)
    {
        btn.setOnClickListener(this);
        btn.setSelected(true);
    }

    /**
     * Replaces the held cursor with a new query for this session; the old one is not closed here.
     */
    public void reloadCursor()
    {
        cursor = ChatConversationManager.getInstance().getSessionCursor(sessionId);
    }

    /**
     * Flags 0 sets neither auto-requery nor a content observer, so the list changes only when this
     * code reloads the cursor.
     */
    public void createAdapter()
    {
        adapter = new ChatAdapter(activity, cursor, 0);
        chatList.setAdapter(adapter);
    }

    /**
     * Maps conversation types 1 to 6 to bubble classes and returns null for any other type. This
     * mapping, newView and getViewTypeCount must stay in step, since the adapter's view type is
     * the conversation type minus 1.
     */
    public ChatBubble createBubble( ChatConversation conversation )
    {
        ChatBubble bubble;

        switch (conversation.getType())
        {
            case 1:
                bubble = new ChatConversationBubbleItem(conversation);
                break;

            case 2:
                bubble = new AudioBubble2(conversation);
                break;

            case 3:
                bubble = new ImageBubbleItem(conversation);
                break;

            case 4:
                bubble = new VideoChatBubble(conversation);
                break;

            case 5:
                bubble = new CommandBubbleItem(conversation);
                break;

            case 6:
                bubble = new ChatFeedbackBubble(conversation);
                break;

            default:
                bubble = null;
        }

        return bubble;
    }

    //  #########################################################################################
    //  Event Handler
    //  #########################################################################################

    /**
     *   Notifies an event to the listeners of this event
     *
     *   @param  pEventID    event id
     *   @param  pEventData  event data
     *
     *   @return notification status
     */
    @Override
    public int eventNotify(int pEventID, Object pEventData)
    {
        // Handled ids 1 to 7 and 22 return 2; every other id, including the later handled ones and
        // the default, returns 3.
        int     eventType = 2;

        // The log text in each case names the event behind its id.
        switch (pEventID)
        {
            case 1:
                AppLogger.log(Log.DEBUG, "ChatConversationFragment: eventNotify(): REFRESH_LIST");
                refreshChatList();
                break;

            case 2:
                AppLogger.log(Log.DEBUG, "ChatConversationFragment: eventNotify(): AUDIO_BUBBLE_PLAY_PAUSE");
                // The event data is the AudioBubble2 whose play or pause button was tapped.
                handleAudioPlayPause(pEventData);
                break;

            case 3:
                AppLogger.log(Log.DEBUG, "ChatConversationFragment: eventNotify(): MEDIA_COMPLETE");
                // Completion and error end playback the same way: audio events are unregistered,
                // the progress loop stops and the static state resets.
                onAudioFinished();
                break;

            case 4:
                AppLogger.log(Log.DEBUG, "ChatConversationFragment: eventNotify(): MEDIA_ERROR");
                onAudioFinished();
                break;

            case 5:
                AppLogger.log(Log.DEBUG, "ChatConversationFragment: eventNotify(): MEDIA_PLAY_STARTED");
                // The progress loop starts only when the player reports that playback started, not
                // when play is requested.
                startAudioProgress2();
                break;

            case 6:
                AppLogger.log(Log.DEBUG, "ChatConversationFragment: eventNotify(): VIDEO_BUBBLE_PLAY");
                openMediaPreview(pEventData, true);
                break;

            case 7:
                AppLogger.log(Log.DEBUG, "ChatConversationFragment: eventNotify(): IMAGE_BUBBLE_VIEW");
                openMediaPreview(pEventData, false);
                break;

            case 22:
                // The data is the remaining session time in milliseconds.
                onTimerTick(pEventData);
                break;

            case 25:
                AppLogger.log(Log.DEBUG, "ChatConversationFragment: eventNotify(): REFRESH_SCROLL_CHATS");
                // Reloads the cursor, then scrolls to the newest row after the 300 ms delay.
                refreshAndScroll();
                eventType = 3;
                break;

            case 26:
                AppLogger.log(Log.DEBUG, "ChatConversationFragment: eventNotify(): REFRESH_CHATS");
                refreshChatList();
                eventType = 3;
                break;

            case 68:
                AppLogger.log(Log.DEBUG, "ChatConversationFragment: eventNotify(): MEDIA_UPLOAD_CONNECTIVITY_FAILURE");
                // Upload and download connectivity failures show the same dialog.
                showMessageDialog(getString(R.string.msg_not_connected_to_internet));
                eventType = 3;
                break;

            case 69:
                AppLogger.log(Log.DEBUG, "ChatConversationFragment: eventNotify(): MEDIA_DOWNLOAD_CONNECTIVITY_FAILURE");
                showMessageDialog(getString(R.string.msg_not_connected_to_internet));
                eventType = 3;
                break;

            case 83:
                // The toast is shown on the UI thread with the err_session_extend string.
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        UiUtils.showResToastAt(R.string.err_session_extend, Toast.LENGTH_SHORT, Gravity.CENTER);
                    }
                });
                eventType = 3;
                break;

            default:
                eventType = 3;
                break;
        }

        return eventType;
    }

    /**
     * Unboxes the tick as a long, so event data that is not a Long throws ClassCastException on
     * the UI thread. At most one alert runs per tick, because the checks form an else-if chain.
     * The extension prompt runs once for the default user type, guarded by a SettingsManager flag.
     * The two-minute alert runs once per fragment instance. The one-minute alert has no guard, so
     * two ticks formatting to "01:00" alert twice.
     */
    private void onTimerTick(final Object pEventData)
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                long time = (long) pEventData;
                remainingTime   = TimeFormatter.formatDuration(time);

                //  Session extension condition for the Student
                if (UtterApp.isDefaultUserType
                        && !SettingsManager.getInstance().getBoolean("SESSION_EXTENDED_PROMPT_SHOWN", false)
                        && remainingTime.equals(extensionPromptTime))
                {
                    // The flag is stored right after the tone, so the prompt cannot start again
                    // even if the drawer slide fails.
                    UiUtils.playSoundAndVibrate(getActivity(), R.raw.timer_alert_tone);
                    SettingsManager.getInstance().putBoolean("SESSION_EXTENDED_PROMPT_SHOWN", true);

                    //  start extension timer
                    sessionExtensionTimer.start();
                    studentMenuBar.setVisibility(View.VISIBLE);
                    slideDrawer(true);
                }
                //  Two minute alert
                else if (!twoMinAlertShown && remainingTime.equals(twoMinTime))
                {
                    UiUtils.playSoundAndVibrate(getActivity(), R.raw.timer_alert_tone);
                    UiUtils.showToastAt(getString(R.string.chat_two_min_alert), Toast.LENGTH_SHORT, Gravity.CENTER);
                    twoMinAlertShown = true;

                    if (!UtterApp.isDefaultUserType)    //  for tutor, alert student that two minutes are left
                    {
                        // The session is looked up fresh; title holds its to-id and is passed as
                        // the last argument, after the from-id.
                        Session session = ChatConversationManager.getInstance().getSession(sessionId);
                        String  title   = ChatActionFactory.getToId(session);

                        // Only the tutor side sends alert 29, to the student.
                        ChatActionFactory.getInstance().sendCommand(sessionId, 29, ChatActionFactory.getFromId(session), title);
                    }
                }
                else if (remainingTime.equals(oneMinTime))
                {
                    UiUtils.playSoundAndVibrate(getActivity(), R.raw.timer_alert_tone);
                    UiUtils.showToastAt(getString(R.string.chat_one_min_alert), Toast.LENGTH_SHORT, Gravity.CENTER);
                }
                // Runs on every tick, alert or not, so the visible countdown always matches the
                // latest tick.
                sessionTimerView.setText(remainingTime);
            }
        });
    }

    /**
     * Plays a video/image in the media preview
     *
     * @param pEventData ChatConversation media object
     * @param isPlayable is the media file video
     */
    private void openMediaPreview(Object pEventData, boolean isPlayable)
    {
        ChatConversation c = (ChatConversation) pEventData;
        Intent i = new Intent(activity, ScrMediaPreview.class);
        i.putExtra("EXTRA_IMAGE_PATH", c.getMediaPath());

        if (isPlayable)
        {
            i.putExtra("EXTRA_IS_VIDEO", true);
        }

        i.putExtra("EXTRA_CAPTION", c.getText());
        i.putExtra("EXTRA_TIME_TEXT", TimeFormatter.formatMillis(
                "h:mm aa", c.getTimestamp()
        ));

        activity.startActivity(i);
    }

    /**
     * Posted with runOnUiThread so eventNotify can call it whichever thread delivers the event;
     * the dialog has one OK button.
     */
    private void showMessageDialog(final String message)
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                ConfirmationDialog mDialog = new ConfirmationDialog(
                        activity, 0, message,
                        getString(R.string.dlg_btn_ok), true, null
                );

                mDialog.show();
            }
        });
    }

    private void refreshChatList()
    {
        // Detached fragments skip the refresh, since there is no activity to post to.
        if (activity == null)
        {
            return;
        }

        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                reloadChatList();
            }
        });
    }

    /**
     * Must run on the UI thread. changeCursor swaps in the new cursor and closes the old one, and
     * notifyDataSetChanged redraws the rows.
     */
    protected void reloadChatList()
    {
        reloadCursor();
        adapter.changeCursor(cursor);
        adapter.notifyDataSetChanged();
    }

    @SuppressWarnings("deprecation")
    private void scrollToLast(boolean checkKeyboard)
    {
        // With checkKeyboard true, the scroll waits 300 ms; otherwise it is posted with no delay,
        // which still runs after the current layout pass.
        int delay = 0;

        if (checkKeyboard)
        {
            delay = 300;
        }

        chatList.postDelayed(new Runnable()
        {
            @SuppressWarnings("deprecation")
            @Override
            public void run()
            {
                // Selects the last row using the adapter's count at run time, not at post time.
                chatList.setSelection(adapter.getCount() - 1);
            }
        }, delay);
    }

    /**
     * Used after sends, camera, keyboard and mic changes: reloads the cursor, then jumps to the
     * newest message.
     */
    private void refreshAndScroll()
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                reloadChatList();
                scrollToLast(true);
            }
        });
    }

    /**
     * Reloads without scrolling, so the list keeps its position after a correction is sent.
     */
    private void refreshAfterCorrection()
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                reloadChatList();
            }
        });
    }

    /**
     * When audio completes. Unregister events
     */
    private void onAudioFinished()
    {
        // Unregisters channel 2 before clearing state, so a late media event cannot act on a
        // bubble already cleared.
        unregisterAudioEvents();
        stopAudioProgress2();
        AudioBubble2.resetPlaybackState();
        currentAudioBubble  = null;
        adapter.notifyDataSetChanged();
    }

    /**
     * Bubbles are compared by list position, not identity, because bindView builds a new bubble
     * object on every bind. Tapping the row at position 3 while position 5 plays first stops 5;
     * resetPlaybackState makes isPlaying false, so row 3 then plays. Tapping the same row again
     * sees isPlaying true and pauses instead.
     */
    private void handleAudioPlayPause(Object pEventData)
    {
        AudioBubble2 audioBubble = (AudioBubble2) pEventData;

        //  Stop the previous audio bubble if click is on other bubble's play button
        if (currentAudioBubble != null && audioBubble.position != currentAudioBubble.position)
        {
            stopAudioBubble();
        }

        //  Store the current audio bubble
        currentAudioBubble = audioBubble;

        //  Store the position of the audio bubble
        AudioBubble2.setPlayingPosition(currentAudioBubble.position);

        //  If it was playing, pause it
        if (AudioBubble2.isPlaying())
        {
            pauseAudioBubble();
        }
        else //  Else play it
        {
            playAudioBubble();
        }

        // Redraws the list so every row reflects the static playing state.
        adapter.notifyDataSetChanged();
    }

    /**
     * Start audio playing
     */
    public void playAudioBubble()
    {
        //  Start audio bubble
        if (currentAudioBubble != null)
        {
            AudioBubble2.setPlaying(true);
            registerAudioEvents();
            MediaPlayerComponent.getInstance().play(currentAudioBubble.conversation.getMediaPath());
        }
    }

    /**
     * Pause currently playing audio
     */
    public void pauseAudioBubble()
    {
        //  Pause audio bubble
        if (currentAudioBubble != null)
        {
            AudioBubble2.setPlaying(false);
            unregisterAudioEvents();
            MediaPlayerComponent.getInstance().pause();
            stopAudioProgress2();
        }
    }

    /**
     * Stop audio playing
     */
    public void stopAudioBubble()
    {
        //  Stop audio bubble
        if (currentAudioBubble != null)
        {
            AudioBubble2.resetPlaybackState();
            unregisterAudioEvents();
            MediaPlayerComponent.getInstance().stop();
            stopAudioProgress2();
            currentAudioBubble = null;
        }
    }

    //  ---------------------------------------------------------------------------------
    //  TIME HANDLER
    //  ---------------------------------------------------------------------------------
    private Handler audioProgressHandler;

    /**
     * Every second it writes the static progress text and percentage if the player is playing,
     * redraws the list either way, then reposts itself while the handler exists.
     */
    Runnable audioProgressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (MediaPlayerComponent.getInstance().isPlaying())
            {
                updateProgressText();
                updateProgressBar();
            }
            adapter.notifyDataSetChanged();

            // The null check lets stopAudioProgress2 end the loop even when a run is already under
            // way.
            if(audioProgressHandler != null)
                audioProgressHandler.postDelayed(audioProgressUpdater, 1000);
        }

        private void updateProgressText()
        {
            AudioBubble2.setProgressText(TimeFormatter.formatDuration(MediaPlayerComponent.getInstance().getCurrentPosition()));
        }

        private void updateProgressBar()
        {
            int total    = MediaPlayerComponent.getInstance().getDuration();
            int current  = MediaPlayerComponent.getInstance().getCurrentPosition() ;
            // Integer percentage: 15000 ms into a 60000 ms clip gives 1500000 / 60000 = 25. A
            // total of zero or less gives 0 instead of dividing by zero.
            int progress = (total > 0) ? ( (current * 100) / total ) : 0;

            AudioBubble2.setProgress(progress);
        }
    };

    /**
     * Starts only when no loop is running, so repeated play-started events never stack loops. The
     * first run is posted right away on the main looper.
     */
    private void startAudioProgress2()
    {
        if(audioProgressHandler == null)
        {
            audioProgressHandler = new Handler(Looper.getMainLooper());
            audioProgressHandler.post(audioProgressUpdater);
            AppLogger.log(Log.DEBUG, "ChatConversationFragment: startAudioProgress(): Audio Progress handler started");
        }
    }

    /**
     * Removes any pending run, then nulls the handler, so the start method can begin a new loop
     * later.
     */
    private void stopAudioProgress2()
    {
        if(audioProgressHandler != null)
        {
            AppLogger.log(Log.DEBUG, "ChatConversationFragment: stopAudioProgress(): Audio Progress handler stopped");
            audioProgressHandler.removeCallbacks(audioProgressUpdater);
            audioProgressHandler = null;
        }
    }

    /**
     * Only an active tutor session has this drawer. Closing moves it up by the tutor menu's
     * height, so it sits above its normal spot; opening returns it to y 0. Both moves take 50 ms.
     */
    private void toggleDrawer()
    {
        if(!active || UtterApp.isDefaultUserType)
            return;

        if(drawerOpen)
        {
            int drawerHeight = tutorMenuBar.getHeight();
            animationDrawer.animate().y(-drawerHeight).setDuration(50);
        }
        else
        {
            animationDrawer.animate().y(0).setDuration(50);
        }

        drawerOpen = !drawerOpen;
    }

    /**
     * Plays the slide animations loaded for the student menu; it is ignored for inactive sessions.
     */
    private void slideDrawer(boolean show){

        if(!active)
            return;

        if(!show)
            animationDrawer.startAnimation(hideAnimation);
        else
            animationDrawer.startAnimation(showAnimation);

    }

    /**
     * R.id cases come from button taps relayed by the host activity; the small integer cases carry
     * scroll and typing states. Event 3 and event 4 pair up: 3 detaches the tutor's swipe listener
     * and 4 reattaches it.
     */
    @Override
    public void onItemEvent(int pEventID, Object pEventData)
    {
        switch (pEventID)
        {
            case R.id.ivAudioSpeaker:
                stopAudioAndRefresh();
                break;

            case R.id.ivCamera:
                refreshAndScroll();
                break;

            case R.id.ivMic:
                // Type 1 stops any playing audio; type 2 reloads and scrolls; other values do
                // nothing.
                int type = (int) pEventData;
                if(type == 1)
                    stopAudioAndRefresh();
                else if(type == 2)
                    refreshAndScroll();
                break;

            case R.id.ivSend:
            case R.id.ivSendFeedback:
                refreshAndScroll();
                break;

            case R.id.ivSendCorrection:
                refreshAfterCorrection();
                break;

            case 1:

                int scollPos = (Integer) pEventData;
                // Jumps straight to the position given in the event data.
                chatList.setSelection(scollPos);
                break;

            case 3:
                // Opens the tutor drawer if it is closed; for other users toggleDrawer returns
                // without acting.
                if(!drawerOpen)
                    toggleDrawer();

                if(!UtterApp.isDefaultUserType)
                    chatList.setOnTouchListener(null);

                // Scrolls to the end only on the first event 3 in a row, and only if the last row
                // was visible when event 8 last recorded the position.
                if(lastEvent != pEventID)
                {
                    int itemCount = chatList.getAdapter().getCount();

                    if(itemCount > 0 && mediaScrollPosition == itemCount - 1)
                        smoothScrollToEnd();
                }

                lastScrollPosition = chatList.getLastVisiblePosition();
                lastEvent = pEventID;
                break;

            case 9:
                lastScrollPosition = chatList.getLastVisiblePosition();
                break;

            case 4:
                // The host activity decides whether the list keeps its position.
                boolean keepScroll = ((ScrChatConversation) getActivity()).keepScrollPosition;

                if(keepScroll)
                {
                    // Selects the row above the given one, unless it is row 0: a position of 7
                    // selects 6.
                    scollPos = (Integer) pEventData;
                    if(scollPos != 0)
                        scollPos--;
                    chatList.setSelection(scollPos);
                }
                else
                {
                    final int length = chatList.getAdapter().getCount();

                    // If the last item was visible, scroll to end
                    if(lastEvent != 4
                            && length > 0
                            && lastScrollPosition == length-1)
                    {
                        chatList.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                smoothScrollToEnd();
                            }
                        }, 20);
                    }
                }

                if(!UtterApp.isDefaultUserType)
                    chatList.setOnTouchListener(this);

                lastEvent = pEventID;

                break;

            case 8:
                // Remembers the last visible row for the next event 3.
                mediaScrollPosition = chatList.getLastVisiblePosition();

                break;

            case 2:
                refreshAdapter();
                break;

            case 5:
                refreshAdapter();
                break;

            case 6:
            case 10:

                // Shows the dots at once, but waits 20 ms before growing the last bubble's margin
                // and scrolling, so the positions read are after layout.
                showTypingIndicator();

                    //  Check the last visible position after the list has laid out
                    chatList.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            int length = chatList.getAdapter().getCount();
                            int lastVisible = chatList.getLastVisiblePosition();

                            typingVisible = true;
                            adapter.notifyDataSetChanged();

                            // Follows the indicator to the end only if the reader was already at
                            // the last row.
                            if(length > 0
                                    && lastVisible == length-1
                                    ) {
                                smoothScrollToEnd();
                            }
                        }
                    }, 20);

                break;

            case 7:
            case 11:

                // Hides the dots and shrinks the last bubble's margin, then scrolls to the end if
                // the last row is visible, the same way as showing.
                hideTypingIndicator();

                if(typingVisible)
                    typingVisible = false;

                adapter.notifyDataSetChanged();

                int length = chatList.getAdapter().getCount();
                int lastVisible = chatList.getLastVisiblePosition();

                if(length > 0
                        && lastVisible == length-1
                        ) {
                    smoothScrollToEnd();
                }


                break;
        }

    }

    private void refreshAdapter()
    {
        adapter.notifyDataSetChanged();
    }

    /**
     * Slide the Drawer
     * @param slideMode 1 to slide Up, 2 to slide down
     */
    public void slideDrawerMode(int slideMode)
    {
        switch (slideMode)
        {
            case 1:
                //  If drawer is open
                if (drawerOpen)
                {
                    toggleDrawer();
                }
                break;

            case 2:
                //  If drawer is closed
                if (!drawerOpen)
                {
                    toggleDrawer();
                }
                break;
        }
    }

    @Override
    public void onClick(View view)
    {
        Session session;
        int     commandId   = 0;

        switch (view.getId())
        {
            case R.id.btnNO:
                // Cancelling first keeps onFinish from running after the answer. The buttons and
                // timer are hidden, and the rejection message stays up for 3500 ms before the menu
                // is removed and the drawer slides out.
                sessionExtensionTimer.cancel();

                studentMenuBar.findViewById(R.id.lvButtons).setVisibility(View.GONE);
                studentMenuBar.findViewById(R.id.tvSessionExtensionTimer).setVisibility(View.GONE);

                ((TextView) studentMenuBar.findViewById(R.id.tvExtendMessage)).setText
                        (R.string.msg_session_extend_rejected);

                ((TextView) studentMenuBar.findViewById(R.id.tvNewSessionWarning))
                        .setVisibility(View.GONE);

                AppLogger.log(Log.INFO, "FrgChatConversation", "Student denied to extend the session");

                //  Remove the student menu and hide the drawer
                Handler cHandler = new Handler();
                Runnable r = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        //  Remove the unused menu
                        studentMenuBar.setVisibility(View.GONE);
                        slideDrawer(false); //  hide drawer
                    }
                };

                cHandler.postDelayed(r, 3500);
                break;

            // Same flow as No, except it requests an extension of the controller's session length.
            // The log shows whole minutes: 1800000 ms / 60000 = 30.
            case R.id.btnYes:
                sessionExtensionTimer.cancel();

                studentMenuBar.findViewById(R.id.lvButtons).setVisibility(View.GONE);
                studentMenuBar.findViewById(R.id.tvSessionExtensionTimer).setVisibility(View.GONE);

                //  Update text messages
                ((TextView) studentMenuBar.findViewById(R.id.tvExtendMessage)).setText
                        (R.string.msg_session_extend_accepted);

                ((TextView) studentMenuBar.findViewById(R.id.tvNewSessionWarning))
                        .setVisibility(View.GONE);

                //  Start sending request for extending the session
                CommunicationController.getInstance().extendSession(sessionId, ChatController.getInstance().getSessionLengthMs());
                AppLogger.log(Log.INFO, "FrgChatConversation",
                        "Student extended the session by : " + (int) (ChatController.getInstance().getSessionLengthMs() / (60 * 1000)) + " minutes");

                //  Remove the student menu and hide the drawer
                cHandler    = new Handler();
                r           = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        //  Remove the unused menu
                        studentMenuBar.setVisibility(View.GONE);
                        slideDrawer(false); //  hide drawer
                    }
                };
                cHandler.postDelayed(r, 3500);

                break;

            case R.id.ivMenuKeyboard:
                // The selected state before the tap picks the command: selected sends 7,
                // unselected sends 6. The log names them keyboard enabled or disabled. The
                // selection flips only after sending.
                commandId = view.isSelected() ? 7 : 6;
                session = ChatConversationManager.getInstance().getSession(sessionId);
                ChatActionFactory.getInstance().sendCommand(sessionId, commandId, ChatActionFactory.getFromId(session), ChatActionFactory.getToId(session));
                AppLogger.log(Log.INFO, "FrgChatConversation", "onClick(): Sent command: ACTION_KEYBOARD_ENABLED/DISABLED");
                view.setSelected(!view.isSelected());

                refreshAndScroll();
                break;

            case R.id.ivMenuMic:
                // Same pattern as the keyboard button, with 9 when selected and 8 otherwise.
                commandId = view.isSelected() ? 9 : 8;
                session = ChatConversationManager.getInstance().getSession(sessionId);
                ChatActionFactory.getInstance().sendCommand(sessionId, commandId, ChatActionFactory.getFromId(session), ChatActionFactory.getToId(session));
                AppLogger.log(Log.INFO, "FrgChatConversation", "onClick(): Sent command: ACTION_MIC_ENABLED/DISABLED");
                view.setSelected(!view.isSelected());

                refreshAndScroll();
                break;
        }
    }

    /**
     * Set only for the non-default user type, where gestureDetector exists; the detector's result
     * decides whether the touch is consumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Does nothing without a view. The dot timer starts even if the indicator layout is absent.
     */
    private void showTypingIndicator()
    {
        if(getView() == null)
            return;

        LinearLayout lytTypingNotification = (LinearLayout) getView().findViewById(R.id.llTypingNotification);

        startTypingTimer();

        if(lytTypingNotification != null)
            lytTypingNotification.setVisibility(View.VISIBLE);
    }

    /**
     * Leaves all three dots disabled, so the next run of the dot task enables dot 1 first.
     */
    private void hideTypingIndicator()
    {
        if(getView() == null)
            return;

        LinearLayout lytTypingNotification = (LinearLayout) getView().findViewById(R.id.llTypingNotification);
        stopTypingTimer();

        if(lytTypingNotification != null)
        {
            lytTypingNotification.setVisibility(View.GONE);

            //  Reset dots
            lytTypingNotification.findViewById(R.id.ivDot1).setEnabled(false);
            lytTypingNotification.findViewById(R.id.ivDot2).setEnabled(false);
            lytTypingNotification.findViewById(R.id.ivDot3).setEnabled(false);
        }
    }

    /**
     * Stops any running timer first, so only one dot animation runs at a time.
     */
    private void startTypingTimer()
    {
        stopTypingTimer();
        typingTimer = new Timer();
        typingTask  = new TypingDotsTask();
        typingTimer.schedule(typingTask, typingDelay, typingPeriod);
    }

    /**
     * Cancels the task and its timer, and nulls both so a later start builds new ones.
     */
    private void stopTypingTimer()
    {
        if(typingTask != null)
        {
            typingTask.cancel();
            typingTask = null;
        }

        if(typingTimer != null)
        {
            typingTimer.cancel();
            typingTimer = null;
        }
    }

    /**
     * Runs on the Timer's own thread and posts each step to the UI thread. The dots cycle 1, 2, 3
     * and back to 1, and all-disabled leads to 1. From a reset, a start gives dot 1 at 500 ms, dot
     * 2 at 1000 ms, dot 3 at 1500 ms and dot 1 at 2000 ms.
     */
    private class TypingDotsTask extends TimerTask
    {
        @Override
        public void run()
        {
            final Activity activity = getActivity();

            if(activity != null)
            {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // The view may be gone between scheduling and running, so the step is
                        // skipped then.
                        View view=getView();

                        if(view != null)
                        {
                            ImageView dot1 = (ImageView) view.findViewById(R.id.ivDot1);
                            ImageView dot2 = (ImageView) view.findViewById(R.id.ivDot2);
                            ImageView dot3 = (ImageView) view.findViewById(R.id.ivDot3);

                            if(dot1.isEnabled())
                            {
                                dot1.setEnabled(false);
                                dot2.setEnabled(true);
                                dot3.setEnabled(false);
                            }
                            else if(dot2.isEnabled())
                            {
                                dot1.setEnabled(false);
                                dot2.setEnabled(false);
                                dot3.setEnabled(true);
                            }
                            else
                            {
                                dot1.setEnabled(true);
                                dot2.setEnabled(false);
                                dot3.setEnabled(false);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Animates to the last row using the list's current adapter count.
     */
    private void smoothScrollToEnd()
    {
        int itemCount = chatList.getAdapter().getCount();

        chatList.smoothScrollToPosition(itemCount - 1);
    }

    //  /////////////////////////////////////////////////////////////////////////////////
    //  CUSTOM ADAPTER Class
    //  /////////////////////////////////////////////////////////////////////////////////
    class ChatAdapter extends androidx.cursoradapter.widget.CursorAdapter
    {
        /**
         * Created in the constructor from the adapter's context, and used by newView to inflate
         * each row layout.
         */
        private LayoutInflater inflater = null;

        public ChatAdapter(Context context, Cursor c, int flags)
        {
            super(context, c, flags);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Type 1 maps to view type 0 and type 6 to view type 5.
         */
        @Override
        public int getViewTypeCount()
        {
            // Must match the six conversation types handled by createBubble and by the
            // view-creating newView(Context, Cursor, ViewGroup).
            return 6;
        }

        /**
         * Returns the conversation type minus 1: an image row of type 3 returns 2. The result must
         * fall in 0 to 5, the range getViewTypeCount declares.
         */
        @Override
        public int getItemViewType(int position)
        {
            Cursor itemCursor = (Cursor) getItem( position );
            return UserProfileManager.getInstance().getConversationType(itemCursor) - 1;
        }

        /**
         * Rows cannot be selected or clicked as list items.
         */
        @Override
        public boolean isEnabled(int position)
        {
            return false;
        }

        @Override
        public boolean areAllItemsEnabled()
        {
            return false;
        }

        /**
         * Builds a new bubble from the cursor row on every bind, then applies margins using the
         * row's cursor position.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
            ChatConversation      conversation = ChatConversationManager.getInstance().toConversation(cursor);
            ChatBubble            bubble       = createBubble( conversation );

            int position = cursor.getPosition();

            bubble.bind(view, context, position, active);

            applyBubbleMargins(position, view, conversation);
        }

        /**
         * Only the first row gets a top margin, chosen by active state and user type. Every row
         * gets the component distance as bottom margin. The last row of an active list gets more
         * while typing shows: at density 2.0 that adds 48 px plus the dot drawable's height.
         */
        private void applyBubbleMargins(int position, View view, ChatConversation conversation)
        {
            // Each holder that newView tags must be a ConversationViewHolder, or this cast fails.
            ConversationViewHolder
                vh2 = (ConversationViewHolder) view.getTag();

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) vh2.conversationLayout.getLayoutParams();

            int distance = (int) getResources().getDimension(R.dimen.chat_bubble_component_distance);
            int top      = 0;

            if(position == 0 && active)
            {
                if(UtterApp.isDefaultUserType)  //Student
                    top = (int) getResources().getDimension( R.dimen.chat_list_student_first_item_margin_top );
                else
                    top = (int) getResources().getDimension( R.dimen.chat_list_tutor_first_item_margin_top );
            }
            else if(position == 0 && !active) //my chats screen
            {
                top = (int) getResources().getDimension( R.dimen.my_chats_list_first_item_margin_top );
            }

            if(position == getCount() - 1 && active && typingVisible)
            {
                Drawable d = getResources().getDrawable(R.drawable.chats_typingdot_dark);
                int height = d.getIntrinsicHeight();

                distance += (height + (int)(24 * (getActivity().getResources().getDisplayMetrics().density)));
            }

            //  Set Layout Margins
            params.setMargins( 0, top, 0, distance );
            vh2.conversationLayout.setLayoutParams(params);
        }

        /**
         * Inflates the layout for the row's conversation type and tags it with the matching view
         * holder. Unknown types fall back to the text layout.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            ChatConversation cc = ChatConversationManager.getInstance().toConversation(cursor);
            View view;

            switch ( cc.getType() )
            {
                case 1:

                    view = inflater.inflate(R.layout.chat_bubble_text, parent, false);
                    view.setTag(new CorrectedChatBubbleViewHolder(view));

                    break;

                case 2:

                    view = inflater.inflate(R.layout.chat_bubble_audio, parent, false);
                    view.setTag(new AudioBubbleViewHolder2(view));
                    break;

                case 3:

                    view = inflater.inflate(R.layout.chat_bubble_image, parent, false);
                    view.setTag(new ImageBubbleViewHolder2(view));
                    break;

                case 4:
                    view = inflater.inflate(R.layout.chat_bubble_video, parent, false);
                    view.setTag(new VideoBubbleViewHolder(view));
                    break;

                case 5:
                    view = inflater.inflate(R.layout.chat_bubble_cmd, parent, false);
                    view.setTag(new CommandViewHolder(view));
                    break;

                case 6:
                    view = inflater.inflate(R.layout.chat_bubble_feedback, parent, false);
                    view.setTag(new ChatFeedbackViewHolder(view));
                    break;

                default:

                    view = inflater.inflate(R.layout.chat_bubble_text, parent, false);
                    view.setTag(new CorrectedChatBubbleViewHolder(view));
            }

            return view;
        }
    }
}
