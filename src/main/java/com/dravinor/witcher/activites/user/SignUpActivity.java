/*
 * Registers a new email/password account. Three inputs are validated on every keystroke, and the
 * register button is enabled only while all three pass. A click re-reads and revalidates the
 * fields, creates the Firebase Auth account, then creates a Firestore "users" document keyed by
 * uid unless one with that uid already exists. It then sends a verification email, signs out and
 * shows a dialog leading to SignInActivity. If the document write fails, the new Auth account is
 * deleted, re-authenticating first when Firebase demands a recent login. The uploadingIsRunning
 * flag, set through setLoading, blocks repeat clicks during the async chain, and every path
 * through that chain clears it again.
 */
package com.dravinor.witcher.activites.user;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.dravinor.witcher.R;
import com.dravinor.witcher.models.user_models.UserModel;
import com.dravinor.witcher.utils.StaticMethods;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseAuthWeakPasswordException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.onesignal.OneSignal;

public class SignUpActivity extends AppCompatActivity {


    /**
     * One-method callback so each text listener in onCreate can be written as a lambda that
     * receives the field's whole current text as a String.
     */
    interface Consumer<T> {
        void accept(T value);
    }


    private TextInputLayout emailInput, nameInput, passInput;
    private EditText emailEdit, nameEdit, passEdit;
    private AppCompatButton registerBtn;
    private ProgressBar progressBar;

    private FirebaseAuth mAuth;
    private FirebaseUser firebaseUser;

    /**
     * Cached field values. The watchers keep email and name trimmed and the password raw, while
     * pullCurrentValues trims all three before sign-up and state saving.
     */
    private String currentEmail = "", currentName = "", currentPass = "";
    /**
     * Per-field validity flags. The watchers set them, restoreState reloads them and validateAll
     * forces them true; allReady combines them to drive the register button.
     */
    private boolean emailIsReady, nameIsReady, passIsReady;
    /**
     * True from the moment account creation starts until a terminal callback calls
     * setLoading(false); it gates both the click handler and the button's enabled state.
     */
    private boolean uploadingIsRunning = false;

    /**
     * Holds only the indefinite email-exists snackbar, so dispatchTouchEvent can dismiss it when
     * the user touches elsewhere.
     */
    private Snackbar snackbar;

    /**
     * Bundle keys used by onSaveInstanceState and restoreState; both must use the same keys for
     * state to survive recreation.
     */
    private static final String KEY_EMAIL = "currentEmail";
    private static final String KEY_NAME  = "currentName";
    private static final String KEY_PASS  = "currentPass";

