/*
 * Opens the payment history from the drawer for a seed learner whose record holds one earlier
 * payment. It checks the listed order number and amount, then taps the order to see its summary.
 * The order number is formatted into the app's string resource before matching, so the test
 * follows that label's wording.
 */
package com.dordavia.sling.payment;

import android.app.Activity;

import com.dordavia.sling.AppRunner;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.server.SlingServer;
import com.dordavia.sling.ui.ScrPayment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.List;

import static com.dordavia.sling.payment.Shop.string;
import static com.dordavia.sling.payment.Shop.text;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PaymentHistoryTest {

    @BeforeClass
    public static void platformCrashHandler() {
        AppRunner.platformCrashHandler();
    }

    @Test
    public void theDrawerShowsTheLearnersPaymentsFromTheServerAndEachOnesSummary() throws Exception {
        SlingServer.start();
        AppRunner runner = new AppRunner();
        // the seed learner 9000000003 paid for "Everyday conversations" in 2019 (payments.json), a plan since run out
        List<String> steps = new ArrayList<>(Shop.home("9000000003"));
        steps.addAll(List.of("drawer", "click navPaymentHistory", "wait 3000"));
        Activity top = runner.run(steps);
        assertTrue(top instanceof ScrPayment);
        // string formats the resource with the order number, which gives the exact text the row is
        // expected to show.
        assertNotNull(text(top, string(R.string.payment_trasaction_order_no, "0012010101111551418400000")));
        assertNotNull(text(top, "₹399"));

        // Tapping the order number opens that payment's summary, which shows the plan, the method
        // and the transaction id.
        top = runner.then(List.of("click tvOrderNo", "wait 1000"));
        assertNotNull(text(top, string(R.string.lbl_payment_success)));
        assertNotNull(text(top, "Everyday conversations"));
        assertNotNull(text(top, "Paytm"));
        assertNotNull(text(top, "20190301111212800110168"));
    }
}
