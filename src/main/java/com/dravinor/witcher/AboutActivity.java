/*
 * Shows the about screen and writes the build's VERSION_NAME, 1.4.9 in this build, after a fixed
 * label into the app version text view.
 */
package com.dravinor.witcher;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        TextView textView = findViewById(R.id.app_version_text_view);
        textView.setText("اصدار التطبيق : " + BuildConfig.VERSION_NAME);
    }

}
