// Stand-in for FirebaseUI's FirestoreRecyclerOptions (firebase-ui-firestore, unusable here without
// firebase-firestore): the query a FirestoreRecyclerAdapter shows and how it parses each document.
package com.firebase.ui.firestore;

import com.google.firebase.firestore.Query;

public class FirestoreRecyclerOptions<T> {

    final Query query;
    final SnapshotParser<T> parser;

    private FirestoreRecyclerOptions(Query query, SnapshotParser<T> parser) {
        this.query = query;
        this.parser = parser;
    }

    public static class Builder<T> {

        private Query query;
        private SnapshotParser<T> parser;

        public Builder<T> setQuery(Query query, SnapshotParser<T> parser) {
            this.query = query;
            this.parser = parser;
            return this;
        }

        public FirestoreRecyclerOptions<T> build() {
            return new FirestoreRecyclerOptions<>(query, parser);
        }
    }
}
