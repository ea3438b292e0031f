package com.dordavia.sling.ui.utils.views;

import com.google.android.material.tabs.TabLayout;

/**
 * Remembers the last scroll position, offset and the state passed to onPageScrollStateChanged, so onPageSelected can move the tab
 * strip to that position.
 */
public class TabLayoutPageChangeListener extends TabLayout.TabLayoutOnPageChangeListener {

    int position;
    float positionOffset;
    int scrollState;
    private TabLayout tabLayout;

    public TabLayoutPageChangeListener(TabLayout tabLayout) {
        super(tabLayout);
        this.tabLayout = tabLayout;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        super.onPageScrollStateChanged(state);
        this.scrollState = state;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
        this.position = position;
        this.positionOffset = positionOffset;
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        // 0 is the idle scroll state
        if(scrollState != 0) {
            // Re-applies the last scrolled position and offset to the tab strip, also updating the
            // selected text.
            tabLayout.setScrollPosition(this.position, positionOffset, true);
        }
    }
}
