/*
 * Email and password sign-in screen. Two text watchers keep trimmed copies of the inputs, along
 * with readiness flags that enable the button. A tap checks the connection and the inputs again
 * before signing in with Firebase. Once Firebase accepts the credentials, the user's document in
 * "users" is looked up by uid and saved to preferences, and the app restarts at HomeActivity in a
 * fresh task. setLoading holds the in-progress state, which disables the button and makes repeated
 * taps return early.
 */
package com.dravinor.witcher.activites.user;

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

import com.dravinor.witcher.HomeActivity;
import com.dravinor.witcher.R;
import com.dravinor.witcher.litepal_models.FavAnime;
import com.dravinor.witcher.models.user_models.UserModel;
import com.dravinor.witcher.utils.StaticMethods;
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

import org.litepal.LitePal;

public class SignInActivity extends AppCompatActivity {

    private TextInputLayout emailInput;
    private TextInputLayout passInput;
    private EditText emailEdit;
    private EditText passEdit;

    private AppCompatButton signInBtn;
    private ProgressBar progressBar;
    private TextView restoreAccountText;

    private FirebaseAuth auth;

    /**
     * Trimmed copies of the fields, updated by the watchers; they start empty so the restore link
     * passes no email until one is typed.
     */
    private String currentEmail = "", currentPass = "";
    /**
     * True from the sign-in tap until a failure path calls setLoading(false), and on success it
     * stays true while HomeActivity takes over.
     */
    private boolean loggingIn = false;

    /**
     * Both flags start false, but onCreate never applies them to the button, so the button's first
     * enabled state comes from the layout until a field changes.
     */
    private boolean emailIsReady;
    private boolean passIsReady;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        initToolbar();

        auth = FirebaseAuth.getInstance();

        emailInput = findViewById(R.id.sign_in_email_input);
        passInput = findViewById(R.id.sign_in_pass_input);
        signInBtn = findViewById(R.id.sign_in_btn);
        progressBar = findViewById(R.id.progress_bar);
        restoreAccountText = findViewById(R.id.restore_account_text);

        emailEdit = requireEditText(emailInput);
        passEdit = requireEditText(passInput);

        // The watcher is added only after this setText, so the prefilled email's state has to be
        // set by hand here; otherwise an email from the intent would count as invalid until it was
        // edited.
        String emailFromIntent = getIntent().getStringExtra("email");
        if (emailFromIntent != null) {
            emailEdit.setText(emailFromIntent);
            currentEmail = emailFromIntent.trim();
            emailIsReady = StaticMethods.isEmailValid(currentEmail);
        }

        emailEdit.addTextChangedListener(onChange(s -> {
            // Every keystroke validates the address again, so the error shows while the address is
            // still being typed.
            currentEmail = s.trim();
            emailIsReady = StaticMethods.isEmailValid(currentEmail);
            setError(emailInput, emailIsReady ? null : getString(R.string.invalid_email));
            refreshSignInEnabled();
        }));

        passEdit.addTextChangedListener(onChange(s -> {
            currentPass = s.trim();
            // The length is counted after trimming: "  abc12 " becomes "abc12", which is 5
            // characters and is rejected.
            passIsReady = currentPass.length() >= 6;
            setError(passInput, passIsReady ? null : getString(R.string.password_length_error));
            refreshSignInEnabled();
        }));

        signInBtn.setOnClickListener(v -> {
            // A second tap returns here, because setLoading sets loggingIn before the first
            // network call.
            if (loggingIn) return;

            closeKeyboard();
            // When offline, only the snackbar is shown and no validation errors appear.
            if (!StaticMethods.checkConnection(this)) {
                showRetrySnackBar();
                return;
            }

            // Checked again because the button can be enabled while a field is invalid, for
            // example when the screen first shows.
            if (!validateInputs()) return;

            startLoginWithFirebase();
        });

