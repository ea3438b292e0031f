/*
 * Walks a learner who has never paid through promo codes: first a code that no group has, tried
 * from the drawer, then the school's code from the walkthrough, then the same code through its
 * link. Each try is judged by the last toast, read against the app's own strings, and by the
 * stored GROUP_ID and the expert chat setting. The tries share one signed-in app and build on each
 * other. The wrong code must leave group -1 before the school code moves the learner to 7, and the
 * link's try is refused only because that code was already applied.
 */
package com.dordavia.sling.catalogue;

import android.app.Activity;
import android.widget.TextView;

import com.dordavia.sling.AppRunner;
import com.dordavia.sling.controller.UserSettingsController;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.server.SlingServer;
import com.dordavia.sling.ui.ScrCatalogue;
import com.dordavia.sling.ui.ScrPromoCode;
import com.dordavia.sling.util.SettingsManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.util.List;

import static com.dordavia.sling.catalogue.Course.text;
import static com.dordavia.sling.catalogue.Course.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PromoCodeTest {

    @BeforeClass
    public static void platformCrashHandler() {
        AppRunner.platformCrashHandler();
    }

    @Test
    public void aWrongCodeIsRefusedAndTheSchoolCodeMovesTheLearnerToTheSchoolsCatalogueOnce() throws Exception {
        SlingServer.start();
        AppRunner runner = new AppRunner();
        // the seed learner 9000000004 has never paid (payments.json); one who has can't apply a code
        runner.run(Course.home("9000000004"));
        // Class 8 belongs to the school's catalogue, so it must not show before any code is
        // applied.
        assertNull(text(runner.then(List.of("wait 100")), "Class 8"));

        // from the drawer: a code that no group has
        Activity top = runner.then(List.of("drawer", "click navOrganizationCode", "wait 1000", "type etInstitutionCode wrong1",
                "click btnNext", "wait 3000"));
        assertTrue(top instanceof ScrPromoCode);
        assertEquals(message(R.string.error_verifying_organization_code_incorrect), toast());
        // -1 is also the default handed to getInt, so this passes whether the key is unset or
        // stored as -1.
        assertEquals(-1, SettingsManager.getInstance().getInt("GROUP_ID", -1));
        assertFalse(UserSettingsController.getInstance().isExpertChatEnabled());

        // from the walkthrough's second page: the school's code (courses.json, group 7), in any case
        top = runner.then(List.of("back", "wait 500", "click \"Enter code\"", "wait 1000", "type etInstitutionCode SCHOOL7",
                "click btnNext", "wait 5000"));
        assertEquals(message(R.string.msg_organization_code_applied_successfully), toast());
        assertTrue(top instanceof ScrCatalogue);
        assertEquals(7, SettingsManager.getInstance().getInt("GROUP_ID", -1));
        assertTrue(UserSettingsController.getInstance().isExpertChatEnabled());
        // the catalogues, fetched again, bring the new one; the app tells of it once, and stays on it
        top = runner.then(List.of("click btnAction", "wait 3000"));
        // Pressing the action fetches the catalogues again, and GROUP_ID must still be 7 after
        // that fetch.
        assertNotNull(text(top, "Class 8"));
        assertEquals(7, SettingsManager.getInstance().getInt("GROUP_ID", -1));

        // the code's link fills it in; applied again, it is refused as applied
        top = runner.then(List.of("open helpshift://app.example/promo_code?payload=school7", "wait 1000"));
        // The link's payload is copied into the field as it is, in lower case, and is not applied
        // until btnNext.
        assertEquals("school7", ((TextView) top.findViewById(R.id.etInstitutionCode)).getText().toString());
        runner.then(List.of("click btnNext", "wait 3000"));
        assertEquals(message(R.string.msg_organization_code_already_applied), toast());
    }

    private static String message(int id) {
        // The text is resolved from the running application's resources, so the checks follow the
        // string resources rather than a copied text.
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
