/*
 * Signs a user in with email and password through Firebase Authentication, loads their profile
 * from the Firestore "users" collection, caches it, and then opens the home screen. Text watchers
 * keep the email and password readiness flags current and enable the sign-in button only when both
 * pass. A click checks connectivity and revalidates, then runs startLoginWithFirebase, then
 * loadUserData, then sendToHome. The loggingIn flag, set through setLoading, blocks further clicks
 * while a request is in flight and is cleared when sign-in or the profile lookup reports an error.
 */
package com.example.animewitcher.activites.sign_user;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.example.animewitcher.HomeActivity;
import com.example.animewitcher.R;
import com.example.animewitcher.litepal_models.FavAnime;
import com.example.animewitcher.models.user_models.UserModel;
import com.example.animewitcher.utils.StaticMethods;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseAuthWeakPasswordException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import org.litepal.LitePal;

public class SignInActivity2 extends AppCompatActivity {

    // ====== Views ======
    private TextInputLayout emailInput, passInput;
    private EditText emailEdit, passEdit;
    private AppCompatButton signInBtn;
    private ProgressBar progressBar;
    private TextView restoreAccountText;

    // ====== State ======
    private boolean emailIsReady, passIsReady;
    /**
     * These hold trimmed copies of the field text, updated by the watchers. They start empty
     * rather than null, so isEmpty and length checks work before any typing.
     */
    private String currentEmail = "", currentPass = "";
    /**
     * Set only through setLoading. It is true from the start of a sign-in until an error path
     * resets it.
     */
    private boolean loggingIn = false;

    // ====== Firebase ======
    private FirebaseAuth auth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        initToolbar();

        // Firebase
        auth = FirebaseAuth.getInstance();

        // Views
        emailInput = findViewById(R.id.sign_in_email_input);
        passInput  = findViewById(R.id.sign_in_pass_input);
        signInBtn  = findViewById(R.id.sign_in_btn);
        progressBar = findViewById(R.id.progress_bar);
        restoreAccountText = findViewById(R.id.restore_account_text);

        // Fails in onCreate if the layout's input layouts carry no EditText, so later code can use
        // these fields without null checks.
        emailEdit = requireEditText(emailInput);
        passEdit  = requireEditText(passInput);

        // Prefill from previous screen (optional)
        String passedEmail = getIntent().getStringExtra("email");
        // This runs before the watchers are attached, so currentEmail and emailIsReady are set here
        // from the prefilled email.
        if (passedEmail != null) {
            emailEdit.setText(passedEmail);
            currentEmail = passedEmail.trim();
            emailIsReady = StaticMethods.isEmailValid(currentEmail);
        }

        // ===== Email validation =====
        emailEdit.addTextChangedListener(onChange(text -> {
            currentEmail = text.trim();
            emailIsReady = StaticMethods.isEmailValid(currentEmail);
            setError(emailInput, emailIsReady ? null : getString(R.string.invalid_email));
            refreshSignInEnabled();
        }));

        // ===== Password validation (8+ chars) =====
        passEdit.addTextChangedListener(onChange(text -> {
            // Trimming means only inner characters count toward the limit. For example, " 1234567
            // " trims to 7 characters and is not ready, while "1234 5678" has 9 and is.
            currentPass = text.trim();
            passIsReady = currentPass.length() >= 8;
            setError(passInput, passIsReady ? null : getString(R.string.password_length_error));
            refreshSignInEnabled();
        }));

        // ===== Click: Sign In =====
        signInBtn.setOnClickListener(v -> {
            // setLoading(true) runs before the network call, so a second tap during a sign-in
            // returns here.
            if (loggingIn) return; // lock
            closeKeyboard();

            // With no connection, the user gets a message and no Firebase call is made.
            if (!StaticMethods.checkConnection(this)) {
                showRetrySnackBar();
                return;
            }

            // This re-checks the stored values and shows an error on each bad field, so both
            // errors can appear after a single tap.
            if (!validateInputs()) return;

            // Start Firebase sign-in
            startLoginWithFirebase();
        });

