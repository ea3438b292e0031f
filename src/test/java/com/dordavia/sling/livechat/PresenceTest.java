package com.dordavia.sling.livechat;

import android.widget.CompoundButton;

import com.dordavia.sling.AppRunner;
import com.dordavia.sling.communication.WebServiceResult;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.server.SlingServer;
import com.framework.core.events.EventManager;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PresenceTest {

    @After
    public void stop() {
        SlingServer.stop();
    }

    /** The drawer's switch sets the tutor away in the chat database at once, and on the server when the app next starts. */
    @Test
    public void tutorGoesAway() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out; // TEMP
        SlingServer.start();
        AppRunner runner = new AppRunner();
        runner.run(Files.readAllLines(Paths.get("scripts/runner/signin.txt")));
        runner.then(Collections.singletonList("click swPresence"));
        assertEquals(2L, Learner.read("tutor/tutor_asha/userPresenceStatus"));

        // the presence the server accepts, as it answers device/updatePresenceStatus
        List<Integer> accepted = new ArrayList<>();
        EventManager.getInstance().getChannel(3).register((event, result) -> {
            if (event == 9113) accepted.add(new JsonParser().parse((String) ((WebServiceResult) result).getBody()).getAsJsonObject().get("presenceStatus").getAsInt());
            return 3;
        }, 1000);
        CompoundButton presence = runner.run(Collections.singletonList("wait 4000")).findViewById(R.id.swPresence);
        assertEquals(Collections.singletonList(2), accepted);
        assertFalse(presence.isChecked());
    }
}
