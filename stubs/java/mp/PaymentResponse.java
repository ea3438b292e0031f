// Stand-in for the Fortumo SDK's PaymentResponse: reads the result the payment screen returned.
package mp;

import android.content.Intent;

public class PaymentResponse {

    static final String EXTRA_BILLING_STATUS = "billing_status";
    static final String EXTRA_MESSAGE_ID = "message_id";
    static final String EXTRA_PAYMENT_CODE = "payment_code";
    static final String EXTRA_PRICE_AMOUNT = "price_amount";

    private final Intent data;

    /** A null intent (the screen was closed without a result) reads as a failed payment. */
    public PaymentResponse(Intent data) {
        this.data = data != null ? data : new Intent().putExtra(EXTRA_BILLING_STATUS, MpUtils.MESSAGE_STATUS_FAILED);
    }

    public int getBillingStatus() {
        return data.getIntExtra(EXTRA_BILLING_STATUS, MpUtils.MESSAGE_STATUS_FAILED);
    }

    public long getMessageId() {
        return data.getLongExtra(EXTRA_MESSAGE_ID, -1L);
    }

    public String getPaymentCode() {
        return data.getStringExtra(EXTRA_PAYMENT_CODE);
    }

    public String getPriceAmount() {
        return data.getStringExtra(EXTRA_PRICE_AMOUNT);
    }
}
