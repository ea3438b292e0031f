/*
 * Signs in a seed learner whose plan has no live session left by swapping the number step of
 * TutorSessionTest.LESSON. It then checks that nothing started: the app is on ScrHome, and no
 * dialog shows. It also checks that the Peer got no code-1 request, and that ChatController has no
 * session and is not suspended.
 */
package com.dordavia.sling.session;

import android.app.Activity;
import android.app.Dialog;

import com.dordavia.sling.AppRunner;
import com.dordavia.sling.controller.ChatController;
import com.dordavia.sling.server.SlingServer;
import com.dordavia.sling.ui.ScrHome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A learner whose plan has no live session left is refused (HTTP 403): no session starts and the search ends. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LiveSessionQuotaTest {

    @Test
    public void learnerWithNoLiveSessionLeftIsRefused() throws Exception {
        SlingServer.start();
        AppRunner runner = new AppRunner();
        // Registered before the run, so any request the app dispatched would be recorded.
        Peer tutor = new Peer("tutor_asha", "learner_ria");
        // the seed learner 9000000004 has used both live sessions of the plan (stubs/server-data/live-sessions.json)
        List<String> steps = new ArrayList<>(TutorSessionTest.LESSON);
        // Index 1 of LESSON is the step that types the mobile number.
        steps.set(1, "type etMobileNo 9000000004");
        Activity top = runner.run(steps);
        top = runner.then(List.of("wait 4000"));
        assertTrue(top instanceof ScrHome);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Passes when no dialog was ever made or the latest one is hidden.
        assertFalse(dialog != null && dialog.isShowing());
        // A null here means no session request reached the transport.
        assertNull(tutor.action(1));
        assertNull(ChatController.getInstance().getSession());
        assertFalse(ChatController.getInstance().getSuspended());
    }
}
