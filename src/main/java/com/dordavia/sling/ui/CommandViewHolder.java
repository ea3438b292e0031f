/*
 * Extends ConversationViewHolder with a command container and its text label, both found by id
 * once when the holder is built. Nothing here sets their content or listeners.
 */
package com.dordavia.sling.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordavia.sling.expert.R;

public class CommandViewHolder extends ConversationViewHolder {

    LinearLayout commandLayout;
    TextView commandText;

    public CommandViewHolder(View rootView) {
        super(rootView);
        commandLayout = (LinearLayout) rootView.findViewById(R.id.llCommand);
        commandText = (TextView) rootView.findViewById(R.id.tvCmdText);

    }
}
