package com.dordavia.sling;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Razorpay's error report starts its analytics, whose guard checks need a device (its dex file and native libcore)
 * and throw on the host; here the report is dropped, as the app can't send it anyway.
 */
@Implements(className = "com.razorpay.AnalyticsUtil")
public class ShadowRazorpayAnalyticsUtil {
    @Implementation
    protected static void reportError(Exception e, String level, String message) {
    }
}
