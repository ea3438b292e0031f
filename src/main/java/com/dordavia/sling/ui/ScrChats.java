package com.dordavia.sling.ui;

import android.os.Bundle;

import com.dordavia.sling.expert.R;

/**
 * The user's live sessions, newest first (ChatsListFragment), opened from the drawer. A row opens
 * the session's conversation.
 */
public class ScrChats extends NavigationActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scr_active_courses);
        setTitle(getString(R.string.nav_menu_live_sessions));
        replaceFragment(new ChatsListFragment(), R.id.flContainer);
    }
}
