/*
 * Signs in through the shared script, flips the presence switch in the navigation drawer and reads
 * the stored status back with Learner.read, then checks that the switch on another screen shows
 * that status. The test starts the local server itself, and the @After method stops it even when
 * an assertion fails.
 */
package com.dordavia.sling.livechat;

import android.app.Activity;
import android.widget.CompoundButton;

import com.dordavia.sling.AppRunner;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.server.SlingServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PresenceTest {

    @After
    public void stop() {
        SlingServer.stop();
    }

    /** The drawer's switch sets the tutor away and back in the chat database; the drawer of the next screen shows the choice. */
    @Test
    public void tutorGoesAwayAndBack() throws Exception {
        SlingServer.start();
        AppRunner runner = new AppRunner();
        // The sign-in script must run to the end first, because the drawer steps below expect a
        // signed-in tutor.
        runner.run(Files.readAllLines(Paths.get("scripts/runner/signin.txt")));
        runner.then(Arrays.asList("drawer", "click swPresence"));
        // After one click the stored status is 2 and after the second it is 1. It is read back as
        // a Long, hence 2L.
        assertEquals(2L, Learner.read("tutor/tutor_asha/userPresenceStatus"));

        // The wait gives the new screen time to load before its own switch is looked up.
        Activity closedChats = runner.then(Arrays.asList("drawer", "click navClosedChats", "wait 1000"));
        CompoundButton presence = closedChats.findViewById(R.id.swPresence);
        assertFalse(presence.isChecked());
        runner.then(Arrays.asList("drawer", "click swPresence"));
        assertEquals(1L, Learner.read("tutor/tutor_asha/userPresenceStatus"));
        // The same view object is checked again after the second click, so the switch must update
        // in place on the open screen.
        assertTrue(presence.isChecked());
    }
}
