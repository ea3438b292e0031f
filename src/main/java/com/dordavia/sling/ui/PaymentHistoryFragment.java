/*
 * Lists the user's past payments and, above the list, either shows the current plan subscription
 * or offers one. Payment history comes from PaymentController: loadPaymentHistory shows the cached
 * list, starts a server fetch, or shows the empty view. The fetch result comes back through
 * eventNotify, which receives events from channel 8 between onCreate and onDestroy.
 * refreshSubscriptionViews chooses between the subscription banner, the active-subscription box
 * and the unlock button, using state from SubscriptionController, PlanManager and
 * CatalogueController, and it runs again when a plan event arrives. Tapping a row opens
 * PaymentHistorySummaryFragment with that payment's details. Tapping the cancellation area opens a
 * confirmation dialog whose positive button unsubscribes, and the outcome again arrives through
 * eventNotify.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.framework.core.events.EventListener;
import com.framework.core.events.EventManager;
import com.framework.core.logging.AppLogger;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.controller.LoginController;
import com.dordavia.sling.controller.PaymentController;
import com.dordavia.sling.controller.SubscriptionController;
import com.dordavia.sling.database.PlanManager;
import com.dordavia.sling.database.ProductManager2;
import com.dordavia.sling.database.UserSession;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.Plan;
import com.dordavia.sling.model.UserPlanSubscription;
import com.dordavia.sling.model.catalogue.Catalogue;
import com.dordavia.sling.model.payment.PaymentHistoryItem;
import com.dordavia.sling.status.PaymentProvider;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.TimeFormatter;
import com.dordavia.sling.util.UiUtils;

import java.util.ArrayList;
import java.util.Currency;

public class PaymentHistoryFragment extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, EventListener {

    private static final String TAG = "FrgPaymentHistory";

    /**
     * Inflated layout root. setContentVisibility looks its views up from this on every call, so it
     * must be assigned before loadPaymentHistory runs.
     */
    private View rootView;

    /* Objects */
    private ArrayList<PaymentHistoryItem> paymentHistoryItems;

    /* Adapters */
    private PaymentHistoryAdapter adapter;

    /* Views */
    ListView historyList;
    TextView emptyTitleView;
    TextView emptySubtitleView;
    /**
     * Refers to the same tvEmptyListSubTitle view as emptySubtitleView. refreshSubscriptionViews
     * hides it while a subscription is active and shows it again when no plans are available.
     */
    TextView emptySubtitleText;

    /* Dialogs */
    private ConfirmationDialog confirmDialog;

    LinearLayout subscriptionBanner;
    RelativeLayout cancellationLayout;
    LinearLayout activeSubscriptionLayout;
    Button unlockButton;

    private TextView subscriptionDateText;

    /**
     * The first plan subscription of the user, if any.
     */
    private UserPlanSubscription subscription;
    /**
     * Shown while an unsubscribe request is pending; both unsubscribe result branches in
     * eventNotify dismiss it.
     */
    private LoadingDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Register for payment history events.
        registerForEvents();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frg_payment_history, container, false);
        getActivity().setTitle(R.string.option_payment_history);

        // setupViews and the setContentVisibility calls inside it look views up from rootView, so
        // it must be assigned first.
        setupViews();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Analytics.
        AnalyticsHelper.getInstance().trackScreen(getActivity(), TAG, new AnalyticsEvent.AnalyticsEventBuilder()
                .setScreenName(getString(R.string.anl_scr_payment_history)).build());
    }

    /**
     * Method to setup views
     */
    void setupViews() {
        historyList = (ListView) rootView.findViewById(R.id.lvPaymentHistory);
        adapter = new PaymentHistoryAdapter();

        // Looked up before anything else because refreshSubscriptionViews, called at the end,
        // changes its visibility.
        emptySubtitleText = (TextView) rootView.findViewById(R.id.tvEmptyListSubTitle);

        // The adapter reads paymentHistoryItems directly rather than holding its own copy, so
        // filling the field here before setAdapter lets the first layout pass already show the
        // rows.
        loadPaymentHistory();

        historyList.setAdapter(adapter);

        // Set the empty text.
        emptySubtitleText.setText(getString(R.string.msg_no_payment_history_text));

        // Set the empty label.
        emptyTitleView = (TextView) rootView.findViewById(R.id.tvEmptyListTitle);
        emptySubtitleView = (TextView) rootView.findViewById(R.id.tvEmptyListSubTitle);
        // Controls only the texts inside the empty-list block; whether the block itself is visible
        // is decided separately by setContentVisibility.
        emptyTitleView.setVisibility(View.GONE);
        emptySubtitleView.setVisibility(View.VISIBLE);

        // Set the item click listener
        historyList.setOnItemClickListener(this);

        /* subscription views. */
        subscriptionBanner = (LinearLayout) rootView.findViewById(R.id.llCatalogueSubscriptionBanner);
        activeSubscriptionLayout = (LinearLayout) rootView.findViewById(R.id.llCatalogueSubscriptionActive);
        cancellationLayout = (RelativeLayout) rootView.findViewById(R.id.rlSubscriptionCancellation);
        // Looked up inside activeSubscriptionLayout rather than rootView, so this is the date text
        // of that box.
        subscriptionDateText = (TextView) activeSubscriptionLayout.findViewById(R.id.tvCatalogueSubscriptionDate);
        unlockButton = (Button) rootView.findViewById(R.id.btnCatalogueUnlock);

        // Called last because it uses every subscription view field assigned above, as well as
        // emptySubtitleText.
        refreshSubscriptionViews();
    }


    /**
     * Method to handle subscription views state
     */
    private void refreshSubscriptionViews() {
        // Without an active subscription only the banner is hidden; the active box, the
        // cancellation area and the unlock button keep whatever visibility the layout gave them.
        if (SubscriptionController.getInstance().hasActiveSubscription()) {
            emptySubtitleText.setVisibility(View.GONE);
            // If trial period used by user then display activeSubscriptionLayout
            // Else not.
            if (SubscriptionController.getInstance().isTrialUsed()) {
                subscriptionBanner.setVisibility(View.GONE);
                activeSubscriptionLayout.setVisibility(View.VISIBLE);

                // get the active subscription.
                ArrayList<UserPlanSubscription> subscriptions = ProductManager2.getInstance().getAllSubscriptions();

                // Reset on every refresh so that an earlier value is not kept when the list is now
                // empty; onClick and eventNotify read this field later.
                subscription = null;
                // get one of the plans that the user has subscribed for.
                if (!subscriptions.isEmpty()) {
                    // Only the first entry returned by ProductManager2 is used, even when the user
                    // has several subscriptions.
                    subscription = subscriptions.get(0);
                }
                if (subscription != null) {
                    // Get the plan for the plan id in subscription object.
                    Plan plan = PlanManager.getInstance().getPlan(subscription.getPlanId());
                    // If either the subscription or its plan is missing, the state set above stays
                    // as it is (banner hidden, active box shown) and no date is filled in; a later
                    // plan event in eventNotify calls this method again.
                    if (plan != null) {
                        // Show the active subscription layout only if the plan validity
                        // has fewer than four digits.
                        if (String.valueOf(plan.getPlanValidity()).length() < 4) {
                            // Example: a validity of 365 becomes "365", length 3, so this branch
                            // runs; a validity of 1000 has length 4, and the else branch hides
                            // both the banner and the active box.
                            subscriptionBanner.setVisibility(View.GONE);

                            activeSubscriptionLayout.setVisibility(View.VISIBLE);

                            int stringRes = -1;
                            // Show the cancel subscription button if its a renewal plan else hide.
                            if (subscription.isRenewal()) {
                                // The click listener is attached only here, after subscription has
                                // been set to a renewing subscription, and the
                                // rlSubscriptionCancellation case in onClick relies on that field.
                                cancellationLayout.setVisibility(View.VISIBLE);
                                cancellationLayout.setOnClickListener(this);
                                stringRes = R.string.msg_subscription_renews_on;
                            } else {
                                cancellationLayout.setVisibility(View.GONE);
                                cancellationLayout.setOnClickListener(null);
                                stringRes = R.string.msg_subscription_expires_on;
                            }

                            // Setup the date in the subscription date text view.
                            subscriptionDateText.setText(String.format(getString(stringRes),
                                    TimeFormatter.formatMillis("dd MMMM yyyy",
                                            subscription.getSubscriptionExipryTs())));
                        } else {
                            subscriptionBanner.setVisibility(View.GONE);
                            activeSubscriptionLayout.setVisibility(View.GONE);

                        }
                    }
                }

            } else {
                // Trial not used yet: the banner advertises plans in place of the active box.
                subscriptionBanner.setVisibility(View.VISIBLE);
                // Get the catalogues which are available to the user.
                ArrayList<Catalogue> catalogues = CatalogueController.getInstance()
                        .getCatalogues();

                // With no catalogues the banner stays visible with its layout text, and the code
                // drops through to hide the active box and show the unlock button.
                if (catalogues != null && !catalogues.isEmpty()) {
                    // Get all the plans available for the catalogue.
                    ArrayList<Plan> plans = PlanManager.getInstance().getAvailablePlans();
                    // The first catalogue is made the controller's current catalogue before the
                    // banner text is chosen.
                    if (plans != null && !plans.isEmpty()) {
                        // Set catalogue id in controller to this catalogue.
                        CatalogueController.getInstance().setCurrentCatalogueId(
                                catalogues.get(0).getCatalogueId());

                        // If there's a single plan the show the description along with the offer text
                        // if any.
                        if (plans.size() == 1) {
                            // Set the message to be plan text.
                            ((TextView) subscriptionBanner.findViewById(R.id.tvCatalogueSubscriptionStatus))
                                    .setText("" + plans.get(0).getPlanDescription());
                            // With exactly one plan the banner shows that plan's description, and
                            // the offer line appears only if the offer is not blank. With several
                            // plans a generic message replaces the description and the offer line
                            // is hidden.
                            String offerText = plans.get(0).getOffer();
                            if (StringUtils.isNotBlank(offerText)) {
                                subscriptionBanner.findViewById(R.id.tvPaymentMethodOfferText).
                                        setVisibility(View.VISIBLE);
                                ((TextView) subscriptionBanner.findViewById(R.id.tvPaymentMethodOfferText)).
                                        setText(offerText);
                            } else {
                                subscriptionBanner.findViewById(R.id.tvPaymentMethodOfferText).
                                        setVisibility(View.GONE);
                            }
                        } else  if (plans.size() > 1){
                            // Set the message to be access to all topics.
                            ((TextView) subscriptionBanner.findViewById(R.id.tvCatalogueSubscriptionStatus))
                                    .setText(getString(R.string.lbl_get_access_to_all_topics));
                            subscriptionBanner.findViewById(R.id.tvPaymentMethodOfferText).
                                    setVisibility(View.GONE);
                        } else {
                            UiUtils.showToast(this.getResources()
                                    .getString(R.string.error_occurred), Toast.LENGTH_SHORT);
                            return;
                        }
                    } else {
                        // No plan available for this catalogue.
                        // Hide the subscription banner and show empty subtitle view.
                        subscriptionBanner.setVisibility(View.GONE);
                        // The banner is hidden, but the lines below still show the unlock button.
                        emptySubtitleText.setVisibility(View.VISIBLE);

                    }

                }
                // Reached whether or not catalogues or plans were found, so the unlock button
                // appears in every trial-unused case that gets this far.
                activeSubscriptionLayout.setVisibility(View.GONE);
                unlockButton.setVisibility(View.VISIBLE);
                unlockButton.setOnClickListener(this);
            }
        } else {
            subscriptionBanner.setVisibility(View.GONE);
        }

    }

    /**
     * @param showLoader  true to show loading animation, else false
     * @param listVisible true to show the payment history list, else false
     * @param noItemTxt   true to show the empty list view, else false
     */
    private void setContentVisibility(boolean showLoader, boolean listVisible, boolean noItemTxt) {
        // Looks up all three views on every call, so it works as soon as rootView is inflated,
        // even before setupViews assigns historyList. Each caller passes exactly one true flag,
        // meaning loading, list or empty.
        ProgressBar ivLoading = (ProgressBar) rootView.findViewById(R.id.ivLoadingList);
        ListView lvNotifications = (ListView) rootView.findViewById(R.id.lvPaymentHistory);
        View llNoArticles = rootView.findViewById(R.id.llEmptyList);
        ivLoading.setVisibility(showLoader ? View.VISIBLE : View.GONE);
        lvNotifications.setVisibility(listVisible ? View.VISIBLE : View.GONE);
        llNoArticles.setVisibility(noItemTxt ? View.VISIBLE : View.GONE);
    }

    /**
     * Method to load the payment history held by the payment controller.
     */
    private void loadPaymentHistory() {
        // Get the payment history from the controller.
        paymentHistoryItems = PaymentController.getInstance().getPaymentHistory();

        // If items list is empty and the subscription controller allows it then fetch the
        // payment history from the server.
        if((paymentHistoryItems == null || paymentHistoryItems.isEmpty()) &&
                SubscriptionController.getInstance().hasFreeSessionsLeft()) {
            // Show the loading icon while fetching the payment history from server
            setContentVisibility(true, false, false);
            // Fetch the payment history from the server.
            PaymentController.getInstance().fetchPaymentHistory();

        } else if (paymentHistoryItems != null && !paymentHistoryItems.isEmpty()) {
            // Display the saved payment history list
            setContentVisibility(false, true, false);

        } else {
            // Display the empty list view
            setContentVisibility(false, false, true);
        }
    }

    /**
     * Method to register for payment history events.
     */
    private void registerForEvents() {
        // Registration happens once in onCreate and is undone in onDestroy, so this fragment
        // receives events for its whole lifetime, not only while its view exists.
        EventManager.getInstance().getChannel(8)
                .register(this, 1000);
    }

    /**
     * Method to un-register from payment history events.
     */
    private void unregisterFromEvents() {
        EventManager.getInstance().getChannel(8)
                .unregister(this);
    }

    /**
     * Adapter for the list
     */
    private class PaymentHistoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null list counts as empty, so the ListView shows no rows until a list has been
            // loaded.
            if (paymentHistoryItems != null) {
                return paymentHistoryItems.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            // Rows are read from paymentHistoryItems by position, both in getView and in
            // onItemClick, so this method returns null and getItemId returns 0.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Child views are looked up and cached in a PaymentHistoryViewHolder only for newly
            // inflated rows; recycled rows reuse the holder stored in their tag.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.payment_history_list_item, parent, false);

                PaymentHistoryViewHolder vh = new PaymentHistoryViewHolder();
                vh.icon = (ImageView) convertView.findViewById(R.id.ivIcon);
                vh.orderNoText = (TextView) convertView.findViewById(R.id.tvOrderNo);
                vh.dateTimeText = (TextView) convertView.findViewById(R.id.tvDateTime);
                vh.amountText = (TextView) convertView.findViewById(R.id.tvAmount);
                vh.divider = convertView.findViewById(R.id.divider);

                convertView.setTag(vh);
            }
            PaymentHistoryViewHolder vh = (PaymentHistoryViewHolder) convertView.getTag();
            // position is always below getCount, which reads this same list.
            PaymentHistoryItem item = paymentHistoryItems.get(position);
            vh.icon.setImageResource(getPaymentIconRes(item.getPaymentMethodId()));
            vh.orderNoText.setText(String.format(getString(R.string.payment_trasaction_order_no),
                    item.getOrderId()));
            vh.dateTimeText.setText(TimeFormatter.formatMillis("dd MMM yyyy h:mm aa",
                    item.getPaymentTS()));

            String amount = String.valueOf(item.getAmount());

            // The default symbol is derived from the country stored in the USER_COUNTRY setting
            // and is used for every provider other than Google Play.
            String currencySymbol = LoginController.getInstance().getCurrencySymbol(SettingsManager.getInstance().
                    getString("USER_COUNTRY", ""));

            // Google Play payments carry their own currency code.
            if (item.getPaymentMethodId() == PaymentProvider.Google_Play.getValue() &&
                    StringUtils.isNotBlank(item.getCurrencyCode())) {
                // Currency.getInstance expects an ISO 4217 code such as "USD", and getSymbol
                // returns the symbol for the device's default locale, so the same payment may show
                // "$" on one device and "US$" on another.
                currencySymbol = Currency.getInstance(item.getCurrencyCode()).
                        getSymbol();
            }

            // The symbol is placed directly before the amount, with no space; StringUtils formats
            // the amount from its String.valueOf form.
            vh.amountText.setText(currencySymbol + StringUtils.getFormattedDoubleStringWithNoDecimalValue(amount));

            // Only the first row shows a divider, and only while a subscription is active.
            boolean showDivider = SubscriptionController.getInstance().hasActiveSubscription() &&
                    position == 0;
            vh.divider.setVisibility(showDivider ? View.VISIBLE : View.GONE);

            return convertView;
        }

        /**
         * Get the resource id for payment method icon.
         */
        private int getPaymentIconRes(int paymentMethodId) {
            // Fortumo, Robi and both Ooredoo providers share one icon, and any method id not
            // matched below falls back to the coupon icon.
            if (paymentMethodId == PaymentProvider.Coupon.getValue()) {
                return R.drawable.payment_coupon_icon;
            } else if (paymentMethodId == PaymentProvider.Paytm.getValue()) {
                return R.drawable.payment_paytm_icon;
            } else if (paymentMethodId == PaymentProvider.Google_Play.getValue()) {
                return R.drawable.payment_googleplay_icon;
            } else if (paymentMethodId == PaymentProvider.Fortumo.getValue() ||
                    paymentMethodId == PaymentProvider.Robi.getValue() ||
                    paymentMethodId == PaymentProvider.OoredooIMIMobile.getValue() ||
                    paymentMethodId == PaymentProvider.OoredooKuwait.getValue()) {
                return R.drawable.payment_fortumo_icon;
            } else if (paymentMethodId == PaymentProvider.RazorPay.getValue()) {
                return R.drawable.drawer_ic_payments;
            } else {
                return R.drawable.payment_coupon_icon;
            }
        }
    }

    /**
     * View Holder for Payment History
     */
    public static class PaymentHistoryViewHolder {
        ImageView icon;
        TextView orderNoText;
        TextView dateTimeText;
        TextView amountText;
        View divider;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The loop takes the first PaymentProvider whose value equals the item's method id; if
        // none matches, methodName stays as initialised and is passed on that way.
        PaymentHistoryItem item = paymentHistoryItems.get(position);
        String methodName = "";
        int paymentProviderId = item.getPaymentMethodId();
        for (PaymentProvider provider : PaymentProvider.values()) {
            if (provider.getValue() == paymentProviderId) {
                methodName = provider.toString();
                break;
            }
        }
        Bundle argsSummary;
        Fragment summaryFragment;

        argsSummary = new Bundle();

        // A row whose plan SubscriptionController doesn't know shows an error toast and opens
        // nothing.
        if (showErrorIfPlanMissing(item)) {
            return;
        }

        // The timestamp and plan id are turned into strings by concatenating them with "", and the
        // amount by String.valueOf; only the result flag and the product id keep their own types.
        argsSummary.putBoolean("EXTRA_RESULT", true);
        argsSummary.putString("EXTRA_TS", "" + item.getPaymentTS());
        argsSummary.putString("EXTRA_METHOD", methodName);
        argsSummary.putString("EXTRA_AMOUNT", String.valueOf(item.getAmount()));
        argsSummary.putString("EXTRA_CURRENCY_CODE", item.getCurrencyCode());
        argsSummary.putString("EXTRA_ORDER_ID", item.getOrderId());
        argsSummary.putString("EXTRA_TRANSACTION_ID", item.getTransactionId());
        argsSummary.putString("EXTRA_PLAN_ID", "" + item.getPlanId());
        argsSummary.putInt("EXTRA_PRODUCT_ID", item.getProductId());

        summaryFragment = new PaymentHistorySummaryFragment();
        // Arguments are set before the fragment is handed to the activity, so they are in place
        // when the summary fragment is created.
        summaryFragment.setArguments(argsSummary);
        ((BaseActivity) getActivity()).replaceFragmentWithBackStack(summaryFragment, R.id.flContainer);
    }

    /**
     * Shows an error to the user if the plan of the payment history item is not known.
     * @return true if the plan is missing, else false
     */
    private boolean showErrorIfPlanMissing(PaymentHistoryItem item) {
        // Get the plan of the item from the subscription controller.
        Plan plan = SubscriptionController.getInstance().getPlan( item.getPlanId());

        if (plan == null) {

            UiUtils.showResToast(R.string.error_occurred, Toast.LENGTH_SHORT);

            return true;
        }

        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnPositive:
                // The tag carries a dialog id; 101 is the id given to the cancellation dialog
                // built in the rlSubscriptionCancellation case below.
                int id = (int) v.getTag();
                if (id == 101) {
                    // Hide the dialog
                    confirmDialog.dismiss();
                    // Cancel the subscription.
                    SubscriptionController.getInstance().unsubscribePlan(UserSession.getInstance()
                                    .getUserName(),
                            subscription.getPlanId());
                    // Show progress dialog
                    progressDialog = UiUtils.showProgressDialog(getActivity(), getString(
                            R.string.str_progress_cancelling_msg));
                    // Stays on screen until eventNotify reaches one of its two unsubscribe result
                    // branches, which dismiss it.
                    progressDialog.show();
                }

                break;

            case R.id.rlSubscriptionCancellation:
                // Reads subscription, which refreshSubscriptionViews set before it attached this
                // click listener.
                String msg = String.format(getString(R.string.msg_payment_sub_cancelation_cnf),
                        TimeFormatter.formatMillis("dd MMMM yyyy",
                                subscription.getSubscriptionExipryTs()));
                // This fragment is passed as the dialog's listener, and 101 is the id the
                // btnPositive case checks before unsubscribing.
                confirmDialog = new ConfirmationDialog(getActivity(),
                        101,
                        msg, getString(R.string.lbl_yes), getString(R.string.lbl_no), true,
                        this);

                confirmDialog.show();
                break;

            case R.id.btnCatalogueUnlock:
                // Navigate to ScrMyPlan to select a plan.
                ScrMyPlan.start(getActivity(),
                        v.getContext().getString(R.string.anl_payment_options_from_payment_history),
                        2, true);
                break;
        }
    }

    @Override
    public int eventNotify(int eventId, Object sender) {
        switch (eventId) {
            // Re-reads the list from PaymentController rather than using sender, then updates the
            // views and the adapter inside runOnUiThread.
            case 178:
                AppLogger.log(Log.DEBUG, TAG, "eventNotify(): GET_PAYMENT_HISTORY_SUCCESS");
                // Populate in UI thread
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Update views from the fetched list without fetching again.
                        paymentHistoryItems = PaymentController.getInstance().getPaymentHistory();
                        // Example: a null or empty result gives hasItems false, so the call
                        // becomes setContentVisibility(false, false, true) and shows the empty
                        // view; getCount then returns 0 for a null list.
                        boolean hasItems = paymentHistoryItems != null && !paymentHistoryItems.isEmpty();
                        setContentVisibility(false, hasItems, !hasItems);
                        adapter.notifyDataSetChanged();
                    }
                });
                // These three cases return 2; the unsubscribe cases break and reach the final
                // return 3, as does any id not listed.
                return 2;

            case 179:
                AppLogger.log(Log.DEBUG, TAG, "eventNotify(): GET_PAYMENT_HISTORY_FAILURE");
                // Display the empty list view
                setContentVisibility(false, false, true);
                return 2;

            // Plan data arriving later lets refreshSubscriptionViews fill in the subscription box
            // it skipped while PlanManager had no plan.
            case 108:
                AppLogger.log(Log.DEBUG, TAG, "eventNotify(): GET_PLAN_SUCCESS");
                refreshSubscriptionViews();
                return 2;

            // Dismisses the progress dialog shown in onClick's btnPositive case, then switches the
            // box to non-renewing wording: the cancellation area is hidden and no longer
            // clickable, and the date uses the expires-on message.
            case 217:
                // Hide the progress dialog
                progressDialog.dismiss();
                // Hide the cancellation text view and disable the click listener.
                cancellationLayout.setVisibility(View.GONE);
                cancellationLayout.setOnClickListener(null);

                // Update the message to the one without cancel.

                subscriptionDateText.setText(String.format(getString(R.string.msg_subscription_expires_on),
                        TimeFormatter.formatMillis("dd MMMM yyyy",
                                subscription.getSubscriptionExipryTs())));

                // Uses id 102 and a null listener, so closing it doesn't call back into this
                // fragment.
                final ConfirmationDialog dialog = new ConfirmationDialog(getActivity(),
                        102,
                        getString(R.string.msg_subscription_success),
                        null,
                        true,
                        null);
                dialog.show();
                break;

            // On failure only the progress dialog is dismissed and a message shown; the
            // cancellation area stays visible and clickable, so another attempt is possible.
            case 218:
                // Hide the progress dialog
                progressDialog.dismiss();
                final ConfirmationDialog dialogError = new ConfirmationDialog(getActivity(),
                        102,
                        getString(R.string.msg_subscription_failure),
                        null,
                        true,
                        null);
                dialogError.show();

                break;
        }

        return 3;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Analytics.
        AnalyticsHelper.getInstance().endScreen(getActivity(), TAG);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate; after this the channel no longer calls
        // eventNotify on this fragment.
        super.onDestroy();
        // Unregister from events.
        unregisterFromEvents();
    }
}
