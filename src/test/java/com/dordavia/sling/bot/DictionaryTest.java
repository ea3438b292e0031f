package com.dordavia.sling.bot;

import android.app.Dialog;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import com.dordavia.sling.AppRunner;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.server.SlingServer;
import com.dordavia.sling.ui.ScrBotChatConversation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A word of a lesson's bubble looked up in the dictionary from the bubble's menu, and the bubble read aloud. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DictionaryTest {

    @After
    public void stop() {
        SlingServer.stop();
    }

    @Test
    public void wordLookedUpAndBubbleReadAloud() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault()); // the device has a voice for its language
        SlingServer.start();
        AppRunner runner = new AppRunner();
        ScrBotChatConversation lesson = (ScrBotChatConversation) runner.run(Lesson.OPEN);
        String question = "What do you say when you meet someone in the morning?";

        // a dictionary word: its translation and meaning come from outside services that can't be reached here
        Lesson.pick(runner, lesson, question, "you", R.id.iDictionary);
        runner.then(List.of("wait 3000"));
        Dialog entry = ShadowDialog.getLatestDialog();
        assertTrue(entry.isShowing());
        assertTrue(((TextView) entry.findViewById(R.id.tvMessage)).getText().toString().startsWith("Meaning of “you”\nNot available\n"));
        runner.then(List.of("back"));

        // the device's speech engine is ready
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        Lesson.pick(runner, lesson, question, "meet", R.id.iTTS);
        assertEquals(question, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());

        // a word the dictionary doesn't have: a slip in the learner's typed answer
        runner.then(List.of("click \"Good morning\"", "wait 3000", "click btInputResponse", "type etResponseMessage Nice to meet yuo",
                "click ivSend", "wait 4000"));
        Lesson.pick(runner, lesson, "Nice to meet yuo", "yuo", R.id.iDictionary);
        runner.then(List.of("wait 500"));
        assertEquals("Not available", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString());
    }
}
