package com.dordavia.sling.payment;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dordavia.sling.expert.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Steps and looks shared by the payment tests: a seed learner's sign-in (stubs/server-data/users.json), texts and toasts. */
class Shop {

    /** Signs in the seed learner with this number and opens the learner home by its link. */
    static List<String> home(String number) {
        return List.of("wait 2000", "type etMobileNo " + number, "click btnGetOtp", "wait 3000",
                "type etVerificationCode $OTP", "click btnNext", "wait 4000", "open helpshift://app.example/home", "wait 3000");
    }

    /** The shown text view with this text, or null. */
    static TextView text(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = text(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static TextView text(Activity screen, String text) {
        return text(screen.getWindow().getDecorView(), text);
    }

    static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** The text of the last toast; the app's toasts carry their own view (UiUtils.makeToastWithGravity). */
    static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    /** Whether the topic's row shows its lock. */
    static boolean locked(Activity screen, String topic) {
        View row = text(screen, topic);
        while (row.getId() != R.id.rlParent) row = (View) row.getParent();
        return row.findViewById(R.id.ivTopicLocked).getVisibility() == View.VISIBLE;
    }
}
