/*
 * Publishes a news item from a form: the publish click checks three required fields, builds a map,
 * and writes it as a new document in the Firestore "news" collection. The anime id field is
 * optional. The write is asynchronous, and its completion listener shows a toast for success or
 * failure.
 */
package com.example.animewitcher.activites.moderator;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.example.animewitcher.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;
import java.util.Map;

public class AddNewsActivity extends AppCompatActivity {

    /**
     * These are bound once in onCreate and read on every click, so onCreate must run before any
     * publish.
     */
    private EditText titleEditText,imageEditText,linkEditText,animeIdEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_news);

        titleEditText = findViewById(R.id.title_editText);
        imageEditText = findViewById(R.id.thumb_link_editText);
        linkEditText = findViewById(R.id.link_editText);
        animeIdEditText = findViewById(R.id.anime_id_editText);
        Button publishButton = findViewById(R.id.publish_button);
        publishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only title, thumbnail and news link are required. The emptiness check uses the
                // untrimmed text, while the stored values below are trimmed.
                if (!titleEditText.getText().toString().equals("") &&
                        !imageEditText.getText().toString().equals("") &&
                        !linkEditText.getText().toString().equals("")) {

                    Map<String, Object> news = new HashMap<>();
                    news.put("title", titleEditText.getText().toString().trim());
                    news.put("thumb_link", imageEditText.getText().toString().trim());
                    news.put("news_link", linkEditText.getText().toString().trim());
                    // When the anime id is blank, its key is left out of the document entirely
                    // rather than stored as an empty string.
                    if (!animeIdEditText.getText().toString().trim().equals(""))
                        news.put("anime_id",animeIdEditText.getText().toString().trim());
                    // The Firestore server fills in this timestamp when it applies the write; the
                    // device clock is not used.
                    news.put("date_created", FieldValue.serverTimestamp());

                    FirebaseFirestore database = FirebaseFirestore.getInstance();
                    database.collection("news").add(news).addOnCompleteListener(new OnCompleteListener<DocumentReference>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentReference> task) {
                            // Every unsuccessful task, whatever its cause, shows the same failure
                            // toast. The fields keep their text in both cases.
                            if (task.isSuccessful()){
                                Toast.makeText(AddNewsActivity.this, "تم النشر", Toast.LENGTH_SHORT).show();
                            }else{
                                Toast.makeText(AddNewsActivity.this, "غير مسموح", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }else
                    Toast.makeText(AddNewsActivity.this, "الحقول الالزامية فارغة", Toast.LENGTH_SHORT).show();
            }
        });

    }
}
