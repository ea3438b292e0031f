/*
 * Binds a chat feedback bubble onto a view whose tag holds a ChatFeedbackViewHolder, after the
 * base bubble binding. It picks a left or right background by sender, sets the text and its size,
 * and caps the text width.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.ChatConversation;

public class ChatFeedbackBubble extends ChatBubble {

    private ChatFeedbackViewHolder viewHolder;

    public ChatFeedbackBubble(ChatConversation conversation) {

        super(conversation);
    }

    @Override
    protected void bind(View v, Context context, int position, boolean shouldAlwaysHideFeedback) {

        super.bind(v, context, position, shouldAlwaysHideFeedback);
        // The tag must already hold a ChatFeedbackViewHolder; bindContent and bindFeedbackText
        // both use it, so it is assigned first.
        viewHolder = (ChatFeedbackViewHolder) v.getTag();
        bindContent();
        bindFeedbackText();
        viewHolder.textView.setMaxWidth((int)context.getResources().getDimension(R.dimen
                .chat_conv_bubble_text_with_thumbs_max_width));
    }

    /**
     * Empty body, so calls to it on this bubble do nothing.
     */
    @Override
    protected void setupFeedbackButtons() {

    }

    protected void bindFeedbackText() {
        viewHolder.textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        bindText(viewHolder.textView);
    }


    @Override
    protected void bindContent() {

        int backgroundId = fromUser ? R.drawable.feedback_bubble_normal_right : R.drawable
                .feedback_bubble_normal_left;
        viewHolder.bubbleLayout.setBackgroundResource(backgroundId);
    }
}
