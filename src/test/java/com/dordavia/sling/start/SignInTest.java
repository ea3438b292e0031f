/*
 * A suspended number is refused with a dialog. The number is then edited to one the server does
 * not know, and a wrong code is tried before the right one. The new user lands on ScrSettings in
 * strict profile-edit mode, with EditProfileFragment in its container. message reads a string
 * resource from the application, and dialogMessage reads the latest dialog's message text.
 * USER_LOGGED_IN must stay false until the correct code for the new number is entered.
 */
package com.dordavia.sling.start;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.dordavia.sling.AppRunner;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.server.SlingServer;
import com.dordavia.sling.ui.EditProfileFragment;
import com.dordavia.sling.ui.ScrLogin;
import com.dordavia.sling.ui.ScrSettings;
import com.dordavia.sling.util.SettingsManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SignInTest {

    @BeforeClass
    public static void platformCrashHandler() {
        AppRunner.platformCrashHandler();
    }

    @Test
    public void suspendedAccountIsRefusedAndANewNumberLandsOnTheStrictProfileEditAfterAWrongCode() throws Exception {
        SlingServer.start();
        AppRunner runner = new AppRunner();
        // the seed tutor 9000000002 is suspended (stubs/server-data/users.json)
        Activity top = runner.run(List.of("wait 2000", "type etMobileNo 9000000002", "click btnGetOtp", "wait 3000",
                "type etVerificationCode $OTP", "click btnNext", "wait 2000"));
        assertTrue(top instanceof ScrLogin);
        // The refusal keeps the user on the login screen and leaves the logged-in flag false.
        assertEquals(message(R.string.msg_account_suspended), dialogMessage());
        assertFalse(SettingsManager.getInstance().getBoolean("USER_LOGGED_IN", false));

        // another number, unknown to the server, typed after a space; the server's codes are digits, so "abcd" is wrong
        runner.then(List.of("back", "click ivEditMobileNumber", "wait 2000", "type etMobileNo  9000000099", "click btnGetOtp",
                "wait 3000", "type etVerificationCode abcd", "click btnNext", "wait 2000"));
        // A wrong code shows the mismatch dialog and still leaves the flag false.
        assertEquals(message(R.string.error_verification_code_not_matching), dialogMessage());
        assertFalse(SettingsManager.getInstance().getBoolean("USER_LOGGED_IN", false));

        // Back dismisses the error dialog, and the same screen then accepts the correct code.
        top = runner.then(List.of("back", "type etVerificationCode $OTP", "click btnNext", "wait 3000"));
        assertTrue(SettingsManager.getInstance().getBoolean("USER_LOGGED_IN", false));
        // editProfileStrict is read directly as a field of the ScrSettings instance.
        assertTrue(top instanceof ScrSettings && ((ScrSettings) top).editProfileStrict);
        assertTrue(((ScrSettings) top).getSupportFragmentManager().findFragmentById(R.id.flContainer) instanceof EditProfileFragment);
    }

    private static String message(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Returns null when no dialog was created or the latest one is no longer showing, so a
     * dismissed dialog cannot satisfy a later check.
     */
    private static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? ((TextView) d.findViewById(R.id.tvMessage)).getText().toString() : null;
    }
}
