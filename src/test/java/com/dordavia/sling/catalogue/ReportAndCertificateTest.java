/*
 * Checks what a finished course shows the seed learner: its completion banner and score, the
 * detailed report, and a certificate that can be saved to the public downloads folder. It also
 * checks the error toast when that folder is gone, and then an unfinished certified course whose
 * certificate stays blocked. The steps run on one app through AppRunner, and each check reads the
 * screen the last steps left on top. Saving a second time fails only because the folder was
 * removed just before it.
 */
package com.dordavia.sling.catalogue;

import android.app.Activity;
import android.os.Environment;
import android.widget.TextView;

import com.dordavia.sling.AppRunner;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.server.SlingServer;
import com.dordavia.sling.ui.ScrCertificate;
import com.dordavia.sling.ui.ScrHome;
import com.dordavia.sling.ui.ScrUserReportFeedback;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.util.ArrayList;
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
public class ReportAndCertificateTest {

    @BeforeClass
    public static void platformCrashHandler() {
        AppRunner.platformCrashHandler();
    }

    @Test
    public void aFinishedCourseShowsItsReportWithoutTheTestAndACertificateThatIsSaved() throws Exception {
        SlingServer.start();
        AppRunner runner = new AppRunner();
        // courses.json: the seed learner finished every topic of 101; the sessions scored 8, 7 (the test), 9 and 6
        List<String> steps = new ArrayList<>(Course.HOME);
        steps.addAll(List.of("click \"Everyday conversations\"", "wait 3000"));
        Activity top = runner.run(steps);
        assertTrue(top instanceof ScrHome);
        assertNotNull(text(top, "Course completed"));
        // The score leaves the test out: (8 + 9 + 6) / 3 = 7.67 shows as 7.7, where counting the
        // test's 7 as well would give 7.5.
        assertEquals("7.7 /10", text(top, "7.7 /10").getText().toString());

        // the report lists the learning sessions by topic, not the test
        top = runner.then(List.of("click \"Detailed test report\"", "wait 1500"));
        assertTrue(top instanceof ScrUserReportFeedback);
        assertNotNull(text(top, "Proficient"));
        assertNotNull(text(top, "Talking about the weather"));
        // The session that scored 6 shows its score with one decimal.
        assertNotNull(text(top, "6.0/10"));
        assertNull(text(top, "Greetings test"));

        // the certificate, with no blocker over it, is saved to the downloads
        top = runner.then(List.of("back", "wait 500", "click llCertificateContainerHeader", "wait 1500"));
        assertTrue(top instanceof ScrCertificate);
        assertFalse(top.findViewById(R.id.ivCertificateBlocker).isShown());
        assertNotNull(text(top, "Meena Das"));
        assertNotNull(text(top, "7.7 /10"));
        runner.then(List.of("click \"Save\"", "wait 2000"));
        assertEquals("Certificate downloaded", toast());
        // The saved image is named from the learner's id and the course title.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "learner_meena-Everyday conversations.png");
        // A length above zero proves the file exists and holds data, since a missing file has
        // length 0.
        assertTrue(saved.length() > 0);
        // with no downloads folder to write to, nothing is saved and the toast tells so
        assertTrue(saved.delete() && saved.getParentFile().delete());
        runner.then(List.of("click \"Save\"", "wait 2000"));
        assertEquals("An error occurred.", toast());

        // a certified course not finished yet: its certificate stays under the blocker, with no score
        top = runner.then(List.of("back", "wait 500", "back", "wait 500", "click \"Exam preparation\"", "wait 1000",
                "click \"IELTS speaking\"", "wait 3000", "click \"Certificate\"", "wait 1500"));
        assertTrue(top instanceof ScrCertificate);
        assertTrue(top.findViewById(R.id.ivCertificateBlocker).isShown());
        assertNotNull(text(top, "Finish every topic of the course to get your certificate."));
        assertNotNull(text(top, "IELTS speaking"));
        // An unfinished course has no score to show, so the score view holds no text.
        assertEquals("", ((TextView) top.findViewById(R.id.tvCertificateScore)).getText().toString());
    }
}
