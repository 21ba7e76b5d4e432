/*
 * Lets a signed-in user write a new review for an anime or edit an existing one, and stores it in
 * Firestore. onCreate reads the intent extras: anime_id fixes the reviews collection path, and
 * review_text with review_doc_ref switches the screen into edit mode. A publish tap checks the
 * text length locally and shows a loading dialog. It then chains asynchronous checks: the user
 * document must not be banned and the account must be at least a week old. After that an edit goes
 * to updateReview, while a new review must first pass a per-user count limit before publishReview
 * adds it. Each outcome of the chain dismisses the dialog, and a successful save returns RESULT_OK
 * with the anime id.
 */
package com.dravinor.witcher.activites.social.reviews;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.dravinor.witcher.R;
import com.dravinor.witcher.models.user_models.UserModel;
import com.dravinor.witcher.utils.SharedPrefHelper;
import com.dravinor.witcher.utils.WitcherDialog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.AggregateQuery;
import com.google.firebase.firestore.AggregateQuerySnapshot;
import com.google.firebase.firestore.AggregateSource;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;
import java.util.Map;

public class AddReviewActivity extends AppCompatActivity {

    private EditText reviewEditText;
    private Button publishBtn;
    private TextView counterText;
    /**
     * Anime id from the intent; it is copied into new reviews and into the result intent.
     */
    private String animeId;
    /**
     * Read from shared preferences on each publish tap, not in onCreate, so it reflects the login
     * state at tap time. It is used for the user document lookup, the count filter and the user_id
     * field.
     */
    private String userId;
    /**
     * Built as anime_list/<animeId>/reviews; both the count query and the add in publishReview use
     * this path, and it stays null when the intent has no anime_id.
     */
    private String reviewsColRef;
    /**
     * Recreated on each publish tap; dismissDialog checks that it exists and is showing before
     * closing it.
     */
    private Dialog uploadDialog;
    /**
     * Full document path of the review being edited; it is non-null only in edit mode, and
     * checkUserNotBanned uses it to choose between update and create.
     */
    private String reviewDocRef;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_review);
        initToolbar();
       reviewEditText = findViewById(R.id.review_edit_text);
       publishBtn = findViewById(R.id.publish_review_btn);
       counterText = findViewById(R.id.text_counter);

        // Without an anime_id extra, animeId and reviewsColRef both stay null.
        if(getIntent().getStringExtra("anime_id") != null) {
            animeId = getIntent().getStringExtra("anime_id");
            reviewsColRef = "anime_list/" + animeId + "/reviews";
        }


        // Edit mode depends only on review_text being present; review_doc_ref is read only in that
        // case, and the button label is changed to mark the edit action.
        if(getIntent().getStringExtra("review_text") != null){
            reviewEditText.setText(getIntent().getStringExtra("review_text"));
            reviewDocRef = getIntent().getStringExtra("review_doc_ref");
            publishBtn.setText("تعديل");
        }

        publishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // An empty or missing stored id is treated as not signed in, and no network call
                // is made.
                userId = SharedPrefHelper.getStringData(AddReviewActivity.this,SharedPrefHelper.user_doc_id);
                if(userId  != null && !userId.equals("")) {
                    // The trimmed text must be non-empty and 25 to 500 characters long. For
                    // example, 24 characters after trimming is rejected and 25 is accepted.
                    String review = reviewEditText.getText().toString().trim();
                    if(review.equals("")){
                        Toast.makeText(AddReviewActivity.this, "يرجي ادخال نص", Toast.LENGTH_SHORT).show();
                        return;
                    }else if(review.length() < 25){
                        Toast.makeText(AddReviewActivity.this, "الحد الأدني للحروف 25 حرفا", Toast.LENGTH_SHORT).show();
                        return;
                    } else if (review.length()>500){
                        Toast.makeText(AddReviewActivity.this, "الحد الأعلي للحروف 500 حرفا", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The dialog is shown before the first network call and is closed by whichever
                    // callback ends the chain.
                    showUploadingDialog();
                    checkUserNotBanned(review);

                }else{
                    Toast.makeText(AddReviewActivity.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                }
            }
        });

        reviewEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The counter shows the raw length, including surrounding spaces, while validation
                // uses the trimmed text. So a display of 30/500 can still be rejected if most of
                // it is spaces.
                counterText.setText(charSequence.length() + "/500");
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    private void checkUserNotBanned(String review) {
        // Loads the user document at users/<userId> to read the ban flag and the registration
        // date.
        FirebaseFirestore.getInstance().document("users/" + userId).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if(task.isSuccessful()){
                    UserModel model = task.getResult().toObject(UserModel.class);
                    // A missing user document gives a null model and is not treated as a ban.
                    if(model != null && model.isBanned()){
                        dismissDialog();
                        Toast.makeText(AddReviewActivity.this, "تم حظرك من التعليق", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // If registration_date is absent, the account-age check is skipped entirely.
                    Timestamp joinDate = task.getResult().getTimestamp("registration_date");
                    if(joinDate != null){
                        long millisTime = System.currentTimeMillis();
                        // Example: an account registered 3 days ago gives about 259,200,000 ms,
                        // which is below WEEK_IN_MILLIS (604,800,000), so the review is blocked.
                        long accountAgeMillis = millisTime - joinDate.toDate().getTime();
                        // accounts younger than 7 days can't write reviews
                        if(accountAgeMillis < DateUtils.WEEK_IN_MILLIS){
                            dismissDialog();
                            Toast.makeText(AddReviewActivity.this,"يجب أن يمر على إنشاء حسابك 7 أيام قبل أن تتمكن من كتابة المراجعات.",Toast.LENGTH_LONG).show();

                            return;
                        }

                    }
                    // Editing skips the count limit, because an update adds no new document.
                    if(reviewDocRef != null)
                        updateReview(review);
                    else
                        checkUserReviewsCount(review);
                }else{
                    showError();
                }
            }
        });
    }

    private void checkUserReviewsCount(String review) {
        // Counts, on the server, the reviews in this anime's collection whose user_id matches the
        // current user. AggregateSource.SERVER means the result comes from the backend rather than
        // the local cache.
        AggregateQuery countQuery =  FirebaseFirestore.getInstance().collection(reviewsColRef).whereEqualTo("user_id" , userId).count();
        countQuery.get(AggregateSource.SERVER).addOnCompleteListener(new OnCompleteListener<AggregateQuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<AggregateQuerySnapshot> task) {
                if(task.isSuccessful()){
                    AggregateQuerySnapshot snapshot = task.getResult();
                    // The limit is read from shared preferences under reviews_limit, and a count
                    // equal to or above it blocks the review. With a limit of 3, a user who
                    // already has 3 reviews is refused a 4th.
                    int limit = SharedPrefHelper.getIntData(AddReviewActivity.this,"reviews_limit");
                    if(snapshot.getCount() >= limit){
                        dismissDialog();
                        Toast.makeText(AddReviewActivity.this, "لقد وصلت للحد الأقصي لعدد المراجعات!" , Toast.LENGTH_SHORT).show();
                    }else{
                        publishReview(review);
                    }

                }else{
                    // On failure, the generic error toast is followed by the exception message
                    // when one exists.
                    showError();
                    if(task.getException().getMessage() != null)
                    Toast.makeText(AddReviewActivity.this,task.getException().getMessage(),Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Shared failure path for every network step: closes the loading dialog, then shows a generic
     * toast.
     */
    private void showError() {
        dismissDialog();
        Toast.makeText(this, "خطأ في النشر", Toast.LENGTH_SHORT).show();
    }

    /**
     * The guard lets this run even when the dialog was never created or is already closed.
     */
    private void dismissDialog() {
        if(uploadDialog != null && uploadDialog.isShowing()){
            uploadDialog.dismiss();
        }
    }

    /**
     * Writes only review_text to the existing document, leaving its other fields as they were. On
     * success, the confirm button of a WitcherDialog returns RESULT_OK with anime_id and finishes
     * the activity.
     */
    private void updateReview(String review) {
        Map<String,Object> map = new HashMap<>();
        map.put("review_text",review);

        FirebaseFirestore.getInstance().document(reviewDocRef).update(map).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if(!task.isSuccessful()){
                    showError();
                    return;
                }
                dismissDialog();
                WitcherDialog dialog = new WitcherDialog();
                dialog.openConfirmDialog(AddReviewActivity.this,"تم النشر" ,
                        "تم تعديل التعليق الخاص بك وجاري مراجعته.", "موافق", false, false).show();

                dialog.setOnClickListener(new WitcherDialog.onClickListener() {
                    @Override
                    public void onConfirmClicked() {
                        // This intent is only passed back as result data to the caller; setResult
                        // does not start UserReviewsActivity.
                        Intent i = new Intent(AddReviewActivity.this , UserReviewsActivity.class);
                        i.putExtra("anime_id",animeId);
                        setResult(Activity.RESULT_OK,i);
                        finish();
                    }

                    @Override
                    public void onCancelClicked() {

                    }
                });
            }
        });
    }

    /**
     * Builds a title-less loading dialog that back presses and outside taps cannot close, so the
     * user waits for the chain to finish. It is kept in uploadDialog so that later callbacks can
     * close it.
     */
    private void showUploadingDialog() {
        uploadDialog = new Dialog(this);
        uploadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        uploadDialog.setContentView(R.layout.loading_dialog);
        uploadDialog.setCancelable(false);
        uploadDialog.show();
    }

    /**
     * Adds a new document with a Firestore-generated id, holding the text, likes and comments
     * counters that start at zero, and the user and anime ids.
     */
    private void publishReview(String review) {
        Map<String,Object> map = new HashMap<>();
        map.put("review_text",review);
        map.put("likes",0);
        map.put("comments",0);
        map.put("user_id",userId);
        map.put("anime_id",animeId);

        FirebaseFirestore.getInstance().collection(reviewsColRef).add(map).addOnCompleteListener(new OnCompleteListener<DocumentReference>() {
            @Override
            public void onComplete(@NonNull Task<DocumentReference> task) {
                if(!task.isSuccessful()){
                    showError();
                    return;
                }
                // Closes the loading dialog directly rather than through dismissDialog, then shows
                // the same confirmation flow as updateReview.
                uploadDialog.dismiss();
                WitcherDialog dialog = new WitcherDialog();
                dialog.openConfirmDialog(AddReviewActivity.this,"تم النشر" ,
                        "تم نشر التعليق الخاصة بك وجاري مراجعته.", "موافق", false, false).show();

                dialog.setOnClickListener(new WitcherDialog.onClickListener() {
                    @Override
                    public void onConfirmClicked() {
                        Intent i = new Intent(AddReviewActivity.this , UserReviewsActivity.class);
                        i.putExtra("anime_id",animeId);
                        setResult(Activity.RESULT_OK,i);
                        finish();
                    }

                    @Override
                    public void onCancelClicked() {

                    }
                });
            }
        });
    }

    /**
     * The navigation button finishes the activity without setting a result.
     */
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
}
