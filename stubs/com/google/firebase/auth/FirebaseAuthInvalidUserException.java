// Stand-in for a Firebase Auth failure: no account for the email, or a credential of another account.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

/**
 * Firebase derives this from FirebaseAuthException; here it extends FirebaseException directly.
 */
public class FirebaseAuthInvalidUserException extends FirebaseException {

    public FirebaseAuthInvalidUserException(String message) {
        super(message);
    }
}
