/*
 * Draws a drawable divider between the items of a RecyclerView laid out by a LinearLayoutManager,
 * in either orientation. getItemOffsets reserves space before every item except the one at adapter
 * position 0, and records the layout's orientation in a field. onDrawOver reads that field to
 * choose the drawing direction, so what gets drawn depends on offsets having been computed first.
 * A divider is drawn after each attached child except the last, on top of the items.
 */
package com.dordavia.sling.ui;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class ListDividerDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;
    /**
     * Starts at 0, which equals LinearLayoutManager.HORIZONTAL, and is set from the layout manager
     * in getItemOffsets.
     */
    private int orientation;

    /**
     * The given drawable is used as the divider
     */
    public ListDividerDecoration(Drawable divider) {
        this.divider = divider;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // A horizontal list is separated by vertical lines and a vertical list by horizontal ones,
        // which is why the names cross here.
        if (orientation == LinearLayoutManager.HORIZONTAL) {
            drawVertical(c, parent);
        } else if (orientation == LinearLayoutManager.VERTICAL){
            drawHorizontal(c, parent);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int position = parent.getChildAdapterPosition(view);

        // skip space for first item
        if (position == 0) {
            // The first item gets no leading space, so no gap appears before the list starts.
            return;
        }

        // A layout manager that is not a LinearLayoutManager makes this cast throw
        // ClassCastException.
        LinearLayoutManager llManager = (LinearLayoutManager) parent.getLayoutManager();
        orientation = llManager.getOrientation();

        if (orientation == LinearLayoutManager.HORIZONTAL) {
            // Space is added on the leading side; for example, a divider 2 px wide gives every
            // item after the first a 2 px left offset.
            outRect.left = divider.getIntrinsicWidth();
        } else if (orientation == LinearLayoutManager.VERTICAL){
            outRect.top = divider.getIntrinsicHeight();
        }
    }

    /**
     * Draw vertical divider between every child elements
     */
    private void drawVertical(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        // The loop stops before the last attached child, so no divider trails it; with 5 attached
        // children, 4 lines are drawn.
        for (int i = 0; i < childCount-1; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // The line starts at the child's right edge plus its right margin, spans the divider's
            // intrinsic width, and runs from the top padding down to the height minus the bottom
            // padding.
            final int left = child.getRight() + params.rightMargin;
            final int right = left + divider.getIntrinsicWidth();

            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    /**
     * Draw horizontal divider between every child elements
     */
    private void drawHorizontal(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount-1; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // The line starts below the child's bottom margin, is as tall as the divider's
            // intrinsic height, and spans the width between the side paddings.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();

            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }
}
