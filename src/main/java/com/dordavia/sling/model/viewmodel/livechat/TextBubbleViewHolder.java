package com.dordavia.sling.model.viewmodel.livechat;

import android.view.View;

/**
 * The text row. Its views, tvText and rlBubble among them, are the ones BubbleViewHolder looks
 * up.
 */
public class TextBubbleViewHolder extends BubbleViewHolder {

    public TextBubbleViewHolder(View itemView) {
        super(itemView);
    }
}
