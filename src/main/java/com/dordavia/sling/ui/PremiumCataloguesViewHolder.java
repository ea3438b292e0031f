/*
 * Holds a premium-catalogues section made of a nested catalogue list and a "see all" button.
 * Tapping the button logs the see-all-premium analytics event and opens ScrSeeAll in grid mode
 * without any catalogue or category id. The nested list's adapter is not set here.
 */
package com.dordavia.sling.ui;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.ui.utils.views.TextView;

class PremiumCataloguesViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    RecyclerView catalogueList;
    TextView seeAllButton;

    PremiumCataloguesViewHolder(View view) {

        super(view);

        catalogueList = (RecyclerView) view.findViewById(R.id.rvCataloguesPremium);
        seeAllButton = (TextView) view.findViewById(R.id.ivSeeAll);

        seeAllButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.ivSeeAll) {
            AnalyticsHelper
                    .getInstance()
                    .trackEvent(new AnalyticsEvent.AnalyticsEventBuilder("Catalogue",
                            "BTN_CLICKED",
                            v.getContext().getResources().getString(R.string.anl_see_all_premium_catalogues_clicked))
                            .build());
            Intent intent = new Intent(v.getContext(), ScrSeeAll.class);
            // This sends the same grid-mode intent as the "see more" label in CatalogueViewHolder.
            intent.putExtra(ScrSeeAll.EXTRA_DATA_TYPE, ScrSeeAll.TYPE_GRID);
            v.getContext().startActivity(intent);
        }
    }


}
