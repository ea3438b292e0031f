// Stand-in for Helpshift's ToastUtil (not served here): makes a toast from a string resource.
package com.helpshift.views;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    public static Toast makeText(Context context, int resId, int duration) {
        return Toast.makeText(context, resId, duration);
    }
}
