package com.dordavia.sling.util;

import android.util.Log;

import com.framework.core.logging.AppLogger;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

/**
 * Anonymous sign-in of the default Firebase app, which its database rules require.
 */
public class FirebaseAuthHelper {

    public static void signOut() {
        FirebaseAuth.getInstance().signOut();
    }

    public static void authenticate() {
        FirebaseAuth.getInstance().signInAnonymously().addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                AppLogger.log(Log.DEBUG, "FirebaseAuthHelper", "Anonymous sign-in successful : " + task.isSuccessful());
            }
        });
    }

    /**
     * Signs in only while no user is signed in.
     */
    public static void authenticateIfNeeded() {
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            authenticate();
        }
    }
}
