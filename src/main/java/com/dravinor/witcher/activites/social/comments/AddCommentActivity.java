/*
 * Lets a user write a new comment, or edit an existing one, about a news item, an anime, an
 * episode or a character, and saves it to Firestore. The screen's context comes from Intent extras
 * read in onCreate, and a comment_text extra switches it into edit mode. A publish click runs a
 * chain of asynchronous checks in a fixed order: the last-comment cooldown, then the banned flag
 * and account age, then either a direct update or a per-collection comment count followed by the
 * add. Every stopping point goes through dismissDialog, which closes the loading dialog and
 * re-arms the publish button.
 */
package com.dravinor.witcher.activites.social.comments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.dravinor.witcher.R;
import com.dravinor.witcher.utils.SharedPrefHelper;
import com.dravinor.witcher.utils.StaticMethods;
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
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class AddCommentActivity extends AppCompatActivity {
    /**
     * Context ids and names from the Intent; only the ones that match the launching branch are
     * set, and publishComment writes only the non-null ones into the new document.
     */
    private String commentsColRef,commentDocRef,newId,animeId,episodeName,episodeId,animeName,characterId,characterName;
    private Button publishBtn;
    private EditText commentEditText;
    private Dialog uploadDialog;
    private String userId;
    private TextView counterText;
    private CheckBox spoilerCheckBox;
    /**
     * Re-entry guard for the publish button. It is cleared on click and set again by dismissDialog
     * or by a failed validation, so a double tap cannot start two Firestore chains.
     */
    private boolean publishBtnEnabled = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_comment);
        initToolbar();
        commentEditText = findViewById(R.id.comment_edit_text);
        publishBtn = findViewById(R.id.publish_comment_btn);
        counterText = findViewById(R.id.text_counter);
        spoilerCheckBox = findViewById(R.id.spoiler_check_box);
        // The branches are tried in priority order: news, then episode, then anime, then
        // character. Episode is checked before anime because an episode launch also carries
        // animeId and would otherwise match the anime branch.
        if (getIntent().getStringExtra("commentsColRef") != null){
            commentsColRef = getIntent().getStringExtra("commentsColRef");
            if (getIntent().getStringExtra("newId") != null){
                newId = getIntent().getStringExtra("newId");
                // For news comments animeId is optional and is only kept when the launcher
                // supplied it.
                if (getIntent().getStringExtra("animeId") != null)
                    animeId = getIntent().getStringExtra("animeId");
                commentEditText.setHint("أضف تعليقك عن الخبر");
            }else if (getIntent().getStringExtra("episode_id") != null){
                animeId = getIntent().getStringExtra("animeId");
                animeName = getIntent().getStringExtra("anime_name");
                episodeId = getIntent().getStringExtra("episode_id");
                episodeName = getIntent().getStringExtra("episode_name");
                commentEditText.setHint("أضف تعليقك عن "+episodeName + " من أنمي "+animeName);
            }else if (getIntent().getStringExtra("animeId") != null){
                animeId = getIntent().getStringExtra("animeId");
                animeName = getIntent().getStringExtra("anime_name");
                commentEditText.setHint("أضف تعليقك عن أنمي "+animeName);
            }else if (getIntent().getStringExtra("characterId") != null){
                characterId = getIntent().getStringExtra("characterId");
                characterName = getIntent().getStringExtra("characterName");
                commentEditText.setHint("أضف تعليقك عن شخصية "+characterName);
            }
        }
        // Edit mode is detected only by the comment_text extra, and initToolbar uses the same
        // test. commentDocRef must come with it, because later steps branch on it being non-null.
        if (getIntent().getStringExtra("comment_text") != null){
            commentEditText.setText(getIntent().getStringExtra("comment_text"));
            commentDocRef = getIntent().getStringExtra("commentDocRef");
            spoilerCheckBox.setChecked(getIntent().getBooleanExtra("spoiler", false));
            publishBtn.setText("تعديل");
        }
        publishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A second tap while a check chain is still running returns here without doing
                // anything.
                if (!publishBtnEnabled) return;
                publishBtnEnabled = false;
                // The user id is read again on every click rather than in onCreate, so a login
                // done after the screen opened is still picked up.
                userId = SharedPrefHelper.getStringData(AddCommentActivity.this, SharedPrefHelper.user_doc_id);
                if (userId == null || userId.equals("")){
                    publishBtnEnabled = true;
                    Toast.makeText(AddCommentActivity.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Validation uses the trimmed text. For example, "  hi  " passes as "hi", while
                // whitespace alone is rejected as empty.
                String comment = commentEditText.getText().toString().trim();
                if (comment.equals("")){
                    publishBtnEnabled = true;
                    Toast.makeText(AddCommentActivity.this, "يرجي ادخال نص" , Toast.LENGTH_SHORT).show();
                    return;
                }
                else if (comment.length()>500){
                    publishBtnEnabled = true;
                    Toast.makeText(AddCommentActivity.this, "الحد الأعلي للحروف 500 حرفا" , Toast.LENGTH_SHORT).show();
                    return;
                }
                // The loading dialog is shown before the network chain starts, and every later
                // exit path dismisses it.
                showUploadingDialog();
                loadLastCommentTime(comment);

            }
        });
        commentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // The counter shows the raw length, including surrounding spaces. It can therefore
                // read above 500 while the trimmed comment still passes the check on click.
                counterText.setText(charSequence.length()+"/500");
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

    }

    /**
     * First step of the publish chain, a cooldown check. Edits skip it and go straight to the ban
     * check.
     */
    private void loadLastCommentTime(String comment) {
        if (commentDocRef != null)
            checkUserNotBanned(comment);
        else
            FirebaseFirestore.getInstance().collectionGroup("comments").whereEqualTo("user_id", userId).orderBy("date", Query.Direction.DESCENDING).limit(1).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                @Override
                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                    if (task.isSuccessful()) {
                        if (task.getResult().size() == 1)
                            try {
                                // If that newest comment has no date, requireNonNull throws. The
                                // catch below then lets publishing continue instead of blocking
                                // it.
                                @NonNull Timestamp timestamp = Objects.requireNonNull(task.getResult().getDocuments().get(0).getTimestamp("date"));
                                long time = timestamp.toDate().getTime();
                                // The comment is refused only when StaticMethods.getTimeAgo
                                // returns this exact label for the newest comment's time. Any
                                // other label continues to the ban check.
                                if (StaticMethods.getTimeAgo(time).equals("منذ لحظات")) {
                                    dismissDialog();
                                    Toast.makeText(AddCommentActivity.this, "انتظر قليلا حتي يمكنك التعليق مرة اخري", Toast.LENGTH_SHORT).show();
                                } else
                                    checkUserNotBanned(comment);
                            } catch (Exception e) {
                                checkUserNotBanned(comment);
                            }
                        else
                            checkUserNotBanned(comment);
                    }
                    else
                        showError();
                }
            });
    }
    /**
     * Reads the user document to decide whether this user may comment. It then routes edits to
     * updateComment and new comments to checkUserCommentsCount.
     */
    private void checkUserNotBanned(String comment) {
        FirebaseFirestore.getInstance().collection("users").document(userId).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    if (task.getResult() != null) {
                        // Boolean.TRUE.equals treats a missing or null banned field as not banned.
                        if (Boolean.TRUE.equals(task.getResult().getBoolean("banned"))) {
                            dismissDialog();
                            Toast.makeText(AddCommentActivity.this, "تم حظرك من التعليق!", Toast.LENGTH_SHORT).show();
                        }
                        else {
                            Timestamp createdAt = task.getResult().getTimestamp("registration_date");
                            // Accounts with no registration_date skip the age rule entirely.
                            if (createdAt != null) {
                                long diffInMillis = System.currentTimeMillis() - createdAt.toDate().getTime();
                                // The value is 604,800,000 ms, which fits in an int. For example,
                                // an account registered 3 days ago gives a difference of about
                                // 259,200,000 ms, which is below this limit, so the comment is
                                // refused.
                                long sevenDaysInMillis = 7 * 24 * 60 * 60 * 1000; // 7 days in milliseconds
                                if (diffInMillis < sevenDaysInMillis) {
                                    dismissDialog();
                                    Toast.makeText(AddCommentActivity.this, "يجب أن يمر على إنشاء حسابك 7 أيام قبل أن تتمكن من كتابة التعليقات.", Toast.LENGTH_LONG).show();
                                    return;
                                }
                            }
                            if (commentDocRef != null)
                                updateComment(comment);
                            else
                                checkUserCommentsCount(comment);
                        }
                    }

                }
                else
                    showError();
            }
        });
    }
    /**
     * The single exit point for every stopped or failed step. It closes the loading dialog only if
     * it is showing, and always re-enables publishing.
     */
    private void dismissDialog (){
        if (uploadDialog != null && uploadDialog.isShowing())
            uploadDialog.dismiss();
        publishBtnEnabled = true;
    }
    /**
     * Counts, on the server, the user's comments in the target collection only, not across all
     * topics. New comments need this check; edits never reach it.
     */
    private void checkUserCommentsCount(String comment) {
        AggregateQuery countQuery = FirebaseFirestore.getInstance().collection(commentsColRef).whereEqualTo("user_id", userId).count();
        countQuery.get(AggregateSource.SERVER).addOnCompleteListener(new OnCompleteListener<AggregateQuerySnapshot>() {
            @Override public void onComplete(@NonNull Task<AggregateQuerySnapshot> task) {
                if (task.isSuccessful()) {
                    AggregateQuerySnapshot snapshot = task.getResult();
                    // The limit comes from shared preferences under comments_limit rather than
                    // from the server.
                    int commentsLimit = SharedPrefHelper.getIntData(AddCommentActivity.this, "comments_limit");
                    // For example, with a limit of 20 and 20 existing comments, 20 >= 20 blocks
                    // the new one, while 19 lets it through.
                    if (snapshot.getCount() >= commentsLimit){
                        dismissDialog();
                        Toast.makeText(AddCommentActivity.this, "لقد وصلت للحد الأقصي لعدد التعليقات!", Toast.LENGTH_SHORT).show();
                    }
                    else {
                        publishComment(comment);
                    }
                } else {
                   showError();
                }
            }
        });
    }
    /**
     * Failure messages are chosen by connectivity at the moment of failure: a no-connection
     * message when offline, a generic publish error otherwise.
     */
    private void showError (){
        dismissDialog();
        if (!StaticMethods.checkConnection(this))
            Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(this, "خطأ في النشر", Toast.LENGTH_SHORT).show();
    }
    /**
     * Only the text and the spoiler flag are overwritten. spoiler is always written here, so an
     * edit can clear a flag that was set earlier.
     */
    private void updateComment(String comment) {
        Map<String,Object> map = new HashMap<>();
        map.put("comment", comment);
        map.put("spoiler", spoilerCheckBox.isChecked());
        FirebaseFirestore.getInstance().document(commentDocRef).update(map).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (!task.isSuccessful()) {
                    showError();
                    return;
                }
                dismissDialog();
                WitcherDialog witcherDialog = new WitcherDialog();
                // The confirmation dialog cannot be dismissed by cancel; only confirming it
                // finishes the screen.
                witcherDialog.openConfirmDialog(AddCommentActivity.this,"تم التعديل", "تم تعديل التعليق الخاص بك وجاري مراجعته.", "موافق", false,false).show();
                witcherDialog.setOnClickListener(new WitcherDialog.onClickListener() {
                    @Override
                    public void onConfirmClicked() {
                        Intent intent = new Intent(AddCommentActivity.this, CommentsActivity.class);
                        // RESULT_OK tells the calling comments screen that something changed. The
                        // Intent carries no extras.
                        setResult(Activity.RESULT_OK, intent);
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
     * The dialog is not cancelable, so the user cannot back out while a check chain is pending. A
     * new dialog is created on every publish.
     */
    private void showUploadingDialog (){
        uploadDialog = new Dialog(this);
        uploadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        uploadDialog.setContentView(R.layout.loading_dialog);
        uploadDialog.setCancelable(false);
        uploadDialog.show();
    }

    private void publishComment(String comment) {
        Map<String, Object> map = new HashMap<>();
        map.put("comment", comment);
        map.put("likes", 0);
        map.put("replies", 0);
        map.put("user_id", userId);
        if (animeId  != null)
        map.put("anime_id",animeId);
        // Episode and character fields are written only in pairs, when both their id and name are
        // present.
        if (episodeName != null && episodeId != null) {
            map.put("episode_id", episodeId);
            map.put("episode_name", episodeName);
        }
        if (characterId != null&& characterName != null) {
            map.put("character_id", characterId);
            map.put("character_name", characterName);
        }
        if (newId != null)
            map.put("new_id", newId);
        // spoiler is written only when checked. Unspoiled new comments have no spoiler field at
        // all, unlike edits.
        if (spoilerCheckBox.isChecked())
            map.put("spoiler", true);
        FirebaseFirestore.getInstance().collection(commentsColRef).add(map).addOnCompleteListener(new OnCompleteListener<DocumentReference>() {
            @Override
            public void onComplete(@NonNull Task<DocumentReference> task) {
                if (task.isSuccessful()) {
                    dismissDialog();
                    WitcherDialog witcherDialog = new WitcherDialog();
                    witcherDialog.openConfirmDialog(AddCommentActivity.this,"تم النشر", "تم نشر التعليق الخاص بك وجاري مراجعته.", "موافق", false,false).show();
                    witcherDialog.setOnClickListener(new WitcherDialog.onClickListener() {
                        @Override
                        public void onConfirmClicked() {
                            Intent intent = new Intent(AddCommentActivity.this, CommentsActivity.class);
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }

                        @Override
                        public void onCancelClicked() {

                        }
                    });
                } else {
                    // On a failed add this path shows a fixed error message without the
                    // connectivity check that showError makes.
                    dismissDialog();
                    Toast.makeText(AddCommentActivity.this, "خطأ في النشر", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    /**
     * The title follows the same comment_text test as onCreate, so the toolbar and the button text
     * agree on edit mode. The navigation button closes the screen without setting a result.
     */
    private void initToolbar() {
        MaterialToolbar toolbar = findViewById(R.id.material_toolbar);
        if (getIntent().getStringExtra("comment_text") != null)
            toolbar.setTitle("تعديل التعليق");
        else toolbar.setTitle("اضافة تعليق");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AddCommentActivity.this.finish();
            }
        });

    }
}
