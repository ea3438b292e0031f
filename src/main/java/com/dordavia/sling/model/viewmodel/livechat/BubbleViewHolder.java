/*
 * Holds the views of one chat bubble row, looked up once by id so that Bubble can read and change
 * them on each render without searching again. Fields without public access are reachable only
 * from classes in this package, such as Bubble.
 */
package com.dordavia.sling.model.viewmodel.livechat;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordavia.sling.expert.R;

public class BubbleViewHolder extends RecyclerView.ViewHolder {
    LinearLayout llConversation;

    RelativeLayout rlBubble;
    RelativeLayout rlTextContainer;

    public TextView tvSenderName;
    public TextView tvTime;
    ImageView ivPraise;
    ImageView ivMessageStatus;

    public TextView tvCorrectSuggestTitle;
    public TextView tvCorrectedBy;
    /**
     * These correction views may be absent from some bubble layouts and then stay null; Bubble
     * checks the separator and the correction bubble before using any of them.
     */
    View vCorrectedTextSeparator;
    LinearLayout llCorrectedTextBubble;
    View vCorrectedSuggestionTextSeparator;
    RelativeLayout rlCorrectedTextSuggestionBubble;
    ImageView ivRejectCorrection;
    ImageView ivAcceptCorrection;
    public TextView tvText;
    public TextView tvCorrectedText;
    LinearLayout llCorrectionTitleContainer;

    /**
     * Each lookup casts to the expected widget type, so a layout that gives one of these ids to a
     * different kind of view fails here with a ClassCastException.
     */
    public BubbleViewHolder(View itemView) {
        super(itemView);

        llConversation = (LinearLayout) itemView.findViewById(R.id.llConversation);
        rlBubble = (RelativeLayout) itemView.findViewById(R.id.rlBubble);
        rlTextContainer = (RelativeLayout) itemView.findViewById(R.id.rlTextContainer);
        tvSenderName = (TextView) itemView.findViewById(R.id.tvSenderName);
        tvTime = (TextView) itemView.findViewById(R.id.tvDateTime);
        ivPraise = (ImageView) itemView.findViewById(R.id.ivPraise);
        ivMessageStatus = (ImageView) itemView.findViewById(R.id.ivMessageStatus);

        tvCorrectSuggestTitle = (TextView) itemView.findViewById(R.id.tvCorrectSuggestTitle);
        tvCorrectedBy = (TextView) itemView.findViewById(R.id.tvCorrectedBy);

        vCorrectedTextSeparator = itemView.findViewById(R.id.vCorrectedTextSeparator);
        llCorrectedTextBubble = (LinearLayout) itemView.findViewById(R.id.llCorrectedTextBubble);
        vCorrectedSuggestionTextSeparator = itemView.findViewById(R.id.vCorrectedSuggestionTextSeparator);
        rlCorrectedTextSuggestionBubble = (RelativeLayout) itemView.findViewById(R.id.rlCorrectedTextSuggestionBubble);

        ivRejectCorrection = (ImageView) itemView.findViewById(R.id.ivRejectCorrection);
        ivAcceptCorrection = (ImageView) itemView.findViewById(R.id.ivAcceptCorrection);

        tvText = (TextView) itemView.findViewById(R.id.tvText);
        tvCorrectedText = (TextView) itemView.findViewById(R.id.tvCorrectedText);

        llCorrectionTitleContainer = (LinearLayout) itemView.findViewById(R.id.llCorrectionTitleContainer);
    }
}
