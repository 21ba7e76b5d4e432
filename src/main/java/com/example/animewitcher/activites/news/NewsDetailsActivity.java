/*
 * Shows one news item read from the Firestore document whose path arrives as the "docRef" intent
 * extra. onCreate binds the views, starts the asynchronous load, then sets up the toolbar and the
 * click handlers. When the load finishes, its callback fills the title and intro, lets each
 * optional section (YouTube trailer, poster, closing text, linked anime) either fill itself or
 * hide itself, and then swaps the progress bar for the content. Fields set in that callback
 * (docId, youtubeId, posterLink, animeMap, isCommentsClosed) are read later by click handlers, so
 * those handlers see real values only once the load has finished.
 */
package com.example.animewitcher.activites.news;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.example.animewitcher.R;
import com.dravinor.witcher.activites.AnimeDetailsActivity;
import com.dravinor.witcher.activites.social.comments.CommentsActivity;
import com.example.animewitcher.stream.StreamTrailerActivity;
import com.dravinor.witcher.activites.ViewImageActivity;
import com.dravinor.witcher.dialogs.LargeImageDialog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.Map;

public class NewsDetailsActivity extends AppCompatActivity {


    /**
     * ID of the loaded document, taken from the snapshot; it stays null until the load succeeds
     * and is passed to the comments screen as "new_id".
     */
    private String docId;
    /**
     * Full Firestore document path from the intent; the comments collection path is built by
     * appending "/comments", so "x/y" becomes "x/y/comments".
     */
    private String docRef;
    private TextView titleText;
    private TextView introText;
    private LinearLayout infoLayout;
    private ProgressBar progressBar;
    private TextView youtubeTitle;
    private ImageView youtubeImage;
    private LinearLayout youtubeLayout;
    /**
     * Video id from the document's "youtube" map; it is used both to build thumbnail URLs and as
     * the extra for the trailer screen.
     */
    private String youtubeId;

    private ImageView posterImage;
    private TextView posterTitle;
    private LinearLayout posterLayout;
    /**
     * Image URL from the "poster" map, shared by the tap dialog and the long-press viewer.
     */
    private String posterLink;

    private LinearLayout lastTextLayout;
    private TextView lastText;

    private LinearLayout linkedAnimeLayout;
    private TextView linkedAnimeText;
    /**
     * The document's "linked_anime" map; its "name" is shown, and its "id" builds the details path
     * and the comments extra.
     */
    private Map<String, Object> animeMap;

