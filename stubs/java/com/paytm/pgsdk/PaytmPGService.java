// Stand-in for the Paytm PG SDK's PaytmPGService: no Paytm gateway can be reached here, so every transaction ends unpaid with networkNotAvailable.
package com.paytm.pgsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class PaytmPGService {

    public static PaytmPGService getProductionService() {
        return new PaytmPGService();
    }

    public static PaytmPGService getStagingService() {
        return new PaytmPGService();
    }

    /** The certificate is optional (the app passes null). */
    public void initialize(PaytmOrder order, Object certificate) {
    }

    public void startPaymentTransaction(Context context, boolean hideHeader, boolean sendAllChecksumResponseParamsToPG,
                                        PaytmPaymentTransactionCallback callback) {
        new Handler(Looper.getMainLooper()).post(callback::networkNotAvailable);
    }
}
