// Stand-in for Fabric (not served here): with(Context, Kit...) starts nothing; no report leaves the app.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Kit... kits) {
    }
}
