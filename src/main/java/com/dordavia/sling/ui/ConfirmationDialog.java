/*
 * Builds a confirmation dialog from the dlg_confirmation layout, either with two buttons or with a
 * single one, depending on the constructor used. Every button gets objectTag as its tag, so a
 * shared listener can tell which object a click concerns. A null or empty button text leaves the
 * layout's default label in place. setMessage can replace the message after the dialog has been
 * built.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dordavia.sling.expert.R;
import com.dordavia.sling.util.StringUtils;

@Deprecated
public class ConfirmationDialog extends AddNoteDialog {

    @Deprecated
    public ConfirmationDialog (Context context, int objectTag, String message, String okText,
                               String cancelText, boolean dismissOnCallback,
                               android.view.View.OnClickListener positiveListener) {

        super(context);

        setContentView(R.layout.dlg_confirmation);

        ((TextView) findViewById(R.id.tvMessage)).setText(message);

        Button btnNegative = (Button) findViewById(R.id.btnNegative);
        btnNegative.setTag(objectTag);

        // When dismissOnCallback is true, the negative button only closes the dialog; otherwise it
        // also receives positiveListener, which must then tell the two buttons apart by view id.
        if (dismissOnCallback) {
            btnNegative.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick (View v) {
                    ConfirmationDialog.this.dismiss();
                }
            });
        } else {
            btnNegative.setOnClickListener(positiveListener);
        }

        if (!StringUtils.isNullOrEmpty(cancelText)) {
            btnNegative.setText(cancelText);
        }


        Button btnPositive = (Button) findViewById(R.id.btnPositive);
        btnPositive.setTag(objectTag);
        // The positive button gets positiveListener in either case, and nothing in this
        // constructor dismisses the dialog when it is clicked.
        btnPositive.setOnClickListener(positiveListener);

        if (!StringUtils.isNullOrEmpty(okText)) {
            btnPositive.setText(okText);
        }
    }

    @Deprecated
    public ConfirmationDialog (Context context, int objectTag, String message, String okText,
                               boolean dismissOnOk,
                               android.view.View.OnClickListener positiveListener) {

        super(context);

        setContentView(R.layout.dlg_confirmation);

        // In the single-button form the negative button is hidden and the message can scroll, so
        // long text still fits.
        findViewById(R.id.btnNegative).setVisibility(View.GONE);

        TextView tvPrompt = (TextView) findViewById(R.id.tvMessage);
        tvPrompt.setText(message);
        tvPrompt.setMovementMethod(new ScrollingMovementMethod());

        Button btnPositive = (Button) findViewById(R.id.btnPositive);
        btnPositive.setTag(objectTag);

        // With dismissOnOk true, the button only closes the dialog and positiveListener is never
        // attached.
        if (dismissOnOk) {
            btnPositive.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick (View v) {
                    ConfirmationDialog.this.dismiss();
                }
            });
        } else {
            btnPositive.setOnClickListener(positiveListener);
        }

        if (!StringUtils.isNullOrEmpty(okText)) {
            btnPositive.setText(okText);
        }
    }

    public void setMessage (String message) {
        // A null or blank message is ignored and the current text stays.
        if (StringUtils.isNotBlank(message)) {
            TextView tvPrompt = (TextView) findViewById(R.id.tvMessage);
            tvPrompt.setText(message);
        }
    }
}
