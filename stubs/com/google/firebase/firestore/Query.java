// Stand-in for Firestore's Query: filters, order, limit and cursor, run against the in-memory
// store by Store.run.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class Query {

    public enum Direction {
        ASCENDING, DESCENDING
    }

    final FirebaseFirestore firestore;
    /** The collection path, or for a collection group query the collection id. */
    final String path;
    final boolean group;
    /** Each filter is {field, operator, value}; each order is {field, Direction}. */
    final List<Object[]> filters = new ArrayList<>();
    final List<Object[]> orders = new ArrayList<>();
    long limit = -1;
    /** The document to start after, or null. */
    DocumentSnapshot cursor;

    Query(FirebaseFirestore firestore, String path, boolean group) {
        this.firestore = firestore;
        this.path = path;
        this.group = group;
    }

    private Query copy() {
        Query query = new Query(firestore, path, group);
        query.filters.addAll(filters);
        query.orders.addAll(orders);
        query.limit = limit;
        query.cursor = cursor;
        return query;
    }

    private Query where(String field, String operator, Object value) {
        Query query = copy();
        if (value instanceof List) {
            List<Object> values = new ArrayList<>();
            for (Object element : (List<?>) value) {
                values.add(idValue(field, element));
            }
            value = values;
        } else {
            value = idValue(field, value);
        }
        query.filters.add(new Object[]{field, operator, value});
        return query;
    }

    /** A document id compared by FieldPath.documentId() stands for the document's reference. */
    private Object idValue(String field, Object value) {
        if (field.equals(Store.DOCUMENT_ID) && value instanceof String) {
            return new DocumentReference(firestore, group ? (String) value : path + "/" + value);
        }
        return Store.encode(value);
    }

    public Query whereEqualTo(String field, Object value) {
        return where(field, "==", value);
    }

    public Query whereEqualTo(FieldPath fieldPath, Object value) {
        return where(fieldPath.name, "==", value);
    }

    public Query whereNotEqualTo(String field, Object value) {
        return where(field, "!=", value);
    }

    /**
     * Firestore rejects an empty list or one with too many values; nothing is checked here.
     */
    public Query whereIn(String field, List<? extends Object> values) {
        return where(field, "in", values);
    }

    public Query whereArrayContains(String field, Object value) {
        return where(field, "array-contains", value);
    }

    public Query orderBy(String field, Direction direction) {
        Query query = copy();
        query.orders.add(new Object[]{field, direction});
        return query;
    }

    /**
     * A limit of zero or less is kept here, while Firestore rejects it.
     */
    public Query limit(long limit) {
        Query query = copy();
        query.limit = limit;
        return query;
    }

    public Query startAfter(DocumentSnapshot snapshot) {
        Query query = copy();
        query.cursor = snapshot;
        return query;
    }

    public Task<QuerySnapshot> get() {
        Exception refused = firestore.store.refused(this);
        return firestore.store.task(refused == null ? new QuerySnapshot(firestore.store.run(this)) : null, refused);
    }

    public AggregateQuery count() {
        return new AggregateQuery(this);
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return firestore.store.watch(null, this, listener);
    }
}
