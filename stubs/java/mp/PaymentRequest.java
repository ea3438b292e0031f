// Stand-in for the Fortumo SDK's PaymentRequest: what to buy, and the intent that opens the payment screen.
package mp;

import android.app.Activity;
import android.content.Intent;

/**
 * In this stub setType and setIcon ignore their arguments, while Fortumo's builder uses them to
 * set the product's type and the icon on its payment screen.
 */
public class PaymentRequest {

    private final String productName;
    private final String serviceId;

    private PaymentRequest(PaymentRequestBuilder builder) {
        productName = builder.productName;
        serviceId = builder.serviceId;
    }

    public Intent toIntent(Activity activity) {
        return new Intent(activity, MpActivity.class)
                .putExtra("product_name", productName)
                .putExtra("service_id", serviceId);
    }

    public static class PaymentRequestBuilder {
        private String productName;
        private String serviceId;

        public PaymentRequestBuilder setProductName(String productName) {
            this.productName = productName;
            return this;
        }

        public PaymentRequestBuilder setService(String serviceId, String appSecret) {
            this.serviceId = serviceId;
            return this;
        }

        public PaymentRequestBuilder setType(int type) {
            return this;
        }

        public PaymentRequestBuilder setIcon(int iconResId) {
            return this;
        }

        public PaymentRequest build() {
            return new PaymentRequest(this);
        }
    }
}
