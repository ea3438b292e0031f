package com.dordavia.sling.bot;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordavia.sling.AppRunner;
import com.dordavia.sling.controller.BotController;
import com.dordavia.sling.controller.UserSettingsController;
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

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A lesson's bubbles translated, from their menu, into the server's first language and then the one the learner chose. */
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
        SlingServer.start();
        AppRunner runner = new AppRunner();
        // the learner translates the lesson's first bubble as soon as it shows
        ScrBotChatConversation lesson = (ScrBotChatConversation) runner.run(Lesson.OPEN.subList(0, Lesson.OPEN.size() - 1));
        // the learner got the translation configuration at sign-in: the server's primary language is the first choice
        assertEquals("es", UserSettingsController.getInstance().getTranslationLanguageCode2());

        String hello = "Hello! Today we practise saying hello.", question = "What do you say when you meet someone in the morning?";
        Lesson.pick(runner, lesson, hello, "practise", R.id.iTranslate);
        runner.then(List.of("wait 1000"));
        assertEquals("Translated to Spanish|¡Hola! Hoy practicamos cómo saludar.", translation(lesson, hello));

        // the first translation names its language
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Translation language: Spanish", ((TextView) info.findViewById(R.id.tvChatTranslationLanguage)).getText().toString());
        // the lesson waits under the dialog, and goes on once a tap beside it closes it
        RecyclerView bubbles = lesson.findViewById(R.id.rvBotChat);
        int shown = bubbles.getAdapter().getItemCount();
        runner.then(List.of("wait 3000"));
        assertEquals(shown, bubbles.getAdapter().getItemCount());
        runner.then(List.of("outside", "wait 2000"));
        assertTrue(bubbles.getAdapter().getItemCount() > shown);
        // the next translation names the language again; the bot waits under the language dialog too, until OK
        Lesson.pick(runner, lesson, "Listen: Good morning!", "Listen", R.id.iTranslate);
        runner.then(List.of("wait 1000", "click btnChangeLanguage", "wait 1000"));
        assertTrue(BotController.getInstance().isBusy());
        runner.then(List.of("click \"French\"", "click btnPositive", "wait 1000", "scroll rvBotChat"));
        assertEquals("fr", UserSettingsController.getInstance().getTranslationLanguageCode2());
        assertFalse(BotController.getInstance().isBusy());

        Lesson.pick(runner, lesson, question, "morning", R.id.iTranslate);
        Lesson.pick(runner, lesson, "The sun comes up in the morning.", "sun", R.id.iTranslate);
        runner.then(List.of("wait 2000"));
        assertEquals("Translated to French|Que dis-tu quand tu rencontres quelqu'un le matin ?", translation(lesson, question));
        // the server has no French for the picture's bubble: it stays untranslated, and the language is not asked again
        assertEquals("|", translation(lesson, "The sun comes up in the morning."));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
