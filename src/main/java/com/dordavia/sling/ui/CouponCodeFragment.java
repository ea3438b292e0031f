/*
 * Collects a coupon code for the plan ID passed in the arguments and applies it through
 * PaymentController, then moves on to the payment summary or goes back with an error. The input
 * length limit comes from the payment configuration when there is one, and the apply button is
 * enabled only for non-blank text. Tapping it with a network connection shows a modal loading
 * dialog and starts a coupon payment. The result comes back as event 229 or 231 on channel 18,
 * which is subscribed only between onStart and onStop, and both paths dismiss the dialog.
 */
package com.dordavia.sling.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dordavia.sling.database.UserSession;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.controller.PaymentController;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.payment.CouponConfig;
import com.dordavia.sling.model.payment.PaymentConfig;
import com.dordavia.sling.payment.PaymentParams;
import com.dordavia.sling.ui.utils.views.Button;
import com.dordavia.sling.util.NetworkUtils;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;
import com.framework.core.events.EventListener;
import com.framework.core.events.EventManager;

import java.util.Locale;

public class CouponCodeFragment extends BaseFragment implements EventListener {
    /**
     * The argument key under which the caller passes the plan ID.
     */
    public static String PLAN_ID_KEY = "PLAN_ID";

    View rootView;
    /**
     * Stays "-1" when the fragment has no arguments or they lack the plan key, and is passed as-is
     * to the payment request.
     */
    String planId = "-1";


    private ApplyCouponClickListener applyClickListener = new ApplyCouponClickListener();

    private LoadingDialog loadingDialog;

    private EditText couponCodeInput;
    private Button payNowButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.frg_coupon_code, container, false);

        getActivity().setTitle(getString(R.string.title_coupon_code));

        if (getArguments() != null) {
            planId = getArguments().getString(PLAN_ID_KEY, "-1");
        }

        loadingDialog = createLoadingDialog();
        couponCodeInput = (EditText) rootView.findViewById(R.id.etCouponCode);
        payNowButton = (Button) rootView.findViewById(R.id.btnPayNow);
        payNowButton.setOnClickListener(applyClickListener);

        //set length limit for text field
        PaymentConfig paymentConfig= PaymentController.getInstance().getPaymentConfig();
        if(paymentConfig!=null)
        {
            CouponConfig couponConfig =paymentConfig.getCouponConfig();
            if(couponConfig !=null)
            {
                // A configured length of zero or less falls back to 10. Example: 0 gives a
                // 10-character limit, and 8 gives 8. Without a payment or coupon config, no length
                // filter is set.
                int length=couponConfig.getCouponCodeLength()>0?couponConfig.getCouponCodeLength():10;
                couponCodeInput.setFilters(new InputFilter[] {  new InputFilter.LengthFilter(length) });
            }
        }

        couponCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The watcher detaches itself while it moves the cursor to the end of the text and
                // then reattaches, so it does not run again for its own change. After each edit it
                // updates the apply button.
                couponCodeInput.removeTextChangedListener(this);
                couponCodeInput.setSelection(couponCodeInput.getText().length());
                couponCodeInput.addTextChangedListener(this);

                updateApplyButton();
            }
        });

        // The input gets focus and the keyboard opens as soon as the screen is created.
        couponCodeInput.requestFocus();
        showKeyboard();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        subscribeEvents();
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsEvent event = new AnalyticsEvent.AnalyticsEventBuilder().setScreenName(getString(R.string.anl_scr_coupon_code)).build();
        AnalyticsHelper.getInstance().trackScreen(getActivity(), "FrgCouponCode", event);
    }

    @Override
    public void onPause() {
        super.onPause();
        AnalyticsHelper.getInstance().endScreen(getActivity(), "FrgCouponCode");
    }

    @Override
    public void onStop() {
        super.onStop();
        unsubscribeEvents();
    }

    private void subscribeEvents() {
        EventManager.getInstance().getChannel(18).register(this, 1000);
    }

    private void unsubscribeEvents() {
        EventManager.getInstance().getChannel(18).unregister(this);
    }

    private void updateApplyButton() {
        // Whitespace-only input counts as empty, which disables and dims the button. Example: "  "
        // gives alpha 0.5, and "ab" gives alpha 1.0.
        if (StringUtils.isNullOrEmpty(couponCodeInput.getText().toString().trim())) {
            payNowButton.setEnabled(false);
            payNowButton.setAlpha(0.5f);
        } else {
            payNowButton.setEnabled(true);
            payNowButton.setAlpha(1.0f);
        }
    }

    @Override
    public int eventNotify(int id, Object data) {
        switch (id) {
            // A successful apply replaces the container with the payment summary and passes the
            // event's Bundle on unchanged as its arguments.
            case 229:
                dismissDialog(loadingDialog);
                Bundle bundle = (Bundle) data;
                PaymentSummaryFragment summaryFragment = new PaymentSummaryFragment();
                summaryFragment.setArguments(bundle);
                FragmentManager fm = getActivity().getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.flContainer, summaryFragment);
                ft.commit();
                break;

            case 231:
                // On failure the event data is the message to show. Dismissing, going back and
                // showing the toast are posted to the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog(loadingDialog);
                        getActivity().onBackPressed();
                        UiUtils.showToast((String) data, Toast.LENGTH_SHORT);
                    }
                });
                break;
        }
        // Every event id, handled or not, returns 3.
        return 3;
    }

    private LoadingDialog createLoadingDialog() {
        return new LoadingDialog(getActivity());
    }

    private class ApplyCouponClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Offline, only a toast is shown and no request starts, so no loading dialog is left
            // waiting for an event.
            if (!NetworkUtils.isNetworkAvailable()) {
                UiUtils.showResToast(R.string.msg_not_connected_to_internet, Toast.LENGTH_SHORT);
            } else {
                loadingDialog.setMessage(getString(R.string.msg_applying_code));
                // The dialog cannot be cancelled by back or an outside touch, so it stays up until
                // event 229 or 231 dismisses it.
                loadingDialog.setCancelable(false);
                loadingDialog.setCanceledOnTouchOutside(false);
                loadingDialog.show();
                // The code is trimmed and lowercased with Locale.ROOT, so the result does not
                // depend on the device language. Example: " SAVE10 " becomes "save10".
                PaymentParams paymentParams = new PaymentParams(couponCodeInput.getText().toString().trim().toLowerCase(Locale.ROOT), UserSession.getInstance().getUserName(), planId);
                PaymentController.getInstance().startPayment(PaymentController.COUPON_METHOD, paymentParams, null);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The loading dialog is dismissed with the view, so it does not stay on screen after the
        // fragment's view is gone.
        dismissDialog(loadingDialog);
    }
}
