/*
 * Renders a conversation message as a chat bubble and colours its background by the message's
 * correct/incorrect status. bind runs the base binding first, takes the
 * CorrectedChatBubbleViewHolder stored as the view's tag, and then picks the background and sizes
 * and fills the text. bindContent reads the holder field that bind sets just before calling it.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.ChatConversation;

public class ChatConversationBubbleItem extends ChatBubble {

    private CorrectedChatBubbleViewHolder holder;

    public ChatConversationBubbleItem(ChatConversation conversation) {
        super(conversation);
    }

    @Override
    protected void bind(View view, final Context context, int unreadCount, boolean fromUser) {
        super.bind(view, context, unreadCount, fromUser);
        // The view's tag must already hold a CorrectedChatBubbleViewHolder, otherwise this cast
        // throws.
        holder = (CorrectedChatBubbleViewHolder) view.getTag();
        bindContent();


        holder.text.setMaxWidth((int) context.getResources().getDimension(R.dimen.chat_conv_bubble_text_max_width));
        holder.text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);


        // bindText runs while the plain bubble width limit is in force; the with-thumbs limit set
        // next replaces it and is the one left on the view.
        bindText(holder.text);
        holder.text.setMaxWidth((int) context.getResources().getDimension(R.dimen.chat_conv_bubble_text_with_thumbs_max_width));



    }

    @Override
    protected void bindContent() {
        int flag = conversation.getCorrectIncorrectStatus();
        int res = -1;

        // Statuses 1 and 4 give the correct background, with 4 also showing the praise layout; 2
        // gives the wrong background; 3, 5 and 6 give the normal one. fromUser picks the
        // right-hand or left-hand variant, and any other status leaves res at -1, so the current
        // background is kept.
        switch (flag) {
            case 1:
                res = (fromUser) ? R.drawable.chat_bubble_correct_right : R.drawable.chat_bubble_correct_left;
                break;
            case 2:
                res = (fromUser) ? R.drawable.chat_bubble_wrong_right : R.drawable.chat_bubble_wrong_left;
                break;
            case 4:
                res = (fromUser) ? R.drawable.chat_bubble_correct_right : R.drawable.chat_bubble_correct_left;
                setViewVisible(holder.praiseLayout, true);
                break;
            case 3:
            case 5:
            case 6:
                res = (fromUser) ? R.drawable.chat_bubble_normal_right : R.drawable.chat_bubble_normal_left;
                break;
            default:
                break;

        }

        if (res != -1) {
            holder.bubbleLayout.setBackgroundResource(res);
        }
    }
}
