/*
 * Renders a chat bubble that shows an action. It applies the text size and picks a background from
 * the conversation's correct/incorrect status and which side sent it. It then fills an action
 * label and an optional icon, both looked up through LiveChatController. render must run first,
 * because it stores the cast view holder that setBackground and setAction then use. After layout,
 * a posted task widens the separator to the wider of the message text and the label container.
 */
package com.dordavia.sling.model.viewmodel.livechat;

import android.content.Context;
import android.util.TypedValue;
import android.widget.RelativeLayout;

import com.dordavia.sling.controller.LiveChatController;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.ui.ItemEventListener;
import com.dordavia.sling.model.LiveChatConversation;
import com.dordavia.sling.model.livechat.LiveChat;
import com.dordavia.sling.util.UiUtils;

public class ActionBubble extends Bubble {

    private ActionBubbleViewHolder actionBubbleViewHolder;

    public ActionBubble(LiveChatConversation conversation, LiveChat chat, ItemEventListener fragmentListener) {
        super(conversation, chat, fragmentListener);
    }

    @Override
    public void render(Context context, BubbleViewHolder holder, int position, boolean keywordMatch) {
        super.render(context, holder, position, keywordMatch);
        // The holder must be an ActionBubbleViewHolder or this cast throws; it is kept in a field
        // because setBackground and setAction both read it.
        actionBubbleViewHolder = (ActionBubbleViewHolder) holder;
        actionBubbleViewHolder.tvText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mTextSize);
        setBackground();
        setAction();
    }

    private void setAction() {
        actionBubbleViewHolder.tvActionLabel.setText(LiveChatController.getInstance().getReviewActionMessage(conversation.getAction(),conversation.isActnTkn()));
        int resId = LiveChatController.getInstance().getActionIcon(conversation.getAction(), conversation.isActnTkn());
        // Only a resource id above zero counts as an icon; zero or a negative id hides the image,
        // so a recycled holder never keeps an old icon.
        if (resId > 0) {
            UiUtils.setVisibleOrGone(actionBubbleViewHolder.ivAction, true);
            actionBubbleViewHolder.ivAction.setImageResource(resId);
        } else {
            UiUtils.setVisibleOrGone(actionBubbleViewHolder.ivAction, false);
        }
        // The same layout params object is captured here, mutated inside the posted task and then
        // reapplied there.
        final RelativeLayout.LayoutParams actionSeparatorLayoutParams = (RelativeLayout.LayoutParams) actionBubbleViewHolder.vActionSeparator.getLayoutParams();
        // Posting runs the measurement later on the view's queue, so the measured widths come from
        // a finished layout pass rather than from whatever was measured before this bind.
        actionBubbleViewHolder.itemView.post(new Runnable() {
            @Override
            public void run() {
                int tvTextWidth = actionBubbleViewHolder.tvText.getMeasuredWidth();
                int containerWidth = actionBubbleViewHolder.rlActionLabelContainer.getMeasuredWidth();

                // The separator gets the larger of the two widths: text 240 and container 180 give
                // 240, while text 120 and container 180 give 180.
                if (tvTextWidth > containerWidth) {
                    actionSeparatorLayoutParams.width = actionBubbleViewHolder.tvText.getMeasuredWidth();
                } else {
                    actionSeparatorLayoutParams.width = containerWidth;
                }
                actionBubbleViewHolder.vActionSeparator.setLayoutParams(actionSeparatorLayoutParams);
                actionBubbleViewHolder.itemView.requestLayout();
            }
        });
    }

    @Override
    protected void setBackground() {
        int backgroundRes = -1;
        switch (conversation.getCorrectIncorrectStatus()) {
            case 1: // correct
                if (isMine()) {
                    backgroundRes = R.drawable.chat_bubble_correct_right;
                } else {
                    backgroundRes = R.drawable.chat_bubble_correct_left;
                }
                break;
            case 2: // incorrect
                if (isMine()) {
                    backgroundRes = R.drawable.chat_bubble_wrong_right;
                } else {
                    backgroundRes = R.drawable.chat_bubble_wrong_left;
                }
                break;
            case 3: // normal
                if (isMine()) {
                    backgroundRes = R.drawable.chat_bubble_normal_right;
                } else {
                    backgroundRes = R.drawable.chat_bubble_normal_left;
                }
                break;
        }
        // A status other than 1, 2 or 3 leaves -1, so the holder keeps its existing background,
        // possibly one set for an earlier bubble.
        if (backgroundRes != -1) {
            actionBubbleViewHolder.rlBubble.setBackgroundResource(backgroundRes);
        }
    }
}
