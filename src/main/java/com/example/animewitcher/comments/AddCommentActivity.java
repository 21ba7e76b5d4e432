/*
 * Lets a signed-in user write a new comment or edit an existing one, then saves it to Firestore.
 * onCreate reads the launch extras to pick the comment target (episode, anime or character) and
 * the mode (add or edit). The publish button checks the login state and the trimmed text before
 * showing a blocking dialog. It then calls publishComment, which adds a new document under
 * commentsColRef, or updateComment, which overwrites the text of commentDocRef. Either callback
 * closes the dialog, and on success it returns RESULT_OK and finishes.
 */
package com.example.animewitcher.comments;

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
import com.example.animewitcher.activites.CommentsActivity;
import com.example.animewitcher.utils.SharedPrefHelper;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;
import java.util.Map;

public class AddCommentActivity extends AppCompatActivity {
    private EditText commentEditText;
    private Button publishBtn;
    private TextView counterText;
    private Dialog uploadDialog;
    /**
     * Filled from the launch extras; a target's ids stay null when that target was not given, and
     * publishComment relies on those nulls to leave its fields out.
     */
    private String animeId, animeName, episodeName, episodeId, characterId, characterName, userId, commentsColRef, commentDocRef;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_comment);
        // Runs before the extras are read here, but decides its title by the same comment_text
        // test, so title and button label agree.
        initToolbar();
        commentEditText = findViewById(R.id.comment_edit_text);
        publishBtn = findViewById(R.id.publish_comment_btn);
        counterText = findViewById(R.id.text_counter);
        // Every target needs commentsColRef; the branches are checked in order, so episode extras
        // win over anime, and anime over character.
        if (getIntent().getStringExtra("commentsColRef") != null) {
            commentsColRef = getIntent().getStringExtra("commentsColRef");
            if (getIntent().getStringExtra("episode_id") != null) {
                animeId = getIntent().getStringExtra("animeId");
                animeName = getIntent().getStringExtra("anime_name");
                episodeId = getIntent().getStringExtra("episode_id");
                episodeName = getIntent().getStringExtra("episode_name");
                commentEditText.setHint("أضف تعليقك عن "+episodeName+" من أنمي "+animeName);
            } else if (getIntent().getStringExtra("animeId")!= null){
                animeId = getIntent().getStringExtra("animeId");
                animeName = getIntent().getStringExtra("anime_name");
                commentEditText.setHint("أضف تعليقك عن أنمي "+ animeName);
            } else if (getIntent().getStringExtra("characterId") != null) {
                characterId = getIntent().getStringExtra("characterId");
                characterName = getIntent().getStringExtra("characterName");
                commentEditText.setHint("أضف تعليقك عن شخصية "+characterName);
            }
        }
        // Edit mode; when commentDocRef is also present, the click handler sends the text to
        // updateComment instead of publishComment.
        if (getIntent().getStringExtra("comment_text") != null) {
            commentEditText.setText(getIntent().getStringExtra("comment_text"));
            commentDocRef = getIntent().getStringExtra("commentDocRef");
            publishBtn.setText("تعديل");
        }
        publishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read on each click, not in onCreate, so logging in while this screen is open
                // still counts.
                userId = SharedPrefHelper.getStringData(AddCommentActivity.this, SharedPrefHelper.user_doc_id);
                if (userId != null && !userId.equals("")) {
                    // Checks run on the trimmed text, e.g. "  hi  " is saved as "hi", and spaces
                    // alone count as empty.
                    String comment = commentEditText.getText().toString().trim();
                    if (comment.equals("")) {
                        Toast.makeText(AddCommentActivity.this, "يرجي ادخال نص", Toast.LENGTH_SHORT).show();
                    }
                    else if (comment.length() > 500) {
                        Toast.makeText(AddCommentActivity.this, "الحد الأعلي للحروف 500 حرفا", Toast.LENGTH_SHORT).show();
                    } else {
                        // The dialog must exist before either write starts, because both
                        // completion callbacks dismiss it.
                        showUploadingDialog();
                        if (commentDocRef != null) {
                            updateComment(comment);
                        } else {
                            publishComment(comment);
                        }
                    }
                } else {
                    Toast.makeText(AddCommentActivity.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                }

            }
        });
        commentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Counts the raw text, spaces included, so "  ab" shows 4/500 while the length
                // checked on publish is 2.
                counterText.setText(s.length()+"/500");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    private void updateComment(String comment) {
        // Holds only the comment key, so the document's date, likes, replies and target fields
        // stay unchanged.
        Map<String, Object> editsMap = new HashMap<>();
        editsMap.put("comment", comment);
        FirebaseFirestore.getInstance().document(commentDocRef).update(editsMap).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // Runs whether the write succeeded or failed; only a successful write returns
                // RESULT_OK to the caller.
                uploadDialog.dismiss();
                if (!task.isSuccessful()) {
                    Toast.makeText(AddCommentActivity.this, "حدث خطأ، حاول مرة أخرى", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The Intent carries no extras; the caller only learns that the change succeeded.
                Intent intent = new Intent(AddCommentActivity.this, CommentsActivity.class);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    private void showUploadingDialog() {
        uploadDialog = new Dialog(this);
        uploadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        uploadDialog.setContentView(R.layout.loading_dialog);
        // Back presses and outside taps cannot close it, so the dialog stays until a write
        // callback dismisses it.
        uploadDialog.setCancelable(false);
        uploadDialog.show();
    }

    private void publishComment(String comment) {
        Map<String, Object> commentMap = new HashMap<>();
        commentMap.put("comment", comment);
        // The server fills in the timestamp, so the saved date does not depend on the device
        // clock.
        commentMap.put("date", FieldValue.serverTimestamp());
        commentMap.put("likes", 0);
        commentMap.put("replies", 0);
        commentMap.put("user_id", userId);
        // An episode launch also sets animeId, so an episode comment stores anime_id plus both
        // episode fields; an anime-only launch stores just anime_id.
        if (animeId != null) {
            commentMap.put("anime_id", animeId);
        }
        if (episodeName != null && episodeId != null) {
            commentMap.put("episode_id", episodeId);
            commentMap.put("episode_name", episodeName);
        }
        // Both values must be present, so a character id without a name is not stored.
        if (characterId != null && characterName != null) {
            commentMap.put("character_id", characterId);
            commentMap.put("character_name", characterName);
        }
        FirebaseFirestore.getInstance().collection(commentsColRef).add(commentMap).addOnCompleteListener(new OnCompleteListener<DocumentReference>() {
            @Override
            public void onComplete(@NonNull Task<DocumentReference> task) {
                // On failure the screen stays open with the text kept, so the user can press
                // publish again.
                uploadDialog.dismiss();
                if (!task.isSuccessful()) {
                    Toast.makeText(AddCommentActivity.this, "حدث خطأ، حاول مرة أخرى", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(AddCommentActivity.this, CommentsActivity.class);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }


    private void initToolbar() {
        MaterialToolbar toolbar = findViewById(R.id.material_toolbar);
        if (getIntent().getStringExtra("comment_text") != null) {
            toolbar.setTitle("تعديل التعليق");
        } else {
            toolbar.setTitle("اضافة تعليق");
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes without setResult, so the caller receives RESULT_CANCELED.
                finish();
            }
        });
    }
}
