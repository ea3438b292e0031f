// Stand-in for Firebase Auth's FirebaseUser (firebase-auth, not served here): an anonymous user with a
// random uid.
package com.google.firebase.auth;

import java.util.UUID;

public class FirebaseUser {

    private final String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 28);

    FirebaseUser() {
    }

    public String getUid() {
        return uid;
    }
}
