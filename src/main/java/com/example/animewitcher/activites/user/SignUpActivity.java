/*
 * Drives a sign-up screen that collects email, name, password, its confirmation and a six-digit
 * code, keeping each field's trimmed text and a readiness flag in fields that text watchers
 * update. The code button checks the email's format and allowed domain, looks for an existing user
 * with that email in the Firestore users collection and, if there is none, writes an email_confirm
 * document for it before telling the user a code was sent. The register button re-validates every
 * field, then reads that email_confirm document and compares its code. On a match, SignUpHelper
 * checks again for an existing user and uploads the account, reporting back through the callbacks
 * set in onCreate. A successful upload saves the model to preferences, deletes local FavAnime rows
 * and opens HomeActivity in a fresh task.
 */
package com.example.animewitcher.activites.user;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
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
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.HashMap;
import java.util.Map;

import org.litepal.LitePal;

/**
 * Views, listeners and the helper callback are all wired in onCreate, so every other method
 * assumes the views are already bound.
 */
public class SignUpActivity extends AppCompatActivity {

    /**
     * Wrappers whose inner EditText supplies the text for the matching current* field and whose
     * setError shows the validation messages.
     */
    private TextInputLayout emailInput,
            nameInput,
            passInput,
            passConfirmInput,
            codeConfirmInput;

    private AppCompatButton codeBtn, registerBtn;

    private ProgressBar progressBar;

    /**
     * Trimmed text of each input, kept current by the text watchers; they start empty so the first
     * register click reports a required field instead of comparing against a missing value.
     */
    private String currentEmail = "",
            currentName = "",
            currentPass = "",
            currentConfirmPass = "",
            currentCode = "";

    /**
     * Set by the watchers when a field meets its own rule (valid allowed email, name of 5 to 25
     * characters, both passwords at least 8, code exactly 6); register goes to the network only
     * when all five are true.
     */
    private boolean emailIsReady,
            nameIsReady,
            passIsReady,
            passConfirmIsReady,
            codeIsReady;

    /**
     * Blocks a second register tap while the code check and upload are in flight; it is set true
     * just before checkCodeIsCorrect and cleared by resetViews, the user-exists branch or
     * onUploadUserData.
     */
    private boolean uploadingIsRunning = false;

    /**
     * Performs the existence check and upload; its results arrive only through the listener
     * registered at the end of onCreate.
     */
    private final SignUpHelper signUpHelper = new SignUpHelper();

    /**
     * Holds only the indefinite email-exists snackbar so dispatchTouchEvent can dismiss it on an
     * outside tap; the retry snackbar is never stored here.
     */
    private Snackbar snackbar;

