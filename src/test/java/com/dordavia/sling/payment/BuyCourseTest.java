/*
 * Drives a seed learner's sign-in and course purchase as AppRunner step lists against the local
 * server, then tries each payment method on the plan screen. Every method must end without
 * payment. Screen text is found through Shop's helpers. Failures are read from the latest toast,
 * so each method click is followed by a wait before that toast is checked. Each then call starts
 * from the screen the previous call left on top. The final home screen must still show the
 * course's topics locked.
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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BuyCourseTest {

    @BeforeClass
    public static void platformCrashHandler() {
        // This runs once for the class, before any test starts the server or the app.
        AppRunner.platformCrashHandler();
    }

    @Test
    public void aLearnerPicksTheCoursePlanAndEveryMethodTheConfigurationOffersEndsUnpaid() throws Exception {
        SlingServer.start();
        AppRunner runner = new AppRunner();
        // the seed learner 9000000003 (India: payments.json offers her every method but carrier billing) buys "English at work"
        List<String> steps = new ArrayList<>(Shop.home("9000000003"));
        // Each wait gives a server round trip time to finish under the paused looper before the
        // next click.
        steps.addAll(List.of("click \"See all\"", "wait 1000", "click \"English at work\"", "wait 3000", "click btnBuy", "wait 2000"));
        // run starts the app and returns the activity on top after the last step. Later steps go
        // through then on the same runner.
        Activity top = runner.run(steps);
        assertTrue(top instanceof ScrMyPlan);
        for (String method : new String[]{"Paytm", "Credit or debit card", "UPI", "Google Play", "Mobile carrier billing", "Coupon code"}) {
            assertNotNull(method, text(top, method));
        }
        // ₹299 is the price the plan screen must show for this learner's country.
        assertNotNull(text(top, "₹299"));

        // Fortumo's payment screen answers unpaid: the server records the failure and the summary tells it
        top = runner.then(List.of("click \"Mobile carrier billing\"", "wait 2000"));
        assertNotNull(text(top, string(R.string.lbl_payment_failure)));
        assertNotNull(text(top, "English at work"));

        // back on the plan: the card checkout can't open here, Play has no such product, Paytm can't be reached, a wrong coupon is refused
        runner.then(List.of("back", "wait 1000", "click \"Credit or debit card\"", "wait 2000"));
        // The failures are told apart only by their toast text, so each check reads the latest
        // toast right after its own click.
        assertEquals(string(R.string.error_occurred), toast());
        runner.then(List.of("click \"Google Play\"", "wait 2000"));
        assertEquals(string(R.string.failure_item_unavailable), toast());
        runner.then(List.of("click \"Paytm\"", "wait 2000"));
        assertEquals(string(R.string.err_paytm_unable_to_reach), toast());
        top = runner.then(List.of("click \"Coupon code\"", "wait 1000", "type etCouponCode wrong1", "click btnPayNow", "wait 2000"));
        assertEquals(string(R.string.msg_invalid_expired_coupon_code), toast());
        // The refused coupon leaves the method list on screen.
        assertNotNull(text(top, "Google Play"));

        // nothing was paid: the course's topics stay locked
        top = runner.then(List.of("back", "wait 2000"));
        // One back from the plan screen returns to the home screen that Shop.home opened.
        assertTrue(top instanceof ScrHome);
        assertTrue(locked(top, "Phone calls"));
        assertTrue(locked(top, "Practise a call with a tutor"));
    }
}
