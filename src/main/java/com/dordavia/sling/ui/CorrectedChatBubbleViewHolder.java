/*
 * Caches the views of a chat bubble that can carry a correction: the sender name and original
 * text, a corrected-text section, and a suggestion section with accept and reject buttons, each
 * with its own separator. ChatConversationBubbleItem reads this holder from the view's tag and
 * uses its text field together with the bubble and praise layouts inherited from
 * ConversationViewHolder. The holder sets no listeners or visibility, so the binding code decides
 * which sections appear.
 */
package com.dordavia.sling.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordavia.sling.expert.R;

public class CorrectedChatBubbleViewHolder extends ConversationViewHolder {

    TextView senderName;
    LinearLayout textBubble;
    TextView correctSuggestTitle;
    View correctedTextSeparator;
    LinearLayout correctedTextBubble;
    View correctedSuggestionSeparator;
    RelativeLayout correctedSuggestionBubble;
    ImageView rejectButton;
    ImageView acceptButton;
    TextView text;
    TextView correctedText;
    TextView dateTime;

    public CorrectedChatBubbleViewHolder(View view) {
        super(view);
        senderName = (TextView) view.findViewById(R.id.tvSenderName);
        textBubble = (LinearLayout) view.findViewById(R.id.llTextBubble);
        correctSuggestTitle = (TextView) view.findViewById(R.id.tvCorrectSuggestTitle);
        correctedTextSeparator = (View) view.findViewById(R.id.vCorrectedTextSeparator);
        correctedTextBubble = (LinearLayout) view.findViewById(R.id.llCorrectedTextBubble);
        correctedSuggestionSeparator = (View) view.findViewById(R.id.vCorrectedSuggestionTextSeparator);
        correctedSuggestionBubble = (RelativeLayout) view.findViewById(R.id.rlCorrectedTextSuggestionBubble);
        rejectButton = (ImageView) view.findViewById(R.id.ivRejectCorrection);
        acceptButton = (ImageView) view.findViewById(R.id.ivAcceptCorrection);
        // This is the field ChatConversationBubbleItem resizes and binds the message text into.
        text = (TextView) view.findViewById(R.id.tvText);
        correctedText = (TextView) view.findViewById(R.id.tvCorrectedText);
        dateTime = (TextView) view.findViewById(R.id.tvDateTime);
    }

}
