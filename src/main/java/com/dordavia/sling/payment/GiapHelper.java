/*
 * Runs in-app purchases through GiapBillingClient and reports each outcome as a PaymentResult
 * through ServiceInvoker. init creates the client with the plans' sku ids, and the client calls
 * back into this singleton as its GiapListener. onSkuDetailsResponse stores the sku details that
 * the price, title and currency lookups search, and onPurchasesUpdated consumes purchases and
 * reports results. purchase and disconnect do nothing until init has run. The lookups return -1 or
 * null until sku details arrive, so a purchase reported before then carries no amount, currency or
 * country.
 */
package com.dordavia.sling.payment;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.database.PlanManager;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.payment.PaymentResult;
import com.dordavia.sling.payment.billing.GiapBillingClient;
import com.dordavia.sling.status.PaymentProvider;
import com.dordavia.sling.ui.ServiceInvoker;
import com.dordavia.sling.util.SettingsManager;
import com.framework.core.logging.AppLogger;

import java.util.ArrayList;
import java.util.List;

public class GiapHelper implements GiapBillingClient.GiapListener {

    private static final GiapHelper INSTANCE = new GiapHelper();
    /**
     * Holds the list from the last sku details response. It starts empty, so any lookup made
     * before the first response finds nothing.
     */
    private List<SkuDetails> skuDetails = new ArrayList<>();
    private GiapBillingClient billingClient;

    private GiapHelper() {

    }