    /**
     * Only ever switched to true, from the document's flag; the toolbar's comment action reads it.
     */
    private boolean isCommentsClosed = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_details);


        titleText = findViewById(R.id.news_title);
        introText = findViewById(R.id.news_intro);
        infoLayout = findViewById(R.id.info_layout);
        progressBar = findViewById(R.id.progress_bar);
        youtubeImage = findViewById(R.id.youtube_image_view);
        youtubeTitle = findViewById(R.id.youtube_title);
        youtubeLayout = findViewById(R.id.youtube_layout);

        posterImage = findViewById(R.id.poster_image);
        posterTitle = findViewById(R.id.poster_title);
        posterLayout = findViewById(R.id.poster_layout);

        lastTextLayout = findViewById(R.id.last_text_layout);
        lastText = findViewById(R.id.news_last_text);

        linkedAnimeLayout = findViewById(R.id.linked_anime_layout);
        linkedAnimeText = findViewById(R.id.linked_anime_name);

        // Read before loadData, because loadData passes this path straight to document().
        docRef = getIntent().getStringExtra("docRef");

        // loadData returns at once, and the data arrives later in a callback, so initToolbar and
        // the listeners below are set up before any field is filled.
        loadData();

        initToolbar();

        youtubeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(NewsDetailsActivity.this, StreamTrailerActivity.class);
                i.putExtra("youtube_video_id", youtubeId);
                startActivity(i);
            }
        });

        // A tap shows the poster in a dialog; the long press below opens a full-screen viewer
        // instead.
        posterImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LargeImageDialog.show(NewsDetailsActivity.this, posterLink);
            }
        });

        posterImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Intent i = new Intent(NewsDetailsActivity.this, ViewImageActivity.class);
                i.putExtra("image_uri", posterLink);
                startActivity(i);
                // Returning true consumes the long press, so the tap dialog does not also open.
                return true;
            }
        });
    }

    /**
     * Runs a single get on docRef; if the task fails or has no result, nothing changes, so the
     * progress bar stays visible and the content stays hidden.
     */
    private void loadData() {
        FirebaseFirestore.getInstance().document(docRef)
                .get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            if (task.getResult() != null) {

                                docId = task.getResult().getId();

                                String title = task.getResult().getString("title");
                                titleText.setText(title);

                                String intro = task.getResult().getString("intro");
                                introText.setText(intro);

                                // All sections are filled or hidden before infoLayout is revealed,
                                // so the user never sees a half-built page.
                                setYoutubeLayout(task);
                                setPosterLayout(task);
                                setLastTextLayout(task);
                                setLinkedAnimeLayout(task);


                                // HANDLE COMMENTS
                                if (Boolean.TRUE.equals(task.getResult().getBoolean("isCommentsClosed"))) {
                                    isCommentsClosed = true;
                                }

                                progressBar.setVisibility(View.GONE);
                                infoLayout.setVisibility(View.VISIBLE);

                            }
                        }
                    }
                });
    }

    /**
     * Shows the "last" field as closing text; when the field is absent, the whole layout is hidden
     * rather than leaving an empty text view.
     */
    private void setLastTextLayout(Task<DocumentSnapshot> task) {
        if (task.getResult().getString("last") != null) {
            lastText.setText(task.getResult().getString("last"));
        } else {
            lastTextLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The name comes from "name", and a tap opens the details screen at "anime_list/" plus "id",
     * so an id of "42" gives "anime_list/42"; with no map, the layout is hidden.
     */
    private void setLinkedAnimeLayout(Task<DocumentSnapshot> task) {
        animeMap = (Map<String, Object>) task.getResult().get("linked_anime");
        if (animeMap != null) {
            String animeName = animeMap.get("name").toString();
            linkedAnimeText.setText(animeName);
            linkedAnimeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(NewsDetailsActivity.this, AnimeDetailsActivity.class);
                    i.putExtra("doc_ref", "anime_list/" + animeMap.get("id").toString());
                    startActivity(i);
                }
            });
        } else {
            linkedAnimeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Reads "link" and "title" from the "poster" map and loads the link with Glide, using full
     * disk caching and fitCenter; without the map, the layout is hidden.
     */
    private void setPosterLayout(Task<DocumentSnapshot> task) {
        if (task.getResult().get("poster") != null) {
            Map<String, Object> youtubeMap = (Map<String, Object>)
                    task.getResult().get("poster");

            posterLink = youtubeMap.get("link").toString();

            String title = youtubeMap.get("title").toString();

            // Glide is bound to the application context, so the request follows the app's
            // lifecycle, not this activity's.
            Glide.with(getApplicationContext())
                    .setDefaultRequestOptions(new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .fitCenter())
                    .load(posterLink)
                    .into(posterImage);

            posterTitle.setText(title);
        } else {
            posterLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Reads "id" and "title" from the "youtube" map, and without the map hides the section; for id
     * "abc", it first loads img.youtube.com/vi/abc/maxresdefault.jpg and, through error(), falls
     * back to vi/abc/0.jpg.
     */
    private void setYoutubeLayout(Task<DocumentSnapshot> task) {
        if (task.getResult().get("youtube") != null) {
            Map<String, Object> youtubeMap = (Map<String, Object>)
                    task.getResult().get("youtube");

            youtubeId = youtubeMap.get("id").toString();

            String title = youtubeMap.get("title").toString();

            // If anything here throws, the exception is caught and ignored, so the title stays
            // unset while the section stays visible.
            try {
                Glide.with(getApplicationContext())
                        .setDefaultRequestOptions(new RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .fitCenter())
                        .load("https://img.youtube.com/vi/" + youtubeId + "/maxresdefault.jpg")
                        .error(Glide.with(getApplicationContext())
                                .load("https://img.youtube.com/vi/" + youtubeId + "/0.jpg"))
                        .into(youtubeImage);

                youtubeTitle.setText(title);
            } catch (Exception e) {
            }

        } else {
            youtubeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The toolbar title comes from the "title" intent extra, not from the document, so it shows
     * before the load completes; the navigation button finishes the activity.
     */
    private void initToolbar() {
        MaterialToolbar toolbar = findViewById(R.id.material_toolbar);
        toolbar.setTitle(getIntent().getStringExtra("title"));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.comment_menu_action) {
                    // When the document closed comments, a short toast is shown and the comments
                    // screen is not opened.
                    if (isCommentsClosed) {
                        Toast.makeText(NewsDetailsActivity.this, "تم ايقاف التعليقات علي هذا الخبر", Toast.LENGTH_SHORT).show();
                    } else {
                        Intent i = new Intent(NewsDetailsActivity.this, CommentsActivity.class);
                        // The comments screen receives the subcollection path under this document
                        // and the document id.
                        i.putExtra("commentsColRef", docRef + "/comments");
                        i.putExtra("new_id", docId);
                        // The anime id is added only when a linked anime with an id was loaded.
                        if (animeMap != null && animeMap.get("id") != null) {
                            i.putExtra("linked_anime_id", animeMap.get("id").toString());
                        }
                        startActivity(i);
                    }
                }

                // Returns false for every item, including the handled comment action.
                return false;
            }
        });
    }
}
