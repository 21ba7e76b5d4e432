// Stand-in for a Firebase Auth failure: a malformed email, a wrong password or a bad Google ID token.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

/**
 * Firebase derives this from FirebaseAuthException; here it extends FirebaseException directly.
 */
public class FirebaseAuthInvalidCredentialsException extends FirebaseException {

    public FirebaseAuthInvalidCredentialsException(String message) {
        super(message);
    }
}