    private static final String KEY_EMAIL_READY = "emailIsReady";
    private static final String KEY_NAME_READY  = "nameIsReady";
    private static final String KEY_PASS_READY  = "passIsReady";



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up2);

        emailInput = findViewById(R.id.sign_up_email_edit_text);
        nameInput  = findViewById(R.id.sign_up_user_name_edit_text);
        passInput  = findViewById(R.id.sign_up_password_edit_text);

        emailEdit = requireEditText(emailInput);
        nameEdit  = requireEditText(nameInput);
        passEdit  = requireEditText(passInput);

        registerBtn = findViewById(R.id.register_btn);
        progressBar = findViewById(R.id.progress_bar);

        mAuth = FirebaseAuth.getInstance();

        initToolbar();

        // On a fresh start no field has been validated, so the button starts disabled. After
        // recreation, restoreState sets the button from the saved flags instead.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        } else {
            registerBtn.setEnabled(false);
        }

        /* ===== Real-time validation ===== */
        emailEdit.addTextChangedListener(onChange(text -> {
            currentEmail = text.trim();
            emailIsReady = StaticMethods.isEmailValid(currentEmail) && StaticMethods.isEmailTrusted(currentEmail);
            setError(emailInput, emailIsReady ? null : getString(R.string.invalid_email));
            refreshRegisterEnabled();
        }));

        nameEdit.addTextChangedListener(onChange(text -> {
            currentName = text.trim();
            // Name length is measured after trimming. For example, "  abc  " becomes "abc", length
            // 3, so it is not ready, while 5 to 25 characters are accepted.
            nameIsReady = !currentName.isEmpty() && currentName.length() >= 5 && currentName.length() <= 25;
            setError(nameInput, nameIsReady ? null : getString(R.string.name_length_error));
            refreshRegisterEnabled();
        }));

        passEdit.addTextChangedListener(onChange(text -> {
            currentPass = text;
            // The password is measured untrimmed here, so spaces count toward the 6-character
            // minimum.
            passIsReady = currentPass.length() >= 6;
            setError(passInput, passIsReady ? null : getString(R.string.password_length_error));
            refreshRegisterEnabled();
        }));

        /* ===== Register click ===== */
        registerBtn.setOnClickListener(v -> {
            // Ignores clicks while a sign-up chain is already running, so a double tap cannot
            // create two requests.
            if (uploadingIsRunning) return;

            // Checks connectivity before reading or validating the fields; when offline, only the
            // snackbar is shown and nothing else changes.
            if (!StaticMethods.checkConnection(this)) {
                showRetrySnackBar();
                return;
            }

            // Re-reads the fields instead of trusting the watcher values, then revalidates with
            // the stricter per-case messages. From here on, the password is the trimmed one.
            pullCurrentValues();
            if (!validateAll()) return;

            setLoading(true);

            // Firebase Tasks deliver this listener on the main thread, so the UI calls inside it
            // are made from the UI thread.
            mAuth.createUserWithEmailAndPassword(currentEmail, currentPass)
                    .addOnCompleteListener(task -> {
                        if (!task.isSuccessful()) {
                            setLoading(false);
                            handleAuthError(task.getException(), findViewById(android.R.id.content));
                            return;
                        }

                        // After a successful creation the new user should be signed in. A null
                        // user stops the flow with a generic toast and clears loading.
                        firebaseUser = mAuth.getCurrentUser();
                        if (firebaseUser == null) {
                            setLoading(false);
                            Toast.makeText(this, "حدث خطأ", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        String uid = firebaseUser.getUid();
                        // Passes null for the picture because this form collects none;
                        // createUserDoc takes over the loading state from here.
                        createUserDoc(uid, currentEmail, currentName, null);
                    });
        });
    }

    /**
     * Fails fast in onCreate if a layout's TextInputLayout has no child EditText, so the rest of
     * the class can use the EditText fields without null checks.
     */
    private EditText requireEditText(TextInputLayout til) {
        EditText et = til.getEditText();
        if (et == null) throw new IllegalStateException("TextInputLayout must contain an EditText");
        return et;
    }

    /**
     * Central switch for the busy state: it shows the progress bar, blanks the button label and
     * locks the three inputs. On return to idle, the button is re-enabled only if every field is
     * still ready.
     */
    private void setLoading(boolean loading) {
        uploadingIsRunning = loading;

        progressBar.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
        registerBtn.setText(loading ? "" : getString(R.string.register));
        registerBtn.setEnabled(!loading && allReady());

        emailInput.setEnabled(!loading);
        nameInput.setEnabled(!loading);
        passInput.setEnabled(!loading);

        registerBtn.setEnabled(!loading && allReady());
    }

    /**
     * A null message both clears the text and turns the error area off, so a valid field does not
     * keep reserved error space.
     */
    private void setError(TextInputLayout til, String msg) {
        til.setError(msg);
        til.setErrorEnabled(msg != null);
    }

    /**
     * Trims the password too, so " abc123 " is used as "abc123" for account creation, saved state
     * and later re-authentication.
     */
    private void pullCurrentValues() {
        currentEmail = emailEdit.getText().toString().trim();
        currentName  = nameEdit.getText().toString().trim();
        currentPass  = passEdit.getText().toString().trim();
    }

    private void refreshRegisterEnabled() {
        registerBtn.setEnabled(allReady() && !uploadingIsRunning);
    }

    private boolean allReady() {
        return emailIsReady && nameIsReady && passIsReady;
    }

    /**
     * Checks empty, then format, then trusted domain. The first failure sets its own message and
     * returns false, so only one error shows at a time.
     */
    private boolean validateEmailOnly() {
        if (TextUtils.isEmpty(currentEmail)) {
            setError(emailInput, getString(R.string.required));
            return false;
        }
        if (!StaticMethods.isEmailValid(currentEmail)) {
            setError(emailInput, getString(R.string.invalid_email));
            return false;
        }
        if (!StaticMethods.isEmailTrusted(currentEmail)) {
            setError(emailInput, getString(R.string.untrusted_domain));
            return false;
        }
        setError(emailInput, null);
        return true;
    }

    /**
     * Stops at the first invalid field, so fields after it keep their previous error display. For
     * example, a 3-character name sets name_min_5 and the password is not checked. On success it
     * marks all three flags ready, because the re-read values have just passed.
     */
    private boolean validateAll() {
        if (!validateEmailOnly()) return false;

        if (currentName.length() < 5) {
            setError(nameInput, getString(R.string.name_min_5));
            return false;
        }
        if (currentName.length() > 25) {
            setError(nameInput, getString(R.string.name_max_25));
            return false;
        }
        setError(nameInput, null);

        // Runs against the trimmed value. For example, " 12345  " passed the watcher with 8
        // characters but trims to 5 and fails here.
        if (TextUtils.isEmpty(currentPass) || currentPass.length() < 6) {
            setError(passInput, getString(R.string.password_length_error));
            return false;
        }
        setError(passInput, null);

        passIsReady = true;
        nameIsReady = true;
        emailIsReady = true;
        return true;
    }


    /**
     * Ends the successful path. The dialog cannot be cancelled, so its confirm button is the only
     * way out; it opens SignInActivity and finishes this activity. The isFinishing check avoids
     * showing a window on an activity that is being torn down.
     */
    private void showCheckYourEmailDialog() {
        setLoading(false);

        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog);

        TextView confirmText = dialog.findViewById(R.id.confirm_button);
        TextView alertMessage = dialog.findViewById(R.id.alert_message);
        TextView alertHeader = dialog.findViewById(R.id.alert_header);

        alertHeader.setText("تأكيد البريد الالكتروني");

        String message =
                "تم إرسال رسالة تأكيد إلى بريدك الإلكتروني.\n" +
                        "من فضلك افتح البريد واضغط على رابط تأكيد الحساب لإكمال عملية التسجيل.\n\n" +
                        "إذا لم تجد الرسالة، يرجى فحص مجلد الرسائل غير المرغوب فيها (Spam).";
        alertMessage.setText(message);

        dialog.setCancelable(false);

        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent i = new Intent(SignUpActivity.this, SignInActivity.class);
                startActivity(i);
                finish();
            }
        });

        if (!isFinishing()) {
            dialog.show();
        }
    }


    /**
     * Shown instead of a plain error when the email is already registered. It stays until
     * dismissed, and its action opens SignInActivity without finishing this screen.
     */
    private void notifyUserEmailExist(){
        snackbar = Snackbar.make(emailInput,R.string.email_exist, Snackbar.LENGTH_INDEFINITE)
                .setActionTextColor(getResources().getColor(R.color.black))
                .setAction(R.string.sign_in, v->{
                    Intent i = new Intent(this, SignInActivity.class);
                    startActivity(i);
                });
        snackbar.show();
    }


    /**
     * On each touch-down outside the visible bounds of the email-exists snackbar, it is dismissed
     * and the field cleared. The event is still passed to super, so the touch also reaches the
     * views underneath.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (snackbar != null && snackbar.isShown()) {
                Rect sRect = new Rect();
                snackbar.getView().getGlobalVisibleRect(sRect);

                if (!sRect.contains((int) ev.getX(), (int) ev.getY())) {
                    snackbar.dismiss();
                    snackbar = null;
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Used only by the click handler when checkConnection fails; it is anchored to the email field
     * and not stored in the snackbar field.
     */
    private void showRetrySnackBar() {
        Snackbar.make(emailInput,R.string.no_internet_connection,Snackbar.LENGTH_LONG)
                .setActionTextColor(getResources().getColor(R.color.black))
                .show();
    }



    /**
     * Adapts Consumer to TextWatcher. Only onTextChanged forwards, passing the full current text,
     * not just the changed range.
     */
    private TextWatcher onChange(Consumer<String> consumer) {
        return new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                consumer.accept(String.valueOf(s));
            }
            @Override public void afterTextChanged(Editable s) {}
        };
    }

    /**
     * The toolbar's navigation icon simply finishes the activity.
     */
    private void initToolbar() {
        MaterialToolbar toolbar = findViewById(R.id.material_toolbar);
        toolbar.setTitle(R.string.register_new_account);
        toolbar.setNavigationOnClickListener(v -> finish());
    }

    /**
     * Re-reads the fields before saving, so the stored values are the trimmed current text, not
     * whatever the watchers last cached. The password is saved in the Bundle as well.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle out) {
        super.onSaveInstanceState(out);
        pullCurrentValues();
        out.putString(KEY_EMAIL, currentEmail);
        out.putString(KEY_NAME, currentName);
        out.putString(KEY_PASS, currentPass);
        out.putBoolean(KEY_EMAIL_READY, emailIsReady);
        out.putBoolean(KEY_NAME_READY, nameIsReady);
        out.putBoolean(KEY_PASS_READY, passIsReady);
    }

    /**
     * Runs in onCreate before the text watchers are attached, so these setText calls do not
     * revalidate. Readiness comes only from the saved flags, and refreshRegisterEnabled then sets
     * the button.
     */
    private void restoreState(@NonNull Bundle in) {
        currentEmail = in.getString(KEY_EMAIL, "");
        currentName  = in.getString(KEY_NAME,  "");
        currentPass  = in.getString(KEY_PASS,  "");

        emailEdit.setText(currentEmail);
        nameEdit.setText(currentName);
        passEdit.setText(currentPass);

        emailIsReady = in.getBoolean(KEY_EMAIL_READY, false);
        nameIsReady  = in.getBoolean(KEY_NAME_READY,  false);
        passIsReady  = in.getBoolean(KEY_PASS_READY,  false);

        refreshRegisterEnabled();
    }


    /**
     * A collision shows the email-exists snackbar with its sign-in action and returns early.
     * FirebaseAuthWeakPasswordException is a subclass of FirebaseAuthInvalidCredentialsException,
     * so it must be tested first or weak passwords would be reported as an invalid email. Any
     * other exception, including null, gets the generic message.
     */
    private void handleAuthError(Exception e, View view) {
        String message;
        if (e instanceof FirebaseAuthUserCollisionException) {
            notifyUserEmailExist();
            return;
        } else if (e instanceof FirebaseAuthWeakPasswordException) {
            message = "كلمة المرور ضعيفة (6 أحرف على الأقل)";
        } else if (e instanceof FirebaseAuthInvalidCredentialsException) {
            message = "البريد الإلكتروني غير صالح";
        } else if (e instanceof FirebaseNetworkException) {
            message = "تحقق من اتصال الإنترنت";
        } else if (e instanceof FirebaseTooManyRequestsException) {
            message = "محاولات كثيرة، حاول لاحقاً";
        } else {
            message = "حدث خطأ غير متوقع";
        }
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
    }





    /**
     * Looks up "users" for a document whose uid field equals uid, capped at one result. If one
     * exists, it skips writing and goes straight to verification. Otherwise it writes a new
     * UserModel whose document id is the uid, then verifies, and rolls the Auth account back if
     * the write fails.
     */
    public void createUserDoc(String uid, String email, String name, String picUri) {
        String capturedPicUri = picUri;
        Task<QuerySnapshot> queryTask = FirebaseFirestore.getInstance()
                .collection("users")
                .whereEqualTo("uid", uid)
                .limit(1)
                .get();

        queryTask.addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                // A failed lookup stops the chain with a message and clears loading.
                if (!task.isSuccessful()) {
                    setLoading(false);
                    Snackbar.make(findViewById(android.R.id.content),
                            "حدث خطأ أثناء التحقق من بيانات المستخدم",
                            Snackbar.LENGTH_LONG).show();
                    return;
                }

                // ✅ لو عنده مستند بالفعل (تسجيل دخول/تكرار)
                if (task.getResult() != null && !task.getResult().isEmpty()) {

                    sendVerificationAndFinish();
                    return;
                }

                // ✅ مفيش مستند: أنشئه
                UserModel userModel = new UserModel();
                userModel.setUid(uid);
                userModel.setEmail(email);
                userModel.setUser_name(name);
                userModel.setPic_uri(capturedPicUri);

                // When OneSignal has no device state, the OneSignal id is left unset on the model.
                if (OneSignal.getDeviceState() != null) {
                    userModel.setOne_signal_id(OneSignal.getDeviceState().getUserId());
                }

                // Using uid as the document id keeps the id consistent with the uid field queried
                // above.
                FirebaseFirestore.getInstance()
                        .collection("users")
                        .document(uid)
                        .set(userModel)
                        .addOnCompleteListener(setTask -> {

                            if (setTask.isSuccessful()) {

                                // Re-reads the signed-in user rather than reusing firebaseUser; a
                                // null user means the session was lost after the write.
                                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                                if (user == null) {
                                    setLoading(false);
                                    Snackbar.make(findViewById(android.R.id.content),
                                            "حدث خطأ بعد إنشاء الحساب",
                                            Snackbar.LENGTH_LONG).show();
                                    return;
                                }

                                // Signs out whatever the send result, so the user must sign in
                                // again after verifying. Loading is cleared before either the
                                // dialog or the error snackbar appears.
                                user.sendEmailVerification().addOnCompleteListener(sendTask -> {
                                    setLoading(false);
                                    mAuth.signOut();

                                    if (sendTask.isSuccessful()) {
                                        showCheckYourEmailDialog();
                                    } else {
                                        Snackbar.make(findViewById(android.R.id.content),
                                                "تعذر إرسال رسالة التحقق",
                                                Snackbar.LENGTH_LONG).show();
                                    }
                                });

                            } else {
                                // The profile write failed, so the just-created Auth account is
                                // deleted to avoid an account with no document.
                                deleteUserFromAuth();
                            }
                        });
            }
        });
    }

    /**
     * Same verification-and-sign-out sequence as the write path in createUserDoc, used when the
     * document already exists; only the failure text differs.
     */
    private void sendVerificationAndFinish() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            setLoading(false);
            Snackbar.make(findViewById(android.R.id.content),
                    "حدث خطأ بعد إنشاء الحساب",
                    Snackbar.LENGTH_LONG).show();
            return;
        }

        user.sendEmailVerification().addOnCompleteListener(sendTask -> {
            setLoading(false);
            mAuth.signOut();

            if (sendTask.isSuccessful()) {
                showCheckYourEmailDialog();
            } else {
                Snackbar.make(findViewById(android.R.id.content),
                        "تم إنشاء الحساب لكن تعذر إرسال رسالة التحقق",
                        Snackbar.LENGTH_LONG).show();
            }
        });
    }

    /**
     * On successful deletion, tells the user the account creation was undone. A
     * FirebaseAuthRecentLoginRequiredException leads to re-authentication; any other error just
     * clears loading and leaves the account in Auth.
     */
    private void deleteUserFromAuth() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            setLoading(false);
            return;
        }

        user.delete().addOnCompleteListener(deleteTask -> {
            if (deleteTask.isSuccessful()) {
                setLoading(false);
                Snackbar.make(findViewById(android.R.id.content),
                        "فشل حفظ بيانات الحساب، وتم التراجع عن إنشاء الحساب",
                        Snackbar.LENGTH_LONG).show();
                return;
            }

            Exception e = deleteTask.getException();

            if (e instanceof FirebaseAuthRecentLoginRequiredException) {
                reauthenticateAndDelete(user);
            } else {
                setLoading(false);
            }
        });
    }

    /**
     * Rebuilds a credential from the account email and the trimmed password that was also used to
     * create the account, so they match. If either is empty it gives up. The second delete clears
     * loading whatever its result and shows no message.
     */
    private void reauthenticateAndDelete(FirebaseUser user) {
        String email = user.getEmail();
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(currentPass)) {
            setLoading(false);
            return;
        }

        AuthCredential credential = EmailAuthProvider.getCredential(email, currentPass);

        user.reauthenticate(credential).addOnCompleteListener(reauthTask -> {
            if (!reauthTask.isSuccessful()) {
                setLoading(false);
                return;
            }

            user.delete().addOnCompleteListener(deleteTask -> {
                setLoading(false);
            });
        });
    }






}
