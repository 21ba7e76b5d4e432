// Stand-in for Firebase Auth's Google provider: builds credentials from a Google ID token (a JWT
// whose payload carries the account's email, name and picture).
package com.google.firebase.auth;

public class GoogleAuthProvider {

    public static final String PROVIDER_ID = "google.com";

    /**
     * accessToken is ignored here, unlike Firebase.
     */
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(null, null, idToken);
    }
}
