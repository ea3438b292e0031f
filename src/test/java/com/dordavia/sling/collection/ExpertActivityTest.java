/*
 * Signs in, opens the expert activity entry from the drawer, and checks both the URL the web view
 * loaded and the page the local server returns for it.
 */
package com.dordavia.sling.collection;

import android.app.Activity;
import android.webkit.WebView;

import com.dordavia.sling.AppRunner;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.server.SlingServer;
import com.dordavia.sling.ui.ScrExpertActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's expert activity entry shows the dashboard page that the server builds from what the tutor did. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ExpertActivityTest {

    @Test
    public void drawerOpensTheTutorsDashboard() throws Exception {
        // start returns the port the server listens on, and the expected URL must contain it.
        int port = SlingServer.start();
        List<String> steps = CollectionsTest.signIn();
        steps.add("drawer");
        steps.add("click navExpertActivity");
        steps.add("wait 1000");
        Activity screen = new AppRunner().run(steps);
        assertTrue(screen instanceof ScrExpertActivity);

        // getLastLoadedUrl is the shadow's record of the last load call. The page itself is not
        // rendered in the test.
        String url = shadowOf((WebView) screen.findViewById(R.id.wvContainer)).getLastLoadedUrl();
        // A browser drops the line break that the app's base64 ends with.
        url = url.replaceAll("[\t\r\n]", "");
        // The expected path ends with the tutor id in standard padded Base64, built with
        // java.util.Base64 rather than written out.
        assertEquals("http://127.0.0.1:" + port + "/report/"
                + Base64.getEncoder().encodeToString("tutor_asha".getBytes(StandardCharsets.UTF_8)), url);
        String page;
        // The page is fetched over plain HTTP from the same URL, since the web view shadow never
        // loads it.
        try (InputStream in = new URL(url).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(page, page.contains("Activity of Asha"));
        // The table row for POST device/profile must show a whole count of at least 1. (?s) lets
        // .* cross line breaks, and page is the failure message.
        assertTrue(page, page.matches("(?s).*<td>POST device/profile</td><td>[1-9]\\d*</td>.*"));
    }
}
