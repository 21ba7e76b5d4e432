/*
 * Lets a signed-in Firebase user request a change of email address. A button tap runs
 * attemptChangeEmail, which validates the new address and then reauthenticates by one of two
 * routes, picked from the user's linked providers: the current password, or a Google account
 * chosen through the Google account picker. Either route then calls sendVerifyBeforeUpdateEmail,
 * which has Firebase mail a confirmation link to the new address. On success a blocking dialog
 * signs the user out and opens SocialSignInActivity. The loading flag blocks repeat taps during
 * the async chain, and pendingNewEmail carries the address across the Google picker and activity
 * recreation.
 */
package com.dravinor.witcher.activites.user;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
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

public class ChangeEmailActivity extends AppCompatActivity {

    private FirebaseAuth auth;

    private TextInputLayout newEmailInput;
    private TextInputLayout passwordInput;
    private TextInputEditText newEmailEdit;
    private TextInputEditText passwordEdit;
    private MaterialButton changeEmailBtn;
    /**
     * Progress indicator shown while a request runs; setLoading toggles it between VISIBLE and
     * INVISIBLE, so it keeps its space in the layout.
     */
    private View progressBar;
    /**
     * Holds instruction text that updateUiForProvider sets according to the user's sign-in
     * provider.
     */
    private TextView notifyMessage;

    private GoogleSignInClient googleSignInClient;
    /**
     * Registered in onCreate through initGoogleLauncher; its callback continues the Google
     * reauthentication once the picker returns.
     */
    private ActivityResultLauncher<android.content.Intent> googleReauthLauncher;

