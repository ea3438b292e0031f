// Stand-in for Helpshift's ErrorUtil (not served here): shows an error's message in a snackbar.
package com.helpshift.support.util;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.helpshift.common.exception.CoreException;

public class ErrorUtil {

    public static void showError(CoreException exception, View view) {
        Snackbar.make(view, String.valueOf(exception.getMessage()), Snackbar.LENGTH_LONG).show();
    }
}
