package com.dordavia.sling.settings;

import android.app.Activity;

import com.dordavia.sling.AppRunner;
import com.dordavia.sling.controller.UserSettingsController;
import com.dordavia.sling.server.SlingServer;
import com.dordavia.sling.ui.ScrSettings;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TranslationLanguageTest {

    @BeforeClass
    public static void platformCrashHandler() {
        AppRunner.platformCrashHandler();
    }

    @Test
    public void learnerGetsTheServersPrimaryLanguageAndChoosesAnother() throws Exception {
        SlingServer.start();
        // a learner (the default user type) gets the translation configuration at sign-in; the server's primary language
        // (stubs/server-data/translations.json) is the default choice
        AppRunner runner = new AppRunner();
        runner.run(List.of("wait 2000", "type etMobileNo 9000000003", "click btnGetOtp", "wait 3000",
                "type etVerificationCode $OTP", "click btnNext", "wait 4000"));
        assertEquals("es", UserSettingsController.getInstance().getTranslationLanguageCode2());

        // (this build hides the settings row; its listener stays, and opens the list)
        Activity top = runner.then(List.of("click navSettings", "wait 1000", "click rlNativeLanguage", "wait 500", "click \"French\""));
        assertTrue(top instanceof ScrSettings);
        assertEquals("fr", UserSettingsController.getInstance().getTranslationLanguageCode2());
    }
}
