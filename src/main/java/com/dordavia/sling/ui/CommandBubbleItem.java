package com.dordavia.sling.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

import com.dordavia.sling.model.ChatConversation;

/**
 * Centered row for a session command (type 5), such as "keyboard disabled" or "session
 * extended". The text was written when the command was saved.
 */
public class CommandBubbleItem extends ChatBubble {

    private CommandViewHolder viewHolder;

    public CommandBubbleItem(ChatConversation conversation) {

        super(conversation);
    }

    @Override
    protected void bind(View v, Context context, int position, boolean selectable) {

        super.bind(v, context, position, selectable);
        // The row's tag must be a CommandViewHolder, or the cast throws.
        viewHolder = (CommandViewHolder) v.getTag();
        bindContent();
    }

    @Override
    protected void bindContent() {
        viewHolder.commandText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        viewHolder.commandText.setText(conversation.getText());
    }
}
