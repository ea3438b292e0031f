/*
 * Signs in a seed learner who already owns a course plan and confirms that its tutor topic is
 * open. It then opens buying for that course and checks that the offer is a top-up of live
 * sessions, not a new plan. The top-up path is followed to its method list. It ends at the store's
 * unavailable-item toast, so no purchase completes.
 */
package com.dordavia.sling.payment;

import android.app.Activity;

import com.dordavia.sling.AppRunner;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.server.SlingServer;
import com.dordavia.sling.ui.ScrHome;
import com.dordavia.sling.ui.ScrMyPlan;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.List;

import static com.dordavia.sling.payment.Shop.locked;
import static com.dordavia.sling.payment.Shop.string;
import static com.dordavia.sling.payment.Shop.text;
import static com.dordavia.sling.payment.Shop.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TopUpTest {

    @BeforeClass
    public static void platformCrashHandler() {
        AppRunner.platformCrashHandler();
    }

    @Test
    public void aLearnerOnACoursePlanWithTutorTopicsIsOfferedLiveSessionTopUps() throws Exception {
        SlingServer.start();
        AppRunner runner = new AppRunner();
        // the seed learner 9000000008 has the plan of "Everyday conversations" (payments.json): its tutor topic is open
        List<String> steps = new ArrayList<>(Shop.home("9000000008"));
        steps.addAll(List.of("click \"See all\"", "wait 1000", "click \"Everyday conversations\"", "wait 3000"));
        Activity top = runner.run(steps);
        // Opening a course from the list keeps the home screen on top, now showing that course's
        // topics.
        assertTrue(top instanceof ScrHome);
        assertFalse(locked(top, "Talk about your day with a tutor"));

        // a dearer course plan exists, so buying is offered: for her, more sessions with a tutor
        top = runner.then(List.of("click btnBuy", "wait 2000"));
        assertTrue(top instanceof ScrMyPlan);
        assertNotNull(text(top, string(R.string.title_add_live_sessions)));
        // The option label is formatted with 5, the session count the offer is expected to name.
        assertNotNull(text(top, string(R.string.top_up_option_text, "5")));
        // btnTopUp opens the session purchase screen with its own list of payment methods.
        top = runner.then(List.of("click btnTopUp", "wait 1000"));
        assertNotNull(text(top, string(R.string.title_buy_sessions)));
        runner.then(List.of("click \"Google Play\"", "wait 2000"));
        // The store method fails here with the same unavailable-item toast as for a course plan.
        assertEquals(string(R.string.failure_item_unavailable), toast());
    }
}
