/*
 * Connects the app to two Firebase projects, a live one and an archive one, each giving a Realtime
 * Database root and a Firestore instance for chats between tutors and learners. initialize builds
 * both apps from the live-chat server configuration, signs each in anonymously and reports through
 * ServiceInvoker whether all four handles exist. Presence, tutor and learner nodes, messages and
 * chat documents are written to the live project, while the recent-chat queries and archived
 * message reads use the archive project. One private-chat and one public-chat snapshot listener
 * are kept in fields; each pushes changes into LiveChatController or PublicVideoChatController and
 * then fires ServiceInvoker events. Writers that check realtimeDb request a configuration sync and
 * drop the call when it is null, and the other methods expect initialize to have succeeded.
 */
package com.dordavia.sling.communication;

import android.util.Log;

import com.dordavia.sling.UtterApp;
import com.dordavia.sling.controller.AppConfigurationController;
import com.dordavia.sling.controller.LiveChatController;
import com.dordavia.sling.controller.PublicVideoChatController;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.model.LiveChatConversation;
import com.dordavia.sling.model.LiveChatServerConfiguration;
import com.dordavia.sling.model.LiveChatServerConfigurations;
import com.dordavia.sling.model.livechat.ChatListQueryParams;
import com.dordavia.sling.model.livechat.LearnerInfo;
import com.dordavia.sling.model.livechat.LiveChat;
import com.dordavia.sling.model.livechat.publicvideochat.PublicVideoChat;
import com.dordavia.sling.ui.ServiceInvoker;
import com.framework.core.logging.AppLogger;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.SetOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveChatCommunicationController {

    /**
     * Created eagerly, and the private constructor keeps it the only instance, so the Firebase
     * handles and listener fields below are shared across the whole process.
     */
    private static final LiveChatCommunicationController instance = new LiveChatCommunicationController();

    /**
     * Root of the live project's Realtime Database, set only by initLiveDatabase when a new app
     * was registered, and used for presence, profiles, messages and the unanswered counter.
     */
    private DatabaseReference realtimeDb;
    /**
     * Archive project's Realtime Database root, read only through getMessageRef when isArchive is
     * true.
     */
    private DatabaseReference archiveRealtimeDb;
    /**
     * Live project's Firestore, holding the privateChats, publicChats and tutorChats collections
     * that are queried, watched and written.
     */
    private FirebaseFirestore liveFirestore;
    /**
     * Archive project's Firestore, used only by the two recent-chat queries, each capped at 100
     * documents.
     */
    private FirebaseFirestore archiveFirestore;

    /**
     * Registration for the one private-chat document being watched; subscribePrivateChat removes
     * the previous one before replacing it.
     */
    private ListenerRegistration privateChatsListener;
    private ListenerRegistration publicChatsListener;

    /**
     * Created on the first subscribeUserPresence that finds realtimeDb set, and never reset, so
     * later calls perform no further reads.
     */
    private UserPresenceListener presenceListener;
    /**
     * Non-null exactly while the unanswered-count listener is attached; unsubscribeUnansweredCount
     * clears it so a later subscribe can attach again.
     */
    private ValueEventListener unansweredCountListener;

    public static LiveChatCommunicationController getInstance() {
        return instance;
    }

    private LiveChatCommunicationController() {
    }

    /**
     * Live and archive handles are assigned in separate steps, so this is false when either
     * project failed to set up, for example when its configuration block is missing.
     */
    public boolean isInitialized() {
        return realtimeDb != null && archiveRealtimeDb != null
                && liveFirestore != null && archiveFirestore != null;
    }

    /**
     * Live setup runs before archive. A repeat call leaves existing handles untouched because
     * createFirebaseApp returns null for a project already registered, so the reported result
     * still reflects the handles set earlier.
     */
    public void initialize() {
        initLiveDatabase();
        initArchiveDatabase();
        boolean init = isInitialized();
        ServiceInvoker.invokeService(8, 253, init);
    }

    /**
     * Returns a newly registered app named after the configured project id, or null when the
     * live-chat configuration or the chosen live or archive block is missing, or when that project
     * is already registered.
     */
    private static FirebaseApp createFirebaseApp(boolean liveDb) {
        AppConfigurationController appConfigurationController = AppConfigurationController.getInstance();
        LiveChatServerConfigurations liveChatConfiguration = appConfigurationController.getLiveChatConfiguration();
        if (liveChatConfiguration != null) {
            LiveChatServerConfiguration liveChatServerConfiguration = liveDb ? liveChatConfiguration.getLive()
                    : liveChatConfiguration.getArchive();
            if (liveChatServerConfiguration != null) {
                List<FirebaseApp> apps = FirebaseApp.getApps(UtterApp.appContext);
                //check if firebase app already exists, if so return
                for (FirebaseApp app : apps) {
                    String firebaseAppName = app.getName();
                    // Apps are registered under their project id (see initializeApp below), so a
                    // name match means this project is already set up; if live and archive share a
                    // project id, the archive call stops here.
                    if (firebaseAppName.equals(liveChatServerConfiguration.getProjectId())) {
                        return null;
                    }
                }
                FirebaseOptions options = new FirebaseOptions.Builder()
                        .setApiKey(liveChatServerConfiguration.getApiKey())
                        .setApplicationId(liveChatServerConfiguration.getAppId())
                        .setDatabaseUrl(liveChatServerConfiguration.getDbUrl())
                        .setProjectId(liveChatServerConfiguration.getProjectId())
                        .build();
                FirebaseApp app = FirebaseApp.initializeApp(UtterApp.appContext, options, options.getProjectId());
                // Disk persistence has to be enabled before the database instance is used for
                // anything else, which is why it directly follows registration.
                FirebaseDatabase.getInstance(app).setPersistenceEnabled(true);
                return app;
            }
        }
        return null;
    }

    /**
     * Fields and sign-in are touched only when createFirebaseApp registered a new app; a null
     * result leaves the earlier handles, or null, in place.
     */
    private void initLiveDatabase() {
        FirebaseApp app = createFirebaseApp(true);
        if(app != null) {
            realtimeDb = FirebaseDatabase.getInstance(app).getReference();
            liveFirestore = FirebaseFirestore.getInstance(app);
            authenticate(app, true);
        }
    }

    private void initArchiveDatabase() {
        FirebaseApp app = createFirebaseApp(false);
        if(app != null) {
            archiveRealtimeDb = FirebaseDatabase.getInstance(app).getReference();
            archiveFirestore = FirebaseFirestore.getInstance(app);
            authenticate(app, false);
        }
    }

    /**
     * Both listeners write the outcome under the same "IS_FIREBASE_AUTHORISED" key, so whichever
     * sign-in finishes last decides the stored flag; only the live sign-in also fires
     * ServiceInvoker event (3, 261).
     */
    private void authenticate(FirebaseApp app, boolean liveDb) {
        OnCompleteListener<AuthResult> liveCompleteListener = new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task)
            {
                SettingsManager.getInstance().putBoolean("IS_FIREBASE_AUTHORISED", task.isSuccessful());
                ServiceInvoker.invokeService(3, 261, null);
            }
        };
        OnCompleteListener<AuthResult> archiveCompleteListener = new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task)
            {
                SettingsManager.getInstance().putBoolean("IS_FIREBASE_AUTHORISED", task.isSuccessful());
            }
        };
        // FirebaseAuth is taken per app, so the live and archive projects each hold their own
        // anonymous session.
        FirebaseAuth mAuth = FirebaseAuth.getInstance(app);
        mAuth.signInAnonymously().addOnCompleteListener(liveDb ? liveCompleteListener : archiveCompleteListener);
    }

    /**
     * When realtimeDb is not ready, the update is dropped after a configuration sync is requested,
     * and the caller has to call again later.
     */
    public void updateTutorInfo(String tutorId, String tutorName, String ln, int userPresenceStatus, String fcmToken) {
        if (realtimeDb == null) {
            AppConfigurationController.getInstance().syncLiveChatConfiguration();
            return;
        }

        AppLogger.log(Log.DEBUG, "LiveChatCommunicationController", "Updated tutor info");

        Map<String, Object> tutorInfo = new HashMap<>();
        tutorInfo.put("fullName", tutorName);
        tutorInfo.put("dn", ln);
        tutorInfo.put("userPresenceStatus", userPresenceStatus);
        // A blank token leaves any stored fcmId unchanged rather than clearing it, because
        // updateChildren touches only the keys present in the map.
        if (StringUtils.isNotBlank(fcmToken)) {
            tutorInfo.put("fcmId", fcmToken);
        }

        // updateChildren merges into tutor/<tutorId> and keeps its other children; the completion
        // records success or failure under "IS_FIREBASE_CHAT_REGISTERED".
        realtimeDb.child("tutor")
                .child(tutorId)
                .updateChildren(tutorInfo)
                .addOnCompleteListener(new OnCompleteListener<Void>(){
                    public void onComplete(Task<Void> task)
                    {
                        AppLogger.log(Log.DEBUG, "LiveChatCommunicationController", "Updated tutor info : " + task.isSuccessful());
                        SettingsManager.getInstance().putBoolean("IS_FIREBASE_CHAT_REGISTERED", task.isSuccessful());
                    }
                });
    }

    public void clearFcmId(String userId) {
        if (realtimeDb == null) {
            AppConfigurationController.getInstance().syncLiveChatConfiguration();
            return;
        }

        Map<String, Object> userInfo = new HashMap<>();
        // In a Realtime Database updateChildren call a null value deletes that child, so this
        // removes learner/<userId>/fcmId and keeps the rest of the node.
        userInfo.put("fcmId", null);

        realtimeDb.child("learner")
                .child(userId)
                .updateChildren(userInfo)
                .addOnCompleteListener(new OnCompleteListener<Void>(){
                    public void onComplete(Task<Void> task)
                    {
                        AppLogger.log(Log.DEBUG, "LiveChatCommunicationController", "Cleared fcm for user : " + task.isSuccessful());
                    }

                });
    }

    /**
     * Overwrites only the userPresenceStatus child of the tutor or learner node, and the outcome
     * of the write is not observed.
     */
    public void setUserPresenceStatus(String id, boolean isTutor, int presenceStatus) {
        if (realtimeDb == null) {
            AppConfigurationController.getInstance().syncLiveChatConfiguration();
            return;
        }
        realtimeDb.child(isTutor ? "tutor" : "learner")
                .child(id)
                .child("userPresenceStatus")
                .setValue(presenceStatus);
    }

    public void subscribeUserPresence(boolean isTutor, String id) {
        if (realtimeDb == null) {
            AppConfigurationController.getInstance().syncLiveChatConfiguration();
            return;
        }
        // Together with the field never being reset, this check allows one read per process:
        // addListenerForSingleValueEvent fires once, and UserPresenceListener hands the value to
        // LiveChatController.
        if (presenceListener == null) {
            presenceListener = new UserPresenceListener();
            realtimeDb.child(isTutor ? "tutor" : "learner")
                    .child(id)
                    .child("userPresenceStatus")
                    .addListenerForSingleValueEvent(presenceListener);
        }
    }

    /**
     * Reads the whole learner node once. A blank id, a missing node or a cancelled read produces
     * no event; otherwise the node is mapped to LearnerInfo and sent as event (8, 247).
     */
    public void subscribeLearnerInfo(String learnerId) {
        if (realtimeDb == null) {
            AppConfigurationController.getInstance().syncLiveChatConfiguration();
            return;
        }
        if (StringUtils.isNotBlank(learnerId)) {
            realtimeDb.child("learner")
                    .child(learnerId)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            if (snapshot.getValue() != null) {
                                ServiceInvoker.invokeService(8, 247, snapshot.getValue(LearnerInfo.class));
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError error) {
                        }
                    });
        }
    }

    /**
     * Does nothing when the chat is null or sending is disabled for it; liveFirestore must already
     * be set.
     */
    public void setActiveTutor(boolean isPrivate, LiveChat liveChat, String id, boolean active) {
        if (liveChat == null || !liveChat.isSendMessageEnabled()) {
            return;
        }

        String collection = isPrivate ? "privateChats" : "publicChats";
        HashMap<String, Boolean> activeTutorsMap = new HashMap<>();
        activeTutorsMap.put(id, active);
        HashMap<String, Object> tutorIdMap = new HashMap<>();
        tutorIdMap.put("activeTutors", activeTutorsMap);
        // SetOptions.merge merges nested maps, so only this tutor's key inside activeTutors
        // changes: with {a: true} stored, calling with id b and false yields {a: true, b: false},
        // and a missing document is created.
        liveFirestore.collection(collection).document(liveChat.getId()).set(tutorIdMap, SetOptions.merge());
    }

    /**
     * Acts only on chats with status 1 and always targets privateChats; the typingTutors entry is
     * merged the same way as activeTutors in setActiveTutor.
     */
    public void setTypingTutor(LiveChat liveChat, String id, boolean typing) {
        if (liveChat == null || liveChat.getStatus() != 1) {
            return;
        }

        String collection = "privateChats";
        HashMap<String, Boolean> typingTutorsMap = new HashMap<>();
        typingTutorsMap.put(id, typing);
        HashMap<String, Object> tutorIdMap = new HashMap<>();
        tutorIdMap.put("typingTutors", typingTutorsMap);
        liveFirestore.collection(collection).document(liveChat.getId()).set(tutorIdMap, SetOptions.merge());
    }

    public void updateChatStatus(boolean isPrivate, String chatId, int status) {
        String collection = isPrivate ? "privateChats" : "publicChats";
        // A Firestore update fails when the document does not exist, and the returned task is not
        // observed, so such a failure goes unreported.
        liveFirestore.collection(collection).document(chatId).update("status", status);
    }

    public Query queryTutorChats(String tutorId, boolean answered, boolean ascending) {
        // answered true filters on lmf 2 and false on lmf 1, inside the tutor's own privateChats
        // subcollection ordered by sk.
        int lmf = answered ? 2 : 1;
        Query.Direction direction = ascending ? Query.Direction.ASCENDING : Query.Direction.DESCENDING;
        return  liveFirestore.collection("tutorChats")
                .document(tutorId).collection("privateChats")
                .orderBy("sk", direction)
                .whereEqualTo("lmf", lmf);
    }


    public Query queryPrivateChats(ChatListQueryParams queryParams) {
        // isFilterUnanswered() maps the same way as answered in queryTutorChats: true selects lmf
        // 2 and false selects lmf 1.
        boolean answered = queryParams.isFilterUnanswered();
        boolean ascending = queryParams.isAscending();
        int lmf = answered ? 2 : 1;
        Query.Direction direction = ascending ? Query.Direction.ASCENDING : Query.Direction.DESCENDING;
        Query query = liveFirestore.collection("privateChats")
                .orderBy("sk", direction)
                .whereEqualTo("lmf", lmf);

        //Filters
        int filterAppId = queryParams.getFilterAppId();
        // 0 means no app filter. For example, 2 becomes whereIn appId [2, 12], while 5 becomes
        // whereEqualTo appId 5.
        if (filterAppId != 0) {
            if (filterAppId == 2) {
                // app id 2 also covers app id 12
                List<Object> list = new ArrayList<>();
                list.add(2);
                list.add(12);
                query = query.whereIn("appId", list);
            } else {
                query = query.whereEqualTo("appId", filterAppId);
            }
        }

        if (queryParams.isFilterPremium())
            query = query.whereEqualTo("premium", true);
        // A limit of 0 or less leaves the query unbounded.
        if (queryParams.getLimit() > 0)
            query = query.limit(queryParams.getLimit());
        return query;
    }

    /**
     * Reads from the archive project: the newest 100 by sk, with no lmf filter.
     */
    public Query queryRecentTutorChats(String tutorId) {
        Query.Direction direction = Query.Direction.DESCENDING;
        return archiveFirestore.collection("tutorChats")
                .document(tutorId).collection("privateChats")
                .orderBy("sk", direction)
                .limit(100L);
    }

    /**
     * Same shape as queryRecentTutorChats, but over the archive project's top-level privateChats
     * collection.
     */
    public Query queryRecentPrivateChats() {
        Query.Direction direction = Query.Direction.DESCENDING;
        return archiveFirestore.collection("privateChats")
                .orderBy("sk", direction)
                .limit(100L);
    }

    /**
     * Keeps one listener on privateChats/<id>. When a snapshot's status differs from the chat
     * LiveChatController holds, status 1 fires (19, 241), status 2 or 3 fires (19, 242) and any
     * other status fires nothing. The controller is then updated and (19, 246) is sent with the
     * new chat, followed by (19, 250) if the premium flag flipped. Listener errors and deleted
     * documents are ignored.
     */
    public void subscribePrivateChat(LiveChat liveChat) {
        if (privateChatsListener != null) {
            unsubscribePrivateChat();
        }
        final String chatId = liveChat.getId();
        privateChatsListener = liveFirestore.collection("privateChats")
                .document(chatId)
                .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                    @Override
                    public void onEvent(DocumentSnapshot snapshot, FirebaseFirestoreException e) {
                        if (e != null) {
                            return;
                        }
                        if (snapshot != null && snapshot.exists()) {
                            // incomingChat is the controller's previous copy and currentChat is
                            // the fresh document; the controller must already hold a chat, since
                            // its status and premium flag are read without a null check.
                            LiveChat incomingChat = LiveChatController.getInstance().getLiveChat();
                            LiveChat currentChat = snapshot.toObject(LiveChat.class);
                            // The subscribed id is stamped on the parsed chat so that the stored
                            // and broadcast copies carry it.
                            currentChat.setId(chatId);
                            // Conditional status change checks
                            if (incomingChat.getStatus() != currentChat.getStatus()) {
                                switch (currentChat.getStatus()) {
                                    case 1:
                                        ServiceInvoker.invokeService(19, 241, null);
                                        break;
                                    case 2:
                                        ServiceInvoker.invokeService(19, 242, null);
                                        break;
                                    case 3:
                                        ServiceInvoker.invokeService(19, 242, null);
                                        break;
                                }
                            }
                            // The chat is stored before the premium check, which still compares
                            // correctly because it uses the incomingChat reference taken earlier.
                            LiveChatController.getInstance().setLiveChat(currentChat);
                            ServiceInvoker.invokeService(19, 246, currentChat);
                            // Conditional premium checks
                            if (incomingChat.isPremium() != currentChat.isPremium()) {
                                ServiceInvoker.invokeService(19, 250, currentChat.isPremium());
                            }
                        }
                    }
                });
    }

    /**
     * Stops snapshot delivery for the watched private chat; the field keeps the old registration
     * until the next subscribePrivateChat replaces it.
     */
    public void unsubscribePrivateChat() {
        if (privateChatsListener != null) {
            privateChatsListener.remove();
        }
    }

    /**
     * Attaches a continuous listener on dashboard/unansweredChats, guarded by the field so that
     * repeated calls add no duplicate; realtimeDb must already be set.
     */
    public void subscribeUnansweredCount() {
        if (unansweredCountListener == null) {
            unansweredCountListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    if (snapshot.exists() && snapshot.getValue() != null) {
                        // Realtime Database returns whole numbers as Long, hence the cast;
                        // negative counts are dropped, and only values of 0 or more are sent as
                        // event (8, 255).
                        int unansweredCount = ((Long) snapshot.getValue()).intValue();
                        if (unansweredCount >= 0)
                            ServiceInvoker.invokeService(8, 255, unansweredCount);
                    }
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    String methodName = "subscribeToPrivateUnansweredChatsCount";
                    AppLogger.log(Log.ERROR, "LiveChatCommunicationController", methodName + " : onCancelled :" + error.getMessage());
                }
            };
            realtimeDb.child("dashboard")
                    .child("unansweredChats")
                    .addValueEventListener(unansweredCountListener);
        }
    }

    /**
     * Removal has to use the same path and the same listener object that subscribeUnansweredCount
     * attached.
     */
    public void unsubscribeUnansweredCount() {
        if (unansweredCountListener != null) {
            realtimeDb.child("dashboard")
                    .child("unansweredChats")
                    .removeEventListener(unansweredCountListener);
            unansweredCountListener = null;
        }
    }

    /**
     * Completed chats are those with status 3; otherwise chats with status 1 or 5 are listed.
     * Either way they are ordered by sk in the requested direction.
     */
    public Query queryPublicChats(ChatListQueryParams queryParams) {
        boolean ascending = queryParams.isAscending();
        Query.Direction direction = ascending ? Query.Direction.ASCENDING : Query.Direction.DESCENDING;
        Query query = liveFirestore.collection("publicChats")
                .orderBy("sk", direction);
        if (queryParams.isCompleted()) {
            query = query.whereEqualTo("status", 3);
        }
        else {
            List<Object> list = new ArrayList<>();
            list.add(1);
            list.add(5);
            query = query.whereIn("status", list);
        }
        return query;
    }

    /**
     * Mirrors subscribePrivateChat for publicChats/<id> and PublicVideoChatController. Each
     * existing snapshot is stored, (19, 262) is sent with the new status only when it differs from
     * the stored chat's status, and then (19, 263) is sent with the whole chat. A deleted document
     * clears the stored chat and sends (19, 262) with status 2.
     */
    public void subscribePublicChat(PublicVideoChat publicVideoChat) {
        final String chatId = publicVideoChat.getId();

        if (publicChatsListener != null) {
            unsubscribePublicChat();
        }
        publicChatsListener = liveFirestore.collection("publicChats")
                .document(chatId)
                .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                    @Override
                    public void onEvent(DocumentSnapshot snapshot, FirebaseFirestoreException e) {
                        if (e != null) {
                            return;
                        }
                        if (snapshot != null) {
                            if (snapshot.exists()) {
                                // The controller must hold a current chat here, since its status
                                // is read without a null check.
                                int previousStatus = PublicVideoChatController.getInstance().getCurrentChat().getStatus();
                                PublicVideoChat currentChat = snapshot.toObject(PublicVideoChat.class);
                                currentChat.setId(chatId);

                                PublicVideoChatController.getInstance().setCurrentChat(chatId, currentChat);
                                if (previousStatus != currentChat.getStatus())
                                    ServiceInvoker.invokeService(19, 262, currentChat.getStatus());
                                ServiceInvoker.invokeService(19, 263, currentChat);

                            } else {
                                PublicVideoChatController.getInstance().setCurrentChat(chatId, null);
                                ServiceInvoker.invokeService(19, 262, 2);
                            }
                        }
                    }
                });
    }

    /**
     * Stops updates for the watched public chat; the field is replaced only on the next
     * subscribePublicChat.
     */
    public void unsubscribePublicChat() {
        if (publicChatsListener != null) {
            publicChatsListener.remove();
        }
    }

    /**
     * Picks the archive or the live root and returns the chat's message list ordered by
     * creationTS, to which callers attach their own listeners; the chosen root must already be
     * set.
     */
    public com.google.firebase.database.Query getMessageRef(boolean isPrivate, boolean isArchive, String chatId) {
        return (isArchive ? archiveRealtimeDb : realtimeDb)
                .child(isPrivate ? "messages" : "publicMessages")
                .child(chatId)
                .orderByChild("creationTS");
    }

    public String sendMessage(boolean isPrivate, LiveChatConversation chatMessage, LiveChat liveChat) {
        String database = isPrivate ? "messages" : "publicMessages";
        // push().getKey() generates a unique, time-ordered key on the client without a network
        // round trip, so the id can be returned before the write completes.
        String messageId = realtimeDb.child(database).child(liveChat.getId()).push().getKey();

        // For private chats, once the message write succeeds, an empty map is merged into the chat
        // document. Only a failure of that second write is reported, as (19, 243); a failed
        // message write, and any public-message write, goes unreported.
        if (isPrivate) {
            realtimeDb.child(database).child(liveChat.getId()).child(messageId).setValue(chatMessage)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            if (task.isSuccessful()) {
                                HashMap<String, Object> updateMap = new HashMap<>();

                                liveFirestore.collection("privateChats").document(liveChat.getId())
                                        .set(updateMap, SetOptions.merge())
                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(Task<Void> task) {
                                                if (task.getException() != null)
                                                    ServiceInvoker.invokeService(19, 243, null);
                                            }
                                        });
                            }
                        }
                    });
        } else {
            realtimeDb.child(database).child(liveChat.getId()).child(messageId).setValue(chatMessage);
        }

        return messageId;
    }

    /**
     * Overwrites the whole node at the message's own id, so chatMessage.getId() must hold a key
     * produced earlier, such as the one sendMessage returned.
     */
    public void updateMessage(boolean isPrivate, LiveChatConversation chatMessage, LiveChat liveChat) {
        String database = isPrivate ? "messages" : "publicMessages";
        String messageId = chatMessage.getId();

        realtimeDb.child(database).child(liveChat.getId()).child(messageId).setValue(chatMessage);
    }

    public void updateMediaStatus(boolean isPrivate, String chatId, String messageId, int mediaStatus, String mediaURL) {
        String database = isPrivate ? "messages" : "publicMessages";

        Map<String, Object> map = new HashMap<>();
        map.put("mediaStatus", mediaStatus);
        // Status 3 with a non-blank URL updates both mediaStatus and mediaPath, while status 2
        // updates only mediaStatus; updateChildren keeps the message's other fields.
        if (mediaStatus == 3 && StringUtils.isNotBlank(mediaURL)) {
            map.put("mediaPath", mediaURL);
        }
        realtimeDb.child(database).child(chatId).child(messageId).updateChildren(map);
    }

    /**
     * Receives the single presence read started by subscribeUserPresence; a null value leaves
     * LiveChatController's presence unchanged, and cancellation is only logged.
     */
    private class UserPresenceListener implements ValueEventListener {

        @Override
        public void onDataChange(DataSnapshot snapshot) {
            String methodName = "getUserPresenceStatus";
            AppLogger.log(8, "LiveChatCommunicationController", methodName + " success");
            if (snapshot != null && snapshot.getValue() != null) {
                // The null check above is what allows the Integer to be unboxed into an int here.
                int finalPresenceStatus = snapshot.getValue(Integer.class);
                LiveChatController.getInstance().setPresenceStatus(finalPresenceStatus);
            }
        }

        @Override
        public void onCancelled(DatabaseError error) {
            String methodName = "getUserPresenceStatus";
            AppLogger.log(8, "LiveChatCommunicationController", methodName + " failure");
        }
    }
}
