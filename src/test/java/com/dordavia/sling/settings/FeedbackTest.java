/*
 * Signs a user in with the shared script, opens the drawer's feedback entry, and checks the intent
 * sent outside the app. It expects a chooser whose wrapped mail goes to the developer address, has
 * the feedback subject and carries at least one attached log. The steps are appended to the
 * sign-in script, so the script must end on a screen with a drawer.
 */
package com.dordavia.sling.settings;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.dordavia.sling.AppRunner;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.server.SlingServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FeedbackTest {

    /**
     * Runs once before the class's tests, ahead of the first AppRunner.
     */
    @BeforeClass
    public static void platformCrashHandler() {
        AppRunner.platformCrashHandler();
    }

    @Test
    public void drawersFeedbackOpensAMailToTheDevelopersWithTheLogs() throws Exception {
        SlingServer.start();
        AppRunner runner = new AppRunner();
        // The lines are copied into an ArrayList because Files.readAllLines does not promise a
        // list that accepts add.
        List<String> steps = new ArrayList<>(Files.readAllLines(new File("scripts/runner/signin.txt").toPath()));
        steps.add("drawer");
        steps.add("click llGiveFeedback");
        Activity top = runner.run(steps);
        assertEquals(Intent.ACTION_CHOOSER, runner.outside().getAction());
        // The chooser carries the mail in EXTRA_INTENT, so the recipients, subject and attachments
        // are read from this inner intent rather than from the chooser.
        Intent mail = runner.outside().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{top.getString(R.string.dev_email_id)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(top.getString(R.string.send_feedback_mail_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        ArrayList<Uri> logs = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Only non-emptiness is checked, not how many logs there are or what they contain.
        assertFalse(logs.isEmpty());
    }
}
