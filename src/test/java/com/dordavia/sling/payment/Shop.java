package com.dordavia.sling.payment;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dordavia.sling.AppRunner;
import com.dordavia.sling.expert.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Steps and looks shared by the payment tests: a seed learner's sign-in (stubs/server-data/users.json), texts and toasts. */
class Shop {

    /** Signs in the seed learner with this number and opens the learner home by its link. */
    static List<String> home(String number) {
        return AppRunner.learnerHome(number);
    }

    /** The shown text view with this text, or null. */
    static TextView text(View root, String text) {
        return AppRunner.text(root, text);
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
