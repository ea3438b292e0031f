/*
 * Holds the views of one chat message row (the row layout, the message text, a status label and a
 * date-time label) as public fields, so an adapter can fill them directly; it adds nothing beyond
 * the view lookups.
 */
package com.dordavia.sling.ui;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordavia.sling.expert.R;

public class ChatMessageViewHolder extends RecyclerView.ViewHolder {
    public TextView messageText;
    public TextView statusText;
    public RelativeLayout chatLayout;
    public TextView dateTime;

    public ChatMessageViewHolder(View itemView) {
        super(itemView);
        chatLayout = (RelativeLayout) itemView.findViewById(R.id.rlChat);
        messageText = (TextView) itemView.findViewById(R.id.tvText);
        statusText = (TextView) itemView.findViewById(R.id.tvStatus);
        dateTime = (TextView) itemView.findViewById(R.id.tvDateTime);
    }

}
