/*
 * Signs a tutor in with the shared script and out again from settings. It then reaches a learner's
 * home through AppRunner.learnerHome, opens a lesson with the home opened over it, and signs out
 * again. Both sign-outs must end on ScrSplash with the mobile number field shown. After the first
 * one, USER_LOGGED_IN must be cleared.
 */
package com.dordavia.sling.start;

import android.app.Activity;

import com.dordavia.sling.AppRunner;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.server.SlingServer;
import com.dordavia.sling.ui.ScrSplash;
import com.dordavia.sling.ui.livechat.ScrLiveChats;
import com.dordavia.sling.util.SettingsManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SignOutTest {

    @BeforeClass
    public static void platformCrashHandler() {
        AppRunner.platformCrashHandler();
    }

    @Test
    public void tutorAndLearnerSignOutFromSettings() throws Exception {
        SlingServer.start();
        AppRunner runner = new AppRunner();
        // the seed tutor 9000000001 has a complete profile
        Activity top = runner.run(Files.readAllLines(new File("scripts/runner/signin.txt").toPath()));
        assertTrue(top instanceof ScrLiveChats);
        assertTrue(SettingsManager.getInstance().getBoolean("USER_LOGGED_IN", false));

        top = runner.then(List.of("drawer", "click navSettings", "wait 1000", "click rlSignOut", "click btnPositive", "wait 2000"));
        assertTrue(top instanceof ScrSplash);
        // isShown needs the view and all its parents visible, so the number entry must actually be
        // displayed, not just present in the layout.
        assertTrue(top.findViewById(R.id.etMobileNo).isShown());
        assertFalse(SettingsManager.getInstance().getBoolean("USER_LOGGED_IN", false));

        // learner 9000000004 signs out with a lesson still open under the settings: it ends with the task, after
        // the user is gone
        runner.then(AppRunner.learnerHome("9000000004"));
        // The lesson is opened before the home link, so it is still under settings when the
        // sign-out runs.
        top = runner.then(List.of("scroll rvCatalogue", "wait 500", "click \"English at work\"", "wait 3000",
                "click \"Opening a meeting\"", "wait 3000", "open helpshift://app.example/home", "wait 3000",
                "drawer", "click navSettings", "wait 1000", "click rlSignOut", "click btnPositive", "wait 2000"));
        // Despite the open lesson, the sign-out must still land on the splash with number entry.
        assertTrue(top instanceof ScrSplash);
        assertTrue(top.findViewById(R.id.etMobileNo).isShown());
    }
}
