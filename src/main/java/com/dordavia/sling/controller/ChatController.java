/*
 * Runs one chat session at a time between a learner and a tutor as an app-wide singleton. It sends
 * conversation messages and control actions over the communication bus, stores them through the
 * conversation and session stores, and reacts to events from the channels it registers in its
 * constructor. Incoming events reach eventNotify, which passes bus messages to handleMessage, and
 * actions to handleAction; sendAction runs the same handleAction locally before sending. A
 * learner's session starts in startSession once the server names an acceptor, and a tutor's starts
 * in acceptSession after the request pop-up is accepted. Request and acknowledgement timeouts end
 * in rejectRequest, which asks the server for the next tutor. Sessions end through closeSession or
 * the countdown timer's finish, and each path runs finishSession before the rating screen opens.
 */
package com.dordavia.sling.controller;

import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.framework.core.events.EventListener;
import com.framework.core.events.EventManager;
import com.framework.core.logging.AppLogger;
import com.dordavia.sling.LocalCacheService;
import com.dordavia.sling.MainHandler;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.communication.CommunicationController;
import com.dordavia.sling.communication.CommunicationEvent;
import com.dordavia.sling.communication.S3FileTransferHelper;
import com.dordavia.sling.communication.ServerEndpoints;
import com.dordavia.sling.communication.ServiceRequests;
import com.dordavia.sling.communication.WebServiceResult;
import com.dordavia.sling.database.ChatConversationManager;
import com.dordavia.sling.database.SessionManager;
import com.dordavia.sling.database.UserProfileManager;
import com.dordavia.sling.database.UserSession;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.media.MediaUtils;
import com.dordavia.sling.model.ChatConversation;
import com.dordavia.sling.model.ChatConversationAction;
import com.dordavia.sling.model.ChatRequestConfig;
import com.dordavia.sling.model.GetFeedbackRequest;
import com.dordavia.sling.model.Rating;
import com.dordavia.sling.model.Session;
import com.dordavia.sling.model.SessionAcknowledgement;
import com.dordavia.sling.model.SessionReport;
import com.dordavia.sling.model.SessionRequest;
import com.dordavia.sling.model.SessionResponse;
import com.dordavia.sling.model.SessionValidityResponse;
import com.dordavia.sling.model.Trend;
import com.dordavia.sling.model.TutorFeedback;
import com.dordavia.sling.model.TutorFeedbackResponse;
import com.dordavia.sling.model.UserReports;
import com.dordavia.sling.model.UtterUser;
import com.dordavia.sling.model.catalogue.TopicStatusRequest;
import com.dordavia.sling.ui.ChatRequestPopUp;
import com.dordavia.sling.ui.ScrChatConversation;
import com.dordavia.sling.ui.ScrRating;
import com.dordavia.sling.ui.ServiceInvoker;
import com.dordavia.sling.ui.utils.ChatActionFactory;
import com.dordavia.sling.util.BackgroundHandler;
import com.dordavia.sling.util.ExtensibleCountDownTimer;
import com.dordavia.sling.util.JsonUtils;
import com.dordavia.sling.util.MediaDownloadInfo;
import com.dordavia.sling.util.NetworkUtils;
import com.dordavia.sling.util.PresenceStatus;
import com.dordavia.sling.util.S3Utils;
import com.dordavia.sling.util.SessionCloseReason;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StoragePaths;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.TimeFormatter;
import com.dordavia.sling.util.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements EventListener so that eventNotify receives the events of every channel registered in
 * the constructor. All shared state lives in instance fields of the single INSTANCE.
 */
public class ChatController implements EventListener {
    /**
     * Eager singleton: building it runs the field initialisers, and sessionLengthMs reads
     * UtterApp.appContext, so getInstance must not be called before appContext is set.
     */
    private static final ChatController INSTANCE = new ChatController();
    /**
     * The two values ackState is compared against: 0 here and 1 in STATE_SENT.
     * updateConversationStatus sets them from the delivery status of the session-start message.
     */
    private static int STATE_NOT_SENT = 0;
    /**
     * Message id of the learner's own session-start action, taken after sendAction in
     * startSession. updateConversationStatus compares incoming statuses against it to drive
     * ackState.
     */
    private long sessionStartMsgId;
    /**
     * Topic of the session being requested or run. The learner sets it through setTrend before
     * startSession and buildSessionRequest read it, and acceptSession rebuilds it from the
     * accepted session on the tutor side.
     */
    private Trend trend;
    /**
     * Current session: created in startSession or acceptSession, overwritten in place by
     * acceptRequestAsTutor, and set to null by rejectRequest. isSessionActive is the null-tolerant
     * way to test it.
     */
    private Session session;
    /**
     * Resource value in minutes, converted to milliseconds; for example 20 gives 20 * 60 * 1000 =
     * 1,200,000. The product is computed in int before widening to long, which holds for values up
     * to 35791 minutes.
     */
    private long sessionLengthMs = UtterApp.appContext.getResources().getInteger(R.integer.session_length) * 60 * 1000;
    /**
     * Feature toggles set by actions 6 to 11 in handleAction and all reset to true by endSession.
     * buildActionConversation reads the keyboard and mic toggles to pick its text.
     */
    private boolean keyboardEnabled = true;
    private boolean micEnabled = true;
    private boolean cameraEnabled = true;
    /**
     * Cleared when the server has no session for the learner (event 30) and when a tutor's
     * acceptance arrives; otherwise changed only through setSuspended.
     */
    private boolean suspended;
    private int STATE_SENT = 1;
    /**
     * Starts at -1, which matches neither state, so ackTimeoutRunnable does nothing until
     * startSession sets it to STATE_NOT_SENT.
     */
    private int ackState = -1;

    private int requestTimeoutMs = 30000;       // Tutor should accept/deny request before this time elapses
    private int expiryMs = 60000;       // Chat requests older than this are treated as expired
    private int validationIntervalMs = 60000; // Interval at which server must be pinged to check if session is still active
    private int ackTimeoutMs = 10000;   //SessionRequest should reach Tutor in this amount of time
    /**
     * Holds the request tone loaded in handleIncomingRequest. It is released and nulled by
     * stopAlerts when the tutor answers, and again before a new tone is loaded.
     */
    private SoundPool soundPool;

    // Message Re-send Interval. Unsent and undelivered messages are resent
    private int retryIntervalMs = 30000;

    /**
     * One listener instance serves every download. It finds a transfer's session and message
     * through the transfer-id map of S3FileTransferHelper.
     */
    private DownloadListener downloadListener;

    /**
     * One listener instance serves every upload, using the same transfer-id map as the download
     * listener.
     */
    private UploadListener uploadListener;

