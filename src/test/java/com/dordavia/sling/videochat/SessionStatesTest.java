/*
 * Checks how the session screen reacts to a session's state. The test seeds three sessions in the
 * "livechat-live" Firestore, with start times set around one shared now, and opens each of them
 * from the list. For an upcoming session it checks that the countdown is shown in place of the
 * player and that the message input stays. For a completed one it checks that the input is
 * replaced by the instruction text. For an open one it checks that a status change made while the
 * session is showing returns to the list with a toast. SlingServer is stopped after the test.
 */
package com.dordavia.sling.videochat;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.dordavia.sling.AppRunner;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.server.SlingServer;
import com.dordavia.sling.ui.livechat.publicvideochat.ScrPublicVideoChats;
import com.google.firebase.FirebaseApp;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SessionStatesTest {

    @After
    public void stop() {
        SlingServer.stop();
    }

    private static FirebaseFirestore firestore() {
        return FirebaseFirestore.getInstance(FirebaseApp.getInstance("livechat-live"));
    }

    /**
     * The caller sets the start, and the end is always an hour after it.
     */
    private static void session(String id, String title, int status, long sk, long start) {
        Map<String, Object> chat = new HashMap<>();
        chat.put("title", title);
        chat.put("type", 2);
        chat.put("status", status);
        chat.put("sk", sk);
        chat.put("sts", start);
        chat.put("ets", start + 3600000);
        chat.put("sUrl", "dQw4w9WgXcQ");
        firestore().collection("publicChats").document(id).set(chat, SetOptions.merge());
    }

    /**
     * An upcoming session counts down in place of the player and takes messages; a completed one is read only; an
     * open one that its organisers close shuts with the closed message.
     */
    @Test
    public void upcomingCompletedAndClosedSessions() throws Exception {
        SlingServer.start();
        AppRunner runner = new AppRunner();
        runner.run(Files.readAllLines(Paths.get("scripts/runner/signin.txt")));
        // A single now for all three sessions keeps their offsets exact.
        long now = System.currentTimeMillis();
        // The session starts an hour after now, and a few seconds pass before the screen shows it,
        // so the countdown reads 59:ss; for example, 3,600,000 ms less 2 s gives 59:58.
        session("up", "Next lesson", 5, 1, now + 3600000);
        // This session started two hours back and so ended an hour ago.
        session("past", "Past session", 3, 2, now - 7200000);
        session("live", "Grammar live", 1, 3, now - 60000);

        Activity top = runner.then(Arrays.asList("drawer", "click navLiveVideoSessions", "wait 2000", "click \"Next lesson\"", "wait 500",
                "allow", "wait 1500"));
        assertEquals(View.GONE, top.findViewById(R.id.vPVC).getVisibility());
        assertEquals(View.VISIBLE, top.findViewById(R.id.rlPVCUpcoming).getVisibility());
        assertTrue(((TextView) top.findViewById(R.id.tvPVCUpcoming)).getText().toString().matches("Starts in 59:\\d\\d"));
        assertEquals(View.VISIBLE, top.findViewById(R.id.rlMessageInput).getVisibility());

        // "Completed" and "Active" are the list's tabs; after back, the list opens on the last one
        // shown.
        top = runner.then(Arrays.asList("back", "wait 500", "click \"Completed\"", "click \"Past session\"", "wait 1500"));
        assertEquals(View.GONE, top.findViewById(R.id.rlMessageInput).getVisibility());
        assertEquals(View.VISIBLE, top.findViewById(R.id.tvChatInstruction).getVisibility());

        runner.then(Arrays.asList("back", "wait 500", "click \"Active\"", "click \"Grammar live\"", "wait 1500"));
        // The status changes while the session is open, and the wait that follows lets the update
        // reach the screen's listener.
        firestore().collection("publicChats").document("live").update("status", 2);
        top = runner.then(Arrays.asList("wait 500"));
        assertTrue(top instanceof ScrPublicVideoChats);
        // The toast uses its own layout, so its text is read from toast_text.
        assertEquals("This session is closed.", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString());
    }
}
