/*
 * Lets a signed-in user write a comment about a news item, episode, anime or character, or edit an
 * existing one, and saves it to Firestore. Intent extras pick the target collection, the hint text
 * and the edit mode once in onCreate. A publish tap then runs a chain of asynchronous checks:
 * loadLastCommentTime, then checkUserNotBanned, then either checkUserCommentsCount and
 * publishComment for a new comment, or updateComment for an edit. Every path in the chain that
 * ends the flow calls dismissDialog or showError, which closes the loading dialog and unlocks the
 * button; on success the activity returns RESULT_OK.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.example.animewitcher.R;
import com.example.animewitcher.utils.SharedPrefHelper;
import com.example.animewitcher.utils.StaticMethods;
import com.example.animewitcher.utils.WitcherDialog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.MaterialToolbar;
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

/**
 * The target fields stay null unless the matching extras were supplied, and publishComment writes
 * only the non-null ones into the new document.
 */
public class AddCommentActivity extends AppCompatActivity {

    private String commentsColRef, animeId, animeName, episodeId, episodeName, characterId, characterName, newId;
    private String commentDocRef; // to know if this is editing or publishing of comment
    private EditText commentEditText;
    private Button publishBtn;
    private Dialog uploadDialog;
    /**
     * Read from SharedPrefHelper on each publish tap, not in onCreate; it is also the document id
     * used for the ban check.
     */
    private String userId;
    /**
     * Blocks repeat taps while the asynchronous chain runs; every early exit and dismissDialog set
     * it back to true.
     */
    private boolean publishBtnEnabled = true;
    private TextView counterText;
    private CheckBox spoilerCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_comment);

        initToolbar();

        commentEditText = findViewById(R.id.comment_edit_text);
        publishBtn = findViewById(R.id.publish_comment_btn);
        counterText = findViewById(R.id.text_counter);
        spoilerCheckBox = findViewById(R.id.spoiler_check_box);

        // Target extras are read only when a collection path is supplied, and the branches are
        // checked in order: news, then episode, then anime, then character. An intent carrying
        // both newId and animeId is treated as news but still keeps animeId.
        if (getIntent().getStringExtra("commentsColRef") != null) {
            commentsColRef = getIntent().getStringExtra("commentsColRef");
            if (getIntent().getStringExtra("newId") != null) {
                newId = getIntent().getStringExtra("newId");
                if (getIntent().getStringExtra("animeId") != null)
                    animeId = getIntent().getStringExtra("animeId");
                commentEditText.setHint("أضف تعليقك عن الخبر");
            }else if (getIntent().getStringExtra("episode_id") != null){
                animeId = getIntent().getStringExtra("animeId");
                animeName = getIntent().getStringExtra("anime_name");
                episodeId = getIntent().getStringExtra("episode_id");
                episodeName = getIntent().getStringExtra("episode_name");
                commentEditText.setHint("أضف تعليقك عن " + episodeName + " من أنمي " + animeName);
            }else if (getIntent().getStringExtra("animeId") != null) {
                animeId = getIntent().getStringExtra("animeId");
                animeName = getIntent().getStringExtra("anime_name");
                commentEditText.setHint("أضف تعليقك عن أنمي " + animeName);
            }else if (getIntent().getStringExtra("characterId") != null) {
                characterId = getIntent().getStringExtra("characterId");
                characterName = getIntent().getStringExtra("characterName");
                commentEditText.setHint("أضف تعليقك عن شخصية " + characterName);
            }
        }

        // Edit mode is keyed on comment_text alone; commentDocRef taken here later sends the flow
        // to updateComment instead of a new add.
        if (getIntent().getStringExtra("comment_text") != null) { // editing comment
            commentEditText.setText(getIntent().getStringExtra("comment_text"));
            commentDocRef = getIntent().getStringExtra("commentDocRef");
            spoilerCheckBox.setChecked(getIntent().getBooleanExtra("spoiler", false));
            publishBtn.setText("تعديل");
        }

        publishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is cleared before any check so a second tap during the Firestore round
                // trips is ignored.
                if (!publishBtnEnabled) return;
                publishBtnEnabled = false;
                userId = SharedPrefHelper.getStringData(AddCommentActivity.this, SharedPrefHelper.user_doc_id);
                if (userId == null || userId.equals("")){
                    Toast.makeText(AddCommentActivity.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                    publishBtnEnabled = true;
                    return;
                }
                // Validation runs on the trimmed text, so a comment of only spaces counts as
                // empty.
                String commentText = commentEditText.getText().toString().trim();
                if (commentText.equals("")) {
                    Toast.makeText(AddCommentActivity.this, "يرجي ادخال نص", Toast.LENGTH_SHORT).show();
                    publishBtnEnabled = true;
                    return;
                }
                // The limit applies after trimming: 502 characters with one leading and one
                // trailing space trims to 500 and passes.
                if (commentText.length() > 500){
                    Toast.makeText(AddCommentActivity.this, "الحد الأعلي للحروف 500 حرفا", Toast.LENGTH_SHORT).show();
                    publishBtnEnabled = true;
                    return;
                }
                // The loading dialog is not cancelable, so it stays until dismissDialog runs at
                // the end of the chain.
                showUploadingDialog();
                loadLastCommentTime(commentText);
            }
        });

        commentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the raw length including surrounding spaces, so it can read above 500 for
                // text that still passes the trimmed check.
                counterText.setText(s.length() + "/500");
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * The title follows the same comment_text test that onCreate uses to enter edit mode.
     */
    private void initToolbar() {
        MaterialToolbar toolbar = findViewById(R.id.material_toolbar);
        if (getIntent().getStringExtra("comment_text") != null)
            toolbar.setTitle("تعديل التعليق");
        else
            toolbar.setTitle("اضافة تعليق");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void loadLastCommentTime(String comment) {
        /** code below gets the time of the user's last comment,
         * if it was moments ago show a toast message, else
         * check whether the user is banned
         */
        if (commentDocRef != null){
            // Edits skip the recent-comment check and go straight to the ban check.
            checkUserNotBanned(comment);
            return;
        }
        // Searches every collection named comments, not only commentsColRef, for this user's
        // single newest comment by date.
        FirebaseFirestore.getInstance().collectionGroup("comments")
                .whereEqualTo("user_id", userId)
                .orderBy("date", Query.Direction.DESCENDING)
                .limit(1)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            // With no earlier comment the result is empty and the user goes
                            // straight to the ban check.
                            if (task.getResult().size() == 1) {
                                try {
                                    // The newest comment's timestamp is turned into a
                                    // relative-time phrase; a missing date field throws from
                                    // requireNonNull and falls into the catch below.
                                    String lastCommentTime = StaticMethods.getTimeAgo(
                                            Objects.requireNonNull(task.getResult().getDocuments().get(0).getTimestamp("date"))
                                                    .toDate().getTime());
                                    if (lastCommentTime.equals("منذ لحظات")) {
                                        dismissDialog();
                                        Toast.makeText(AddCommentActivity.this, "انتظر قليلا حتي يمكنك التعليق مرة اخري", Toast.LENGTH_SHORT).show();
                                    }else {
                                        checkUserNotBanned(comment);
                                    }
                                } catch (Exception e) {
                                    // A failure while reading or formatting the date does not
                                    // block posting; the flow continues to the ban check.
                                    checkUserNotBanned(comment);
                                }
                            }else {
                                // Reached when the user has no earlier comment, so there is no
                                // wait to apply.
                                checkUserNotBanned(comment);
                            }
                        }else {
                            // Only a failed query stops the flow here; an empty result does not.
                            showError();
                        }
                    }
                });
    }

    /**
     * Reads the user's document by userId; a banned user is stopped, otherwise edits go to
     * updateComment and new comments to the per-collection count check.
     */
    private void checkUserNotBanned(String comment) {
        FirebaseFirestore.getInstance().collection("users")
                .document(userId)
                .get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()){
                            if (task.getResult() != null) {
                                // Comparing against Boolean.TRUE treats a missing or null banned
                                // field as not banned.
                                if (Boolean.TRUE.equals(task.getResult().getBoolean("banned"))) {
                                    dismissDialog();
                                    Toast.makeText(AddCommentActivity.this, "تم حظرك من التعليق!", Toast.LENGTH_SHORT).show();
                                }else {
                                    if (commentDocRef != null){
                                        updateComment(comment);
                                    }else {
                                        checkUserCommentsCount(comment);
                                    }
                                }
                            }
                        }else {
                            showError();
                        }
                    }
                });
    }

    /**
     * Stops a new comment once the user's comments in this one collection reach the limit held in
     * shared preferences.
     */
    private void checkUserCommentsCount(String mCommentText) {
        // The count runs as a server aggregation, so the documents themselves are not downloaded.
        FirebaseFirestore.getInstance().collection(commentsColRef)
                .whereEqualTo("user_id", userId)
                .count()
                .get(AggregateSource.SERVER)
                .addOnCompleteListener(new OnCompleteListener<AggregateQuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<AggregateQuerySnapshot> countTask) {
                        if (countTask.isSuccessful()) {
                            AggregateQuerySnapshot snapshot = countTask.getResult();
                            int commentsLimit = SharedPrefHelper.getIntData(AddCommentActivity.this, "comments_limit");
                            // The test is greater-or-equal: with a limit of 5 and 5 existing
                            // comments the new one is refused, while 4 lets it through.
                            if (snapshot.getCount() >= commentsLimit) {
                                dismissDialog();
                                Toast.makeText(AddCommentActivity.this, "لقد وصلت للحد الأقصي لعدد التعليقات!", Toast.LENGTH_SHORT).show();
                            } else { // under the limit, so submit comment
                                publishComment(mCommentText);
                            }
                        }else {
                            showError();
                        }
                    }
                });
    }

    private void publishComment(String comment) {
        Map<String, Object> commentMap = new HashMap<>();
        commentMap.put("comment", comment);
        commentMap.put("likes", 0);
        commentMap.put("replies", 0);
        commentMap.put("user_id", userId);
        Map<String, String> userMap = new HashMap<>();
        // The name key is left out when no name is stored, while pic is always written, as null
        // when no picture is stored.
        if (SharedPrefHelper.getStringData(this, "user_name") != null)
            userMap.put("name", SharedPrefHelper.getStringData(this, "user_name"));
        if (SharedPrefHelper.getStringData(this, "pic_uri") != null)
            userMap.put("pic", SharedPrefHelper.getStringData(this, "pic_uri"));
        else
            userMap.put("pic", null);
        commentMap.put("user", userMap);
        if (animeId != null)
            commentMap.put("anime_id", animeId);
        // Episode and character fields are written only as full id-and-name pairs; either half
        // missing drops both.
        if (episodeName != null && episodeId != null) {
            commentMap.put("episode_id", episodeId);
            commentMap.put("episode_name", episodeName);
        }
        if (characterId != null && characterName != null) {
            commentMap.put("character_id", characterId);
            commentMap.put("character_name", characterName);
        }
        if (newId != null)
            commentMap.put("new_id", newId);
        // Only true is written; an unchecked box leaves the spoiler field out of the document.
        if (spoilerCheckBox.isChecked())
            commentMap.put("spoiler", true);

        // add creates the document with a Firestore-generated id inside commentsColRef.
        FirebaseFirestore.getInstance().collection(commentsColRef)
                .add(commentMap)
                .addOnCompleteListener(new OnCompleteListener<DocumentReference>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentReference> task) {
                        if (!task.isSuccessful()) {
                            showError();
                            return;
                        }
                        // The loading dialog closes before the confirm dialog opens; the activity
                        // stays open until the user confirms.
                        dismissDialog();
                        WitcherDialog dialog = new WitcherDialog();
                        dialog.openConfirmDialog(AddCommentActivity.this,
                                "تم النشر",
                                "تم نشر التعليق الخاص بك وجاري مراجعته.",
                                "موافق", false, false).show();
                        // The listener is attached after show(); confirming returns RESULT_OK so
                        // the caller knows a comment was posted.
                        dialog.setOnClickListener(new WitcherDialog.onClickListener() {
                            @Override
                            public void onConfirmClicked() {
                                Intent intent = new Intent(AddCommentActivity.this, CommentsActivity.class);
                                setResult(RESULT_OK, intent);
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
     * Changes only the text and spoiler fields of the document at commentDocRef, keeping likes,
     * replies and user data as they are.
     */
    private void updateComment(String comment) {
        Map<String, Object> commentMap = new HashMap<>();
        commentMap.put("comment", comment);
        // Unlike publishing, the flag is written whether checked or not, so unchecking during an
        // edit clears an earlier spoiler mark.
        commentMap.put("spoiler", spoilerCheckBox.isChecked());
        // commentDocRef is a full document path passed in by the caller.
        FirebaseFirestore.getInstance().document(commentDocRef)
                .update(commentMap)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (!task.isSuccessful()) {
                            showError();
                            return;
                        }
                        dismissDialog();
                        WitcherDialog dialog = new WitcherDialog();
                        dialog.openConfirmDialog(AddCommentActivity.this,
                                "تم التعديل",
                                "تم تعديل التعليق الخاص بك وجاري مراجعته.",
                                "موافق", false, false).show();
                        dialog.setOnClickListener(new WitcherDialog.onClickListener() {
                            @Override
                            public void onConfirmClicked() {
                                Intent intent = new Intent(AddCommentActivity.this, CommentsActivity.class);
                                setResult(RESULT_OK, intent);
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
     * The null and isShowing checks let this run safely before the dialog was ever created or
     * after it is already closed.
     */
    private void dismissDialog() {
        if (uploadDialog != null && uploadDialog.isShowing())
            uploadDialog.dismiss();
        // Re-enabling here lets the user retry after any refusal or error in the chain.
        publishBtnEnabled = true;
    }

    /**
     * Shared failure handler for every Firestore step: it closes the dialog, then picks the
     * message by whether a connection is present.
     */
    private void showError() {
        dismissDialog();
        if (!StaticMethods.checkConnection(this))
            Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(this, "خطأ في النشر", Toast.LENGTH_SHORT).show();
    }

    /**
     * A new Dialog is made on each publish; earlier ones were dismissed by dismissDialog before
     * the button could be tapped again.
     */
    private void showUploadingDialog() {
        uploadDialog = new Dialog(this);
        uploadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        uploadDialog.setContentView(R.layout.loading_dialog);
        // Non-cancelable so back presses cannot close it while a write is in flight.
        uploadDialog.setCancelable(false);
        uploadDialog.show();
    }
}
