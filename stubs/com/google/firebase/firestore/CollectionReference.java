// Stand-in for Firestore's CollectionReference: a query over one collection that can also name
// and add documents.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

public class CollectionReference extends Query {

    CollectionReference(FirebaseFirestore firestore, String path, boolean group) {
        super(firestore, path, group);
    }

    public DocumentReference document() {
        return document(Store.autoId());
    }

    /**
     * The resulting path is not checked for naming a document, while Firestore rejects a path that
     * names a collection.
     */
    public DocumentReference document(String documentPath) {
        return new DocumentReference(firestore, path + "/" + documentPath);
    }

    public Task<DocumentReference> add(Object data) {
        DocumentReference reference = document();
        reference.set(data);
        return firestore.store.task(reference, null);
    }
}
