/*
 * Starts a RazorPay payment by opening ScrRazorPayment for a result with request code 1235.
 * notifySuccess, notifyFailure and notifyCancelled turn the outcome into calls on a
 * PaymentController listener. That listener is shared state on the singleton, set by startPayment,
 * so each notify method reports to the caller of the latest startPayment and needs one to have run
 * first. Success and failure send a result Bundle; cancellation sends only a message.
 */
package com.dordavia.sling.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dordavia.sling.UtterApp;
import com.dordavia.sling.controller.PaymentController;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.ui.ScrRazorPayment;

public class RazorPayHelper {


    private static RazorPayHelper INSTANCE = new RazorPayHelper();

    private PaymentController.PaymentListener callback;

    public static RazorPayHelper getInstance() {
        return INSTANCE;
    }

    /**
     * The payment method int goes to the screen unchanged as an extra; only the order, amount,
     * contact and email fields of PaymentParams are read.
     */
    public void startPayment(Activity activity, PaymentController.PaymentListener callback, PaymentParams paymentParams, int paymentMethod) {
        this.callback = callback;


        Intent iRazorPayment = new Intent(activity, ScrRazorPayment.class);
        iRazorPayment.putExtra("EXTRA_ORDER_ID", paymentParams.getOrderId());
        iRazorPayment.putExtra("EXTRA_AMOUNT", paymentParams.getAmount());
        iRazorPayment.putExtra("EXTRA_CONTACT", paymentParams.getMobileNo());
        iRazorPayment.putExtra("EXTRA_EMAIL_ID", paymentParams.getEmail());
        iRazorPayment.putExtra("EXTRA_PAYMENT_METHOD", paymentMethod);
        activity.startActivityForResult(iRazorPayment, 1235);

    }

    public void notifySuccess(String orderId, String amount, String paymentId) {
        Bundle resultData = new Bundle();
        resultData.putString("PAY_METHOD", PaymentController.RAZORPAY_METHOD);
        resultData.putString("TXN_TS", String.valueOf(System.currentTimeMillis()));
        resultData.putString("TXN_ID", paymentId);
        resultData.putString("ORDER_ID", orderId);
        // amount is given in the smallest currency unit
        resultData.putString("AMOUNT", String.valueOf(Float.valueOf(amount) / 100));
        resultData.putBoolean("RESULT", true);

        callback.onTransactionSuccess(resultData);
    }

    /**
     * Unlike success, the failure Bundle has no TXN_ID, and the listener gets an empty message.
     */
    public void notifyFailure(String orderId, String amount) {
        Bundle resultData = new Bundle();
        resultData.putString("PAY_METHOD", PaymentController.RAZORPAY_METHOD);
        resultData.putString("TXN_TS", String.valueOf(System.currentTimeMillis()));
        resultData.putString("ORDER_ID", orderId);
        resultData.putString("AMOUNT", String.valueOf(Float.valueOf(amount) / 100));
        resultData.putBoolean("RESULT", false);

        callback.onTransactionFailure("", resultData);
    }

    /**
     * Cancellation goes to onTransactionError with the back-or-cancel message and no Bundle.
     */
    public void notifyCancelled() {
        callback.onTransactionError(UtterApp.appContext.getString(R.string.err_paytm_back_or_cancel));
    }

    /**
     * Maps 0 to 3 to a suffixed name; for example, 2 gives "RazorPay_Wallet". Any other value
     * gives plain "RazorPay".
     */
    public String getMethodName(int paymentMethod) {
        switch (paymentMethod) {
            case 0:
                return "RazorPay" + "_Card";
            case 1:
                return "RazorPay" + "_Net_Banking";
            case 2:
                return "RazorPay" + "_Wallet";
            case 3:
                return "RazorPay" + "_UPI";
        }

        return "RazorPay";
    }

}
