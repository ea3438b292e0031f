/*
 * Checks how the inbox splits, orders, counts and filters learners' chats, and how back moves
 * between inbox screens. tabs reads the titles shown in every tab fragment and is also used by the
 * other live chat tests. unansweredTitle reads the first tab's label with its count. Five chats
 * are seeded through Learner: four in the live project and one in the archive project. They differ
 * in lmf, premium flag, app id and time.
 */
package com.dordavia.sling.livechat;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dordavia.sling.AppRunner;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.server.SlingServer;
import com.dordavia.sling.ui.livechat.ScrLiveChats;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LiveChatInboxTest {

    @After
    public void stop() {
        SlingServer.stop();
    }

    /** The titles each tab of the inbox lists, top down. */
    static List<List<String>> tabs(ScrLiveChats inbox) {
        // Returns one list per fragment, in the fragment manager's order. A hidden list counts as
        // empty, and only laid-out rows are read.
        List<List<String>> tabs = new ArrayList<>();
        for (Fragment tab : inbox.getSupportFragmentManager().getFragments()) {
            RecyclerView list = tab.getView().findViewById(R.id.rvChats);
            List<String> titles = new ArrayList<>();
            for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getChildCount(); i++) {
                titles.add(((TextView) list.getChildAt(i).findViewById(R.id.tvText)).getText().toString());
            }
            tabs.add(titles);
        }
        return tabs;
    }

    private static String unansweredTitle(ScrLiveChats inbox) {
        // Tab 0 uses a custom view, so its title is read from tvTabTitle inside it.
        TabLayout tabs = inbox.findViewById(R.id.tlChats);
        return ((TextView) tabs.getTabAt(0).getCustomView().findViewById(R.id.tvTabTitle)).getText().toString();
    }

    /**
     * Learners' chats in the inbox: unanswered and answered tabs with the unanswered count, the sort order, the premium
     * filter (its count is the list's), and the closed chats of the archive from the drawer.
     */
    @Test
    public void tutorSeesLearnersChats() throws Exception {
        SlingServer.start();
        AppRunner runner = new AppRunner();
        runner.run(Files.readAllLines(Paths.get("scripts/runner/signin.txt")));
        long now = System.currentTimeMillis();
        // Ages are 5 min for c1, 1 min for c2, 2 min for c3 and none for c4. lmf 2 puts c1, c2 and
        // c4 among the unanswered and c3 among the answered.
        Learner.chat(Learner.live(), "c1", "Past tense", "How do I say went?", 2, false, 2, now - 300000);
        Learner.chat(Learner.live(), "c2", "Phrasal verbs", "What is give up?", 2, true, 12, now - 60000);
        Learner.chat(Learner.live(), "c3", "Articles", "Thanks!", 1, false, 2, now - 120000);
        Learner.chat(Learner.live(), "c4", "Interview", "Can we practise?", 2, false, 11, now);
        // c0 is written to the archive project with a one-day-old time, so only the closed chats
        // screen can list it.
        Learner.chat(FirebaseApp.getInstance("livechat-archive"), "c0", "Greetings", "Bye", 1, false, 2, now - 86400000);

        ScrLiveChats inbox = (ScrLiveChats) runner.then(Collections.singletonList("wait 1500"));
        // The first load lists c1 above c2 under Unanswered and c3 alone under Answered.
        assertEquals(Arrays.asList(Arrays.asList("Past tense", "Phrasal verbs"), Arrays.asList("Articles")), tabs(inbox));
        // the count the chat backend keeps: c4 is a pro chat (app id 11), not listed here
        assertEquals("Unanswered (2)", unansweredTitle(inbox));

        ((TabLayout) inbox.findViewById(R.id.tlChats)).getTabAt(0).select();
        runner.then(Collections.singletonList("wait 1500"));
        // After tab 0 is selected again, the newer c2 is listed above c1, the reverse of the first
        // load.
        assertEquals(Arrays.asList("Phrasal verbs", "Past tense"), tabs(inbox).get(0));

        // The premium filter keeps only c2, the one chat seeded with premium true. It also empties
        // the answered tab, and the unanswered count drops to match the list.
        runner.then(Arrays.asList("click chats_list_filter_menu", "click rlPremiumFilter", "wait 1500"));
        assertEquals(Arrays.asList(Arrays.asList("Phrasal verbs"), Collections.emptyList()), tabs(inbox));
        assertEquals("Unanswered (1)", unansweredTitle(inbox));

        ScrLiveChats closed = (ScrLiveChats) runner.then(Arrays.asList("drawer", "click navClosedChats", "wait 1500"));
        assertEquals(Collections.singletonList(Collections.singletonList("Greetings")), tabs(closed));

        // back goes to the active chats; there a back shows the toast and a second one while it shows leaves the app
        ScrLiveChats active = (ScrLiveChats) runner.then(Arrays.asList("back", "wait 1500", "back"));
        assertNotSame(closed, active);
        assertFalse(active.isFinishing());
        runner.then(Collections.singletonList("back"));
        assertTrue(active.isFinishing());
    }
}
