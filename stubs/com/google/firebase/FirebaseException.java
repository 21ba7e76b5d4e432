// Stand-in for Firebase's common exception base class (Firebase is not served here).
package com.google.firebase;

public class FirebaseException extends Exception {

    public FirebaseException(String message) {
        super(message);
    }
}
