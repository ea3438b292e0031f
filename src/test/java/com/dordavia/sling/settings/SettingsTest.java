/*
 * Walks a signed-in tutor through the settings list in one session. It covers the chat font size,
 * the About and FAQ pages, the issue report mail, copying the user id by tapping the version
 * label, and the privacy link. Each page is reached by going back and reopening settings from the
 * drawer. assertPage checks the web view's last loaded asset URL, that the asset opens and has
 * content, and the page title. Intents sent outside the app are read through runner.outside()
 * after the steps that trigger them.
 */
package com.dordavia.sling.settings;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.dordavia.sling.AppRunner;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.server.SlingServer;
import com.dordavia.sling.ui.ScrSettings;
import com.dordavia.sling.util.SettingsManager;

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
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsTest {

    @BeforeClass
    public static void platformCrashHandler() {
        AppRunner.platformCrashHandler();
    }

    @Test
    public void tutorUsesEachSetting() throws Exception {
        SlingServer.start();
        AppRunner runner = new AppRunner();
        List<String> steps = new ArrayList<>(Files.readAllLines(new File("scripts/runner/signin.txt").toPath()));
        steps.addAll(List.of("drawer", "click navSettings", "wait 1000", "click rlFontSize", "click \"Large\""));
        runner.run(steps);
        // The null default makes the check fail if choosing Large stored nothing under
        // CHAT_BUBBLE_FONT_SIZE.
        assertEquals("19", SettingsManager.getInstance().getString("CHAT_BUBBLE_FONT_SIZE", null));

        // the pages open over the settings list; back leaves the settings screen
        Activity top = runner.then(List.of("back", "wait 1000", "drawer", "click navSettings", "wait 1000", "click rlAboutUs", "wait 500"));
        assertPage(top, "about_utter.html", R.string.lbl_about_us);
        top = runner.then(List.of("back", "wait 1000", "drawer", "click navSettings", "wait 1000", "click rlFaq", "wait 500"));
        assertPage(top, "sling_faq_students.html", R.string.lbl_faq);

        top = runner.then(List.of("back", "wait 1000", "drawer", "click navSettings", "wait 1000", "click rlReportIssue", "wait 500"));
        // The report mail is wrapped like the feedback mail, but its inner action is
        // SEND_MULTIPLE. assertArrayEquals compares by position, so the developer address must
        // come before the tutor address.
        Intent mail = runner.outside().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertArrayEquals(new String[]{top.getString(R.string.dev_email_id), top.getString(R.string.tutor_email_id)},
                mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The subject is a format string filled with the signed-in user id.
        assertEquals(top.getString(R.string.send_logs_mail_subject, "tutor_asha"), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        ArrayList<Uri> logs = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertFalse(logs.isEmpty());
        // read returns -1 on an empty stream, so reading one byte through the content resolver
        // proves the first attached log is readable and not empty.
        try (java.io.InputStream log = top.getContentResolver().openInputStream(logs.get(0))) {
            assertTrue(log.read() >= 0);
        }

        // seven taps on the version copy the user id; six don't
        top = runner.then(Collections.nCopies(6, "click tvVersion"));
        // The clipboard must hold no clip after six taps, and the seventh tap supplies it.
        ClipboardManager clipboard = (ClipboardManager) top.getSystemService(Context.CLIPBOARD_SERVICE);
        assertFalse(clipboard.hasPrimaryClip());
        top = runner.then(List.of("click tvVersion"));
        assertEquals("tutor_asha", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // a browser is installed; the privacy link opens the terms in it
        String terms = top.getString(R.string.utter_tos_url);
        // A ResolveInfo is registered on the shadow package manager for a VIEW intent on the terms
        // URL, so that intent has an activity to resolve to.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(top.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(terms)), browser);
        // The first ClickableSpan in the privacy text is clicked directly rather than through the
        // view.
        TextView privacy = top.findViewById(R.id.tvPrivacyPolicy);
        ((Spanned) privacy.getText()).getSpans(0, privacy.length(), ClickableSpan.class)[0].onClick(privacy);
        // In paused looper mode, posted work runs only when the looper advances, so this short
        // wait lets the click's work finish before runner.outside() is read.
        runner.then(List.of("wait 200"));
        assertEquals(Intent.ACTION_VIEW, runner.outside().getAction());
        assertEquals(terms, runner.outside().getDataString());
    }

    /**
     * Pages are shown inside ScrSettings, so the test checks that activity's web view and title
     * instead of looking for a new screen.
     */
    private static void assertPage(Activity top, String asset, int title) throws Exception {
        assertTrue(top instanceof ScrSettings);
        assertEquals("file:///android_asset/" + asset, shadowOf((WebView) top.findViewById(R.id.wvContainer)).getLastLoadedUrl());
        // Opening the asset and reading a byte shows the file is packaged and non-empty, not just
        // that its URL was requested.
        try (java.io.InputStream page = top.getAssets().open(asset)) {
            assertTrue(page.read() >= 0);
        }
        assertEquals(top.getString(title), ((TextView) top.findViewById(R.id.tvTitle)).getText().toString());
    }
}
