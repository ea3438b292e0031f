package com.dordavia.sling.bot;

import com.dordavia.sling.AppRunner;
import com.dordavia.sling.controller.BotController;
import com.dordavia.sling.controller.BotMediaManager;
import com.dordavia.sling.livechat.ShadowMicrophone;
import com.dordavia.sling.model.BotChatConversation;
import com.dordavia.sling.server.SlingServer;
import com.dordavia.sling.status.MessageType;
import com.dordavia.sling.ui.ScrBotChatConversation;
import com.dordavia.sling.util.StoragePaths;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A learner takes the lesson of a topic from its first bubble to its result: the bot's text, clip (played), image and video,
 * an answer by button, a typed one and a spoken one; the scores, and the topic's status and report at the server.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowMicrophone.class)
public class BotLessonTest {

    @After
    public void stop() {
        SlingServer.stop();
    }

    @Test
    public void lessonFromFirstBubbleToResult() throws Exception {
        SlingServer.start();
        AppRunner runner = new AppRunner();
        List<String> steps = new ArrayList<>(Lesson.OPEN.subList(0, Lesson.OPEN.size() - 1));
        steps.addAll(List.of("wait 2000", "click ivPlayBtn"));
        ScrBotChatConversation lesson = (ScrBotChatConversation) runner.run(steps);
        // the clip (the second bubble) was played to its end
        assertEquals(BotMediaManager.PlaybackState.STOPPED, lesson.conversations.get(1).getAudioPlayState());
        steps = new ArrayList<>(List.of("wait 4000", "click \"Good morning\"", "wait 3000",
                "click btInputResponse", "type etResponseMessage Nice meet you", "click ivSend", "wait 4000",
                "click btResponseRecord", "allow", "click btResponseRecord", "wait 1500", "click btResponseRecord",
                "click ivBotRecordSend", "wait 4000"));
        lesson = (ScrBotChatConversation) runner.then(steps);

        List<String> texts = new ArrayList<>();
        BotChatConversation spoken = null;
        for (BotChatConversation bubble : lesson.conversations) {
            texts.add(bubble.getText());
            if (!bubble.isOfBot() && bubble.getResponseType() == MessageType.Audio) spoken = bubble;
        }
        // the wrong typed answer takes the script to its error bubble; one of the two scored answers was right
        assertEquals(List.of("Hello! Today we practise saying hello.", "Listen: Good morning!", "The sun comes up in the morning.",
                "Watch two friends meet.", "What do you say when you meet someone in the morning?", "Good morning",
                "Now type: Nice to meet you", "Nice meet you", "Almost. We say: Nice to meet you.", "Say it aloud: Good morning!",
                "Record", "Well done! You got 1 of 2 answers right."), texts);
        assertTrue(new File(spoken.getMediaUrl()).exists());

        // the script was downloaded in the lesson's package and is kept encrypted
        File script = new File(StoragePaths.getAppDir(), "bots/scripts/saying_hello");
        assertFalse(new String(Files.readAllBytes(script.toPath())).contains("Bubbles"));
        assertTrue(BotController.readDecryptedScript(script.getPath()).contains("Bubbles"));

        // the server has the topic completed, with the session's report
        JsonObject topic = Lesson.topicReport(10101);
        assertEquals(3, topic.get("status").getAsInt());
        JsonArray reports = topic.getAsJsonArray("topicReports");
        JsonObject report = reports.get(reports.size() - 1).getAsJsonObject();
        assertEquals(topic.get("sessionId"), report.get("sessionId"));
        assertEquals(1, report.get("rightCount").getAsInt());
        assertEquals(1, report.get("wrongCount").getAsInt());
    }
}
