// Stand-in for Play Billing Library 1.x's ConsumeResponseListener: told how consuming a purchase ended.
package com.android.billingclient.api;

public interface ConsumeResponseListener {

    void onConsumeResponse(int responseCode, String purchaseToken);
}
