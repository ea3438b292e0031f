package com.dordavia.sling.session;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.dordavia.sling.AppRunner;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.Session;
import com.dordavia.sling.server.SlingServer;
import com.dordavia.sling.ui.ScrChatConversation;
import com.dordavia.sling.ui.ScrRating;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A request the tutor's phone never answers times out and goes to the next tutor, of whom there is none; a session
 * that the tutor's phone reports closed ends at the learner's next validity check.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SessionRulesTest {

    @Test
    public void unansweredRequestFindsNoOtherTutorAndASessionClosedOnTheServerEndsAtValidation() throws Exception {
        SlingServer.start();
        AppRunner runner = new AppRunner();
        Peer tutor = new Peer("tutor_asha", "learner_meena");
        runner.run(TutorSessionTest.LESSON);
        runner.then(List.of("wait 3000"));
        long unanswered = Session.fromJson(tutor.action(1).getStringExtra()).getSessionId();

        // no answer within the acknowledgement time: the server drops that session; the only other tutor is suspended
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        runner.then(List.of("wait 3000"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_no_tutor_available),
                ((TextView) dialog.findViewById(R.id.tvMessage)).getText().toString());
        Device phone = new Device("919000000003");
        assertFalse(phone.post("device/checkSessionValidity", "{\"sessionId\":" + unanswered + "}").get("isValid").getAsBoolean());

        // asked again, the tutor accepts; then the tutor's phone tells the server the session ended
        tutor.received.clear();
        runner.then(List.of("click btnCancel", "click \"Talking about the weather\"", "wait 5000", "wait 3000"));
        Session session = Session.fromJson(tutor.action(1).getStringExtra());
        assertNotEquals(unanswered, session.getSessionId());
        session.setActive(true);
        tutor.send(session.getSessionId(), 2, Session.toJson(session));
        assertTrue(runner.then(List.of("wait 2000")) instanceof ScrChatConversation);
        Device tutorPhone = new Device("919000000001");
        tutorPhone.post("device/session/acknowledgement", "{\"sessionId\":" + session.getSessionId() + ",\"sessionAckStatus\":10}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        Activity rating = runner.then(List.of("wait 3000"));
        assertTrue(rating instanceof ScrRating);
        assertTrue(TutorSessionTest.shows(rating, RuntimeEnvironment.getApplication().getString(R.string.dlg_msg_chat_ended_remotely)));
    }
}
