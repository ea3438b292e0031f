/*
 * Checks what a tutor's actions in one chat write back to the live chat database. The test seeds a
 * chat and two learner messages through Learner and sets the learner's appVerCode to 150. It then
 * drives the chat screen and reads the results from the database, the clipboard and the latest
 * toast. The server is stopped after each test.
 */
package com.dordavia.sling.livechat;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.TextView;

import com.dordavia.sling.AppRunner;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.server.SlingServer;
import com.dordavia.sling.ui.livechat.ScrLiveChats;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LiveChatCorrectionTest {

    @After
    public void stop() {
        SlingServer.stop();
    }

    /**
     * The tutor corrects a learner's sentence (swiped; shown word by word, as remote-config.json enables), praises and
     * copies another, asks for a review (the learner's old app can't take a payment request) and closes the chat through
     * the functions' REST call, which moves it to the closed chats.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void tutorCorrectsPraisesRequestsAndCloses() throws Exception {
        SlingServer.start();
        AppRunner runner = new AppRunner();
        runner.run(Files.readAllLines(Paths.get("scripts/runner/signin.txt")));
        // One timestamp orders the seed: the greeting is 2000 ms older than the sentence, and the
        // chat's time equals the newest message.
        long now = System.currentTimeMillis();
        Learner.chat(Learner.live(), "c2", "Market", "Yesterday I go to market", 2, false, 2, now);
        String hello = Learner.says("c2", "Hello teacher", now - 2000);
        String sentence = Learner.says("c2", "Yesterday I go to market", now);
        // This version value is what the payment request is checked against further down.
        Learner.db("learner/" + Learner.ID + "/appVerCode").setValue(150);

        // Both rlBubble clicks land on the greeting's bubble, as the praise and clipboard checks
        // below show.
        Activity chat = runner.then(Arrays.asList("wait 1500", "click rlChat", "wait 1500",
                "swipe \"Yesterday I go to market\"", "type etChatMessage Yesterday I went to the market", "click ivSend", "wait 500",
                "click rlBubble", "click ivPraise", "wait 500", "click rlBubble", "click ivCopy", "wait 500"));
        // The word-by-word view keeps the wrong word and adds the correction after it, so "go
        // went" shows instead of plain "went".
        assertNotNull(AppRunner.text(chat.getWindow().getDecorView(), "Yesterday I go went to the market"));
        // The correction is stored on the original message's key, together with the corrector in
        // cbu.
        Map<String, Object> corrected = (Map<String, Object>) Learner.read("messages/c2/" + sentence);
        assertEquals(Arrays.asList("Yesterday I went to the market", "asha@example.com"), Arrays.asList(corrected.get("correctedText"), corrected.get("cbu")));
        // Realtime Database numbers come back as Long, hence 1L.
        assertEquals(1L, ((Map<String, Object>) Learner.read("messages/c2/" + hello)).get("praised"));
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Hello teacher", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Both requests are attempted, and the latest toast must show the refusal string.
        runner.then(Arrays.asList("click ivAbOverFlowMenu", "click btnRequestReview", "wait 500", "click ivAbOverFlowMenu", "click btnRequestPayment", "wait 500"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_learner_app_cannot_take_request),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString());
        // Of the two requests, only one may leave a message of type 8 in the chat, and that
        // message must carry action 1.
        int requests = 0;
        for (Object message : ((Map<String, Object>) Learner.read("messages/c2")).values()) {
            if (Long.valueOf(8).equals(((Map<String, Object>) message).get("type"))) {
                assertEquals(1L, ((Map<String, Object>) message).get("action"));
                requests++;
            }
        }
        assertEquals(1, requests);

        // Closing returns to the inbox with both tabs empty. The chat then appears only in the
        // closed chats list from the drawer.
        ScrLiveChats inbox = (ScrLiveChats) runner.then(Arrays.asList("click ivAbOverFlowMenu", "click btnCloseChat", "wait 2000"));
        assertEquals(Arrays.asList(Collections.emptyList(), Collections.emptyList()), LiveChatInboxTest.tabs(inbox));
        ScrLiveChats closed = (ScrLiveChats) runner.then(Arrays.asList("drawer", "click navClosedChats", "wait 1500"));
        assertEquals(Collections.singletonList(Collections.singletonList("Market")), LiveChatInboxTest.tabs(closed));
    }
}
