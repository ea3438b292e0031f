/*
 * Shows a notification dialog with a banner image, a message, an action button and a close icon,
 * all set up in the constructor. Both clickable views carry objectTag. Each uses the listener the
 * caller passes for it, or this dialog's own onClick when that listener is null, which simply
 * dismisses. dismissOnBack decides whether the back key and outside touches can cancel the dialog.
 * setDismissOnBack can change that later, and when it allows cancelling, it routes a cancel
 * through a click on the close icon.
 */
package com.dordavia.sling.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dordavia.sling.expert.R;
import com.dordavia.sling.ui.utils.views.Button;
import com.dordavia.sling.ui.utils.views.TextView;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;

/**
 * This dialog can be used to show notifications to user in
 * various types of layouts. It has following components:
 * 01. An image on top
 * 02. A centered text message
 * 02. A button (primary interaction)
 * 03. A cross icon (secondary interaction)
 */
public class NotifyDialog2 extends Dialog implements View.OnClickListener {

    ImageView banner, cancelButton;
    TextView message;
    Button actionButton;
    boolean dismissOnBack;

    public NotifyDialog2(Context context, int objectTag, String prompt, String actionButtonText,
                         int iconResourceId, boolean dismissOnBack,
                         View.OnClickListener buttonListener, View.OnClickListener cancelListener) {
        super(context);

        this.setCancelable(dismissOnBack);
        this.setCanceledOnTouchOutside(dismissOnBack);

        setContentView(R.layout.dlg_notify);
        // The animation style is set on the window attributes here in the constructor, so it takes
        // effect for the dialog's show and hide.
        getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        banner = (ImageView) findViewById(R.id.ivBanner);
        banner.setImageResource(iconResourceId);

        message = (TextView) findViewById(R.id.tvMessage);
        // A null or blank prompt shows an empty message instead.
        message.setText(StringUtils.isNotBlank(prompt) ? prompt : "");

        cancelButton = (ImageView) findViewById(R.id.ivCancel);
        cancelButton.setTag(objectTag);
        // When no cancelListener is given, the close icon falls back to onClick, which dismisses
        // the dialog.
        cancelButton.setOnClickListener(cancelListener == null ? this : cancelListener);

        actionButton = (Button) findViewById(R.id.btnAction);
        actionButton.setTag(objectTag);
        actionButton.setText(StringUtils.isNotBlank(actionButtonText) ? actionButtonText : "");
        actionButton.setOnClickListener(buttonListener == null ? this : buttonListener);
    }

    /**
     * Handles only the action button and the close icon, dismissing in both cases; the tag is not
     * read here.
     */
    public void onClick(View view) {
        int viewId = view.getId();

        if (viewId == R.id.btnAction || viewId == R.id.ivCancel) {
            this.dismiss();
        }
    }

    public void setDismissOnBack(boolean dismiss) {
        dismissOnBack = dismiss;
        bindCancelListener(dismissOnBack);
    }

    private void bindCancelListener(boolean allow) {
        setCancelable(allow);
        setCanceledOnTouchOutside(allow);

        if (allow) {
            // A cancel from the back key or an outside touch becomes a click on the close icon, so
            // cancelListener, or the default dismiss, handles it too.
            this.setOnCancelListener(new OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    findViewById(R.id.ivCancel).performClick();
                }
            });
        }
    }

    public void resizeBanner() {
        banner = (ImageView) findViewById(R.id.ivBanner);

        // This cast requires the banner's parent in dlg_notify to be a RelativeLayout.
        RelativeLayout.LayoutParams lps = (RelativeLayout.LayoutParams) banner.getLayoutParams();
        lps.width = (int) UiUtils.dpToPx(getContext(), 160);
        lps.height = (int) UiUtils.dpToPx(getContext(), 160);

        // The changed params are set back on the view so that the new 160 by 160 dp size takes
        // effect.
        banner.setLayoutParams(lps);
    }
}
