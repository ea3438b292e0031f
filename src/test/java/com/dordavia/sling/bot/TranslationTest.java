package com.dordavia.sling.bot;

import android.app.Dialog;
import android.view.View;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A bubble's menu in a lesson: its translation into the language the learner chose, a word looked up in the
 * dictionary, and the bubble read aloud.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TranslationTest {

    @After
    public void stop() {
        SlingServer.stop();
    }

    /** The translation rows under a bubble: the language it is in, and the translated text. */
    private static String translation(ScrBotChatConversation lesson, String bubble) {
        View row = (View) Lesson.text(lesson.getWindow().getDecorView(), bubble).getParent();
        while (row.findViewById(R.id.tvCaption) == null) row = (View) row.getParent();
        TextView to = row.findViewById(R.id.tvTranslatedTo), caption = row.findViewById(R.id.tvCaption);
        return (to.isShown() ? to.getText() : "") + "|" + (caption.isShown() ? caption.getText() : "");
    }

    @Test
    public void bubbleTranslatedIntoChosenLanguage() throws Exception {
        Lesson.upload();
        SlingServer.start();
        AppRunner runner = new AppRunner();
        // the learner chooses French in the settings (the server's first choice is Spanish), then opens the lesson
        List<String> steps = new ArrayList<>(Lesson.OPEN.subList(0, 9));
        steps.addAll(List.of("click navSettings", "wait 1000", "click rlNativeLanguage", "wait 1000", "click \"French\"",
                "back", "back", "wait 1000"));
        steps.addAll(Lesson.OPEN.subList(9, Lesson.OPEN.size()));
        ScrBotChatConversation lesson = (ScrBotChatConversation) runner.run(steps);

        Lesson.pick(runner, lesson, "Hello! Today we practise saying hello.", "practise", R.id.iTranslate);
        Lesson.pick(runner, lesson, "Listen: Good morning!", "morning", R.id.iTranslate);
        runner.then(List.of("wait 2000"));
        assertEquals("Translated to French|Bonjour ! Aujourd'hui, nous apprenons à saluer.",
                translation(lesson, "Hello! Today we practise saying hello."));
        // the server has no French for the clip's bubble: it stays untranslated
        assertEquals("|", translation(lesson, "Listen: Good morning!"));
    }

    @Test
    public void wordLookedUpAndBubbleReadAloud() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        Lesson.upload();
        SlingServer.start();
        AppRunner runner = new AppRunner();
        ScrBotChatConversation lesson = (ScrBotChatConversation) runner.run(Lesson.OPEN);
        String question = "What do you say when you meet someone in the morning?";

        // a dictionary word: its translation and meaning come from outside services that can't be reached here
        Lesson.pick(runner, lesson, question, "morning", R.id.iDictionary);
        runner.then(List.of("wait 3000"));
        Dialog entry = ShadowDialog.getLatestDialog();
        assertTrue(entry.isShowing());
        assertTrue(((TextView) entry.findViewById(R.id.tvMessage)).getText().toString().startsWith("Meaning of “morning”\nNot available\n"));
        runner.then(List.of("back"));

        // a word the dictionary doesn't have
        Lesson.pick(runner, lesson, question, "you", R.id.iDictionary);
        runner.then(List.of("wait 500"));
        assertEquals("Not available", ShadowToast.getTextOfLatestToast());

        Lesson.pick(runner, lesson, question, "meet", R.id.iTTS);
        assertEquals(question, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }
}
