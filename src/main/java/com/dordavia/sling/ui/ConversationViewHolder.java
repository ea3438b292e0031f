/*
 * Looks up, once per row view, the parts of a chat row that ChatBubble reads and changes: the
 * containers used for alignment, the timestamp, the delivery status icon and the thumbs feedback
 * controls.
 */
package com.dordavia.sling.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordavia.sling.expert.R;

/**
 * Fields are package-private so that ChatBubble, in the same package, can read them directly.
 */
public class ConversationViewHolder extends RecyclerView.ViewHolder {

    TextView dateTimeText;
    ImageView statusIcon;
    RelativeLayout bubbleLayout;
    LinearLayout thumbsSection;
    ImageView thumbsUpIcon, thumbsDownIcon;
    LinearLayout conversationLayout;
    RelativeLayout praiseLayout;

    public ConversationViewHolder(View itemView) {
        super(itemView);
        conversationLayout = (LinearLayout) itemView.findViewById(R.id.llConversation);
        bubbleLayout = (RelativeLayout) itemView.findViewById(R.id.rlBubble);
        dateTimeText = (TextView) itemView.findViewById(R.id.tvDateTime);
        statusIcon = (ImageView) itemView.findViewById(R.id.ivMessageStatus);
        thumbsSection = (LinearLayout) itemView.findViewById(R.id.llThumbsSection);
        thumbsUpIcon = (ImageView) itemView.findViewById(R.id.ivThumbsUp);
        thumbsDownIcon = (ImageView) itemView.findViewById(R.id.ivThumbsDown);
        praiseLayout = (RelativeLayout) itemView.findViewById(R.id.llPraise);
    }
}
