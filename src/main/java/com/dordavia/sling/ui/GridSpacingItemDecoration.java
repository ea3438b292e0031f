/*
 * Adds spacing around the items of a two-column grid. Every item gets the large gap on top and no
 * gap at the bottom. The horizontal gaps depend on whether the adapter position is even or odd, so
 * the outer edges get the large spacing and the space between the columns is made of two small
 * gaps.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dordavia.sling.expert.R;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private int largeSpacing = 0;
    private int smallSpacing = 0;
    private Context context;

    public GridSpacingItemDecoration(Context context) {

        this.context = context;

        largeSpacing = this.context.getResources().getDimensionPixelSize(R.dimen.margin_10);
        smallSpacing = context.getResources().getDimensionPixelSize(R.dimen.margin_5);

    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        final int itemPosition = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewAdapterPosition();

        outRect.top = largeSpacing;

        // For example, position 3 gives 3 % 2 = 1 and is laid out as the right column: small left,
        // large right. NO_POSITION (-1) gives -1 % 2 = -1 in Java, so it also lands in the
        // right-column branch.
        switch (itemPosition % 2) {

            case 0:
                outRect.left = largeSpacing;
                outRect.right = smallSpacing;
                break;
            default:

                if (itemPosition % 2 != 0) {

                    //Right
                    outRect.left = smallSpacing;
                    outRect.right = largeSpacing;

                }

                break;
        }

        outRect.bottom = 0;

    }
}
