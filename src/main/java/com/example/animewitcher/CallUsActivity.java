/*
 * Lets the user pick a message category from a spinner, type some text, and send it to Firestore
 * as a new document holding the trimmed text and a server timestamp. The spinner listener stores
 * the chosen index in selectionPosition. The send button's handler maps that index to a collection
 * path through FireStoreHelper and passes it to uploadMessage. uploadMessage checks a send
 * counter, the path and the text, then hides the button and shows the progress bar until the write
 * completes. The counter is a plain instance field that is not saved in the bundle, so it starts
 * again at zero whenever the activity is recreated.
 */
package com.example.animewitcher;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.chivorn.smartmaterialspinner.SmartMaterialSpinner;
import com.example.animewitcher.utils.FireStoreHelper;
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
    private AppCompatButton sendBtn;
    private TextInputLayout messageInput;
    private ProgressBar lottieAnimationView;
    private final List<String> spinnerList = new ArrayList<>();
    /**
     * Starts at 0 to match setSelection(0), so a send made before any spinner event goes to the
     * suggestions collection.
     */
    private int selectionPosition = 0;
    /**
     * Counts only successful writes, because it is incremented inside the completion callback.
     */
    private int messageCounter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_us);
        sendBtn = findViewById(R.id.send_message_btn);
        messageInput = findViewById(R.id.call_us_message_text_input);
        lottieAnimationView = findViewById(R.id.lottie_animation_view);
        initToolbar();
        initSpinner();
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String collectionRef = null;
                // The cases follow the order in which initSpinner adds the items; any other index
                // leaves collectionRef null, and uploadMessage then returns without any message.
                switch (selectionPosition) {
                    case 0: // Suggestion. (إقتراح)
                        collectionRef = FireStoreHelper.getMessagesColRef(FireStoreHelper.SETTINGS_SUGGESTIONS);
                        break;
                    case 1: // Anime Ordering. ( طلب أنمي)
                        collectionRef = FireStoreHelper.getMessagesColRef(FireStoreHelper.SETTINGS_ANIME_ORDER);
                        break;
                    case 2: // Error Report. ( إبلاغ عن خطأ)
                        collectionRef = FireStoreHelper.getMessagesColRef(FireStoreHelper.SETTINGS_ERROR_REPORT);
                        break;
                    case 3: // Other. (أخري)
                        collectionRef = FireStoreHelper.getMessagesColRef(FireStoreHelper.SETTINGS_OTHER);
                        break;
                }
                uploadMessage(collectionRef);
            }
        });
    }


    public void uploadMessage(String colRef) {
        // Since the button is hidden while a write is pending, the counter rises one step at a
        // time, and this equality check stops sending after the fifth success.
        if (messageCounter == 5) {
            Toast.makeText(this, "لا يمكنك ارسال أكثر من 5 رسائل!", Toast.LENGTH_SHORT).show();
            return;
        } else if (colRef == null) return;
        else if (messageInput.getEditText().getText().toString().trim().equals("")) {
            Toast.makeText(this, "برجاء ادخال نص للإرسال!", Toast.LENGTH_SHORT).show();
            return;
        }

        lottieAnimationView.setVisibility(View.VISIBLE);
        Map<String, Object> map = new HashMap<>();
        map.put("message", messageInput.getEditText().getText().toString().trim());
        // The timestamp is filled in by the Firestore server, not taken from the device clock.
        map.put("date", FieldValue.serverTimestamp());
        // Hiding the button blocks a second tap, and so a duplicate write, until the callback
        // shows it again.
        sendBtn.setVisibility(View.GONE);
        FirebaseFirestore.getInstance().collection(colRef).add(map).addOnCompleteListener(new OnCompleteListener<DocumentReference>() {
            @Override
            public void onComplete(@NonNull Task<DocumentReference> task) {
                if (task.isSuccessful()) {
                    Toast.makeText(CallUsActivity.this, "تم الارسال", Toast.LENGTH_SHORT).show();
                    messageCounter++;
                } else Toast.makeText(CallUsActivity.this, "خطأ في الارسال!", Toast.LENGTH_SHORT).show();
                // This runs after both success and failure, so the input is cleared even when the
                // write failed.
                lottieAnimationView.setVisibility(View.INVISIBLE);
                sendBtn.setVisibility(View.VISIBLE);
                messageInput.getEditText().setText("");
            }
        });
    }

    private void initToolbar() {
        MaterialToolbar toolbar = findViewById(R.id.material_toolbar);
        toolbar.setTitle("اتصل بنا");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar's navigation icon simply closes this activity.
                finish();
            }
        });
    }

    private void initSpinner() {
        spinnerList.add("اقتراح");
        spinnerList.add("طلب أنمي");
        spinnerList.add("ابلاغ عن مشكلة");
        spinnerList.add("أخري");
        SmartMaterialSpinner<String> smartMaterialSpinner = findViewById(R.id.call_us_spinner);
        smartMaterialSpinner.setItem(spinnerList);
        smartMaterialSpinner.setSelection(0);
        smartMaterialSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                selectionPosition = position;
                // Changing the category discards any text already typed.
                messageInput.getEditText().setText("");
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }
}
