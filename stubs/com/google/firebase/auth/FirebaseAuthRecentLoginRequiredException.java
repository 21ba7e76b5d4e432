// Stand-in for a Firebase Auth failure: a sensitive change long after the last sign-in.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

/**
 * Firebase derives this from FirebaseAuthException; here it extends FirebaseException directly.
 */
public class FirebaseAuthRecentLoginRequiredException extends FirebaseException {

    public FirebaseAuthRecentLoginRequiredException(String message) {
        super(message);
    }
}