    /**
     * Latest feedback payload, replaced on each event 120. Only its first list entry is ever
     * inserted into a chat, and the list is emptied afterwards.
     */
    private TutorFeedbackResponse tutorFeedbackResponse;
    /**
     * Makes sure the previous feedback is inserted once per session, whether at session start
     * (action 1) or when the feedback reply arrives later (event 120). endSession resets it.
     */
    private boolean feedbackAdded;
    private BackgroundHandler retryHandler = new BackgroundHandler();
    /**
     * Resends pending messages each retryIntervalMs while a session runs. acceptSession and
     * acceptRequestAsTutor post it, and endSession removes it.
     */
    private Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            // Status 0 is the unsent pass and status 1 the undelivered pass, as the log lines say.
            // Both pass through retryMessages on every run.
            int state;
            AppLogger.log(Log.DEBUG, "ChatController", "Attempting to send Unsent messages");
            state = 0;
            retryMessages(state);
            AppLogger.log(Log.DEBUG, "ChatController", "Attempting to send Undelivered messages");
            state = 1;
            retryMessages(state);
            // Removing itself before reposting keeps exactly one pending copy, even if the
            // runnable was also posted from elsewhere.
            retryHandler.removeCallbacks(this);
            retryHandler.postDelayed(this, retryIntervalMs);
        }
    };

    private BackgroundHandler validationHandler = new BackgroundHandler();

    /**
     * Asks the server every validationIntervalMs whether the current session is still valid. The
     * reply comes back as event 80 and is handled by handleSessionValidity.
     */
    private Runnable validationRunnable = new Runnable() {
        @Override
        public void run() {
            // Relies on session being non-null while the runnable is scheduled; endSession removes
            // it before the session can be discarded.
            CommunicationController.getInstance().validateSession(getSession().getSessionId());
            AppLogger.log(Log.DEBUG, "ChatController", "Chat Session validation fired !!");
            validationHandler.removeCallbacks(this);
            validationHandler.postDelayed(this, validationIntervalMs);
        }
    };

    private BackgroundHandler requestTimeoutHandler = new BackgroundHandler();

    /**
     * Armed by startSession for requestTimeoutMs. It is cancelled when the tutor's accept (action
     * 2) or reject (action 22) arrives, or when the ack timeout has already given up on the
     * request.
     */
    private Runnable requestTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            AppLogger.log(Log.DEBUG, "ChatController", "CHAT_REQ_TIMEOUT : Chat Request Timeout, Get the next damn tutor !");
            // The close reason is reported before rejectRequest because rejectRequest sets session
            // to null.
            reportAckStatus(SessionCloseReason.CHAT_REQ_TIMEOUT, getSession().getSessionId());
            rejectRequest(null);
        }
    };

    private BackgroundHandler ackTimeoutHandler = new BackgroundHandler();

    /**
     * Fires ackTimeoutMs after startSession and acts on ackState: 0 means the start message was
     * not yet sent, 1 means it was sent but no answer came. With ackState -1 nothing happens here
     * and the request timeout is left to run.
     */
    private Runnable ackTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (ackState == STATE_NOT_SENT) {
                AppLogger.log(Log.DEBUG, "ChatController", "LEARNER_CHAT_REQ_ACK_TIMEOUT : Session Request not sent yet , Get the next tutor for the damn student !");
                // Cancelling the request timeout first keeps rejectRequest from running a second
                // time for the same session.
                requestTimeoutHandler.removeCallbacks(requestTimeoutRunnable);
                reportAckStatus(SessionCloseReason.LEARNER_CHAT_REQ_ACK_TIMEOUT, getSession().getSessionId());
                rejectRequest(null);
            } else if (ackState == STATE_SENT) {
                AppLogger.log(Log.DEBUG, "ChatController", "TUTOR_CHAT_REQ_ACK_TIMEOUT : Session Request didn't reach to the damn tutor in time , Get the next tutor !");
                requestTimeoutHandler.removeCallbacks(requestTimeoutRunnable);
                reportAckStatus(SessionCloseReason.TUTOR_CHAT_REQ_ACK_TIMEOUT, getSession().getSessionId());
                rejectRequest(null);
            }
        }
    };

    /**
     * Tutors who rejected or timed out on this learner. buildSessionRequest sends the list with
     * the next request, and it is cleared when a tutor accepts or when the server has no session
     * to offer.
     */
    private ArrayList<String> rejectorIds = new ArrayList<String>();
    /**
     * Sessions this learner has abandoned. A late accept (action 2) for one of them is answered
     * with a cancel, and a late reject for one is ignored in rejectRequest.
     */
    private ArrayList<Long> rejectedSessionIds = new ArrayList<Long>();
    /**
     * Created, extended and cancelled only inside runnables posted to MainHandler, so every access
     * to the timer happens on one thread.
     */
    private ExtensibleCountDownTimer sessionTimer;
    private ChatConversationManager sessionStore = ChatConversationManager.getInstance();
    private CommunicationController messageBus = CommunicationController.getInstance();
    private SessionManager actionStore = SessionManager.getInstance();
    /**
     * Incoming chat request waiting for the tutor's answer. Event 38 applies it, and
     * acknowledgeRequest parses it and then clears it.
     */
    private ChatConversationAction pendingRequestAction;
    /**
     * True while a request pop-up waits for an answer. A second request arriving meanwhile is
     * refused as busy. acknowledgeRequest and the tutor branch of submitRating clear it.
     */
    private boolean requestPending;

    /**
     * Returns null when no feedback response exists or its list is empty; otherwise returns only
     * the first entry.
     */
    public TutorFeedback getFirstFeedback() {
        if (tutorFeedbackResponse == null) return null;

        ArrayList<TutorFeedback> feedbackList = tutorFeedbackResponse.getFeedbackList();
        if (feedbackList == null || feedbackList.isEmpty()) return null;

        return feedbackList.get(0);
    }

    /**
     * Empties the feedback list but keeps the response, so its group name and completed-session
     * count stay readable.
     */
    public void clearFeedbackList() {
        AppLogger.log(Log.DEBUG, "ChatController", "clearFeedbackList");
        if (tutorFeedbackResponse == null) return;

        ArrayList<TutorFeedback> feedbackList = tutorFeedbackResponse.getFeedbackList();
        if (feedbackList == null) return;

        feedbackList.clear();
    }

    /**
     * Empties the list and also drops the response itself, so getFirstFeedback returns null
     * afterwards.
     */
    public void clearFeedbackResponse() {
        AppLogger.log(Log.DEBUG, "ChatController", "clearFeedbackResponse");
        if (tutorFeedbackResponse == null) return;

        ArrayList<TutorFeedback> feedbackList = tutorFeedbackResponse.getFeedbackList();
        if (feedbackList != null) {
            feedbackList.clear();
        }
        tutorFeedbackResponse = null;
    }

    /**
     * Reports CLIENT_TERMINATED for every session id the store returns, then returns that same
     * list. Nothing is changed in the store here. startSession and acceptSession call it before a
     * new session begins.
     */
    public ArrayList<Long> closeInactiveSessions() {
        ArrayList<Long> sessionIds = sessionStore.getSessionIds();

        for (long sessionId : sessionIds) {
            ChatController.getInstance().reportAckStatus(SessionCloseReason.CLIENT_TERMINATED, sessionId);
            AppLogger.log(Log.DEBUG, "ChatController", "Closed inactive session with sessionId : " + sessionId);
        }
        return sessionIds;
    }

    public Session getSession() {
        return session;
    }

    /**
     * Null-tolerant: no current session counts as inactive, which lets the retry passes and event
     * 120 run between sessions.
     */
    public boolean isSessionActive() {
        if (session == null) {
            return false;
        } else {
            return session.isActive();
        }
    }

    /**
     * Every channel is registered with the same second argument. eventNotify then receives all
     * event types from these channels and ignores the ones it has no case for.
     */
    private void registerEventListeners() {
        EventManager.getInstance().getChannel(3).register(this, 1000);
        EventManager.getInstance().getChannel(4).register(this, 1000);
        EventManager.getInstance().getChannel(6).register(this, 1000);
        EventManager.getInstance().getChannel(9).register(this, 1000);
        EventManager.getInstance().getChannel(15).register(this, 1000);
    }

    /**
     * Registration happens once, when INSTANCE is built, so the listener stays registered for the
     * life of the process.
     */
    private ChatController() {
        this.registerEventListeners();
        downloadListener = new DownloadListener();
        uploadListener = new UploadListener();
    }

    public static ChatController getInstance() {
        return INSTANCE;
    }

    /**
     * The conversation is saved first so that the store assigns the msgId carried by the outgoing
     * event. The resend flag goes both to the store and to dispatchConversation.
     */
    public void sendConversation(ChatConversation conversation, boolean resend) {
        conversation.setMsgId(sessionStore.saveConversation(conversation, resend));
        dispatchConversation(conversation, resend);
    }

    /**
     * Status 3 is also the only status for which updateConversationStatus looks conversations up
     * by their toId.
     */
    public void markFailed(ChatConversation conversation) {
        conversation.setStatus(3);
        conversation.setMsgId(sessionStore.saveConversation(conversation, true));
    }

    /**
     * Types 2, 3 and 4 are media (getMediaType maps them to audio, image and video), and types 1
     * and 6 are text. Any other type, including stored action conversations of type 5, is not sent
     * here.
     */
    private void dispatchConversation(ChatConversation conversation, boolean resend) {
        int msgType = conversation.getType();
        switch (msgType) {
            case 2:
            case 3:
            case 4: {
                // On first send a media message is only announced. On resend the file is uploaded
                // instead, and onUploadComplete later sends event type 4 carrying the resource
                // path.
                if (!resend) {
                    CommunicationEvent evt = new CommunicationEvent(conversation.getMsgId(), 1, conversation.toJsonString());
                    messageBus.dispatchEvent(evt, conversation.getToId());
                } else {
                    // The remote key is the media folder joined to the file name StoragePaths
                    // derives from the local path; the upload listener later reads the name back
                    // from the transfer.
                    String fileName = S3FileTransferHelper.getInstance().getMediaFolder() + StoragePaths.getFileName(conversation.getMediaPath());
                    messageBus.enqueueUpload(conversation.getSessionId(), conversation.getMsgId(), conversation.getMediaPath(), fileName, uploadListener);
                }
                break;
            }

            case 1:
            case 6: {
                CommunicationEvent evt = new CommunicationEvent(conversation.getMsgId(), 1, conversation.toJsonString());
                messageBus.dispatchEvent(evt, conversation.getToId());
                break;
            }

            default:
                break;
        }
    }

    /**
     * Syncs one media message by hand. A null media path means a received file that has not been
     * downloaded yet, so it is fetched to a new RECEIVED path; otherwise the local file is
     * uploaded again.
     */
    public void syncMedia(ChatConversation conversation) {
        long msgId = conversation.getMsgId();
        if (!messageBus.isConnected()) {
            // When offline, only notifies ServiceInvoker with codes 8 and 68 and queues nothing.
            ServiceInvoker.invokeService(8, 68, null);
            return;
        }

        if (conversation.getMediaPath() == null) {
            String path = StoragePaths.createMediaFilePath(StoragePaths.Category2.RECEIVED, getMediaType(conversation.getType()));
            messageBus.enqueueDownload(conversation.getSessionId(), msgId, S3FileTransferHelper.getInstance().getMediaFolder() + conversation.getMediaResourcePath(), path, downloadListener);
        } else {
            String fileName = S3FileTransferHelper.getInstance().getMediaFolder() + StoragePaths.getFileName(conversation.getMediaPath());
            messageBus.enqueueUpload(conversation.getSessionId(), msgId, conversation.getMediaPath(), fileName, uploadListener);
        }
    }

    /**
     * handleAction runs first because it assigns the action's msgId, which the outgoing event
     * carries. Reversing the two lines would send the previous or default id.
     */
    public void sendAction(ChatConversationAction action) {
        handleAction(action, true);
        CommunicationEvent command = new CommunicationEvent(action.getMsgId(), 3, action.toJsonString());
        messageBus.dispatchEvent(command, action.getToId());
    }

    /**
     * Applies and stores an action locally without sending it to the other party.
     */
    public void applyAction(ChatConversationAction action) {
        handleAction(action, true);
    }

    /**
     * The local flag separates actions created on this device from ones received from the peer.
     * Several cases act only on one of the two. The return value is whatever
     * actionStore.saveAction returns, except for action 22.
     */
    private long handleAction(ChatConversationAction action, boolean local) {
        long msgId = -1;
        switch (action.getAction()) {
            // Action 22 is a tutor's rejection reaching the learner. Both timeouts are cancelled
            // before rejectRequest so neither can reject the same session a second time.
            case 22:
                if (!local) {
                    AppLogger.log(Log.DEBUG, "ChatController", "command received : Tutor rejected the chat request :( Next Please !");
                    requestTimeoutHandler.removeCallbacks(requestTimeoutRunnable);
                    ackTimeoutHandler.removeCallbacks(ackTimeoutRunnable);
                    rejectRequest(action);
                }
                // A rejected request is neither shown nor stored
                return -1L;

            case 27:
                msgId = saveAction(action, local);
                break;

            case 29:
                msgId = saveAction(action, local);
                break;

            case 28:
                msgId = saveAction(action, local);
                break;

            // Action 2 is the tutor's acceptance reaching the learner. When the learner has
            // already given up on that session id, a cancel (action 25) goes back with the
            // accepted session's ids and nothing is stored.
            case 2:
                if (!local) {
                    String stringExtra = action.getStringExtra();
                    Session acceptedSession = Session.fromJson(stringExtra);
                    if (rejectedSessionIds.contains(acceptedSession.getSessionId())) {
                        AppLogger.log(Log.DEBUG, "ChatController", "command received : Tutor accepted the chat request, but is too late, gotta cancel it ! ");
                        ChatConversationAction cancelAction = ChatActionFactory.getInstance().buildAction(action.getSessionId(), 25,
                                ChatActionFactory.getFromId(acceptedSession), ChatActionFactory.getToId(acceptedSession));
                        cancelAction.setStringExtra(stringExtra);
                        sendAction(cancelAction);
                        reportAckStatus(SessionCloseReason.CANCELLED_USER, acceptedSession.getSessionId());
                        // Removing by a Long object selects the element overload of remove, not
                        // the index overload. Once removed, the id no longer blocks later actions
                        // for that session.
                        rejectedSessionIds.remove(Long.valueOf(acceptedSession.getSessionId()));
                        break;
                    }
                    AppLogger.log(Log.DEBUG, "ChatController", "command received : Tutor accepted the chat request. yay !");
                    requestTimeoutHandler.removeCallbacks(requestTimeoutRunnable);
                    ackTimeoutHandler.removeCallbacks(ackTimeoutRunnable);
                    // acceptRequestAsTutor writes the accepted session into the existing session
                    // object before the acceptance is stored as a chat line.
                    acceptRequestAsTutor(acceptedSession);
                    msgId = saveAction(action, local);
                }
                break;

            // Action 1 is the session start. A received one (the tutor applying an accepted
            // request) sets up the session and may insert earlier feedback. A locally sent one
            // only gets a generated id, which startSession records as sessionStartMsgId.
            case 1:
                if (!local) {
                    acceptSession(action);
                    if (sendPreviousFeedback(action.getSessionId())) {
                        feedbackAdded = true;
                        AppLogger.log(Log.INFO, "ChatController", "Previous feedback added on ACTION_SESSION_START.");
                    } else {
                        AppLogger.log(Log.INFO, "ChatController", "No previous feedback available ACTION_SESSION_START");
                    }
                    msgId = saveAction(action, local);
                } else {
                    msgId = StringUtils.generateId();
                }
                break;

            // A received end action closes the stored session as a remote end. A local end is
            // already handled by closeSession, which sent it.
            case 3:
                if (!local) {
                    closeSessionById(action.getSessionId());
                }
                break;

            // The toggle changes before saveAction, so buildActionConversation sees the new value;
            // for actions 7 and 9 this decides the combined message.
            case 6:
                setKeyboardEnabled(true);
                msgId = saveAction(action, local);
                break;

            case 7:
                setKeyboardEnabled(false);
                msgId = saveAction(action, local);
                break;

            case 8:
                setMicEnabled(true);
                msgId = saveAction(action, local);
                break;

            case 9:
                setMicEnabled(false);
                msgId = saveAction(action, local);
                break;

            case 10:
                setCameraEnabled(true);
                msgId = saveAction(action, local);
                break;

            case 11:
                setCameraEnabled(false);
                msgId = saveAction(action, local);
                break;

            case 25:
                if (local) break; // the user already went through cancellation
                msgId = saveAction(action, local);
                closeSession(Session.fromJson(action.getStringExtra()), local, true);
                break;

            // A received extension adds the long extra to the running timer, for example 300,000
            // adds five minutes. Both sides store the action as a chat line.
            case 26:
                msgId = saveAction(action, local);
                if (!local) {
                    dispatchTick(action.getLongExtra());
                }
                AppLogger.log(Log.DEBUG, "ChatController", "command received : Student extended the session..More knowledge eh !!");
                break;

            default:
                break;
        }
        // Every case except 22 reaches this line, and the msgId stays -1 for cases that store no
        // chat line, such as 3 and a local 25.
        action.setMsgId(msgId);
        return actionStore.saveAction(action, local);
    }

    /**
     * Inserts a marker line (action 28), then the feedback text with each "<fb>" separator turned
     * into a newline, so "a<fb>b" becomes two lines. This reverses the joining in
     * submitFeedbackForSession. The list is cleared on both paths, so feedback is inserted at most
     * once per response.
     */
    private boolean sendPreviousFeedback(long sessionId) {
        // Import previous feedback
        TutorFeedback previousFeedback = getFirstFeedback();
        if (previousFeedback != null) {
            // Both the from and to ids of the inserted lines are the current session's from-id, so
            // both lines belong to this side.
            String tutorName = ChatActionFactory.getFromId(getSession());
            ChatActionFactory factory = ChatActionFactory.getInstance();
            factory.addAction(sessionId, 28, tutorName, tutorName);
            String feedback = previousFeedback.getFeedBack().replace("<fb>", "\n");
            factory = ChatActionFactory.getInstance();
            factory.addTextMessage(sessionId, feedback, true, true, tutorName, tutorName);
            clearFeedbackList();
            return true;
        }
        clearFeedbackList();
        return false;
    }

    /**
     * Stores the action as a type 5 chat line and then notifies ServiceInvoker with codes 8 and
     * 25, the same call made after other new chat lines are stored.
     */
    private long saveAction(ChatConversationAction action, boolean local) {
        ChatConversation conversation = buildActionConversation(action);

        long msgId = sessionStore.saveConversation(conversation, local);
        ServiceInvoker.invokeService(8, 25, null);

        return msgId;
    }

    /**
     * Builds the chat line shown for an action. When message stays null, the text is the resource
     * id's string, so any action passed here must set id or message. Every action handleAction
     * stores has a case below.
     */
    private ChatConversation buildActionConversation(ChatConversationAction action) {
        ChatConversation conversation = new ChatConversation();
        String message = null;
        conversation.setType(5);

        boolean getChatFrom = false;
        int id = -1;
        switch (action.getAction()) {
            case 6:
                if (UtterApp.isDefaultUserType) {
                    id = R.string.str_cmd_keyboard_enabled_learner;
                } else {
                    id = R.string.str_cmd_keyboard_enabled_tutor;
                    String userName = ChatConversationManager.getInstance()
                            .getSession(action.getSessionId()).getStudentName();
                    message = String.format(UtterApp.appContext.getString(id), userName);
                }
                getChatFrom = true;
                break;
            case 7: {
                if (UtterApp.isDefaultUserType) {
                    id = R.string.str_cmd_keyboard_disabled_learner;
                    // For action 7, handleAction has already cleared keyboardEnabled, so the
                    // combined keyboard-and-mic text is chosen exactly when the mic is also off.
                    boolean micCamDisabled = !getMicEnabled() && !keyboardEnabled;
                    String tutorName = ChatConversationManager.getInstance().getSession(action.getSessionId()).getTutorName();
                    String temp = String.format(UtterApp.appContext.getString(R.string.str_cmd_keyboard_mic_disabled_learner), tutorName);
                    message = String.format(UtterApp.appContext.getString(id), tutorName);
                    message = micCamDisabled ? temp : message;
                } else {
                    id = R.string.str_cmd_keyboard_disabled_tutor;
                    String userName = ChatConversationManager.getInstance()
                            .getSession(action.getSessionId()).getStudentName();
                    message = String.format(UtterApp.appContext.getString(id), userName);
                }
                getChatFrom = true;
                break;
            }
            case 8:
                if (UtterApp.isDefaultUserType) {
                    id = R.string.str_cmd_mic_enabled_learner;
                } else {
                    id = R.string.str_cmd_mic_enabled_tutor;
                    String userName = ChatConversationManager.getInstance()
                            .getSession(action.getSessionId()).getStudentName();
                    message = String.format(UtterApp.appContext.getString(id), userName);
                }
                getChatFrom = true;
                break;
            case 9: {
                if (UtterApp.isDefaultUserType) {
                    id = R.string.str_cmd_mic_disabled_learner;
                    // Mirror of action 7: the mic flag is already cleared, so the combined text
                    // depends on the keyboard being off.
                    boolean micCamDisabled = !getMicEnabled() && !getKeyboardEnabled();
                    String tutorName = ChatConversationManager.getInstance().getSession(action.getSessionId()).getTutorName();
                    String temp = String.format(UtterApp.appContext.getString(R.string.str_cmd_keyboard_mic_disabled_learner), tutorName);
                    message = String.format(UtterApp.appContext.getString(id), tutorName);
                    message = micCamDisabled ? temp : message;
                } else {
                    id = R.string.str_cmd_mic_disabled_tutor;
                    String userName = ChatConversationManager.getInstance()
                            .getSession(action.getSessionId()).getStudentName();
                    message = String.format(UtterApp.appContext.getString(id), userName);
                }
                getChatFrom = true;
                break;
            }
            case 10:
                id = R.string.str_cmd_camera_enabled;
                getChatFrom = true;
                break;
            case 11:
                id = R.string.str_cmd_camera_disabled;
                getChatFrom = true;
                break;
            // The feedback group and session count are only logged here. Action 1 gets the same
            // started text as action 2.
            case 1: {
                String group = "";
                int completedSessionsCnt = 0;
                if (tutorFeedbackResponse != null) {
                    group = tutorFeedbackResponse.getGroupName();
                    completedSessionsCnt = tutorFeedbackResponse.getCompletedSessionCount();
                    AppLogger.log(Log.DEBUG, "ChatController",
                            "getConversationForCommand(): tutorFeedback NOT NULL");
                }
                AppLogger.log(Log.DEBUG, "ChatController",
                        "getConversationForCommand(): group = " + group +
                                " completedSessionsCnt = " + completedSessionsCnt);
                message = buildTimestampedText(R.string.str_cmd_session_started);
                break;
            }
            case 2:
                message = buildTimestampedText(R.string.str_cmd_session_started);
                break;
            case 3:
                message = buildTimestampedText(R.string.str_cmd_session_ended);
                break;
            case 25:
                message = buildTimestampedText(R.string.str_cmd_session_cancelled);
                break;
            case 26:
                id = R.string.str_cmd_session_extended;
                message = UtterApp.appContext.getString(id);
                break;
            case 27:
                if (UtterApp.isDefaultUserType) {
                    id = R.string.cmd_feedback_student;
                    // Reads names from the current session, so this action must only be stored
                    // while session is set.
                    message = String.format(UtterApp.appContext.getString(id), getSession().getTutorName());
                } else {
                    id = R.string.cmd_feedback_tutor;
                    message = String.format(UtterApp.appContext.getString(id), getSession().getStudentName());
                }
                break;
            case 28:
                id = R.string.cmd_prev_feedback;
                message = UtterApp.appContext.getString(id);
                break;

            case 29:
                id = R.string.cmd_feedback_alert;
                message = UtterApp.appContext.getString(id);
                break;
            default:
                break;
        }

        if (message != null) {
            conversation.setText(message);
        } else {
            conversation.setText(UtterApp.appContext.getString(id));
        }
        // Only the toggle actions get a chat side: 2 on the learner's device and 1 on the tutor's,
        // the same mapping resendUndeliveredMessages uses to choose its own messages.
        if (getChatFrom) {
            conversation.setChatFrom(UtterApp.isDefaultUserType ? 2 : 1);
        }

        conversation.setSessionId(action.getSessionId());
        conversation.setFromId(action.getFromId());
        conversation.setToId(action.getToId());

        return conversation;
    }

    /**
     * Fills the resource string's two placeholders with the current month abbreviation and
     * two-digit day, then the 12-hour time with its AM/PM marker.
     */
    private String buildTimestampedText(int id) {
        long timeInMillis = System.currentTimeMillis();
        String dateStr = TimeFormatter.formatMillis("MMM dd", timeInMillis);
        String timeStr = TimeFormatter.formatMillis("h:mm aa", timeInMillis);
        return String.format(UtterApp.appContext.getString(id), dateStr, timeStr);
    }

    /**
     * The return value is 2 for event 9 and 3 for every other type; how EventManager uses it lies
     * outside this class.
     */
    @Override
    public int eventNotify(int eventType, Object data) {
        int result = 3;
        switch (eventType) {
            case 9: {
                result = 2;
                handleMessage(data);
                break;
            }
            // Events 10 and 71 carry one sent message and set its status to 0 and 1 respectively.
            // updateConversationStatus refuses to move a message from 1 back to 0.
            case 10: {
                CommunicationEvent event = (CommunicationEvent) data;
                ChatConversation conversation = ChatConversation.fromJsonString(event.getPayload());
                updateConversationStatus(conversation.getFromId(), event.getMsgId(), 0);
                break;
            }

            case 29: {
                // Only the tutor side republishes presence. The stored ordinal indexes
                // PresenceStatus.values(), so it must be a valid index; AVAILABLE is used when
                // nothing is stored.
                if (!UtterApp.isDefaultUserType && NetworkUtils.isNetworkAvailable()) {

                    CommunicationController.getInstance().updatePresenceStatus(
                            PresenceStatus.values()[SettingsManager.getInstance()
                                    .getInt("USER_PRESENCE_STATUS", PresenceStatus.AVAILABLE.ordinal())]);
                }
                break;
            }

            // Server reply to fetchChatSession. An id of 0 or no acceptor means no tutor was
            // found, so the rejector list and suspension are reset for the next attempt; otherwise
            // the learner starts the session.
            case 30: {
                SessionResponse session = JsonUtils.fromJson((String) data, SessionResponse.class);
                if (session.getSessionId() == 0 || StringUtils.isNullOrEmpty(session.getSessionAcceptorId())) {
                    AppLogger.log(Log.ERROR, "No SessionData received from server");
                    ServiceInvoker.invokeService(6, 33, null);
                    rejectorIds.clear();
                    setSuspended(false);
                } else {
                    startSession(session);
                }
                break;
            }

            // The tutor accepted the pop-up. The stored request is applied as a received start
            // action, which runs acceptSession, and is then handed to ServiceInvoker.
            case 38: {
                stopAlerts();
                handleAction(pendingRequestAction, false);
                ServiceInvoker.invokeService(5, 21, pendingRequestAction);
                ServiceInvoker.invokeService(7, 24, pendingRequestAction);
                break;
            }

            // Declined (39) and unanswered (40) requests both send a rejection back with their own
            // close reason.
            case 39: {
                stopAlerts();
                acknowledgeRequest(SessionCloseReason.REJECTED);
                break;
            }

            case 40: {
                stopAlerts();
                acknowledgeRequest(SessionCloseReason.UNANSWERED);
                break;
            }

            case 71: {
                CommunicationEvent evt = (CommunicationEvent) data;
                ChatConversation conversation = ChatConversation.fromJsonString(evt.getPayload());
                updateConversationStatus(conversation.getFromId(), evt.getMsgId(), 1);
                break;
            }

            case 80: {
                handleSessionValidity(data);
                break;
            }

            // The feedback reply can arrive after the session has already started, so the previous
            // feedback is inserted here when action 1 did not insert it.
            case 120: {
                String feedbackResult = (String) data;

                handleTutorFeedbackResult(feedbackResult);

                if (isSessionActive()) {
                    // Add feedback
                    if (!feedbackAdded) {
                        if (sendPreviousFeedback(getSession().getSessionId())) {
                            feedbackAdded = true;
                            ServiceInvoker.invokeService(8, 25, null);
                            AppLogger.log(Log.INFO, "ChatController", "Previous feedback added at GET_TUTOR_FEEDBACK_SUCCESS.");
                        } else {
                            AppLogger.log(Log.INFO, "ChatController", "No previous feedback available at GET_TUTOR_FEEDBACK_SUCCESS.");
                        }
                    }
                }
                break;
            }

            case 121: {
                ServiceInvoker.invokeService(8, 121, null);
                break;
            }

            // Reply to postFeedback, which uses the same code 9138. Type 0 failures are seen
            // through a non-200 status, while type 1 is always a failure; either way the result is
            // only logged.
            case 9138: {
                WebServiceResult result1 = (WebServiceResult) data;
                String str = (String) result1.getBody();
                switch (result1.getType()) {
                    case 0: {
                        if (result1.getStatusCode() != 200) {
                            AppLogger.log(Log.DEBUG, "ChatController", "Failed to save feedback :" + str);
                        } else {
                            AppLogger.log(Log.DEBUG, "ChatController", "Saving Feedback successful");
                        }
                        break;
                    }
                    case 1: {
                        AppLogger.log(Log.DEBUG, "ChatController", "Failed to save feedback :" + str);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }

            default:
                break;
        }

        return result;
    }

    /**
     * The old response is cleared before parsing, so a payload that parses to null leaves no
     * feedback, and getFirstFeedback then returns null.
     */
    private void handleTutorFeedbackResult(String payload) {
        clearFeedbackResponse();
        tutorFeedbackResponse = JsonUtils.fromJson(payload, TutorFeedbackResponse.class);
        if (tutorFeedbackResponse == null) {
            AppLogger.log(Log.DEBUG, "ChatController",
                    "handleTutorFeedbackResult: tutorFeedback is NULL");
        } else {
            AppLogger.log(Log.DEBUG, "ChatController", "handleTutorFeedbackResult: " +
                    "tutorFeedback: " + "group = " + tutorFeedbackResponse.getGroupName() +
                    " sessions count = " + tutorFeedbackResponse.getCompletedSessionCount());
        }
    }

    /**
     * Ignores replies that do not parse and replies about other sessions. An invalid current
     * session is closed as a remote, uncancelled end, which opens the rating screen.
     */
    private void handleSessionValidity(Object payload) {
        SessionValidityResponse response = JsonUtils.fromJson((String) payload, SessionValidityResponse.class);
        if (response == null) {
            return;
        }
        long sessionId = response.getSessionId();
        if (sessionId == getSession().getSessionId() && !response.isValid()) {
            AppLogger.log(Log.DEBUG, "ChatController", "Session Validity says session not valid :(, we have to let it go ! end it, mark it, rate it.");
            closeSession(getSession(), false, false);
        }
    }

    /**
     * Run on every answer to the request pop-up: it releases the tone and cancels any running
     * vibration.
     */
    private void stopAlerts() {
        soundPool.release();
        soundPool = null;
        ((Vibrator) UtterApp.appContext.getSystemService(Context.VIBRATOR_SERVICE)).cancel();
    }

    /**
     * Status 0 resends unsent messages and any other status resends undelivered ones, so each
     * message goes out once per run. Undelivered resends are limited to messages this side sent,
     * and unsent resends take the session's pending corrections (getPendingConversations).
     */
    private void retryMessages(int status) {
        // Only 0 selects the unsent pass; any other value, such as 1, goes to the undelivered
        // pass.
        if (status == 0) {
            resendUnsentMessages(status);
        } else {
            resendUndeliveredMessages(status);
        }
    }

    /**
     * Resends messages of the given status that this side wrote (chat side 2 on the learner, 1 on
     * the tutor). Stored actions go out as commands; other messages use resend mode, which uploads
     * media again.
     */
    private void resendUndeliveredMessages(int status) {
        if (!isSessionActive()) {
            return;
        }

        UserProfileManager store = UserProfileManager.getInstance();
        int user = UtterApp.isDefaultUserType ? 2 : 1;
        long sessionId = getSession().getSessionId();
        ArrayList<ChatConversation> conversations = store.getConversationsFrom(sessionId, status, user);
        if (conversations == null || conversations.isEmpty()) {
            return;
        }
        for (ChatConversation conversation : conversations) {
            if (conversation == null) {
                continue;
            }
            if (conversation.getType() == 5) {
                sendConversationCommand(conversation);
                continue;
            }
            dispatchConversation(conversation, true); // resend is true
        }
    }

    /**
     * Resends every message of the current session with the given status. Media goes in first-send
     * mode, so it is announced again rather than uploaded.
     */
    private void resendUnsentMessages(int status) {
        if (!isSessionActive()) {
            return;
        }
        UserProfileManager store = UserProfileManager.getInstance();
        long sessionId = getSession().getSessionId();
        ArrayList<ChatConversation> conversations = store.getConversations(sessionId, status);
        if (conversations == null || conversations.isEmpty()) {
            return;
        }
        for (ChatConversation conversation : conversations) {
            if (conversation == null) {
                continue;
            }
            if (conversation.getType() == 5) {
                sendConversationCommand(conversation);
                continue;
            }
            dispatchConversation(conversation, false); // resend is false
        }
    }

    /**
     * Sends a stored action line as event type 3, the event type sendAction uses for actions, with
     * the conversation's JSON as payload.
     */
    private void sendConversationCommand(ChatConversation conversation) {
        CommunicationEvent evt = new CommunicationEvent(conversation.getMsgId(), 3, conversation.toJsonString());
        messageBus.dispatchEvent(evt, conversation.getToId());
    }

    /**
     * Parses and clears the pending request, reports the given reason, and sends rejection 22 back
     * to the requester. Locally, action 22 is neither stored nor given a msgId. It also clears
     * requestPending, which the busy path in handleIncomingRequest restores.
     */
    private void acknowledgeRequest(SessionCloseReason hogging) {
        Session sess = Session.fromJson(pendingRequestAction.getStringExtra());
        pendingRequestAction = null;
        long sessionId = sess.getSessionId();
        reportAckStatus(hogging, sessionId);
        ChatConversationAction action = buildAction(sess, 22);
        sendAction(action);
        requestPending = false;
    }

    /**
     * Returns false only for an expired request, which makes handleMessage stop. Busy, unavailable
     * and shown requests all return true.
     */
    private boolean handleIncomingRequest(ChatConversationAction action) {
        Session proposedSession = Session.fromJson(action.getStringExtra());
        // Example: a request started 70,000 ms ago exceeds expiryMs (60,000), so EXPIRED is
        // reported and no answer is sent.
        if (System.currentTimeMillis() - proposedSession.getSessionStartTime() > expiryMs) {
            reportAckStatus(SessionCloseReason.EXPIRED, proposedSession.getSessionId());
            return false;
        }
        // The request already on screen and its flag are saved, because acknowledgeRequest below
        // consumes whatever pendingRequestAction holds.
        ChatConversationAction shownAction = pendingRequestAction;
        boolean wasPending = requestPending;
        pendingRequestAction = action;
        boolean inSession = CommunicationController.getInstance().getPresenceStatus() == PresenceStatus.IN_SESSION;
        boolean unavailableTutor = CommunicationController.getInstance().getPresenceStatus() == PresenceStatus.UNAVAILABLE;
        // Busy path: the new request is put in pendingRequestAction only so that
        // acknowledgeRequest refuses it; the shown request and its flag are then put back.
        if (requestPending || inSession) {
            AppLogger.log(Log.DEBUG, "ChatController","chat request received : Tutor is busy with another session. Need to deny this chat request!");
            acknowledgeRequest(SessionCloseReason.BUSY_IN_SESSION);
            pendingRequestAction = shownAction;
            requestPending = wasPending;
            return true;
        }
        // An unavailable tutor refuses with BUSY_SWITCH. No request was pending here, so
        // pendingRequestAction ends as null.
        if (unavailableTutor) {
            AppLogger.log(Log.DEBUG, "ChatController","chat request received : Tutor opted as unavailable. Need to deny this chat request!");
            acknowledgeRequest(SessionCloseReason.BUSY_SWITCH);
            return true;
        }
        // Asks for feedback on this learner with getType 1 while the pop-up is shown, so it may be
        // ready when the session starts.
        getInstance().requestFeedback(proposedSession.getStudentName(), 1);
        requestPending = true;
        // Any previous tone is released before a new one is loaded, so at most one SoundPool is
        // held.
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        soundPool = UiUtils.loadSoundPool(UtterApp.appContext, R.raw.chat_request_tone);
        // A learner met for the first time is added, and the profile is asked for, as the learner
        // side does for the tutor in startSession.
        UserSession.getInstance().loadUser(proposedSession.getStudentId());
        UtterUser user = UserSession.getInstance().getUser(proposedSession.getStudentId());
        ChatRequestPopUp popUp = ChatRequestPopUp.getInstance();
        popUp.show(UserSession.getInstance().getDisplayName(user.getId()), user.getProfilePhotoPath(), proposedSession.getTrendName());
        return true;
    }

    /**
     * Maps types 2, 3 and 4 to audio, image and video; type 1 and any unknown type give NOTE.
     */
    StoragePaths.MediaType getMediaType(int type) {
        StoragePaths.MediaType mediaType = StoragePaths.MediaType.NOTE;
        switch (type) {
            case 1:
                mediaType = StoragePaths.MediaType.NOTE;
                break;
            case 2:
                mediaType = StoragePaths.MediaType.AUDIO;
                break;
            case 3:
                mediaType = StoragePaths.MediaType.IMAGE;
                break;
            case 4:
                mediaType = StoragePaths.MediaType.VIDEO;
                break;
            default:
                break;
        }
        return mediaType;
    }

    /**
     * Sends the enum's ordinal, not its name, so reordering SessionCloseReason constants would
     * change the values the server receives.
     */
    public void reportAckStatus(SessionCloseReason reason, long sessionId) {
        SessionAcknowledgement ack = new SessionAcknowledgement();
        ack.setSessionId(sessionId);
        ack.setSessionAckStatus(reason.ordinal());
        AppLogger.log(Log.DEBUG, "ChatController", "Reporting session ack status : " + reason.toString() + "(" + reason.ordinal() + ") for session : " + sessionId);
        CommunicationController.getInstance().sendSessionAck(JsonUtils.toJson(ack));
    }

    /**
     * The learner stores its rating; the tutor stores its rating, reports the close reason when
     * one is given, and clears requestPending so new requests are accepted again. Both sides then
     * post the combined rating. An unknown session id is only logged.
     */
    public void submitRating(long sessionId, int rating, SessionCloseReason reason) {
        Session session = ChatConversationManager.getInstance().getSession(sessionId);
        if (session != null) {
            if (UtterApp.isDefaultUserType) {
                session.setRatingByStudent(rating);
                sessionStore.saveSession(session);
            } else {
                session.setRatingByTutor(rating);
                sessionStore.saveSession(session);

                // report close reason if we can!
                if (reason != null) {
                    reportAckStatus(reason, sessionId);
                }
                requestPending = false;
            }
            reportRating(session);
        } else {
            AppLogger.log(Log.ERROR, "ChatController", "Failed to upload rating since invalid session");
        }
    }

    /**
     * Sends both sides' ratings with their names, taken from the stored session.
     */
    private void reportRating(Session session) {
        Rating rating = new Rating.RatingBuilder(session.getSessionId(), session.getTrendName())
                .setRatingByStudent(session.getRatingByStudent(), session.getStudentName())
                .setRatingByTutor(session.getRatingByTutor(), session.getTutorName()).build();
        CommunicationController.getInstance().postRating(rating);
    }

    /**
     * Learner side, run when the server names an accepting tutor. It clears stale sessions, marks
     * the start message as not yet sent, builds and stores the session, and sends the start
     * action. It then arms both the request and acknowledgement timeouts.
     */
    public void startSession(SessionResponse sessionResponse) {
        closeInactiveSessions();
        ackState = STATE_NOT_SENT;
        long sessionId = sessionResponse.getSessionId();
        ServiceInvoker.invokeService(6, 32, null);
        String tutorId = sessionResponse.getSessionAcceptorId();
        UserSession.getInstance().loadUser(tutorId);
        session = new Session();

        session.setSessionId(sessionId);
        session.setSessionStartTime(sessionResponse.getStartTimeStamp());
        session.setActive(true);
        session.setStudentId(UserSession.getInstance().getUserName());
        session.setTutorId(tutorId);
        session.setStudentName(UserSession.getInstance().getUserName());
        // The tutor's id also serves as its display name until the acceptance replaces the session
        // fields.
        session.setTutorName(tutorId);
        session.setTrendName(trend.getTrendTopic());

        session.setId(sessionStore.saveSession(session));
        session.setTrendId(trend.getTrendId());
        ChatConversationAction action = buildAction(session, 1);
        action.setStringExtra(Session.toJson(session));
        sendAction(action);
        // Read after sendAction, because handleAction assigns this id (a generated one for a local
        // start).
        sessionStartMsgId = action.getMsgId();
        AppLogger.log(Log.INFO, "ChatController", "Sent command: ACTION_SESSION_START");
        requestTimeoutHandler.removeCallbacks(requestTimeoutRunnable);
        requestTimeoutHandler.postDelayed(requestTimeoutRunnable, requestTimeoutMs);
        ackTimeoutHandler.removeCallbacks(ackTimeoutRunnable);
        ackTimeoutHandler.postDelayed(ackTimeoutRunnable, ackTimeoutMs);
    }

    /**
     * Tutor side, reached when an accepted request is applied as a received start action. It
     * copies the learner's session, puts in its own user name as tutor, and stores the session. It
     * then replies with acceptance (action 2), starts the timer, goes IN_SESSION, reports ACCEPTED
     * and arms the validation and retry runnables.
     */
    private void acceptSession(ChatConversationAction chatRequest) {
        closeInactiveSessions();
        Session sess = Session.fromJson(chatRequest.getStringExtra());
        session = new Session();
        session.copy(sess);
        session.setTutorId(UserSession.getInstance().getUserName());
        session.setTutorName(UserSession.getInstance().getUserName());
        session.setActive(true);

        // Only the trend id and name are known from the request; the remaining fields get zeros
        // and an empty string.
        setTrend(new Trend(session.getTrendId(), session.getTrendName(), 0, 0, "", 0, 0));

        session.setId(sessionStore.saveSession(session));
        ChatConversationAction action = buildAction(session, 2);
        action.setStringExtra(Session.toJson(session));
        sendAction(action);
        startSessionTimer();
        CommunicationController.getInstance().updatePresenceStatus(PresenceStatus.IN_SESSION);

        reportAckStatus(SessionCloseReason.ACCEPTED, session.getSessionId());
        launchChatScreen();
        validationHandler.removeCallbacks(validationRunnable);
        validationHandler.postDelayed(validationRunnable, validationIntervalMs);
        retryHandler.removeCallbacks(retryRunnable);
        retryHandler.postDelayed(retryRunnable, retryIntervalMs);
    }

    /**
     * Runs on the learner when the tutor's acceptance arrives. It clears the failed-attempt state,
     * writes the accepted session into the existing one, starts the timer and chat screen, arms
     * the runnables and reports the topic with status 1.
     */
    private void acceptRequestAsTutor(Session session) {
        setSuspended(false);
        ServiceInvoker.invokeService(6, 79, null);
        rejectorIds.clear();
        // The session field is non-null here: rejectRequest is the only place that nulls it, and
        // it also records the id, which makes case 2 cancel before reaching this call.
        this.session.copy(session);
        sessionStore.saveSession(this.session);
        startSessionTimer();
        SettingsManager prefs = SettingsManager.getInstance();
        // Resetting this setting lets the extension prompt show again in the new session.
        prefs.putBoolean("SESSION_EXTENDED_PROMPT_SHOWN", false);
        launchChatScreen();
        validationHandler.removeCallbacks(validationRunnable);
        validationHandler.postDelayed(validationRunnable, validationIntervalMs);
        retryHandler.removeCallbacks(retryRunnable);
        retryHandler.postDelayed(retryRunnable, retryIntervalMs);
        TopicStatusRequest request = new TopicStatusRequest(UserSession.getInstance().getUserName(), this.session.getTrendId(),
                1, this.session.getSessionId(),
                CatalogueController.getInstance().getCurrentCatalogueId(),
                CatalogueController.getInstance().getCurrentCategoryId(),
                CatalogueController.getInstance().getCurrentProductId());

        ProductTopicReportController.getInstance().sendTopicStatus(request);
    }

    /**
     * Persists the end time and inactive state, stops the timer and both runnables, restores all
     * toggles and allows feedback to be inserted again. It then reports topic status 3 only for a
     * learner session that lasted at least 1,080,000 ms.
     */
    public void endSession() {
        LocalCacheService.getInstance(UtterApp.appContext).dismiss(100);
        session.setSessionEndTime(System.currentTimeMillis());
        session.setActive(false);
        sessionStore.saveSession(session);
        stopSessionTimer();
        setMicEnabled(true);
        setKeyboardEnabled(true);
        setCameraEnabled(true);
        validationHandler.removeCallbacks(validationRunnable);
        retryHandler.removeCallbacks(retryRunnable);
        feedbackAdded = false;

        TopicStatusRequest request = new TopicStatusRequest(UserSession.getInstance().getUserName(),
                this.session.getTrendId(), 3,
                this.session.getSessionId(), CatalogueController.getInstance().getCurrentCatalogueId(),
                CatalogueController.getInstance().getCurrentCategoryId(),
                CatalogueController.getInstance().getCurrentProductId());
        // Topic status is only reported for learner sessions lasting at least 18 minutes
        if (UtterApp.isDefaultUserType && (this.session.getSessionEndTime() - this.session.getSessionStartTime() >= 18 * 60 * 1000)) {
            ProductTopicReportController.getInstance().sendTopicStatus(request);
        }
    }

    /**
     * Shared end path. A local close sends end action 3 and opens the rating screen as a local
     * end. A remote close opens it marked as remotely ended, with isCancelled passed through.
     * finishSession runs first in both cases.
     */
    public void closeSession(Session sess, boolean isLocal, boolean isCancelled) {
        stopSessionTimer();
        finishSession(sess.getSessionId());
        if (isLocal) {
            ChatConversationAction action = buildAction(sess, 3);
            // The end action's extra is the JSON of the current session field, not of the sess
            // argument.
            action.setStringExtra(Session.toJson(session));
            sendAction(action);
            ServiceInvoker.invokeService(6, 72, null);
            showRatingScreen(sess.getSessionId(), false, false);
        } else {
            ServiceInvoker.invokeService(6, 73, null);
            showRatingScreen(sess.getSessionId(), true, isCancelled);
        }
    }

    /**
     * Closes using the stored copy of the session, so the id must exist in the store.
     */
    private void closeSessionById(long sessionId) {
        ChatConversationManager lmgr = ChatConversationManager.getInstance();
        Session sess = lmgr.getSession(sessionId);
        closeSession(sess, false, false);
    }

    /**
     * A null action (from the timeouts) always proceeds. A received rejection for a session
     * already given up is ignored, so it cannot discard the next attempt. The rest removes the
     * session, records the tutor and session id, clears session and asks the server again, whose
     * reply returns as event 30.
     */
    private void rejectRequest(ChatConversationAction action) {
        if (action != null && this.rejectedSessionIds.contains(action.getSessionId())) {
            AppLogger.log(Log.DEBUG, "ChatController","handleChatSessionRejectedCommand : ignoring delayed command");
            return;
        }
        ChatConversationManager lmgr = ChatConversationManager.getInstance();
        lmgr.deleteSession(session.getSessionId());
        rejectorIds.add(session.getTutorId());
        rejectedSessionIds.add(Long.valueOf(session.getSessionId()));
        session = null;
        CommunicationController.getInstance().fetchChatSession();
    }

    /**
     * From and to ids come from ChatActionFactory based on the session. The msgId is left for
     * handleAction to assign.
     */
    private ChatConversationAction buildAction(Session sess, int actionType) {
        ChatConversationAction action = new ChatConversationAction();
        action.setSessionId(sess.getSessionId());
        action.setFromId(ChatActionFactory.getFromId(sess));
        action.setToId(ChatActionFactory.getToId(sess));
        action.setAction(actionType);
        action.setTimestamp(System.currentTimeMillis());
        return action;
    }

    public void setTrend(Trend trend) {
        this.trend = trend;
    }

    public String getCurrentUserId() {
        return UserSession.getInstance().getUserName();
    }

    /**
     * Posts the request as JSON with an explicit content type, using request code 9139.
     */
    public void requestFeedback(String otherUser, int getType) {
        GetFeedbackRequest request = new GetFeedbackRequest(otherUser, getType);

        String payload = JsonUtils.toJson(request);
        AppLogger.log(Log.DEBUG, "ChatController", "Get Feedback payload" + payload);
        HashMap<String, String> params = new HashMap<>();
        params.put("Content-Type", "application/json");
        ServiceRequests.executeRequest(ServerEndpoints.DeviceApiUrls.GET_TUTOR_FEEDBACK.getUrl(), payload, params, 9139, false);
    }

    /**
     * Looks messages up by toId for status 3 and by fromId otherwise. A delivered message (1)
     * later reported as 0 keeps 1. The UI refresh and the ackState update run even when no stored
     * message matches.
     */
    public void updateConversationStatus(String fromId, long msgId, int status) {
        String field = status == 3 ? "toId" : "fromId";
        ChatConversation conversation = sessionStore.findConversation(
                field, fromId, msgId);
        if (conversation != null) {
            if (conversation.getStatus() == 1 && status == 0) {
                return;
            }
            conversation.setStatus(status);
            sessionStore.saveConversation(conversation, false);
        }
        ServiceInvoker.invokeService(8, 26, null);

        //Record ACK status as to whether the message is sent or not
        if (msgId == sessionStartMsgId) {
            if (status == 0) {
                ackState = STATE_NOT_SENT;
            } else if (status == 1) {
                ackState = STATE_SENT;
            } else {
                ackState = -1;
            }
        }
    }

    public boolean getSuspended() {
        return this.suspended;
    }

    public void setSuspended(boolean value) {
        suspended = value;
    }

    /**
     * Posted to the main thread because the timer is only touched there. The value is added to the
     * remaining time.
     */
    public void dispatchTick(final long timeRemaining) {
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                sessionTimer.addMillis(timeRemaining);
            }
        });
    }

    /**
     * Opens the rating screen from the application context with the two end flags. For sessions at
     * least 1,080,000 ms past their start, it also saves a report of graded messages.
     */
    private void showRatingScreen(long session, boolean isEnded, boolean isCancelled) {
        Intent mIntent = new Intent(UtterApp.appContext, ScrRating.class);
        Bundle mBundle = new Bundle();
        mBundle.putLong("session_id", session);
        mBundle.putBoolean("EXTRA_IS_SESSION_ENDED_REMOTELY", isEnded);
        mBundle.putBoolean("EXTRA_IS_SESSION_CANCELLED", isCancelled);

        mIntent.putExtras(mBundle);
        // Started from a non-activity context, so a new task is required.
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        UtterApp.appContext.startActivity(mIntent);

        Session sess = ChatConversationManager.getInstance().getSession(session);

        if (System.currentTimeMillis() - sess.getSessionStartTime() >= 18 * 60 * 1000) {
            SessionReport report = getSessionReport(session);
            int approvedMessages = report.getTotalApprovedMessages();
            int disapprovedMessages = report.getTotalDisapprovedMessages();

            boolean noGradedMessages = approvedMessages == 0 && disapprovedMessages == 0;

            // With nothing graded the percentage is -1. Otherwise, 3 approved and 1 disapproved
            // pass 3 and 4 to calculatePercentage.
            float percentCorrect = noGradedMessages ? -1.0F : ProductTopicReportController.getInstance().calculatePercentage(approvedMessages, approvedMessages + disapprovedMessages);
            UserReports userReports = new UserReports(UserSession.getInstance().getUserName(), trend.getTrendId(), session,
                    2, approvedMessages, disapprovedMessages, percentCorrect, System.currentTimeMillis());
            ProductTopicReportController.getInstance().saveUserReports(userReports);
        }

    }

    /**
     * Only the learner hears the tone and vibration. The URI marks the screen as opened from the
     * chat request path.
     */
    private void launchChatScreen() {
        if (UtterApp.isDefaultUserType) {
            UiUtils.playSoundAndVibrate(UtterApp.appContext, R.raw.timer_alert_tone);
        }
        Intent mIntent;
        mIntent = new Intent(UtterApp.appContext, ScrChatConversation.class);
        mIntent.setData(Uri.parse("LAUNCHED_FROM_CHAT_REQ_POPUP"));

        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        UtterApp.appContext.startActivity(mIntent);
    }

    /**
     * Media status 1 marks a transfer in progress; the upload listener uses it too, not only
     * downloads.
     */
    private void markMediaDownloading(long sessionId, long msgId) {
        ChatConversation conversation = sessionStore.getConversation(sessionId, msgId);
        if (conversation != null) {
            conversation.setMediaStatus(1);
            sessionStore.saveConversationRange(conversation, sessionId, msgId);
            ServiceInvoker.invokeService(8, 26, null);
        }
    }

    /**
     * Status 0 returns the media to idle after a failed, cancelled or erroring transfer, so
     * syncMedia can try again.
     */
    private void markMediaIdle(long sessionId, long msgId) {
        ChatConversation conversation = sessionStore.getConversation(sessionId, msgId);
        if (conversation != null) {
            conversation.setMediaStatus(0);
            sessionStore.saveConversationRange(conversation, sessionId, msgId);
            ServiceInvoker.invokeService(8, 26, null);
        }
    }

    /**
     * Marks the upload done, stores the remote name as resource path, and sends event type 4, on
     * which the peer's handleMessage starts a download of that path.
     */
    private void onUploadComplete(long sessionId, long msgId, String resourceId) {
        ChatConversation conversation = sessionStore.getConversation(sessionId, msgId);
        if (conversation != null) {
            conversation.setMediaResourceId(-1L);
            conversation.setMediaResourcePath(resourceId);
            conversation.setMediaStatus(2);
            sessionStore.saveConversationRange(conversation, sessionId, msgId);
            CommunicationEvent evt = new CommunicationEvent(conversation.getMsgId(), 4, conversation.toJsonString());
            messageBus.dispatchEvent(evt, conversation.getToId());
            ServiceInvoker.invokeService(8, 26, null);
        }
    }

    /**
     * The parameter here is the local file path of the finished download; it becomes the media
     * path, so syncMedia will no longer download it.
     */
    private void onDownloadComplete(long sessionId, long msgId, String resourceId) {
        ChatConversation conversation = sessionStore.getConversation(sessionId, msgId);
        if (conversation != null) {
            conversation.setMediaResourceId(-1L);
            conversation.setMediaStatus(2);
            conversation.setMediaPath(resourceId);
            sessionStore.saveConversationRange(conversation, sessionId, msgId);
            ServiceInvoker.invokeService(7, 24, conversation);
            ServiceInvoker.invokeService(8, 26, null);
        }
    }

    /**
     * Event type 1 is a new or corrected message, type 2 a media path update, type 3 an action,
     * and type 4 a media message whose upload has finished.
     */
    private void handleMessage(Object data) {
        CommunicationEvent evt = (CommunicationEvent) data;
        switch (evt.getType()) {
            case 1: {
                ChatConversation conversation = ChatConversation.fromJsonString(evt.getPayload());
                // Status 3 with no update string marks a brand-new message. Anything else is a
                // correction to an existing message.
                if (conversation.getCorrectIncorrectStatus() == 3 && StringUtils.isNullOrEmpty(conversation.getUpdateActionString())) {
                    switch (conversation.getType()) {
                        case 1:
                        case 6: {
                            // A message id already stored means a duplicate delivery, which is
                            // dropped.
                            if (UserProfileManager.getInstance().conversationExists(conversation.getMsgId())) {
                                AppLogger.log(Log.DEBUG, "ChatController", "Text conversation already exists");
                                return;
                            }
                            sessionStore.saveConversation(conversation, false);
                            ServiceInvoker.invokeService(7, 24, conversation);
                            ServiceInvoker.invokeService(8, 25, null);
                            break;
                        }
                        case 2:
                        case 3:
                        case 4: {
                            // The media copy is stored without a path, so syncMedia later treats
                            // it as not yet downloaded.
                            ChatConversation cv = new ChatConversation(conversation);
                            cv.setMediaPath(null);
                            sessionStore.saveConversation(cv, false);
                            ServiceInvoker.invokeService(8, 25, null);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                // Correction update for an existing message
                conversation.setMsgId(evt.getMsgId());
                sessionStore.createConversation(conversation.getText(), conversation.getUpdateActionString(),
                        conversation.getCorrectIncorrectStatus(), conversation.getSessionId(), evt.getMsgId());
                ServiceInvoker.invokeService(8, 26, null);
                break;
            }

            case 2: {
                ChatConversation conversation = ChatConversation.fromJsonString(evt.getPayload());
                // Only updates a message already stored locally; unknown ids are ignored.
                ChatConversation cv = sessionStore.getConversation(conversation.getSessionId(), evt.getMsgId());
                if (cv == null) {
                    break;
                }
                cv.setMediaPath(conversation.getMediaPath());
                sessionStore.saveConversation(cv, false);
                ServiceInvoker.invokeService(7, 24, cv);
                ServiceInvoker.invokeService(8, 25, null);
                break;
            }

            case 3: {
                ChatConversationAction action = ChatConversationAction.fromJsonString(evt.getPayload());
                // Locking on the class keeps two incoming requests from interleaving over
                // pendingRequestAction and requestPending.
                synchronized (ChatController.class) {
                    // Incoming chat requests are handled once the tutor responds to them
                    if (action.getAction() == 1) {
                        // Start requests never reach handleAction here: a handled request stops at
                        // the break and an expired one returns. They are applied later by event
                        // 38.
                        if (handleIncomingRequest(action)) {
                            break;
                        }
                        return;
                    }
                }

                handleAction(action, false);
                ServiceInvoker.invokeService(5, 21, action);
                ServiceInvoker.invokeService(7, 24, action);
                break;
            }

            case 4: {
                ChatConversation conversation = ChatConversation.fromJsonString(evt.getPayload());

                // Duplicate media announcements are dropped by message id before anything is
                // stored or downloaded.
                if (UserProfileManager.getInstance().conversationExists(conversation.getMsgId())) {
                    AppLogger.log(Log.DEBUG, "ChatController", "Media conversation already exist");
                    return;
                }

                ChatConversation cv = new ChatConversation(conversation);
                cv.setSessionId(conversation.getSessionId());
                cv.setMediaPath(null);
                sessionStore.saveConversation(cv, false);
                ServiceInvoker.invokeService(8, 25, null);

                // The download starts at once into a new RECEIVED file, and the listener fills in
                // the media path when it completes.
                String path = StoragePaths.createMediaFilePath(StoragePaths.Category2.RECEIVED, getMediaType(cv.getType()));
                messageBus.enqueueDownload(conversation.getSessionId(), evt.getMsgId(), S3FileTransferHelper.getInstance().getMediaFolder() + conversation.getMediaResourcePath(), path, downloadListener);
                break;
            }

            default:
                break;
        }
    }

    public void setKeyboardEnabled(boolean isEnabled) {
        keyboardEnabled = isEnabled;
    }

    public boolean getKeyboardEnabled() {
        return keyboardEnabled;
    }

    public boolean getMicEnabled() {
        return micEnabled;
    }

    public void setMicEnabled(boolean isEnabled) {
        micEnabled = isEnabled;
    }

    /**
     * Same value as getKeyboardEnabled.
     */
    public boolean isKeyboardAllowed() {
        return getKeyboardEnabled();
    }

    public void setCameraEnabled(boolean isEnabled) {
        cameraEnabled = isEnabled;
    }

    /**
     * A missing or empty stored setting gives a default ChatRequestConfig; otherwise the stored
     * JSON is parsed.
     */
    public ChatRequestConfig getChatRequestConfig() {
        String json = SettingsManager.getInstance().getString("CHAT_REQUEST_CONFIG", "");
        if (!StringUtils.isNullOrEmpty(json)) {
            return JsonUtils.fromJson(json, ChatRequestConfig.class);
        } else {
            return new ChatRequestConfig();
        }
    }

    public ExtensibleCountDownTimer getSessionTimer() {
        return sessionTimer;
    }

    /**
     * Posts the feedback as JSON with request code 9138, which eventNotify handles as the reply.
     */
    public void postFeedback(TutorFeedback feedback) {
        String payload = JsonUtils.toJson(feedback);
        AppLogger.log(Log.DEBUG, "ChatController", "Send Feedback payload" + payload);
        HashMap<String, String> params = new HashMap<>();
        params.put("Content-Type", "application/json");
        ServiceRequests.executeRequest(ServerEndpoints.DeviceApiUrls.POST_SAVE_TUTOR_FEEDBACK.getUrl(), payload, params, 9138, false);
    }

    /**
     * Each state is resolved through the transfer-id map; ids not in the map are ignored. Only
     * COMPLETED removes the entry, so later callbacks for that id do nothing.
     */
    class DownloadListener implements TransferListener {

        @Override
        public void onStateChanged(int id, TransferState transferState) {
            long mediaId;
            S3FileTransferHelper service = S3FileTransferHelper.getInstance();
            MediaDownloadInfo info;
            switch (transferState) {
                case COMPLETED: {
                    info = (MediaDownloadInfo) service.getTransferObservers().get(id);
                    if (info == null) {
                        return;
                    }
                    mediaId = info.getMsgId();
                    AppLogger.log(Log.DEBUG, "S3MediaDownloadListener:onStateChanged : " + transferState.toString() + " media id " + mediaId);
                    onDownloadComplete(info.getSessionId(), mediaId, ((MediaDownloadInfo) service.getTransferObservers().get(Integer.valueOf(id))).getFilePath());
                    service.getTransferObservers().remove(Integer.valueOf(id));
                }
                break;

                case IN_PROGRESS: {
                    info = (MediaDownloadInfo) service.getTransferObservers().get(id);
                    if (info == null) {
                        return;
                    }
                    mediaId = info.getMsgId();
                    AppLogger.log(Log.DEBUG, "S3MediaDownloadListener:onStateChanged : " + transferState.toString() + " media id " + mediaId);
                    markMediaDownloading(info.getSessionId(), mediaId);
                }
                break;

                case FAILED:
                case CANCELED: {
                    info = (MediaDownloadInfo) service.getTransferObservers().get(id);
                    if (info == null) {
                        return;
                    }
                    mediaId = info.getMsgId();
                    AppLogger.log(Log.DEBUG, "S3MediaDownloadListener:onStateChanged : " + transferState.toString() + " media id " + mediaId);
                    markMediaIdle(info.getSessionId(), mediaId);
                }
                break;

                default:
                    break;
            }
        }

        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
        }

        /**
         * Errors return the media to idle like a failure does, but keep the map entry.
         */
        @Override
        public void onError(int id, Exception ex) {
            long msgId;
            MediaDownloadInfo info;
            S3FileTransferHelper service = S3FileTransferHelper.getInstance();

            info = (MediaDownloadInfo) service.getTransferObservers().get(id);
            if (info == null) {
                return;
            }
            msgId = info.getMsgId();
            AppLogger.log(Log.DEBUG, "S3MediaDownloadListener:onError media id " + msgId + "resource " + S3Utils.getTransferObserver(id).getAbsoluteFilePath());
            markMediaIdle(info.getSessionId(), msgId);
        }
    }

    /**
     * Same handling as downloads, except that completion takes the uploaded file's name as the
     * resource id and announces it to the peer.
     */
    class UploadListener implements TransferListener {

        @Override
        public void onStateChanged(int id, TransferState transferState) {
            long mediaId;
            S3FileTransferHelper service = S3FileTransferHelper.getInstance();
            MediaDownloadInfo info;
            switch (transferState) {

                case COMPLETED: {
                    info = (MediaDownloadInfo) service.getTransferObservers().get(id);
                    if (info == null) {
                        return;
                    }
                    mediaId = info.getMsgId();
                    String resourceId = new File(S3Utils.getTransferObserver(id).getAbsoluteFilePath()).getName();
                    AppLogger.log(Log.DEBUG, "S3MediaUploadListener:onStateChanged : " + transferState.toString() + " media id " + mediaId + "resource " + resourceId);
                    onUploadComplete(info.getSessionId(), mediaId, resourceId);
                    service.getTransferObservers().remove(Integer.valueOf(id));
                }
                break;

                case IN_PROGRESS: {
                    info = (MediaDownloadInfo) service.getTransferObservers().get(id);
                    if (info == null) {
                        return;
                    }
                    mediaId = info.getMsgId();
                    AppLogger.log(Log.DEBUG, "S3MediaUploadListener:onStateChanged : " + transferState.toString() + " media id " + mediaId);
                    markMediaDownloading(info.getSessionId(), mediaId);
                }
                break;

                case FAILED:
                case CANCELED: {
                    info = (MediaDownloadInfo) service.getTransferObservers().get(id);
                    if (info == null) {
                        return;
                    }
                    mediaId = info.getMsgId();
                    AppLogger.log(Log.DEBUG, "S3MediaUploadListener:onStateChanged : " + transferState.toString() + " media id " + mediaId);
                    markMediaIdle(info.getSessionId(), mediaId);
                }
                break;

                default:
                    break;
            }
        }

        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
        }

        @Override
        public void onError(int id, Exception ex) {
            long msgId;
            MediaDownloadInfo info;
            S3FileTransferHelper service = S3FileTransferHelper.getInstance();

            info = (MediaDownloadInfo) service.getTransferObservers().get(id);
            if (info == null) {
                return;
            }
            msgId = info.getMsgId();
            AppLogger.log(Log.DEBUG, "S3MediaUploadListener:onError media id " + msgId);
            markMediaIdle(info.getSessionId(), msgId);
        }
    }

    /**
     * Starts recording audio into a new file under the COLLECTION category.
     */
    public void requestCollectionAudio() {
        String path = StoragePaths.createMediaFilePath(StoragePaths.Category2.COLLECTION, StoragePaths.MediaType.AUDIO);
        MediaUtils mediaUtils = MediaUtils.getInstance();
        mediaUtils.startAudioRecording2(path);
    }

    /**
     * Passes the given name to TranslationController.lookupWord; nothing is logged here.
     */
    public void logEvent(String eventName) {
        TranslationController controller = TranslationController.getInstance();
        controller.lookupWord(eventName);
    }

    public long getSessionLengthMs() {
        return sessionLengthMs;
    }

    /**
     * Builds the JSON the server uses to find a tutor. The duration is sent in minutes, for
     * example 1,200,000 ms gives 20. The list is serialised here, so later changes to rejectorIds
     * do not alter the returned string.
     */
    public String buildSessionRequest() {
        SessionRequest sr = new SessionRequest();
        sr.setSessionRequestId(StringUtils.generateId());
        sr.setRequestTimeStamp(System.currentTimeMillis());
        sr.setSessionRejectorList(rejectorIds);
        sr.setSessionRequestor(UserSession.getInstance().getUserName());
        sr.setSessionName(trend.getTrendTopic());
        sr.setSessionDuration((int) (sessionLengthMs / 60000));
        sr.setCatalogId(CatalogueController.getInstance().getCurrentCatalogueId());
        sr.setCategoryId(CatalogueController.getInstance().getCurrentCategoryId());
        sr.setProductId(CatalogueController.getInstance().getCurrentProductId());
        sr.setTopicId(trend.getTrendId());
        return JsonUtils.toJson(sr);
    }

    /**
     * Any previous timer is cancelled first so only one counts down. The new one ticks every 1000
     * ms for the full session length.
     */
    public void startSessionTimer() {
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (sessionTimer != null) {
                    sessionTimer.cancel2();
                    sessionTimer = null;
                }
                sessionTimer = new SessionTimer(sessionLengthMs, 1000L);
                sessionTimer.start();
            }
        });
    }

    /**
     * Posted like startSessionTimer, so a stop requested right after a start runs after it on the
     * main thread.
     */
    public void stopSessionTimer() {
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (sessionTimer != null) {
                    sessionTimer.cancel2();
                    sessionTimer = null;
                }
            }
        });
    }

    /**
     * Drives the session countdown. Each tick reports the remaining milliseconds, and finishing
     * ends the current session as a local end with the rating screen.
     */
    public class SessionTimer extends ExtensibleCountDownTimer {

        /**
         * @param millisInFuture    The session length in millis.
         * @param countDownInterval The interval between tick callbacks.
         */
        public SessionTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish2() {
            // Reads the current session at finish time, so it relies on session still being set
            // when the countdown ends.
            finishSession(ChatController.getInstance().getSession().getSessionId());
            ChatController.getInstance().showRatingScreen(ChatController.getInstance().getSession().getSessionId(), false, false);
            ServiceInvoker.invokeService(6, 72, null);
        }

        @Override
        public void onTick2(long millisUntilFinished) {
            ServiceInvoker.invokeService(6, 22, millisUntilFinished);
        }
    }

    /**
     * Gathers per-session counts from UserProfileManager. The session must exist in the store,
     * because its id is read from the stored row.
     */
    public SessionReport getSessionReport(long sessionId) {
        Session session = ChatConversationManager.getInstance().getSession(sessionId);
        SessionReport report = new SessionReport();

        report.setTotalChatConversations(UserProfileManager.getInstance().countConversations(session.getSessionId()));
        report.setTotalTextMessages(UserProfileManager.getInstance().countTextMessages(session.getSessionId()));
        report.setTotalAudios(UserProfileManager.getInstance().countAudios(session.getSessionId()));
        report.setTotalImages(UserProfileManager.getInstance().countImages(session.getSessionId()));
        report.setTotalVideos(UserProfileManager.getInstance().countVideos(session.getSessionId()));
        report.setTotalApprovedMessages(UserProfileManager.getInstance().countApprovedMessages(session.getSessionId()));
        report.setTotalDisapprovedMessages(UserProfileManager.getInstance().countDisapprovedMessages(session.getSessionId()));
        report.setTotalInteractionsGraded(UserProfileManager.getInstance().countInteractionsGraded(session.getSessionId()));
        report.setTotalWordCorrections(UserProfileManager.getInstance().countWordCorrections(session.getSessionId()));
        report.setTotalThumsUp(UserProfileManager.getInstance().countThumbsUp(session.getSessionId()));
        report.setTotalWordMeaningChecked(UserProfileManager.getInstance().countWordMeaningChecked(session.getSessionId()));

        report.setTotalWordsWritten(UserProfileManager.getInstance().countWordsWritten(session.getSessionId()));
        report.setTotalSecondsSpoken(UserProfileManager.getInstance().countSecondsSpoken(session.getSessionId()));
        return report;
    }

    /**
     * endSession runs first so the session is stored as ended before the tutor's feedback is
     * posted and the conversations are uploaded.
     */
    private void finishSession(long sessionId) {
        endSession();
        if (!UtterApp.isDefaultUserType) {
            submitFeedbackForSession(sessionId);
        }
        CommunicationController.getInstance().uploadSessionConversations(sessionId);
    }

    /**
     * Joins the session's feedback items with "<fb>" and removes the trailing separator, so ["a",
     * "b"] becomes "a<fb>b". An empty list returns early, so lastIndexOf always finds a separator.
     */
    private void submitFeedbackForSession(long sessionId) {
        ArrayList<String> sessionFeedback = UserProfileManager.getInstance().getFeedbackItems(sessionId);
        if (sessionFeedback.isEmpty()) return;

        StringBuilder feedbackString = new StringBuilder();
        for (String item : sessionFeedback) {
            feedbackString.append(item).append("<fb>");
        }
        feedbackString.delete(feedbackString.lastIndexOf("<fb>"), feedbackString.length());
        Session session = ChatConversationManager.getInstance().getSession(sessionId);
        postFeedback(new TutorFeedback(sessionId, session.getTutorName(), session.getStudentName(),
                System.currentTimeMillis(), feedbackString.toString()));
    }
}
