// Stand-in for the Fortumo SDK's ServiceFetcher: the Fortumo server can't be reached here, so fetching fails with an IOException.
package mp.lib;

import android.content.Context;

import java.io.IOException;

import mp.lib.model.DefaultPaymentStarter;

public class ServiceFetcher {

    public ServiceFetcher(Context context) {
    }

    public void fetch(DefaultPaymentStarter.PaymentCallback callback, String serviceId, String productId, String param) {
        callback.onError(new IOException("Fortumo service is not reachable"));
    }
}
