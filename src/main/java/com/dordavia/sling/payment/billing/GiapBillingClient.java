/*
 * Wraps one BillingClient, queries in-app sku details and reports outcomes through GiapListener.
 * The constructor and every public action go through runConnected. runConnected runs the action at
 * once when connected; otherwise it starts a connection and runs the action after a successful
 * setup. This object is the purchases listener, and it filters updates by signature before
 * forwarding them. After endConnection, the next action reconnects.
 */
package com.dordavia.sling.payment.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.framework.core.logging.AppLogger;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Google in-app purchases through the Play Billing client: connects at once and loads the details
 * of the given skus, launches purchase flows and consumes purchases. Only purchases signed with
 * the app's license key reach the listener.
 */
public class GiapBillingClient implements PurchasesUpdatedListener {

    public interface GiapListener {
        void onBillingServiceDisconnected();

        /**
         * The token comes first and the response code second, the reverse of the library's
         * ConsumeResponseListener.
         */
        void onConsumeFinished(String purchaseToken, int result);

        /**
         * purchases is null when the library passed null; otherwise it holds only the entries that
         * passed signature checking.
         */
        void onPurchasesUpdated(int result, List<Purchase> purchases);

        void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList);
    }

    private static final String TAG = "GiapBillingClient";

    private final BillingClient billingClient;
    private final GiapListener listener;
    private final String licenseKey;
    private boolean isConnected;

    public GiapBillingClient(Context context, GiapListener listener, String licenseKey, final ArrayList<String> skuIds) {
        this.listener = listener;
        this.licenseKey = licenseKey;
        // Registering this object as the listener makes launched purchase flows report back to
        // onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(context).setListener(this).build();
        // Sku details are requested once the first connection succeeds, and the result goes to
        // listener.onSkuDetailsResponse.
        runConnected(new Runnable() {
            @Override
            public void run() {
                querySkuDetails(skuIds);
            }
        });
    }

    /**
     * Runs the request now when connected, else once the connection is set up.
     */
    private void runConnected(final Runnable request) {
        if (isConnected) {
            request.run();
            return;
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                AppLogger.log(Log.DEBUG, TAG, "Billing setup finished : " + responseCode);
                // Only an OK response marks the client connected and runs the request; for any
                // other code the request is logged and not run.
                if (responseCode == BillingClient.BillingResponse.OK) {
                    isConnected = true;
                    request.run();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Clearing the flag makes the next action go through startConnection again.
                isConnected = false;
                listener.onBillingServiceDisconnected();
            }
        });
    }

    private void querySkuDetails(List<String> skuIds) {
        // The sku type is fixed to INAPP here, while launchPurchase takes the type from its
        // caller.
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuIds)
                .setType(BillingClient.SkuType.INAPP).build();
        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                listener.onSkuDetailsResponse(responseCode, skuDetailsList);
            }
        });
    }

    public void launchPurchase(final Activity activity, final String sku, final String skuType) {
        runConnected(new Runnable() {
            @Override
            public void run() {
                BillingFlowParams params = BillingFlowParams.newBuilder().setSku(sku).setType(skuType).build();
                billingClient.launchBillingFlow(activity, params);
            }
        });
    }

    public void consumePurchase(final String purchaseToken) {
        runConnected(new Runnable() {
            @Override
            public void run() {
                billingClient.consumeAsync(purchaseToken, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(int responseCode, String token) {
                        listener.onConsumeFinished(token, responseCode);
                    }
                });
            }
        });
    }

    /**
     * The flag is cleared after ending, so a later launchPurchase or consumePurchase calls
     * startConnection again instead of running at once.
     */
    public void endConnection() {
        billingClient.endConnection();
        isConnected = false;
    }

    /**
     * Purchases whose signature does not verify are left out of the list passed on.
     */
    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // Stays null when the library passes null, so in that case the listener receives null
        // rather than an empty list.
        List<Purchase> verified = null;
        if (purchases != null) {
            verified = new ArrayList<>();
            for (Purchase purchase : purchases) {
                // Each purchase is checked on its own. For example, with three purchases of which
                // one fails, the listener receives a list of two and one error is logged.
                if (isSignatureValid(purchase.getOriginalJson(), purchase.getSignature())) {
                    verified.add(purchase);
                } else {
                    AppLogger.log(Log.ERROR, TAG, "Purchase with an invalid signature : " + purchase.getOrderId());
                }
            }
        }
        // The response code is forwarded unchanged even when every purchase was dropped, so an OK
        // code can arrive with an empty list.
        listener.onPurchasesUpdated(responseCode, verified);
    }

    /**
     * Checks the SHA1withRSA signature of the purchase data against the Base64 X.509 license key.
     */
    private boolean isSignatureValid(String signedData, String signature) {
        // Any missing input counts as invalid, so with no license key every purchase is dropped.
        if (licenseKey == null || signedData == null || signature == null) {
            return false;
        }
        try {
            PublicKey publicKey = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(licenseKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(publicKey);
            // The signature covers the exact original JSON text, so any change to that text makes
            // verification fail.
            verifier.update(signedData.getBytes());
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            AppLogger.log(Log.ERROR, TAG, "Signature verification failed : " + e.getMessage());
            return false;
        }
    }
}
