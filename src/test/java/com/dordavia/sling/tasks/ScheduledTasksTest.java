package com.dordavia.sling.tasks;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import com.dordavia.sling.AppRunner;
import com.dordavia.sling.controller.StartupTasks;
import com.dordavia.sling.server.SlingServer;
import com.dordavia.sling.ui.ScrBotChatConversation;
import com.dordavia.sling.util.SettingsManager;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.dordavia.sling.push.LearnerPushTest.calls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tasks the app gives the task scheduler (the GCM Network Manager stand-in) run when their time comes: the daily
 * network job, the day count of app use, the engagement reminder of a new learner and the reminder of the next topic.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScheduledTasksTest {

    @BeforeClass
    public static void platformCrashHandler() {
        AppRunner.platformCrashHandler();
    }

    @After
    public void stop() {
        SlingServer.stop();
    }

    private static List<String> titles() {
        List<String> titles = new ArrayList<>();
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(manager).getAllNotifications()) titles.add(shadowOf(n).getContentTitle().toString());
        return titles;
    }

    @Test
    public void dailyJobAppUseEngagementAndTopicRemindersRunWhenTheirTimeComes() throws Exception {
        SlingServer.start();
        AppRunner runner = new AppRunner();
        // the seed learner 9000000007 signed up today; she takes the first topic of "Articles", a one-bubble lesson
        runner.run(List.of("wait 2000", "type etMobileNo 9000000007", "click btnGetOtp", "wait 3000",
                "type etVerificationCode $OTP", "click btnNext", "wait 4000", "open helpshift://app.example/see_all?payload=12",
                "wait 2000", "click \"Articles\"", "wait 3000", "click \"A and an\"", "wait 4000", "back", "wait 1000", "back", "wait 500"));
        // the engagement reminder is set at each start of the app once the sign-up date is known (the host runs one
        // process, so its next start is this call of the start's tasks)
        StartupTasks.run();
        runner.then(List.of("wait 2000"));
        int catalogues = calls("learner_neha", "POST device/getcatalogues");
        int groupConfig = calls("learner_neha", "POST user/groupconfig");
        for (int day = 1; day <= 2; day++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1));
            runner.then(List.of("wait 2000"));
        }
        // each day: the payment configuration, plans, catalogues and group configuration fetched again, and the day
        // of app use counted (it began at 1 on the first start)
        assertEquals(catalogues + 2, calls("learner_neha", "POST device/getcatalogues"));
        assertEquals(groupConfig + 2, calls("learner_neha", "POST user/groupconfig"));
        assertEquals(3, SettingsManager.getInstance().getInt("APP_USAGE_ACTIVITY_DAY_COUNT", 0));
        // the engagement reminder of the sign-up day, and the reminder of the topic after the completed one
        assertTrue(titles().contains("Your next lesson is waiting for you."));
        Activity top = runner.then(List.of("notification \"First topic done! Take the next one: 'The'\"", "wait 3000"));
        assertTrue(top instanceof ScrBotChatConversation);
        assertEquals("The: this lesson comes with the next update.", ((ScrBotChatConversation) top).conversations.get(0).getText());
    }
}
