/*
 * Builds a notification dialog from resource ids, where -1 means a part is absent and its view is
 * left untouched. The code value is set as the tag of both the action button and the cancel icon,
 * so one shared listener can tell which dialog was clicked. When no listener is passed, the dialog
 * handles clicks itself and simply dismisses; a passed listener replaces that, so it must dismiss
 * the dialog itself if needed. Cancelling is routed through the cancel icon's click.
 */
package com.dordavia.sling.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import com.dordavia.sling.expert.R;
import com.dordavia.sling.ui.utils.views.Button;
import com.dordavia.sling.ui.utils.views.TextView;

public class NotifyDialog extends Dialog implements View.OnClickListener {

    public NotifyDialog(Context context,
                        int code,
                        @StringRes int message,
                        @StringRes int subMessage,
                        @StringRes int actionText,
                        boolean actionButtonFill,
                        @DrawableRes int illustration,
                        boolean cancelable,
                        boolean showCancelButton,
                        View.OnClickListener listener, View.OnClickListener cancelListener) {
        super(context);
        setContentView(R.layout.dlg_text_notify);
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelable);
        TextView tv = findViewById(R.id.tvMessage);
        tv.setVisibility(View.VISIBLE);
        // A missing message (-1) falls back to a placeholder string, so tvMessage always gets some
        // text.
        tv.setText(message == -1 ? R.string.lbl_empty_text_data_placeholder : message);
        if (subMessage != -1) {
            TextView subMsgView = findViewById(R.id.tvSubMessage);
            subMsgView.setVisibility(View.VISIBLE);
            subMsgView.setText(subMessage);
        }
        if (illustration != -1) {
            ImageView iv = findViewById(R.id.ivIllustration);
            iv.setVisibility(View.VISIBLE);
            iv.setImageResource(illustration);
        }
        if (showCancelButton) {
            ImageView cancelImg = findViewById(R.id.ivCancel);
            cancelImg.setVisibility(View.VISIBLE);
            cancelImg.setTag(code);
            cancelImg.setOnClickListener(cancelListener == null ? this : cancelListener);
        }
        if (actionText != -1) {
            Button button = findViewById(R.id.btnAction);
            if (actionButtonFill) {
                button.setBackground(context.getResources().getDrawable(R.drawable.btn_dark_selector));
                button.setTextColor(context.getResources().getColorStateList(R.color.btn_dark_text_selector));
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) button.getLayoutParams();
                // Margins for the filled style: margin_16 on both sides and margin_20 below, with
                // a top margin of margin_20 only when a sub-message sits above the button, else 0.
                // The cast requires the button to live in a RelativeLayout.
                lp.setMargins((int) context.getResources().getDimension(R.dimen.margin_16),
                        subMessage == -1 ? 0 : (int) context.getResources().getDimension(R.dimen.margin_20),
                        (int) context.getResources().getDimension(R.dimen.margin_16),
                        (int) context.getResources().getDimension(R.dimen.margin_20)
                );
                button.setLayoutParams(lp);
            }
            button.setVisibility(View.VISIBLE);
            button.setTag(code);
            button.setText(actionText);
            button.setOnClickListener(listener == null ? this : listener);
        }
        // Any cancel, such as an outside touch when cancelable, clicks the cancel icon, so
        // cancelListener or onClick sees it; if showCancelButton was false, the icon got no
        // listener here.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                findViewById(R.id.ivCancel).performClick();
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btnAction:
            case R.id.ivCancel:
                dismiss();
                break;
        }
    }

}
