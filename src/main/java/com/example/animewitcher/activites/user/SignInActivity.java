/*
 * Signs a user in by matching the entered email and password against documents in the Firestore
 * "users" collection. Two text watchers keep currentEmail, currentPass and their ready flags
 * current. The button sets field errors and starts the query only when both flags are true. A
 * single match becomes a UserModel: local FavAnime rows are deleted, the user is saved through
 * SignUpHelper, and HomeActivity replaces the task. Any other result shows a mismatch snackbar,
 * and a link opens RestoreAccountActivity with the typed email.
 */
package com.example.animewitcher.activites.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import org.litepal.LitePal;

public class SignInActivity extends AppCompatActivity {

    private TextInputLayout emailInput, passInput;
    private AppCompatButton signInBtn;
    private TextView restoreAccountText;
    private ProgressBar progressBar;

    private String currentEmail = "";
    private String currentPass = "";

    /**
     * Only the text watchers set these two flags, and the query starts only when both are true.
     */
    private boolean emailIsReady = false;
    private boolean passIsReady = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        initToolbar();

        emailInput = (TextInputLayout)findViewById(R.id.sign_in_email_input);
        passInput = (TextInputLayout)findViewById(R.id.sign_in_pass_input);
        signInBtn = (AppCompatButton)findViewById(R.id.sign_in_btn);
        progressBar = (ProgressBar)findViewById(R.id.progress_bar);
        restoreAccountText = (TextView)findViewById(R.id.restore_account_text);

        emailInput.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimmed the same way as in RestoreAccountActivity, so the query uses the address
                // without surrounding spaces.
                currentEmail = s.toString().trim();
                if (StaticMethods.isEmailValid(currentEmail))
                {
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

        passInput.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The password is trimmed before the length check, so "  1234567  " counts as 7
                // characters and is not ready.
                currentPass = s.toString().trim();
                if (currentPass.length() >= 8)
                {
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


        // Setting the text fires the email watcher registered above, so a prefilled address is
        // validated at once.
        if (getIntent().getStringExtra("email") != null)
        {
            emailInput.getEditText().setText(getIntent().getStringExtra("email"));
        }

        signInBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                closeKeyboard();

                if (!StaticMethods.checkConnection(SignInActivity.this)) {
                    showRetrySnackBar();
                    return;
                }

                // The errors are set on their own, so both fields can show an error from one tap.
                if (!StaticMethods.isEmailValid(currentEmail))
                {
                    emailInput.setError("يجب ادخال بريد الكتروني صالح");
                }

                if ((currentPass.equals("")) || (currentPass.length() < 8))
                {
                    passInput.setError("يجب ادخال 8 أحرف علي الأقل");
                }

                // The spinner replaces the button label, and notifyUserEmailNotExist restores it
                // on a mismatch.
                if (emailIsReady && passIsReady)
                {
                    progressBar.setVisibility(View.VISIBLE);
                    signInBtn.setText("");
                    CheckUserIfExist();

                }

            }
        });

        restoreAccountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SignInActivity.this,RestoreAccountActivity.class);
                // The email is passed only when non-empty; RestoreAccountActivity prefills only
                // when the extra is present.
                if (!currentEmail.equals("")) {
                    i.putExtra("email",currentEmail);
                }
                startActivity(i);
            }
        });
    }

    /**
     * Requires both the email and the password field of one document to equal the typed values.
     */
    private void CheckUserIfExist() {
        FirebaseFirestore.getInstance().collection("users")
                .whereEqualTo("email",currentEmail)
                .whereEqualTo("password",currentPass)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful())
                        {
                            if (task.getResult() != null)
                            {
                                // Exactly one matching document counts as a sign-in; zero or
                                // several show the mismatch message.
                                if (task.getResult().size() == 1)
                                {
                                    DocumentSnapshot userDoc = task.getResult().getDocuments().get(0);
                                    UserModel userModel = userDoc.toObject(UserModel.class);
                                    if (userModel != null)
                                    {
                                        // FavAnime rows from before this sign-in are deleted
                                        // before the new user's data is saved and Home opens.
                                        eraseLocalData();
                                        SignUpHelper.saveUserDataInPref(SignInActivity.this,userModel);
                                        sendToHome();
                                    }
                                } else {
                                    notifyUserEmailNotExist();
                                }
                            } else {
                                notifyUserEmailNotExist();
                            }
                        }
                    }
                });
    }

    private void notifyUserEmailNotExist() {
        progressBar.setVisibility(View.INVISIBLE);
        signInBtn.setText("تسجيل الدخول");
        Snackbar.make(emailInput,R.string.email_pass_not_true,Snackbar.LENGTH_LONG).show();
    }

    /**
     * Clearing the password fires its watcher, which resets currentPass to empty and passIsReady
     * to false, so returning here always needs the password again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (passInput.getEditText() != null) {
            passInput.getEditText().setText("");
        }
    }

    private void closeKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputMethodManager =(InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(),0);
        }
    }

    private void sendToHome() {
        Intent i = new Intent(SignInActivity.this,HomeActivity.class);
        // NEW_TASK with CLEAR_TASK removes this screen and everything below it, so Back from Home
        // does not return to sign-in.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
        startActivity(i);
    }

    private void initToolbar() {
        MaterialToolbar toolbar = (MaterialToolbar)findViewById(R.id.material_toolbar);
        toolbar.setTitle("تسجيل الدخول");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void showRetrySnackBar() {
        Snackbar.make(emailInput, R.string.no_internet_connection, Snackbar.LENGTH_LONG)
                .setActionTextColor(getResources().getColor(R.color.colorAccent))
                .setAction(R.string.try_again, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                    }
                })
                .show();
    }

    /**
     * Deletes every FavAnime row stored through LitePal.
     */
    private void eraseLocalData() {
        LitePal.deleteAll(FavAnime.class);
    }
}
