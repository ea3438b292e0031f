/*
 * Pages a list of walkthrough items, building a new WalkthroughItemFragment for each position. The
 * item's position, texts, media URL, resource id, action tag and offer text are packed into the
 * fragment's arguments. setItems swaps the list, and the pager only uses the new list after it is
 * notified of a data-set change.
 */
package com.dordavia.sling.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.dordavia.sling.model.catalogue.SecondWalkthroughItem;

import java.util.ArrayList;

public class WalkthroughPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * The empty list is replaced by the constructor's argument, so a null list passed in makes
     * getCount throw.
     */
    private ArrayList<SecondWalkthroughItem> items = new ArrayList<>();

    public WalkthroughPagerAdapter(FragmentManager fm, ArrayList<SecondWalkthroughItem> items) {
        super(fm);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }


    @Override
    public Fragment getItem(int position) {
        // The fragment has to read these arguments back under the same string keys; a position
        // beyond the list makes items.get throw.
        Bundle args = new Bundle();
        WalkthroughItemFragment walkthroughItemFragment = new WalkthroughItemFragment();
        args.putInt("EXTRA_KEY_SCREEN_POS", position);
        args.putString("EXTRA_KEY_DESC_TEXT", items.get(position).getDescription());
        args.putString("EXTRA_KEY_BTN_TEXT", items.get(position).getBtnText());
        args.putString("EXTRA_KEY_MEDIA_URL", items.get(position).getMediaUrl());
        args.putInt("EXTRA_KEY_RESOURCE_ID", items.get(position).getResourceId());
        args.putString("EXTRA_KEY_ACTION_TAG", items.get(position).getActionTag());
        args.putString("EXTRA_KEY_OFFER_TEXT", items.get(position).getOfferText());
        walkthroughItemFragment.setArguments(args);
        return walkthroughItemFragment;
    }

    public void setItems(ArrayList<SecondWalkthroughItem> items) {
        this.items = items;
    }

    // every page is rebuilt when the data set changes
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