    public static GiapHelper getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String licenseKey) {
        // The plans' sku ids are read once, when the client is created.
        billingClient = new GiapBillingClient(context, this, licenseKey, PlanManager.getInstance().getSkuIds());
    }

    public void disconnect() {
        if (billingClient != null) billingClient.endConnection();
    }

    /**
     * Left empty: a disconnect changes no state here, and billingClient keeps its current value.
     */
    @Override
    public void onBillingServiceDisconnected() {

    }

    /**
     * Returns the price in currency units, or -1 when there are no sku details or the sku is not
     * among them. For example, 1990000 micros becomes 1.99, while a price of 0 micros stays 0.
     */
    public double getPrice(String sku) {
        if (skuDetails.isEmpty()) return -1;
        double price = -1;
        SkuDetails skuDetail = findSkuDetails(sku);
        if (skuDetail != null) price = skuDetail.getPriceAmountMicros();

        // price is given in micros
        if (price > 0) price /= 1e6;

        return price;
    }

    public String getSkuTitle(String sku) {
        String title = null;
        SkuDetails skuDetail = findSkuDetails(sku);
        if (skuDetail != null) title = skuDetail.getTitle();

        return title;
    }

    /**
     * Compares sku strings exactly, one by one, and returns the first match, or null when there is
     * none.
     */
    public SkuDetails findSkuDetails(String sku) {
        if (skuDetails.isEmpty()) return null;

        for (SkuDetails skuDetail : skuDetails) {
            if (skuDetail.getSku().equals(sku)) {
                return skuDetail;
            }
        }

        return null;
    }

    public String getPriceCurrencyCode(String sku) {
        String currencyCode = null;
        SkuDetails skuDetail = findSkuDetails(sku);
        if (skuDetail != null) currencyCode = skuDetail.getPriceCurrencyCode();

        return currencyCode;
    }

    /**
     * Always asks for the in-app sku type, never the subscription type. Does nothing if init has
     * not been called.
     */
    public void purchase(Activity activity, String skuToPurchase) {
        if (billingClient != null)
            billingClient.launchPurchase(activity, skuToPurchase, BillingClient.SkuType.INAPP);
    }

    /**
     * Only logs the outcome; a failed consumption is neither retried nor reported to the user
     * here.
     */
    @Override
    public void onConsumeFinished(String purchaseToken, int result) {
        if (result == BillingClient.BillingResponse.OK) {
            AppLogger.log(Log.DEBUG, "GIAPHelper", "GIAP Consumption successful. : " + purchaseToken + " : result: " + result);
        } else {
            AppLogger.log(Log.ERROR, "GIAPHelper", "GIAP Consumption failed. :" + result);
        }
    }

    @Override
    public void onPurchasesUpdated(int result, List<Purchase> purchases) {
        if (result == BillingClient.BillingResponse.OK) {
            for (Purchase purchase : purchases) {
                AppLogger.log(Log.DEBUG, "GIAPHelper", "GIAP onPurchasesUpdated : sending for consumption : " + purchase.getSku());

                billingClient.consumePurchase(purchase.getPurchaseToken());
            }
        }
        // With no purchases, the response code picks the message; for example, USER_CANCELED gives
        // the user-cancelled text in a failure PaymentResult.
        if (purchases == null || purchases.isEmpty()) {
            String errorMessage = UtterApp.appContext.getString(getErrorMessageRes(result));
            PaymentResult paymentResult = new PaymentResult(0, PaymentProvider.Google_Play, errorMessage);
            ServiceInvoker.invokeService(18, 252, paymentResult);
        } else {
            for (Purchase purchase : purchases) {
                PaymentResult paymentResult = new PaymentResult();
                paymentResult.setOrderId(purchase.getOrderId());
                paymentResult.setTxnTs(purchase.getPurchaseTime());
                paymentResult.setTxnId(purchase.getPurchaseToken());
                paymentResult.setPaymentMethod(PaymentProvider.Google_Play);
                // Amount, currency and the stored user country are set only when a positive price
                // is known for the sku, which needs sku details to have arrived.
                double price = getPrice(purchase.getSku());
                if (price > 0) {
                    paymentResult.setAmount(price);
                    paymentResult.setCurrencyCode(getPriceCurrencyCode(purchase.getSku()));
                    paymentResult.setCountryCode(SettingsManager.getInstance().getString("USER_COUNTRY", ""));
                }
                // The raw billing response code is kept as the status code next to the 1 or 2
                // result.
                paymentResult.setStatusCode(result);
                // 1 = success, 2 = failure
                if (result != BillingClient.BillingResponse.OK) {
                    paymentResult.setResult(2);
                } else {
                    paymentResult.setResult(1);
                }
                // Each purchase sends two service calls in this order: the first has no payload,
                // the second carries the result.
                ServiceInvoker.invokeService(8, 225, null);
                ServiceInvoker.invokeService(18, 252, paymentResult);
            }
        }
    }

    @Override
    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
        // Replaces the list even when the query failed, so whatever list came back is what the
        // lookups search from now on.
        skuDetails = skuDetailsList;
        AppLogger.log(Log.DEBUG, "GIAPHelper", "GIAP onQuerySkuDetailsFinished :  " + ((responseCode == BillingClient.BillingResponse.OK) ? "success" : "failed"));
    }


    /**
     * Maps a billing response code to a string resource. SERVICE_UNAVAILABLE and
     * SERVICE_DISCONNECTED share one message, and any code not listed, OK included, gets the
     * generic message.
     */
    public int getErrorMessageRes(int responseCode) {

        int messageId;
        switch (responseCode) {
            case BillingClient.BillingResponse.BILLING_UNAVAILABLE:
                messageId = R.string.failure_billing_unavailable;
                break;
            case BillingClient.BillingResponse.ITEM_UNAVAILABLE:
                messageId = R.string.failure_item_unavailable;
                break;
            case BillingClient.BillingResponse.DEVELOPER_ERROR:
                messageId = R.string.error_developer_error;
                break;
            case BillingClient.BillingResponse.ERROR:
                messageId = R.string.error_in_payment;
                break;
            case BillingClient.BillingResponse.ITEM_ALREADY_OWNED:
                messageId = R.string.failure_item_already_owned;
                break;
            case BillingClient.BillingResponse.ITEM_NOT_OWNED:
                messageId = R.string.failure_item_not_owned;
                break;
            case BillingClient.BillingResponse.USER_CANCELED:
                messageId = R.string.failure_user_cancelled;
                break;
            case BillingClient.BillingResponse.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponse.SERVICE_DISCONNECTED:
                messageId = R.string.error_service_disconnected;
                break;
            case -999: // purchase could not be verified
                messageId = R.string.error_transaction_verification_failed_with_google;
                break;
            default:
                messageId = R.string.error_something_went_wrong; /* Unknown / Not Applicable */
        }

        return messageId;
    }

}
