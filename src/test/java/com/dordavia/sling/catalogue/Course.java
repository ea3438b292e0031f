package com.dordavia.sling.catalogue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dordavia.sling.AppRunner;
import com.dordavia.sling.expert.R;

import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Steps and looks shared by the catalogue tests: the seed learner's sign-in, and a screen's rows by their text. */
class Course {
    /** Signs in the seed learner 9000000003 (stubs/server-data/users.json) and opens the learner home by its link. */
    static final List<String> HOME = home("9000000003");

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

    /** The text of the last toast; the app's toasts carry their own view (UiUtils.makeToastWithGravity). */
    static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    /** The title in the screen's toolbar. */
    static String title(Activity screen) {
        return ((TextView) screen.findViewById(R.id.tvTitle)).getText().toString();
    }

    /** The row (the nearest parent with this id) that shows the text. */
    static View row(Activity screen, String text, int rowId) {
        View v = text(screen, text);
        while (v.getId() != rowId) v = (View) v.getParent();
        return v;
    }
}
