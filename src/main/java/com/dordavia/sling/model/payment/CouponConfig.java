/*
 * Gson-mapped coupon settings in which the enabled flag travels as an int.
 */
package com.dordavia.sling.model.payment;

import com.google.gson.annotations.SerializedName;

public class CouponConfig
{
    /**
     * Only exactly 1 counts as enabled; the setter writes 1 or 0.
     */
    @SerializedName("couponEnabled")
    private int couponEnabled = 0;

    /**
     * Stays 10 when the JSON omits it, because the field initializers run through the no-argument
     * constructor.
     */
    @SerializedName("couponCodeLength")
    private int couponCodeLength = 10;

    public int getCouponCodeLength()
    {
        return couponCodeLength;
    }

    public void setCouponCodeLength(int couponCodeLength)
    {
        this.couponCodeLength = couponCodeLength;
    }

    public boolean isCouponEnabled()
    {
        return couponEnabled == 1;
    }

    public void setCouponEnabled(boolean couponEnabled)
    {
        this.couponEnabled = couponEnabled ? 1 : 0;
    }
}
