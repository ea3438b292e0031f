/*
 * Shows one text message in the live chat list. render lets Bubble bind the shared parts first,
 * then sets the text size in density-independent pixels from mTextSize. It then picks the bubble
 * drawable from the message's correction status and from which side of the chat it belongs to.
 */
package com.dordavia.sling.model.viewmodel.livechat;

import android.content.Context;
import android.util.TypedValue;

import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.LiveChatConversation;
import com.dordavia.sling.model.livechat.LiveChat;
import com.dordavia.sling.ui.ItemEventListener;

public class TextBubble extends Bubble {

    private TextBubbleViewHolder textBubbleViewHolder;

    public TextBubble(LiveChatConversation conversation, LiveChat chat, ItemEventListener itemEventListener) {
        super(conversation, chat, itemEventListener);
    }

    @Override
    public void render(Context context, BubbleViewHolder viewHolder, int position, boolean needTime) {
        super.render(context, viewHolder, position, needTime);
        // The holder must be cast before setBackground runs, since that method reads
        // textBubbleViewHolder.
        this.textBubbleViewHolder = (TextBubbleViewHolder) viewHolder;
        textBubbleViewHolder.tvText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mTextSize);
        setBackground();
    }

    @Override
    protected void setBackground() {
        // A value of -1 means no status case matched. In that case the background is not changed,
        // and a recycled row keeps its previous drawable.
        int drawable = -1;
        switch (conversation.getCorrectIncorrectStatus()) {
            case 1 /*CORRECTED*/:
                if (isMine()) {
                    drawable = R.drawable.chat_bubble_correct_right;
                } else {
                    drawable = R.drawable.chat_bubble_correct_left;
                }

                break;
            case 3: // NORMAL
                if (isMine()) {
                    drawable = R.drawable.chat_bubble_normal_right;
                } else {
                    drawable = R.drawable.chat_bubble_normal_left;
                }

                break;
            case 2 /*WRONG*/:
                if (isMine()) {
                    drawable = R.drawable.chat_bubble_wrong_right;
                } else {
                    drawable = R.drawable.chat_bubble_wrong_left;
                }
                break;
        }
        if (drawable != -1) {
            textBubbleViewHolder.rlBubble.setBackgroundResource(drawable);
        }
    }
}
