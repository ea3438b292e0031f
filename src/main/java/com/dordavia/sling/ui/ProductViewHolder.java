/*
 * Holds the views of one product grid cell and handles taps on it. A tap on the cell parent reads
 * the ProductViewModel tag, records the product, category and catalogue ids in CatalogueController
 * and opens ScrHome for that product. A tap on see-more opens ScrSeeAll in list mode for the tag's
 * catalogue and category, with only the category id set as current. ProductGridAdapter fills the
 * views and sets the parent's tag.
 */
package com.dordavia.sling.ui;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.viewmodel.ProductViewModel;
import com.dordavia.sling.ui.utils.views.TextView;

public class ProductViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    ImageView thumbnail;
    TextView productName;
    TextView cost;
    TextView promotionalCost;
    TextView sessionsCount;
    TextView seeMore;
    TextView purchasedLabel;
    TextView newLabel;
    TextView topicCount;
    TextView premiumLabel;
    LinearLayout itemParent;
    LinearLayout comingSoonLayout;
    ProgressBar courseProgress;

    public ProductViewHolder(View itemView) {
        super(itemView);

        thumbnail = (ImageView) itemView.findViewById(R.id.ivProduct);
        purchasedLabel = (TextView) itemView.findViewById(R.id.tvProductPurchased);
        promotionalCost = (TextView) itemView.findViewById(R.id.tvProductCostPromotional);
        cost = (TextView) itemView.findViewById(R.id.tvProductCost);
        productName = (TextView) itemView.findViewById(R.id.tvProductName);
        seeMore = (TextView) itemView.findViewById(R.id.tvSeeMore);
        newLabel = (TextView) itemView.findViewById(R.id.tvProductNew);
        sessionsCount = (TextView) itemView.findViewById(R.id.tvProductSessionsCount);
        topicCount = (TextView) itemView.findViewById(R.id.tvProductTopicCount);
        itemParent = (LinearLayout) itemView.findViewById(R.id.llItemProductParent);
        // Both views use this holder as their listener; the adapter clears the parent's listener
        // for coming-soon items and sets it again otherwise.
        itemParent.setOnClickListener(this);
        seeMore.setOnClickListener(this);
        comingSoonLayout = (LinearLayout) itemView.findViewById(R.id.llComingSoon);
        premiumLabel = (TextView) itemView.findViewById(R.id.tvCataloguePremium);
        courseProgress = (ProgressBar) itemView.findViewById(R.id.pbCourseProgress);
        // With the maximum fixed at 100, the adapter's progress value reads as a percentage.
        courseProgress.setMax(100);
    }

    @Override
    public void onClick(View view) {

        Intent i;

        int id = view.getId();
        if (id == R.id.llItemProductParent) {
            ProductViewModel viewModel = (ProductViewModel) view.getTag();
            i = new Intent(view.getContext(), ScrHome.class);
            i.putExtra("EXTRA_PRODUCT_ID", viewModel.getProductId());
            // The ids are stored before startActivity, so they are already in place when the new
            // screen is created.
            CatalogueController.getInstance().setCurrentIds(
                    viewModel.getProductId(),
                    viewModel.getCategoryId(),
                    viewModel.getCatalogueId()
            );
            view.getContext().startActivity(i);
        } else if (id == R.id.tvSeeMore) {

            // Reads the tag of the see-more label itself, which has to hold a ProductViewModel or
            // this cast fails.
            ProductViewModel categoryViewModel = (ProductViewModel) view.getTag();
            i = new Intent(view.getContext(), ScrSeeAll.class);
            i.putExtra("EXTRA_CATALOGUE_ID", categoryViewModel.getCatalogueId());
            i.putExtra("EXTRA_CATEGORY_ID", categoryViewModel.getCategoryId());
            i.putExtra(ScrSeeAll.EXTRA_DATA_TYPE, ScrSeeAll.TYPE_LIST);
            // -1 is passed for the product and catalogue ids, so only the category id carries a
            // real value.
            CatalogueController.getInstance().setCurrentIds(
                    -1,
                    categoryViewModel.getCategoryId(),
                    -1
            );


            view.getContext().startActivity(i);
        }
    }
}
