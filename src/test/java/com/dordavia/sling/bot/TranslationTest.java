package com.dordavia.sling.bot;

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

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** A lesson's bubbles translated, from their menu, into the language the learner chose in the settings. */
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
        // the learner chooses French in the settings (the server's first choice is Spanish), then opens the lesson
        List<String> steps = new ArrayList<>(Lesson.OPEN.subList(0, 9));
        steps.addAll(List.of("click navSettings", "wait 1000", "click rlNativeLanguage", "wait 1000", "click \"French\"", "back"));
        steps.addAll(Lesson.OPEN.subList(7, Lesson.OPEN.size()));
        ScrBotChatConversation lesson = (ScrBotChatConversation) runner.run(steps);

        String question = "What do you say when you meet someone in the morning?";
        Lesson.pick(runner, lesson, question, "morning", R.id.iTranslate);
        Lesson.pick(runner, lesson, "Watch two friends meet.", "friends", R.id.iTranslate);
        runner.then(List.of("wait 2000"));
        assertEquals("Translated to French|Que dis-tu quand tu rencontres quelqu'un le matin ?", translation(lesson, question));
        // the server has no French for the video's bubble: it stays untranslated
        assertEquals("|", translation(lesson, "Watch two friends meet."));
    }
}
