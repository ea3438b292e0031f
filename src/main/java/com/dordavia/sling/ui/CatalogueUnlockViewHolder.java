/*
 * Binds a catalogue row that offers an unlock by finding its description, unlock button and offer
 * text views, and handles the button's taps itself.
 */
package com.dordavia.sling.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dordavia.sling.expert.R;
import com.dordavia.sling.ui.utils.views.Button;
import com.dordavia.sling.ui.utils.views.TextView;

class CatalogueUnlockViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {


    TextView description;
    Button  unlockButton;
    TextView offerText;

    public CatalogueUnlockViewHolder(View itemView) {
        super(itemView);

        description = (TextView) itemView.findViewById(R.id.tvPlanDescription);
        unlockButton = (Button) itemView.findViewById(R.id.btnCatalogueUnlock);
        unlockButton.setOnClickListener(this);
        offerText = (TextView) itemView.findViewById(R.id.tvPaymentMethodOfferText);

    }

    @Override
    public void onClick(View v) {
        // A tap opens ScrMyPlan from the row's context, passing an analytics label read from
        // string resources, the value 2 and true.
        ScrMyPlan.start(itemView.getContext(), v.getContext().getString(R.string.anl_payment_options_from_catalogue), 2, true);

    }
}
