/*
 * Checks when a learner's message makes the app post a notification for the tutor. learnerWrites
 * seeds the chat and message through Learner and hands the messaging service a matching push, so
 * the two checks differ only in whether the app is in front. notifications lists what the shadow
 * notification manager has recorded.
 */
package com.dordavia.sling.livechat;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;

import com.dordavia.sling.AppRunner;
import com.dordavia.sling.server.SlingServer;
import com.dordavia.sling.service.UtterFirebaseMessagingService;
import com.dordavia.sling.ui.livechat.ScrLiveChats;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LiveChatNotificationTest {

    @After
    public void stop() {
        SlingServer.stop();
    }

    /** A learner's new message, and the push the chat backend sends the tutor for it, as the push service delivers it. */
    private static void learnerWrites(String text) {
        // The push nests JSON as strings: payload.value holds the serialized body, and the whole
        // push is one string under the data key message.
        long now = System.currentTimeMillis();
        Learner.chat(Learner.live(), "c5", "Idioms", text, 2, false, 2, now);
        Learner.says("c5", text, now);
        JsonObject body = new JsonObject();
        body.addProperty("contentTitle", "Meena: " + text);
        JsonObject payload = new JsonObject();
        payload.addProperty("value", body.toString());
        JsonObject push = new JsonObject();
        push.addProperty("notificationType", "LIVE_CHAT_MESSAGE");
        push.add("payload", payload);
        // setupService creates the service and runs its onCreate, and onMessageReceived is then
        // called on it directly.
        Robolectric.setupService(UtterFirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage.Builder("tutor_asha").addData("message", push.toString()).build());
    }

    private static List<Notification> notifications() {
        // The shadow keeps every posted notification, so the count grows across the test.
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** No notification while the app is in front; one in the background, and a tap on it opens the app at the inbox. */
    @Test
    public void newMessageInTheBackgroundIsNotified() throws Exception {
        SlingServer.start();
        AppRunner runner = new AppRunner();
        runner.run(Files.readAllLines(Paths.get("scripts/runner/signin.txt")));
        learnerWrites("What does break a leg mean?");
        runner.then(Collections.singletonList("wait 500"));
        // With the app in front the push is handled, but nothing is posted.
        assertEquals(0, notifications().size());

        // home puts the app in the background before the second message arrives.
        runner.then(Arrays.asList("home", "wait 1500"));
        learnerWrites("Please answer soon");
        runner.then(Collections.singletonList("wait 500"));
        assertEquals(1, notifications().size());
        // The title is the contentTitle from the push body, shown unchanged.
        assertEquals("Meena: Please answer soon", shadowOf(notifications().get(0)).getContentTitle().toString());

        // the app opens at the inbox, under the one-time announcement of its first start after sign-in
        Activity top = runner.then(Arrays.asList("notification", "wait 2000", "click btnGotIt", "wait 500"));
        assertTrue(top instanceof ScrLiveChats);
    }
}
