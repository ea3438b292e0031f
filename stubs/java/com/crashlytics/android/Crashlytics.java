// Stand-in for the Crashlytics kit (not served here): crash reporting is off, so the user id goes nowhere.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit<Void> {

    public static void setUserIdentifier(String identifier) {
    }
}
