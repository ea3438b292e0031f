// Stand-in for Cloud Firestore's CollectionReference (firebase-firestore, not served here): a
// collection of the in-memory FirebaseFirestore, queried as a whole.
package com.google.firebase.firestore;

public class CollectionReference extends Query {

    CollectionReference(FirebaseFirestore firestore, String collectionPath) {
        super(firestore, collectionPath);
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(firestore, collectionPath + "/" + documentPath);
    }
}
