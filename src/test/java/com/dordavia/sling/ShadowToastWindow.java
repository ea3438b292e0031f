package com.dordavia.sling;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * The system's toast window, which the host lacks: a text toast of an app that targets SDK 29 or lower has the
 * platform's text view, and a toast's view is shown in a window for its time (3.5 s long, 2 s short) or until cancelled.
 */
@Implements(Toast.class)
public class ShadowToastWindow extends ShadowToast {
    private final Runnable hide = this::hide;

    @Implementation
    protected static Toast makeText(Context context, int resId, int duration) {
        return makeText(context, context.getString(resId), duration);
    }

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        if (context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.R) {
            TextView view = new TextView(context);
            view.setText(text);
            toast.setView(view);
        }
        return toast;
    }

    @Override
    @Implementation
    protected void show() {
        super.show();
        View view = getView();
        if (view == null) return;
        if (view.getParent() == null) windows(view).addView(view, new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_TOAST));
        Handler main = new Handler(Looper.getMainLooper());
        main.removeCallbacks(hide);
        main.postDelayed(hide, getDuration() == Toast.LENGTH_LONG ? 3500 : 2000);
    }

    @Override
    @Implementation
    protected void cancel() {
        super.cancel();
        hide();
    }

    private void hide() {
        View view = getView();
        if (view != null && view.getParent() != null) windows(view).removeViewImmediate(view);
    }

    private static WindowManager windows(View view) {
        return (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
    }
}
