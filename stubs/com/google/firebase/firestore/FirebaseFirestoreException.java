// Stand-in for Firestore's error type, raised here when an update finds no document or a
// query is refused (Store.refused).
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

public class FirebaseFirestoreException extends FirebaseException {

    FirebaseFirestoreException(String message) {
        super(message);
    }
}
