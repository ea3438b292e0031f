/*
 * A dialog built on AddNoteDialog that swaps in the dlg_progress layout, whose tvMessage view
 * setMessage fills.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.widget.TextView;

import com.dordavia.sling.expert.R;

public class LoadingDialog extends AddNoteDialog {
    public LoadingDialog(Context context) {
        super(context);
        setContentView(R.layout.dlg_progress);
    }

    public void setMessage(String message) {
        ((TextView) findViewById(R.id.tvMessage)).setText(message);
    }
}
