/*
 * Runs a contact screen where the user picks one of four message categories from a spinner, types
 * text and sends it as a new Firestore document. onCreate reads the stored user document id, binds
 * the views, then sets up the toolbar and spinner. The spinner listener stores the picked index in
 * selectionPosition, which the send button's handler maps through FireStoreHelper to a collection
 * name before calling uploadMessage. uploadMessage validates the input, writes the message map and
 * hides the button until the write completes. messageCounter is shared between the upload guard
 * and the completion callback and caps successful sends.
 */
package com.example.animewitcher.activites.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.chivorn.smartmaterialspinner.SmartMaterialSpinner;
import com.example.animewitcher.R;
import com.example.animewitcher.utils.FireStoreHelper;
import com.example.animewitcher.utils.SharedPrefHelper;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CallUsActivity extends AppCompatActivity {

    /**
     * The index order here must match the switch in the send handler: 0 suggestions, 1 anime
     * request, 2 error report, 3 other.
     */
    private final List<String> spinnerList = new ArrayList<>();
    /**
     * Starts at 0 to agree with spinner.setSelection(0), so sending without touching the spinner
     * targets the suggestions collection.
     */
    private int selectionPosition = 0;
    private AppCompatButton sendBtn;
    private TextInputLayout messageInput;
    private String userId;
    /**
     * Incremented only after a successful write, so failed sends do not use up the limit.
     */
    private int messageCounter = 0;
    private ProgressBar lottieAnimationView;

    private void initSpinner() {
        spinnerList.add("اقتراح");
        spinnerList.add("طلب أنمي");
        spinnerList.add("ابلاغ عن مشكلة");
        spinnerList.add("أخري");

        SmartMaterialSpinner spinner = findViewById(R.id.call_us_spinner);
        spinner.setItem(spinnerList);
        spinner.setSelection(0);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectionPosition = position;
                // Switching category discards any text already typed.
                messageInput.getEditText().setText("");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void initToolbar() {
        MaterialToolbar toolbar = findViewById(R.id.material_toolbar);
        toolbar.setTitle("اتصل بنا");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_us);

        // When this yields null, the upload simply leaves out the user_id field.
        userId = SharedPrefHelper.getStringData(this, SharedPrefHelper.user_doc_id);
        sendBtn = findViewById(R.id.send_message_btn);
        messageInput = findViewById(R.id.call_us_message_text_input);
        lottieAnimationView = findViewById(R.id.lottie_animation_view);

        // initSpinner must run after messageInput is bound, because the selection listener clears
        // its text.
        initToolbar();
        initSpinner();

        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String collectionRefrence = null;
                // An index outside 0 to 3 leaves the name null, and uploadMessage then returns
                // without any message.
                switch (selectionPosition) {
                    case 0:
                        collectionRefrence = FireStoreHelper.getMessagesColRef(FireStoreHelper.SETTINGS_SUGGESTIONS);
                        break;
                    case 1:
                        collectionRefrence = FireStoreHelper.getMessagesColRef(FireStoreHelper.SETTINGS_ANIME_ORDER);
                        break;
                    case 2:
                        collectionRefrence = FireStoreHelper.getMessagesColRef(FireStoreHelper.SETTINGS_ERROR_REPORT);
                        break;
                    case 3:
                        collectionRefrence = FireStoreHelper.getMessagesColRef(FireStoreHelper.SETTINGS_OTHER);
                        break;
                }
                uploadMessage(collectionRefrence);
            }
        });
    }


    public void uploadMessage(String firestoreCollName) {
        // at most two messages per activity session
        if (messageCounter == 2) {
            Toast.makeText(this, "لا يمكنك ارسال أكثر من رسالتين يوميا!", Toast.LENGTH_SHORT).show();
            return;
        }
        // Checked after the limit, so a full quota still shows its toast whatever the category.
        if (firestoreCollName == null)
            return;
        // Trimming makes whitespace-only input count as empty; for example, "   " trims to "" and
        // is rejected.
        if (messageInput.getEditText().getText().toString().trim().equals("")) {
            Toast.makeText(this, "برجاء ادخال نص للإرسال!", Toast.LENGTH_SHORT).show();
            return;
        }
        lottieAnimationView.setVisibility(View.VISIBLE);
        Map<String, Object> contentMap = new HashMap<>();
        contentMap.put("message", messageInput.getEditText().getText().toString().trim());
        contentMap.put("date", FieldValue.serverTimestamp());
        contentMap.put("app_version_code", 37);
        if (userId != null) {
            contentMap.put("user_id", userId);
        }
        // Hiding the button blocks a second tap from starting another write while this one is
        // pending; the callback shows it again.
        sendBtn.setVisibility(View.GONE);
        FirebaseFirestore.getInstance()
                .collection(firestoreCollName).add(contentMap)
                .addOnCompleteListener(new OnCompleteListener<DocumentReference>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentReference> task) {
                        if (task.isSuccessful()) {
                            Toast.makeText(CallUsActivity.this, "تم الارسال", Toast.LENGTH_SHORT).show();
                            lottieAnimationView.setVisibility(View.INVISIBLE);
                            // After two successes the counter reaches 2, and every later tap stops
                            // at the limit check.
                            messageCounter++;
                        } else {
                            Toast.makeText(CallUsActivity.this, "خطأ في الارسال!", Toast.LENGTH_SHORT).show();
                            lottieAnimationView.setVisibility(View.INVISIBLE);
                        }
                        sendBtn.setVisibility(View.VISIBLE);
                        // Cleared on both outcomes, so after a failure the user has to retype the
                        // message.
                        messageInput.getEditText().setText("");
                    }
                });
    }

}
