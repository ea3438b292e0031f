// Stand-in for the Fortumo SDK's OfflineFetcher: the offline XML bundle, which is not shipped here.
package mp.lib.model;

import android.content.Context;

import mp.lib.PaymentException;

public class OfflineFetcher {

    public OfflineFetcher(Context context, String serviceId, String productId) {
    }

    public PaymentBundle load(String operatorCode) throws PaymentException {
        return null;
    }

    public void delete() {
    }
}
