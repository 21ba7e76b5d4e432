// Stand-in for Firestore's DocumentSnapshot: one document's fields as read from the in-memory
// store, with typed getters and mapping onto model classes.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.Map;

public class DocumentSnapshot {

    private final DocumentReference reference;
    /** The stored fields (never changed after the write that made them), or null if missing. */
    final Map<String, Object> data;

    DocumentSnapshot(DocumentReference reference, Map<String, Object> data) {
        this.reference = reference;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public String getId() {
        return reference.getId();
    }

    public DocumentReference getReference() {
        return reference;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getData() {
        return (Map<String, Object>) Store.copy(data);
    }

    public Object get(String field) {
        Object value = Store.field(data, reference, field);
        return value == Store.MISSING ? null : Store.copy(value);
    }

    public boolean contains(String field) {
        return Store.field(data, reference, field) != Store.MISSING;
    }

    public String getString(String field) {
        return typed(field, String.class);
    }

    public Long getLong(String field) {
        Number number = typed(field, Number.class);
        return number == null ? null : number.longValue();
    }

    public Boolean getBoolean(String field) {
        return typed(field, Boolean.class);
    }

    public Timestamp getTimestamp(String field) {
        return typed(field, Timestamp.class);
    }

    public <T> T toObject(Class<T> valueType) {
        return data == null ? null : Store.decodeObject(data, valueType, reference);
    }

    private <T> T typed(String field, Class<T> type) {
        Object value = get(field);
        if (value != null && !type.isInstance(value)) {
            throw new RuntimeException("Field '" + field + "' is not a " + type.getName());
        }
        return type.cast(value);
    }
}
