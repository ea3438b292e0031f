// The live-chat backend's functions, run by the replacement server on the app's live-chat databases (in this
// process: the Firestore and Realtime Database stand-ins of the projects that config-db.json's live chat
// configuration names), as the backend runs them on the real ones: a chat's latest message sets the chat's
// last-message fields (lmf 1 after a tutor's, so it lists under Answered; 2 after a learner's, under Unanswered),
// a chat that a tutor closes moves, with its messages, into the archive (Closed chats), and the dashboard keeps the
// number of chats that wait for a tutor's answer. They start once the app has set up both projects.
package com.dordavia.sling.server;

import com.google.firebase.FirebaseApp;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.SetOptions;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

class LiveChatFunctions implements ValueEventListener {

    private final String liveProject;
    private final String archiveProject;
    private FirebaseApp live;
    private FirebaseApp archive;
    private ListenerRegistration chatsListener;
    /** The live chats (privateChats) and their messages, as last seen. */
    private volatile Map<String, Map<String, Object>> chats = new HashMap<>();
    private volatile Map<String, Object> messages = new HashMap<>();

    LiveChatFunctions(String liveProject, String archiveProject) {
        this.liveProject = liveProject;
        this.archiveProject = archiveProject;
    }

    /** Starts the functions unless they run already; false while the app has not set up the projects. */
    synchronized boolean start() {
        if (live != null) return true;
        try {
            archive = FirebaseApp.getInstance(archiveProject);
            live = FirebaseApp.getInstance(liveProject);
        } catch (IllegalStateException e) {
            return false;
        }
        chatsListener = FirebaseFirestore.getInstance(live).collection("privateChats").addSnapshotListener((snapshot, e) -> {
            Map<String, Map<String, Object>> chats = new HashMap<>();
            for (DocumentSnapshot chat : snapshot.getDocuments()) chats.put(chat.getId(), chat.getData());
            this.chats = chats;
            setLastMessages();
            countUnanswered();
        });
        messages().addValueEventListener(this);
        return true;
    }

    synchronized void stop() {
        if (live == null) return;
        chatsListener.remove();
        messages().removeEventListener(this);
    }

    private DatabaseReference messages() {
        return FirebaseDatabase.getInstance(live).getReference().child("messages");
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onDataChange(DataSnapshot snapshot) {
        messages = snapshot.exists() ? (Map<String, Object>) snapshot.getValue() : Collections.emptyMap();
        setLastMessages();
    }

    @Override
    public void onCancelled(DatabaseError error) {
    }

    /** Gives each live chat the last-message fields of its latest message, where they differ. */
    @SuppressWarnings("unchecked")
    private void setLastMessages() {
        for (Map.Entry<String, Object> chatMessages : messages.entrySet()) {
            Map<String, Object> chat = chats.get(chatMessages.getKey());
            if (chat == null) continue;
            Map<String, Object> last = Collections.max(((Map<String, Map<String, Object>>) chatMessages.getValue()).values(),
                    Comparator.comparing(message -> (Long) message.getOrDefault("creationTS", 0L)));
            Map<String, Object> fields = new HashMap<>();
            fields.put("lmf", last.get("chatFrom"));
            fields.put("lmt", last.get("text"));
            fields.put("lmts", last.get("creationTS"));
            // lemts after a tutor's message, llumts after a learner's
            fields.put(Long.valueOf(1).equals(last.get("chatFrom")) ? "lemts" : "llumts", last.get("creationTS"));
            // a message with no text (a clip, a request) leaves lmt as it was
            fields.values().removeIf(Objects::isNull);
            if (!chat.entrySet().containsAll(fields.entrySet())) {
                FirebaseFirestore.getInstance(live).collection("privateChats").document(chatMessages.getKey()).set(fields, SetOptions.merge());
            }
        }
    }

    /** dashboard/unansweredChats: the live chats that the Unanswered tab lists (lmf 2, app id 2 or 12, as FrgLiveChats asks). */
    private void countUnanswered() {
        long count = chats.values().stream().filter(chat -> Long.valueOf(2).equals(chat.get("lmf"))
                && (Long.valueOf(2).equals(chat.get("appId")) || Long.valueOf(12).equals(chat.get("appId")))).count();
        FirebaseDatabase.getInstance(live).getReference().child("dashboard").child("unansweredChats").setValue(count);
    }

    /** Moves the chat, closed (status 3), and its messages from the live databases into the archive. */
    synchronized void close(String chatId) {
        Map<String, Object> chat = start() ? chats.get(chatId) : null;
        if (chat == null) return;
        chat = new HashMap<>(chat);
        chat.put("status", 3);
        FirebaseFirestore.getInstance(archive).collection("privateChats").document(chatId).set(chat, SetOptions.merge());
        FirebaseDatabase.getInstance(archive).getReference().child("messages").child(chatId).setValue(messages.get(chatId));
        FirebaseFirestore.getInstance(live).collection("privateChats").document(chatId).delete();
        messages().child(chatId).setValue(null);
    }
}
