/*
 * Lets a signed-in Firebase user either change an existing email password or add a first password
 * to a Google-only account. onCreate binds the views and calls updateUiForProvider, which reads
 * the user's providers into two flags; attemptAction later uses those flags to pick the password
 * flow or the Google flow. Both flows run as chained asynchronous tasks: re-authenticate first,
 * then update or link the password. The loading flag, driven by setLoading, blocks repeat taps
 * until a task chain ends. pendingNewPassword carries the validated new password across the Google
 * account picker, which runs as a separate activity.
 */
package com.dravinor.witcher.activites.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.dravinor.witcher.R;
import com.dravinor.witcher.utils.StaticMethods;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.UserInfo;

/**
 * Every Firebase callback here runs back on this activity and touches its views, so each failure
 * path calls setLoading(false) before showing a message.
 */
public class ChangePasswordActivity extends AppCompatActivity {

    private FirebaseAuth auth;

    private TextInputLayout
            currentPasswordInput,
            newPasswordInput,
            confirmPasswordInput;

    private TextInputEditText
            currentPasswordEdit,
            newPasswordEdit,
            confirmPasswordEdit;

    private MaterialButton actionBtn;
    private View progressBar;
    private TextView notifyMessage;

    private GoogleSignInClient googleSignInClient;
    private ActivityResultLauncher<Intent> googleReauthLauncher;

    /**
     * Set only through setLoading; while true the button's click handler returns at once, so a
     * second tap cannot start a second task chain.
     */
    private boolean loading = false;

    /**
     * Both provider flags are set by updateUiForProvider and stay false when no user is signed in;
     * attemptAction and setLoading branch on them.
     */
    private boolean hasPasswordProvider = false;
    private boolean hasGoogleProvider = false;

    /**
     * Holds the new password between attemptAction and the Google result callback, which reads it
     * instead of the edit fields.
     */
    private String pendingNewPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        auth = FirebaseAuth.getInstance();

        // Restored here because the system may recreate this activity while the Google picker is
        // in front, and the result callback still needs the password.
        if (savedInstanceState != null) {
            pendingNewPassword = savedInstanceState.getString("pending_new_password");
        }

