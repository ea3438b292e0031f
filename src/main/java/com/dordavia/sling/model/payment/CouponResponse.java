/*
 * Gson fills this object from a redeemed-coupon reply. Each nested ProductPlan groups the
 * CouponPlan list for one product, and the outer object holds a list of ProductPlan entries.
 */
package com.dordavia.sling.model.payment;

import com.dordavia.sling.model.CouponPlan;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson-mapped result of a redeemed coupon: the transaction and, per product, the plans it
 * subscribed to.
 */
public class CouponResponse {

    /**
     * Because the class is static it needs no enclosing CouponResponse, so Gson can create it
     * directly.
     */
    public static class ProductPlan {

        @SerializedName("subscribedPlans")
        private List<CouponPlan> subscribedPlans;

        public List<CouponPlan> getSubscribedPlans() {
            return subscribedPlans;
        }
    }

    @SerializedName("orderId")
    private String orderId;

    @SerializedName("transactionId")
    private String transactionId;

    @SerializedName("rechargeTS")
    private long rechargeTS;

    /**
     * Nothing initializes this list, so it is null when the reply has no productPlans key.
     */
    @SerializedName("productPlans")
    private List<ProductPlan> productPlans;

    public String getOrderId() {
        return orderId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public long getRechargeTS() {
        return rechargeTS;
    }

    public List<ProductPlan> getProductPlans() {
        return productPlans;
    }
}
