/*
 * Checks that each kind of tutor reply reaches the learner's side: the typing flag in the chat
 * document, three messages in the realtime database, and the media files in the local storage
 * folder. ShadowMicrophone, installed through the config, supplies the recorded audio, which must
 * equal its SAID text. The test ends by checking which inbox tab now lists the chat.
 */
package com.dordavia.sling.livechat;

import com.dordavia.sling.AppRunner;
import com.dordavia.sling.server.SlingServer;
import com.dordavia.sling.ui.livechat.ScrLiveChats;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowMicrophone.class)
public class LiveChatReplyTest {

    @After
    public void stop() {
        SlingServer.stop();
    }

    /**
     * A learner's new chat, opened from the inbox and answered with text, a photo and a spoken clip (media go through
     * storage); back in the inbox it is under Answered.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void tutorAnswersWithTextPhotoAndClip() throws Exception {
        SlingServer.start();
        AppRunner runner = new AppRunner();
        runner.run(Files.readAllLines(Paths.get("scripts/runner/signin.txt")));
        long now = System.currentTimeMillis();
        Learner.chat(Learner.live(), "c1", "Past tense", "How do I say went?", 2, false, 2, now);
        Learner.says("c1", "How do I say went?", now);
        runner.then(Arrays.asList("wait 1500", "click rlChat", "wait 1500", "type etChatMessage You say: I went home."));
        // Typing without sending sets the tutor's name to true under typingTutors in the chat
        // document.
        assertEquals(true, ((Map<String, Object>) Learner.chatDocument("c1").get("typingTutors")).get("Asha"));

        // The allow steps answer the permission prompts raised by the media and mic buttons before
        // capture and recording go on.
        runner.then(Arrays.asList("click ivSend", "wait 500",
                "click ivMedia", "wait 500", "allow", "wait 500", "click ivCapture", "wait 1000", "type etCaption My home", "click ivOk", "wait 2000",
                "click ivMic", "allow", "click ivMic", "wait 500", "click ivRecStopContainer", "wait 2000"));
        // After sending, the flag reads false rather than being removed.
        assertEquals(false, ((Map<String, Object>) Learner.chatDocument("c1").get("typingTutors")).get("Asha"));
        List<Map<String, Object>> sent = new ArrayList<>();
        // Keeping only messages whose fromUser is the tutor's id drops the learner's seed message.
        // Sorting on creationTS then gives send order regardless of the map's iteration order.
        for (Object message : ((Map<String, Object>) Learner.read("messages/c1")).values()) {
            if ("tutor_asha".equals(((Map<String, Object>) message).get("fromUser"))) sent.add((Map<String, Object>) message);
        }
        sent.sort(Comparator.comparing(m -> (Long) m.get("creationTS")));
        assertEquals(3, sent.size());
        assertEquals("You say: I went home.", sent.get(0).get("text"));
        // The photo has type 3 with its caption as text, the clip has type 2, and both carry
        // mediaStatus 3.
        assertEquals(Arrays.asList(3L, "My home", 3L), Arrays.asList(sent.get(1).get("type"), sent.get(1).get("text"), sent.get(1).get("mediaStatus")));
        assertEquals(Arrays.asList(2L, 3L), Arrays.asList(sent.get(2).get("type"), sent.get(2).get("mediaStatus")));
        // mediaPath in each message is relative to local-bucket/media under the s3.local.dir
        // system property.
        File media = new File(System.getProperty("s3.local.dir"), "local-bucket/media");
        assertEquals(true, new File(media, (String) sent.get(1).get("mediaPath")).length() > 0);
        // The clip's file holds exactly what the shadow microphone recorded.
        assertEquals(ShadowMicrophone.SAID, new String(Files.readAllBytes(new File(media, (String) sent.get(2).get("mediaPath")).toPath())));

        ScrLiveChats inbox = (ScrLiveChats) runner.then(Arrays.asList("back", "wait 1500"));
        // Back in the inbox, the chat has left Unanswered and is listed under Answered.
        assertEquals(Arrays.asList(Collections.emptyList(), Collections.singletonList("Past tense")), LiveChatInboxTest.tabs(inbox));
    }
}
