// Stand-in for the Fortumo SDK's PaymentStarter: starts fetching how to pay for a product.
package mp.lib.model;

import android.content.Context;

public interface PaymentStarter {

    void setCallback(DefaultPaymentStarter.PaymentCallback callback);

    void start(Context context, String serviceId, String productId, String param);
}
