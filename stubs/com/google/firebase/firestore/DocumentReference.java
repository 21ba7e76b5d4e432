// Stand-in for Firestore's DocumentReference: a document path whose reads and writes go to the
// in-memory store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.Map;

public class DocumentReference {

    final FirebaseFirestore firestore;
    final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getPath() {
        return path;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, path + "/" + collectionPath, false);
    }

    public Task<DocumentSnapshot> get() {
        return firestore.store.task(firestore.store.read(this), null);
    }

    public Task<Void> set(Object data) {
        return write(Store.SET, Store.encodeObject(data));
    }

    /**
     * The options are ignored and every call merges, while in Firestore SetOptions.mergeFields
     * limits the merge to the named fields.
     */
    public Task<Void> set(Object data, SetOptions options) {
        return write(Store.MERGE, Store.encodeObject(data));
    }

    public Task<Void> update(Map<String, Object> data) {
        return write(Store.UPDATE, data);
    }

    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        return write(Store.UPDATE, Store.pairs(field, value, moreFieldsAndValues));
    }

    public Task<Void> delete() {
        return write(Store.DELETE, null);
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return firestore.store.watch(this, null, listener);
    }

    private Task<Void> write(int mode, Map<String, Object> data) {
        Store store = firestore.store;
        return store.task(null, store.commit(Collections.singletonList(new Store.Write(path, mode, data))));
    }
}
