/*
 * Drives the app under Robolectric against the local replacement server. The seed learner signs
 * in, opens four courses so each has progress, and comes back to the catalogue to find the "Your
 * courses" row. From there "See all" lists the unfinished courses, whose order is read from where
 * they sit on screen, and one of them opens again at its own home. AppRunner's run plays the first
 * steps, then keeps playing on the same app, and each call returns the screen left on top.
 */
package com.dordavia.sling.catalogue;

import android.app.Activity;

import com.dordavia.sling.AppRunner;
import com.dordavia.sling.server.SlingServer;
import com.dordavia.sling.ui.ScrActiveCourses;
import com.dordavia.sling.ui.ScrCatalogue;
import com.dordavia.sling.ui.ScrHome;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.List;

import static com.dordavia.sling.catalogue.Course.text;
import static com.dordavia.sling.catalogue.Course.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ActiveCoursesTest {

    @BeforeClass
    public static void platformCrashHandler() {
        AppRunner.platformCrashHandler();
    }

    @Test
    public void coursesOpenedWithProgressAreListedUnfinishedAndOpenAgainFromTheList() throws Exception {
        SlingServer.start();
        AppRunner runner = new AppRunner();
        // the seed learner's progress (courses.json): 101 finished, one topic done in 102, 103 and 105
        List<String> steps = new ArrayList<>(Course.HOME);
        // Articles is opened last and never left with back, so it is the newest course; the home
        // link then returns to the catalogue.
        steps.addAll(List.of("click \"Everyday conversations\"", "wait 3000", "back", "wait 500",
                "click \"English at work\"", "wait 3000", "back", "wait 500",
                "open helpshift://app.example/see_all?payload=12", "wait 1000",
                "click \"Tenses\"", "wait 3000", "back", "wait 500", "click \"Articles\"", "wait 3000",
                "open helpshift://app.example/home", "wait 3000"));
        Activity top = runner.run(steps);
        assertTrue(top instanceof ScrCatalogue);
        assertNotNull(text(top, "Your courses"));

        // more courses than the row shows: all of them behind "See all", newest first; a finished one is not among them
        top = runner.then(List.of("click ivSeeAll", "wait 1000"));
        assertTrue(top instanceof ScrActiveCourses);
        // Newest first means Articles, then Tenses, then English at work, each higher on screen
        // than the next.
        assertTrue(above(top, "Articles", "Tenses") && above(top, "Tenses", "English at work"));
        // English at work has three topics with one done, which shows as 33%.
        assertNotNull(text(top, "33% complete"));
        assertNull(text(top, "Everyday conversations"));

        top = runner.then(List.of("click \"Tenses\"", "wait 3000"));
        assertTrue(top instanceof ScrHome);
        assertEquals("Tenses", title(top));
        // Tenses shows 50%, since its one done topic is half of its two.
        assertNotNull(text(top, "50% complete"));
    }

    /** True when the first text shows above the second. */
    private static boolean above(Activity screen, String first, String second) {
        int[] a = new int[2], b = new int[2];
        text(screen, first).getLocationOnScreen(a);
        text(screen, second).getLocationOnScreen(b);
        // Index 1 holds the y coordinate, so a smaller value is higher on screen; two texts on one
        // line give false.
        return a[1] < b[1];
    }
}
