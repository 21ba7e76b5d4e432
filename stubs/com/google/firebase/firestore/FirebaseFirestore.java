// Small working replacement for the Firestore client: documents live in memory in this process
// (see Store), starting from the seed file /seed/firestore.json on the class path.
// One instance per application: when the current Application object changes (as it does
// between Robolectric tests) getInstance() starts a fresh instance from the seed.
package com.google.firebase.firestore;

import android.app.ActivityThread;
import android.app.Application;

public class FirebaseFirestore {

    private static FirebaseFirestore instance;

    private final Application application;
    final Store store;

    private FirebaseFirestore(Application application) {
        this.application = application;
        store = new Store(this);
    }

    public static synchronized FirebaseFirestore getInstance() {
        Application current = ActivityThread.currentApplication();
        if (instance == null || instance.application != current) {
            instance = new FirebaseFirestore(current);
        }
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, trim(collectionPath), false);
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(this, trim(documentPath));
    }

    /**
     * An id containing '/' is accepted here, while Firestore rejects it.
     */
    public Query collectionGroup(String collectionId) {
        return new Query(this, collectionId, true);
    }

    public WriteBatch batch() {
        return new WriteBatch(store);
    }

    /** Empty segments are dropped, so "/Settings/all_seasons" names "Settings/all_seasons". */
    private static String trim(String path) {
        return path.replaceAll("^/+|/+$", "");
    }
}
