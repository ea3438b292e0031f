/*
 * Runs two app starts against the local server. The first start has no SIM, so the country comes
 * from the server's IP lookup, that country's configuration loads and +91 is shown; two backs then
 * exit. Before the second start, a SIM country is set and a mandatory upgrade is written to the
 * configuration database. The splash then shows +880 and an upgrade dialog whose button opens the
 * download page and finishes the splash.
 */
package com.dordavia.sling.start;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.dordavia.sling.AppRunner;
import com.dordavia.sling.communication.CommunicationController;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.server.SlingServer;
import com.dordavia.sling.ui.ScrSplash;
import com.dordavia.sling.util.SettingsManager;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {

    @BeforeClass
    public static void platformCrashHandler() {
        AppRunner.platformCrashHandler();
    }

    @Test
    public void splashDetectsTheCountryFetchesTheConfigurationAndEnforcesAMandatoryUpgrade() throws Exception {
        SlingServer.start();
        AppRunner runner = new AppRunner();
        Activity splash = runner.run(List.of("wait 3000"));
        assertTrue(splash instanceof ScrSplash);
        // no SIM: the country comes from the server's IP lookup, then that country's configuration
        assertEquals("IN", SettingsManager.getInstance().getString("IP_DETECTED_COUNTRY", ""));
        assertNotNull(CommunicationController.getInstance().getServerConfiguration());
        assertEquals("+91", ((TextView) splash.findViewById(R.id.tvCountryCode)).getText().toString());
        // a back shows the toast; a second one while it shows leaves the app
        assertFalse(runner.then(List.of("back")).isFinishing());
        assertTrue(runner.then(List.of("back")).isFinishing());

        // the next start: a SIM of another country, and the configuration database asks for a newer version
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("bd");
        // The upgrade node under 1/production/appUpgrade is updated with version code 2 and
        // isMandatory true before the second start, so the splash reads it on launch.
        FirebaseDatabase.getInstance("https://config-db.example/").getReference().child("1/production/appUpgrade")
                .updateChildren(Map.of("appVersionCode", 2, "isMandatory", true));
        splash = new AppRunner().run(List.of("wait 3000"));
        assertEquals("+880", ((TextView) splash.findViewById(R.id.tvCountryCode)).getText().toString());
        // getLatestDialog returns the most recently created dialog, so no other dialog may open
        // after the upgrade dialog.
        Dialog upgrade = ShadowDialog.getLatestDialog();
        assertTrue(upgrade.isShowing());
        assertEquals("A new version is available.", ((TextView) upgrade.findViewById(R.id.tvAppUpgradeMessage)).getText().toString());
        // its one button opens the download page and ends the app
        upgrade.findViewById(R.id.btnAppUpgradeAction).performClick();
        // The button's click starts a VIEW activity whose data string is the download page, and it
        // finishes the splash in the same step.
        assertEquals("https://play.google.com/store/apps/details?id=com.dordavia.sling.expert",
                shadowOf(splash).getNextStartedActivity().getDataString());
        assertTrue(splash.isFinishing());
    }
}
