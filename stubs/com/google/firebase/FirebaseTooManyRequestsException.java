// Stand-in for Firebase's rate-limit failure type. The in-memory services never throttle, so it is
// never thrown.
package com.google.firebase;

public class FirebaseTooManyRequestsException extends FirebaseException {

    public FirebaseTooManyRequestsException(String message) {
        super(message);
    }
}
