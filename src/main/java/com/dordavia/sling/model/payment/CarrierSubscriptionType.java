/*
 * Maps carrier subscription kinds to 1-based codes and back, with any unknown code, including 0
 * and negatives, falling back to BLOCK.
 */
package com.dordavia.sling.model.payment;

public enum CarrierSubscriptionType {
    POSTPAID, PREPAID, BLOCK;

    public int getValue() {
        return ordinal() + 1;
    }

    public static CarrierSubscriptionType get(int i) {
        switch (i) {
            case 1:
                return POSTPAID;
            case 2:
                return PREPAID;
            case 3:
                return BLOCK;

            default:
                return BLOCK;
        }
    }
}
