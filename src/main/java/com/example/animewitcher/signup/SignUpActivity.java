/*
 * Registers a new email/password account. Four text watchers keep the trimmed field values and
 * their readiness flags up to date. The register button shows errors for invalid fields. When all
 * four fields are ready and the passwords match, it asks SignUpHelper whether the email is already
 * in use. The helper's listener then either offers a snackbar link to SignInActivity with the
 * email prefilled, or uploads the user, stores it in preferences, clears local favourites and
 * opens HomeActivity. uploadingIsRunning ignores repeat taps while Firestore work is in flight,
 * and dispatchTouchEvent dismisses the indefinite snackbar on any touch outside it.
 */
package com.example.animewitcher.signup;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.example.animewitcher.HomeActivity;
import com.example.animewitcher.R;
import com.example.animewitcher.litepal_models.FavAnime;
import com.example.animewitcher.models.user_models.UserModel;
import com.example.animewitcher.utils.StaticMethods;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import org.litepal.LitePal;

public class SignUpActivity extends AppCompatActivity {


    private TextInputLayout emailInput, nameInput, passInput, passConfirmInput;
    private AppCompatButton registerBtn;
    private ProgressBar progressBar;

    /**
     * Trimmed field values, rewritten by the watchers on every change; they start empty so the
     * click checks work before any typing.
     */
    private String currentEmail = "";
    private String currentName = "";
    private String currentPass = "";
    private String currentConfirmPass = "";

    /**
     * Written only by the watchers. The click handler uses these flags to decide whether to start
     * the check, while its own tests only set error messages.
     */
    private boolean emailIsReady, nameIsReady, passIsReady, passConfirmIsReady;

    /**
     * True from the moment the existence check starts until the listener reports that the flow
     * ended, either email-exists or upload result.
     */
    private boolean uploadingIsRunning = false;

    /**
     * Holds the indefinite email-exists snackbar so dispatchTouchEvent can dismiss it; it is null
     * when nothing is shown or after a dismissal.
     */
    private Snackbar snackbar;

    /**
     * One helper for the activity's lifetime; its listener is set at the end of onCreate, before
     * any tap can start a lookup.
     */
    private final SignUpHelper signUpHelper = new SignUpHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        emailInput = findViewById(R.id.sign_up_email_edit_text);
        nameInput = findViewById(R.id.sign_up_user_name_edit_text);
        passInput = findViewById(R.id.sign_up_password_edit_text);
        passConfirmInput = findViewById(R.id.sign_up_password_confirm_edit_text);
        registerBtn = findViewById(R.id.register_btn);
        progressBar = findViewById(R.id.progress_bar);


        initToolbar();

        registerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked first, so a second tap during the check or upload starts nothing and
                // shows no messages.
                if (uploadingIsRunning) {
                    return;
                }

                if (!StaticMethods.checkConnection(SignUpActivity.this)) {
                    showRetrySnackBar();
                    return;
                }

                // An empty email gets the required-field message, and only a non-empty invalid one
                // gets the format message.
                if (currentEmail.equals("")) {
                    emailInput.setError("حقل مطلوب*");
                } else if (!StaticMethods.isEmailValid(currentEmail)) {
                    emailInput.setError("يجب ادخال بريد الكتروني صالح");
                }

                // Name length must be 5 to 25 after trimming; for any length at most one of these
                // two messages applies.
                if (currentName.length() < 5) {
                    nameInput.setError("يجب ادخال 5 أحرف علي الأقل");
                }

                if (currentName.length() > 25) {
                    nameInput.setError("عدد الأحرف لا يزيد عن 25");
                }

