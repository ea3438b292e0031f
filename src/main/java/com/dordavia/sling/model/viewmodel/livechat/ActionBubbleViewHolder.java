/*
 * Holds the action bubble's extra views, looked up once by id when the holder is created so each
 * bind reuses them; the fields are package-private so ActionBubble in the same package reads them
 * directly.
 */
package com.dordavia.sling.model.viewmodel.livechat;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dordavia.sling.expert.R;
import com.dordavia.sling.ui.utils.views.TextView;

public class ActionBubbleViewHolder extends BubbleViewHolder {

    View vActionSeparator;
    RelativeLayout rlActionLabelContainer;
    ImageView ivAction;
    TextView tvActionLabel;

    public ActionBubbleViewHolder(View itemView) {
        super(itemView);
        vActionSeparator = itemView.findViewById(R.id.vActionSeparator);
        rlActionLabelContainer = (RelativeLayout) itemView.findViewById(R.id.rlActionLabelContainer);
        ivAction = (ImageView) itemView.findViewById(R.id.ivAction);
        tvActionLabel = (TextView) itemView.findViewById(R.id.tvActionLabel);
    }
}
