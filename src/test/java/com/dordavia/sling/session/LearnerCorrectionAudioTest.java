/*
 * Drives the learner app through TutorSessionTest.LESSON while a Peer plays the tutor. The Peer
 * reads the session from the app's code-1 action, accepts it with code 2 and sends a text. The
 * test then selects one word of that text, long-presses it and types a replacement. It checks that
 * the Peer received a conversation carrying an update action whose text and correction index
 * match. Next the Peer sends code 8, and the test checks the audio event that follows and the
 * stored file.
 */
package com.dordavia.sling.session;

import android.app.Activity;
import android.text.Selection;
import android.text.Spannable;
import android.widget.TextView;

import com.dordavia.sling.AppRunner;
import com.dordavia.sling.communication.CommunicationEvent;
import com.dordavia.sling.livechat.ShadowMicrophone;
import com.dordavia.sling.model.ChatConversation;
import com.dordavia.sling.model.Session;
import com.dordavia.sling.server.SlingServer;
import com.dordavia.sling.ui.ScrChatConversation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The learner's side of a session: a word of the tutor's message selected and corrected goes back to the tutor as a
 * correction of that message; with the microphone on, an audio message is recorded, stored and announced to the tutor.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShadowMicrophone.class)
public class LearnerCorrectionAudioTest {

    @Test
    public void learnerCorrectsAWordOfTheTutorAndSendsAnAudioMessage() throws Exception {
        SlingServer.start();
        AppRunner runner = new AppRunner();
        Peer tutor = new Peer("tutor_asha", "learner_meena");
        runner.run(TutorSessionTest.LESSON);
        runner.then(List.of("wait 4000"));
        // Takes the session from the first code-1 action the app sent to the Peer; if none was
        // sent, action returns null and this line throws.
        Session session = Session.fromJson(tutor.action(1).getStringExtra());
        session.setActive(true);
        // The session marked active and sent back with code 2 is what opens ScrChatConversation.
        tutor.send(session.getSessionId(), 2, Session.toJson(session));
        // Type 1 and chatFrom 2 make this a text message from the tutor.
        tutor.say(session.getSessionId(), 1, 2, "I goed home");
        Activity chat = runner.then(List.of("wait 2000"));
        assertTrue(chat instanceof ScrChatConversation);

        // the learner selects "goed" in the tutor's message and corrects it
        TextView message = AppRunner.text(chat.getWindow().getDecorView(), "I goed home");
        Selection.setSelection((Spannable) message.getText(), 2, 6);
        message.performLongClick();
        runner.then(List.of("wait 500"));
        assertTrue(TutorSessionTest.shows(chat, "goed"));
        runner.then(List.of("type etChatMessage went", "click ivSendCorrection", "wait 500"));
        ChatConversation correction = null;
        // Keeps the last type-1 payload with a non-empty update action string, so the plain texts
        // exchanged earlier are skipped.
        for (CommunicationEvent e : tutor.received) {
            ChatConversation c = e.getType() == 1 ? ChatConversation.fromJsonString(e.getPayload()) : null;
            if (c != null && !c.getUpdateActionString().isEmpty()) correction = c;
        }
        assertNotNull(correction);
        assertEquals("I goed went home", correction.getText());
        assertEquals(2, correction.getUpdatedConversation().getSentence().getWords().get(0).getCorrection().getInCorrect().getStartIndex());

        // the tutor turns the learner's microphone on; the learner records and sends
        tutor.send(session.getSessionId(), 8, null);
        // The ivMic clicks, the permission granted by "allow" and the one-second wait drive the
        // recording under the ShadowMicrophone shadow set in @Config.
        runner.then(List.of("wait 500", "click ivMic", "allow", "click ivMic", "wait 1000", "click ivMic", "wait 3000"));
        ChatConversation audio = null;
        // Only type-4 events are read here; the last one wins.
        for (CommunicationEvent e : tutor.received) {
            if (e.getType() == 4) audio = ChatConversation.fromJsonString(e.getPayload());
        }
        assertNotNull(audio);
        assertEquals(2, audio.getType());
        // Checks the file under the s3.local.dir property, local-bucket/media, and the message's
        // resource path. A missing file also has length 0, so this checks both presence and
        // content.
        File stored = new File(System.getProperty("s3.local.dir"), "local-bucket/media/" + audio.getMediaResourcePath());
        assertTrue(stored.length() > 0);
    }
}
