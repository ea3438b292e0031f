package com.dordavia.sling;

import com.google.firebase.FirebaseApp;

/**
 * One-shot SDK setup, run by UtterApp.initializeApp before anything reaches Firebase.
 */
public class AppInitializer {

    private AppInitializer() {
    }

    /**
     * Sets up the default Firebase app from the google-services string resources. A second call
     * returns the app that already exists; with no such resources Firebase stays unset.
     */
    public static void init() {
        FirebaseApp.initializeApp(UtterApp.appContext);
    }
}
