package com.dravinor.witcher.activites.videoplayer.activities;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Plain player screen: shows the anime and episode titles, the quality and the video address
 * that the servers screen passes ("video_title", "video_title2", "quality", "temp_video_uri").
 */
public class VideoPlayerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        addLine(layout, getIntent().getStringExtra("video_title"));
        addLine(layout, getIntent().getStringExtra("video_title2"));
        addLine(layout, getIntent().getStringExtra("quality"));
        addLine(layout, getIntent().getStringExtra("temp_video_uri"));
        setContentView(layout);
    }

    private void addLine(LinearLayout layout, String text) {
        if (text != null) {
            TextView line = new TextView(this);
            line.setText(text);
            layout.addView(line);
        }
    }
}
