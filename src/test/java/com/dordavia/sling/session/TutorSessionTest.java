package com.dordavia.sling.session;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.RatingBar;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.dordavia.sling.AppRunner;
import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.ChatConversationAction;
import com.dordavia.sling.model.Session;
import com.dordavia.sling.model.Trend;
import com.dordavia.sling.server.SlingServer;
import com.dordavia.sling.ui.ProductFragment;
import com.dordavia.sling.ui.ScrChatConversation;
import com.dordavia.sling.ui.ScrHome;
import com.dordavia.sling.ui.ScrRating;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TutorSessionTest {

    @Test
    public void learnerHoldsASessionFromRequestToRatingAndFindsItAmongPastSessions() throws Exception {
        SlingServer.start();
        // the device plays its tones (timer alert, request tone) as half-second clips
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // as on a device, the platform installs the app's providers; this one tells the app it is in the foreground
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        AppRunner runner = new AppRunner();
        Peer tutor = new Peer("tutor_asha", "learner_meena");
        runner.run(List.of("wait 2000", "type etMobileNo 9000000003", "click btnGetOtp", "wait 3000",
                "type etVerificationCode $OTP", "click btnNext", "wait 4000", "open helpshift://app.example/home", "wait 3000",
                "click \"Everyday conversations\"", "wait 3000"));
        ScrHome home = (ScrHome) runner.then(List.of("wait 100"));
        ProductFragment product = (ProductFragment) home.getSupportFragmentManager().findFragmentById(R.id.flContainer);
        Trend live = null;
        for (Trend t : CatalogueController.getInstance().getTrendList(101)) if (!t.isBotTrend()) live = t;
        product.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("trend", live).putExtra("isBotTrend", false));
        runner.then(List.of("wait 1000", "wait 4000"));
        ChatConversationAction request = tutor.action(1);
        Session session = Session.fromJson(request.getStringExtra());
        session.setActive(true);
        tutor.send(session.getSessionId(), 2, Session.toJson(session));
        Activity top = runner.then(List.of("wait 2000", "type etChatMessage Hello Asha", "click ivSend", "wait 500"));
        assertTrue(top instanceof ScrChatConversation);
        assertEquals(List.of("Hello Asha"), tutor.texts());
        tutor.say(session.getSessionId(), 1, 2, "Hello Meena! How was your day?");
        tutor.send(session.getSessionId(), 27, null);
        tutor.say(session.getSessionId(), 6, 2, "Nice greetings.\nTry the past tense.");
        runner.then(List.of("wait 1000"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(27));
        runner.then(List.of("wait 1000", "click btnYes", "wait 3000"));
        tutor.send(session.getSessionId(), 3, Session.toJson(session));
        top = runner.then(List.of("wait 3000"));
        assertTrue(top instanceof ScrRating);
        ((RatingBar) top.findViewById(R.id.rating_bar)).setRating(4);
        runner.then(List.of("click btnSubmit", "wait 2000", "back", "wait 1000", "click navLiveSessions", "wait 2000",
                "click \"Asha\"", "wait 2000"));
    }
}
