/*
 * Singleton that drives carrier-billing payments over the event bus. The start methods remember
 * the caller's PaymentListener and post a JSON body to a payment endpoint under request id 9174 or
 * 9175. getHEForKuwait sends a request under id 9176. Replies come back through eventNotify under
 * those same ids, where a CarrierBillingResponse or CarrierHEResponse is parsed and turned into
 * listener callbacks, channel-8 events or a stored subscription type. Firebase payment events 212,
 * 213, 219 and 214 go to the same listener. Because every callback uses the one shared listener
 * field, a start method must run before these events arrive, and a newer start replaces the older
 * listener.
 */
package com.dordavia.sling.model.payment;

import android.os.Bundle;
import android.util.Log;

import com.framework.core.logging.AppLogger;
import com.framework.core.events.EventManager;
import com.framework.core.events.EventListener;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.communication.ServerEndpoints;
import com.dordavia.sling.communication.ServiceRequests;
import com.dordavia.sling.communication.WebServiceRequest;
import com.dordavia.sling.communication.WebServiceResult;
import com.dordavia.sling.controller.FirebaseStorylineController;
import com.dordavia.sling.controller.PaymentController;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.status.PaymentProvider;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.JsonUtils;
import com.dordavia.sling.model.CarrierHEResponse;
import com.dordavia.sling.ui.ServiceInvoker;

import java.util.HashMap;

public class CarrierBillingHelper implements EventListener {

    private final static String TAG = "CarrierBillingHelper";

    /**
     * Created eagerly, so the constructor's event registration happens once, when the class is
     * first loaded.
     */
    private static final CarrierBillingHelper INSTANCE = new CarrierBillingHelper();

    public static CarrierBillingHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Set only by the two start methods and read by every eventNotify branch except 9176; a second
     * transaction overwrites it, so only the latest caller receives results.
     */
    private PaymentController.PaymentListener mPaymentStatusListener;

    private CarrierBillingHelper() {
        initListeners();
    }

    /**
     * Serializes config with JsonUtils and posts it as JSON to the carrier-billing URL; the reply
     * is handled in eventNotify case 9174, and event 206 is posted on channel 8 right after the
     * request is issued.
     */
    public void startTransaction(CarrierBillingConfig config, PaymentController.PaymentListener listener) {
        mPaymentStatusListener = listener;

        String jsonRequest = JsonUtils.toJson(config);

        HashMap<String, String> map = new HashMap<>();
        map.put("Content-Type", "application/json");

        ServiceRequests.executeRequest(ServerEndpoints.PaymentUrls.POST_CARRIER_BILLING.getUrl(), jsonRequest, map,
                9174, true, true);
        ServiceInvoker.invokeService(8, 206, null);
    }


    /**
     * Same as startTransaction but posts to the consent-page URL under id 9175, whose handler only
     * acts on Ooredoo Kuwait responses.
     */
    public void startTransactionForConsent(CarrierBillingConfig config, PaymentController.PaymentListener listener) {
        mPaymentStatusListener = listener;

        String jsonRequest = JsonUtils.toJson(config);

        HashMap<String, String> map = new HashMap<>();
        map.put("Content-Type", "application/json");

        ServiceRequests.executeRequest(ServerEndpoints.PaymentUrls.POST_CARRIER_CONSENT_PAGE.getUrl(), jsonRequest, map,
                9175, true, true);
        ServiceInvoker.invokeService(8, 206, null);
    }

    /**
     * Sends a bodiless request to the URL kept in settings under OOREDOO_KUWAIT_HE_URL; it does
     * not touch the listener, and its outcome is reported only as event 215 or 216 on channel 8.
     */
    public void getHEForKuwait() {
        HashMap<String, String> map = new HashMap<>();
        map.put("Content-Type", "application/json");

        ServiceRequests.executeRequest(SettingsManager.getInstance().getString(
                "OOREDOO_KUWAIT_HE_URL", ""),
                (HashMap<String, Object>) null, map,
                9176, true, true);
    }

