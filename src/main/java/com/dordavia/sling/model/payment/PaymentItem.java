package com.dordavia.sling.model.payment;

/**
 * A payment method row of the payment screen: its method id (1 Paytm, 2 Google Play, 3 coupon,
 * 4 Fortumo, 5 Robi, 6 and 7 Ooredoo, 8 to 11 Razorpay), icon and label resources, and whether
 * it shows the plan's offer text.
 */
public class PaymentItem {
    private int paymentMethodId;
    private String paymentMethodName;
    private int paymentMethodIconResId;
    private int paymentMethodTextResId;
    private boolean showOffertext;

    public PaymentItem(int paymentMethodId, String paymentMethodName, int paymentMethodIconResId,
                       int paymentMethodTextResId, boolean showOffertext) {
        this.paymentMethodId = paymentMethodId;
        this.paymentMethodName = paymentMethodName;
        this.paymentMethodIconResId = paymentMethodIconResId;
        this.paymentMethodTextResId = paymentMethodTextResId;
        this.showOffertext = showOffertext;
    }

    public int getPaymentMethodId() {
        return paymentMethodId;
    }

    public int getPaymentMethodIconResId() {
        return paymentMethodIconResId;
    }

    public int getPaymentMethodTextResId() {
        return paymentMethodTextResId;
    }

    public boolean isShowOffertext() {
        return showOffertext;
    }
}
