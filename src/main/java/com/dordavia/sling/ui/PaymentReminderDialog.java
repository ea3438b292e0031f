/*
 * Shows an upgrade reminder whose views are bound in onCreate, so the view fields are null until
 * the dialog is created. Close dismisses it; Upgrade opens ScrMyPlan and then dismisses. Every
 * dismissal, including the one Dialog.cancel makes on an outside touch, goes through the
 * overridden dismiss and records PAYMENT_DIALOG_DISMISSED in SettingsManager, so the flag is set
 * however the dialog closes.
 */
package com.dordavia.sling.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.controller.UserSettingsController;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.ui.utils.views.Button;
import com.dordavia.sling.ui.utils.views.TextView;
import com.dordavia.sling.util.SettingsManager;

public class PaymentReminderDialog extends Dialog implements View.OnClickListener {
    private Context context;
    TextView planDescriptionView;
    ImageView closeButton;
    Button upgradeButton;
    LinearLayout practiceContainer;

    public PaymentReminderDialog(Context context) {
        super(context);
        this.context = context;
        setCanceledOnTouchOutside(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_payment_reminder);
        getWindow().getAttributes().windowAnimations = R.style.PaymentDialogAnimation;

        bindViews();
    }

    private void bindViews() {
        planDescriptionView = findViewById(R.id.tvPlanDescription);
        closeButton = findViewById(R.id.ivClose);
        upgradeButton = findViewById(R.id.btnUpgrade);

        closeButton.setOnClickListener(this);
        upgradeButton.setOnClickListener(this);
        practiceContainer = findViewById(R.id.llPractiveWithExperts);
        // The practice-with-experts block appears only while expert chat is enabled in user
        // settings.
        practiceContainer.setVisibility(UserSettingsController.getInstance().isExpertChatEnabled() ? View.VISIBLE : View.GONE);
        // The format string's placeholder takes the bot count label from CatalogueController.
        String text = String.format(context.getString(R.string.lbl_unlock_all_x_courses_now_no_tick),
                CatalogueController.getInstance().getBotCountLabel(false));
        TextView tvUnlockAllCourses = findViewById(R.id.tvUnlockAllCourses);
        tvUnlockAllCourses.setText(text);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivClose:
                dismiss();
                break;
            case R.id.btnUpgrade:
                // Starts the plan screen with this dialog's stored context before dismissing.
                ScrMyPlan.start(context, getContext().getString(R.string.anl_payment_options_from_product), 2, true);
                dismiss();
                break;
        }
    }

    @Override
    public void dismiss() {
        // super.dismiss runs first and the flag is written afterwards, on every call, including
        // repeated ones.
        super.dismiss();
        SettingsManager.getInstance().putBoolean("PAYMENT_DIALOG_DISMISSED", true);
    }
}
