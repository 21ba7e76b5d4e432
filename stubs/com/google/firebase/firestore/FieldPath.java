// Stand-in for Firestore's FieldPath; only the document id path is used by the app.
package com.google.firebase.firestore;

public final class FieldPath {

    final String name;

    private FieldPath(String name) {
        this.name = name;
    }

    public static FieldPath documentId() {
        return new FieldPath(Store.DOCUMENT_ID);
    }
}
