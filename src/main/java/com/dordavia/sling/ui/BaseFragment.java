/*
 * Base fragment that forwards dialog and keyboard helpers to its host BaseActivity and provides
 * no-op hooks for subclasses to override; the keyboard is hidden whenever the fragment stops.
 */
package com.dordavia.sling.ui;

import android.app.Dialog;
import android.view.View;

public class BaseFragment extends androidx.fragment.app.Fragment implements View.OnClickListener {

    /**
     * The host must be a BaseActivity because the cast is unchecked; only a detached fragment,
     * whose activity is null, is skipped.
     */
    public void showDialog(Dialog dialog) {
        BaseActivity baseActivity = (BaseActivity) getActivity();
        if (baseActivity != null) {
            baseActivity.showDialog(dialog);
        }
    }

    public void dismissDialog(Dialog dialog) {
        BaseActivity baseActivity = (BaseActivity) getActivity();
        if (baseActivity != null)
            baseActivity.dismissDialog(dialog);
    }

    /**
     * Checks the host type before casting, so this does nothing when the fragment is detached or
     * hosted by another activity type.
     */
    public void hideKeyboard() {
        if (getActivity() != null && getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).hideKeyboard();
        }
    }

    public void showKeyboard() {
        if (getActivity() != null && getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).showKeyboard();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        hideKeyboard();
    }

    @Override
    public void onClick(View v) {

    }

    /** Hooks for fragments that hide the host's toolbar shadow while they are shown. */
    public void hideToolbarShadow() {
    }

    public void showToolbarShadow() {
    }

    public boolean isActivityAlive() {
        return getActivity() != null && !getActivity().isFinishing();
    }
}
