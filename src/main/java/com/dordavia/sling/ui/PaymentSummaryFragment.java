/*
 * Shows the outcome of a payment from the values passed in the fragment arguments. onCreate copies
 * those values into fields, and onCreateView uses them to fill the success or failure layout, the
 * amount, the order and transaction rows, and the payment method icon. For a successful payment
 * with the PAYTM_METHOD constant, a blocking loading dialog is shown, plans are refreshed after
 * one second, and event channel 8 closes the dialog. While the fragment is started it intercepts
 * back presses: a success finishes the activity, and a failure opens UpgradePlanFragment with the
 * same plan arguments.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.framework.core.events.EventListener;
import com.framework.core.events.EventManager;
import com.framework.core.logging.AppLogger;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.controller.LoginController;
import com.dordavia.sling.controller.PaymentController;
import com.dordavia.sling.controller.SubscriptionController;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.catalogue.Product;
import com.dordavia.sling.payment.GiapHelper;
import com.dordavia.sling.ui.utils.FontLoader;
import com.dordavia.sling.ui.utils.views.Button;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.TimeFormatter;
import com.dordavia.sling.util.UiUtils;

import java.util.Currency;

public class PaymentSummaryFragment extends BaseFragment implements EventListener, BaseActivity.BackPressInterceptor {

    private static final String TAG = "FrgPaymentSummary";
    /**
     * Filled in onCreateView and used only there, so each view reflects the argument values read
     * in onCreate.
     */
    private TextView summaryTitleView, summaryDescView, timeStampView, courseNameView, paymentMethodView,
            amountView, orderNoView, transactionNumberLabelView, transactionNumberView, courseLabelView;
    /**
     * Read from the EXTRA_RESULT argument; it picks the success or failure branch in onCreateView
     * and in intercept.
     */
    boolean successful;
    /**
     * String copies of the arguments. Missing string keys become empty strings, but they stay null
     * if the fragment has no arguments at all.
     */
    private String timestamp, paymentMethod, amount, currencyCode, orderId, transactionId, promotionalAmount, availableSessions, planDescription, planId, failureReason;
    private View rootView;
    private ImageView paymentMethodIcon;
    private View endSeparatorView;
    private Button startLearningButton;
    private LoadingDialog loadingDialog;
    /**
     * A missing EXTRA_PRODUCT_ID falls back to the catalogue's current product id.
     */
    private int planValidity, productId;

    /**
     * Created on the thread that builds the fragment, so the delayed plan refresh runs on that
     * thread's looper.
     */
    private Handler handler = new Handler();
    // Refreshes the plans; the loading dialog is closed when the plan result event arrives.
    private Runnable dismissLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            SubscriptionController.getInstance().fetchPlansOnce();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActivity().setTitle(getString(R.string.title_payment_summary));
        getActivity().findViewById(R.id.vShadow).setVisibility(View.GONE);

        Bundle bundle = getArguments();
        if (bundle != null) {
            successful = bundle.getBoolean("EXTRA_RESULT");
            timestamp = bundle.getString("EXTRA_TS", "");
            paymentMethod = bundle.getString("EXTRA_METHOD", "");
            amount = bundle.getString("EXTRA_AMOUNT", "");
            currencyCode = bundle.getString("EXTRA_CURRENCY_CODE", "");
            promotionalAmount = bundle.getString("EXTRA_PAYMENT_PROMOTIONAL_AMOUNT", "");
            availableSessions = bundle.getString("EXTRA_AVAILABLE_SESSIONS", "");
            orderId = bundle.getString("EXTRA_ORDER_ID", "");
            transactionId = bundle.getString("EXTRA_TRANSACTION_ID", "");
            failureReason = bundle.getString("EXTRA_PAYMENT_FAILURE_REASON", "");
            planId = bundle.getString("EXTRA_PLAN_ID", "");
            planDescription = bundle.getString("EXTRA_PLAN_DESCRIPTION", "");
            planValidity = bundle.getInt("EXTRA_PLAN_VALIDITY", 0);
            // The default is looked up only when the key is absent, so a stored id of 0 is kept as
            // 0.
            productId=bundle.getInt("EXTRA_PRODUCT_ID", CatalogueController.getInstance().getCurrentProductId());

            // The blocking dialog is used only for a successful payment made with this one method.
            // Every other case builds the screen without waiting.
            if (paymentMethod.equalsIgnoreCase(PaymentController.PAYTM_METHOD) && successful) {
                // Listening starts before the delayed refresh is posted, so the result event from
                // fetchPlansOnce cannot arrive before the fragment is registered.
                registerEvents();
                loadingDialog = new LoadingDialog(getActivity());
                loadingDialog.setMessage("Loading...");
                loadingDialog.setCancelable(false);
                // The dialog cannot be cancelled by the user, so it closes only when eventNotify
                // receives event 108 or 109.
                loadingDialog.setCanceledOnTouchOutside(false);
                showDialog(loadingDialog);
                handler.postDelayed(dismissLoadingRunnable, 1000);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Combined with the menu.clear in onCreateOptionsMenu, this leaves the action bar without
        // items for this screen.
        setHasOptionsMenu(false);
        AnalyticsHelper.getInstance().trackScreen(getActivity(), TAG,
                new AnalyticsEvent.AnalyticsEventBuilder()
                        .setScreenName(getString(R.string.anl_scr_payment_summary))
                        .build());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with trackScreen in onResume, so each visible period of the screen is reported as
        // one session.
        AnalyticsHelper.getInstance().endScreen(getActivity(), TAG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.frg_payment_summary, container, false);

        summaryTitleView = (TextView)rootView.findViewById(R.id.tvSummaryTitle);
        summaryDescView = (TextView)rootView.findViewById(R.id.tvSummaryDesc);
        timeStampView = (TextView)rootView.findViewById(R.id.tvTimeStamp);
        courseNameView = (TextView)rootView.findViewById(R.id.tvCourseName);
        paymentMethodView = (TextView)rootView.findViewById(R.id.tvPaymentMethod);
        amountView = (TextView)rootView.findViewById(R.id.tvAmount);
        orderNoView = (TextView)rootView.findViewById(R.id.tvOrderNo);
        transactionNumberLabelView = (TextView)rootView.findViewById(R.id.tvTransactionNumberStatic);
        transactionNumberView = (TextView)rootView.findViewById(R.id.tvTransactionNumber);
        paymentMethodIcon = (ImageView)rootView.findViewById(R.id.ivPaymentMethod);
        courseLabelView = (TextView)rootView.findViewById(R.id.tvLabelCourseName);

        endSeparatorView = rootView.findViewById(R.id.viewSummaryEndSeperator);

        startLearningButton = (Button)rootView.findViewById(R.id.btnStartLearning);
        // Only successful payments refresh the payment history and show the button. The button
        // leaves this flow through the splash screen instead of returning to earlier screens.
        if(successful) {
            PaymentController.getInstance().fetchPaymentHistory();
            startLearningButton.setVisibility(View.VISIBLE);
            startLearningButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UiUtils.openSplashScreen(getActivity());
                }
            });
        }

        if (successful) {
            summaryTitleView.setText(getString(R.string.lbl_payment_success));
            summaryDescView.setVisibility(View.GONE);
            summaryTitleView.setTextColor(getResources().getColor(R.color.green));
        } else {
            summaryTitleView.setText(getString(R.string.lbl_payment_failure));
            summaryTitleView.setTextColor(getResources().getColor(R.color.primary));

            // The generic failure text is linked first. If a failure reason exists, it replaces
            // that text below, so the last text set wins.
            String desc = (getString(R.string.lbl_payment_desc_failure_generic));
            linkDescription(desc);

            if(!StringUtils.isNullOrEmpty(failureReason)) {
                desc = String.format(getString(R.string.lbl_payment_desc_failure), failureReason);

                // For this method the reason is shown as plain text with no clickable span. The
                // movement method set by the earlier linkDescription call stays on the view.
                if(paymentMethod.equalsIgnoreCase(PaymentController.OOREDOO_IMI_METHOD)) {
                    desc = String.format(getString(R.string.lbl_payment_desc_failure_ooredoo_myanmar), failureReason);
                    summaryDescView.setText(desc);
                } else
                    linkDescription(desc);
            }

        }

        // The timestamp argument holds epoch milliseconds as a decimal string. A non-numeric value
        // makes Long.parseLong throw and stops the screen from being built.
        if (StringUtils.isNullOrEmpty(timestamp)) {
            timeStampView.setVisibility(View.GONE);
        } else {
            String timeStamp = TimeFormatter.formatMillis("dd MMM yyyy h:mm aa", Long.parseLong(timestamp));
            timeStampView.setText(timeStamp);
        }

        String productName = "";
        Product product = CatalogueController.getInstance().getProduct(productId);
        if (product != null) {
            productName = product.getProductName();
        }

        // An active subscription takes priority over the product name: the row is relabelled and
        // shows the premium item text even when a product was found.
        if (SubscriptionController.getInstance().hasActiveSubscription()) {
            courseLabelView.setText(R.string.lbl_payment_summary_item);
            courseNameView.setText(R.string.lbl_payment_summary_sling_premium);
        } else {
            // Without a subscription and without a product name, the whole course row container is
            // hidden rather than left blank.
            if (!StringUtils.isNullOrEmpty(productName)) {
                courseNameView.setText(productName);
            } else {
                rootView.findViewById(R.id.llCourseNameContainer).setVisibility(View.GONE);
            }

        }

        // Known method constants map to localized labels, and two of them share one label. Any
        // other method string is shown exactly as received.
        if (paymentMethod.equalsIgnoreCase(PaymentController.FORTUMO_METHOD)
                || paymentMethod.equalsIgnoreCase(PaymentController.ROBI_METHOD)) {
            paymentMethodView.setText(getActivity().getString(R.string.lbl_payment_method_fortumo));
        } else if(paymentMethod.equalsIgnoreCase(PaymentController.OOREDOO_IMI_METHOD)) {
            paymentMethodView.setText(getActivity().getString(R.string.lbl_payment_method_ooredoo_myanmar));
        } else if(paymentMethod.equalsIgnoreCase(PaymentController.OOREDOO_KUWAIT_METHOD)) {
            paymentMethodView.setText(getActivity().getString(R.string.lbl_payment_method_ooredoo_kuwait));
        } else if (paymentMethod.equalsIgnoreCase(PaymentController.GOOGLE_PLAY_METHOD)) {
            paymentMethodView.setText(getActivity().getString(R.string.lbl_payment_method_in_app));
        } else
            paymentMethodView.setText(paymentMethod);


        // For this method the label, the value row and the divider of the payment method section
        // are all hidden together.
        if (paymentMethod.equalsIgnoreCase(PaymentController.RAZORPAY_METHOD)) {
            rootView.findViewById(R.id.tvPaymentMethodLabel).setVisibility(View.GONE);
            rootView.findViewById(R.id.rlPaymentMethodContainer).setVisibility(View.GONE);
            rootView.findViewById(R.id.vPaymentMethodDivider).setVisibility(View.GONE);
        }

        String amt = "";

        // The promotional amount wins unless it is empty or parses to zero. For example, a
        // promotional amount of "0" with an amount of "99" shows 99, and "49" shows 49. A
        // non-numeric promotional string makes parseDouble throw.
        Double offerAmount = !StringUtils.isNullOrEmpty(promotionalAmount) ?  Double.parseDouble(promotionalAmount) : 0;
        if(offerAmount == 0)
            amt = amount;
        else
            amt = promotionalAmount;

        // The default symbol comes from the stored USER_COUNTRY setting. The Google Play branch
        // below may replace it.
        String symbol = LoginController.getInstance().getCurrencySymbol(SettingsManager.getInstance().getString("USER_COUNTRY", ""));
        if (paymentMethod.equalsIgnoreCase(PaymentController.ROBI_METHOD))
            amt += getString(R.string.robi_tax_string);
        if (paymentMethod.equalsIgnoreCase(PaymentController.GOOGLE_PLAY_METHOD)) {
            // planId must parse as an integer, because it is used to find the plan whose SKU title
            // is looked up.
            String skuAmount = GiapHelper.getInstance().getSkuTitle(SubscriptionController.getInstance().getPlan(Integer.parseInt(planId)).getSkuId());
            if (StringUtils.isNotBlank(skuAmount)) {
                AppLogger.log(Log.INFO, TAG, "In-App Amount from sku details : " + skuAmount);
                // A non-blank SKU title replaces the amount completely, and the symbol is cleared
                // so nothing is put in front of it.
                amt = skuAmount;
                symbol = "";
            } else {
                if (StringUtils.isNotBlank(currencyCode)) {
                    // With no SKU title, the symbol comes from the ISO currency code in the
                    // arguments. Currency.getInstance throws IllegalArgumentException for a code
                    // it does not recognise.
                    java.util.Currency c = Currency.getInstance(currencyCode);
                    symbol = c.getSymbol();
                }
                AppLogger.log(Log.INFO, TAG, "In-App Amount from Plan info : " + amt);
            }

        }
        amountView.setText(symbol + StringUtils.getFormattedDoubleStringWithNoDecimalValue(amt));

        // The order id is trimmed only for this check; the untrimmed value is what gets displayed.
        // An empty id shows the empty-value placeholder.
        if(!StringUtils.isNullOrEmpty(orderId.trim())) {
            orderNoView.setText(orderId);
        } else {
            orderNoView.setText(getActivity().getString(R.string.str_empty_value));
        }
        String txnId = transactionId;
        // The displayed id is cut at the first dot, so "12345.0" is shown as "12345".
        if (transactionId.contains(".")) {
            txnId = transactionId.substring(0, transactionId.indexOf("."));
        }

        if(!StringUtils.isNullOrEmpty(transactionId.trim())){

            // The comparison uses the raw, untrimmed id. The exact string "-1" hides the label,
            // the value and the end separator, just as an empty id does.
            if (transactionId.equals("-1")) {
                transactionNumberLabelView.setVisibility(View.GONE);
                transactionNumberView.setVisibility(View.GONE);
                endSeparatorView.setVisibility(View.GONE);
            } else {
                transactionNumberLabelView.setVisibility(View.VISIBLE);
                transactionNumberView.setVisibility(View.VISIBLE);
                endSeparatorView.setVisibility(View.VISIBLE);
                transactionNumberView.setText(txnId);
            }
        } else {

            transactionNumberLabelView.setVisibility(View.GONE);
            transactionNumberView.setVisibility(View.GONE);
            endSeparatorView.setVisibility(View.GONE);

        }

        int paymentIcon = UiUtils.getPaymentIcon(paymentMethod);
        paymentMethodIcon.setImageResource(paymentIcon);

        return rootView;
    }

    /**
     * Sets the description and makes its last ten characters clickable, so a tap there acts like a
     * back press. The text must be at least ten characters long, or the span start becomes
     * negative and setSpan throws.
     */
    private void linkDescription(String desc) {
        SpannableString span = new SpannableString(desc);
        span.setSpan(new BackPressSpan(getActivity()), desc.length()-10, desc.length(), 0);
        summaryDescView.setText(span, TextView.BufferType.SPANNABLE);
        summaryDescView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Static, and it holds only the Context given to it, so the span keeps no reference to the
     * fragment.
     */
    public static class BackPressSpan extends ClickableSpan {
        Context context;

        public BackPressSpan(Context context) {
            this.context = context;
        }

        @Override
        public void updateDrawState(TextPaint ds){
            // Draws the clickable part in bold with the app's primary colour, in place of the
            // default link style.
            Typeface myTypeface = Typeface.create(FontLoader.getTypeface(context.getAssets(), "fonts/Roboto-Bold.ttf"), Typeface.BOLD);
            ds.setColor(context.getResources().getColor(R.color.primary));
            ds.setAntiAlias(true);
            ds.setTypeface(myTypeface);
        }

        @Override
        public void onClick(View view) {
            ((BaseActivity)context).onBackPressed();
        }
    }

    @Override
    public void onDestroyView() {
        // Unregisters from channel 8 even when registerEvents was never called.
        unregisterEvents();
        super.onDestroyView();
    }

    @Override
    public boolean intercept() {

        // A successful payment closes the whole activity instead of going back to earlier screens.
        if (successful) {
            AppLogger.log(Log.DEBUG, TAG, "onBackPressed: Payment Successful");
            getActivity().finish();
        } else {

            if(paymentMethod.equalsIgnoreCase(PaymentController.OOREDOO_KUWAIT_METHOD)) {
                // For this method, back stack entries are popped by the empty-string name,
                // inclusive, before the upgrade screen is shown.
                getActivity().getSupportFragmentManager().popBackStack("", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            AppLogger.log(Log.DEBUG, TAG, "onBackPressed: Payment Not Successful");
            // Passes the plan values back, so the upgrade screen can be rebuilt with the same
            // plan, amount and subscription state.
            Bundle bundle = new Bundle();
            bundle.putString("EXTRA_PAYMENT_AMOUNT", amount);
            bundle.putString("EXTRA_PAYMENT_PROMOTIONAL_AMOUNT", promotionalAmount);
            bundle.putString("EXTRA_AVAILABLE_SESSIONS", availableSessions);
            bundle.putString("EXTRA_PLAN_DESCRIPTION", planDescription);
            bundle.putInt("EXTRA_PLAN_VALIDITY", planValidity);
            bundle.putString("EXTRA_PLAN_ID", planId);
            bundle.putBoolean("EXTRA_IS_CATALAGUE_SUBSCRIPTION", SubscriptionController.getInstance().hasActiveSubscription());
            Fragment frag = Fragment.instantiate(getActivity(), UpgradePlanFragment.class.getName(), bundle);
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.flContainer, frag);
            ft.commit();
        }
        ((BaseActivity) getActivity()).setBackPressInterceptor(null);
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();

        ((BaseActivity) getActivity()).setBackPressInterceptor(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        ((BaseActivity) getActivity()).setBackPressInterceptor(null);
    }

    @Override
    public int eventNotify(int eventID, Object data) {
        // Both event IDs close the loading dialog. The method returns 2 for every event ID,
        // whether or not it matched.
        switch (eventID) {
            case 108:
            case 109:
                dismissDialog(loadingDialog);
                break ;
        }

        return 2;
    }

    private void registerEvents() {
        // Registers on channel 8 with the value 1000. This happens only from the branch in
        // onCreate that shows the loading dialog.
        EventManager.getInstance().getChannel(8).register(this, 1000);
    }

    private void unregisterEvents() {
        EventManager.getInstance().getChannel(8).unregister(this);
    }
}
