/*
 * Holds the views of one category row: a name label, a "see all" button and a nested product list.
 * Tapping the button reads the CategoryViewModel from the button's tag, records that category as
 * current in CatalogueController, and opens ScrSeeAll in list mode with the catalogue and category
 * ids as extras. The tag must hold a CategoryViewModel before the button can be tapped, or the id
 * lookup fails.
 */
package com.dordavia.sling.ui;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.viewmodel.CategoryViewModel;
import com.dordavia.sling.ui.utils.views.TextView;

class CatalogueCategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    TextView categoryName;
    TextView seeAllButton;
    RecyclerView productList;


    CatalogueCategoryViewHolder(View view) {

        super(view);

        categoryName = (TextView) view.findViewById(R.id.tvCatalogueCategoryName);
        seeAllButton = (TextView) view.findViewById(R.id.ivSeeAll);
        // The holder is the button's listener, so onClick only has to check the view id.
        seeAllButton.setOnClickListener(this);

        productList = (RecyclerView) view.findViewById(R.id.rvProducts);
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.ivSeeAll) {
            CategoryViewModel categoryViewModel = (CategoryViewModel) v.getTag();
            // The category id goes in the second slot and -1 in the other two. CatalogueViewHolder
            // puts a catalogue id in the third slot instead.
            CatalogueController.getInstance().setCurrentIds(-1, categoryViewModel.getCategoryId(), -1);
            Intent intent = new Intent(v.getContext(), ScrSeeAll.class);
            intent.putExtra(ScrSeeAll.EXTRA_DATA_TYPE, ScrSeeAll.TYPE_LIST);
            intent.putExtra("EXTRA_CATALOGUE_ID", categoryViewModel.getCatalogueId());
            intent.putExtra("EXTRA_CATEGORY_ID", categoryViewModel.getCategoryId());
            v.getContext().startActivity(intent);
        }
    }
}
