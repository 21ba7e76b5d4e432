/*
 * Lets a signed-in user write a new review of one anime, or edit an existing one, and saves it to
 * Firestore. The publish button checks the text length and shows a loading dialog that cannot be
 * cancelled. It then runs a chain of asynchronous steps: read the user's document to check for a
 * ban, then either update the existing review or compare the user's review count with a stored
 * limit before adding a new one. Each failure closes the loading dialog and shows a toast. Each
 * success opens a confirm dialog that returns RESULT_OK with the anime id and finishes.
 */
package com.example.animewitcher.activites;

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
import com.example.animewitcher.reviews.UserReviewsActivity;
import com.example.animewitcher.utils.SharedPrefHelper;
import com.example.animewitcher.utils.WitcherDialog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.firebase.firestore.AggregateQuery;
import com.google.firebase.firestore.AggregateQuerySnapshot;
import com.google.firebase.firestore.AggregateSource;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;

import java.util.HashMap;
import java.util.Map;

public class AddReviewActivity extends AppCompatActivity {

    private EditText reviewEditText;
    private TextView counterText;
    private Button publishBtn;
    /**
     * userId is read again on every publish click; reviewsColRef and animeId are set only when the
     * intent carries anime_id; a non-null reviewDocRef makes checkUserNotBanned update that
     * document instead of creating a new one.
     */
    private String userId, reviewsColRef, reviewDocRef, animeId;
    /**
     * Created by showUploadingDialog on each publish and null before the first one, which is why
     * dismissDialog checks for null.
     */
    private Dialog uploadDialog;

