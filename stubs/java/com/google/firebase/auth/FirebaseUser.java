// Stand-in for Firebase Auth's FirebaseUser (firebase-auth, not served here): the anonymous user signed in.
package com.google.firebase.auth;

public class FirebaseUser {

    FirebaseUser() {
    }
}
