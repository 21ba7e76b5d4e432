/*
 * Lets a user request a password-reset email for an entered address. A text watcher keeps
 * currentEmail and the emailIsReady flag in step with the input, which may be prefilled from an
 * "email" intent extra. On click, after connectivity and validity checks, Firebase Auth sends the
 * reset email; on success a non-cancelable dialog confirms and closes the activity. On failure the
 * Firestore users collection is queried by email: a single match gets a restore_pass record and
 * the same dialog, while no match or several matches show a not-found snackbar.
 */
package com.dravinor.witcher.activites.user;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.dravinor.witcher.R;
import com.dravinor.witcher.utils.StaticMethods;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.HashMap;
import java.util.Map;

public class RestoreAccountActivity extends AppCompatActivity {

    private TextInputLayout emailInput;
    private AppCompatButton restoreAccountBtn;
    /**
     * Set only by the text watcher; the click handler sends nothing while it is false.
     */
    private boolean emailIsReady;
    /**
     * Holds the trimmed input and starts empty, so the click handler's validity check has a
     * non-null value before any typing.
     */
    private String currentEmail = "";
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restore_account);
        initToolbar();
        emailInput = findViewById(R.id.restore_account_email_input);
        restoreAccountBtn = findViewById(R.id.restore_account_btn);
        progressBar = findViewById(R.id.progress_bar);

        emailInput.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, including the setText call that fills the field from the
                // intent, so a prefilled address is ready without typing. The error is cleared
                // only for valid text; invalid text keeps any existing error until the next click
                // sets one.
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

        // The prefill comes after the watcher is attached so that onTextChanged picks it up.
        if (getIntent().getStringExtra("email") != null) {
            emailInput.getEditText().setText(getIntent().getStringExtra("email"));
        }

        restoreAccountBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeKeyboard();
                // When offline, the handler stops before validation and only the retry snackbar
                // appears.
                if (!StaticMethods.checkConnection(RestoreAccountActivity.this)) {
                    showRetrySnackBar();
                    return;
                }
                // Invalid input only shows the field error; emailIsReady is false in that case, so
                // the send block below is skipped.
                if (!StaticMethods.isEmailValid(currentEmail)) {
                    emailInput.setError(getString(R.string.valid_email_required));
                }
                if (emailIsReady) {
                    showProgressBar();
                    FirebaseAuth auth = FirebaseAuth.getInstance();
                    auth.sendPasswordResetEmail(currentEmail)
                            .addOnCompleteListener(task -> {
                                if (task.isSuccessful()) {
                                    hideProgressBar();
                                    showCheckYourEmailDialog();
                                } else {
                                    // On failure the Firestore lookup starts and the error
                                    // snackbar is shown right away; when the lookup finishes it
                                    // may show the confirmation dialog or the not-found snackbar
                                    // as well.
                                    CheckUserIfExist();
                                    hideProgressBar();
                                    showErrorSnackBar();
                                }
                            });
                }
            }
        });
    }

    /**
     * Queries the users collection for documents whose "email" field equals currentEmail. Exactly
     * one match counts as found: a new auto-id document with restore_pass true and a server
     * timestamp is added under that user's restore_pass subcollection, and the confirmation dialog
     * is shown. Zero or several matches report not-found, and a failed query leads to no further
     * action.
     */
    private void CheckUserIfExist() {
        FirebaseFirestore.getInstance().collection("users")
                .whereEqualTo("email", currentEmail)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            if (task.getResult() != null) {
                                if (task.getResult().size() == 1) {
                                    String userId = task.getResult().getDocuments().get(0).getId();
                                    Map<String, Object> map = new HashMap<>();
                                    map.put("restore_pass", true);
                                    map.put("date", FieldValue.serverTimestamp());
                                    FirebaseFirestore.getInstance().collection("users")
                                            .document(userId).collection("restore_pass").document().set(map);
                                    hideProgressBar();
                                    showCheckYourEmailDialog();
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

    private void showCheckYourEmailDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog);
        MaterialButton confirmText = dialog.findViewById(R.id.confirm_button);
        TextView alertMessage = dialog.findViewById(R.id.alert_message);
        TextView alertHeader = dialog.findViewById(R.id.alert_header);
        alertHeader.setText("تم إرسال رابط تغيير كلمة المرور");
        alertMessage.setText("لقد قمنا بإرسال رابط إعادة تعيين كلمة المرور إلى بريدك الإلكتروني.\n" +
                "يرجى التحقق من صندوق الوارد، وفي حال عدم العثور على الرسالة، نرجو فحص مجلد الرسائل غير المرغوب فيها (Spam).");
        // Because the dialog cannot be cancelled, the confirm button is the only way out, and
        // pressing it also finishes the activity.
        dialog.setCancelable(false);
        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                dialog.dismiss();
            }
        });

        // The dialog is skipped if the activity is already finishing, since its window may be
        // going away.
        if (!this.isFinishing()) {
            dialog.show();
        }
    }

    private void showRetrySnackBar() {
        Snackbar.make(emailInput, R.string.no_internet_connection, Snackbar.LENGTH_LONG)
                .show();
    }

    private void showErrorSnackBar() {
        Snackbar.make(emailInput, R.string.an_error_occurred_please_try_again, Snackbar.LENGTH_LONG)
                .setActionTextColor(getResources().getColor(R.color.black))
                .show();
    }

    /**
     * Hides the soft keyboard for whichever view has focus; with no focused view, nothing is done.
     */
    private void closeKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void initToolbar() {
        MaterialToolbar toolbar = findViewById(R.id.material_toolbar);
        toolbar.setTitle(R.string.resote_password);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Hides the progress bar itself because the lookup path reaches this method without another
     * hide call.
     */
    private void notifyUserEmailNotExist() {
        hideProgressBar();
        Snackbar.make(emailInput, "البريد الالكتروني غير صحيح", Snackbar.LENGTH_LONG).show();
    }

    /**
     * Clears the button's label while the spinner is visible; hideProgressBar puts back a fixed
     * label rather than the previous one.
     */
    private void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
        restoreAccountBtn.setText("");
    }

    private void hideProgressBar() {
        progressBar.setVisibility(View.INVISIBLE);
        restoreAccountBtn.setText("استعادة كلمة المرور");
    }
}
