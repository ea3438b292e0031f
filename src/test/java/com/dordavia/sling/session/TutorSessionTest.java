package com.dordavia.sling.session;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dordavia.sling.AppRunner;
import com.dordavia.sling.database.ChatConversationManager;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.Session;
import com.dordavia.sling.server.SlingServer;
import com.dordavia.sling.ui.ScrChatConversation;
import com.dordavia.sling.ui.ScrChats;
import com.dordavia.sling.ui.ScrRating;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A learner ends a lesson whose next topic is a live one; the app asks the server for a tutor, and the session runs in
 * ScrChatConversation: messages both ways, the tutor's feedback, the timer's extension prompt, the end, the rating, and
 * the session among the past ones.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TutorSessionTest {
    /** Sign-in of the seed learner, the learner home by its link, the course, and its lesson before the live topic. */
    static final List<String> LESSON = List.of("wait 2000", "type etMobileNo 9000000003", "click btnGetOtp", "wait 3000",
            "type etVerificationCode $OTP", "click btnNext", "wait 5000", "open helpshift://app.example/home", "wait 3000",
            "click \"Everyday conversations\"", "wait 3000", "click \"Talking about the weather\"", "wait 5000");

    /** Whether a shown view of the screen has this text. */
    static boolean shows(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.contentEquals(((TextView) root).getText())) return true;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) if (shows(((ViewGroup) root).getChildAt(i), text)) return true;
        }
        return false;
    }

    static boolean shows(Activity screen, String text) {
        return shows(screen.getWindow().getDecorView(), text);
    }

    @Test
    public void learnerHoldsASessionFromRequestToRatingAndFindsItAmongPastSessions() throws Exception {
        SlingServer.start();
        AppRunner runner = new AppRunner();
        Peer tutor = new Peer("tutor_asha", "learner_meena");
        // the lesson hands on to "Talk about your day with a tutor": the app checks the network and asks for a tutor
        runner.run(LESSON);
        runner.then(List.of("wait 4000"));
        Session session = Session.fromJson(tutor.action(1).getStringExtra());
        assertEquals("tutor_asha", session.getTutorId());
        assertEquals("Talk about your day with a tutor", session.getTrendName());

        // the tutor's phone accepts: the session opens with its timer
        session.setActive(true);
        tutor.send(session.getSessionId(), 2, Session.toJson(session));
        Activity chat = runner.then(List.of("wait 2000", "type etChatMessage Hello Asha", "click ivSend", "wait 500"));
        assertTrue(chat instanceof ScrChatConversation);
        assertTrue(((TextView) chat.findViewById(R.id.tvSessionTimer)).getText().toString().startsWith("29:"));
        assertEquals(List.of("Hello Asha"), tutor.texts());
        tutor.say(session.getSessionId(), 1, 2, "Hello Meena! How was your day?");
        tutor.send(session.getSessionId(), 27, null);
        tutor.say(session.getSessionId(), 6, 2, "Nice greetings.\nTry the past tense.");
        runner.then(List.of("wait 1000"));
        assertTrue(shows(chat, "Hello Meena! How was your day?"));
        assertTrue(shows(chat, "Nice greetings.\nTry the past tense."));

        // 27 minutes on, the server has kept the session valid; three minutes before the end the app offers more time
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(27));
        runner.then(List.of("wait 1000"));
        assertTrue(chat.findViewById(R.id.llMenuBarDrawerStudent).isShown());
        runner.then(List.of("click btnYes", "wait 3000"));
        assertEquals(30 * 60 * 1000, tutor.action(26).getLongExtra());
        assertTrue(((TextView) chat.findViewById(R.id.tvSessionTimer)).getText().toString().startsWith("32:"));

        // the tutor ends it; the learner rates the tutor
        tutor.send(session.getSessionId(), 3, Session.toJson(session));
        Activity rating = runner.then(List.of("wait 3000"));
        assertTrue(rating instanceof ScrRating);
        assertTrue(shows(rating, "Rate your tutor"));
        ((RatingBar) rating.findViewById(R.id.rating_bar)).setRating(4);
        runner.then(List.of("click btnSubmit", "wait 2000"));
        assertEquals(4, ChatConversationManager.getInstance().getSession(session.getSessionId()).getRatingByStudent());
        Device phone = new Device("919000000003");
        assertFalse(phone.post("device/checkSessionValidity", "{\"sessionId\":" + session.getSessionId() + "}").get("isValid").getAsBoolean());

        // the past sessions, from the drawer: the row opens the ended session
        Activity list = runner.then(List.of("back", "wait 1000", "drawer", "click navLiveSessions", "wait 2000"));
        assertTrue(list instanceof ScrChats);
        assertTrue(shows(list, "Talk about your day with a tutor"));
        Activity past = runner.then(List.of("click \"Asha\"", "wait 2000"));
        assertTrue(past instanceof ScrChatConversation);
        assertTrue(shows(past, "Hello Asha"));
        assertFalse(past.findViewById(R.id.llMsgSend).isShown());
        assertNotNull(past);
    }
}
