/*
 * Checks under Robolectric that a first start with a Play Store install referrer stores the
 * referrer in the settings and writes it, with a login entry, under the signed-in tutor's node of
 * the default Firebase database. It then checks that the next start shows the announcement, that
 * dismissing it leads to the inbox, and that a later start goes straight to the inbox. playStore
 * must run before the app starts, so that the referrer service can be bound during that first
 * start. storyline reads a database value synchronously by idling the paused main looper. The
 * local SlingServer started in the test is stopped after it, and the report-abuse activity is
 * built directly at the end.
 */
package com.dordavia.sling.tasks;

import android.app.Activity;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.dordavia.sling.AppRunner;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.server.SlingServer;
import com.dordavia.sling.ui.ReportAbuseFragment;
import com.dordavia.sling.ui.ReportAbuseScreenActivity;
import com.dordavia.sling.ui.ScrAnnouncement;
import com.dordavia.sling.ui.livechat.ScrLiveChats;
import com.dordavia.sling.util.SettingsManager;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The first start reads how the app was installed from the Play Store; the sign-in writes it, and the login, to the
 * storyline database. The next start shows the one-time announcement over the inbox.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AttributionAndAnnouncementTest {

    /**
     * The fake service returns this string, and both referrer assertions compare against it, so
     * the two stay in step.
     */
    private static final String REFERRER = "utm_source=newsletter&utm_medium=email&utm_campaign=spring";

    @BeforeClass
    public static void platformCrashHandler() {
        AppRunner.platformCrashHandler();
    }

    @After
    public void stop() {
        // Runs after every test, even one whose assertion failed, so the server started inside the
        // test is always stopped.
        SlingServer.stop();
    }

    /** The phone's Play Store (8.3.73 or later), whose referrer service answers how the app was installed. */
    private static void playStore() {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.versionCode = 80837300;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
        // The component is registered and given the bind action's intent filter, so that a bind
        // intent for that action resolves to it.
        ComponentName service = new ComponentName(store.packageName, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForService(service, new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        // Robolectric hands this in-process stub to any bindService call for the component, so no
        // real Play Store is needed.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(service, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle getInstallReferrer(Bundle request) {
                Bundle details = new Bundle();
                details.putString("install_referrer", REFERRER);
                // The click is dated 600 s back and the install start 540 s back, so the install
                // begins 60 s after the click; with now at 1,000,000 s they are 999,400 and
                // 999,460.
                details.putLong("referrer_click_timestamp_seconds", System.currentTimeMillis() / 1000 - 600);
                details.putLong("install_begin_timestamp_seconds", System.currentTimeMillis() / 1000 - 540);
                return details;
            }
        });
    }

    /** The value at the path of the storyline database (the default database) now. */
    private static Object storyline(String path) {
        // A one-element array lets the anonymous listener hand its result out, since a captured
        // local must be effectively final.
        Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // With the looper paused, the listener runs only when the main looper is idled; without
        // this the method returns null, as it also does after onCancelled.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return value[0];
    }

    @Test
    public void installReferrerAndLoginReachTheStorylineAndTheNextStartShowsTheAnnouncementOnce() throws Exception {
        playStore();
        SlingServer.start();
        // The sign-in script is the first start, during which the referrer is fetched and sent.
        new AppRunner().run(Files.readAllLines(new File("scripts/runner/signin.txt").toPath()));
        assertEquals(REFERRER, SettingsManager.getInstance().getString("GOOGLE_PLAY_REFERRAL_PAYLOAD", ""));
        assertEquals(REFERRER, storyline("production/USERS/tutor_asha/INSTALL REFERRER/GOOGLE PLAY"));
        assertTrue(String.valueOf(storyline("production/USERS/tutor_asha/STORY LINE")).contains("LOGIN"));

        // the next start: the announcement over the inbox, until it is dismissed
        AppRunner runner = new AppRunner();
        // A fresh runner over the same stored settings stands for the next start of the app.
        Activity top = runner.run(List.of("wait 2000"));
        assertTrue(top instanceof ScrAnnouncement);
        // then continues on the same runner, so the click goes to the announcement that is
        // showing.
        top = runner.then(List.of("click btnGotIt", "wait 500"));
        assertTrue(top instanceof ScrLiveChats);
        // A third start that lands on the inbox shows that the announcement is shown only once.
        assertTrue(new AppRunner().run(List.of("wait 2000")) instanceof ScrLiveChats);

        // nothing in the code starts the report-abuse screen; started by its intent, it shows its (empty) form
        ReportAbuseScreenActivity abuse = Robolectric.buildActivity(ReportAbuseScreenActivity.class).setup().get();
        assertTrue(abuse.getSupportFragmentManager().findFragmentById(R.id.flContainer) instanceof ReportAbuseFragment);
    }
}
