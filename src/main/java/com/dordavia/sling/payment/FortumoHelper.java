/*
 * Starts an mp library payment from a caller's activity and turns its outcome into a result Bundle
 * for a PaymentController listener. startPayment stores the activity and listener on the single
 * shared instance, enables the payment broadcast, builds a PaymentRequest from the FortumoConfig
 * and launches it for a result with request code 1234. onPaymentSuccess and onPaymentFailure read
 * that stored state, so they must come after a startPayment call. A second startPayment replaces
 * the activity and listener that any outcome still pending will use.
 */
package com.dordavia.sling.payment;

import android.app.Activity;
import android.os.Bundle;

import com.dordavia.sling.controller.PaymentController;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.payment.FortumoConfig;

import mp.MpUtils;
import mp.PaymentRequest;
import mp.PaymentResponse;

public class FortumoHelper {

    private static final FortumoHelper INSTANCE = new FortumoHelper();

    /**
     * Activity from the latest startPayment; launch uses it to start the request, and
     * onPaymentFailure uses it to read the error string.
     */
    private Activity activity;

    /**
     * Listener from the latest startPayment; both outcome methods report to it.
     */
    private PaymentController.PaymentListener callback;


    public static FortumoHelper getInstance() {
        return INSTANCE;
    }

    public void startPayment(Activity activity, FortumoConfig fortumoConfig, PaymentController.PaymentListener callback) {
        this.activity = activity;
        this.callback = callback;
        MpUtils.enablePaymentBroadcast(activity, "com.example.sling.expert.PAYMENT_BROADCAST_PERMISSION");
        PaymentRequest.PaymentRequestBuilder builder = new PaymentRequest.PaymentRequestBuilder();
        builder.setProductName(fortumoConfig.getProductName());
        builder.setService(fortumoConfig.getServiceId(), fortumoConfig.getAppSecret());
        builder.setType(0);
        builder.setIcon(R.mipmap.ic_launcher);
        PaymentRequest paymentRequest = builder.build();
        launch(paymentRequest);
    }

    public final void launch(PaymentRequest paymentRequest) {
        activity.startActivityForResult(paymentRequest.toIntent(activity), 1234);
    }

    /**
     * Success carries the device's current time as TXN_TS, the response's message id as TXN_ID and
     * its payment code as ORDER_ID.
     */
    public void onPaymentSuccess(PaymentResponse paymentResponse) {
        Bundle resultData = new Bundle();

        resultData.putBoolean("RESULT", true);
        resultData.putString("PAY_METHOD", PaymentController.FORTUMO_METHOD);
        resultData.putString("TXN_TS", "" + System.currentTimeMillis());
        resultData.putString("TXN_ID", "" + paymentResponse.getMessageId());
        resultData.putString("ORDER_ID", paymentResponse.getPaymentCode());
        resultData.putString("AMOUNT", paymentResponse.getPriceAmount());

        callback.onTransactionSuccess(resultData);
    }

    /**
     * The failure Bundle puts the payment code into both TXN_ID and ORDER_ID, and sends the same
     * generic error string twice: as the listener's message and inside the Bundle.
     */
    public void onPaymentFailure(PaymentResponse paymentResponse) {
        Bundle resultData = new Bundle();

        resultData.putBoolean("RESULT", false);
        resultData.putString("PAY_METHOD", PaymentController.FORTUMO_METHOD);
        resultData.putString("TXN_TS", "" + System.currentTimeMillis());
        resultData.putString("TXN_ID", paymentResponse.getPaymentCode());
        resultData.putString("ORDER_ID", paymentResponse.getPaymentCode());
        resultData.putString("PAYMENT_FAILURE_REASON", activity.getString(R.string.error_something_went_wrong));

        callback.onTransactionFailure(activity.getString(R.string.error_something_went_wrong), resultData);
    }

}
