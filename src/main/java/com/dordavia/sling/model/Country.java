/*
 * Describes one country for phone-number entry; all fields are fixed at construction except the
 * currency symbol, and the flag drawable is looked up by name at runtime.
 */
package com.dordavia.sling.model;

import android.content.Context;

import com.dordavia.sling.UtterApp;
import com.dordavia.sling.util.StringUtils;

public class Country {

	private String mISOCode;
	private String mName;
	private String mCallingCode;
	private String mMobileNumberFormat;

	private String mCurrencySymbol;

	public Country(String isoCode, String name, String callingCode, String mobileNumberFormat, String currencySymbol) {
		mISOCode = isoCode;
		mName = name;
		mCallingCode = callingCode;
		mMobileNumberFormat = mobileNumberFormat;
		mCurrencySymbol = currencySymbol;
	}

	public String getName() {
		return mName;
	}

	public String getCallingCode() {
		return mCallingCode;
	}

	public int getFlagResId() {
		Context context = UtterApp.appContext;
		// Flag drawables are named country_ plus the lower-case ISO code, so "IN" looks up
		// country_in. A missing drawable makes getIdentifier return 0, and the transparent colour
		// is returned instead.
		String flagResName = String.format("country_%s", mISOCode.toLowerCase());

		int flagResId = context.getResources().getIdentifier(flagResName, "drawable", context.getPackageName());

		return flagResId != 0 ? flagResId : android.R.color.transparent;
	}

	public String getISOCode() {
		return mISOCode;
	}

	public String getMobileNumberFormat() {
		if(StringUtils.isNullOrEmpty(mMobileNumberFormat)) {
			// The fallback pattern is a first digit 1–9 followed by 5 to 12 digits, so 6 to 13
			// digits in all and nothing else.
			return "^[1-9]\\d{5,12}$";
		}
		return mMobileNumberFormat;
	}

	public String getCurrencySymbol() {
		return mCurrencySymbol;
	}

	public void setCurrencySymbol(String currencySymbol) {
		this.mCurrencySymbol = currencySymbol;
	}

}
