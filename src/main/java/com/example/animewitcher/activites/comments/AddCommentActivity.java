/*
 * Creates a new comment or edits an existing one in Firestore, depending on which intent extras
 * the screen is started with. onCreate reads a collection path and one context (news, episode,
 * anime or character) to fill the fields and the input hint. If a comment_text extra is present,
 * it switches to edit mode with a document path. A publish tap checks the login and the text,
 * shows a blocking dialog, then calls updateComment when a document path is set and publishComment
 * otherwise. Both calls dismiss the dialog when the write completes, and on success return
 * RESULT_OK and close the screen.
 */
package com.example.animewitcher.activites.comments;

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
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;
import java.util.Map;

public class AddCommentActivity extends AppCompatActivity
{

    private EditText commentEditText ;
    private Button publishBtn;
    /**
     * Firestore collection path from the intent. publishComment adds the new document here, so a
     * new comment needs it set.
     */
    private String commentsColRef;
    private  String animeId;
    private String episodeId;
    private String animeName;
    private String episodeName;
    private String characterId;
    private String characterName;
    private String newsId;
    private Dialog uploadDialog;
    private TextView counterText;
    private CheckBox spoilerCheckBox;
    /**
     * Full Firestore document path, set only in edit mode; when it is non-null, a publish tap
     * updates this document instead of adding a new one.
     */
    private String commentDocRef;
    /**
     * Filled on each publish tap from shared preferences rather than in onCreate, so the login
     * state is checked at tap time; publishComment then stores it as user_id.
     */
    private String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_comment);

        // The toolbar title is chosen from the same comment_text extra that turns on edit mode
        // further down, so the two stay consistent.
        initToolbar();


        commentEditText = findViewById(R.id.comment_edit_text);
        publishBtn = findViewById(R.id.publish_comment_btn);
        counterText = findViewById(R.id.text_counter);
        spoilerCheckBox = findViewById(R.id.spoiler_check_box);

        // Context extras are read only when a collection path is given, and the branches are tried
        // in order (news, episode, anime, character), so the first match wins. For example, an
        // intent with both episode_id and animeId takes the episode branch, which also keeps
        // animeId.
        if(getIntent().getStringExtra("commentsColRef") != null) {
            commentsColRef = getIntent().getStringExtra("commentsColRef");

            if (getIntent().getStringExtra("newId") != null) {
                newsId = getIntent().getStringExtra("newId");

                // A news comment may also carry an anime id, so the published document gets both
                // new_id and anime_id.
                if(getIntent().getStringExtra("animeId") != null){
                    animeId = getIntent().getStringExtra("animeId");
                }
                commentEditText.setHint("أضف تعليقك عن الخبر");

            } else if (getIntent().getStringExtra("episode_id") != null)
            {

                animeId = getIntent().getStringExtra("animeId");

                animeName = getIntent().getStringExtra("anime_name");

                episodeId = getIntent().getStringExtra("episode_id");

                episodeName= getIntent().getStringExtra("episode_name");

                commentEditText.setHint("أضف تعليقك عن " + episodeName + " من أنمي " + animeName);

            }

            else if (getIntent().getStringExtra("animeId") != null) {

                animeId = getIntent().getStringExtra("animeId");

                animeName = getIntent().getStringExtra("anime_name");

                commentEditText.setHint("أضف تعليقك عن أنمي " + animeName);
            }

            else if (getIntent().getStringExtra("characterId") != null) {

                characterId = getIntent().getStringExtra("characterId");

                characterName = getIntent().getStringExtra("characterName");

                commentEditText.setHint("أضف تعليقك عن شخصية " + characterName);
            }


        }

        // Edit mode does not depend on the collection path: the saved text, spoiler flag and
        // document path are prefilled, and the button label changes.
        if(getIntent().getStringExtra("comment_text") != null)
        {
            commentEditText.setText(getIntent().getStringExtra("comment_text"));

            commentDocRef = getIntent().getStringExtra("commentDocRef");

            spoilerCheckBox.setChecked(getIntent().getBooleanExtra("spoiler" , false));

            publishBtn.setText("تعديل");
        }



        publishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {

                userId = SharedPrefHelper.getStringData(AddCommentActivity.this , SharedPrefHelper.user_doc_id);

                if(userId != null && !userId.equals(""))
                {

                    // The text is trimmed before both checks, so whitespace-only input counts as
                    // empty and the limit applies to trimmed text. For example, 499 characters
                    // followed by three spaces passes.
                    String comment = commentEditText.getText().toString().trim();

                    if (comment.equals("")) {
                        Toast.makeText(AddCommentActivity.this, "يرجي ادخال نص", Toast.LENGTH_SHORT).show();
                        return;
                    } else if (comment.length() > 500) {
                        Toast.makeText(AddCommentActivity.this, "الحد الأعلي للحروف 500 حرفا", Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        // The dialog cannot be cancelled and is dismissed only in the completion
                        // callbacks, which finish the screen on success, so it blocks repeat taps
                        // while the write runs.
                        showUploadingDialog();


                        if(commentDocRef != null){
                            updateComment(comment);
                        }else {
                            publishComment(comment);
                        }
                    }
                }else {
                    Toast.makeText(AddCommentActivity.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                }
            }
        });




        // The counter shows the raw length, spaces included, while the publish check uses the
        // trimmed text, so the counter can read higher than the length that is checked.
        commentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                counterText.setText(s.length() + "/" + "500");
            }

            @Override
            public void afterTextChanged(Editable editable)
            {

            }
        });
    }

    /**
     * Only the text and the spoiler flag are written, leaving the date, counters and user data
     * unchanged. The flag is written even when false, so unchecking the box clears an earlier
     * spoiler mark.
     */
    private void updateComment(String comment) {

        Map<String , Object> map = new HashMap<>();

        map.put("comment" , comment);
        map.put("spoiler" , spoilerCheckBox.isChecked());

        // onComplete runs for either outcome, so the dialog is dismissed in both cases; RESULT_OK
        // is returned only on success.
        FirebaseFirestore.getInstance().document(commentDocRef).update(map).addOnCompleteListener(new OnCompleteListener<Void>()
        {
            @Override
            public void onComplete(@NonNull Task<Void> task)
            {
                uploadDialog.dismiss();

                if (!task.isSuccessful()) {
                    Toast.makeText(AddCommentActivity.this, "حدث خطأ، حاول مرة أخرى", Toast.LENGTH_SHORT).show();
                    return;
                }

                Intent i = new Intent(AddCommentActivity.this,CommentsActivity.class);
                setResult(RESULT_OK,i);
                finish();

            }
        });

    }

    /**
     * Each call builds a new dialog and stores it in uploadDialog, which the completion callback
     * of whichever write runs then dismisses.
     */
    private void showUploadingDialog()
    {
        uploadDialog = new Dialog(AddCommentActivity.this);
        uploadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        uploadDialog.setContentView(R.layout.loading_dialog);
        uploadDialog.setCancelable(false);
        uploadDialog.show();
    }

    /**
     * Builds a new comment document with a server-set timestamp, zero likes and replies, the
     * poster's id, and a user map taken from shared preferences at posting time.
     */
    private void publishComment(String comment)
    {
        Map<String , Object> map = new HashMap<>();

        map.put("comment" , comment);
        map.put("date" , FieldValue.serverTimestamp());
        map.put("likes" , 0);
        map.put("replies", 0);
        map.put("user_id" ,  userId);


        Map<String , Object> userMap = new HashMap<>();

        if(SharedPrefHelper.getStringData(AddCommentActivity.this , "user_name") !=null)
        {
            userMap.put("name", SharedPrefHelper.getStringData(AddCommentActivity.this , "user_name"));
        }
        if(SharedPrefHelper.getStringData(AddCommentActivity.this , "pic_uri") !=null)
        {
            userMap.put("pic", SharedPrefHelper.getStringData(AddCommentActivity.this , "pic_uri"));
        }else {
            userMap.put("user.pic", null);
        }



        map.put("user" , userMap);


        // Context fields are added only when set; episode and character fields need both the id
        // and the name, otherwise neither is written.
        if(animeId != null){
            map.put("anime_id" , animeId);
        }
        if(episodeName != null && episodeId != null){
            map.put("episode_id" , episodeId);
            map.put("episode_name" , episodeName);
        }
        if(characterId != null && characterName != null){
            map.put("character_id" , characterId);
            map.put("character_name" , characterName);
        }

        if (newsId!= null){
            map.put("new_id" , newsId);
        }

        // The spoiler field is written only when checked, so a normal comment has no spoiler field
        // at all.
        if(spoilerCheckBox.isChecked()){
            map.put("spoiler" , true);
        }

        // add() lets Firestore generate the document id inside the given collection.
        FirebaseFirestore.getInstance().collection(commentsColRef).add(map).addOnCompleteListener(new OnCompleteListener<DocumentReference>()
        {
            @Override
            public void onComplete(@NonNull Task<DocumentReference> task)
            {
                uploadDialog.dismiss();

                if (!task.isSuccessful()) {
                    Toast.makeText(AddCommentActivity.this, "حدث خطأ، حاول مرة أخرى", Toast.LENGTH_SHORT).show();
                    return;
                }

                Intent i = new Intent(AddCommentActivity.this,CommentsActivity.class);
                setResult(RESULT_OK,i);
                finish();

            }
        });

    }


    /**
     * Sets the toolbar title for edit or add mode, and makes the navigation icon close the screen.
     */
    private void initToolbar()
    {

        MaterialToolbar toolbar = findViewById(R.id.material_toolbar);

        if(getIntent().getStringExtra("comment_text") != null){
            toolbar.setTitle("تعديل التعليق");
        }else {
            toolbar.setTitle("اضافة تعليق");
        }


        // Closing here sets no result, so the caller gets the default RESULT_CANCELED.
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
