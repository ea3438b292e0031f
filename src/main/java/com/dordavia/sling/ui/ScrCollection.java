package com.dordavia.sling.ui;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dordavia.sling.expert.R;
import com.google.android.material.tabs.TabLayout;

/**
 * The tutor's teaching collections: audio, images and notes in three tabs. Opened from a chat
 * session ("fromChat", "session_id"), a tap on an item sends it to that session. The tabs learn
 * that they are shown or left through setUserVisibleHint, once they are attached.
 */
public class ScrCollection extends BaseActivity implements TabLayout.OnTabSelectedListener {
    public boolean fromChat;
    public long sessionId;
    private final Fragment[] tabs = {AudioCollectionFragment.newInstance(), CollectionImagesFragment.newInstance(),
            CollectionNotesFragment.newInstance()};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scr_collection);
        fromChat = getIntent().getBooleanExtra("fromChat", false);
        sessionId = getIntent().getLongExtra("session_id", -1L);
        setupToolbar();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < tabs.length; i++) {
            Fragment restored = getSupportFragmentManager().findFragmentByTag("collection_tab_" + i);
            if (restored != null) {
                tabs[i] = restored;
                transaction.hide(restored);
            } else {
                transaction.add(R.id.flContainer, tabs[i], "collection_tab_" + i).hide(tabs[i]);
            }
        }
        transaction.commitNow();
        final TabLayout tabLayout = findViewById(R.id.tlCollection);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.title_collection_audio), false);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.title_collection_images), false);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.title_collection_notes), false);
        tabLayout.addOnTabSelectedListener(this);
        // Selected once the tabs have their views.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.getTabAt(0).select();
            }
        });
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        Fragment fragment = tabs[tab.getPosition()];
        getSupportFragmentManager().beginTransaction().show(fragment).commitNow();
        fragment.setUserVisibleHint(true);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        Fragment fragment = tabs[tab.getPosition()];
        fragment.setUserVisibleHint(false);
        getSupportFragmentManager().beginTransaction().hide(fragment).commitNow();
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    public void setupToolbar() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
