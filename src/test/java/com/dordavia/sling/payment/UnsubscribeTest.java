/*
 * Takes a seed learner on a monthly renewing plan through the payment link and the payment
 * history, then cancels the renewal. For this subscriber the link opens the catalogue, not a plan
 * screen. The renewal line read before cancelling is reused afterward. Its wording must change
 * from Renews to Expires while the date stays the same.
 */
package com.dordavia.sling.payment;

import android.app.Activity;
import android.widget.TextView;

import com.dordavia.sling.AppRunner;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.server.SlingServer;
import com.dordavia.sling.ui.ScrCatalogue;
import com.dordavia.sling.ui.ScrPayment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static com.dordavia.sling.payment.Shop.string;
import static com.dordavia.sling.payment.Shop.text;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class UnsubscribeTest {

    @BeforeClass
    public static void platformCrashHandler() {
        AppRunner.platformCrashHandler();
    }

    @Test
    public void aSubscriberStopsTheRenewalAtTheBillingServerAndTheLinkToBuyIsNotForHim() throws Exception {
        SlingServer.start();
        AppRunner runner = new AppRunner();
        // the seed learner 9000000006 has the school's monthly plan, renewed each month (payments.json)
        List<String> steps = new ArrayList<>(Shop.home("9000000006"));
        // The payment link sends a subscriber elsewhere, and the next assertion pins that to the
        // catalogue screen.
        steps.addAll(List.of("open helpshift://app.example/catalogue_payment", "wait 1000"));
        Activity top = runner.run(steps);
        assertTrue(top instanceof ScrCatalogue);

        top = runner.then(List.of("drawer", "click navPaymentHistory", "wait 3000"));
        assertTrue(top instanceof ScrPayment);
        String renews = ((TextView) top.findViewById(R.id.tvCatalogueSubscriptionDate)).getText().toString();
        // The line's text is passed as the assertion message, so a failure shows what was actually
        // on screen.
        assertTrue(renews, renews.startsWith("Renews on "));
        // btnPositive confirms the cancellation dialog, and the wait covers the server call that
        // stops the renewal.
        top = runner.then(List.of("click rlSubscriptionCancellation", "wait 500", "click btnPositive", "wait 2000"));
        // The success message is in a dialog, so it is searched in the latest dialog's window, not
        // the activity.
        assertNotNull(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), string(R.string.msg_subscription_success)));
        assertNotNull(text(top, renews.replace("Renews", "Expires")));
        // With the renewal stopped, the cancel entry no longer shows.
        assertNull(text(top, "Cancel subscription"));
    }
}
