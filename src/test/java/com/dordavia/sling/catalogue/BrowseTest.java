package com.dordavia.sling.catalogue;

import android.app.Activity;
import android.view.View;

import com.dordavia.sling.AppRunner;
import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.database.TrendManager;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.server.SlingServer;
import com.dordavia.sling.ui.ProductFragment;
import com.dordavia.sling.ui.ScrCatalogue;
import com.dordavia.sling.ui.ScrHome;
import com.dordavia.sling.ui.ScrSeeAll;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.util.List;

import static com.dordavia.sling.catalogue.Course.row;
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
public class BrowseTest {

    @BeforeClass
    public static void platformCrashHandler() {
        AppRunner.platformCrashHandler();
    }

    @Test
    public void learnerBrowsesCataloguesAndCategoriesToAProductWhoseTopicsAreLockedByPlan() throws Exception {
        SlingServer.start();
        AppRunner runner = new AppRunner();
        // stubs/server-data/courses.json: group -1 has the catalogues 1 (two categories) and 2 (premium)
        Activity top = runner.run(Course.HOME);
        assertTrue(top instanceof ScrCatalogue);
        assertNotNull(text(top, "How it works"));
        assertNotNull(text(top, "Speaking"));

        // a premium catalogue opens with its own categories
        top = runner.then(List.of("click \"Exam preparation\"", "wait 1000"));
        assertTrue(top instanceof ScrSeeAll);
        assertEquals("Exam preparation", title(top));
        assertNotNull(text(top, "IELTS"));
        assertNull(text(top, "Speaking"));

        // a category's products, one of them not out yet
        top = runner.then(List.of("back", "wait 500", "click \"See all\"", "wait 1000"));
        assertEquals("Speaking", title(top));
        assertNotNull(text(top, "Coming soon"));

        // no plan: a bot topic follows its lock flag, a topic with a tutor stays locked
        top = runner.then(List.of("click \"English at work\"", "wait 3000"));
        assertTrue(top instanceof ScrHome);
        assertNotNull(text(top, "Meetings"));
        assertEquals(View.GONE, lock(top, "Opening a meeting"));
        assertEquals(View.VISIBLE, lock(top, "Phone calls"));
        assertEquals(View.VISIBLE, lock(top, "Practise a call with a tutor"));

        // topics lost on the device come back from the server when the list is pulled down
        TrendManager.getInstance().deleteAllTrends();
        ((ProductFragment) ((ScrHome) top).getSupportFragmentManager().findFragmentById(R.id.flContainer)).onRefresh();
        runner.then(List.of("wait 3000"));
        assertEquals(3, CatalogueController.getInstance().getTrendList(102).size());
        assertEquals(View.VISIBLE, lock(top, "Phone calls"));

        // the category link opens the category's list; a link to a category the learner hasn't is not followed
        top = runner.then(List.of("open helpshift://app.example/see_all?payload=12", "wait 1000"));
        assertEquals("Grammar", title(top));
        assertNotNull(text(top, "Articles"));
        assertTrue(runner.then(List.of("open helpshift://app.example/see_all?payload=31", "wait 500")) == top);
    }

    private static int lock(Activity screen, String topic) {
        return row(screen, topic, R.id.rlParent).findViewById(R.id.ivTopicLocked).getVisibility();
    }
}
