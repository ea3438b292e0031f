/*
 * Signs in a number the server doesn't know and checks that the profile editor opens in strict
 * mode. The update button stays disabled until both names are typed. Two bad user names are then
 * refused, one by length and one by the server. After that, valid entries move the app to
 * ScrLiveChats, and the saved profile is read back from the server. A fresh AppRunner then
 * restarts the app and checks that its stored profile is shown.
 */
package com.dordavia.sling.settings;

import android.app.Activity;
import android.widget.TextView;

import com.dordavia.sling.AppRunner;
import com.dordavia.sling.database.UserSession;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.server.SlingServer;
import com.dordavia.sling.ui.ScrSettings;
import com.dordavia.sling.ui.livechat.ScrLiveChats;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.google.gson.Gson;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EditProfileTest {

    /**
     * Runs once before any test of the class, so the handler is in place before the first
     * AppRunner starts.
     */
    @BeforeClass
    public static void platformCrashHandler() {
        AppRunner.platformCrashHandler();
    }

    @Test
    public void newTutorCompletesTheMandatoryProfileWhichTheServerKeepsAndTheAppShowsAfterARestart() throws Exception {
        SlingServer.start();
        AppRunner runner = new AppRunner();
        // a number the server doesn't know: the new user's profile is incomplete, so the editor opens in strict mode
        Activity top = runner.run(List.of("wait 2000", "type etMobileNo 9000000055", "click btnGetOtp", "wait 3000",
                "type etVerificationCode $OTP", "click btnNext", "wait 3000"));
        assertTrue(top instanceof ScrSettings && ((ScrSettings) top).editProfileStrict);
        // Disabled while both mandatory fields are empty.
        assertFalse(top.findViewById(R.id.btnUpdate).isEnabled());

        // both full name and user name are mandatory
        top = runner.then(List.of("type etFullName Nila Rao"));
        // The full name alone still leaves it disabled.
        assertFalse(top.findViewById(R.id.btnUpdate).isEnabled());
        // The four-character "nila" draws the length error.
        top = runner.then(List.of("type etUserName nila", "click btnUpdate", "wait 1000"));
        assertEquals(top.getString(R.string.error_invalid_username_length), error(top, R.id.tlUserName));
        // the learner's display name is taken: the server refuses it
        top = runner.then(List.of("type etUserName Meena", "click btnUpdate", "wait 2000"));
        assertTrue(top instanceof ScrSettings);
        assertEquals(top.getString(R.string.error_username_already_exists), error(top, R.id.tlUserName));

        top = runner.then(List.of("type etUserName nilarao", "type etEmail nila@example.com", "click btnUpdate", "wait 3000"));
        // Only an accepted update leaves ScrSettings for ScrLiveChats.
        assertTrue(top instanceof ScrLiveChats);
        // Uses the user name the app stored after sign-in, since the server assigned it.
        JsonObject stored = serverProfile(UserSession.getInstance().getUserName());
        assertEquals("Nila Rao", stored.get("userFullName").getAsString());
        assertEquals("nilarao", stored.get("displayName").getAsString());
        assertEquals("nila@example.com", stored.get("email").getAsString());
        // The ten digits typed come back with the 91 prefix.
        assertEquals("919000000055", stored.get("contactNo").getAsString());

        // the app starts again from its launcher with what it stored: the profile is complete, so the inbox opens
        // (under the one-time announcement, dismissed here)
        top = new AppRunner().run(List.of("wait 3000", "click btnGotIt", "wait 500"));
        assertTrue(top instanceof ScrLiveChats);
        assertEquals("Nila Rao", ((TextView) top.findViewById(R.id.tvProfDet1)).getText().toString());
        assertEquals("nilarao", ((TextView) top.findViewById(R.id.tvProfDet2)).getText().toString());
    }

    /**
     * Returns null when the layout has no error, so assertEquals can compare an absent error too.
     */
    private static String error(Activity top, int layoutId) {
        CharSequence error = ((TextInputLayout) top.findViewById(layoutId)).getError();
        return error == null ? null : error.toString();
    }

    /** The profile as the server answers it to device/profile. */
    static JsonObject serverProfile(String userName) throws Exception {
        // Posts with the user name both as the uid header and in the body.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + SlingServer.start() + "/device/profile").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("uid", userName);
        c.getOutputStream().write(("{\"userName\":\"" + userName + "\"}").getBytes(StandardCharsets.UTF_8));
        // getInputStream sends the request and reads the reply; a status of 400 or more makes it
        // throw instead of returning a body.
        try (InputStreamReader reader = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, JsonObject.class);
        }
    }
}