        restoreAccountText.setOnClickListener(v -> {
            Intent intent = new Intent(this, RestoreAccountActivity.class);
            // An empty currentEmail sends no extra, so the restore screen starts blank.
            if (!currentEmail.isEmpty()) {
                intent.putExtra("email", currentEmail);
            }
            startActivity(intent);
        });
    }

    private void initToolbar() {
        MaterialToolbar toolbar = findViewById(R.id.material_toolbar);
        toolbar.setTitle(R.string.sign_in);
        toolbar.setNavigationOnClickListener(v -> finish());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, including the first one, so a password never
        // survives leaving it; the password watcher then marks it not ready and disables the
        // button.
        passEdit.setText("");
    }

    private void startLoginWithFirebase() {
        setLoading(true);

        // Drops any session already held, so getCurrentUser after success can only return the
        // account just signed in.
        auth.signOut();

        auth.signInWithEmailAndPassword(currentEmail, currentPass)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        // Local favourites are cleared as soon as the credentials are accepted,
                        // before the user document is read.
                        LitePal.deleteAll(FavAnime.class);

                        FirebaseUser firebaseUser = auth.getCurrentUser();
                        if (firebaseUser == null) {
                            Toast.makeText(this, R.string.general_error, Toast.LENGTH_SHORT).show();
                            setLoading(false);
                            return;
                        }

                        loadUserData(firebaseUser.getUid());
                    } else {
                        handleAuthError(task.getException());
                        setLoading(false);
                    }
                });
    }

    private void loadUserData(String userId) {
        FirebaseFirestore.getInstance()
                .collection("users")
                .whereEqualTo("uid", userId)
                .get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        if (task.getResult() == null) {
                            Toast.makeText(this, R.string.general_error, Toast.LENGTH_SHORT).show();
                            setLoading(false);
                        } else if (task.getResult().size() == 1) {
                            UserModel userModel = task.getResult().getDocuments().get(0).toObject(UserModel.class);
                            if (userModel != null) {
                                // Cleared a second time, just before the user's data replaces the
                                // stored preferences.
                                LitePal.deleteAll(FavAnime.class);
                                SignUpHelper.saveUserDataInPref(SignInActivity.this, userModel);
                                sendToHome();
                            }
                        } else {
                            Toast.makeText(this, R.string.general_error, Toast.LENGTH_SHORT).show();
                            setLoading(false);
                        }
                    } else {
                        Toast.makeText(this, R.string.general_error, Toast.LENGTH_SHORT).show();
                        setLoading(false);
                    }
                });
    }

    private void sendToHome() {
        Intent homeIntent = new Intent(this, HomeActivity.class);
        // NEW_TASK with CLEAR_TASK removes this screen and the rest of the stack, so Back from the
        // home screen does not return to sign-in.
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(homeIntent);
    }

    /**
     * Checks both fields without stopping at the first failure, so both errors can show at once.
     */
    private boolean validateInputs() {
        boolean ok = true;

        if (!StaticMethods.isEmailValid(currentEmail)) {
            setError(emailInput, getString(R.string.invalid_email));
            ok = false;
        }

        // Applies the same six-character rule as the password watcher.
        if (TextUtils.isEmpty(currentPass) || currentPass.length() < 6) {
            setError(passInput, getString(R.string.password_length_error));
            ok = false;
        }

        return ok;
    }

    private void refreshSignInEnabled() {
        signInBtn.setEnabled(emailIsReady && passIsReady && !loggingIn);
    }

    /**
     * Sets the flag and the widgets together: the button loses its label while the progress bar
     * shows, and on false its enabled state comes back from the readiness flags.
     */
    private void setLoading(boolean loading) {
        loggingIn = loading;
        progressBar.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
        signInBtn.setText(loading ? "" : getString(R.string.sign_in));
        signInBtn.setEnabled(!loading && emailIsReady && passIsReady);
    }

    private void closeKeyboard() {
        // With no focused view there is no window token to pass, so nothing is done.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void showRetrySnackBar() {
        Snackbar.make(emailInput, R.string.no_internet_connection, Snackbar.LENGTH_LONG)
                .setActionTextColor(getResources().getColor(R.color.colorAccent))
                .setAction(R.string.try_again, v -> {})
                .show();
    }

    /**
     * Maps the type of the Firebase exception to a message; a null exception is shown as a wrong
     * email or password, and any type not listed gets the general error. The checks run in order,
     * so the first matching type wins.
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

    private void setError(TextInputLayout layout, String message) {
        layout.setError(message);
        // Turning error display off when the message is null also removes the space the error
        // reserved under the field.
        layout.setErrorEnabled(message != null);
    }

    /**
     * A local single-method interface, so the watchers can be written as lambdas.
     */
    interface Consumer<T> {
        void accept(T value);
    }

    /**
     * Only onTextChanged forwards anything, passing the text after each change as a String.
     */
    private TextWatcher onChange(Consumer<String> consumer) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                consumer.accept(String.valueOf(s));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
    }

    /**
     * Fails fast in onCreate if a TextInputLayout in the layout has no EditText child, instead of
     * failing later with a NullPointerException in the watchers.
     */
    private EditText requireEditText(TextInputLayout layout) {
        EditText editText = layout.getEditText();
        if (editText == null) {
            throw new IllegalStateException("TextInputLayout must contain an EditText");
        }
        return editText;
    }

}