    /**
     * Set only after every validation in attemptChangeEmail passes, and read later by the Google
     * result callback, so it must outlive the trip to the picker.
     */
    private String pendingNewEmail;
    /**
     * True from setLoading(true) until the chain ends; the click handler returns early while it is
     * set, so a second tap cannot start a parallel request.
     */
    private boolean loading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_email);

        // Restores the new address so a picker result delivered to a recreated activity still
        // knows what to change the email to.
        if (savedInstanceState != null) {
            pendingNewEmail = savedInstanceState.getString("pending_new_email");
        }

        auth = FirebaseAuth.getInstance();

        MaterialToolbar toolbar = findViewById(R.id.material_toolbar);
        toolbar.setTitle(R.string.change_email);
        toolbar.setNavigationOnClickListener(v -> finish());

        newEmailInput = findViewById(R.id.new_email_input);
        passwordInput = findViewById(R.id.password_input);
        newEmailEdit = findViewById(R.id.new_email_edit);
        passwordEdit = findViewById(R.id.password_edit);
        changeEmailBtn = findViewById(R.id.change_email_btn);
        progressBar = findViewById(R.id.progress_bar);
        notifyMessage = findViewById(R.id.notify_message);

        // These three calls must follow the findViewById calls above, because updateUiForProvider
        // writes to those views.
        initGoogleSignIn();
        initGoogleLauncher();
        updateUiForProvider();

        changeEmailBtn.setOnClickListener(v -> {
            if (loading) return;

            // The connection check runs before any validation, so an offline tap shows a message
            // and leaves loading false.
            if (!StaticMethods.checkConnection(this)) {
                showMessage("تحقق من اتصال الإنترنت");
                return;
            }

            attemptChangeEmail();
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // May store null when no change has been attempted yet; onCreate then restores null as
        // well.
        outState.putString("pending_new_email", pendingNewEmail);
    }

    private void initGoogleSignIn() {
        // requestIdToken is required, because the ID token becomes the Firebase credential;
        // without it getIdToken returns null and the callback stops at its account check.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        googleSignInClient = GoogleSignIn.getClient(this, gso);
    }

    private void initGoogleLauncher() {
        googleReauthLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A cancelled picker or missing data must call setLoading(false), because
                    // attemptChangeEmail enabled loading before launching the picker.
                    if (result.getResultCode() != RESULT_OK || result.getData() == null) {
                        setLoading(false);
                        showMessage("تم إلغاء تسجيل الدخول عبر Google");
                        return;
                    }

                    Task<GoogleSignInAccount> task =
                            GoogleSignIn.getSignedInAccountFromIntent(result.getData());

                    try {
                        // Throws ApiException when sign-in failed; the catch below resets loading
                        // and shows a failure message.
                        GoogleSignInAccount account = task.getResult(ApiException.class);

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

                        // The chosen Google account must be the one currently signed in
                        if (account.getEmail() == null
                                || user.getEmail() == null
                                || !account.getEmail().equalsIgnoreCase(user.getEmail())) {
                            setLoading(false);
                            showMessage("اختر حساب جوجل القديم لتأكيد هويتك");
                            return;
                        }

                        completeGoogleReauthAndChangeEmail(
                                user,
                                account.getIdToken(),
                                pendingNewEmail
                        );

                    } catch (ApiException e) {
                        setLoading(false);
                        showMessage("فشل تسجيل الدخول عبر Google");
                    }
                }
        );
    }

    /**
     * Password wins when both providers are linked: a user with "password" and "google.com" sees
     * the password field, and only a Google-only user gets the hidden field and the Google button
     * label.
     */
    private void updateUiForProvider() {
        FirebaseUser user = auth.getCurrentUser();

        if (user == null) {
            passwordInput.setVisibility(View.VISIBLE);
            changeEmailBtn.setText("إرسال رابط التأكيد");
            return;
        }

        boolean hasPassword = hasPasswordProvider(user);
        boolean hasGoogle = hasGoogleProvider(user);

        if (hasPassword) {
            passwordInput.setVisibility(View.VISIBLE);
            changeEmailBtn.setText("إرسال رابط التأكيد");

            notifyMessage.setText(
                    "أدخل البريد الجديد وكلمة المرور الحالية، ثم أكد الرسالة التي ستصلك على البريد الجديد"
            );

        } else if (hasGoogle) {
            passwordInput.setVisibility(View.GONE);
            passwordInput.setError(null);
            changeEmailBtn.setText("متابعة عبر Google");

            notifyMessage.setText(
                    "عند الضغط علي متابعة عبر Google اختر البريد الالكتروني القديم لتأكيد هويتك"
            );

        } else {
            passwordInput.setVisibility(View.GONE);
            changeEmailBtn.setText("إرسال رابط التأكيد");
        }
    }

    /**
     * Each validation failure returns before setLoading(true), so none of these early exits needs
     * to reset the loading state.
     */
    private void attemptChangeEmail() {
        clearErrors();

        String newEmail = getText(newEmailEdit).trim();

        FirebaseUser user = auth.getCurrentUser();

        if (user == null) {
            showMessage("يجب تسجيل الدخول أولاً");
            return;
        }

        String currentEmail = user.getEmail();

        if (TextUtils.isEmpty(currentEmail)) {
            showMessage("تعذر قراءة البريد الحالي");
            return;
        }

        if (TextUtils.isEmpty(newEmail)) {
            newEmailInput.setError("البريد الإلكتروني مطلوب");
            return;
        }

        if (!StaticMethods.isEmailValid(newEmail)) {
            newEmailInput.setError("البريد الإلكتروني غير صالح");
            return;
        }

        if (newEmail.equalsIgnoreCase(currentEmail)) {
            newEmailInput.setError("هذا هو نفس البريد الحالي");
            return;
        }

        // Saved before branching, so the Google route, which resumes in the launcher callback, can
        // read it.
        pendingNewEmail = newEmail;

        boolean hasPassword = hasPasswordProvider(user);
        boolean hasGoogle = hasGoogleProvider(user);

        if (hasPassword) {
            String password = getText(passwordEdit);

            // Rejects a short password such as "12345" locally, without a network round trip.
            if (TextUtils.isEmpty(password) || password.length() < 6) {
                passwordInput.setError("كلمة المرور غير صحيحة");
                return;
            }

            setLoading(true);
            reauthenticateWithPassword(user, currentEmail, password, newEmail);

        } else if (hasGoogle) {
            setLoading(true);
            startGoogleReauth();

        } else {
            showMessage("طريقة تسجيل الدخول الحالية غير مدعومة لتغيير البريد");
        }
    }

    /**
     * Firebase requires recent sign-in for an email change; a stale session surfaces as
     * FirebaseAuthRecentLoginRequiredException, which handleError maps to a message. Sending
     * happens only after reauthentication succeeds.
     */
    private void reauthenticateWithPassword(
            FirebaseUser user,
            String currentEmail,
            String password,
            String newEmail
    ) {
        // The credential pairs the current address, not the new one, with the entered password.
        AuthCredential credential =
                EmailAuthProvider.getCredential(currentEmail, password);

        user.reauthenticate(credential)
                .addOnCompleteListener(reauthTask -> {
                    if (!reauthTask.isSuccessful()) {
                        setLoading(false);
                        handleError(reauthTask);
                        return;
                    }

                    sendVerifyBeforeUpdateEmail(user, newEmail);
                });
    }

    /**
     * The picker is launched inside the completion listener, so it opens whether or not the Google
     * sign-out succeeded.
     */
    private void startGoogleReauth() {
        // Sign out of Google first so the account picker is shown
        googleSignInClient.signOut()
                .addOnCompleteListener(task -> {
                    android.content.Intent signInIntent = googleSignInClient.getSignInIntent();
                    googleReauthLauncher.launch(signInIntent);
                });
    }

    private void completeGoogleReauthAndChangeEmail(
            FirebaseUser user,
            String idToken,
            String newEmail
    ) {
        // Only the ID token is supplied; the access-token argument is null.
        AuthCredential credential =
                GoogleAuthProvider.getCredential(idToken, null);

        user.reauthenticate(credential)
                .addOnCompleteListener(reauthTask -> {
                    if (!reauthTask.isSuccessful()) {
                        setLoading(false);
                        handleError(reauthTask);
                        return;
                    }

                    sendVerifyBeforeUpdateEmail(user, newEmail);
                });
    }

    /**
     * The account email stays unchanged until the link sent to newEmail is opened. Loading is
     * cleared first, so the form is re-enabled on both success and failure.
     */
    private void sendVerifyBeforeUpdateEmail(FirebaseUser user, String newEmail) {
        user.verifyBeforeUpdateEmail(newEmail)
                .addOnCompleteListener(updateTask -> {
                    setLoading(false);

                    if (updateTask.isSuccessful()) {
                        showCheckYourEmailDialog("تم إرسال رابط تأكيد إلى البريد الجديد. افتح الرسالة واضغط على الرابط لإكمال التغيير، وتحقق من مجلد الرسائل غير المرغوب فيها أيضًا.");
                    } else {
                        handleError(updateTask);
                    }
                });
    }

    /**
     * Scans the linked provider entries for the email/password provider id; an empty provider list
     * yields false.
     */
    private boolean hasPasswordProvider(FirebaseUser user) {
        for (UserInfo info : user.getProviderData()) {
            if ("password".equals(info.getProviderId())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same scan as hasPasswordProvider, matching the Google provider id instead.
     */
    private boolean hasGoogleProvider(FirebaseUser user) {
        for (UserInfo info : user.getProviderData()) {
            if ("google.com".equals(info.getProviderId())) {
                return true;
            }
        }

        return false;
    }

    private void clearErrors() {
        newEmailInput.setError(null);
        passwordInput.setError(null);
    }

    /**
     * Returns an empty string when the Editable is null, so callers can call trim and isEmpty
     * without a null check.
     */
    private String getText(TextInputEditText editText) {
        return editText.getText() == null ? "" : editText.getText().toString();
    }

    /**
     * The button label is recomputed from the providers on every call, because loading clears it.
     * For example, a Google-only user gets the Google label back, while a null user or a password
     * user gets the send-link label.
     */
    private void setLoading(boolean isLoading) {
        loading = isLoading;

        progressBar.setVisibility(isLoading ? View.VISIBLE : View.INVISIBLE);
        changeEmailBtn.setEnabled(!isLoading);

        newEmailInput.setEnabled(!isLoading);
        passwordInput.setEnabled(!isLoading);
        newEmailEdit.setEnabled(!isLoading);
        passwordEdit.setEnabled(!isLoading);

        FirebaseUser user = auth.getCurrentUser();
        boolean googleOnly = user != null
                && !hasPasswordProvider(user)
                && hasGoogleProvider(user);

        if (isLoading) {
            // The label is blanked while loading, so only the progress indicator signals activity.
            changeEmailBtn.setText("");
        } else {
            changeEmailBtn.setText(googleOnly
                    ? "متابعة عبر Google"
                    : "إرسال رابط التأكيد");
        }
    }

    /**
     * Maps known Firebase exception types to user messages. A null exception fails every
     * instanceof test and falls through to the generic message.
     */
    private void handleError(Task<?> task) {
        Exception e = task.getException();

        if (e instanceof FirebaseAuthInvalidCredentialsException) {
            showMessage("بيانات تسجيل الدخول غير صحيحة");
        } else if (e instanceof FirebaseAuthUserCollisionException) {
            showMessage("هذا البريد مستخدم بالفعل");
        } else if (e instanceof FirebaseAuthRecentLoginRequiredException) {
            showMessage("أعد تسجيل الدخول ثم حاول مرة أخرى");
        } else if (e instanceof FirebaseNetworkException) {
            showMessage("تحقق من اتصال الإنترنت");
        } else {
            showMessage("حدث خطأ غير متوقع");
        }
    }

    private void showMessage(String message) {
        // Anchored to the content root, so it works without a reference to any specific view.
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * The dialog cannot be cancelled, so its button is the only exit. That button signs the user
     * out, opens SocialSignInActivity and finishes this activity, so the user must sign in again
     * after confirming the new address.
     */
    private void showCheckYourEmailDialog(String message) {
        setLoading(false);

        Dialog dialog = new Dialog(ChangeEmailActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog);

        MaterialButton confirmText = dialog.findViewById(R.id.confirm_button);
        TextView alertMessage = dialog.findViewById(R.id.alert_message);
        TextView alertHeader = dialog.findViewById(R.id.alert_header);

        alertHeader.setText("تأكيد البريد الالكتروني");
        alertMessage.setText(message);

        dialog.setCancelable(false);

        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StaticMethods.signOut(ChangeEmailActivity.this);
                dialog.dismiss();
                Intent i = new Intent(ChangeEmailActivity.this, SocialSignInActivity.class);
                startActivity(i);
                finish();
            }
        });

        // This runs from an async callback that may arrive after the activity began finishing, so
        // the dialog is shown only while the activity is still live.
        if (!isFinishing()) {
            dialog.show();
        }
    }

}
