/*
 * Keeps one app-wide controller that loads and stores the server configuration, sends the app's
 * web requests and turns each result into a service call on the event channels. Each request
 * carries a numeric code such as 9101 or 9113, and eventNotify later receives the result under the
 * same code and branches on its type and HTTP status. Login starts with connectToServer. If no
 * configuration is held yet, it fetches one, and the 9101 result calls autoLogin, which connects
 * again. The controller also tracks the active network type to log connect and disconnect changes,
 * and runs a single-consumer job queue that starts and stops with network availability.
 */
package com.dordavia.sling.communication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.path.android.jobqueue.JobManager;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.controller.ChatController;
import com.dordavia.sling.util.CrashReporter;
import com.dordavia.sling.controller.GcmController;
import com.dordavia.sling.controller.LiveChatController;
import com.dordavia.sling.controller.LoginController;
import com.dordavia.sling.controller.SubscriptionController;
import com.dordavia.sling.database.ChatConversationManager;
import com.dordavia.sling.database.ConnectivityLogStore;
import com.dordavia.sling.database.UserSession;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.ui.ServiceInvoker;
import com.dordavia.sling.ui.utils.ChatActionFactory;
import com.dordavia.sling.util.BackgroundHandler;
import com.dordavia.sling.util.ConnectionState;
import com.dordavia.sling.util.JsonUtils;
import com.dordavia.sling.util.MediaDownloadInfo;
import com.dordavia.sling.util.NetworkUtils;
import com.dordavia.sling.util.PresenceStatus;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.TimeFormatter;
import com.dordavia.sling.model.ChatConversation;
import com.dordavia.sling.model.ChatConversationAction;
import com.dordavia.sling.model.ChatRequestConfig;
import com.dordavia.sling.model.ConnectivityLog;
import com.dordavia.sling.model.Country;
import com.dordavia.sling.model.Rating;
import com.dordavia.sling.model.ServerConfiguration;
import com.dordavia.sling.model.Session;
import com.dordavia.sling.model.SessionConversation;
import com.dordavia.sling.model.UserPresence;
import com.dordavia.sling.model.UtterUser;
import com.dordavia.sling.model.translate.APIWordTranslation;
import com.framework.core.events.EventListener;
import com.framework.core.events.EventManager;
import com.framework.core.logging.AppLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class CommunicationController implements EventListener {

    /**
     * Built eagerly during class initialisation, so UtterApp.appContext must already be set when
     * the class is first touched, because the constructor builds the job manager from it.
     */
    private static final CommunicationController INSTANCE = new CommunicationController();

    /**
     * Lazily restores the configuration from the JSON saved under "SERVER_CONFIG" and initialises
     * the S3 helper only when a non-empty value is found. With nothing saved it returns null, and
     * it tries again on every later call.
     */
    public ServerConfiguration getServerConfiguration() {
        if (serverConfiguration == null) {
            String serverConfig = SettingsManager.getInstance().getString("SERVER_CONFIG", "");
            if (!StringUtils.isNullOrEmpty(serverConfig)) {
                serverConfiguration = JsonUtils.fromJson(serverConfig, ServerConfiguration.class);
                S3FileTransferHelper.getInstance().initialize();
            }
        }
        return serverConfiguration;
    }

    private ServerConfiguration serverConfiguration;

    /**
     * Period of the connectivity report task, 15 * 1000 = 15000 ms. The report also looks back
     * over the same 15 seconds.
     */
    private int pollIntervalMs = 15 * 1000;

    private BackgroundHandler handler;

    private ConnectionState connectionState;

    /**
     * Set when connectToServer has to fetch the configuration first, so that autoLogin still
     * connects after the 9101 result even if the user is not marked as logged in.
     */
    private boolean autoLoginPending;

    /**
     * Every new configuration re-initialises the S3 helper, which reads its settings from here.
     */
    public void setServerConfiguration(ServerConfiguration serverConfiguration) {
        this.serverConfiguration = serverConfiguration;
        S3FileTransferHelper.getInstance().initialize();
    }

    /**
     * Holds the type of the last network seen as connected, or -1 when none is recorded.
     * checkConnectivityChange compares against it to tell a disconnect, a switch of network and an
     * unchanged network apart.
     */
    private static int lastNetworkType = -1 /* Invalid */;

    private static int lastNetworkSubtype = -1;

    /**
     * Has no initializer on purpose. The constructor runs during static initialisation and assigns
     * it, and an initializer written later in the class would overwrite that value afterwards.
     */
    private static JobManager jobManager;

    /**
     * The state is first set to CONNECTED and then recomputed from actual availability once
     * listeners are registered and the job manager exists.
     */
    private CommunicationController() {
        handler = new BackgroundHandler();
        connectionState = ConnectionState.CONNECTED;
        registerEventListeners();
        initJobManager();
        connectionState = NetworkUtils.isNetworkAvailable() ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
    }

    public static CommunicationController getInstance() {
        return INSTANCE;
    }

    /**
     * Checks the field rather than getServerConfiguration, so a configuration saved in settings
     * counts only after the getter has loaded it. Without one, it requests it and marks
     * autoLoginPending. The 9101 handler then runs autoLogin, which calls back in here with the
     * field set and takes the else branch. With a configuration, it starts network tracking and
     * the periodic report before invoking the service.
     */
    public void connectToServer(final String requesterId) {
        AppLogger.log(Log.DEBUG, "CommunicationController", "connectToServer called by : " + requesterId);
        if (serverConfiguration == null) {
            fetchServerConfiguration();
            autoLoginPending = true;
        } else {
            initNetworkStatus();
            ServiceInvoker.invokeService(15, 11, null);
        }
    }

    /**
     * Clears the stored login flag, chat user name and GCM-token flag. Then, on a background
     * thread and only if a device token exists, it swaps the topic subscriptions. It sends no
     * request to the server itself.
     */
    public void disconnectFromServer() {
        SettingsManager.getInstance().putBoolean("USER_LOGGED_IN", false);
        SettingsManager.getInstance().putString("CHAT_SERVER_USER_NAME", "");
        UserSession.getInstance().setUserName(null);
        SettingsManager.getInstance().putBoolean("SENT_GCM_TOKEN_TO_SERVER", false);
        (new BackgroundHandler()).post(new Runnable() {
            public void run() {
                if (GcmController.getInstance().getDeviceToken() != null) {
                    GcmController.getInstance().unsubscribeClosedTopics();
                    GcmController.getInstance().subscribeOpenTopics();
                }
            }
        });
        AppLogger.log(Log.DEBUG, "CommunicationController", "disconnectFromServer: Client Disconnected");
    }

    /**
     * Sends the same event to two services on channel 3, one after the other. The dest argument is
     * not used.
     */
    public void dispatchEvent(CommunicationEvent event, String dest) {
        ServiceInvoker.invokeService(3, 71, event);
        ServiceInvoker.invokeService(3, 10, event);
    }

    /**
     * Relies on getConnectionState, which reads live availability, so the result can only be
     * CONNECTED or DISCONNECTED and the RECONNECTED test never matches here.
     */
    public boolean isConnected() {
        ConnectionState state = getConnectionState();
        return (state == ConnectionState.CONNECTED || state == ConnectionState.RECONNECTED) ? true : false;
    }

    /**
     * Uses the country at the currently selected index. A null ISO code is sent as an empty
     * string, so the body is always {"countryISOCode": ...}. The reply arrives as event 9101.
     */
    public void fetchServerConfiguration() {
        String isoCode = ((Country) LoginController.getInstance().getCountries().get(LoginController.getInstance().getSelectedCountryIndex())).getISOCode();
        String postData = JsonUtils.toJson(JsonUtils.toJsonObject("countryISOCode", isoCode == null ? "" : isoCode));
        ServiceRequests.executeRequest(ServerEndpoints.DeviceApiUrls.GET_SERVER_CONFIG.getUrl(), postData, null, 9101, false);
    }

    /**
     * Only the default user type asks for this configuration, with no body and no headers. The
     * reply is handled under 9131.
     */
    public void fetchChatRequestConfig() {
        if (UtterApp.isDefaultUserType) {
            ServiceRequests.executeRequest(ServerEndpoints.DeviceApiUrls.GET_CHAT_REQUEST_CONFIG.getUrl(), (HashMap) null, (HashMap) null, 9131, false);
        }
    }

    public void requestTranslation(HashMap<String, Object> hashMap) {
        ServiceRequests.executeRequest(ServerEndpoints.ExternalUrls.GET_GOOGLE_TRANSLATE_API_URL.getUrl(), hashMap, null, 9108, false);
    }

    /**
     * The session must exist for the id, because its fields are read without a null check. The
     * request is enqueued, not executed right away, and its result comes back as 9102, which only
     * logs.
     */
    public void uploadSessionConversations(long sessionId) {
        ArrayList<ChatConversation> conversations = ChatConversationManager.getInstance().getConversations(sessionId);
        Session session = ChatConversationManager.getInstance().getSession(sessionId);
        String postData = JsonUtils.toJson(new SessionConversation(sessionId, conversations, session.getTrendName(), session.getSessionStartTime(), session.getStudentId(), session.getTutorId()));
        HashMap<String, String> header = new HashMap();
        header.put("Content-Type", "application/json");
        ServiceRequests.enqueueRequest(ServerEndpoints.DeviceApiUrls.POST_CHAT_CONVERSATION.getUrl(), postData, header, 9102, false);
    }

    /**
     * The body comes from ChatController.buildSessionRequest. The 9103 handler passes on the
     * session data or reports an error.
     */
    public void fetchChatSession() {
        HashMap<String, String> header = new HashMap();
        header.put("Content-Type", "application/json");
        ServiceRequests.executeRequest(ServerEndpoints.DeviceApiUrls.GET_CHAT_SESSION.getUrl(), ChatController.getInstance().buildSessionRequest(), header, 9103, false);
    }

    /**
     * The stored int is used as an ordinal index into PresenceStatus.values(). With nothing stored
     * it yields AVAILABLE, and a stored value outside the enum range would throw
     * ArrayIndexOutOfBoundsException.
     */
    public PresenceStatus getPresenceStatus() {
        return PresenceStatus.values()[SettingsManager.getInstance().getInt("USER_PRESENCE_STATUS", PresenceStatus.AVAILABLE.ordinal())];
    }

    /**
     * Does nothing unless the user is marked as logged in. The presence and headers are captured
     * now, but the cancel-then-enqueue step runs later on a background thread, so the synchronized
     * block covers only building the request and not the send.
     */
    public synchronized void updatePresenceStatus(final PresenceStatus presenceStatus) {

        if (SettingsManager.getInstance().getBoolean("USER_LOGGED_IN", false)) {

            final UserPresence userPresence = new UserPresence();
            userPresence.setPresenceStatus(presenceStatus.ordinal());
            userPresence.setUserName(UserSession.getInstance().getUserName());

            final HashMap<String, String> header = new HashMap();
            header.put("Content-Type", "application/json");

            // Cancelling and enqueueing in one posted task keeps the two steps in order for each
            // call. Only the newest presence is then left waiting in the job queue, and its result
            // arrives as 9113.
            new BackgroundHandler()
                    .post(new Runnable() {
                        @Override
                        public void run() {
                            // Drop pending presence updates so only the latest one is sent
                            com.path.android.jobqueue.CancelResult cancelledJobs = jobManager.cancelJobs(com.path.android.jobqueue.TagConstraint.ALL, "9113");
                            AppLogger.log(Log.DEBUG, "CommunicationController"
                                    , "Cancelled Jobs : " + cancelledJobs.getCancelledJobs().size()
                                            + "| Failed to Cancel jobs : " + cancelledJobs.getFailedToCancel().size());

                            ServiceRequests.enqueueRequest(ServerEndpoints.DeviceApiUrls.POST_UPDATE_PRESENCE_STATUS.getUrl(),
                                    JsonUtils.toJson(userPresence), header,
                                    9113, false);
                        }
                    });
        }
    }

    /**
     * Always returns 2, whatever the event. Each numeric case matches the request code passed to
     * executeRequest or enqueueRequest, so a new request needs both the call and a case here with
     * the same code.
     */
    @Override
    public int eventNotify(int event, Object data) {

        // Web service results: type 0 is a completed request, type 1 a failed one
        switch (event) {

            // Event 29 rechecks the network only while a user is logged in. Otherwise connectivity
            // changes are not tracked or logged.
            case 29:
                if (SettingsManager.getInstance().getBoolean("USER_LOGGED_IN", false)) {
                    checkConnectivityChange();
                }
                break;

            case 9101: { // server configuration
                final WebServiceResult result = (WebServiceResult) data;
                switch (result.getType()) {
                    case 0: {

                        // A 200 with an empty body does nothing at all: nothing is stored, there
                        // is no failure service call and no auto-login.
                        if (result.getStatusCode() == 200) {
                            if (!TextUtils.isEmpty((CharSequence) result.getBody())) {
                                // The order matters: the configuration is set first so that S3 and
                                // connectToServer can use it. It is then persisted so
                                // getServerConfiguration can restore it on a later start.
                                // autoLogin is posted last so it runs after these steps.
                                ServerConfiguration serverConfiguration = WebServiceRequest.fromJson(ServerConfiguration.class, (String) result.getBody());
                                setServerConfiguration(serverConfiguration);
                                SettingsManager.getInstance().putString("SERVER_CONFIG", JsonUtils.toJson(serverConfiguration));
                                ServiceInvoker.invokeService(8, 222, null);
                                (new BackgroundHandler()).post(new Runnable() {
                                    public void run() {
                                        CommunicationController.this.autoLogin();
                                    }
                                });
                                AppLogger.log(Log.DEBUG, "CommunicationController", "Chat Server Configuration successfully set !!");

                            }

                        } else {
                            // Any non-200 status leads to the same failure service call as a
                            // transport failure of type 1.
                            ServiceInvoker.invokeService(15, 13, null);
                            AppLogger.log(Log.DEBUG, "CommunicationController", "Chat Server Configuration not set !!");
                        }
                        break;
                    }
                    case 1: {
                        ServiceInvoker.invokeService(15, 13, null);
                        AppLogger.log(Log.DEBUG, "CommunicationController", "Chat Server Configuration not set !!");
                        break;
                    }
                }
                break;
            }

            // Only logs. A failed upload is not retried here or reported on any channel.
            case 9102: { // session conversation upload
                WebServiceResult result = (WebServiceResult) data;
                switch (result.getType()) {
                    case 0: {
                        if (result.getStatusCode() == 200) {
                            AppLogger.log(Log.DEBUG, "CommunicationController", "Successfully uploaded session conversations on Server !!");
                        } else {
                            AppLogger.log(Log.DEBUG, "CommunicationController", "Failed to uploaded session conversations. Server returned ");
                        }
                        break;
                    }

                    case 1: {
                        AppLogger.log(Log.DEBUG, "CommunicationController", "Failed to uploaded session conversations. Server returned ");
                        break;
                    }
                }
                break;
            }

            case 9103: { // chat session
                WebServiceResult result = (WebServiceResult) data;
                // Holds the raw body. A 200 forwards it as session data, and other failures
                // replace it with a localized message before sending.
                String errorMsg = (String) result.getBody();
                switch (result.getType()) {
                    case 0: {
                        switch (result.getStatusCode()) {
                            case 200: {
                                AppLogger.log(Log.DEBUG, "CommunicationController", "Got session data from Server :" + errorMsg);
                                ServiceInvoker.invokeService(6, 30, errorMsg);
                                break;
                            }
                            // A 403 is read as an expired subscription, but only for the default
                            // user type: it marks the subscription expired, fetches plans and
                            // lifts the chat suspension. For other user types a 403 does nothing.
                            case 403: {
                                if (UtterApp.isDefaultUserType) {
                                    SubscriptionController.getInstance().setSubscriptionExpired(true);
                                    SubscriptionController.getInstance().fetchPlansOnce();
                                    ServiceInvoker.invokeService(8, 114, null);
                                    ChatController.getInstance().setSuspended(false);
                                }
                                break;
                            }
                            // Any other status, for example 500, is reported through the same 31
                            // call with a localized message as the type 1 failure, and the chat
                            // suspension is lifted.
                            default: {
                                errorMsg = UtterApp.appContext.getString(R.string.str_err_sling_server_not_found);
                                AppLogger.log(Log.DEBUG, "CommunicationController", "Failed to get Session data from server ");
                                ServiceInvoker.invokeService(6, 31, errorMsg);
                                ChatController.getInstance().setSuspended(false);
                                break;
                            }
                        }
                        break;
                    }
                    case 1: {
                        errorMsg = UtterApp.appContext.getString(R.string.str_err_sling_server_not_found);
                        AppLogger.log(Log.DEBUG, "CommunicationController", "Failed to get Session data from server ");
                        ServiceInvoker.invokeService(6, 31, errorMsg);
                        ChatController.getInstance().setSuspended(false);
                        break;
                    }
                }
                break;
            }
            // This case has no braces, so result, body and apiWordTranslation stay in scope for
            // the rest of the switch. Case 9109 reuses body and case 9115 reuses result and body,
            // so adding braces here would stop those cases from compiling.
            case 9108: // text translation
                WebServiceResult result = (WebServiceResult) data;
                String body = (String) result.getBody();
                APIWordTranslation apiWordTranslation = null;
                // An empty body or one that fails to parse leaves the translation null and takes
                // the generic 51 call with null data, whatever the result type or status.
                if (!TextUtils.isEmpty(body)) {
                    apiWordTranslation = JsonUtils.fromJson((String) result.getBody(), APIWordTranslation.class);
                }
                if (apiWordTranslation != null) {
                    switch (result.getType()) {
                        case 0: {

                            // A 200 is sent on as success only when it carries no translation
                            // error. A non-200 is sent only when it does. A 200 with an error, or
                            // a non-200 without one, produces no service call.
                            if (result.getStatusCode() == 200) {

                                AppLogger.log(Log.DEBUG, "CommunicationController", "Text translation success");

                                if (apiWordTranslation.getTranslationError() == null) {
                                    ServiceInvoker.invokeService(11, 50, apiWordTranslation);
                                }
                            } else {

                                AppLogger.log(Log.DEBUG, "CommunicationController", "Text translation failed");

                                if (apiWordTranslation.getTranslationError() != null) {
                                    ServiceInvoker.invokeService(11, 51, apiWordTranslation);
                                }
                            }
                            break;
                        }
                        case 1: {

                            AppLogger.log(Log.DEBUG, "CommunicationController", "Text translation failed");

                            if (apiWordTranslation.getTranslationError() != null) {
                                ServiceInvoker.invokeService(11, 51, apiWordTranslation);
                            }
                            break;
                        }
                    }
                } else {
                    AppLogger.log(Log.DEBUG, "CommunicationController", "apiWordTranslation was null");
                    //generic error if json parsing failed
                    ServiceInvoker.invokeService(11, 51, null);
                }
                break;
            // Assigns body before reading it because the variable was declared by the 9108 case.
            // Either outcome is passed on only when the body is non-empty, so an empty reply
            // produces no service call.
            case 9109: // word meaning lookup
                WebServiceResult wordFindingResult = (WebServiceResult) data;
                body = (String) wordFindingResult.getBody();
                switch (wordFindingResult.getType()) {
                    case 0: {

                        if (wordFindingResult.getStatusCode() == 200) {

                            AppLogger.log(Log.DEBUG, "CommunicationController", "Text meaning finding success");

                            if (!TextUtils.isEmpty(body)) {
                                ServiceInvoker.invokeService(11, 52, body);
                            }
                        } else {

                            AppLogger.log(Log.INFO, "CommunicationController", "Text meaning finding failed");

                            if (!TextUtils.isEmpty(body)) {
                                ServiceInvoker.invokeService(11, 53, body);
                            }
                        }
                        break;
                    }
                    case 1: {

                        AppLogger.log(Log.INFO, "CommunicationController", "Text meaning finding failed");

                        if (!TextUtils.isEmpty(body)) {
                            ServiceInvoker.invokeService(11, 53, body);
                        }
                        break;
                    }
                }
                break;
            // The failure call 77 carries no data. Type 1 also covers a request dropped by the job
            // cancellation in updatePresenceStatus.
            case 9113: { // presence status update

                WebServiceResult cmResult = (WebServiceResult) data;

                switch (cmResult.getType()) {
                    case 0: {

                        if (cmResult.getStatusCode() == 200) {

                            // The 200 body is parsed into the presence that the server accepted; 76
                            // carries its value, as LiveChatController's presence change does.
                            UserPresence userPresence = (UserPresence) JsonUtils.fromJson((String) cmResult.getBody(), UserPresence.class);
                            ServiceInvoker.invokeService(14, 76, userPresence.getPresenceStatus());

                        } else {
                            ServiceInvoker.invokeService(14, 77, null);
                            AppLogger.log(Log.ERROR, "CommunicationController", "POST_UPDATE_PRESENCE_STATUS failed");
                        }
                        break;
                    }
                    case 1: {
                        AppLogger.log(Log.ERROR, "CommunicationController", "POST_UPDATE_PRESENCE_STATUS failed or cancelled");
                        ServiceInvoker.invokeService(14, 77, null);
                        break;
                    }
                }
                break;
            }
            case 9114: { // session validation
                // The raw body is forwarded for both success (80) and failure (81), so listeners
                // get the server's text either way, or null on a transport failure without a body.
                WebServiceResult validationResult = (WebServiceResult) data;
                String errorMsg = (String) validationResult.getBody();
                switch (validationResult.getType()) {
                    case 0: {

                        if (validationResult.getStatusCode() == 200) {
                            AppLogger.log(Log.DEBUG, "CommunicationController", "Got data from session validation service :" + errorMsg);
                            ServiceInvoker.invokeService(6, 80, errorMsg);
                        } else {
                            AppLogger.log(Log.DEBUG, "CommunicationController", "Failed to get data from session validation service" + errorMsg);
                            ServiceInvoker.invokeService(6, 81, errorMsg);
                        }
                        break;
                    }
                    case 1: {
                        AppLogger.log(Log.DEBUG, "CommunicationController", "Failed to get data from session validation service" + errorMsg);
                        ServiceInvoker.invokeService(6, 81, errorMsg);
                        break;
                    }
                }
                break;
            }
            case 9115: { // session extension
                // Re-assigns result and body, which were declared by the unbraced 9108 case above.
                result = (WebServiceResult) data;
                body = (String) result.getBody();
                switch (result.getType()) {
                    case 0: {

                        if (result.getStatusCode() == 200) {
                            AppLogger.log(Log.DEBUG, "CommunicationController", "Session Extended successfully ");

                            // On success, the local timer is ticked with the session length, and
                            // an action of type 26 carrying that length is sent to the other side
                            // of the current session. The service is invoked only after that. A
                            // current session must exist, since its id is read without a null
                            // check.
                            ChatController.getInstance().dispatchTick(ChatController.getInstance().getSessionLengthMs());
                            long sessId = ChatController.getInstance().getSession().getSessionId();
                            ChatConversationAction action = ChatActionFactory.getInstance().buildAction(sessId,
                                    26,
                                    ChatActionFactory.getFromId(ChatController.getInstance().getSession()),
                                    ChatActionFactory.getToId(ChatController.getInstance().getSession()));
                            action.setLongExtra(ChatController.getInstance().getSessionLengthMs());
                            ChatController.getInstance().sendAction(action);
                            ServiceInvoker.invokeService(6, 82, null);
                        } else {
                            AppLogger.log(Log.DEBUG, "CommunicationController", "Session Extended failed :" + body);
                            ServiceInvoker.invokeService(6, 83, null);
                        }
                        break;
                    }
                    case 1: {
                        AppLogger.log(Log.DEBUG, "CommunicationController", "Session Extended failed :" + body);
                        ServiceInvoker.invokeService(6, 83, null);
                        break;
                    }
                }
                break;
            }
            case 9132: { // user profile
                WebServiceResult result1 = (WebServiceResult) data;
                String errorMsg = (String) result1.getBody();
                switch (result1.getType()) {
                    case 0: {
                        switch (result1.getStatusCode()) {
                            case 200: {

                                // The user named in the profile must already be known to
                                // UserSession, because its profile is set and saved without a null
                                // check. The selected country is then moved to the profile's ISO
                                // code before user details are sent.
                                UtterUser.UserProfile userProfile = JsonUtils.fromJson(errorMsg, UtterUser.UserProfile.class);
                                String userName = userProfile.getName();

                                AppLogger.log(Log.DEBUG, "CommunicationController", "Got profile data from Server for :" + userName);
                                UserSession.getInstance().getUser(userName).setProfileData(userProfile);
                                UserSession.getInstance().saveUser(UserSession.getInstance().getUser(userName));

                                LoginController.getInstance().setSelectedCountryIndex(LoginController.getInstance().getCountryIndex(userProfile.getCountryISOCode()));

                                LiveChatController.getInstance().sendUserDetails();
                                ServiceInvoker.invokeService(8, 66, userName);
                                break;
                            }
                            // A non-200 status is logged only, and no service call reports the
                            // failure.
                            default:
                                AppLogger.log(Log.DEBUG, "CommunicationController", "Failed to get profile data from server, Server returned" + errorMsg);
                                break;
                        }
                        break;
                    }
                    case 1: {
                        AppLogger.log(Log.DEBUG, "CommunicationController", "Failed to get profile data from server, Server returned" + errorMsg);
                        break;
                    }
                }
                break;
            }

            case 9139: { // tutor feedback
                WebServiceResult feedbackResult = (WebServiceResult) data;
                String res = (String) feedbackResult.getBody();
                switch (feedbackResult.getType()) {
                    case 0: {
                        if (feedbackResult.getStatusCode() == 200) {
                            AppLogger.log(Log.DEBUG, "CommunicationController", "Received Tutor Feedback for student successfully ");
                            ServiceInvoker.invokeService(6, 120, res);
                        } else {
                            AppLogger.log(Log.DEBUG, "CommunicationController", "Failed to get tutor feedback :" + res);
                            ServiceInvoker.invokeService(6, 121, res);
                        }
                        break;
                    }
                    // Unlike the non-200 branch, a type 1 failure passes null rather than the body
                    // to the 121 call.
                    case 1: {
                        AppLogger.log(Log.DEBUG, "CommunicationController", "Failed to get tutor feedback :" + res);
                        ServiceInvoker.invokeService(6, 121, null);
                        break;
                    }
                }
                break;
            }
            case 9131: { // chat request configuration
                WebServiceResult chatRequestConfigResult = (WebServiceResult) data;

                switch (chatRequestConfigResult.getType()) {
                    case 0: {

                        // A 200 with a non-empty body is parsed and saved as JSON under
                        // "CHAT_REQUEST_CONFIG". Failures only log, so any previously saved config
                        // stays in place.
                        if (chatRequestConfigResult.getStatusCode() == 200) {
                            if (!TextUtils.isEmpty((CharSequence) chatRequestConfigResult.getBody())) {
                                ChatRequestConfig chatRequestConfig = WebServiceRequest.fromJson(ChatRequestConfig.class, (String) chatRequestConfigResult.getBody());
                                SettingsManager.getInstance().putString("CHAT_REQUEST_CONFIG", JsonUtils.toJson(chatRequestConfig));
                                AppLogger.log(Log.DEBUG, "CommunicationController", "Chat Request Config successfully set !!");

                            }

                        } else {
                            AppLogger.log(Log.DEBUG, "CommunicationController", "Chat Request Config not set !!");
                        }
                        break;
                    }
                    case 1: {
                        AppLogger.log(Log.DEBUG, "CommunicationController", "Chat Request Config not set !!");
                        break;
                    }
                }
                break;
            }
        }
        return 2;
    }

    /**
     * An id of -1 means the upload did not start and nothing is recorded. Otherwise the transfer
     * id maps to the session and conversation ids, with an empty conversation id, unlike
     * enqueueDownload, which stores it.
     */
    public void enqueueUpload(long cSessId, long cConvId, String fileName, String conversationId, TransferListener listener) {
        final int serverFileId = S3FileTransferHelper.getInstance().uploadFile(fileName, conversationId, listener, null);
        if (serverFileId != -1) {
            S3FileTransferHelper.getInstance().getTransferObservers().put(serverFileId, new MediaDownloadInfo(cSessId, cConvId, ""));
        }

    }

    /**
     * Records the same mapping as enqueueUpload but keeps conversationId in the stored info, so
     * the handling of a finished transfer can find it.
     */
    public void enqueueDownload(long cSessId, long cConvId, String fileName, String conversationId, TransferListener listener) {
        final int serverFileId = S3FileTransferHelper.getInstance().downloadFile(fileName, conversationId, listener);
        if (serverFileId != -1) {
            S3FileTransferHelper.getInstance().getTransferObservers().put(serverFileId, new MediaDownloadInfo(cSessId, cConvId, conversationId));
        }
    }

    /**
     * Blank names are ignored. The request is enqueued with body {"userName": ...}, and its result
     * arrives as 9132.
     */
    public void fetchUserProfile(String userName) {
        if (StringUtils.isNotBlank(userName)) {
            HashMap<String, String> header = new HashMap<>();
            header.put("Content-Type", "application/json");
            String postData = JsonUtils.toJson(JsonUtils.toJsonObject("userName", userName));
            ServiceRequests.enqueueRequest(ServerEndpoints.DeviceApiUrls.POST_USER_PROFILE.getUrl(), postData, header, 9132, false);
        }
    }


    /**
     * Enqueued under code 9107, which has no case in eventNotify, so its result is not acted on
     * here.
     */
    public void postRating(Rating rating) {
        String postData = JsonUtils.toJson(rating);
        HashMap<String, String> header = new HashMap();
        header.put("Content-Type", "application/json");
        ServiceRequests.enqueueRequest(ServerEndpoints.DeviceApiUrls.POST_RATING.getUrl(), postData, header, 9107, false);
    }

    /**
     * Subscribes to channels 3, 9 and 15 with the same value 1000. Results for the request codes
     * above only arrive if they are published on one of these channels.
     */
    private void registerEventListeners() {
        EventManager.getInstance().getChannel(3).register(this, 1000);
        EventManager.getInstance().getChannel(9).register(this, 1000);
        EventManager.getInstance().getChannel(15).register(this, 1000);
    }

    /**
     * Runs when the user is already marked as logged in or when a connect was waiting for the
     * configuration. Clearing autoLoginPending after connectToServer stops a later 9101 result
     * from logging in again.
     */
    private void autoLogin() {
        if (SettingsManager.getInstance().getBoolean("USER_LOGGED_IN", false) || autoLoginPending) {
            GcmController.getInstance().subscribeGlobalTopics();
            connectToServer(SettingsManager.getInstance().getString("CHAT_SERVER_USER_NAME", ""));
            autoLoginPending = false;

            ArrayList<Long> sessIds = ChatController.getInstance().closeInactiveSessions();

            AppLogger.log(Log.DEBUG, "CommunicationController", "User Auto Logged with cached credentials");

            // Only non-default user types set presence here. If any inactive session was closed,
            // presence goes to AVAILABLE, which indexing values() by AVAILABLE's ordinal yields.
            // Otherwise the user's saved choice is restored.
            if (!UtterApp.isDefaultUserType) {
                if (sessIds.size() == 0) {
                    updatePresenceStatus(PresenceStatus.values()[SettingsManager.getInstance().getInt("USER_PRESENCE_STATUS", PresenceStatus.AVAILABLE.ordinal())]);
                    AppLogger.log(Log.DEBUG, "CommunicationController", "Presence set as per as users selection");
                } else {
                    updatePresenceStatus(PresenceStatus.values()[PresenceStatus.AVAILABLE.ordinal()]);
                    AppLogger.log(Log.DEBUG, "CommunicationController", "Presence set as Available since unfinished session is discarded at app restart");
                }
            }
        }
    }

    /**
     * Every pollIntervalMs, it collects the connectivity logs from the last 15 seconds, counts the
     * disconnect entries and sends the text to CrashReporter. For example, three entries with one
     * disconnect give "Disconnected Count : 1". With no entries, only a formatted timestamp and a
     * count of 0 are written.
     */
    private Runnable connectivityCheckTask = new Runnable() {
        @Override
        public void run() {
            Calendar calendar = Calendar.getInstance();
            long currentTimeMillis = calendar.getTimeInMillis();
            // Look back over the last 15 seconds
            calendar.add(Calendar.SECOND, -15);
            long fromTime = calendar.getTimeInMillis();

            ArrayList<ConnectivityLog> arrayList = ConnectivityLogStore.getInstance().getLogsBetween(fromTime, currentTimeMillis);
            StringBuilder sb = new StringBuilder();
            int disconnectCount = 0;
            if (arrayList != null && !arrayList.isEmpty()) {
                for (ConnectivityLog log : arrayList) {
                    if (log.getConnStatus() == ConnectivityLog.ConnectionStatus.CONN_STATUS_DISCONNECTED.ordinal()) {
                        disconnectCount++;
                    }
                    sb.append(log.toString()).append("\n");
                }
            } else {
                sb.append(TimeFormatter.formatMillis("dd_MM_HH_mm_ss_SSS", currentTimeMillis));
            }

            sb.append(" Disconnected Count : ").append(disconnectCount).append("\n").append("\n");
            CrashReporter.log(sb.toString());

            // Removing pending copies before rescheduling keeps a single chain of this task, even
            // when initNetworkStatus has also posted it.
            handler.removeCallbacks(this);
            handler.postDelayed(this, pollIntervalMs);
        }
    };

    /**
     * Resets lastNetworkType to -1 and records the type and subtype only if a network is
     * connected, so the subtype keeps its old value otherwise. It then restarts the periodic
     * report from scratch, since the earlier callbacks are removed first.
     */
    public void initNetworkStatus() {
        ConnectivityManager connectivityManager = (ConnectivityManager) UtterApp.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        lastNetworkType = -1 /* Invalid */;
        if (networkInfo != null) {
            AppLogger.log(Log.DEBUG, "CommunicationController", "Init: ACTIVE NetworkInfo: " + networkInfo.toString());
            if (networkInfo.isConnected()) {
                lastNetworkType = networkInfo.getType();
                lastNetworkSubtype = networkInfo.getSubtype();
            }
        }
        AppLogger.log(Log.DEBUG, "CommunicationController", "initNetworkStatus currNetworkType -> " + lastNetworkType);
        AppLogger.log(Log.DEBUG, "CommunicationController", "initNetworkStatus currNetworkSubType -> " + lastNetworkSubtype);
        handler.removeCallbacks(connectivityCheckTask);
        handler.postDelayed(connectivityCheckTask, pollIntervalMs);

    }

    /**
     * isDisconnected is true whenever a previous network type is recorded. For example, with
     * lastNetworkType 1 and no connection, the disconnect is logged and both fields go back to -1.
     * With -1 and a connected network of type 1, the first branch is skipped and a connect is
     * logged. The same type again logs a reconnect. With -1 and still no network, nothing happens.
     */
    public void checkConnectivityChange() {
        ConnectivityManager connectivityManager = (ConnectivityManager) UtterApp.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        boolean isDisconnected = (lastNetworkType != -1 /* Invalid */);
        boolean isConnected = ((networkInfo != null) && networkInfo.isConnected());

        if (isDisconnected && !isConnected) {
            AppLogger.log(Log.DEBUG, "CommunicationController", "we got disconnected");
            setConnectionState(ConnectionState.DISCONNECTED);
            ConnectivityLogStore.getInstance().saveLog(new ConnectivityLog(System.currentTimeMillis(), ConnectivityLog.ConnectionMedium.CONN_MEDIUM_INTERNET,
                    lastNetworkSubtype, ConnectivityLog.ConnectionStatus.CONN_STATUS_DISCONNECTED));

            lastNetworkType = -1 /* Invalid */;
            lastNetworkSubtype = -1;

        } else if (isConnected && networkInfo.getType() != lastNetworkType) {
            AppLogger.log(Log.DEBUG, "CommunicationController", "we got (re)connected: " + networkInfo.toString());
            setConnectionState(ConnectionState.CONNECTED);
            lastNetworkType = networkInfo.getType();
            lastNetworkSubtype = networkInfo.getSubtype();
            ConnectivityLogStore.getInstance().saveLog(new ConnectivityLog(System.currentTimeMillis(), ConnectivityLog.ConnectionMedium.CONN_MEDIUM_INTERNET,
                    lastNetworkSubtype, ConnectivityLog.ConnectionStatus.CONN_STATUS_CONNECTED));

        } else if (isConnected && networkInfo.getType() == lastNetworkType) {
            AppLogger.log(Log.DEBUG, "CommunicationController", "we stay connected, we confirm the connectivity by re-logging");
            setConnectionState(ConnectionState.CONNECTED);
            ConnectivityLogStore.getInstance().saveLog(new ConnectivityLog(System.currentTimeMillis(), ConnectivityLog.ConnectionMedium.CONN_MEDIUM_INTERNET,
                    lastNetworkSubtype, ConnectivityLog.ConnectionStatus.CONN_STATUS_RECONNECTED));

        }
    }

    /**
     * Recomputed from live availability on each call. The stored connectionState field is not
     * read.
     */
    public ConnectionState getConnectionState() {
        return NetworkUtils.isNetworkAvailable() ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
    }

    public void sendSessionAck(String data) {
        HashMap<String, String> header = new HashMap();
        header.put("Content-Type", "application/json");
        ServiceRequests.enqueueRequest(ServerEndpoints.DeviceApiUrls.POST_SESSION_ACK.getUrl(), data, header, 9112, false);
    }

    /**
     * The id is sent as a string inside the JSON, so 42 becomes "42". The result is handled under
     * 9114.
     */
    public void validateSession(long key) {
        HashMap<String, String> header = new HashMap();
        header.put("Content-Type", "application/json");
        String postData = JsonUtils.toJson(JsonUtils.toJsonObject("sessionId", "" + key));
        ServiceRequests.executeRequest(ServerEndpoints.DeviceApiUrls.POST_SESSION_VALIDATION.getUrl(), postData, header, 9114, false);
    }

    /**
     * The length is sent in whole minutes by integer division. For example, 300000 ms gives "5",
     * and 90000 ms gives "1" because the remainder is dropped.
     */
    public void extendSession(long key, long extensionLenMs) {
        HashMap<String, String> header = new HashMap();
        header.put("Content-Type", "application/json");
        String postData = JsonUtils.toJson(JsonUtils.toJsonObject(new String[]{"sessionId", "sessionExtendDuration"}, new String[]{"" + key, "" + (extensionLenMs / 60000)}));
        ServiceRequests.executeRequest(ServerEndpoints.DeviceApiUrls.POST_SESSION_EXTEND.getUrl(), postData, header, 9115, false);
    }

    /**
     * The stored field follows current network availability, while the service call is chosen from
     * the argument. For example, setConnectionState(DISCONNECTED) invokes 37 even if the field
     * ends up CONNECTED.
     */
    public void setConnectionState(ConnectionState connectionState) {
        this.connectionState = NetworkUtils.isNetworkAvailable() ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
        switch (connectionState) {
            case CONNECTING: {
                ServiceInvoker.invokeService(15, 74, connectionState);
                break;
            }
            case CONNECTED: {
                ServiceInvoker.invokeService(15, 36, connectionState);
                break;
            }
            case DISCONNECTED: {
                ServiceInvoker.invokeService(15, 37, connectionState);
                break;
            }
            case RECONNECTED: {
                ServiceInvoker.invokeService(15, 70, connectionState);
                break;
            }
        }
    }

    /**
     * Min and max consumer counts of 1 mean queued jobs run one at a time. The network provider
     * given here lets the job manager react to connectivity broadcasts.
     */
    private static void initJobManager() {

        com.path.android.jobqueue.config.Configuration configuration = new com.path.android.jobqueue.config.Configuration.Builder(UtterApp.appContext)
                .customLogger(new com.path.android.jobqueue.log.CustomLogger() {
                    @Override

                    public void e(Throwable t, String text, Object... args) {
                        // Formats the message with its arguments and appends the throwable's
                        // message.
                        AppLogger.log(Log.ERROR, "CommunicationController", String.format(text, args) + t.getMessage());
                    }

                    @Override

                    public void d(String s, Object... objects) {
                        AppLogger.log(Log.DEBUG, "CommunicationController", String.format(s, objects));
                    }

                    @Override

                    public void e(String s, Object... objects) {
                        AppLogger.log(Log.ERROR, "CommunicationController", String.format(s, objects));
                    }

                    @Override

                    public boolean isDebugEnabled() {
                        return false;
                    }
                })
                .maxConsumerCount(1)
                .minConsumerCount(1)
                .consumerKeepAlive(120)
                .networkUtil(new CommunicationController.NetworkStatusReceiver(UtterApp.appContext))
                .build();

        // The subclass adds a start or stop on each network change on top of the library's own
        // handling.
        jobManager = new CommunicationController.NetworkJobManager(configuration);
    }

    public static JobManager getJobManager() {
        return jobManager;
    }

    // Starts the job manager when the network is available and stops it otherwise
    private static class NetworkJobManager extends JobManager {

        public NetworkJobManager(com.path.android.jobqueue.config.Configuration configuration) {
            super(UtterApp.appContext, configuration);
        }

        /**
         * The decision reads NetworkUtils.isNetworkAvailable, not the hasInternet argument. The
         * argument is only passed to super and logged.
         */
        @Override
        public void onNetworkChange(boolean hasInternet) {

            super.onNetworkChange(hasInternet);

            if (NetworkUtils.isNetworkAvailable()) {
                start();
                AppLogger.log(Log.DEBUG, "CommJobManager", "onNetworkChange : " + hasInternet + " : starting");
            } else {
                stop();
                AppLogger.log(Log.DEBUG, "CommJobManager", "onNetworkChange : " + hasInternet + " : stopping");
            }
        }
    }

    /**
     * Acts as the job queue's network provider: it reports availability through NetworkUtils and
     * forwards connectivity broadcasts to the listener the job manager registers.
     */
    private static class NetworkStatusReceiver implements com.path.android.jobqueue.network.NetworkEventProvider, com.path.android.jobqueue.network.NetworkUtil {
        Context context;
        private com.path.android.jobqueue.network.NetworkEventProvider.Listener callback;

        public NetworkStatusReceiver(final Context context) {
            this.context = context;
            // Registering on the application context ties the receiver to the process rather than
            // to a screen. It is never unregistered here.
            context.getApplicationContext()
                    .registerReceiver(new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {

                            // Broadcasts that arrive before setListener has been called are
                            // dropped.
                            if (callback == null) {
                                return;
                            }
                            (new BackgroundHandler()).post(new Runnable() {
                                public void run() {
                                    callback.onNetworkChange(isConnected(context));
                                }
                            });
                        }
                    }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        @Override
        public boolean isConnected(Context context) {
            // Ignores the context argument and uses the shared availability check.
            return NetworkUtils.isNetworkAvailable();
        }

        @Override
        public void setListener(com.path.android.jobqueue.network.NetworkEventProvider.Listener callback) {
            this.callback = callback;
        }
    }


}
