/*
 * Wraps a single styled button that shows one bot Answer as a reply choice. Clicks on the inner
 * button are forwarded to this container, so callers attach their listener to the view itself.
 * Background, text colour and text go to the button, not the container.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.dordavia.sling.controller.BotController;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.Answer;
import com.dordavia.sling.ui.utils.views.Button;

public class ResponseButtonView extends LinearLayout {

    private static String TAG = "cf";

    Button button;
    LayoutInflater inflater;
    Context context;
    Answer answer;

    public ResponseButtonView(Context context) {
        super(context);
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.response_button_layout, this);
        button = (Button) findViewById(R.id.btResponseButton);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // performClick runs the container's own OnClickListener, so a listener set on this
                // view receives taps made on the inner button.
                performClick();
            }
        });

        // The bot typeface is applied only when the controller returns one; otherwise the button
        // keeps its default font.
        Typeface typeface = BotController.getInstance().getBotTypeface(context);
        if (typeface != null) {
            button.setTypeface(typeface);
        }
    }

    /**
     * Overridden so backgrounds are set on the inner button instead of the container.
     */
    @Override
    public void setBackgroundResource(int resid) {
        if (button != null) {
            button.setBackgroundResource(resid);
        }
    }

    public void setAnswer(Answer answer) {
        this.answer = answer;
        if (button != null) {
            // The answer text is parsed as HTML, so any markup in it becomes styled text on the
            // button.
            button.setText(Html.fromHtml(answer.getText()));
        }
    }

    public void setContainerLayoutParams(LayoutParams params) {

        if (params != null)
            setLayoutParams(params);
    }

    public void setButtonTextColor(int color) {
        if (button != null)
            button.setTextColor(color);
    }


    public Button getButton() {
        return button;

    }

    public Answer getAnswer() {
        return answer;
    }
}
