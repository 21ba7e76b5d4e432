/*
 * Screen for writing a new comment or editing an existing one. The target (news item, episode,
 * anime or character) and the Firestore collection path come from the launching intent. A publish
 * tap validates the text locally, shows a blocking progress dialog, then chains asynchronous
 * checks: the user's newest comment for rate limiting, the user document for a ban, and for new
 * comments a per-collection count limit, before adding or updating. Every path that ends the chain
 * goes through dismissDialog, which restores the shared publishBtnEnabled flag.
 */
package com.dravinor.witcher.activites.social;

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
import com.dravinor.witcher.activites.social.comments.CommentsActivity;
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

    private EditText commentEditText;
    private Button publishBtn;
    /**
     * Collection path supplied by the caller. New comments are added to it, and the per-user limit
     * is counted over it.
     */
    private String commentsColRef;
    /**
     * Full document path of the comment being edited. A non-null value means edit mode and changes
     * which checks run.
     */
    private String commentDocRef;
    private String newId;
    private String userId;
    private String animeId;
    private String characterId;
    private String characterName;
    private String episodeId;
    private String episodeName;
    private String animeName;
    private TextView counterText;
    private Dialog uploadDialog;
    /**
     * Cleared when a publish starts and set back by every early exit and by dismissDialog, so taps
     * during a running request are ignored.
     */
    private boolean publishBtnEnabled = true;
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

        // A target is chosen only when a collection path is supplied, and the branches are tested
        // in priority order: newId, then episode_id, then animeId, then characterId. For example,
        // an intent carrying both episode_id and animeId becomes an episode comment, while animeId
        // alone gives an anime comment.
        if (getIntent().getStringExtra("commentsColRef") != null) {
            commentsColRef = getIntent().getStringExtra("commentsColRef");
            if (getIntent().getStringExtra("newId") != null) {
                newId = getIntent().getStringExtra("newId");
                // A news comment may also carry an anime id, which publishComment then stores
                // alongside new_id.
                if (getIntent().getStringExtra("animeId") != null) {
                    animeId = getIntent().getStringExtra("animeId");
                }
                commentEditText.setHint("أضف تعليقك عن الخبر");
            } else if (getIntent().getStringExtra("episode_id") != null) {
                animeId = getIntent().getStringExtra("animeId");
                animeName = getIntent().getStringExtra("anime_name");
                episodeId = getIntent().getStringExtra("episode_id");
                episodeName = getIntent().getStringExtra("episode_name");
                commentEditText.setHint("أضف تعليقك عن " + episodeName + " من أنمي " + animeName);
            } else if (getIntent().getStringExtra("animeId") != null) {
                animeId = getIntent().getStringExtra("animeId");
                animeName = getIntent().getStringExtra("anime_name");
                commentEditText.setHint("أضف تعليقك عن أنمي " + animeName);
            } else if (getIntent().getStringExtra("characterId") != null) {
                characterId = getIntent().getStringExtra("characterId");
                characterName = getIntent().getStringExtra("characterName");
                commentEditText.setHint("أضف تعليقك عن شخصية " + characterName);
            }
        }

        // A prefilled comment_text switches to edit mode independently of the target branches. The
        // document path and spoiler flag come from the same intent, and spoiler defaults to false.
        if (getIntent().getStringExtra("comment_text") != null) {
            commentEditText.setText(getIntent().getStringExtra("comment_text"));
            commentDocRef = getIntent().getStringExtra("commentDocRef");
            spoilerCheckBox.setChecked(getIntent().getBooleanExtra("spoiler", false));
            publishBtn.setText("تعديل");
        }


        publishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Prevent a second submission while one is in progress
                if (!publishBtnEnabled) return;

                publishBtnEnabled = false;
                // The user id is reread from preferences on every tap, so a login or logout while
                // the screen is open takes effect on the next attempt. A null or empty id blocks
                // publishing.
                userId = SharedPrefHelper.getStringData(AddCommentActivity.this, SharedPrefHelper.user_doc_id);
                if (userId != null && !userId.equals("")) {
                    String commentContent = commentEditText.getText().toString().trim();

                    if (!commentContent.equals("")) {
                        // The 500 limit applies to the trimmed text. For example, 500 characters
                        // wrapped in two spaces pass, although the counter shows 502.
                        if (commentContent.length() > 500) {
                            Toast.makeText(AddCommentActivity.this, "الحد الأعلي للحروف 500 حرفا", Toast.LENGTH_SHORT).show();
                            publishBtnEnabled = true;
                            return;
                        }
                        // The progress dialog appears before the first network call and stays up
                        // until dismissDialog runs at the end of the chain.
                        showUploadingDialog();
                        loadLastCommentTime(commentContent);

                    } else {
                        Toast.makeText(AddCommentActivity.this, "يرجي ادخال نص", Toast.LENGTH_SHORT).show();
                        publishBtnEnabled = true;
                    }
                } else {
                    Toast.makeText(AddCommentActivity.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                    publishBtnEnabled = true;
                }
            }
        });

        commentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the raw length of the field, whitespace included, against the limit
                // enforced on publish.
                counterText.setText(s.length() + "/500");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    private void loadLastCommentTime(String comment) {
        // Edits skip the rate check and go straight to the ban check.
        if (commentDocRef != null) {
            checkUserNotBanned(comment);
        } else {
            // Searches every collection named comments, under any parent, for this user's single
            // most recent comment by date.
            FirebaseFirestore
                    .getInstance()
                    .collectionGroup("comments")
                    .whereEqualTo("user_id", userId)
                    .orderBy("date", Query.Direction.DESCENDING)
                    .limit(1)
                    .get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                @Override
                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                    if (task.isSuccessful()) {
                        if (task.getResult().size() == 1) {
                            try {
                                // If the newest comment has no date, requireNonNull throws. The
                                // empty catch swallows the exception, and the flow continues as if
                                // no recent comment existed.
                                Timestamp commentTimeStamp = Objects.requireNonNull(task.getResult().getDocuments().get(0).getTimestamp("date"));
                                long commentTimeInMillis = commentTimeStamp.toDate().getTime();
                                // Publishing is refused only when StaticMethods.getTimeAgo labels
                                // that time with exactly this string.
                                if (StaticMethods.getTimeAgo(commentTimeInMillis).equals("منذ لحظات")) {
                                    dismissDialog();
                                    Toast.makeText(AddCommentActivity.this, "انتظر قليلا حتي يمكنك التعليق مرة اخري", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            } catch (Exception exc) {

                            }
                        }

                        // Reached when the user has no earlier comment, the latest one is older
                        // than the refused label, or its date could not be read.
                        checkUserNotBanned(comment);

                    } else {
                        showError();
                    }
                }
            });
        }
    }

    private void checkUserNotBanned(String comment) {
        FirebaseFirestore
                .getInstance()
                .collection("users")
                .document(userId)
                .get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    if (task.getResult() != null) {
                        // Boolean.TRUE.equals treats a missing or null banned field as not banned.
                        if (Boolean.TRUE.equals(task.getResult().getBoolean("banned"))) {
                            dismissDialog();
                            Toast.makeText(AddCommentActivity.this, "تم حظرك من التعليق!", Toast.LENGTH_SHORT).show();
                        } else {
                            // After the same ban check, edit mode goes on to the update and a new
                            // comment goes on to the count limit.
                            if (commentDocRef != null) {
                                updateComment(comment);
                            } else {
                                checkUserCommentsCount(comment);
                            }
                        }
                    }
                } else {
                    showError();
                }
            }
        });
    }

    /**
     * Shared exit point for every branch of the publish chain. It hides the progress dialog if it
     * is showing and re-enables publishing.
     */
    private void dismissDialog() {
        if (uploadDialog != null && uploadDialog.isShowing())
            uploadDialog.dismiss();
        publishBtnEnabled = true;
    }

    private void checkUserCommentsCount(String comment) {
        // Counts how many documents this user already has in the target collection.
        // AggregateSource.SERVER makes the count come from the backend rather than the local
        // cache.
        AggregateQuery countQuery = FirebaseFirestore.getInstance()
                .collection(commentsColRef)
                .whereEqualTo("user_id", userId)
                .count();
        countQuery.get(AggregateSource.SERVER).addOnCompleteListener(new OnCompleteListener<AggregateQuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<AggregateQuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            AggregateQuerySnapshot snapshot = task.getResult();
                            // The limit is read from preferences under comments_limit. With a
                            // limit of 5, a user holding 5 comments is refused and one holding 4
                            // may post.
                            int limit = SharedPrefHelper.getIntData(AddCommentActivity.this, "comments_limit");
                            if (snapshot.getCount() >= limit) {
                                dismissDialog();
                                Toast.makeText(AddCommentActivity.this, "لقد وصلت للحد الأقصي لعدد التعليقات!", Toast.LENGTH_SHORT).show();
                            } else {
                                publishComment(comment);
                            }
                        } else {
                            showError();
                        }
                    }
                });
    }

    /**
     * The message depends on connectivity: an offline device gets the no-connection string, and
     * otherwise a generic publish error is shown.
     */
    private void showError() {
        dismissDialog();
        if (!StaticMethods.checkConnection(AddCommentActivity.this)) {
            Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "خطأ في النشر", Toast.LENGTH_SHORT).show();
        }
    }

    private void updateComment(String comment) {
        // Only the text and the spoiler flag change. Spoiler is always written, so unchecking the
        // box clears a flag set earlier.
        Map<String, Object> values = new HashMap<>();
        values.put("comment", comment);
        values.put("spoiler", spoilerCheckBox.isChecked());

        FirebaseFirestore.getInstance()
                .document(commentDocRef)
                .update(values).addOnCompleteListener(new OnCompleteListener<Void>() {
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
                                "موافق", false, false)
                        .show();
                // The listener is attached after show(). Confirming returns RESULT_OK to the
                // caller and closes the screen, while cancel leaves the screen open.
                dialog.setOnClickListener(new WitcherDialog.onClickListener() {
                    @Override
                    public void onConfirmClicked() {
                        Intent i = new Intent(AddCommentActivity.this, CommentsActivity.class);
                        setResult(RESULT_OK, i);
                        finish();
                    }
                    @Override
                    public void onCancelClicked() {

                    }
                });
            }
        });
    }

    private void showUploadingDialog() {
        // A new non-cancelable dialog is built for each attempt, so the back button cannot dismiss
        // it while requests are running.
        uploadDialog = new Dialog(this);
        uploadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        uploadDialog.setContentView(R.layout.loading_dialog);
        uploadDialog.setCancelable(false);
        uploadDialog.show();
    }

    private void publishComment(String comment) {
        Map<String, Object> values = new HashMap<>();
        values.put("comment", comment);
        // New comments start with zero likes and replies. Target fields are added only when
        // present, and episode or character fields only when both the id and the name are set.
        values.put("likes", 0);
        values.put("replies", 0);
        values.put("user_id", userId);

        if (animeId != null)
            values.put("anime_id", animeId);
        if (episodeName != null && episodeId != null) {
            values.put("episode_id", episodeId);
            values.put("episode_name", episodeName);
        }
        if (characterId != null && characterName != null) {
            values.put("character_id", characterId);
            values.put("character_name", characterName);
        }
        if (newId != null)
            values.put("new_id", newId);

        // Spoiler is written only when checked, so an unflagged new comment has no spoiler field
        // at all.
        if (spoilerCheckBox.isChecked()) {
            values.put("spoiler", true);
        }

        // add lets Firestore generate the document id inside the collection path.
        FirebaseFirestore.getInstance()
                .collection(commentsColRef)
                .add(values).addOnCompleteListener(new OnCompleteListener<DocumentReference>() {
            @Override
            public void onComplete(@NonNull Task<DocumentReference> task) {
                if (task.isSuccessful()) {
                    dismissDialog();
                    WitcherDialog dialog = new WitcherDialog();
                    dialog.openConfirmDialog(AddCommentActivity.this,
                                    "تم النشر",
                                    "تم نشر التعليق الخاص بك وجاري مراجعته.",
                                    "موافق", false, false)
                            .show();
                    dialog.setOnClickListener(new WitcherDialog.onClickListener() {
                        @Override
                        public void onConfirmClicked() {
                            Intent i = new Intent(AddCommentActivity.this, CommentsActivity.class);
                            setResult(RESULT_OK, i);
                            finish();
                        }
                        @Override
                        public void onCancelClicked() {

                        }
                    });
                } else {
                    // A failed add bypasses showError's connectivity check and always shows the
                    // generic publish error.
                    dismissDialog();
                    Toast.makeText(AddCommentActivity.this, "خطأ في النشر", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void initToolbar() {
        MaterialToolbar toolbar = findViewById(R.id.material_toolbar);
        // Tests the same comment_text extra that onCreate uses to detect edit mode, so the title
        // matches the mode even though this runs before the views are bound.
        if (getIntent().getStringExtra("comment_text") != null) {
            toolbar.setTitle("تعديل التعليق");
        } else {
            toolbar.setTitle("اضافة تعليق");
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
