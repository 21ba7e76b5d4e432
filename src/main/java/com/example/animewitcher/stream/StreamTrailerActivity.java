/*
 * Plays a YouTube trailer for one anime. onCreate gets the video id from one of two extras. With
 * the first, loadDoc fetches a Firestore document and reads its "youtube_video_id" field. With the
 * second, the id arrives directly. Both routes call initPlayer, which initializes the player view
 * and loads the video once initialization succeeds. The id is kept in a field because the
 * asynchronous callbacks read it later.
 */
package com.example.animewitcher.stream;

import android.os.Bundle;

import com.example.animewitcher.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

public class StreamTrailerActivity extends YouTubeBaseActivity
{
    //ui
            private YouTubePlayerView youTubePlayerView;
    //vars
            private String youtubeVideoId;
            /**
             * Firestore document path from the "trailer_doc_ref" extra; only set on the document
             * route.
             */
            private String docRef;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_stream_trailer);

        youTubePlayerView=findViewById(R.id.youtube_player_view);

        // The id comes from the "trailer_doc_ref" document or, from the news screen, straight
        // from "youtube_video_id"; without either the player is never initialized.
        if(getIntent().getStringExtra("trailer_doc_ref")!=null){
            docRef= getIntent().getStringExtra("trailer_doc_ref");
            loadDoc();
        } else if (getIntent().getStringExtra("youtube_video_id") != null) {
            youtubeVideoId = getIntent().getStringExtra("youtube_video_id");
            initPlayer();
        }



    }

    private void loadDoc(){
        // A failed read does nothing, so the player stays uninitialized and no video appears.
        FirebaseFirestore.getInstance().document(docRef).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(Task<DocumentSnapshot> task) {
                if(task.isSuccessful()){
                    youtubeVideoId=task.getResult().getString("youtube_video_id");
                    initPlayer();
                }
            }
        });
    }

    private void initPlayer(){
        YouTubePlayer.OnInitializedListener onInitializedListener=new YouTubePlayer.OnInitializedListener() {
            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean b) {
                // The video is loaded here, not in initPlayer, because the player object only
                // exists once asynchronous initialization has succeeded.
                youTubePlayer.loadVideo(youtubeVideoId);
            }

            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {

            }
        };
        youTubePlayerView.initialize("YOUR_YOUTUBE_API_KEY",onInitializedListener);
    }
}
