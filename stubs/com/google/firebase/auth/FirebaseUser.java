// Stand-in for a Firebase Auth account: one account of the in-memory sign-in service in
// FirebaseAuth, with its providers ("password", "google.com") and the time of its last sign-in.
package com.google.firebase.auth;

import android.net.Uri;
import android.os.SystemClock;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class FirebaseUser {

    private final FirebaseAuth auth;
    String uid = UUID.randomUUID().toString().replace("-", "");
    private final String email;
    String password;
    String displayName;
    Uri photoUrl;
    final Set<String> providers = new LinkedHashSet<>();
    long signedInAt;

    FirebaseUser(FirebaseAuth auth, String email) {
        this.auth = auth;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }

    /**
     * Only the providers added to this account are listed, while Firebase's list also holds an
     * entry for the "firebase" provider.
     */
    public List<UserInfo> getProviderData() {
        List<UserInfo> data = new ArrayList<>();
        for (String provider : providers) {
            data.add(() -> provider);
        }
        return data;
    }

    /** Checks the credential against this account and counts as a fresh sign-in. */
    public Task<Void> reauthenticate(AuthCredential credential) {
        return FirebaseAuth.later(() -> {
            FirebaseUser owner = credential.idToken == null
                    ? auth.passwordAccount(credential.email, credential.password)
                    : auth.accounts.get(FirebaseAuth.key(
                            FirebaseAuth.googleClaims(credential).getString("email")));
            if (owner != this) {
                throw new FirebaseAuthInvalidUserException(
                        "The supplied credentials do not correspond to the signed in user.");
            }
            signedInAt = SystemClock.elapsedRealtime();
            return null;
        });
    }

    public Task<Void> updatePassword(String newPassword) {
        return FirebaseAuth.later(() -> {
            FirebaseAuth.checkPassword(newPassword);
            checkRecentLogin();
            password = newPassword;
            providers.add(EmailAuthProvider.PROVIDER_ID);
            return null;
        });
    }

    /** Adds a password to this account; the app links only the account's own email. */
    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        return FirebaseAuth.later(() -> {
            FirebaseAuth.checkPassword(credential.password);
            if (providers.contains(EmailAuthProvider.PROVIDER_ID)
                    || auth.accounts.get(FirebaseAuth.key(credential.email)) != this) {
                throw new FirebaseAuthUserCollisionException(
                        "This credential is already associated with a different user account.");
            }
            password = credential.password;
            providers.add(EmailAuthProvider.PROVIDER_ID);
            return new AuthResult();
        });
    }

    /**
     * The real service mails a link to newEmail and changes the email once it is opened. Nothing
     * is mailed here, so only the checks are made and the email stays as it is.
     */
    public Task<Void> verifyBeforeUpdateEmail(String newEmail) {
        return FirebaseAuth.later(() -> {
            FirebaseAuth.checkEmail(newEmail);
            if (auth.accounts.containsKey(FirebaseAuth.key(newEmail))) {
                throw new FirebaseAuthUserCollisionException(
                        "The email address is already in use by another account.");
            }
            checkRecentLogin();
            return null;
        });
    }

    /** Nothing is mailed. */
    public Task<Void> sendEmailVerification() {
        return FirebaseAuth.later(() -> null);
    }

    public Task<Void> delete() {
        return FirebaseAuth.later(() -> {
            checkRecentLogin();
            auth.accounts.remove(FirebaseAuth.key(email));
            if (auth.getCurrentUser() == this) {
                auth.signOut();
            }
            return null;
        });
    }

    private void checkRecentLogin() throws FirebaseAuthRecentLoginRequiredException {
        if (SystemClock.elapsedRealtime() - signedInAt > FirebaseAuth.RECENT_LOGIN_MS) {
            throw new FirebaseAuthRecentLoginRequiredException(
                    "This operation requires recent authentication. Log in again.");
        }
    }
}
