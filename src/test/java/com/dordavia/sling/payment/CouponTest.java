/*
 * Buys a course plan with the coupon method and checks the success summary. It then checks that
 * the course's topics are no longer locked. The whole purchase is one step list passed to run, and
 * only the return home goes through then. The coupon is typed in upper case while the comment
 * gives it in lower case, and the test still expects success.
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CouponTest {

    @BeforeClass
    public static void platformCrashHandler() {
        AppRunner.platformCrashHandler();
    }

    @Test
    public void aCouponTheServerKnowsBuysTheCourseAndLiftsItsLocks() throws Exception {
        SlingServer.start();
        AppRunner runner = new AppRunner();
        // payments.json: the coupon work2024 is for the plan of "English at work"
        List<String> steps = new ArrayList<>(Shop.home("9000000003"));
        steps.addAll(List.of("click \"See all\"", "wait 1000", "click \"English at work\"", "wait 3000", "click btnBuy", "wait 2000",
                "click \"Coupon code\"", "wait 1000", "type etCouponCode WORK2024", "click btnPayNow", "wait 3000"));
        Activity top = runner.run(steps);
        // The payment summary appears on the plan screen itself, not in a new activity.
        assertTrue(top instanceof ScrMyPlan);
        assertNotNull(text(top, string(R.string.lbl_payment_success)));
        assertNotNull(text(top, "English at work"));

        // the plan the server gave opens the course's topics
        top = runner.then(List.of("back", "wait 3000"));
        // Back from the summary lands on the home screen, whose topic rows are then checked for
        // their lock icons.
        assertTrue(top instanceof ScrHome);
        assertFalse(locked(top, "Phone calls"));
        assertFalse(locked(top, "Practise a call with a tutor"));
    }
}

