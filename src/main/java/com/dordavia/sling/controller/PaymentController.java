/*
 * Runs the app's payment flow. It reads a stored PaymentConfig to decide which payment methods to
 * offer, then starts a transaction through the chosen provider helper or a coupon request. Each
 * outcome becomes a result Bundle that one shared TransactionCallback posts onward through
 * ServiceInvoker. The singleton registers itself on event channels 3, 8 and 18, and eventNotify
 * turns web-service replies and provider results into calls on that callback. Shared state lives
 * in the instance: defaultCallback holds the plan from the latest payment attempt, while
 * googlePlayCallback and paytmCallback are non-null only while a result from that provider is
 * still awaited.
 */
package com.dordavia.sling.controller;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.framework.core.events.EventManager;
import com.framework.core.events.EventListener;
import com.framework.core.logging.AppLogger;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.communication.ServerEndpoints;
import com.dordavia.sling.communication.ServiceRequests;
import com.dordavia.sling.communication.WebServiceRequest;
import com.dordavia.sling.communication.WebServiceResult;
import com.dordavia.sling.database.PaymentHistoryRepository;
import com.dordavia.sling.database.PlanManager;
import com.dordavia.sling.database.UserSession;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.CouponPlan;
import com.dordavia.sling.model.Plan;
import com.dordavia.sling.model.catalogue.Catalogue;
import com.dordavia.sling.model.catalogue.CatalogueUnlockCouponResponse;
import com.dordavia.sling.model.catalogue.UnlockCourseResponse;
import com.dordavia.sling.model.payment.CarrierBillingHelper;
import com.dordavia.sling.model.payment.CouponConfig;
import com.dordavia.sling.model.payment.CouponResponse;
import com.dordavia.sling.model.payment.PaymentConfig;
import com.dordavia.sling.model.payment.PaymentHistoryItem;
import com.dordavia.sling.model.payment.PaymentHistoryResponse;
import com.dordavia.sling.model.payment.PaymentItem;
import com.dordavia.sling.model.payment.PaymentResult;
import com.dordavia.sling.model.payment.PurchaseRequest;
import com.dordavia.sling.model.payment.PurchaseRequestBuilder;
import com.dordavia.sling.payment.FortumoHelper;
import com.dordavia.sling.payment.GiapHelper;
import com.dordavia.sling.payment.PaymentParams;
import com.dordavia.sling.payment.PaytmHelper;
import com.dordavia.sling.payment.RazorPayHelper;
import com.dordavia.sling.status.PaymentProvider;
import com.dordavia.sling.ui.ServiceInvoker;
import com.dordavia.sling.util.BackgroundHandler;
import com.dordavia.sling.util.HelpShiftHelper;
import com.dordavia.sling.util.JsonUtils;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;

/**
 * Only one instance is ever built, through INSTANCE, so the constructor's listener registration
 * runs once for the class.
 */
public class PaymentController implements EventListener {

    /**
     * Callers pass these strings to startPayment, and result Bundles carry them under PAY_METHOD.
     * startPayment matches them with equalsIgnoreCase, but the callbacks and eventNotify compare
     * them with equals, so a Bundle's PAY_METHOD must match one of these exactly to take a
     * provider-specific path.
     */
    public static final String PAYTM_METHOD = PaymentProvider.Paytm.toString();
    public static final String GOOGLE_PLAY_METHOD = PaymentProvider.Google_Play.toString();
    public static final String COUPON_METHOD = PaymentProvider.Coupon.toString();
    public static final String FORTUMO_METHOD = PaymentProvider.Fortumo.toString();
    public static final String ROBI_METHOD = PaymentProvider.Robi.toString();
    public static final String OOREDOO_IMI_METHOD = PaymentProvider.OoredooIMIMobile.toString();
    public static final String OOREDOO_KUWAIT_METHOD = PaymentProvider.OoredooKuwait.toString();
    public static final String RAZORPAY_METHOD = PaymentProvider.RazorPay.toString();

    /**
     * Built eagerly when the class loads, and that also registers the listener with EventManager.
     */
    private static final PaymentController INSTANCE = new PaymentController();

    /**
     * googlePlayCallback and paytmCallback are set by startPayment and set back to null by
     * eventNotify after it delivers an error, failure or success. A second 226/227 or 228 event
     * for the same provider then finds null and delivers nothing.
     */
    private TransactionCallback googlePlayCallback = null;
    private TransactionCallback paytmCallback = null;
    /**
     * Every payment method shares this one TransactionCallback. The branches that use it call
     * setPlanId2 first, so it carries the plan of the most recent call that set it. A second
     * payment started before the first finishes replaces that plan.
     */
    private TransactionCallback defaultCallback;

    /**
     * Shared list that getPaymentItems clears and refills, so a list returned earlier changes
     * contents on the next call.
     */
    private ArrayList<PaymentItem> paymentItems = new ArrayList<>();

    private PaymentController() {
        registerEventListeners();
        defaultCallback = new TransactionCallback();
    }

    public static PaymentController getInstance() {
        return INSTANCE;
    }

    /**
     * The provider helpers that receive defaultCallback, and eventNotify itself, report outcomes
     * through these three methods. Success and failure carry a Bundle keyed by PAY_METHOD,
     * ORDER_ID, TXN_ID, TXN_TS, AMOUNT and RESULT. Error carries only a message and no Bundle.
     */
    public interface PaymentListener {

        void onTransactionSuccess(Bundle data);

        void onTransactionFailure(String inErrorMessage, Bundle data);

        void onTransactionError(String inErrorMessage);
    }

    /**
     * Parses the JSON that the 9134 handler in eventNotify stores under PAYMENT_CONFIG. It returns
     * null until that has happened. Nothing is cached, so each call re-parses and sees the latest
     * stored config.
     */
    public PaymentConfig getPaymentConfig() {
        String paymentConfigJsonStr = SettingsManager.getInstance().getString("PAYMENT_CONFIG", "");
        if(!StringUtils.isNullOrEmpty(paymentConfigJsonStr)) {
            PaymentConfig paymentConfig = JsonUtils.fromJson(paymentConfigJsonStr, PaymentConfig.class);
            return paymentConfig;
        }
        return null;
    }