    /**
     * Public, but already called by the constructor; registers this object on channels 3 and 8
     * with the value 1000, and eventNotify then silently ignores any id no case matches.
     */
    public void initListeners() {
        EventManager.getInstance().getChannel(3).register(this, 1000);
        EventManager.getInstance().getChannel(8).register(this, 1000);
    }

    /**
     * Returns 2 for every id, handled or not; the type of data depends on the id, a Bundle for 212
     * and 213 and a WebServiceResult for 9174, 9175 and 9176.
     */
    @Override
    public int eventNotify(int eventId, Object data) {

        switch (eventId) {
            case 212: {
                AppLogger.log(Log.DEBUG, TAG, "FIREBASE_PAYMENT_SUCCESS Success");
                Bundle bundle = (Bundle) data;
                mPaymentStatusListener.onTransactionSuccess(bundle);
                break;
            }
            case 213: {
                AppLogger.log(Log.DEBUG, TAG, "FIREBASE_PAYMENT_FAILURE Success");
                Bundle bundle = (Bundle) data;
                mPaymentStatusListener.onTransactionFailure(null, bundle);
                break;
            }
            case 219: {
                AppLogger.log(Log.DEBUG, TAG, "FIREBASE_PAYMENT_ERROR Success");
                // No message is passed here, unlike case 214, which supplies a localized cancel
                // text.
                mPaymentStatusListener.onTransactionError(null);
                break;
            }
            case 214: {
                // Payment was cancelled or the user went back
                mPaymentStatusListener.onTransactionError(UtterApp.appContext.getString(R.string.err_paytm_back_or_cancel));
                break;
            }

            case 9176: {
                WebServiceResult result = (WebServiceResult) data;

                // Each failure check (non-zero result type, status other than 200, unparsable
                // body) posts 216 and stops, so any previously stored subscription type is left
                // unchanged.
                if (result.getType() != 0) {
                    // Error
                    ServiceInvoker.invokeService(8, 216, null);
                    break;
                }

                if (result.getStatusCode() != 200) {
                    // Failure
                    ServiceInvoker.invokeService(8, 216, null);
                    break;
                }

                CarrierHEResponse response = JsonUtils.fromJson(result.getBody().toString(), CarrierHEResponse.class);
                if (response == null) {
                    ServiceInvoker.invokeService(8, 216, null);
                    break;
                }

                // Persists the subscription type read by getUserCarrierSubscriptionType, and only
                // then posts 215.
                SettingsManager.getInstance().putInt("CARRIER_SUBSCRIPTION_TYPE", response.getSubsType());

                ServiceInvoker.invokeService(8, 215, null);
                break;
            }

            case 9175: {
                WebServiceResult result = (WebServiceResult) data;

                if (result.getType() != 0) {
                    // Network Error
                    mPaymentStatusListener.onTransactionError(UtterApp.appContext.getResources().getString(R.string.lbl_payment_desc_failure_generic));
                    break;
                }

                if (result.getStatusCode() != 200) {
                    // Failure
                    mPaymentStatusListener.onTransactionError(UtterApp.appContext.getResources().getString(R.string.lbl_payment_desc_failure_generic));
                    break;
                }

                // Success
                CarrierBillingResponse response = WebServiceRequest.fromJson(CarrierBillingResponse.class, (String) result.getBody());
                if (response == null) {
                    mPaymentStatusListener.onTransactionError(UtterApp.appContext.getResources().getString(R.string.lbl_payment_desc_failure_generic));
                    break;
                }

                // Only Ooredoo Kuwait is mapped on the consent path, and only that provider leads
                // to event 211 below; for any other provider the bundle is built but nothing is
                // posted and the listener is not called.
                String paymentMethod = null;
                if (response.getPaymentMethodId() == PaymentProvider.OoredooKuwait.getValue()) {
                    paymentMethod = PaymentController.OOREDOO_KUWAIT_METHOD;
                }

                Bundle bundle = new Bundle();
                bundle.putString("PAY_METHOD", paymentMethod);
                bundle.putString("TXN_TS", response.getTransactionTS());
                // TXN_ID is always put as null on this path.
                bundle.putString("TXN_ID", null);
                bundle.putString("ORDER_ID", response.getOrderId());
                bundle.putString("CONSENT_URL", response.getConsentUrl());
                bundle.putString("AMOUNT", "" + response.getAmount());

                if (response.getPaymentMethodId() == PaymentProvider.OoredooKuwait.getValue()) {
                    ServiceInvoker.invokeService(8, 211, bundle);
                }
                break;
            }

            case 9174: {
                WebServiceResult result = (WebServiceResult) data;

                if (result.getType() != 0) {
                    // Network Error
                    mPaymentStatusListener.onTransactionError(UtterApp.appContext.getResources().getString(R.string.lbl_payment_desc_failure_generic));
                    break;
                }

                if (result.getStatusCode() != 200) {
                    //Failure
                    mPaymentStatusListener.onTransactionError(UtterApp.appContext.getResources().getString(R.string.lbl_payment_desc_failure_generic));
                    break;
                }

                // Success
                CarrierBillingResponse response = WebServiceRequest.fromJson(CarrierBillingResponse.class, (String) result.getBody());
                if (response == null) {
                    mPaymentStatusListener.onTransactionError(UtterApp.appContext.getResources().getString(R.string.lbl_payment_desc_failure_generic));
                    break;
                }

                // Maps the provider id to a method name; an unmatched id leaves PAY_METHOD null,
                // but the flow still continues, unlike on the consent path.
                String paymentMethod = null;
                if (response.getPaymentMethodId() == PaymentProvider.OoredooIMIMobile.getValue()) {
                    paymentMethod = PaymentController.OOREDOO_IMI_METHOD;
                } else if (response.getPaymentMethodId() == PaymentProvider.Robi.getValue()) {
                    paymentMethod = PaymentController.ROBI_METHOD;
                } else if (response.getPaymentMethodId() == PaymentProvider.OoredooKuwait.getValue()) {
                    paymentMethod = PaymentController.OOREDOO_KUWAIT_METHOD;
                }

                Bundle bundle = new Bundle();
                bundle.putString("PAY_METHOD", paymentMethod);
                bundle.putString("TXN_TS", response.getTransactionTS());
                bundle.putString("TXN_ID", null);
                bundle.putString("ORDER_ID", response.getOrderId());
                bundle.putString("CONSENT_URL", response.getConsentUrl());
                bundle.putString("AMOUNT", "" + response.getAmount());

                // Ooredoo Kuwait payments are not settled here: the bundle is handed to
                // FirebaseStorylineController.subscribeToTransactionStatus and 211 is posted, and
                // the listener is not called from this branch.
                if (response.getPaymentMethodId() == PaymentProvider.OoredooKuwait.getValue()) {
                    FirebaseStorylineController.getInstance().subscribeToTransactionStatus(bundle);
                    ServiceInvoker.invokeService(8, 211, bundle);
                    break;
                }

                // Every other provider posts 207 and then reports the outcome immediately from the
                // response's payment status.
                ServiceInvoker.invokeService(8, 207, null);

                int status = response.getPaymentStatus();
                // The server value is compared with the ordinal of PaymentStatus.SUCCESS, so
                // reordering that enum changes which value means success; any other value,
                // including unknown ones, is reported as a failure with RESULT false.
                if (status == PaymentController.PaymentStatus.SUCCESS.ordinal()) {
                    bundle.putBoolean("RESULT", true);
                    mPaymentStatusListener.onTransactionSuccess(bundle);
                } else {
                    bundle.putBoolean("RESULT", false);
                    // When isNotBlank rejects the message, an empty string is stored instead, so
                    // the key is always present on failure.
                    bundle.putString("PAYMENT_FAILURE_REASON",
                            StringUtils.isNotBlank(response.getErrorMessage()) ?
                                    response.getErrorMessage() :
                                    "");
                    mPaymentStatusListener.onTransactionFailure("", bundle);
                }
                break;
            }
        }

        return 2;
    }

    /**
     * Returns -1 until a successful 9176 reply has stored a value; CarrierSubscriptionType.get
     * maps -1, like any unknown number, to BLOCK.
     */
    public int getUserCarrierSubscriptionType() {
        return SettingsManager.getInstance().getInt("CARRIER_SUBSCRIPTION_TYPE", -1);
    }
}
