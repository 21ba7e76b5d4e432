/*
 * Shows the review comments screen by inflating activity_reviews_comment in onCreate; nothing else
 * is set up, so that layout alone decides what appears.
 */
package com.example.animewitcher.reviews.reviews_comments;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.example.animewitcher.R;

public class ReviewCommentsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reviews_comment);
    }
}
