/*
 * Signs in a seed learner and hands the app's messaging service pushes built by
 * TutorPushTest.push. Their effects are checked through the server's per-user activity page and
 * the notification manager. calls returns how many times a user requested an endpoint. The test
 * therefore records those counts before the pushes and expects each to grow by exactly one. The
 * bot session push is sent only after a course was opened, so that the topic it names is already
 * known.
 */
package com.dordavia.sling.push;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;

import com.dordavia.sling.AppRunner;
import com.dordavia.sling.server.SlingServer;
import com.dordavia.sling.ui.ScrBotChatConversation;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.dordavia.sling.push.TutorPushTest.push;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pushes to a learner's phone: the catalogue, payment configuration and subscription changes make the app fetch them
 * again; a bot session push shows a notification that opens its topic.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LearnerPushTest {

    /** The seed learner 9000000003 signs in and opens the learner home by its link. */
    public static final List<String> HOME = List.of("wait 2000", "type etMobileNo 9000000003", "click btnGetOtp", "wait 3000",
            "type etVerificationCode $OTP", "click btnNext", "wait 4000", "open helpshift://app.example/home", "wait 3000");

    @BeforeClass
    public static void platformCrashHandler() {
        AppRunner.platformCrashHandler();
    }

    @After
    public void stop() {
        SlingServer.stop();
    }

    /** How often the replacement server answered the user's requests to the endpoint (the activity page it keeps). */
    public static int calls(String userName, String endpoint) throws IOException {
        // SlingServer.start is called for its return value, which forms the port. The user name
        // goes into the report path Base64-encoded.
        URL page = new URL("http://127.0.0.1:" + SlingServer.start() + "/report/" + Base64.getEncoder().encodeToString(userName.getBytes()));
        Matcher count = Pattern.compile("<td>" + Pattern.quote(endpoint) + "</td><td>(\\d+)</td>")
                .matcher(new String(page.openStream().readAllBytes(), StandardCharsets.UTF_8));
        // No matching row means zero, for example for an endpoint the user has never requested.
        return count.find() ? Integer.parseInt(count.group(1)) : 0;
    }

    @Test
    public void catalogueAndSubscriptionPushesFetchThemAgainAndABotSessionPushOpensItsTopic() throws Exception {
        SlingServer.start();
        AppRunner runner = new AppRunner();
        runner.run(HOME);
        // Counts are taken after sign-in, so requests made at start-up don't upset the +1 checks
        // below.
        int catalogues = calls("learner_meena", "POST device/getcatalogues");
        int paymentConfig = calls("learner_meena", "POST device/paymentConfig");
        int plans = calls("learner_meena", "GET subscriptions/*/plans/*");
        int history = calls("learner_meena", "POST device/getpaymenthistory");
        push("TOPIC_UPDATE_CATALOGUE", "");
        push("TOPIC_UPDATE_PAYMENT_CONFIG", "");
        // Only this push carries a value; the catalogue and configuration pushes send an empty
        // one.
        push("SUBSCRIPTION_PLAN_ACTIVATED", "42");
        // One wait covers all three pushes, so every fetch they cause must finish within it.
        runner.then(List.of("wait 3000"));
        assertEquals(catalogues + 1, calls("learner_meena", "POST device/getcatalogues"));
        assertEquals(paymentConfig + 1, calls("learner_meena", "POST device/paymentConfig"));
        assertEquals(plans + 1, calls("learner_meena", "GET subscriptions/*/plans/*"));
        // Each count must grow by exactly one, so a repeated fetch fails the test just as a
        // missing one does.
        assertEquals(history + 1, calls("learner_meena", "POST device/getpaymenthistory"));

        // the topics of a course are known once it was opened; the push names one of them
        runner.then(List.of("click \"Everyday conversations\"", "wait 3000", "back", "wait 500"));
        push("BOT_SESSION", "{\"trendId\":10101,\"title\":\"Time to practise\",\"message\":\"Saying hello is waiting for you\","
                + "\"color\":\"#1E88E5\"}");
        runner.then(List.of("wait 500"));
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The first notification in the list is taken, so the checks expect the bot push's
        // notification to be that one.
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Time to practise", shadowOf(shown).getContentTitle().toString());
        assertEquals("Saying hello is waiting for you", shadowOf(shown).getContentText().toString());
        // The notification step taps the shown notification, and the wait lets the topic load its
        // conversation.
        Activity top = runner.then(List.of("notification", "wait 4000"));
        assertTrue(top instanceof ScrBotChatConversation);
        // The first entry of the activity's conversations list must be the topic's opening
        // message.
        assertEquals("Hello! Today we practise saying hello.", ((ScrBotChatConversation) top).conversations.get(0).getText());
    }
}