    /**
     * Appends items in a fixed order: the Razor entries, the in-app entry, the carrier-billing
     * entries, then the coupon entry. For example, a config with only Razor and coupon enabled
     * yields four Razor entries followed by the coupon entry, five in all.
     */
    public ArrayList<PaymentItem> getPaymentItems() {
        paymentItems.clear();

        PaymentConfig paymentConfig = PaymentController.getInstance().getPaymentConfig();
        // With no stored config, this returns the shared list just cleared above, which is empty
        // rather than null.
        if(paymentConfig == null) {
            return paymentItems;
        }

        if(paymentConfig.isRazorEnabled()) {
            paymentItems.add(new PaymentItem(8, null, R.drawable.payment_card_icon, R.string.lbl_payment_method_razor_card, false));
            paymentItems.add(new PaymentItem(10, null, R.drawable.payment_netbanking_icon, R.string.lbl_payment_method_razor_net_banking, false));
            paymentItems.add(new PaymentItem(9, null, R.drawable.payment_wallet_icon, R.string.lbl_payment_method_razor_wallet, false));
        }

        // Adds the UPI entry under the same flag as the three entries above, so an enabled Razor
        // config contributes four entries.
        if(paymentConfig.isRazorEnabled()) {
            paymentItems.add(new PaymentItem(11, null, R.drawable.payment_upi_icon, R.string.lbl_payment_method_razor_upi, false));
        }

        // The in-app entry depends only on a non-empty key string; there is no separate enabled
        // flag.
        if (!StringUtils.isNullOrEmpty(paymentConfig.getGoogleInAppKey())) {
            paymentItems.add(new PaymentItem(2, null, R.drawable.payment_googleplay_icon, R.string.lbl_payment_method_in_app, false));
        }

        // The carrier-billing entries each have their own flag but share the same icon.
        if(paymentConfig.isFortumoEnabled()) {
            paymentItems.add(new PaymentItem(4, null, R.drawable.payment_fortumo_icon, R.string.lbl_payment_method_fortumo, false));
        }
        if(paymentConfig.isRobiEnabled()) {
            paymentItems.add(new PaymentItem(5, null, R.drawable.payment_fortumo_icon, R.string.lbl_payment_method_robi, false));
        }
        if(paymentConfig.isOoredooMMEnabled()) {
            paymentItems.add(new PaymentItem(6, null, R.drawable.payment_fortumo_icon, R.string.lbl_payment_method_ooredoo_myanmar, false));
        }
        if(paymentConfig.isOoredooKuwaitEnabled()) {
            paymentItems.add(new PaymentItem(7, null, R.drawable.payment_fortumo_icon, R.string.lbl_payment_method_ooredoo_kuwait, false));
        }
        CouponConfig couponConfig = paymentConfig.getCouponConfig();
        // The coupon entry needs both a CouponConfig object and its enabled flag; either one
        // missing leaves it out.
        if(couponConfig != null && couponConfig.isCouponEnabled() ) {
            paymentItems.add(new PaymentItem(3, null, R.drawable.payment_coupon_icon, R.string.title_coupon_code, false));
        }
        return paymentItems;
    }

    /**
     * Unlike getPaymentItems, this builds a fresh list on each call. It holds one entry when a
     * Paytm PS config exists and none otherwise, including when no config is stored at all.
     */
    public ArrayList<PaymentItem> getPaytmPaymentItems() {
        ArrayList<PaymentItem> paymentItems = new ArrayList<>();

        PaymentConfig paymentConfig = PaymentController.getInstance().getPaymentConfig();
        if(paymentConfig == null) {
            return paymentItems;
        }

        if (paymentConfig.getPaytmPSConfig() != null) {
            paymentItems.add(new PaymentItem(1, null, R.drawable.payment_paytm_icon, R.string.lbl_payment_method_paytm, true));
        }
        return paymentItems;
    }

    /**
     * Returns false when no config is stored; otherwise it returns whether the in-app key is
     * non-blank.
     */
    public boolean isGooglePlayEnabled() {
        PaymentConfig paymentConfig = PaymentController.getInstance().getPaymentConfig();
        return paymentConfig != null ? StringUtils.isNotBlank(paymentConfig.getGoogleInAppKey()) : false;
    }

    /**
     * Returns true once a provider flow or coupon request has been started. It returns false when
     * no config is stored, when the Paytm or coupon sub-config is missing, or when the method
     * matches no branch. A true result only means the flow started; the outcome arrives later
     * through the PaymentListener methods.
     */
    public boolean startPayment(String inPaymentMethod, PaymentParams inPaymentParams, Context context) {
        // For these two methods a PENDING purchase record is sent to the server before anything
        // else. This happens before the config check below, so the record is enqueued even when
        // startPayment then returns false.
        if(inPaymentMethod.equals(PaymentController.RAZORPAY_METHOD) || inPaymentMethod.equals(PaymentController.PAYTM_METHOD)) {
            int productId, categoryId;
            // With an active subscription, product and category go out as -1; otherwise the
            // current catalogue selection is used. generateOrderId, buildPurchaseRequest and
            // onTransactionSuccess apply the same rule.
            if(!SubscriptionController.getInstance().hasActiveSubscription()) {
                productId = CatalogueController.getInstance().getCurrentProductId();
                categoryId = CatalogueController.getInstance().getCurrentCategoryId();
            } else {
                productId = -1; categoryId = -1;
            }
            // The record carries PENDING's ordinal (0, from the declaration order of
            // PaymentStatus) and status code -1. It has no timestamp or transaction id yet. The
            // order id and plan id come from the caller's params, and the gateway type comes from
            // the PaymentProvider constant named by the method string.
            PurchaseRequest purchaseRequest = new PurchaseRequestBuilder()
                    .setUserName(UserSession.getInstance().getUserName())
                    .setPlanId(inPaymentParams.getToken())
                    .setPaymentMode(inPaymentMethod)
                    .setPaymentStatus(PaymentController.PaymentStatus.PENDING.ordinal())
                    .setPaymentStatusCode(-1)
                    .setOrderId(inPaymentParams.getOrderId())
                    .setPaymentTS(null)
                    .setTransactionId(null)
                    .setInAppPaymentGatewayType(PaymentProvider.valueOf(inPaymentMethod).getValue())
                    .setCatalogueId(CatalogueController.getInstance().getCurrentCatalogueId())
                    .setCategoryId(categoryId)
                    .setProductId(productId)
                    .build();
            initiatePayment(purchaseRequest);
        }

        // Read fresh on each call, so a config fetched after app start takes effect on the next
        // payment.
        PaymentConfig paymentConfig = PaymentController.getInstance().getPaymentConfig();
        if(paymentConfig == null) {
            AppLogger.log(Log.ERROR, "PaymentController", "Cancelling Payment since Payment Config wrongly set ");
            return false;
        }

        // The Paytm branch needs a Paytm PS config. It loads the plan into defaultCallback and
        // marks paytmCallback as waiting. Next it notifies channel 8 with event 225, then asks
        // PaytmHelper for a checksum. eventNotify handles the later results under 252, 226/227 and
        // 228.
        if (inPaymentMethod.equalsIgnoreCase(PAYTM_METHOD)) {
            if(paymentConfig.getPaytmPSConfig() == null) {
                AppLogger.log(Log.ERROR, "PaymentController", "Cancelling Payment since "+ PaymentController.PAYTM_METHOD+" Payment Config not available");
                return false;
            }
            AppLogger.log(Log.INFO, "PaymentController", "Starting payment transaction using " + PaymentController.PAYTM_METHOD);
            // Sets the plan before any result can reach the callback, because the success and
            // failure handlers read plan fields unconditionally.
            defaultCallback.setPlanId2(inPaymentParams.getToken());
            paytmCallback = defaultCallback;
            ServiceInvoker.invokeService(8, 225, null);
            PaytmHelper.getInstance().requestChecksum(inPaymentParams, context);
            return true;
        } else if (inPaymentMethod.equalsIgnoreCase(COUPON_METHOD)) {
            if(paymentConfig.getCouponConfig() == null) {
                AppLogger.log(Log.ERROR, "PaymentController", "Cancelling Payment since "+ PaymentController.COUPON_METHOD+" Payment Config not available");
                return false;
            }
            AppLogger.log(Log.INFO, "PaymentController", "Starting payment transaction using " + PaymentController.COUPON_METHOD);
            if(SubscriptionController.getInstance().hasActiveSubscription()) {
                //subscribe to catalogue
                sendSubscribeCatalogueRequest(inPaymentParams);
            } else {
                sendUnlockCourseRequest(inPaymentParams);
            }
            return true;
        } else if (inPaymentMethod.equalsIgnoreCase(GOOGLE_PLAY_METHOD)) {
            AppLogger.log(Log.INFO, "PaymentController", "Starting payment transaction using " + PaymentController.GOOGLE_PLAY_METHOD);
            defaultCallback.setPlanId2(inPaymentParams.getToken());
            googlePlayCallback = defaultCallback;
            GiapHelper.getInstance().purchase((Activity) context,inPaymentParams.getReference());
            return true;
        } else if (inPaymentMethod.equalsIgnoreCase(FORTUMO_METHOD)) {
            AppLogger.log(Log.INFO, "PaymentController", "Starting payment transaction using " + PaymentController.FORTUMO_METHOD);
            defaultCallback.setPlanId2(inPaymentParams.getToken());
            FortumoHelper.getInstance().startPayment((Activity) context, inPaymentParams.getFortumoConfig(), defaultCallback);
            return true;
        } else if (inPaymentMethod.equalsIgnoreCase(ROBI_METHOD)) {
            AppLogger.log(Log.INFO, "PaymentController", "Starting payment transaction using " + PaymentController.ROBI_METHOD);
            defaultCallback.setPlanId2(inPaymentParams.getToken());
            CarrierBillingHelper.getInstance().startTransaction(inPaymentParams.getCarrierBillingConfig(), defaultCallback);
            return true;
        }else if (inPaymentMethod.equalsIgnoreCase(OOREDOO_IMI_METHOD)) {
            AppLogger.log(Log.INFO, "PaymentController", "Starting payment transaction using " + PaymentController.OOREDOO_IMI_METHOD);
            defaultCallback.setPlanId2(inPaymentParams.getToken());
            CarrierBillingHelper.getInstance().startTransaction(inPaymentParams.getCarrierBillingConfig(), defaultCallback);
            return true;
        } else if (inPaymentMethod.equalsIgnoreCase(OOREDOO_KUWAIT_METHOD)) {
            AppLogger.log(Log.INFO, "PaymentController", "Starting payment transaction using " + PaymentController.OOREDOO_KUWAIT_METHOD);
            defaultCallback.setPlanId2(inPaymentParams.getToken());
            CarrierBillingHelper.getInstance().startTransactionForConsent(inPaymentParams.getCarrierBillingConfig(), defaultCallback);
            return true;
        } else if (inPaymentMethod.equalsIgnoreCase(RAZORPAY_METHOD)) {
            AppLogger.log(Log.INFO, "PaymentController", "Starting payment transaction using " + PaymentController.RAZORPAY_METHOD);
            defaultCallback.setPlanId2(inPaymentParams.getToken());
            RazorPayHelper.getInstance().startPayment((Activity) context, defaultCallback, inPaymentParams, inPaymentParams.getRetryCount());
            return true;
        }

        // Reached only when the method string matches no branch.
        return false;
    }

