// Stand-in for Cloud Firestore's Query (firebase-firestore, not served here): the documents of one
// collection of the in-memory FirebaseFirestore, with the filters, order and limit called.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

/**
 * Each filter, orderBy or limit call returns a new Query and leaves this one as it was; run()
 * takes copies of the collection's documents from FirebaseFirestore, then filters, sorts and cuts
 * them.
 */
public class Query {

    public enum Direction {
        ASCENDING, DESCENDING
    }

    final FirebaseFirestore firestore;
    final String collectionPath;
    private final List<Predicate<DocumentSnapshot>> filters;
    private final List<Comparator<DocumentSnapshot>> orders;
    private final Direction lastDirection;
    private final long limit;

    Query(FirebaseFirestore firestore, String collectionPath) {
        this(firestore, collectionPath, new ArrayList<>(), new ArrayList<>(), Direction.ASCENDING, Long.MAX_VALUE);
    }

    private Query(FirebaseFirestore firestore, String collectionPath, List<Predicate<DocumentSnapshot>> filters,
                  List<Comparator<DocumentSnapshot>> orders, Direction lastDirection, long limit) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.filters = filters;
        this.orders = orders;
        this.lastDirection = lastDirection;
        this.limit = limit;
    }

    public Query whereEqualTo(String field, Object value) {
        Object plain = CustomClassMapper.convertToPlainJavaTypes(value);
        return where(d -> d.contains(field) && CustomClassMapper.valueEquals(d.get(field), plain));
    }

    public Query whereIn(String field, List<Object> values) {
        List<Object> plain = new ArrayList<>();
        for (Object value : values) plain.add(CustomClassMapper.convertToPlainJavaTypes(value));
        return where(d -> d.contains(field) && plain.stream().anyMatch(v -> CustomClassMapper.valueEquals(d.get(field), v)));
    }

    /** Documents without the field are left out, as Firestore does. */
    public Query orderBy(String field, Direction direction) {
        Comparator<DocumentSnapshot> order = (a, b) -> CustomClassMapper.compare(a.get(field), b.get(field));
        List<Predicate<DocumentSnapshot>> filters = new ArrayList<>(this.filters);
        filters.add(d -> d.contains(field));
        List<Comparator<DocumentSnapshot>> orders = new ArrayList<>(this.orders);
        orders.add(direction == Direction.DESCENDING ? order.reversed() : order);
        return new Query(firestore, collectionPath, filters, orders, direction, limit);
    }

    /**
     * Unlike Firestore, which throws IllegalArgumentException for a limit below 1, this accepts
     * any value: 0 gives an empty result, and a negative limit throws from subList in run().
     */
    public Query limit(long limit) {
        return new Query(firestore, collectionPath, filters, orders, lastDirection, limit);
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return firestore.addListener(null, this, listener);
    }

    private Query where(Predicate<DocumentSnapshot> filter) {
        List<Predicate<DocumentSnapshot>> filters = new ArrayList<>(this.filters);
        filters.add(filter);
        return new Query(firestore, collectionPath, filters, orders, lastDirection, limit);
    }

    /** The matching documents in order (ties by id, in the direction of the last orderBy), up to the limit. */
    List<DocumentSnapshot> run() {
        List<DocumentSnapshot> result = firestore.documents(collectionPath);
        result.removeIf(d -> !filters.stream().allMatch(filter -> filter.test(d)));
        Comparator<DocumentSnapshot> byId = Comparator.comparing(DocumentSnapshot::getId);
        Comparator<DocumentSnapshot> order = lastDirection == Direction.DESCENDING ? byId.reversed() : byId;
        for (int i = orders.size() - 1; i >= 0; i--) order = orders.get(i).thenComparing(order);
        result.sort(order);
        return result.size() > limit ? new ArrayList<>(result.subList(0, (int) limit)) : result;
    }
}
