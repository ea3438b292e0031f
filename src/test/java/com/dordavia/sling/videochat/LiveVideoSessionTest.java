package com.dordavia.sling.videochat;

import android.app.Activity;

import com.dordavia.sling.AppRunner;
import com.dordavia.sling.server.SlingServer;
import com.google.firebase.FirebaseApp;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LiveVideoSessionTest {

    @After
    public void stop() {
        SlingServer.stop();
    }

    /** A public session and a learner's message in it, as the session's people made them. */
    private static void seed() {
        FirebaseApp live = FirebaseApp.getInstance("livechat-live");
        Map<String, Object> chat = new HashMap<>();
        chat.put("title", "Grammar live");
        chat.put("status", 1);
        chat.put("sk", 1);
        chat.put("sts", System.currentTimeMillis() - 60000);
        chat.put("sUrl", "dQw4w9WgXcQ");
        FirebaseFirestore.getInstance(live).collection("publicChats").document("pvc1").set(chat, SetOptions.merge());
        Map<String, Object> past = new HashMap<>();
        past.put("title", "Past session");
        past.put("status", 3);
        past.put("sk", 2);
        FirebaseFirestore.getInstance(live).collection("publicChats").document("pvc0").set(past, SetOptions.merge());
        Map<String, Object> message = new HashMap<>();
        message.put("text", "Hello teacher");
        message.put("type", 1);
        message.put("chatFrom", 2);
        message.put("fromUser", "9000000003");
        message.put("fdn", "Lea");
        message.put("creationTS", System.currentTimeMillis() - 30000);
        FirebaseDatabase.getInstance(live).getReference().child("publicMessages").child("pvc1").child("m1").setValue(message);
    }

    @Test
    public void tutorOpensSessionAndSendsMessages() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out; // TEMP
        SlingServer.start();
        AppRunner runner = new AppRunner();
        runner.run(Files.readAllLines(Paths.get("scripts/runner/signin.txt")));
        seed();
        Activity top = runner.then(Arrays.asList("click navLiveVideoSessions", "wait 2000", "click rlChat", "wait 500", "allow", "wait 3000",
                "type etChatMessage Welcome all", "click ivSend", "wait 1000"));
    }
}
