// Stand-in for Cloud Firestore's DocumentReference (firebase-firestore, not served here): a document
// of the in-memory FirebaseFirestore. Writes complete at once.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DocumentReference {

    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, path + "/" + collectionPath);
    }

    public Task<Void> set(Object data, SetOptions options) {
        firestore.set(path, CustomClassMapper.convertToMap(data), options.merge);
        return Tasks.forResult(null);
    }

    /** Fails with NOT_FOUND when the document does not exist, as Firestore does. */
    public Task<Void> update(String field, Object value) {
        if (!firestore.update(path, field, CustomClassMapper.convertToPlainJavaTypes(value))) {
            return Tasks.forException(new FirebaseFirestoreException("No document to update: " + path,
                    FirebaseFirestoreException.Code.NOT_FOUND));
        }
        return Tasks.forResult(null);
    }

    public Task<Void> delete() {
        firestore.delete(path);
        return Tasks.forResult(null);
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return firestore.addListener(path, null, listener);
    }
}
