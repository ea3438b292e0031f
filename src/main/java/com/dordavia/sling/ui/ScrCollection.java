package com.dordavia.sling.ui;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dordavia.sling.expert.R;
import com.google.android.material.tabs.TabLayout;

/**
 * The tutor's teaching collections: audio, images and notes in three tabs. Opened from a chat
 * session ("fromChat", "session_id"), a tap on an item sends it to that session.
 */
public class ScrCollection extends BaseActivity {
    public boolean fromChat;
    public long sessionId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scr_collection);
        fromChat = getIntent().getBooleanExtra("fromChat", false);
        sessionId = getIntent().getLongExtra("session_id", -1L);
        setupToolbar();
        final Fragment[] tabs = {AudioCollectionFragment.newInstance(), CollectionImagesFragment.newInstance(),
                CollectionNotesFragment.newInstance()};
        final int[] titles = {R.string.title_collection_audio, R.string.title_collection_images,
                R.string.title_collection_notes};
        ViewPager pager = findViewById(R.id.vpCollection);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return tabs[position];
            }

            @Override
            public int getCount() {
                return tabs.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(titles[position]);
            }
        });
        ((TabLayout) findViewById(R.id.tlCollection)).setupWithViewPager(pager);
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
