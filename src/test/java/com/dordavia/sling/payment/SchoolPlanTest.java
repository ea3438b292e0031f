package com.dordavia.sling.payment;

import android.app.Activity;
import android.webkit.WebView;

import com.dordavia.sling.AppRunner;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.server.SlingServer;
import com.dordavia.sling.ui.ScrMyPlan;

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
import static com.dordavia.sling.payment.Shop.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SchoolPlanTest {

    @BeforeClass
    public static void platformCrashHandler() {
        AppRunner.platformCrashHandler();
    }

    @Test
    public void aSchoolLearnerIsRemindedOrLinkedToThePlansAndTheOperatorsConsentPageEndsUnpaid() throws Exception {
        SlingServer.start();
        AppRunner runner = new AppRunner();
        // the seed learner 9000000005 is in the school's group (catalogue subscription) and in Kuwait (payments.json)
        List<String> steps = new ArrayList<>(Shop.home("9000000005"));
        steps.addAll(List.of("click \"Reading aloud\"", "wait 3000", "click \"Reading test\"", "wait 1000"));
        Activity top = runner.run(steps);
        // a locked lesson brings the reminder, whose button opens the school's plans
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        top = runner.then(List.of("click btnUpgrade", "wait 2000"));
        assertTrue(top instanceof ScrMyPlan);
        assertNotNull(text(top, "All school courses for 3 months"));
        assertNotNull(text(top, "All school courses, renewed every month"));

        // the payment link opens them too; the plan chosen by default goes on to the methods offered in Kuwait
        top = runner.then(List.of("back", "wait 500", "back", "wait 500", "open helpshift://app.example/catalogue_payment", "wait 2000",
                "click btnContinue", "wait 1000"));
        assertTrue(top instanceof ScrMyPlan);
        assertNotNull(text(top, "Ooredoo Kuwait"));
        assertNull(text(top, "Google Play"));

        // the operator's consent page opens for the order the server made; leaving it ends the payment unpaid
        top = runner.then(List.of("click \"Ooredoo Kuwait\"", "wait 500", "click btnPositive", "wait 2000"));
        WebView consent = top.findViewById(R.id.webviewConsentPage);
        assertTrue(shadowOf(consent).getLastLoadedUrl().matches("http://127.0.0.1:\\d+/payment/consent/CB\\d+"));
        top = runner.then(List.of("back", "wait 1000"));
        assertEquals(string(R.string.err_paytm_back_or_cancel), toast());
        assertNull(top.findViewById(R.id.webviewConsentPage));
        assertNotNull(text(top, "Ooredoo Kuwait"));

        // the school's coupon for this plan (payments.json) subscribes her to the catalogue
        top = runner.then(List.of("click \"Coupon code\"", "wait 1000", "type etCouponCode school01", "click btnPayNow", "wait 3000"));
        assertNotNull(text(top, string(R.string.lbl_payment_success)));
        assertNotNull(text(top, string(R.string.lbl_payment_summary_sling_premium)));
    }
}
