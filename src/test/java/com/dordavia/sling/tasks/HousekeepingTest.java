package com.dordavia.sling.tasks;

import android.app.AlarmManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.dordavia.sling.AppRunner;
import com.dordavia.sling.database.ProductManager2;
import com.dordavia.sling.receiver.OnBootReceiver;
import com.dordavia.sling.server.SlingServer;
import com.dordavia.sling.service.SubscriptionExpiryService;
import com.dordavia.sling.util.StoragePaths;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import static com.dordavia.sling.push.LearnerPushTest.calls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Background work of a signed-in learner: the connectivity log of network changes, the crash log, the daily alarm's
 * clean-up of old logs, the start at boot, and the plans fetched again when a subscription ends.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HousekeepingTest {

    @BeforeClass
    public static void platformCrashHandler() {
        AppRunner.platformCrashHandler();
    }

    @After
    public void stop() {
        SlingServer.stop();
    }

    private static String read(String dir) throws Exception {
        StringBuilder text = new StringBuilder();
        for (File file : new File(dir).listFiles()) text.append(Files.readString(file.toPath()));
        return text.toString();
    }

    /** The network goes, or comes back, as the system tells the app. */
    private static void network(boolean connected) {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void networkChangesAndCrashesAreLoggedOldLogsClearedAndAnEndedSubscriptionFetchedAgain() throws Exception {
        SlingServer.start();
        AppRunner runner = new AppRunner();
        // the seed learner 9000000006 has a monthly plan that renews (stubs/server-data/payments.json)
        runner.run(List.of("wait 2000", "type etMobileNo 9000000006", "click btnGetOtp", "wait 3000",
                "type etVerificationCode $OTP", "click btnNext", "wait 4000", "open helpshift://app.example/home", "wait 3000"));

        // a lost connection shows in the next connectivity summary of the network log
        network(false);
        runner.then(List.of("wait 500"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        runner.then(List.of("wait 500"));
        assertTrue(read(StoragePaths.getNetworkLogsDir()).contains("Disconnected Count : 1"));
        network(true);

        // a crash is written to the crash log with the device's description
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("crash for the log");
        });
        crashing.start();
        crashing.join();
        String crashLog = read(StoragePaths.getCrashLogsDir());
        assertTrue(crashLog.contains("java.lang.IllegalStateException: crash for the log"));
        assertTrue(crashLog.contains("Android Version"));

        // the daily alarm: the buffered log is written out, and logs older than a week deleted
        File old = new File(StoragePaths.getLogsDir(), "Log_01_01_20.txt");
        Files.writeString(old.toPath(), "old");
        old.setLastModified(System.currentTimeMillis() - Duration.ofDays(8).toMillis());
        ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        runner.then(List.of("wait 1000"));
        assertFalse(old.exists());
        assertEquals(1, new File(StoragePaths.getLogsDir()).list().length);

        // the app starts at boot
        List<ResolveInfo> atBoot = RuntimeEnvironment.getApplication().getPackageManager()
                .queryBroadcastReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED), 0);
        assertEquals(OnBootReceiver.class.getName(), atBoot.get(0).activityInfo.name);

        // when the subscription ends, the scheduler runs the expiry task, which fetches the plans again (as does each
        // daily network job that came due in that time)
        long end = ProductManager2.getInstance().getAllSubscriptions().get(0).getSubscriptionExipryTs();
        int plans = calls("learner_dev", "GET subscriptions/*/plans/*");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(end - System.currentTimeMillis()).plusMinutes(1));
        int fetching = 0;
        boolean expiry = false;
        for (Intent task : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            String tag = task.getStringExtra("tag");
            expiry |= task.getComponent().getClassName().equals(SubscriptionExpiryService.class.getName())
                    && tag.equals("TASK_SUBSCRIPTION_EXPIRY_learner_dev_31");
            if (tag.equals("TASK_DAILY_NETWORK_JOB") || tag.startsWith("TASK_SUBSCRIPTION_EXPIRY")) fetching++;
        }
        assertTrue(expiry);
        runner.then(List.of("wait 3000"));
        assertEquals(plans + fetching, calls("learner_dev", "GET subscriptions/*/plans/*"));
    }
}
