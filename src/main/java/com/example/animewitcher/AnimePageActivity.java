/*
 * Shows a screen that does nothing on creation beyond inflating the activity_anime_page layout.
 */
package com.example.animewitcher;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class AnimePageActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anime_page);
    }
}
