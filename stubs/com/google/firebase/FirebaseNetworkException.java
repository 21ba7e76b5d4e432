// Stand-in for Firebase's network failure type. Nothing here uses a network, so it is never thrown.
package com.google.firebase;

public class FirebaseNetworkException extends FirebaseException {

    public FirebaseNetworkException(String message) {
        super(message);
    }
}
