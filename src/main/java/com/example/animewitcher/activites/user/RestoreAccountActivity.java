/*
 * Lets a user ask for a password reset link by email. A text watcher keeps currentEmail and
 * emailIsReady in step with the email field. The button handler checks the connection and the
 * address before calling Firebase Auth's sendPasswordResetEmail. On success it shows a dialog that
 * cannot be cancelled, and its confirm button closes the screen. On failure the address is looked
 * up in the Firestore "users" collection, and a single match gets a restore_pass record written
 * under it before the same dialog appears.
 */
package com.example.animewitcher.activites.user;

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

import com.example.animewitcher.R;
import com.example.animewitcher.utils.StaticMethods;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.HashMap;
import java.util.Map;

public class RestoreAccountActivity extends AppCompatActivity {

    private TextInputLayout emailInput;
    private AppCompatButton restoreAccountBtn;
    private ProgressBar progressBar;

    /**
     * Holds the trimmed field text; it starts empty, so a tap before any typing fails validation.
     */
    private String currentEmail = "";

    /**
     * Only the text watcher sets this flag, and it alone decides whether the reset request is
     * sent.
     */
    private boolean emailIsReady = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restore_account);

        initToolbar();

        emailInput = (TextInputLayout)findViewById(R.id.restore_account_email_input);
        restoreAccountBtn = (AppCompatButton)findViewById(R.id.restore_account_btn);
        progressBar = (ProgressBar)findViewById(R.id.progress_bar);

        // The watcher runs on every change, including the setText from the intent extra below.
        // Because it is registered first, a prefilled address updates currentEmail and
        // emailIsReady without any typing.
        emailInput.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                currentEmail = s.toString().trim();
                if (StaticMethods.isEmailValid(currentEmail)) {
                    // A valid address clears an error set by the button. Invalid typing never sets
                    // an error here; only a button tap does.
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

        // SignInActivity passes this extra only when its email field is non-empty.
        if (getIntent().getStringExtra("email") != null)
        {
            emailInput.getEditText().setText(getIntent().getStringExtra("email"));
        }

        restoreAccountBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeKeyboard();
                // The connection check runs first and returns before any field error is shown or
                // any request starts.
                if (!StaticMethods.checkConnection(RestoreAccountActivity.this)) {
                    showRetrySnackBar();
                    return;
                }

                // Both checks use isEmailValid on the same currentEmail, so the error shows
                // exactly when the request is skipped.
                if (!StaticMethods.isEmailValid(currentEmail)) {
                    emailInput.setError(getString(R.string.valid_email_required));
                }
                if (emailIsReady) {
                    showProgressBar();
                    FirebaseAuth.getInstance().sendPasswordResetEmail(currentEmail).addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            hideProgressBar();
                            showCheckYourEmailDialog();
                        } else {
                            // The Firestore lookup is asynchronous, so the progress bar is hidden
                            // and the error snackbar shown first. The lookup's result can later
                            // show the dialog or the not-found snackbar on top of that.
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
     * Finds user documents whose email field equals currentEmail; if the query itself fails, this
     * method shows nothing.
     */
    private void CheckUserIfExist() {
        FirebaseFirestore.getInstance().collection("users")
                .whereEqualTo("email",currentEmail)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            if (task.getResult() != null) {
                                // Only exactly one match counts; zero or several matches both
                                // report the address as unknown.
                                if (task.getResult().size() == 1) {
                                    DocumentSnapshot userDocument = task.getResult().getDocuments().get(0);
                                    String userDocId = userDocument.getId();
                                    Map<String,Object> restorePassMap = new HashMap<>();
                                    restorePassMap.put("restore_pass",true);
                                    restorePassMap.put("date", FieldValue.serverTimestamp());
                                    // document() with no ID creates a new document each time, so
                                    // every call adds a record instead of overwriting one. The
                                    // server fills in the date. The write is not awaited, and the
                                    // dialog opens at once.
                                    FirebaseFirestore.getInstance().collection("users")
                                            .document(userDocId)
                                            .collection("restore_pass")
                                            .document()
                                            .set(restorePassMap);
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

    /**
     * Restores the button label and hides the spinner before reporting the unknown address.
     */
    private void notifyUserEmailNotExist() {
        hideProgressBar();
            Snackbar.make(emailInput, "البريد الالكتروني غير صحيح",Snackbar.LENGTH_LONG).show();
    }

    private void initToolbar() {
        MaterialToolbar toolbar = (MaterialToolbar)findViewById(R.id.material_toolbar);
        toolbar.setTitle("استعادة كلمة المرور");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Hides the soft keyboard through the focused view's window token; with no focused view it
     * does nothing.
     */
    private void closeKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(),0);
        }
    }

    /**
     * Builds a title-less dialog from alert_dialog and fills the header and message with the
     * sent-link text.
     */
    private void showCheckYourEmailDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog);
        TextView confirmBtn = dialog.findViewById(R.id.confirm_text);
        TextView alertMessage = dialog.findViewById(R.id.alert_message);
        TextView alertTitle = dialog.findViewById(R.id.alert_header);

        alertTitle.setText("تم إرسال رابط تغيير كلمة المرور");
        alertMessage.setText("لقد قمنا بإرسال رابط إعادة تعيين كلمة المرور إلى بريدك الإلكتروني.\n" +
                "يرجى التحقق من صندوق الوارد، وفي حال عدم العثور على الرسالة، نرجو فحص مجلد " +
                "الرسائل غير المرغوب فيها (Spam).");
        // Back and outside taps cannot dismiss it, so the confirm button is the only way out, and
        // it closes this activity.
        dialog.setCancelable(false);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RestoreAccountActivity.this.finish();
                dialog.dismiss();
            }
        });
        // The callback can arrive after the activity has started finishing; showing a dialog on
        // that window is skipped.
        if (!this.isFinishing()) {
        dialog.show();
        }
    }

    private void showErrorSnackBar() {
        Snackbar.make(emailInput, R.string.an_error_occurred_please_try_again, Snackbar.LENGTH_LONG)
                .setActionTextColor(getResources().getColor(R.color.black))
                .show();
    }

    private void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
        // The label is cleared while the spinner shows, and hideProgressBar puts the fixed text
        // back.
        restoreAccountBtn.setText("");
    }

    private void hideProgressBar() {
        progressBar.setVisibility(View.INVISIBLE);
        restoreAccountBtn.setText("استعادة كلمة المرور");
    }

    /**
     * Shown when there is no connection, anchored to the email field.
     */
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
}
