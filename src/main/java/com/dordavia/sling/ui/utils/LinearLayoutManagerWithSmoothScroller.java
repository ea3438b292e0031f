/*
 * Replaces the default smooth scroll of a vertical, non-reversed list: each call builds a new
 * LinearSmoothScroller, aims it at the given position and hands it to startSmoothScroll.
 */
package com.dordavia.sling.ui.utils;

import android.content.Context;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Vertical list whose smooth scroll stops with the target row at the top of the list, at a
 * steady pace.
 */
public class LinearLayoutManagerWithSmoothScroller extends LinearLayoutManager {

    /**
     * Time to scroll one inch; dividing it by the screen density gives milliseconds per pixel,
     * e.g. 100 / 400 dpi = 0.25 ms per pixel, so the speed in inches is the same on every screen.
     */
    private static final float MILLISECONDS_PER_INCH = 100f;

    public LinearLayoutManagerWithSmoothScroller(Context context) {
        super(context, RecyclerView.VERTICAL, false);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected int getVerticalSnapPreference() {
                return SNAP_TO_START;
            }

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }
}
