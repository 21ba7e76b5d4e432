/*
 * Lets a signed-in user write a review of an anime, or edit one passed in through the intent. The
 * extra "anime_id" names the anime. The presence of "review_text" switches to edit mode, with
 * "review_doc_ref" as the document path. A publish tap reads the stored user id, fetches that
 * user's Firestore document, rejects banned users, checks the trimmed text is 25 to 500
 * characters, then shows a blocking dialog. It then either adds a new document under the anime's
 * reviews collection or updates the existing one. On success it returns RESULT_OK with anime_id
 * and finishes.
 */
package com.example.animewitcher.reviews;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.example.animewitcher.R;
import com.example.animewitcher.models.user_models.UserModel;
import com.example.animewitcher.utils.SharedPrefHelper;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;
import java.util.Map;

public class AddReviewActivity extends AppCompatActivity {

    private EditText reviewEditText;
    private Button publishBtn;
    private TextView counterText;

    private String animeId;
    private String userId;

    /**
     * Also guards against a second submit while a write is pending; it is dismissed only in the
     * write callbacks.
     */
    private Dialog uploadDialog;

    /**
     * A document path; it stays null for a new review, and that null is what routes the submit to
     * publishReview instead of updateReview.
     */
    private String reviewDocRef;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_review);


        initToolbar();
        reviewEditText = findViewById(R.id.review_edit_text);
        publishBtn = findViewById(R.id.publish_review_btn);
        counterText = findViewById(R.id.text_counter);

        if (getIntent().getStringExtra("anime_id") != null) {
            animeId = getIntent().getStringExtra("anime_id");
        }

        // In edit mode the text is prefilled and the button label changes to "edit".
        if (getIntent().getStringExtra("review_text") != null) {
            reviewEditText.setText(getIntent().getStringExtra("review_text"));
            reviewDocRef = getIntent().getStringExtra("review_doc_ref");
            publishBtn.setText("تعديل");
        }

        publishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Read on each tap rather than in onCreate, so a login that happens after the
                // screen opens still counts.
                userId = SharedPrefHelper.getStringData(AddReviewActivity.this,
                        SharedPrefHelper.user_doc_id);

                // A null or empty id means no signed-in user; a toast asks the user to log in and
                // no network call is made.
                if (userId == null || userId.equals("")) {
                    Toast.makeText(AddReviewActivity.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

                // Text is validated only after the user document arrives, so each tap costs one
                // Firestore read even when the text is invalid.
                loadUserData();

            }
        });

        reviewEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Counts raw characters, including leading and trailing spaces, while the limits
                // apply to trimmed text; "  abc  " shows 7/500 but is validated as 3 characters.
                counterText.setText(charSequence.length() + "/500");
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

    }

    private void loadUserData() {

        FirebaseFirestore.getInstance().document("users/" + userId)
                .get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {

                        // Only a successful read continues; otherwise the callback ends without a
                        // message.
                        if (task.isSuccessful()) {

                            UserModel user = task.getResult().toObject(UserModel.class);

                            // A missing user document gives a null user, which is not treated as
                            // banned.
                            if (user != null && user.isBanned()) {
                                Toast.makeText(AddReviewActivity.this, "تم حظرك من التعليق",
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }


                            String review = reviewEditText.getText().toString().trim();

                            // Checked in order: empty, then under 25, then over 500. For example,
                            // 24 characters are rejected, while 25 and 500 are accepted.
                            if (review.equals("")) {
                                Toast.makeText(AddReviewActivity.this, "يرجي ادخال نص",
                                        Toast.LENGTH_SHORT).show();
                                return;
                            } else if (review.length() < 25) {
                                Toast.makeText(AddReviewActivity.this,
                                        "الحد الأدني للحروف 25 حرفا",
                                        Toast.LENGTH_SHORT).show();
                                return;
                            } else if (review.length() > 500) {
                                Toast.makeText(AddReviewActivity.this,
                                        "الحد الأعلي للحروف 500 حرفا",
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }

                            // A dialog that is still showing means a write is in flight, so the
                            // tap is dropped.
                            if (uploadDialog != null && uploadDialog.isShowing()) {
                                return;
                            }
                            showUploadingDialog();

                            if (reviewDocRef == null) {
                                publishReview(review);
                            } else {
                                updateReview(review);
                            }


                        }
                    }
                });

    }

    /**
     * Only review_text changes; date, likes, comments and the embedded user snapshot keep their
     * stored values.
     */
    private void updateReview(String review) {
        Map<String, Object> map = new HashMap<>();
        map.put("review_text", review);

        // document() needs a full document path, so review_doc_ref must hold the path, not just an
        // id.
        FirebaseFirestore.getInstance().document(reviewDocRef)
                .update(map)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // On failure the user is told and stays here. On success the caller
                        // receives RESULT_OK with anime_id.
                        uploadDialog.dismiss();
                        if (!task.isSuccessful()) {
                            Toast.makeText(AddReviewActivity.this, "حدث خطأ، حاول مرة أخرى",
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The intent only carries anime_id back to the calling activity; its
                        // target class plays no part in delivering the result.
                        Intent i = new Intent(AddReviewActivity.this, UserReviewsActivity.class);
                        i.putExtra("anime_id", animeId);
                        setResult(Activity.RESULT_OK, i);
                        finish();

                    }
                });
    }

    /**
     * Not cancelable, so Back cannot dismiss it while a write is pending.
     */
    private void showUploadingDialog() {
        uploadDialog = new Dialog(this);
        uploadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        uploadDialog.setContentView(R.layout.loading_dialog);
        uploadDialog.setCancelable(false);
        uploadDialog.show();
    }

    /**
     * Adds a document with a generated id; the date is set by the server when the write arrives,
     * and the like and comment counters start at 0.
     */
    private void publishReview(String review) {
        Map<String, Object> map = new HashMap<>();
        map.put("review_text", review);
        map.put("date", FieldValue.serverTimestamp());
        map.put("likes", 0);
        map.put("comments", 0);
        map.put("user_id", userId);
        map.put("anime_id", animeId);

        Map<String, Object> userMap = new HashMap<>();
        // The "name" and "pic" values come from shared preferences and are stored with the review;
        // these are the same keys RepliesAdapter reads from a reply's user map.
        if (SharedPrefHelper.getStringData(this, "user_name") != null) {
            userMap.put("name", SharedPrefHelper.getStringData(this, "user_name"));
        }
        if (SharedPrefHelper.getStringData(this, "pic_uri") != null) {
            userMap.put("pic", SharedPrefHelper.getStringData(this, "pic_uri"));
        } else {
            userMap.put("user.pic", null);
        }

        map.put("user", userMap);


        // Reviews are stored per anime under anime_list/{animeId}/reviews.
        FirebaseFirestore.getInstance().collection("anime_list/" + animeId + "/reviews")
                .add(map)
                .addOnCompleteListener(new OnCompleteListener<DocumentReference>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentReference> task) {
                        // The dialog closes on both outcomes; on failure the user sees an error
                        // toast and can try again.
                        uploadDialog.dismiss();
                        if (!task.isSuccessful()) {
                            Toast.makeText(AddReviewActivity.this, "حدث خطأ، حاول مرة أخرى",
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Intent i = new Intent(AddReviewActivity.this, UserReviewsActivity.class);
                        i.putExtra("anime_id", animeId);
                        setResult(Activity.RESULT_OK, i);
                        finish();

                    }
                });
    }

    private void initToolbar() {
        MaterialToolbar toolbar = findViewById(R.id.material_toolbar);
        toolbar.setTitle("اضافة مراجعة");
        // The navigation icon closes the screen without setting a result.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
