// Stand-in for FirebaseUI's ChangeEventType (firebase-ui-common; FirebaseUI is unusable here without
// firebase-database and firebase-firestore).
package com.firebase.ui.common;

public enum ChangeEventType {
    ADDED, CHANGED, REMOVED, MOVED
}
