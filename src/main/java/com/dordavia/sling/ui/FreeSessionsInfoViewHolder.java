/*
 * Row holder that shows the second walkthrough's items in a ViewPager with a snapping circle
 * indicator and a close button; all of it is wired once, when the row is created.
 */
package com.dordavia.sling.ui;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.expert.R;
import com.viewpagerindicator.CirclePageIndicator;

public class FreeSessionsInfoViewHolder extends RecyclerView.ViewHolder {

    private int pageCount = 0;
    ImageView closeButton;
    ViewPager pager;
    WalkthroughPagerAdapter adapter;
    CirclePageIndicator pageIndicator;

    public FreeSessionsInfoViewHolder(View v) {
        super(v);
        closeButton = (ImageView) v.findViewById(R.id.ivCloseFreeSessionInfo);
        pager = (ViewPager) v.findViewById(R.id.vpFreeSessionsInfo);
        // The view's context must be a ScrCatalogue, because its fragment manager backs the
        // adapter; the item list is fetched a second time to size the pager.
        adapter = new WalkthroughPagerAdapter(((ScrCatalogue)v.getContext()).getSupportFragmentManager(),
                CatalogueController.getInstance().getSecondWalkthroughItems(v.getContext()));
        pageCount = CatalogueController.getInstance().getSecondWalkthroughItems(v.getContext()).size();
        pager.setAdapter(adapter);
        // An offscreen limit equal to the page count keeps every page loaded; for example, three
        // items keep all three pages alive.
        pager.setOffscreenPageLimit(pageCount);
        pageIndicator = (CirclePageIndicator) v.findViewById(R.id.vpFreeSessionsInfoIndicator);
        pageIndicator.setViewPager(pager);
        pageIndicator.setSnap(true);
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }
}
