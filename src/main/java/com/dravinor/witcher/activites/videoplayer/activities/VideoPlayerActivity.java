/*
 * Reads three intent extras once in onCreate, shows the two titles and gives the parsed address to
 * the VideoView. Playback begins only after the view reports it is prepared, and leaving the
 * screen pauses it. The attached MediaController is the only playback control the user gets.
 */
package com.dravinor.witcher.activites.videoplayer.activities;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.dravinor.witcher.R;

/**
 * Player screen: plays the address that the servers screen passes as "temp_video_uri" in the
 * framework's VideoView with its MediaController, under the anime and episode titles
 * ("video_title", "video_title2").
 */
public class VideoPlayerActivity extends AppCompatActivity {

    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        ((TextView) findViewById(R.id.video_title)).setText(getIntent().getStringExtra("video_title"));
        ((TextView) findViewById(R.id.video_title2)).setText(getIntent().getStringExtra("video_title2"));

        videoView = findViewById(R.id.video_view);
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("temp_video_uri")));
        // Starting in the prepared callback, not right after setVideoURI, waits until the stream
        // can actually play.
        videoView.setOnPreparedListener(mediaPlayer -> videoView.start());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing keeps the position, and no onResume is defined here, so on return the user
        // restarts playback with the controller.
        videoView.pause();
    }
}
