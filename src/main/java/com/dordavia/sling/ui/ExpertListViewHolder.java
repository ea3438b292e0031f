/*
 * Binds one row of the expert list. The constructor looks up the row's logo, text, count badge and
 * icon views once. updateMessageCount refreshes the unread badge from a stored counter. onClick
 * opens the support screen through HelpShiftHelper when the clicked view is the row's parent
 * layout.
 */
package com.dordavia.sling.ui;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.dordavia.sling.expert.R;
import com.dordavia.sling.ui.utils.views.TextView;
import com.dordavia.sling.util.HelpShiftHelper;
import com.dordavia.sling.util.SettingsManager;

/**
 * Holds data for the items within the expert list recycler view.
 */
class ExpertListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * Root layout of the row; its id, R.id.parent, is the only id onClick reacts to.
     */
    LinearLayout parentLayout;

    ImageView expertLogo;
    TextView helpText;
    TextView conditionText;
    TextView messageCountText;
    ImageView lockIcon;
    ImageView arrowIcon;

    public ExpertListViewHolder(View itemView) {
        super(itemView);

        // Capture list item views.
        parentLayout = (LinearLayout) itemView.findViewById(R.id.parent);
        expertLogo = (ImageView) itemView.findViewById(R.id.ivExpertLogo);
        helpText = (TextView) itemView.findViewById(R.id.tvHelp);
        conditionText = (TextView) itemView.findViewById(R.id.tvCondition);
        messageCountText = (TextView) itemView.findViewById(R.id.tvMessageCount);
        lockIcon = (ImageView) itemView.findViewById(R.id.ivLock);
        arrowIcon = (ImageView) itemView.findViewById(R.id.ivArrow);

    }

    @Override
    public void onClick(View v) {

        // Clicks from any other view id do nothing. The view's context is cast to Activity, so the
        // row must be inflated with an Activity context or the cast throws.
        switch (v.getId()) {
            case R.id.parent:
                HelpShiftHelper.getInstance().showSupportScreen((Activity) v.getContext(), "Talk to an expert from home");
                break;
        }
    }

    /**
     * Re computes the message count on the item.
     */
    public void updateMessageCount() {

        // The count is read from settings on every call, with 0 when the key is missing, so the
        // badge shows the last stored value.
        int messageCount = SettingsManager.getInstance().getInt("HELPSHIFT_MESSAGE_COUNT", 0);

        if (messageCount > 0) {

            messageCountText.setVisibility(View.VISIBLE);
            messageCountText.setText(""+messageCount);

            // Single-digit counts (1 to 9) get the round background; 10 and above, for example 12,
            // get the rounded-corner background to fit the wider text.
            if (messageCount < 10) {
                messageCountText.setBackgroundResource(R.drawable.messages_count_background_round);
            }

            else {
                messageCountText.setBackgroundResource(R.drawable.messages_count_background_rounded_corner);
            }

        }

        else {
            // A zero or negative count hides the badge and frees its layout space.
            messageCountText.setVisibility(View.GONE);
        }

    }

}