                if (currentPass.equals("") || currentPass.length() < 8) {
                    passInput.setError("يجب ادخال 8 أحرف علي الأقل");
                }
                if (currentConfirmPass.equals("") || currentConfirmPass.length() < 8) {
                    passConfirmInput.setError("يجب ادخال 8 أحرف علي الأقل");
                }
                // A mismatch overrides any length message on the confirm field, and the else means
                // a mismatch alone blocks the check. For example, "password1" and "password2" are
                // both ready but still stop here.
                if (!(currentPass.equals(currentConfirmPass))) {
                    passConfirmInput.setError("كلمة المرور غير متطابقة");
                } else if (emailIsReady && nameIsReady && passIsReady && passConfirmIsReady) {
                    progressBar.setVisibility(View.VISIBLE);
                    registerBtn.setText("");
                    uploadingIsRunning = true;
                    // No upload starts here; onCheckUserExist starts it later, and only if this
                    // lookup finds no user with this email.
                    signUpHelper.checkUserIfExist("email", currentEmail);

                }

            }
        });


        emailInput.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                currentEmail = s.toString().trim();
                if (StaticMethods.isEmailValid(currentEmail)) {
                    emailInput.setError(null);
                    emailIsReady = true;
                } else {
                    emailIsReady = false;
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        nameInput.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                currentName = s.toString().trim();
                // For example, "abcd" is not ready, "abcde" is, and a 26-character name is not.
                if (currentName.length() >= 5 && currentName.length() <= 25) {
                    nameInput.setError(null);
                    nameIsReady = true;
                } else {
                    nameIsReady = false;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        passInput.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                currentPass = s.toString().trim();
                if (currentPass.length() >= 8) {
                    passInput.setError(null);
                    passIsReady = true;
                } else {
                    passIsReady = false;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        passConfirmInput.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                currentConfirmPass = s.toString().trim();
                // Only length is checked here; whether it equals the password is checked on tap.
                if (currentConfirmPass.length() >= 8) {
                    passConfirmInput.setError(null);
                    passConfirmIsReady = true;
                } else {
                    passConfirmIsReady = false;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        signUpHelper.setOnSignUpHelper(new SignUpHelper.onSignUpHelper() {
            @Override
            public void onCheckUserExist(boolean isExist, UserModel user) {
                // Existing email: restore the button, offer sign-in through the snackbar, and
                // release the guard so the user can edit and try again.
                if (isExist) {
                    progressBar.setVisibility(View.INVISIBLE);
                    registerBtn.setText("تسجيل");
                    notifyUserEmailExist();
                    uploadingIsRunning = false;
                } else {
                    // The picture URL and Google id are passed as null; uploadingIsRunning stays
                    // true until onUploadUserData arrives.
                    signUpHelper.uploadUserData(currentEmail, currentName, currentPass, null, null);
                }
            }

            @Override
            public void onUploadUserData(UserModel model, boolean isUploaded) {
                if (isUploaded) {
                    // Preferences are written, then local favourites erased. HomeActivity opens as
                    // a fresh task, and this activity finishes.
                    SignUpHelper.saveUserDataInPref(SignUpActivity.this, model);
                    eraseLocalData();
                    sendToHomeActivity();
                    finish();
                } else {
                    // On failure a toast appears, and the guard below is released so the button
                    // accepts another tap.
                    Toast.makeText(SignUpActivity.this, "خطأ في التسجيل!", Toast.LENGTH_SHORT).show();
                }

                // Released on both branches, ending the in-flight period that started when the
                // check began.
                uploadingIsRunning = false;
            }
        });

    }

    private void eraseLocalData() {
        LitePal.deleteAll(FavAnime.class);
    }


    private void notifyUserEmailExist() {

        // INDEFINITE keeps the message up until dispatchTouchEvent dismisses it. Its action passes
        // currentEmail as the "email" extra, which SignInActivity uses to prefill its field.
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
     * Runs for every touch before any child view sees it. On ACTION_DOWN it compares the touch
     * point with the snackbar's global visible rectangle and dismisses the snackbar when the touch
     * falls outside.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (snackbar != null && snackbar.isShown()) {
                Rect sRect = new Rect();
                snackbar.getView().getGlobalVisibleRect(sRect);

                if (!sRect.contains((int) ev.getX(), (int) ev.getY())) {
                    snackbar.dismiss();
                    // Cleared so later touches skip the rectangle check until a new snackbar is
                    // shown.
                    snackbar = null;
                }
            }
        }
        // The event is always passed on, so the tap that dismissed the snackbar still reaches the
        // view underneath.
        return super.dispatchTouchEvent(ev);
    }

    private void sendToHomeActivity() {
        Intent mainIntent = new Intent(SignUpActivity.this, HomeActivity.class);
        // Clearing the task means Back from HomeActivity cannot return to the sign-up form.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(mainIntent);
    }

    private void showRetrySnackBar() {
        Snackbar.make(emailInput, R.string.no_internet_connection, Snackbar.LENGTH_LONG)
                .setActionTextColor(getResources().getColor(R.color.colorAccent))
                .setAction(R.string.try_again, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                }).show();
    }

    private void initToolbar() {

        MaterialToolbar toolbar = findViewById(R.id.material_toolbar);
        toolbar.setTitle("تسجيل حساب جديد");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
