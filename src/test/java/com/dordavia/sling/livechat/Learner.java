package com.dordavia.sling.livechat;

import android.os.Looper;

import com.dordavia.sling.model.LiveChatConversation;
import com.dordavia.sling.model.livechat.LiveChat;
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

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The learner side of the live chat (seed learner learner_meena): writes chats and messages where the learner's app
 * writes them, in the Firebase project of the live chat configuration; and reads back what the tutor's app wrote.
 */
class Learner {
    static final String ID = "learner_meena";

    static FirebaseApp live() {
        return FirebaseApp.getInstance("livechat-live");
    }

    static DatabaseReference db(String path) {
        return FirebaseDatabase.getInstance(live()).getReference().child(path);
    }

    /** A chat in privateChats: lmf 2 when the learner wrote last (unanswered), 1 when a tutor did. */
    static void chat(FirebaseApp app, String id, String title, String text, int lmf, boolean premium, int appId, long sk) {
        LiveChat chat = new LiveChat();
        chat.title = title;
        chat.status = 1;
        chat.lmf = lmf;
        chat.lmt = text;
        chat.ldn = "Meena";
        chat.premium = premium;
        chat.appId = appId;
        chat.sk = sk;
        chat.lmts = chat.llumts = sk;
        chat.learner = new HashMap<>();
        chat.learner.put(ID, true);
        FirebaseFirestore.getInstance(app).collection("privateChats").document(id).set(chat, SetOptions.merge());
    }

    /** A learner's message in messages/{chat}; returns its key. */
    static String says(String chatId, String text, long time) {
        LiveChatConversation message = new LiveChatConversation(text, 1, time);
        message.setChatFrom(2);
        message.setfromUser(ID);
        DatabaseReference ref = db("messages/" + chatId).push();
        ref.setValue(message);
        return ref.getKey();
    }

    /** The value at path now. */
    static Object read(String path) {
        Object[] value = new Object[1];
        db(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return value[0];
    }

    /** The fields of privateChats/{id} now. */
    static Map<String, Object> chatDocument(String id) {
        Map<String, Object> fields = new HashMap<>();
        ListenerRegistration registration = FirebaseFirestore.getInstance(live()).collection("privateChats").document(id)
                .addSnapshotListener((DocumentSnapshot snapshot, com.google.firebase.firestore.FirebaseFirestoreException e) -> fields.putAll(snapshot.getData()));
        shadowOf(Looper.getMainLooper()).idle();
        registration.remove();
        return fields;
    }
}
