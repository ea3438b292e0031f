/*
 * Holds the single title label of a category header row. CatalogueListAdapter sets its text to the
 * category name on bind.
 */
package com.dordavia.sling.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dordavia.sling.expert.R;
import com.dordavia.sling.ui.utils.views.TextView;

public class CategoryTitleViewHolder extends RecyclerView.ViewHolder {

    TextView titleText;

    public CategoryTitleViewHolder(View itemView) {
        super(itemView);
        titleText = (TextView) itemView.findViewById(R.id.tvCategoryTitle);
    }
}
