package com.dordavia.sling.model.catalogue;

import com.dordavia.sling.model.payment.CouponResponse;
import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped reply to a course unlock with a coupon.
 */
public class UnlockCourseResponse {

	@SerializedName(value = "couponResponse")
	private CouponResponse couponResponse;

	public CouponResponse getCouponResponse() {
		return couponResponse;
	}
}