        // ===== Click: Restore account =====
        restoreAccountText.setOnClickListener(v -> {
            Intent i = new Intent(this, RestoreAccountActivity.class);
            // The email is forwarded only when one has been typed or passed in. An empty value
            // leaves the extra absent.
            if (!currentEmail.isEmpty()) i.putExtra("email", currentEmail);
            startActivity(i);
        });

    }

    private void startLoginWithFirebase() {
        // This must come first so loggingIn is already true before the asynchronous call starts.
        setLoading(true);

        // sign out any previous session
        auth.signOut();

        // The completion listener, added without an executor, runs on the main thread, so it can
        // touch views and show toasts directly.
        auth.signInWithEmailAndPassword(currentEmail, currentPass)
                .addOnCompleteListener(task -> {

                    if (task.isSuccessful()) {
                        FirebaseUser user = auth.getCurrentUser();
                        // A successful task with no current user is treated as a general error,
                        // and the button is unlocked again.
                        if (user == null) {
                            Toast.makeText(this, R.string.general_error, Toast.LENGTH_SHORT).show();
                            setLoading(false);
                            return;
                        }
                        // get user data from Firestore
                        loadUserData(user.getUid());

                    } else {
                        handleAuthError(task.getException());
                        setLoading(false);
                    }
                });
    }

    private void loadUserData(String uid) {

        // Profiles are matched on a "uid" field, not on the document id. Only a result of exactly
        // one document counts as success; zero or several documents show a general error.
        FirebaseFirestore.getInstance().collection("users")
                .whereEqualTo("uid",uid)
                .get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        if (((task.isSuccessful())))
                            if (task.getResult() != null)
                                if (task.getResult().size() == 1){
                                    UserModel userModel = task.getResult().getDocuments().get(0)
                                            .toObject(UserModel.class);
                                    if (userModel != null){

                                        // All locally stored FavAnime rows are removed before the
                                        // new profile is cached, so favourites kept on the device
                                        // from an earlier session are not carried over.
                                        LitePal.deleteAll(FavAnime.class);
                                        // cache user data in shared pref
                                        SignUpHelper.saveUserDataInPref(SignInActivity2.this,userModel);
                                        // Loading is not reset on success, because the cleared
                                        // task in sendToHome removes this screen.
                                        sendToHome();

                                    }

                                }else {
                                    Toast.makeText(SignInActivity2.this, R.string.general_error, Toast.LENGTH_SHORT).show();
                                    setLoading(false);
                                }
                            else {
                                Toast.makeText(SignInActivity2.this,R.string.general_error,Toast.LENGTH_SHORT).show();
                                setLoading(false);
                            }
                        else {
                            Toast.makeText(SignInActivity2.this,R.string.general_error,Toast.LENGTH_SHORT).show();
                            setLoading(false);
                        }
                    }
                });
    }

    /**
     * Each Firebase exception type maps to its own snackbar message. A failed task with no
     * exception gets the wrong email or password message, and any other type gets the general
     * error.
     */
    private void handleAuthError(Exception e) {
        if (e == null) {
            Snackbar.make(emailInput, R.string.email_pass_not_true, Snackbar.LENGTH_LONG).show();
            return;
        }
        if (e instanceof FirebaseAuthInvalidUserException) {
            Snackbar.make(emailInput, R.string.user_not_found, Snackbar.LENGTH_LONG).show();
        } else if (e instanceof FirebaseAuthInvalidCredentialsException) {
            Snackbar.make(emailInput, R.string.email_pass_not_true, Snackbar.LENGTH_LONG).show();
        } else if (e instanceof FirebaseNetworkException) {
            Snackbar.make(emailInput, R.string.no_internet_connection, Snackbar.LENGTH_LONG).show();
        } else if (e instanceof FirebaseAuthWeakPasswordException) {
            Snackbar.make(emailInput, R.string.password_length_error, Snackbar.LENGTH_LONG).show();
        } else if (e instanceof FirebaseAuthRecentLoginRequiredException) {
            Snackbar.make(emailInput, R.string.recent_login_required, Snackbar.LENGTH_LONG).show();
        } else if (e instanceof FirebaseAuthUserCollisionException) {
            Snackbar.make(emailInput, R.string.email_in_use, Snackbar.LENGTH_LONG).show();
        } else {
            Snackbar.make(emailInput, R.string.general_error, Snackbar.LENGTH_LONG).show();
        }
    }

    // ==== Helpers ====
    private boolean validateInputs() {
        // Both checks always run, so a single call can flag both fields at once.
        boolean ok = true;
        if (!StaticMethods.isEmailValid(currentEmail)) {
            setError(emailInput, getString(R.string.invalid_email));
            ok = false;
        }
        if (TextUtils.isEmpty(currentPass) || currentPass.length() < 8) {
            setError(passInput, getString(R.string.password_length_error));
            ok = false;
        }
        return ok;
    }

    /**
     * The button text is blanked so only the progress bar shows while loading. When loading ends,
     * the button is re-enabled only if both inputs are still ready.
     */
    private void setLoading(boolean loading) {
        loggingIn = loading;
        progressBar.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
        signInBtn.setText(loading ? "" : getString(R.string.sign_in));
        signInBtn.setEnabled(!loading && emailIsReady && passIsReady);
    }

    private void refreshSignInEnabled() {
        // This uses the same rule as setLoading, so typing during a sign-in cannot unlock the
        // button.
        signInBtn.setEnabled(emailIsReady && passIsReady && !loggingIn);
    }

    private void setError(TextInputLayout til, String msg) {
        til.setError(msg);
        // Passing null clears the message and disables the error state, which also removes the
        // space reserved for the error line.
        til.setErrorEnabled(msg != null);
    }

    private void closeKeyboard() {
        // With no focused view there is no window token to use, so nothing is hidden.
        View v = getCurrentFocus();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    private void sendToHome() {
        Intent i = new Intent(this, HomeActivity.class);
        // Clear back stack
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    private void showRetrySnackBar() {
        // This is shown only by the connectivity check in the click handler. Firebase network
        // failures use handleAuthError instead.
        Snackbar.make(emailInput, R.string.no_internet_connection, Snackbar.LENGTH_LONG)
                .setActionTextColor(getResources().getColor(R.color.colorAccent))
                .setAction(R.string.try_again, v -> { })
                .show();
    }

    private void initToolbar() {
        MaterialToolbar toolbar = findViewById(R.id.material_toolbar);
        toolbar.setTitle(R.string.sign_in);
        // The toolbar's navigation icon closes this screen.
        toolbar.setNavigationOnClickListener(v -> finish());
    }

    // === utilities for watchers/edittext ===
    private EditText requireEditText(TextInputLayout til) {
        EditText et = til.getEditText();
        if (et == null) throw new IllegalStateException("TextInputLayout must contain an EditText");
        return et;
    }
    // clear password whenever the screen resumes
    @Override
    protected void onResume() {
        // Clearing the field goes through the password watcher. currentPass becomes empty,
        // passIsReady turns false, the length error appears, and the button stays disabled until a
        // valid password is typed again. This also happens on the first display after onCreate.
        super.onResume();
        passEdit.setText("");

    }

    /**
     * This wraps a Consumer as a TextWatcher. It fires from onTextChanged with the whole current
     * text on every edit, and the other two callbacks are left empty.
     */
    private TextWatcher onChange(Consumer<String> consumer) {
        return new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {}
            @Override public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                consumer.accept(String.valueOf(s));
            }
            @Override public void afterTextChanged(Editable editable) {}
        };
    }

    /**
     * A single-method callback declared here so the watchers can be written as lambdas.
     */
    interface Consumer<T> { void accept(T value); }
}
