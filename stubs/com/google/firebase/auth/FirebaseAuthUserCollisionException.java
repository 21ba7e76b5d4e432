// Stand-in for a Firebase Auth failure: the email or credential already belongs to an account.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

/**
 * Firebase derives this from FirebaseAuthException; here it extends FirebaseException directly.
 */
public class FirebaseAuthUserCollisionException extends FirebaseException {

    public FirebaseAuthUserCollisionException(String message) {
        super(message);
    }
}