    /**
     * Sends the coupon as a course unlock for the current catalogue, category and product. Ids
     * become strings by concatenation, so an unset id of -1 is sent as "-1". The reply comes back
     * to eventNotify as event 9135, the id passed here.
     */
    private void sendUnlockCourseRequest(PaymentParams inPaymentParams) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        String catId = "" + CatalogueController.getInstance().getCurrentCatalogueId();
        String cateId =  "" +CatalogueController.getInstance().getCurrentCategoryId();
        String productId = "" + CatalogueController.getInstance().getCurrentProductId();
        String requestBody = JsonUtils.toJson(
                JsonUtils.toJsonObject(
                        new String[]{"userName", "couponCode", "catalogueId", "categoryId", "productId"},
                        new String[]{inPaymentParams.getCustomerId(), inPaymentParams.getOrderId(), catId, cateId, productId}
                ));
        ServiceRequests.executeRequest(ServerEndpoints.DeviceApiUrls.POST_UNLOCK_COURSE.getUrl(), requestBody, headers, 9135, false, true);
        // Gives defaultCallback the plan that the 9135 handler's onTransactionSuccess reads for
        // amounts, validity and description.
        defaultCallback.setPlanId2(inPaymentParams.getToken());
    }

    /**
     * Redeems a coupon as a catalogue subscription for a user who already has an active
     * subscription. The reply comes back as event 9173.
     */
    private void sendSubscribeCatalogueRequest(PaymentParams inPaymentParams) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        ArrayList<Catalogue> catalogueList = CatalogueController.getInstance().getCatalogues();
        // Stops with an error toast and sends nothing when no catalogues are loaded or the token
        // is blank. The token is then parsed as an int plan id, so a non-numeric token throws
        // NumberFormatException.
        if(catalogueList == null || catalogueList.isEmpty() || !StringUtils.isNotBlank(inPaymentParams.getToken())) {
            UiUtils.showResToast(R.string.error_occurred, Toast.LENGTH_SHORT);
            return;
        }
        Plan plan = PlanManager.getInstance().getPlan(Integer.parseInt(inPaymentParams.getToken()));
        // Always targets the first catalogue and makes it current. Later CatalogueController
        // reads, such as in purchase records, therefore see this id.
        Catalogue catalogue = catalogueList.get(0);
        CatalogueController.getInstance().setCurrentCatalogueId(catalogue.getCatalogueId());
        String catId = "" + catalogue.getCatalogueId();
        // "-1" stands for a plan PlanManager does not know. In that case nothing is sent and an
        // error toast is shown instead.
        String planId = plan != null ? (plan.getPlanId()+"") : "-1";
        if(planId.equalsIgnoreCase("-1")) {
            UiUtils.showResToast(R.string.error_occurred, Toast.LENGTH_SHORT);
            return;
        }
        String requestBody = JsonUtils.toJson(
                JsonUtils.toJsonObject(
                        new String[]{"userName", "couponCode", "catalogueId", "planId"},
                        new String[]{inPaymentParams.getCustomerId(), inPaymentParams.getOrderId(), catId, planId}
                ));
        ServiceRequests.executeRequest(ServerEndpoints.DeviceApiUrls.POST_SUBSCRIBE_CATALOGUE.getUrl(), requestBody, headers, 9173, false, true);
        defaultCallback.setPlanId2(inPaymentParams.getToken());
    }

    /**
     * Runs only when UtterApp.isDefaultUserType is set. The request is enqueued with id 9134, and
     * that handler stores the parsed config for getPaymentConfig, so getPaymentItems stays empty
     * until the reply arrives.
     */
    public void fetchPaymentConfig(String inUserName) {
        if (UtterApp.isDefaultUserType) {
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            String requestBody = JsonUtils.toJson(
                    JsonUtils.toJsonObject("userName", inUserName));
            ServiceRequests.enqueueRequest(ServerEndpoints.DeviceApiUrls.POST_PAYMENT_CONFIG.getUrl(), requestBody, headers, 9134, false);
        }
    }

    /**
     * Serialises the whole PurchaseRequest as the body. The reply arrives as event 9182, where
     * eventNotify only logs it.
     */
    public void initiatePayment(PurchaseRequest inPurchaseRequest) {
        String requestBody = JsonUtils.toJson(inPurchaseRequest);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        ServiceRequests.enqueueRequest(ServerEndpoints.DeviceLambdaUrls.POST_INITIATE_PAYMENT.getUrl(), requestBody, headers, 9182, true);
    }

    /**
     * Holds the plan id string and the Plan looked up from it. The success and failure handlers
     * read plan fields without a null check, so setPlanId2 must have been called with an id
     * PlanManager knows before either runs. onTransactionError reads only planId.
     */
    private class TransactionCallback implements PaymentListener {
        /**
         * Before any setPlanId2 call, planId is empty and plan is null.
         */
        private String planId = "";
        private Plan plan = null;
        public String getPlanId() {
            return planId;
        }
        /**
         * A blank id replaces planId but leaves the previous plan in place. A non-numeric id
         * throws NumberFormatException from Integer.valueOf, after planId has already been
         * assigned.
         */
        public void setPlanId2(String planId) {
            this.planId = planId;
            if(StringUtils.isNotBlank(planId)) {
                int iPlanId = Integer.valueOf(planId);
                plan = PlanManager.getInstance().getPlan(iPlanId);
            }
        }

        @Override
        public void onTransactionSuccess(Bundle data) {
            AppLogger.log(Log.DEBUG, "PaymentController", "onTransactionSuccess");
            String payMethod = data.getString("PAY_METHOD");
            String orderId = data.getString("ORDER_ID");
            // A missing order id is rebuilt from the plan and the current selection. For example,
            // plan "12" with product 5 and category 3 gives "001200050003" followed by the current
            // millisecond time.
            if(StringUtils.isNullOrEmpty(orderId)) {
                orderId = PaymentController.generateOrderId(planId);
            }
            // Carrier-billing successes refresh plans from the server on a BackgroundHandler. For
            // OOREDOO_KUWAIT the refresh is delayed by 3000 ms; the other two run with no delay.
            if (payMethod.equals(PaymentController.ROBI_METHOD)
                    || payMethod.equals(PaymentController.OOREDOO_IMI_METHOD)
                    || payMethod.equals(PaymentController.OOREDOO_KUWAIT_METHOD)) {
                BackgroundHandler handler = new BackgroundHandler();
                long delay = payMethod.equals(PaymentController.OOREDOO_KUWAIT_METHOD) ? 3000 : 0;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SubscriptionController.getInstance().fetchPlansOnce();
                    }
                }, delay);
            }

            // The success Bundle takes result, timestamp, method, amount and transaction id from
            // data. Promotional amount, live sessions, validity and description come from the
            // callback's plan instead.
            Bundle bundle = new Bundle();
            bundle.putBoolean("EXTRA_RESULT", data.getBoolean("RESULT"));
            bundle.putString("EXTRA_TS", data.getString("TXN_TS"));
            bundle.putString("EXTRA_METHOD", payMethod);
            bundle.putString("EXTRA_AMOUNT", data.getString("AMOUNT"));
            bundle.putString("EXTRA_PAYMENT_PROMOTIONAL_AMOUNT", String.valueOf(plan.getPromotionalPlanAmount()));
            bundle.putString("EXTRA_AVAILABLE_SESSIONS", String.valueOf(plan.getNoOfLiveSessions()));
            bundle.putString("EXTRA_TRANSACTION_ID", data.getString("TXN_ID"));
            bundle.putString("EXTRA_ORDER_ID", orderId);
            bundle.putString("EXTRA_PLAN_ID", planId);
            bundle.putInt("EXTRA_PLAN_VALIDITY", plan.getPlanValidity());
            bundle.putString("EXTRA_PLAN_DESCRIPTION", plan.getPlanDescription());
            // When data has no AMOUNT, the plan's list amount fills in.
            if(bundle.getString("EXTRA_AMOUNT") == null) {
                bundle.putString("EXTRA_AMOUNT", String.valueOf(plan.getPlanAmount()));
            }

            // Only Fortumo and Razor results are posted to the server from here. Google Play and
            // Paytm results are posted from eventNotify's 252 case through buildPurchaseRequest.
            boolean isFortumoMethod = payMethod.equals(PaymentController.FORTUMO_METHOD);
            boolean isRazorpayMethod = payMethod.equals(PaymentController.RAZORPAY_METHOD);
            if(isFortumoMethod || isRazorpayMethod) {
                int productId, categoryId;
                if(!SubscriptionController.getInstance().hasActiveSubscription()) {
                    productId = CatalogueController.getInstance().getCurrentProductId();
                    categoryId = CatalogueController.getInstance().getCurrentCategoryId();
                } else {
                    productId = -1; categoryId = -1;
                }
                int paymentProvider = -1;
                if(isFortumoMethod) paymentProvider = PaymentProvider.Fortumo.getValue();
                else if(isRazorpayMethod) paymentProvider = PaymentProvider.RazorPay.getValue();
                // The status comes from RESULT, so a Bundle delivered here with RESULT false is
                // still recorded as FAILED. Bundle.getInt returns 0 when
                // PAYMENT_FAILURE_REASON_CODE is absent, and then 0 is sent as the status code.
                PurchaseRequest purchaseRequest = new PurchaseRequestBuilder()
                        .setUserName(UserSession.getInstance().getUserName())
                        .setPlanId(planId)
                        .setPaymentMode(payMethod)
                        .setPaymentStatus((data.getBoolean("RESULT") ? PaymentController.PaymentStatus.SUCCESS : PaymentController.PaymentStatus.FAILED).ordinal())
                        .setPaymentStatusCode(data.getInt("PAYMENT_FAILURE_REASON_CODE"))
                        .setOrderId(orderId)
                        .setTransactionId(data.getString("TXN_ID"))
                        .setPaymentTS(data.getString("TXN_TS"))
                        .setInAppPaymentGatewayType(paymentProvider)
                        .setCatalogueId(CatalogueController.getInstance().getCurrentCatalogueId())
                        .setCategoryId(categoryId)
                        .setProductId(productId)
                        .build();
                SubscriptionController.getInstance().postInAppPurchase(purchaseRequest, true);
            }

            // The analytics label is the anl_payment_success resource formatted with the plan id
            // and the PAY_METHOD value, or an empty string when the method is blank.
            AnalyticsHelper.getInstance().trackEvent(new AnalyticsEvent.AnalyticsEventBuilder(
                    "PaymentOptions", "ACTION_PAYMENT_RESULT_RECEIVED",
                    String.format(UtterApp.appContext.getString(R.string.anl_payment_success), planId, StringUtils.isNotBlank(payMethod)? data.get("PAY_METHOD") : "")).build());
            HashMap<String, Object> params = new HashMap<>();
            params.put(FirebaseStorylineController.KEY_METHOD, payMethod);
            FirebaseStorylineController.getInstance().logStoryline(FirebaseStorylineController.EVENT_PAYMENT_SUCCESS, params);

            Bundle firebaseBundle = new Bundle();
            // The purchase value goes through Float.parseFloat, with a missing AMOUNT counted as
            // "0". An AMOUNT of "199" becomes 199.0.
            BigDecimal priceBD = BigDecimal.valueOf(Float.parseFloat(data.getString("AMOUNT") != null ? data.getString("AMOUNT") : "0"));
            final String countryCode = SettingsManager.getInstance().getString("USER_COUNTRY", "");
            // The currency is derived from the country code stored under USER_COUNTRY, through a
            // Locale with an empty language.
            final Currency currency = Currency.getInstance(new Locale("", countryCode));
            final String userId = UserSession.getInstance().getUserName();
            if(!StringUtils.isNullOrEmpty(userId)) {
                firebaseBundle.putString("utter_user_id", userId);
            }
            if(!StringUtils.isNullOrEmpty(planId)) {
                firebaseBundle.putString("plan_id", planId);
            }
            // promotional_amount is added only when the plan's promotional amount is above zero.
            // The other extras are added only when their values are non-empty.
            if(plan.getPromotionalPlanAmount() > 0) {
                firebaseBundle.putString("promotional_amount", String.valueOf(plan.getPromotionalPlanAmount()));
            }
            if(!StringUtils.isNullOrEmpty(payMethod)) {
                firebaseBundle.putString("payment_method", payMethod);
            }
            AnalyticsHelper.logPurchase(UtterApp.appContext, priceBD, currency, firebaseBundle);
            HelpShiftHelper.getInstance().logPaymentStatus("payment_success");

            // The last step posts the result Bundle on channel 18 with id 229. Failure uses 230
            // and error uses 231.
            ServiceInvoker.invokeService(18, 229, bundle);
        }

        @Override
        public void onTransactionFailure(String inErrorMessage, Bundle data) {
            AppLogger.log(Log.ERROR, "PaymentController", "onTransactionFailure : " + inErrorMessage);

            Bundle bundle = new Bundle();
            bundle.putBoolean("EXTRA_RESULT", data.getBoolean("RESULT"));
            bundle.putString("EXTRA_TS", data.getString("TXN_TS"));
            bundle.putString("EXTRA_METHOD", data.getString("PAY_METHOD"));
            bundle.putString("EXTRA_AMOUNT", data.getString("AMOUNT"));
            bundle.putString("EXTRA_PAYMENT_PROMOTIONAL_AMOUNT", String.valueOf(plan.getPromotionalPlanAmount()));
            bundle.putString("EXTRA_AVAILABLE_SESSIONS", String.valueOf(plan.getNoOfLiveSessions()));
            bundle.putString("EXTRA_ORDER_ID", data.getString("ORDER_ID"));
            bundle.putString("EXTRA_TRANSACTION_ID", data.getString("TXN_ID"));
            bundle.putString("EXTRA_PAYMENT_FAILURE_REASON", data.getString("PAYMENT_FAILURE_REASON"));
            bundle.putString("EXTRA_PLAN_ID", planId);
            bundle.putInt("EXTRA_PLAN_VALIDITY", plan.getPlanValidity());
            bundle.putString("EXTRA_PLAN_DESCRIPTION", plan.getPlanDescription());

            // The plan's list amount fills in when data has no AMOUNT, the same fallback as on
            // success.
            if(bundle.getString("EXTRA_AMOUNT") == null) {
                bundle.putString("EXTRA_AMOUNT", String.valueOf(plan.getPlanAmount()));
            }

            boolean isFortumoMethod = bundle.getString("EXTRA_METHOD").equals(PaymentController.FORTUMO_METHOD);
            boolean isRazorpayMethod = bundle.getString("EXTRA_METHOD").equals(PaymentController.RAZORPAY_METHOD);
            // Fortumo and Razor failures are recorded like successes, with one difference:
            // category and product always come from the current selection, even with an active
            // subscription, where the success path sends -1.
            if(isFortumoMethod || isRazorpayMethod) {
                int paymentProvider = -1;
                if(isFortumoMethod) paymentProvider = PaymentProvider.Fortumo.getValue();
                else if(isRazorpayMethod) paymentProvider = PaymentProvider.RazorPay.getValue();
                PurchaseRequest purchaseRequest = new PurchaseRequestBuilder()
                        .setUserName(UserSession.getInstance().getUserName())
                        .setPlanId(planId)
                        .setPaymentMode(data.getString("PAY_METHOD"))
                        .setPaymentStatus((data.getBoolean("RESULT") ? PaymentController.PaymentStatus.SUCCESS : PaymentController.PaymentStatus.FAILED).ordinal())
                        .setPaymentStatusCode(data.getInt("PAYMENT_FAILURE_REASON_CODE"))
                        .setOrderId(data.getString("ORDER_ID"))
                        .setTransactionId(data.getString("TXN_ID"))
                        .setPaymentTS(data.getString("TXN_TS"))
                        .setInAppPaymentGatewayType(paymentProvider)
                        .setCatalogueId(CatalogueController.getInstance().getCurrentCatalogueId())
                        .setCategoryId(CatalogueController.getInstance().getCurrentCategoryId())
                        .setProductId(CatalogueController.getInstance().getCurrentProductId())
                        .build();
                SubscriptionController.getInstance().postInAppPurchase(purchaseRequest, true);
            }
            // Custom dimension 4 carries the plan id, and dimension 5 is the fixed string
            // PAYMENT_OPTION_PAYTM.
            AnalyticsHelper.getInstance().trackEvent(new AnalyticsEvent.AnalyticsEventBuilder(
                    "PaymentOptions", "ACTION_PAYMENT_RESULT_RECEIVED",
                    String.format(UtterApp.appContext.getString(R.string.anl_payment_failure), planId, StringUtils.isNotBlank(data.getString("PAY_METHOD"))? data.get("PAY_METHOD") : ""))
                    .setCustomDimension(4,planId)
                    .setCustomDimension(5,"PAYMENT_OPTION_PAYTM").build());

            HashMap<String, Object> params = new HashMap<>();
            params.put(FirebaseStorylineController.KEY_METHOD, data.getString("PAY_METHOD"));
            FirebaseStorylineController.getInstance().logStoryline(FirebaseStorylineController.EVENT_PAYMENT_FAILED, params);
            // The Answers event reports "0" for a missing amount and reads the promotional amount
            // from the callback's plan.
            Answers.getInstance().logCustom(new CustomEvent("Purchase Failed")
                    .putCustomAttribute("amount", data.getString("AMOUNT") != null ? data.getString("AMOUNT") : "0")
                    .putCustomAttribute("promotional_amount", String.valueOf(plan.getPromotionalPlanAmount()))
                    .putCustomAttribute("payment_method", data.getString("PAY_METHOD"))
                    .putCustomAttribute("plan_id", planId));
            HelpShiftHelper.getInstance().logPaymentStatus("payment_failure");
            ServiceInvoker.invokeService(18, 230, bundle);
        }

        @Override
        public void onTransactionError(String inErrorMessage) {
            AnalyticsHelper.getInstance().trackEvent(new AnalyticsEvent.AnalyticsEventBuilder(
                    "PaymentOptions",
                    "ACTION_PAYMENT_RESULT_RECEIVED",
                    String.format(UtterApp.appContext.getString(R.string.anl_payment_error), planId, "")).build());
            if (StringUtils.isNullOrEmpty(inErrorMessage)) {
                inErrorMessage = UtterApp.appContext.getString(R.string.msg_something_went_wrong);
            }
            HashMap<String, Object> params = new HashMap<>();
            params.put(FirebaseStorylineController.KEY_MESSAGE, inErrorMessage);
            FirebaseStorylineController.getInstance().logStoryline(FirebaseStorylineController.EVENT_PAYMENT_ERROR, params);
            // The payment_pending status goes to HelpShiftHelper only when the trial has not been
            // used.
            if(!SubscriptionController.getInstance().isTrialUsed()) {
                HelpShiftHelper.getInstance().logPaymentStatus("payment_pending");
            }

            // Posts the message string itself, not a Bundle, as the event data on channel 18.
            ServiceInvoker.invokeService(18, 231, inErrorMessage);
        }
    }

    /**
     * Builds an order id from the plan, product and category, each formatted with "%04d", followed
     * by System.currentTimeMillis(). With an active subscription product and category are -1,
     * which "%04d" renders as "-001". Plan 7 would then give "0007-001-001" plus the millisecond
     * time. Values above 9999 take more than four digits, so the length is not fixed. A
     * non-numeric planId throws NumberFormatException.
     */
    public static String generateOrderId(String planId) {
        int productId, categoryId;
        if(!SubscriptionController.getInstance().hasActiveSubscription()) {
            productId = CatalogueController.getInstance().getCurrentProductId();
            categoryId = CatalogueController.getInstance().getCurrentCategoryId();
        } else {
            productId = -1; categoryId = -1;
        }
        return String.format("%04d", Integer.parseInt(planId))+
                String.format("%04d", productId)+
                String.format("%04d", categoryId)+
                System.currentTimeMillis();
    }

    /**
     * Sends nothing without a logged-in user name. Otherwise it executes the request with id 9161,
     * and the 9161 handler saves each returned item locally.
     */
    public void fetchPaymentHistory() {
        if (!StringUtils.isNullOrEmpty(UserSession.getInstance().getUserName())) {
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            String requestBody = JsonUtils.toJson(
                    JsonUtils.toJsonObject("userName", UserSession.getInstance().getUserName()));
            ServiceRequests.executeRequest(ServerEndpoints.DeviceApiUrls.POST_GET_PAYMENT_HISTORY.getUrl(),
                    requestBody, headers, 9161, false);
        }
    }

    /**
     * Reads only the local repository, so it shows what the last successful 9161 reply saved.
     */
    public ArrayList<PaymentHistoryItem> getPaymentHistory() {
        return PaymentHistoryRepository.getInstance().getPaymentHistoryList();
    }

    private boolean savePaymentHistoryItem(PaymentHistoryItem item) {
        return PaymentHistoryRepository.getInstance().save(item);
    }

    /**
     * PurchaseRequest carries the ordinal, 0, 1 or 2, rather than the name. Reordering these
     * constants would change the values sent to the server and the check in the 226/227 handler.
     */
    public enum PaymentStatus {
        PENDING,
        SUCCESS,
        FAILED
    }

    /**
     * Turns a provider PaymentResult into the server purchase record. Catalogue fields follow the
     * same active-subscription rule as startPayment. Currency, country and checksum are set only
     * when non-blank.
     */
    private PurchaseRequest buildPurchaseRequest(PaymentResult paymentResult, String inPlanId) {
        int productId, categoryId;
        if(!SubscriptionController.getInstance().hasActiveSubscription()) {
            productId = CatalogueController.getInstance().getCurrentProductId();
            categoryId = CatalogueController.getInstance().getCurrentCategoryId();
        } else {
            productId = -1; categoryId = -1;
        }

        PurchaseRequestBuilder builder = new PurchaseRequestBuilder();
        builder.setUserName(UserSession.getInstance().getUserName())
                .setPlanId(inPlanId)
                .setCatalogueId(CatalogueController.getInstance().getCurrentCatalogueId())
                .setCategoryId(categoryId)
                .setProductId(productId);

        builder.setPaymentMode(paymentResult.getPaymentMethod().toString())
                .setOrderId(paymentResult.getOrderId())
                .setAmount(paymentResult.getAmount())
                .setTransactionId(paymentResult.getTxnId())
                .setPaymentTS(String.valueOf(paymentResult.getTxnTs()))
                .setInAppPaymentGatewayType(paymentResult.getPaymentMethod().getValue());

        if (StringUtils.isNotBlank(paymentResult.getCurrencyCode())) {
            builder.setCurrencyCode(paymentResult.getCurrencyCode());
        }
        if (StringUtils.isNotBlank(paymentResult.getCountryCode())) {
            builder.setCountryCode(paymentResult.getCountryCode());
        }
        if (StringUtils.isNotBlank(paymentResult.getChecksumHash())) {
            builder.setChecksumhash(paymentResult.getChecksumHash());
        }
        // The status code is copied only when it differs from -8149361; otherwise the builder's
        // default stays.
        if (paymentResult.getStatusCode() != -8149361) {
            builder.setPaymentStatusCode(paymentResult.getStatusCode());
        }
        // A result of exactly 1 maps to SUCCESS; every other value, including the 0 that the 252
        // case treats as an error, maps to FAILED.
        builder.setPaymentStatus((paymentResult.getResult() == 1) ? PaymentController.PaymentStatus.SUCCESS.ordinal() : PaymentController.PaymentStatus.FAILED.ordinal());
        return builder.build();
    }

    @Override
    public int eventNotify(int eventId, Object data) {
        // 2 is returned for handled results, 3 otherwise
        int returnValue = 3;
        switch (eventId) {
            // Handles the reply to fetchPaymentHistory.
            case 9161: {
                WebServiceResult wsResult = (WebServiceResult) data;
                switch (wsResult.getType()) {
                    case 0: {
                        if (wsResult.getStatusCode() == 200) {
                            AppLogger.log(Log.INFO, "PaymentController", "Payment History successfully received !!");
                            // Each saved item is stamped with the current user name, because the
                            // reply body is not relied on for it. Whether the list is empty or
                            // not, channel 8 then receives 178; a non-200 reply or a type 1 result
                            // sends 179.
                            PaymentHistoryResponse historyResponse = (PaymentHistoryResponse) WebServiceRequest.fromJson(PaymentHistoryResponse.class, wsResult.getBody().toString());
                            ArrayList<PaymentHistoryItem> paymentHistoryList = historyResponse.getPaymentHistoryList();
                            if (paymentHistoryList != null && !paymentHistoryList.isEmpty()) {
                                for (int i = 0, size = paymentHistoryList.size(); i < size; i++) {
                                    PaymentHistoryItem paymentHistoryItem = paymentHistoryList.get(i);
                                    paymentHistoryItem.setUserName(UserSession.getInstance().getUserName());
                                    savePaymentHistoryItem(paymentHistoryItem);
                                }
                            }
                            ServiceInvoker.invokeService(8, 178, null);
                        } else {
                            AppLogger.log(Log.INFO, "PaymentController", "Payment History not received !!");
                            ServiceInvoker.invokeService(8, 179, null);
                        }
                        break;
                    }
                    case 1: {
                        AppLogger.log(Log.INFO, "PaymentController", "Payment History not received !!");
                        ServiceInvoker.invokeService(8, 179, null);
                        break;
                    }
                }
                returnValue = 2;
                break;
            }

            // Handles the reply to fetchPaymentConfig.
            case 9134: {
                WebServiceResult wsResult = (WebServiceResult) data;
                switch (wsResult.getType()) {
                    case 0: {
                        if (wsResult.getStatusCode() == 200) {
                            // The config is parsed and re-serialised before storing, so
                            // getPaymentConfig always reads JSON written by JsonUtils. A 200 reply
                            // with an empty body leaves the previously stored config unchanged.
                            if(!StringUtils.isNullOrEmpty((String) wsResult.getBody())) {
                                PaymentConfig paymentConfig = JsonUtils.fromJson((String) wsResult.getBody(), PaymentConfig.class);
                                SettingsManager.getInstance().putString("PAYMENT_CONFIG", JsonUtils.toJson(paymentConfig));
                                AppLogger.log(Log.INFO, "PaymentController", "Payment Config successfully set !!");
                            }
                        } else {
                            AppLogger.log(Log.INFO, "PaymentController", "Payment Config not set !!");
                        }
                        break;
                    }
                    case 1: {
                        AppLogger.log(Log.INFO, "PaymentController", "Payment Config not set !!");
                        break;
                    }
                }
                returnValue = 2;
                break;
            }

            // Handles the course-unlock coupon reply requested by sendUnlockCourseRequest. Status
            // 200 with a coupon response counts as success; every other outcome ends in
            // onTransactionError with a message chosen by status code.
            case 9135: {
                WebServiceResult wsResult = (WebServiceResult) data;
                switch (wsResult.getType()) {
                    case 0: {
                        int responseCode = wsResult.getStatusCode();
                        switch (responseCode) {
                            case 200: {
                                UnlockCourseResponse unlockResponse = (UnlockCourseResponse) WebServiceRequest.fromJson(UnlockCourseResponse.class, (String) wsResult.getBody());
                                if(!StringUtils.isNullOrEmpty((String) wsResult.getBody())) {
                                    //success
                                    CouponResponse couponResponse = unlockResponse.getCouponResponse();
                                    if(couponResponse != null) {
                                        AppLogger.log(Log.INFO, "PaymentController", "POST_RECHARGE_COUPON success");
                                        Bundle bundle = null;
                                        // The Bundle is filled only when a product is selected,
                                        // that is when the current product id is not -1. The
                                        // PLAN_ID, PLAN_VALIDITY, PLAN_DESCRIPTION and
                                        // PROMOTIONAL_AMOUNT keys set here are not read by
                                        // onTransactionSuccess, which takes those values from the
                                        // callback's plan.
                                        if(CatalogueController.getInstance().getCurrentProductId() != -1) {
                                            bundle = new Bundle();
                                            bundle.putBoolean("RESULT", true);
                                            bundle.putString("TXN_TS", String.valueOf(couponResponse.getRechargeTS()));
                                            bundle.putString("TXN_ID", couponResponse.getTransactionId());
                                            bundle.putString("PAY_METHOD", PaymentController.COUPON_METHOD);
                                            bundle.putString("ORDER_ID", couponResponse.getOrderId());
                                            // The amount is taken from the first subscribed plan
                                            // of the first product plan in the response, cast to
                                            // CouponPlan.
                                            CouponPlan subscribedPlan = (CouponPlan)couponResponse.getProductPlans().get(0).getSubscribedPlans().get(0);
                                            bundle.putString("AMOUNT", String.valueOf(subscribedPlan.getPlanAmount()));
                                            bundle.putString("PLAN_ID", subscribedPlan.getPlanId()+"");
                                            bundle.putInt("PLAN_VALIDITY", subscribedPlan.getPlanValidity());
                                            bundle.putString("PLAN_DESCRIPTION", subscribedPlan.getPlanDescription());
                                            bundle.putString("PROMOTIONAL_AMOUNT", String.valueOf(subscribedPlan.getPromotionalPlanAmount()));
                                        }
                                        // Plans are refreshed before the success callback runs, so
                                        // screens reacting to event 229 can pick up the new
                                        // entitlement once the refresh returns.
                                        SubscriptionController.getInstance().fetchPlansOnce();
                                        defaultCallback.onTransactionSuccess(bundle);
                                    } else {
                                        AppLogger.log(Log.INFO, "PaymentController", "POST_RECHARGE_COUPON coupon response null");
                                        defaultCallback.onTransactionError(UtterApp.appContext.getString(R.string.msg_something_went_wrong));
                                    }
                                }
                                break;
                            }
                            // 401 maps to the user-not-found message and 403 to the
                            // invalid-or-expired-coupon message. 400 and any other code fall back
                            // to the generic message.
                            case 401: {
                                AppLogger.log(Log.INFO, "PaymentController", "POST_RECHARGE_COUPON : Unauthorized : User not found");
                                defaultCallback.onTransactionError(UtterApp.appContext.getString(R.string.msg_user_not_found));
                                break;
                            }
                            case 403: {
                                AppLogger.log(Log.INFO, "PaymentController", "POST_RECHARGE_COUPON : Forbidden : Invalid/Expired coupon");
                                defaultCallback.onTransactionError(UtterApp.appContext.getString(R.string.msg_invalid_expired_coupon_code));
                                break;
                            }
                            case 400: {
                                AppLogger.log(Log.INFO, "PaymentController", "POST_RECHARGE_COUPON : Bad Request");
                                defaultCallback.onTransactionError(UtterApp.appContext.getString(R.string.msg_something_went_wrong));
                                break;
                            }
                            default: {
                                AppLogger.log(Log.INFO, "PaymentController", "POST_RECHARGE_COUPON : User not found");
                                defaultCallback.onTransactionError(UtterApp.appContext.getString(R.string.msg_something_went_wrong));
                                break;
                            }
                        }

                        returnValue = 2;
                        break;
                    }
                    // A request-level failure also ends the coupon attempt through
                    // onTransactionError, so the UI is not left waiting.
                    case 1: {
                        AppLogger.log(Log.INFO, "PaymentController", "POST_RECHARGE_COUPON : REQUEST_STATUS_FAILURE");
                        defaultCallback.onTransactionError(UtterApp.appContext.getString(R.string.msg_something_went_wrong));
                        returnValue = 2;
                        break;
                    }
                }
                break;
            }

            // Carries a PaymentResult from the Paytm or Google Play flow. A result of 0 reports
            // the error to the waiting callback and clears it. Any other result posts a purchase
            // record built from the waiting callback's plan id, and the callback stays set so the
            // later 226/227 event can deliver the outcome. Other payment methods pass through with
            // no action.
            case 252:
                PaymentResult paymentResult = (PaymentResult) data;
                if (paymentResult != null) {
                    switch (paymentResult.getPaymentMethod()) {
                        case Paytm:
                            if (paymentResult.getResult() == 0) {
                                if (paytmCallback != null) {
                                    paytmCallback.onTransactionError(paymentResult.getErrorMsg());
                                    paytmCallback = null;
                                }
                            } else {
                                PurchaseRequest purchaseRequest = buildPurchaseRequest(paymentResult, paytmCallback.getPlanId());
                                SubscriptionController.getInstance().postInAppPurchase(purchaseRequest, false);
                            }
                            break;

                        case Google_Play:
                            if (paymentResult.getResult() == 0) {
                                if (googlePlayCallback != null) {
                                    googlePlayCallback.onTransactionError(paymentResult.getErrorMsg());
                                    googlePlayCallback = null;
                                }
                            } else {
                                PurchaseRequest purchaseRequest = buildPurchaseRequest(paymentResult, googlePlayCallback.getPlanId());
                                SubscriptionController.getInstance().postInAppPurchase(purchaseRequest, false);
                            }
                            break;
                    }
                }
                returnValue = 2;
                break;

            case 226:
            // Carries the PurchaseRequest of a finished in-app purchase post. status is true only
            // for the SUCCESS ordinal. Each waiting callback receives the outcome only when
            // paymentMode matches its method. returnValue stays 3 for these events.
            case 227: {
                PurchaseRequest purchaseRequest = (PurchaseRequest) data;
                boolean status = false;
                if (purchaseRequest.getmPaymentStatus() == PaymentStatus.SUCCESS.ordinal()) {
                    status = true;
                }
                String paymentMode = purchaseRequest.getmPaymentMode();
                AppLogger.log(Log.INFO, "PaymentController", "Received POST_IN_APP_PURCHASE_SUCCESS");
                String failureMessage = "";
                if (googlePlayCallback != null) {
                    if (paymentMode.equals(GOOGLE_PLAY_METHOD)) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("RESULT", status);
                        bundle.putString("PAY_METHOD", GOOGLE_PLAY_METHOD);
                        bundle.putString("TXN_TS", purchaseRequest.getmPaymentTS() + "");
                        bundle.putString("TXN_ID", purchaseRequest.getmTransactionId());
                        bundle.putString("AMOUNT", String.valueOf(purchaseRequest.getAmount()));
                        bundle.putString("ORDER_ID", purchaseRequest.getmOrderId());

                        if (!status) {
                            bundle.putInt("PAYMENT_FAILURE_REASON_CODE", purchaseRequest.getmPaymentStatusCode());
                            // The failure text is the GiapHelper message resource for the status
                            // code. failureMessage is assigned only in this Google Play branch, so
                            // the Paytm branch below uses whatever value it holds by then.
                            failureMessage = UtterApp.appContext.getString(GiapHelper.getInstance().getErrorMessageRes(purchaseRequest.getmPaymentStatusCode()));
                            bundle.putString("PAYMENT_FAILURE_REASON", failureMessage);
                            googlePlayCallback.onTransactionFailure(failureMessage, bundle);
                        } else {
                            bundle.putBoolean("RESULT", true);
                            googlePlayCallback.onTransactionSuccess(bundle);
                        }
                        googlePlayCallback = null;
                    }
                }
                if (paytmCallback != null) {
                    // The Paytm outcome goes through defaultCallback, which is the same object
                    // startPayment assigned to paytmCallback.
                    if (paymentMode.equals(PAYTM_METHOD)) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("RESULT", status);
                        bundle.putString("PAY_METHOD", PAYTM_METHOD);
                        bundle.putString("TXN_TS", purchaseRequest.getmPaymentTS());
                        bundle.putString("TXN_ID", purchaseRequest.getmTransactionId());
                        bundle.putString("AMOUNT", String.valueOf(purchaseRequest.getAmount()));
                        bundle.putString("ORDER_ID", purchaseRequest.getmOrderId());
                        if (!status) {
                            bundle.putString("PAYMENT_FAILURE_REASON", failureMessage);
                            defaultCallback.onTransactionFailure(failureMessage, bundle);
                        } else {
                            defaultCallback.onTransactionSuccess(bundle);
                        }
                        paytmCallback = null;
                    }
                }
                break;
            }

            // Reports the error-developer-error message to whichever callback is waiting. Google
            // Play is checked first, so only one of the two is notified per event.
            case 228:
                if(googlePlayCallback != null) {
                    googlePlayCallback.onTransactionError(UtterApp.appContext.getString(R.string.error_developer_error));
                    googlePlayCallback = null;
                } else if(paytmCallback != null) {
                    paytmCallback.onTransactionError(UtterApp.appContext.getString(R.string.error_developer_error));
                    paytmCallback = null;
                }
                break;

            // The reply to initiatePayment is parsed only to log the user name; no callback is
            // notified either way.
            case 9182: {
                WebServiceResult wsResult = (WebServiceResult) data;
                switch (wsResult.getType()) {
                    case 0: {
                        if (wsResult.getStatusCode() == 200) {
                            PurchaseRequest purchaseRequest = JsonUtils.fromJson(wsResult.getBody().toString(), PurchaseRequest.class);
                            AppLogger.log(Log.DEBUG, "PaymentController", "POST_INITIATE_PAYMENT success for user : " + purchaseRequest.getUserName());
                        } else {
                            AppLogger.log(Log.INFO, "PaymentController", "POST_INITIATE_PAYMENT Failure");
                        }
                        returnValue = 2;
                        break;
                    }
                    case 1: {
                        AppLogger.log(Log.INFO, "PaymentController", "POST_INITIATE_PAYMENT Failure");
                        returnValue = 2;
                        break;
                    }
                }
                break;
            }

            // Handles the catalogue-subscription coupon reply requested by
            // sendSubscribeCatalogueRequest. Unlike 9135, a 200 reply with a body always builds a
            // Bundle, using the plan named by the response's planId as PlanManager knows it.
            // Status codes map to messages exactly as in 9135.
            case 9173: {
                WebServiceResult wsResult = (WebServiceResult) data;
                switch (wsResult.getType()) {
                    case 0: {
                        int responseCode = wsResult.getStatusCode();
                        switch (responseCode) {
                            case 200: {
                                CatalogueUnlockCouponResponse unlockResponse = (CatalogueUnlockCouponResponse) WebServiceRequest.fromJson(CatalogueUnlockCouponResponse.class, (String) wsResult.getBody());
                                if(!StringUtils.isNullOrEmpty((String) wsResult.getBody())) {
                                    AppLogger.log(Log.INFO, "PaymentController", "POST_SUBSCRIBE_CATALOGUE success");
                                    Plan subscribedPlan = PlanManager.getInstance().getPlan(unlockResponse.getPlanId());
                                    Bundle bundle = new Bundle();

                                    bundle.putBoolean("RESULT", true);
                                    bundle.putString("TXN_TS", String.valueOf(unlockResponse.getRechargeTS()));
                                    bundle.putString("TXN_ID", unlockResponse.getTransactionId());
                                    bundle.putString("PAY_METHOD", PaymentController.COUPON_METHOD);
                                    bundle.putString("AMOUNT", String.valueOf(subscribedPlan.getPlanAmount()));
                                    bundle.putString("PLAN_ID", subscribedPlan.getPlanId()+"");
                                    bundle.putInt("PLAN_VALIDITY", subscribedPlan.getPlanValidity());
                                    bundle.putString("PLAN_DESCRIPTION", subscribedPlan.getPlanDescription());
                                    bundle.putString("PROMOTIONAL_AMOUNT", String.valueOf(subscribedPlan.getPromotionalPlanAmount()));
                                    bundle.putString("ORDER_ID", unlockResponse.getOrderId());

                                    // As in 9135, plans are refreshed before the success callback
                                    // posts event 229.
                                    SubscriptionController.getInstance().fetchPlansOnce();
                                    defaultCallback.onTransactionSuccess(bundle);
                                } else {
                                    AppLogger.log(Log.INFO, "PaymentController", "POST_RECHARGE_COUPON coupon response null");
                                    defaultCallback.onTransactionError(UtterApp.appContext.getString(R.string.msg_something_went_wrong));
                                }
                                break;
                            }
                            case 401: {
                                AppLogger.log(Log.INFO, "PaymentController", "POST_RECHARGE_COUPON : Unauthorized : User not found");
                                defaultCallback.onTransactionError(UtterApp.appContext.getString(R.string.msg_user_not_found));
                                break;
                            }
                            case 403: {
                                AppLogger.log(Log.INFO, "PaymentController", "POST_RECHARGE_COUPON : Forbidden : Invalid/Expired coupon");
                                defaultCallback.onTransactionError(UtterApp.appContext.getString(R.string.msg_invalid_expired_coupon_code));
                                break;
                            }
                            case 400: {
                                AppLogger.log(Log.INFO, "PaymentController", "POST_RECHARGE_COUPON : Bad Request");
                                defaultCallback.onTransactionError(UtterApp.appContext.getString(R.string.msg_something_went_wrong));
                                break;
                            }
                            default: {
                                AppLogger.log(Log.INFO, "PaymentController", "POST_RECHARGE_COUPON : User not found");
                                defaultCallback.onTransactionError(UtterApp.appContext.getString(R.string.msg_something_went_wrong));
                                break;
                            }
                        }

                        returnValue = 2;
                        break;
                    }
                    case 1: {
                        AppLogger.log(Log.INFO, "PaymentController", "POST_RECHARGE_COUPON : REQUEST_STATUS_FAILURE");
                        defaultCallback.onTransactionError(UtterApp.appContext.getString(R.string.msg_something_went_wrong));
                        returnValue = 2;
                        break;
                    }
                }
                break;
            }
        }

        return returnValue;
    }

    /**
     * Called from the constructor, so the singleton hears these channels from class load onward.
     * Each register call passes its own number, 1000, 500 and 1000, beside the channel id.
     */
    private void registerEventListeners() {
        EventManager.getInstance().getChannel(3).register(this, 1000);
        EventManager.getInstance().getChannel(8).register(this, 500);
        EventManager.getInstance().getChannel(18).register(this, 1000);
    }
}