        MaterialToolbar toolbar = findViewById(R.id.material_toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        currentPasswordInput = findViewById(R.id.current_password_input);
        newPasswordInput = findViewById(R.id.new_password_input);
        confirmPasswordInput = findViewById(R.id.confirm_password_input);

        currentPasswordEdit = findViewById(R.id.current_password_edit);
        newPasswordEdit = findViewById(R.id.new_password_edit);
        confirmPasswordEdit = findViewById(R.id.confirm_password_edit);

        actionBtn = findViewById(R.id.change_password_btn);
        progressBar = findViewById(R.id.progress_bar);
        notifyMessage = findViewById(R.id.notify_message);

        initGoogleSignIn();
        initGoogleLauncher();
        // The Google client and launcher are set up before the click listener exists, so a tap can
        // never reach startGoogleReauth with a null launcher.
        updateUiForProvider(toolbar);

        actionBtn.setOnClickListener(v -> {
            // The loading check comes before the connection check, so taps during a running task
            // are ignored silently rather than showing a snackbar.
            if (loading) return;

            if (!StaticMethods.checkConnection(this)) {
                showMessage("تحقق من اتصال الإنترنت");
                return;
            }

            attemptAction();
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("pending_new_password", pendingNewPassword);
    }

    private void initGoogleSignIn() {
        // The ID token is requested because completeGoogleReauthAndLinkPassword builds its
        // Firebase credential from it; without it, getIdToken returns null and the callback stops
        // early.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(
                GoogleSignInOptions.DEFAULT_SIGN_IN
        )
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        googleSignInClient = GoogleSignIn.getClient(this, gso);
    }

    private void initGoogleLauncher() {
        // Registered in onCreate, before the activity starts, as the activity result API requires;
        // a later registration would throw.
        googleReauthLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A cancelled picker or a missing result intent counts as a cancellation, so
                    // loading is cleared and the flow stops with no Firebase call.
                    if (result.getResultCode() != RESULT_OK || result.getData() == null) {
                        setLoading(false);
                        showMessage("تم إلغاء تسجيل الدخول عبر Google");
                        return;
                    }

                    Task<GoogleSignInAccount> task =
                            GoogleSignIn.getSignedInAccountFromIntent(result.getData());

                    try {
                        GoogleSignInAccount account =
                                task.getResult(ApiException.class);

                        if (account == null || account.getIdToken() == null) {
                            setLoading(false);
                            showMessage("تعذر التحقق من حساب Google");
                            return;
                        }

                        FirebaseUser user = auth.getCurrentUser();

                        if (user == null) {
                            setLoading(false);
                            showMessage("يجب تسجيل الدخول أولاً");
                            return;
                        }

                        if (account.getEmail() == null || user.getEmail() == null
                                || !account.getEmail().equalsIgnoreCase(user.getEmail())) {
                            setLoading(false);
                            showMessage("اختر نفس حساب Google الحالي لتأكيد هويتك");
                            return;
                        }

                        completeGoogleReauthAndLinkPassword(
                                user,
                                account.getIdToken(),
                                pendingNewPassword
                        );

                    } catch (ApiException e) {
                        setLoading(false);
                        showMessage("فشل تسجيل الدخول عبر Google");
                    }
                }
        );
    }

    /**
     * Password sign-in wins over Google when a user has both, so such a user always sees the
     * change form with the current-password field.
     */
    private void updateUiForProvider(MaterialToolbar toolbar) {
        FirebaseUser user = auth.getCurrentUser();

        if (user == null) {
            toolbar.setTitle("كلمة المرور");
            actionBtn.setText("متابعة");
            return;
        }

        hasPasswordProvider = hasPasswordProvider(user);
        hasGoogleProvider = hasGoogleProvider(user);

        if (hasPasswordProvider) {
            toolbar.setTitle("تغيير كلمة المرور");
            currentPasswordInput.setVisibility(View.VISIBLE);
            actionBtn.setText("تغيير كلمة المرور");

            notifyMessage.setText(
                    "أدخل كلمة المرور الحالية ثم كلمة المرور الجديدة."
            );

        } else if (hasGoogleProvider) {
            toolbar.setTitle("إضافة كلمة مرور");

            currentPasswordInput.setVisibility(View.GONE);
            // The error is cleared as well as the field being hidden, so an old error cannot stay
            // attached to a field the user can no longer edit.
            currentPasswordInput.setError(null);

            actionBtn.setText("متابعة عبر Google");

            notifyMessage.setText(
                    "هذا الحساب مسجل عبر Google. أضف كلمة مرور جديدة، ثم أكد هويتك باستخدام حساب Google."
            );

        } else {
            toolbar.setTitle("كلمة المرور");
            currentPasswordInput.setVisibility(View.GONE);
            actionBtn.setText("متابعة");

            notifyMessage.setText("طريقة تسجيل الدخول الحالية غير مدعومة.");
        }
    }

    /**
     * Checks run from cheapest to costliest: signed-in user, new password length, confirmation
     * match, then the provider-specific step. The first failure marks its field and returns.
     */
    private void attemptAction() {
        clearErrors();

        FirebaseUser user = auth.getCurrentUser();

        if (user == null) {
            showMessage("يجب تسجيل الدخول أولاً");
            return;
        }

        String newPassword = getText(newPasswordEdit);
        String confirmPassword = getText(confirmPasswordEdit);

        // getText trims the input, so padded input is measured without its spaces; for example, "
        // abc12 " becomes "abc12", which has 5 characters and is rejected.
        if (TextUtils.isEmpty(newPassword) || newPassword.length() < 6) {
            newPasswordInput.setError("كلمة المرور الجديدة يجب أن تكون 6 أحرف على الأقل");
            return;
        }

        if (!newPassword.equals(confirmPassword)) {
            confirmPasswordInput.setError("كلمتا المرور غير متطابقتين");
            return;
        }

        // Stored before the provider branch, so the Google callback sees this exact value even
        // though the edit fields stay editable until setLoading runs.
        pendingNewPassword = newPassword;

        if (hasPasswordProvider) {
            String currentPassword = getText(currentPasswordEdit);

            // A current password shorter than 6 characters is rejected locally, without a network
            // round trip.
            if (TextUtils.isEmpty(currentPassword) || currentPassword.length() < 6) {
                currentPasswordInput.setError("كلمة المرور الحالية غير صحيحة");
                return;
            }

            setLoading(true);
            reauthenticateWithPasswordAndUpdate(user, currentPassword, newPassword);

        } else if (hasGoogleProvider) {
            setLoading(true);
            startGoogleReauth();

        } else {
            showMessage("طريقة تسجيل الدخول الحالية غير مدعومة");
        }
    }

    private void reauthenticateWithPasswordAndUpdate(
            FirebaseUser user,
            String currentPassword,
            String newPassword
    ) {
        String email = user.getEmail();

        if (TextUtils.isEmpty(email)) {
            setLoading(false);
            showMessage("تعذر قراءة البريد الحالي");
            return;
        }

        AuthCredential credential =
                EmailAuthProvider.getCredential(email, currentPassword);

        // Firebase can refuse updatePassword when the last sign-in is not recent, so the user
        // re-authenticates with the current password first and the update runs only inside that
        // success callback.
        user.reauthenticate(credential)
                .addOnCompleteListener(reauthTask -> {
                    if (!reauthTask.isSuccessful()) {
                        setLoading(false);
                        handleError(reauthTask);
                        return;
                    }

                    user.updatePassword(newPassword)
                            .addOnCompleteListener(updateTask -> {
                                // Loading is cleared before the branch, so the button label and
                                // inputs come back on both success and failure.
                                setLoading(false);

                                if (updateTask.isSuccessful()) {
                                    showMessage("تم تغيير كلمة المرور بنجاح");

                                    // Re-runs the provider check so the title, button text and
                                    // notice match the account's current state.
                                    updateUiForProvider(
                                            findViewById(R.id.material_toolbar)
                                    );

                                    currentPasswordEdit.setText("");
                                    newPasswordEdit.setText("");
                                    confirmPasswordEdit.setText("");

                                } else {
                                    handleError(updateTask);
                                }
                            });
                });
    }

    private void startGoogleReauth() {
        // Sign out of the Google client first so the account picker is shown again.
        googleSignInClient.signOut().addOnCompleteListener(signOutTask -> {
            // The launch sits inside the sign-out completion callback and does not check
            // signOutTask, so the picker opens whether or not the sign-out succeeded.
            Intent signInIntent = googleSignInClient.getSignInIntent();
            googleReauthLauncher.launch(signInIntent);
        });
    }

    /**
     * Three steps run in order: re-authenticate with the Google ID token, then build an email
     * credential from the user's email and the new password, then link it. Linking adds password
     * sign-in to the same user instead of creating a new one.
     */
    private void completeGoogleReauthAndLinkPassword(
            FirebaseUser user,
            String idToken,
            String newPassword
    ) {
        AuthCredential googleCredential =
                GoogleAuthProvider.getCredential(idToken, null);

        user.reauthenticate(googleCredential)
                .addOnCompleteListener(reauthTask -> {
                    if (!reauthTask.isSuccessful()) {
                        setLoading(false);
                        handleError(reauthTask);
                        return;
                    }

                    String email = user.getEmail();

                    if (TextUtils.isEmpty(email)) {
                        setLoading(false);
                        showMessage("تعذر قراءة البريد الحالي");
                        return;
                    }

                    // The email comes from the Firebase user, not from the Google account; the
                    // picker check already required the two to match, ignoring case.
                    AuthCredential passwordCredential =
                            EmailAuthProvider.getCredential(email, newPassword);

                    user.linkWithCredential(passwordCredential)
                            .addOnCompleteListener(linkTask -> {
                                setLoading(false);

                                if (linkTask.isSuccessful()) {
                                    showMessage("تمت إضافة كلمة المرور بنجاح");

                                    // updateUiForProvider, called next, recomputes this flag from
                                    // the user's provider data.
                                    hasPasswordProvider = true;

                                    updateUiForProvider(
                                            findViewById(R.id.material_toolbar)
                                    );

                                    currentPasswordEdit.setText("");
                                    newPasswordEdit.setText("");
                                    confirmPasswordEdit.setText("");

                                } else {
                                    handleError(linkTask);
                                }
                            });
                });
    }

    /**
     * Scans every linked provider entry and returns on the first match; an account with no
     * provider entries yields false.
     */
    private boolean hasPasswordProvider(FirebaseUser user) {
        for (UserInfo info : user.getProviderData()) {
            if (EmailAuthProvider.PROVIDER_ID.equals(info.getProviderId())) {
                return true;
            }
        }

        return false;
    }

    private boolean hasGoogleProvider(FirebaseUser user) {
        for (UserInfo info : user.getProviderData()) {
            if (GoogleAuthProvider.PROVIDER_ID.equals(info.getProviderId())) {
                return true;
            }
        }

        return false;
    }

    private void clearErrors() {
        currentPasswordInput.setError(null);
        newPasswordInput.setError(null);
        confirmPasswordInput.setError(null);
    }

    /**
     * Turns a null Editable into an empty string, so callers can call length and equals without
     * their own null checks.
     */
    private String getText(TextInputEditText editText) {
        return editText.getText() == null
                ? ""
                : editText.getText().toString().trim();
    }

    private void setLoading(boolean isLoading) {
        loading = isLoading;

        progressBar.setVisibility(isLoading ? View.VISIBLE : View.INVISIBLE);
        actionBtn.setEnabled(!isLoading);

        currentPasswordInput.setEnabled(!isLoading);
        newPasswordInput.setEnabled(!isLoading);
        confirmPasswordInput.setEnabled(!isLoading);

        currentPasswordEdit.setEnabled(!isLoading);
        newPasswordEdit.setEnabled(!isLoading);
        confirmPasswordEdit.setEnabled(!isLoading);

        // The label is cleared while loading so the progress view stands alone. When loading ends,
        // the label comes back from the provider flags with the same text and precedence as
        // updateUiForProvider.
        if (isLoading) {
            actionBtn.setText("");
        } else if (hasPasswordProvider) {
            actionBtn.setText("تغيير كلمة المرور");
        } else if (hasGoogleProvider) {
            actionBtn.setText("متابعة عبر Google");
        } else {
            actionBtn.setText("متابعة");
        }
    }

    /**
     * Maps Firebase failures to user messages by exception type; a null exception, or any type not
     * listed, falls through to the generic message.
     */
    private void handleError(Task<?> task) {
        Exception e = task.getException();

        if (e instanceof FirebaseAuthInvalidCredentialsException) {
            showMessage("بيانات تسجيل الدخول غير صحيحة");

        } else if (e instanceof FirebaseAuthUserCollisionException) {
            showMessage("هذا الحساب مرتبط بالفعل بطريقة تسجيل أخرى");

        } else if (e instanceof FirebaseAuthRecentLoginRequiredException) {
            showMessage("أعد تسجيل الدخول ثم حاول مرة أخرى");

        } else if (e instanceof FirebaseNetworkException) {
            showMessage("تحقق من اتصال الإنترنت");

        } else {
            showMessage("حدث خطأ غير متوقع");
        }
    }

    /**
     * Anchored to the window's root content view, so messages appear no matter which form fields
     * are currently visible.
     */
    private void showMessage(String message) {
        Snackbar.make(
                findViewById(android.R.id.content),
                message,
                Snackbar.LENGTH_LONG
        ).show();
    }
}