    /**
     * Reads users/<userId> once; the user is blocked only when the document maps to a UserModel
     * whose isBanned is true, so a missing user document lets the review go through.
     */
    private void checkUserNotBanned(String reviewText) {
        DocumentReference reference = FirebaseFirestore.getInstance()
                .document("users/" + userId);
        reference.get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            UserModel userModel = task.getResult().toObject(UserModel.class);
                            if (userModel != null && userModel.isBanned()) {
                                dismissDialog();
                                Toast.makeText(AddReviewActivity.this, "تم حظرك من التعليق", Toast.LENGTH_SHORT)
                                        .show();
                            } else {
                                // An edit does not add a document, so it skips the review-count
                                // limit and only rewrites the text.
                                if (reviewDocRef != null) {
                                    updateReview(reviewText);
                                } else {
                                    checkUserReviewsCount(reviewText);
                                }
                            }
                        } else {
                            showError();
                        }
                    }
                });
    }

    /**
     * Counts the documents in this anime's reviews collection whose user_id matches, as a
     * server-side aggregate, so no review documents are downloaded.
     */
    private void checkUserReviewsCount(String reviewText) {
        Query query = FirebaseFirestore.getInstance()
                .collection(reviewsColRef).whereEqualTo("user_id", userId);
        AggregateQuery countQuery = query.count();
        countQuery.get(AggregateSource.SERVER)
                .addOnCompleteListener(new OnCompleteListener<AggregateQuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<AggregateQuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            AggregateQuerySnapshot snapshot = task.getResult();
                            int reviewsLimit = SharedPrefHelper.getIntData(
                                    AddReviewActivity.this, "reviews_limit");
                            // The limit is reached when the count equals it: with a stored limit
                            // of 3, a user with 3 reviews is blocked and a user with 2 may
                            // publish.
                            if (snapshot.getCount() >= reviewsLimit) {
                                dismissDialog();
                                Toast.makeText(AddReviewActivity.this, "لقد وصلت للحد الأقصي لعدد المراجعات!",
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                publishReview(reviewText);
                            }
                        } else {
                            showError();
                            if (task.getException().getMessage() != null) {
                                Toast.makeText(AddReviewActivity.this, task.getException().getMessage(),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
    }

    /**
     * Both conditions are checked so any callback path can call this, even before a dialog exists
     * or after it has closed.
     */
    private void dismissDialog() {
        if (uploadDialog != null && uploadDialog.isShowing()) uploadDialog.dismiss();
    }

    private void initToolbar() {
        MaterialToolbar toolbar = findViewById(R.id.material_toolbar);
        toolbar.setTitle("اضافة مراجعة");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Builds a new review with likes and comments counters starting at 0 and a nested user map
     * filled from the stored name and picture, then adds it under an id that Firestore generates.
     */
    private void publishReview(String reviewText) {
        Map<String, Object> reviewObject = new HashMap<>();
        reviewObject.put("review_text", reviewText);
        reviewObject.put("likes", 0);
        reviewObject.put("comments", 0);
        reviewObject.put("user_id", userId);
        reviewObject.put("anime_id", animeId);
        Map<String, Object> userObject = new HashMap<>();
        if (SharedPrefHelper.getStringData(this, "user_name") != null) {
            userObject.put("name", SharedPrefHelper.getStringData(this, "user_name"));
        }
        if (SharedPrefHelper.getStringData(this, "pic_uri") != null) {
            userObject.put("pic", SharedPrefHelper.getStringData(this, "pic_uri"));
        } else {
            userObject.put("user.pic", null);
        }
        reviewObject.put("user", userObject);

        FirebaseFirestore.getInstance().collection(reviewsColRef)
                .add(reviewObject)
                .addOnCompleteListener(new OnCompleteListener<DocumentReference>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentReference> task) {
                        if (!task.isSuccessful()) {
                            showError();
                            return;
                        }
                        // uploadDialog is set at this point because showUploadingDialog always
                        // runs before checkUserNotBanned starts the chain.
                        uploadDialog.dismiss();
                        WitcherDialog witcherDialog = new WitcherDialog();
                        Dialog dialog = witcherDialog.openConfirmDialog(AddReviewActivity.this,
                                "تم النشر",
                                "تم نشر التعليق الخاصة بك وجاري مراجعته.", "موافق",
                                false, false);
                        dialog.show();
                        // The listener is attached after show(); confirming hands anime_id back to
                        // the caller with RESULT_OK and closes the screen, while cancel does
                        // nothing.
                        witcherDialog.setOnClickListener(new WitcherDialog.onClickListener() {
                            @Override
                            public void onConfirmClicked() {
                                Intent returnIntent = new Intent(AddReviewActivity.this,
                                        UserReviewsActivity.class);
                                returnIntent.putExtra("anime_id", animeId);
                                setResult(RESULT_OK, returnIntent);
                                finish();
                            }

                            @Override
                            public void onCancelClicked() {

                            }
                        });
                    }
                });
    }

    private void showError() {
        dismissDialog();
        Toast.makeText(this, "خطأ في النشر", Toast.LENGTH_SHORT).show();
    }

    /**
     * Not cancellable, so the user cannot back out of the dialog while the asynchronous checks and
     * the write are still running; each click creates a new dialog and replaces the field.
     */
    private void showUploadingDialog() {
        uploadDialog = new Dialog(this);
        uploadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        uploadDialog.setContentView(R.layout.loading_dialog);
        uploadDialog.setCancelable(false);
        uploadDialog.show();
    }

    /**
     * Changes only review_text and leaves likes, comments and the user map as stored; a Firestore
     * update on a document that does not exist fails and ends in showError.
     */
    private void updateReview(String reviewText) {
        Map<String, Object> reviewMap = new HashMap<>();
        reviewMap.put("review_text", reviewText);
        FirebaseFirestore.getInstance()
                .document(reviewDocRef).update(reviewMap)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (!task.isSuccessful()) {
                            showError();
                            return;
                        }
                        dismissDialog();
                        WitcherDialog witcherDialog = new WitcherDialog();
                        Dialog dialog = witcherDialog.openConfirmDialog(AddReviewActivity.this,
                                "تم النشر",
                                "تم تعديل التعليق الخاص بك وجاري مراجعته.", "موافق",
                                false, false);
                        dialog.show();
                        witcherDialog.setOnClickListener(new WitcherDialog.onClickListener() {
                            @Override
                            public void onConfirmClicked() {
                                Intent returnIntent = new Intent(AddReviewActivity.this,
                                        UserReviewsActivity.class);
                                returnIntent.putExtra("anime_id", animeId);
                                setResult(RESULT_OK, returnIntent);
                                finish();
                            }

                            @Override
                            public void onCancelClicked() {

                            }
                        });
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_review);
        initToolbar();
        reviewEditText = findViewById(R.id.review_edit_text);
        publishBtn = findViewById(R.id.publish_review_btn);
        counterText = findViewById(R.id.text_counter);

        // Without anime_id both animeId and reviewsColRef stay null, and the count query and the
        // add then get a null collection path.
        if (getIntent().getStringExtra("anime_id") != null) {
            animeId = getIntent().getStringExtra("anime_id");
            reviewsColRef = "anime_list/" + animeId + "/reviews";
        }
        // A review_text extra switches the screen to edit mode: it fills in the old text, takes
        // the document path from review_doc_ref and relabels the button.
        if (getIntent().getStringExtra("review_text") != null) {
            reviewEditText.setText(getIntent().getStringExtra("review_text"));
            reviewDocRef = getIntent().getStringExtra("review_doc_ref");
            publishBtn.setText("تعديل");
        }

        publishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read at click time rather than in onCreate, so a sign-in that happens after the
                // screen opened is picked up.
                userId = SharedPrefHelper.getStringData(AddReviewActivity.this,
                        SharedPrefHelper.user_doc_id);
                if (userId == null || userId.equals("")) {
                    Toast.makeText(AddReviewActivity.this, "يجب تسجيل الدخول",
                            Toast.LENGTH_SHORT).show();
                } else {
                    // The limits apply to the trimmed text: 24 letters padded with spaces is
                    // rejected, while any trimmed length from 25 to 500 goes on to publish.
                    String reviewText = reviewEditText.getText().toString().trim();
                    if (reviewText.equals("")) {
                        Toast.makeText(AddReviewActivity.this, "يرجي ادخال نص",
                                Toast.LENGTH_SHORT).show();
                    } else if (reviewText.length() < 25) {
                        Toast.makeText(AddReviewActivity.this, "الحد الأدني للحروف 25 حرفا",
                                Toast.LENGTH_SHORT).show();
                    } else if (reviewText.length() > 500) {
                        Toast.makeText(AddReviewActivity.this, "الحد الأعلي للحروف 500 حرفا",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        showUploadingDialog();
                        checkUserNotBanned(reviewText);
                    }
                }
            }
        });
        reviewEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence text, int i, int i1, int i2) {
                // Shows the untrimmed length, so three spaces display as 3/500 while validation
                // sees an empty string.
                counterText.setText(text.length() + "/500");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }
}
