// Stand-in for the result of a Firebase Auth sign-in; the app only checks that the task succeeded.
package com.google.firebase.auth;

public class AuthResult {

    AuthResult() {
    }
}
