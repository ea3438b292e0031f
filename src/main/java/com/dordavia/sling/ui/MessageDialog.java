/*
 * Extends ConfirmationDialog with outside-touch cancelling and, optionally, a cancel listener that
 * clicks the negative button, so cancelling runs the same handler as pressing it;
 * clearCancelListener removes that link.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.dordavia.sling.expert.R;

public class MessageDialog extends ConfirmationDialog {
    public MessageDialog(Context context, int iconRes, String title, String message, String actionText, boolean cancelable, View.OnClickListener listener, boolean cancelOnCancelable) {
        super(context, iconRes, title, message, actionText, cancelable, listener);
        enableCancelAction(cancelOnCancelable);
    }

    private void enableCancelAction(boolean enable) {
        // Outside-touch cancelling is turned on whether or not enable is set; enable only decides
        // what cancelling triggers.
        setCanceledOnTouchOutside(true);
        if (enable) {
            setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    findViewById(R.id.btnNegative).performClick();
                }
            });
        }

    }

    public void clearCancelListener() {
        setOnCancelListener(null);
    }
}
