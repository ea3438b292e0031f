/*
 * Holds a catalogue cell's views and handles its two tap targets. A tap on the cell reads the
 * catalogue id from the cell's tag, records it as current in CatalogueController and opens
 * ScrSeeAll with type none for that catalogue. A tap on the "see more" label logs an analytics
 * event and opens ScrSeeAll in grid mode without any id. Adapters must put an Integer catalogue id
 * on the cell's tag before it can be tapped.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.ui.utils.views.TextView;

public class CatalogueViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    ImageView catalogueImage;
    ImageView lockIcon;
    TextView catalogueName;
    TextView categoryCount;
    TextView seeMoreText;
    LinearLayout itemLayout;

    public CatalogueViewHolder(View view) {
        super(view);

        catalogueImage = (ImageView) view.findViewById(R.id.ivCatalogue);
        catalogueName = (TextView) view.findViewById(R.id.tvCatalogueName);
        categoryCount = (TextView) view.findViewById(R.id.tvNoOfCategories);
        lockIcon = (ImageView) view.findViewById(R.id.ivCatalogueLock);
        seeMoreText = (TextView) view.findViewById(R.id.tvSeeMore);
        itemLayout = (LinearLayout) view.findViewById(R.id.llItemCatalogueParent);
        // Both views share this listener, and onClick tells them apart by view id.
        itemLayout.setOnClickListener(this);
        seeMoreText.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();

        if (id == R.id.llItemCatalogueParent) {
            // The tag must be an Integer; unboxing a null tag throws NullPointerException.
            int catalogueId = (int) v.getTag();
            // The catalogue id goes in the third slot, and the category and other slots are set to
            // -1.
            CatalogueController.getInstance().setCurrentIds(-1, -1, catalogueId);
            openCatalogue(v.getContext(), catalogueId);

        } else if (id == R.id.tvSeeMore) {

            // This logs the same event as the "see all" button in PremiumCataloguesViewHolder, and
            // both open the same grid screen.
            AnalyticsHelper
                    .getInstance()
                    .trackEvent(new AnalyticsEvent.AnalyticsEventBuilder("Catalogue",
                            "BTN_CLICKED",
                            v.getContext().getResources().getString(R.string.anl_see_all_premium_catalogues_clicked))
                            .build());
            Intent intent = new Intent(v.getContext(), ScrSeeAll.class);
            intent.putExtra(ScrSeeAll.EXTRA_DATA_TYPE, ScrSeeAll.TYPE_GRID);
            v.getContext().startActivity(intent);

        }
    }

    /**
     * Only the catalogue id is passed, unlike the category "see all" path, which also sends a
     * category id.
     */
    private void openCatalogue(Context context, final int catalogueId) {

        Intent intent = new Intent(context, ScrSeeAll.class);
        intent.putExtra(ScrSeeAll.EXTRA_DATA_TYPE, ScrSeeAll.TYPE_NONE);
        intent.putExtra("EXTRA_CATALOGUE_ID", catalogueId);
        context.startActivity(intent);
    }
}
