package com.dordavia.sling.session;

import android.app.Activity;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dordavia.sling.AppRunner;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.Session;
import com.dordavia.sling.server.SlingServer;
import com.dordavia.sling.ui.ScrChatConversation;
import com.dordavia.sling.ui.ScrRating;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The tutor's side: a learner's request shows over the screen (ChatRequestPopUp); the accepted session opens with the
 * feedback tutors gave this learner before; the tutor types this session's feedback; when the learner ends it that
 * feedback is saved and the tutor rates.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ChatRequestTest {

    @Test
    public void tutorAcceptsARequestSeesEarlierFeedbackAndRatesTheEndedSession() throws Exception {
        SlingServer.start();
        AppRunner runner = new AppRunner();
        Peer learner = new Peer("learner_meena", "tutor_asha");
        runner.run(List.of("wait 2000", "type etMobileNo 9000000001", "click btnGetOtp", "wait 3000",
                "type etVerificationCode $OTP", "click btnNext", "wait 4000"));

        // the learner's phone asks the server for a tutor, and sends the request to the one it names
        Device phone = new Device("919000000003");
        JsonObject paired = phone.post("device/session", "{\"sessionRequestor\":\"learner_meena\",\"sessionName\":\"Greetings\","
                + "\"sessionDuration\":30,\"sessionRejectorList\":[]}");
        assertEquals("tutor_asha", paired.get("sessionAcceptorId").getAsString());
        Session session = new Session();
        session.setSessionId(paired.get("sessionId").getAsLong());
        session.setStudentId("learner_meena");
        session.setStudentName("learner_meena");
        session.setTutorId("tutor_asha");
        session.setTrendName("Greetings");
        session.setSessionStartTime(System.currentTimeMillis());
        learner.send(session.getSessionId(), 1, Session.toJson(session));
        runner.then(List.of("wait 2000"));
        List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        View popup = windows.get(windows.size() - 1);
        assertTrue(((TextView) popup.findViewById(R.id.tvTopicName)).getText().toString().contains("Greetings"));
        // another learner's request while this one shows is refused as busy, and the shown one still opens
        Session other = Session.fromJson(Session.toJson(session));
        other.setSessionId(session.getSessionId() + 1);
        other.setStudentId("learner_neha");
        new Peer("learner_neha", "tutor_asha").send(other.getSessionId(), 1, Session.toJson(other));
        runner.then(List.of("wait 1000"));
        assertEquals(other.getSessionId(), learner.action(22).getSessionId());
        popup.findViewById(R.id.btnOk).performClick();

        Activity chat = runner.then(List.of("wait 3000"));
        assertTrue(chat instanceof ScrChatConversation);
        assertEquals("tutor_asha", Session.fromJson(learner.action(2).getStringExtra()).getTutorId());
        assertTrue(TutorSessionTest.shows(chat, "Feedback from your previous session"));
        assertTrue(TutorSessionTest.shows(chat, "Good greetings and questions.\nPractise the past tense: went, saw, made."));
        assertTrue(phone.post("device/checkSessionValidity", "{\"sessionId\":\"" + session.getSessionId() + "\"}").get("isValid").getAsBoolean());

        // the tutor types this session's feedback; the learner gets it
        runner.then(List.of("type etChatMessage Good questions today.", "click ivSendFeedback", "wait 500"));
        assertTrue(learner.texts().contains("Good questions today."));
        assertTrue(TutorSessionTest.shows(chat, "Good questions today."));

        learner.send(session.getSessionId(), 3, Session.toJson(session));
        Activity rating = runner.then(List.of("wait 3000"));
        assertTrue(rating instanceof ScrRating);
        assertTrue(TutorSessionTest.shows(rating, "Rate your learner"));
        ((RatingBar) rating.findViewById(R.id.rating_bar)).setRating(5);
        runner.then(List.of("click btnSubmit", "wait 2000"));
        // the tutor's feedback of this session, not the earlier one, is what the server gives the next tutor first
        JsonObject feedback = phone.post("device/getfeedback", "{\"otherUser\":\"learner_meena\",\"getType\":1}");
        JsonObject first = feedback.getAsJsonArray("feedbackList").get(0).getAsJsonObject();
        assertEquals(session.getSessionId(), first.get("sessionId").getAsLong());
        assertEquals("Good questions today.", new String(Base64.getMimeDecoder().decode(first.get("feedBack").getAsString()), StandardCharsets.UTF_8));
    }
}