    /**
     * Reads the email_confirm document keyed by the current email and compares its code field with
     * the entered code. A match hands off to SignUpHelper.checkUserIfExist, whose answer comes
     * back in onCheckUserExist; a missing document or a mismatch shows an error toast and resets
     * the button so the user can try again.
     */
    private void checkCodeIsCorrect() {

        FirebaseFirestore database = FirebaseFirestore.getInstance();

        // compare the entered code with the one stored for this email //
        database.collection("email_confirm").document(currentEmail)
                .get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {

                if (task.getResult().exists()) {

                    // Exact string equality on the trimmed input, so a stored "123456" matches
                    // only "123456".
                    if (task.getResult().getString("code").equals(currentCode)) {
                        signUpHelper.checkUserIfExist("email",currentEmail);
                    } else {
                        Toast.makeText(SignUpActivity.this, "الكود غير صحيح", Toast.LENGTH_SHORT).show();
                        resetViews();
                    }

                } else {
                    Toast.makeText(SignUpActivity.this, "الكود غير صحيح", Toast.LENGTH_SHORT).show();
                    resetViews();
                }

            }
        });
    }

    /**
     * Runs from the code button: queries users for documents whose email equals the current email.
     * Any match only shows a toast; no match writes the email_confirm document keyed by the email
     * with a server timestamp, then locks the email field and shows the sent dialog.
     */
    private void checkUserIfExist() {

        FirebaseFirestore db = FirebaseFirestore.getInstance();

        db.collection("users").whereEqualTo("email", currentEmail).get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {

                        if (task.isSuccessful()) {

                            if (task.getResult() != null) {

                                if (!task.getResult().isEmpty()) {
                                    Toast.makeText(SignUpActivity.this, "هذا البريد الالكتروني مسجل بالفعل", Toast.LENGTH_SHORT).show();
                                } else {

                                    // A set without merge options replaces the whole email_confirm
                                    // document for this email with these three fields.
                                    Map<String, Object> data = new HashMap<>();
                                    data.put("email", currentEmail);
                                    data.put("confirm_email", true);
                                    data.put("date", FieldValue.serverTimestamp());

                                    db.collection("email_confirm").document(currentEmail).set(data)
                                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                @Override
                                                public void onComplete(@NonNull Task<Void> task) {

                                                    if (task.isSuccessful()) {
                                                        // Disabling the email field once the document is
                                                        // written stops the address from changing, so the
                                                        // later lookup in checkCodeIsCorrect uses the same
                                                        // document id.
                                                        emailInput.setEnabled(false);
                                                        showCheckYourEmailDialog();
                                                    }

                                                }
                                            });
                                }

                            } else {
                                Toast.makeText(SignUpActivity.this, "خطأ في ارسال الكود", Toast.LENGTH_SHORT).show();
                            }

                        }

                    }
                });
    }

    /**
     * Titles the toolbar and makes its navigation icon close this screen.
     */
    private void initToolbar() {

        MaterialToolbar materialToolbar = (MaterialToolbar) findViewById(R.id.material_toolbar);

        materialToolbar.setTitle("تسجيل حساب جديد");
        materialToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    /**
     * Shows an indefinite snackbar over the email field whose action opens SignInActivity with the
     * email passed as the "email" extra; the reference is stored so dispatchTouchEvent can dismiss
     * it.
     */
    private void notifyUserEmailExist() {

        snackbar = Snackbar.make(emailInput, R.string.email_exist, Snackbar.LENGTH_INDEFINITE)
                .setActionTextColor(getResources().getColor(R.color.colorAccent))
                .setAction(R.string.sign_in, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(SignUpActivity.this, SignInActivity.class);
                        intent.putExtra("email", currentEmail);
                        startActivity(intent);
                    }
                });

        snackbar.show();

    }

    /**
     * Returns the register button to its idle look and clears uploadingIsRunning so another tap is
     * accepted.
     */
    private void resetViews() {

        progressBar.setVisibility(View.INVISIBLE);
        registerBtn.setText("تسجيل");

        uploadingIsRunning = false;
    }

    /**
     * NEW_TASK with CLEAR_TASK removes this and earlier activities from the task, so Back from
     * HomeActivity does not return to sign-up.
     */
    private void sendToHomeActivity() {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Builds a non-cancelable dialog from alert_dialog that only its confirm text can close; the
     * isFinishing check keeps it from being shown when the Firestore callback arrives after the
     * activity has begun finishing.
     */
    private void showCheckYourEmailDialog() {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog);

        TextView BtnYes = dialog.findViewById(R.id.confirm_text);

        TextView alertMessage = dialog.findViewById(R.id.alert_message);
        TextView alertHeader = dialog.findViewById(R.id.alert_header);

        alertHeader.setText("تم الارسال");

        alertMessage.setText("لقد تم ارسال الكود الي بريدك الالكتروني");

        dialog.setCancelable(false);

        BtnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        if (!isFinishing())
            dialog.show();
    }

    /**
     * Shows a no-connection message anchored to the email field for LENGTH_LONG; unlike the
     * email-exists snackbar it is not stored, so dispatchTouchEvent never dismisses it.
     */
    private void showRetrySnackBar() {

        Snackbar.make(emailInput, R.string.no_internet_connection, Snackbar.LENGTH_LONG)
                .setActionTextColor(getResources().getColor(R.color.colorAccent))
                .setAction(R.string.try_again, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                }).show();
    }

    /**
     * Sees every touch before the views do: an ACTION_DOWN outside the stored snackbar's visible
     * bounds dismisses it and drops the reference, then the event is passed on so the tap still
     * reaches its target.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {

        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

            if (snackbar != null && snackbar.isShown()) {

                Rect rect = new Rect();
                snackbar.getView().getGlobalVisibleRect(rect);
                float x = motionEvent.getX();
                float y = motionEvent.getY();

                if (!rect.contains((int) x, (int) y)) {
                    snackbar.dismiss();
                    snackbar = null;
                }

            }

        }

        return super.dispatchTouchEvent(motionEvent);
    }

    /**
     * Binds views, restores state, then attaches listeners; because the watchers are added after
     * the restored text is set, setText does not run them, so the ready flags must come from the
     * bundle instead.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sign_up);

        emailInput = findViewById(R.id.sign_up_email_edit_text);
        nameInput = findViewById(R.id.sign_up_user_name_edit_text);
        passInput = findViewById(R.id.sign_up_password_edit_text);
        passConfirmInput = findViewById(R.id.sign_up_password_confirm_edit_text);
        codeConfirmInput = findViewById(R.id.account_code_confirm_edit_text);
        codeBtn = findViewById(R.id.code_btn);
        registerBtn = findViewById(R.id.register_btn);
        progressBar = findViewById(R.id.progress_bar);

        initToolbar();

        // Present only after recreation, such as a rotation; the keys match those written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {

            currentEmail = savedInstanceState.getString("currentEmail");
            currentName = savedInstanceState.getString("currentName");
            currentPass = savedInstanceState.getString("currentPass");
            currentConfirmPass = savedInstanceState.getString("currentConfirmPass");
            currentCode = savedInstanceState.getString("currentCode");

            emailInput.getEditText().setText(currentEmail);
            nameInput.getEditText().setText(currentName);
            passInput.getEditText().setText(currentPass);
            passConfirmInput.getEditText().setText(currentConfirmPass);
            codeConfirmInput.getEditText().setText(currentCode);

            emailIsReady = savedInstanceState.getBoolean("emailIsReady");
            nameIsReady = savedInstanceState.getBoolean("nameIsReady");
            passIsReady = savedInstanceState.getBoolean("passIsReady");
            passConfirmIsReady = savedInstanceState.getBoolean("passConfirmIsReady");
            codeIsReady = savedInstanceState.getBoolean("codeIsReady");
        }

        // Register Button Listener //
        registerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Ignore taps while a check or upload is already running.
                if (uploadingIsRunning) return;

                // The checks run in a fixed order and stop at the first failure, so only one field
                // shows an error per tap.
                if (!StaticMethods.checkConnection(SignUpActivity.this)) {
                    showRetrySnackBar();
                    return;
                }

                // An empty email gets the required-field message before the format and domain
                // checks.
                if (currentEmail.equals("")) {
                    emailInput.setError("حقل مطلوب*");
                    return;
                }

                if (!StaticMethods.isEmailValid(currentEmail)) {
                    emailInput.setError("يجب ادخال بريد الكتروني صالح");
                    return;
                }

                if (!StaticMethods.isEmailTrusted(currentEmail)) {
                    emailInput.setError("يجب ان يحتوي بريدك علي gmail.com او outlook.com او yahoo.com");
                    return;
                }

                // The name must be 5 to 25 trimmed characters, e.g. "Ali" (3) fails here and a
                // 26-character name fails the next check.
                if (currentName.length() < 5) {
                    nameInput.setError("يجب ادخال 5 أحرف علي الأقل");
                    return;
                }

                if (currentName.length() > 25) {
                    nameInput.setError("عدد الأحرف لا يزيد عن 25");
                    return;
                }

                // check for password edit text //

                if (currentPass.equals("") || currentPass.length() < 8) {
                    // Empty and short passwords share this message; length counts the trimmed
                    // text, so "  abc12345 " counts as 8.
                    passInput.setError("يجب ادخال 8 أحرف علي الأقل");
                    return;
                }

                if (currentConfirmPass.equals("") || currentConfirmPass.length() < 8) {
                    passConfirmInput.setError("يجب ادخال 8 أحرف علي الأقل");
                    return;
                }

                // Both passwords are compared after trimming, so surrounding spaces never cause a
                // mismatch.
                if (!currentPass.equals(currentConfirmPass)) {
                    passConfirmInput.setError("كلمة المرور غير متطابقة");
                    return;
                }

                if (currentName.length() < 5) {
                    nameInput.setError("يجب ادخال 5 أحرف علي الأقل");
                    return;
                }

                if (currentCode.isEmpty()) {
                    codeConfirmInput.setError("يجب ادخال كود تأكيد البريد الالكتروني");
                    return;
                }

                // Only the length of six is checked here; the content is checked later against the
                // stored code.
                if (currentCode.length() != 6) {
                    codeConfirmInput.setError("الكود يجب ان يحتوي علي 6 ارقام");
                    return;
                }

                // The watcher flags are required as well; if any is false, the tap does nothing
                // even though the checks above passed.
                if (emailIsReady && nameIsReady && passIsReady && passConfirmIsReady && codeIsReady) {

                    // The button text is cleared so the progress bar stands for its busy state;
                    // resetViews puts the text back.
                    progressBar.setVisibility(View.VISIBLE);
                    registerBtn.setText("");
                    uploadingIsRunning = true;
                    checkCodeIsCorrect();
                }

            }
        });

        // Code Button Listener //
        codeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The code button repeats only the email format and domain checks before
                // contacting Firestore.
                if (!StaticMethods.isEmailValid(currentEmail)) {
                    emailInput.setError("يجب ادخال بريد الكتروني صالح");
                } else if (!StaticMethods.isEmailTrusted(currentEmail)) {
                    emailInput.setError("يجب ان يحتوي بريدك علي gmail.com او outlook.com او yahoo.com");
                } else {
                    checkUserIfExist();
                }

            }
        });

        // Email Listener //
        emailInput.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // Each keystroke updates the trimmed email and clears the error only once the
                // value is both valid and from an allowed domain; an invalid value keeps any
                // earlier error.
                currentEmail = charSequence.toString().trim();

                if (StaticMethods.isEmailValid(currentEmail) && StaticMethods.isEmailTrusted(currentEmail)) {
                    emailInput.setError(null);
                    emailIsReady = true;
                } else {
                    emailIsReady = false;
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Code Listener //
        codeConfirmInput.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                currentCode = charSequence.toString().trim();

                // Readiness needs exactly six characters, so five or seven both leave codeIsReady
                // false.
                if (currentCode.length() == 6) {
                    codeConfirmInput.setError(null);
                    codeIsReady = true;
                } else {
                    codeIsReady = false;
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Name Listener //
        nameInput.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                currentName = charSequence.toString().trim();

                // Same 5 to 25 range as the register check, measured on the trimmed text.
                if (currentName.length() >= 5 && currentName.length() <= 25) {
                    nameInput.setError(null);
                    nameIsReady = true;
                } else {
                    nameIsReady = false;
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Password Listener //
        passInput.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                currentPass = charSequence.toString().trim();

                // At least 8 trimmed characters marks the password ready and clears its error.
                if (currentPass.length() >= 8) {
                    passInput.setError(null);
                    passIsReady = true;
                } else {
                    passIsReady = false;
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Confirm Password Listener //
        passConfirmInput.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                currentConfirmPass = charSequence.toString().trim();

                // Only length is checked here; whether it matches the first password is decided on
                // the register click.
                if (currentConfirmPass.length() >= 8) {
                    passConfirmInput.setError(null);
                    passConfirmIsReady = true;
                } else {
                    passConfirmIsReady = false;
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Receives SignUpHelper's results: an existing user restores the button and shows the
        // email-exists snackbar, otherwise the account is uploaded with the current email, name
        // and password plus the two null arguments.
        signUpHelper.setOnSignUpHelper(new SignUpHelper.onSignUpHelper() {
            @Override
            public void onCheckUserExist(boolean userExist, UserModel model) {

                if (userExist) {
                    progressBar.setVisibility(View.INVISIBLE);
                    registerBtn.setText("تسجيل");
                    notifyUserEmailExist();
                    uploadingIsRunning = false;
                } else {
                    signUpHelper.uploadUserData(currentEmail, currentName, currentPass, null, null);
                }

            }

            @Override
            public void onUploadUserData(UserModel model, boolean success) {

                // On success the returned model is stored in preferences, local FavAnime rows are
                // deleted so the new account starts with none, HomeActivity is opened and this
                // screen finishes.
                if (success) {
                    SignUpHelper.saveUserDataInPref(SignUpActivity.this, model);
                    eraseLocalData();
                    sendToHomeActivity();
                    finish();
                } else {
                    Toast.makeText(SignUpActivity.this, "خطأ في التسجيل!", Toast.LENGTH_SHORT).show();
                }

                // Cleared on both outcomes so register can be tapped again after a failed upload.
                uploadingIsRunning = false;

            }
        });

    }

    /**
     * Deletes every FavAnime row from the LitePal database.
     */
    private void eraseLocalData() {
        LitePal.deleteAll(FavAnime.class);
    }

    /**
     * Saves the text and flags that onCreate restores; the flags must be saved because the
     * watchers are attached after the restored text is set and would not recompute them.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("currentEmail", currentEmail);
        outState.putString("currentName", currentName);
        outState.putString("currentPass", currentPass);
        outState.putString("currentConfirmPass", currentConfirmPass);
        outState.putString("currentCode", currentCode);

        outState.putBoolean("emailIsReady", emailIsReady);
        outState.putBoolean("nameIsReady", nameIsReady);
        outState.putBoolean("passIsReady", passIsReady);
        outState.putBoolean("passConfirmIsReady", passConfirmIsReady);
        outState.putBoolean("codeIsReady", codeIsReady);
    }
}
