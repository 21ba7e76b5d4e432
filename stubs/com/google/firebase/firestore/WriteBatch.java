// Stand-in for Firestore's WriteBatch: writes collected and applied together on commit().
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class WriteBatch {

    private final Store store;
    private final List<Store.Write> writes = new ArrayList<>();

    WriteBatch(Store store) {
        this.store = store;
    }

    public WriteBatch set(DocumentReference documentRef, Object data) {
        // Writes can still be added after commit() here, unlike Firestore, which throws once a
        // batch is committed.
        writes.add(new Store.Write(documentRef.path, Store.SET, Store.encodeObject(data)));
        return this;
    }

    public WriteBatch delete(DocumentReference documentRef) {
        writes.add(new Store.Write(documentRef.path, Store.DELETE, null));
        return this;
    }

    public Task<Void> commit() {
        return store.task(null, store.commit(writes));
    }
}
