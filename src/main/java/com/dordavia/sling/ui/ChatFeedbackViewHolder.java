/*
 * Holds the feedback bubble's text view and divider, found by id, on top of the base conversation
 * view holder.
 */
package com.dordavia.sling.ui;

import android.view.View;
import android.widget.TextView;

import com.dordavia.sling.expert.R;

public class ChatFeedbackViewHolder extends ConversationViewHolder {

    TextView textView;
    View divider;

    public ChatFeedbackViewHolder(View view) {

        super(view);
        textView = (TextView) view.findViewById(R.id.tvFeedbackText);
        divider = view.findViewById(R.id.vDiv);
    }

}
