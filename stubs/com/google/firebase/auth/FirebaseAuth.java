// Stand-in for the Firebase Auth sign-in service: accounts live in memory for as long as the
// FirebaseApp (the process) lives. Each request is carried out later on the main looper, like a
// reply from the real service, and fails with the exception type the real service would give.
// It starts with the password accounts of its own seed list, /seed/accounts.json (uid, email and
// password of each).
package com.google.firebase.auth;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Patterns;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

public class FirebaseAuth {

    /** Password changes, email changes and deletion need a sign-in at most this old. */
    static final long RECENT_LOGIN_MS = 5 * 60 * 1000;

    private static FirebaseAuth instance;

    private final FirebaseApp app;
    /** Accounts by lower-case email. */
    final Map<String, FirebaseUser> accounts = new HashMap<>();
    private FirebaseUser currentUser;

    private FirebaseAuth(FirebaseApp app) {
        this.app = app;
        try (Scanner scanner = new Scanner(FirebaseAuth.class.getResourceAsStream("/seed/accounts.json"), "UTF-8")) {
            JSONArray seed = new JSONArray(scanner.useDelimiter("\\A").next());
            for (int i = 0; i < seed.length(); i++) {
                JSONObject account = seed.getJSONObject(i);
                FirebaseUser user = new FirebaseUser(this, account.getString("email"));
                user.uid = account.getString("uid");
                user.password = account.getString("password");
                user.providers.add(EmailAuthProvider.PROVIDER_ID);
                accounts.put(key(user.getEmail()), user);
            }
        } catch (org.json.JSONException e) {
            throw new RuntimeException("Bad seed file /seed/accounts.json", e);
        }
    }

    public static synchronized FirebaseAuth getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseAuth(app);
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    /** Creates a password account and signs it in. */
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        return later(() -> {
            checkEmail(email);
            checkPassword(password);
            if (accounts.containsKey(key(email))) {
                throw new FirebaseAuthUserCollisionException(
                        "The email address is already in use by another account.");
            }
            FirebaseUser user = new FirebaseUser(this, email);
            user.password = password;
            user.providers.add(EmailAuthProvider.PROVIDER_ID);
            accounts.put(key(email), user);
            return signIn(user);
        });
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        return later(() -> signIn(passwordAccount(email, password)));
    }

    /**
     * Signs in with a Google credential. The account with the token's email gets the Google
     * provider; with none, a new account is made from the token's email, name and picture.
     */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        return later(() -> {
            JSONObject claims = googleClaims(credential);
            String email = claims.getString("email");
            FirebaseUser user = accounts.get(key(email));
            if (user == null) {
                user = new FirebaseUser(this, email);
                user.displayName = claims.optString("name", null);
                String picture = claims.optString("picture", null);
                user.photoUrl = picture == null ? null : Uri.parse(picture);
                accounts.put(key(email), user);
            }
            user.providers.add(GoogleAuthProvider.PROVIDER_ID);
            return signIn(user);
        });
    }

    /** Checks that the account exists; no email is sent. */
    public Task<Void> sendPasswordResetEmail(String email) {
        return later(() -> {
            account(email);
            return null;
        });
    }

    private AuthResult signIn(FirebaseUser user) {
        user.signedInAt = SystemClock.elapsedRealtime();
        currentUser = user;
        return new AuthResult();
    }

    FirebaseUser account(String email) throws Exception {
        checkEmail(email);
        FirebaseUser user = accounts.get(key(email));
        if (user == null) {
            throw new FirebaseAuthInvalidUserException(
                    "There is no user record corresponding to this identifier.");
        }
        return user;
    }

    FirebaseUser passwordAccount(String email, String password) throws Exception {
        FirebaseUser user = account(email);
        if (user.password == null || !user.password.equals(password)) {
            throw new FirebaseAuthInvalidCredentialsException(
                    "The password is invalid or the user does not have a password.");
        }
        return user;
    }

    /** The payload of the credential's Google ID token, which must carry an email. */
    static JSONObject googleClaims(AuthCredential credential) throws Exception {
        try {
            String payload = credential.idToken.split("\\.")[1];
            JSONObject claims = new JSONObject(
                    new String(Base64.decode(payload, Base64.URL_SAFE), StandardCharsets.UTF_8));
            claims.getString("email");
            return claims;
        } catch (Exception e) {
            throw new FirebaseAuthInvalidCredentialsException("Invalid Google ID token.");
        }
    }

    /**
     * A null email fails the returned task here, while Firebase Auth throws
     * IllegalArgumentException at the call for a null or empty email or password.
     */
    static void checkEmail(String email) throws Exception {
        if (email == null || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            throw new FirebaseAuthInvalidCredentialsException("The email address is badly formatted.");
        }
    }

    static void checkPassword(String password) throws Exception {
        if (password == null || password.length() < 6) {
            throw new FirebaseAuthWeakPasswordException("Password should be at least 6 characters.");
        }
    }

    static String key(String email) {
        return email.toLowerCase(Locale.ROOT);
    }

    /** Runs work on the main looper and completes the task with its result or failure. */
    static <T> Task<T> later(Callable<T> work) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                source.setResult(work.call());
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }
}
