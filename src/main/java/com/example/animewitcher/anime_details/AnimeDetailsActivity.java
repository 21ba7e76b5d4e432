/*
 * Shows one anime's details screen. It reads a Firestore document path from the launching intent,
 * fetches the anime record, and fills in the poster, cover, story, quick details, scores, tags,
 * note and next-episode countdown. It then queries related anime by their mal_id values. At the
 * same time it reads the signed-in user's favorite entry, list category and rating for the same
 * anime. Its click handlers write those choices back to documents under the user or under the
 * anime record. Most handlers read mainAnimeModel, which is only assigned once loadAnimeInfo
 * succeeds, so they expect the record to have loaded before the user taps them.
 */
package com.example.animewitcher.anime_details;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.Time;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.abdulhakeem.seemoretextview.SeeMoreTextView;
import com.adroitandroid.chipcloud.ChipCloud;
import com.adroitandroid.chipcloud.ChipListener;
import com.adroitandroid.chipcloud.FlowLayout;
import com.airbnb.lottie.LottieAnimationView;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.example.animewitcher.R;
import com.example.animewitcher.animelist.AnimeListAdapter;
import com.example.animewitcher.animelist.AnimeModel;
import com.example.animewitcher.animelist.Details;
import com.example.animewitcher.animelist.RelatedAnimeModel;
import com.example.animewitcher.comments.CommentsActivity;
import com.example.animewitcher.dialogs.LargeImageDialog;
import com.example.animewitcher.dialogs.ViewImageActivity;
import com.example.animewitcher.dialogs.userListBottomSheet.UserCategoryAnimeAdapter;
import com.example.animewitcher.dialogs.userListBottomSheet.UserCategoryAnimeModel;
import com.example.animewitcher.episodes.EpisodesActivity;
import com.example.animewitcher.reviews.AnimeReviewsActivity;
import com.example.animewitcher.stream.StreamTrailerActivity;
import com.example.animewitcher.tags_search.TagSearchActivity;
import com.example.animewitcher.user.FavAnimeModel;
import com.example.animewitcher.user.user_animes.UserAnimeActivity;
import com.example.animewitcher.user.user_animes.UserAnimeModel;
import com.example.animewitcher.utils.FireStoreHelper;
import com.example.animewitcher.utils.SharedPrefHelper;
import com.example.animewitcher.utils.StaticMethods;
import com.example.animewitcher.wallpapers.WallpapersActivity;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.willy.ratingbar.BaseRatingBar;
import com.willy.ratingbar.ScaleRatingBar;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity for one anime record, identified by the "doc_ref" intent extra; tapping a related anime
 * opens another instance of this same activity for that record.
 */
public class AnimeDetailsActivity extends AppCompatActivity {

    /**
     * Firestore path of the anime document, copied from the "doc_ref" extra; the user-list code
     * strips an "anime_list/" prefix from it to get the bare document id, and the favorites query
     * compares it against stored anime_doc_id values.
     */
    private String docRef;
    private ImageView animePoster, animeCover;
    private TextView animeName;
    private SeeMoreTextView animeStory;
    private TextView animeSource;
    private TextView animeDurationTitle;
    private TextView animeDuration;
    private ChipCloud animeTags;
    private ChipCloud studioTags;
    private LottieAnimationView lottieAnimationView;
    private LinearLayout infoLayout;
    private ImageView trailerImage;
    private LinearLayout watchEpisodesLayout;
    private TextView watchEpisodesText;
    private LinearLayout wallpapersLayout;
    private TextView animeNote;
    private TextView animeNoteTime;
    private TextView userAnimeTypeTextTop;
    private CardView snippetNoteLayout;
    private TextView animeQuickDetailsText1, animeQuickDetailsText2;
    private ImageView favImage;
    private ImageView addAnimeToList;
    private TextView animeDate1, animeDate2;
    private LinearLayout addRateLayout;
    private LinearLayout addToListLayout;
    private LinearLayout addToFavLayout;
    private ImageView rateImage;
    private TextView userRateTextTop;
    private TextView allUsersRatesNumber;
    private TextView englishTitle;
    private TextView episodeTimer;
    private LinearLayout reviewsLayout, commentsLayout;
    private TextView malScore;
    private TextView malScoreNumUsers;
    private TextView malRank;
    private LinearLayout moreMalInfoLayout;
    private LinearLayout witcherScoreLayout;
    private LottieAnimationView lottieAnimationView2;
    private RelativeLayout relatedAnimeLayout;
    private TextView moreRelatedAnimeText;
    private RecyclerView recyclerView;
    private AnimeListAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Anime record parsed from docRef; stays null until loadAnimeInfo's callback succeeds, and
     * most click handlers and helper methods dereference it.
     */
    private AnimeModel mainAnimeModel;
    private String userId;
    /**
     * Full path of the user's favorite document for this anime; set when the favorites query finds
     * a match or an add succeeds, and used by the delete branch of the heart toggle.
     */
    private String favAnimeDocRef;
    /**
     * Category string of the user's list entry, one of the five store types used by the bottom
     * sheet; null until a list entry is read or chosen, and set to an empty string after the user
     * removes the anime from the list.
     */
    private String userAnimeType;
    /**
     * Whole-number rating shown in the rating dialog; starts at 1, is replaced by the stored
     * rating when one exists, and goes back to 1 after the user cancels the rating.
     */
    private int userRate = 1;
    /**
     * String forms of every related anime's mal_id, built in loadRelatedAnime and passed whole to
     * the "more related" screen, while the query itself only uses the first ten.
     */
    private List<String> mal_ids;
    /**
     * Related anime shown in the horizontal list; the adapter is built on this same list object,
     * so adding to it and calling notifyDataSetChanged is what refreshes the list.
     */
    private List<AnimeModel> items = new ArrayList<>();

    private AppLovinInterstitialAdDialog interstitialAd;

    /**
     * Kept in a field so onDestroy can cancel it; a new timer is created each time setNextEpTime
     * runs.
     */
    private CountDownTimer nextEpTimer;

    // the user's list entry for this anime, if any.
    private UserAnimeModel userAnimeModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Ads and window flags are set up before any view lookups, and the view lookups happen
        // before any loader runs, because the loaders' callbacks write into these views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anime_details);

        // check the user id
        userId = SharedPrefHelper.getStringData(this, SharedPrefHelper.user_doc_id);
        // Ads for this screen are gated by a stored switch first, and then shown only when there
        // is no user id or the user's "show_ads" flag is set.
        if(SharedPrefHelper.getBooleanData(AnimeDetailsActivity.this, "anime_details_ad")) {
            // show ads to guests or to users that still get ads.
            if (userId == null || SharedPrefHelper.getBooleanData(this, "show_ads")) {
                loadAds();
            }
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            // FLAG_LAYOUT_NO_LIMITS lets the window lay out past the screen decorations, so the
            // cover image can reach under the status bar.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }

        // init the uis
        animePoster = findViewById(R.id.anime_poster);
        animeCover = findViewById(R.id.anime_cover);
        animeName = findViewById(R.id.anime_title);
        animeStory = findViewById(R.id.snippet_text_anime_story);
        animeSource = findViewById(R.id.snippet_text_anime_source);
        animeDurationTitle = findViewById(R.id.snippet_anime_info_duration_text);
        animeDuration = findViewById(R.id.snippet_text_anime_duration);
        lottieAnimationView = findViewById(R.id.lottie_animation_view);
        infoLayout = findViewById(R.id.info_layout);
        animeTags = findViewById(R.id.anime_tags);
        trailerImage = findViewById(R.id.trailer_image_view);
        watchEpisodesLayout = findViewById(R.id.open_episodes_layout);
        watchEpisodesText = findViewById(R.id.watch_episodes_layout_text);
        wallpapersLayout = findViewById(R.id.open_wallpapers_layout);
        animeNote = findViewById(R.id.snippet_anime_note_text);
        animeNoteTime = findViewById(R.id.anime_note_time);
        snippetNoteLayout = findViewById(R.id.snippet_anime_note_layout);
        animeQuickDetailsText1 = findViewById(R.id.quick_details_text1);
        animeQuickDetailsText2 = findViewById(R.id.quick_details_text2);
        favImage = findViewById(R.id.fav_anime_image);
        addAnimeToList = findViewById(R.id.add_anime_image);
        animeDate1 = findViewById(R.id.broadcasting_date_text_view1);
        animeDate2 = findViewById(R.id.broadcasting_date_text_view2);
        addRateLayout = findViewById(R.id.user_rate_anime_layout);
        addToListLayout = findViewById(R.id.user_add_to_list_layout);
        addToFavLayout = findViewById(R.id.user_add_to_fav_layout);
        rateImage = findViewById(R.id.user_rate_image);
        userRateTextTop = findViewById(R.id.user_rate_number);
        allUsersRatesNumber = findViewById(R.id.all_users_rate_number);
        userAnimeTypeTextTop = findViewById(R.id.add_anime_to_list_type);
        studioTags = findViewById(R.id.studio_tags);
        englishTitle = findViewById(R.id.english_title_text);
        episodeTimer = findViewById(R.id.episode_timer);
        reviewsLayout = findViewById(R.id.open_reviews_layout);
        commentsLayout = findViewById(R.id.open_comments_layout);
        malScore = findViewById(R.id.mall_score);
        malScoreNumUsers = findViewById(R.id.mall_score_num_users);
        malRank = findViewById(R.id.mal_rank);
        moreMalInfoLayout = findViewById(R.id.mal_more_details_layout);
        witcherScoreLayout = findViewById(R.id.witcher_score_layout);
        relatedAnimeLayout = findViewById(R.id.related_anime_layout);
        moreRelatedAnimeText = findViewById(R.id.relation_anime_more_text);
        recyclerView = findViewById(R.id.related_anime_recyclerview);
        lottieAnimationView2 = findViewById(R.id.lottie_animation_view2);

        // initialize adapters and layout managers
        // for related anime
        adapter = new AnimeListAdapter(this, items);
        layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        // load doc ref of the anime record
        if (getIntent().getStringExtra("doc_ref") != null){
            docRef = getIntent().getStringExtra("doc_ref");
        }else{
            initErrorLayout();
            return;
        }

        // load anime details
        // check if anime listed in fav or user anime list.
        checkIfAnimeListedInFav();
        checkIfAnimeListedInUserList();
        // load user rate
        loadUserRate();
        // load anime info from firestore
        loadAnimeInfo();

        watchEpisodesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The episodes collection path comes from docRef, while the name and document id
                // come from the loaded record, so this tap needs the record to have loaded.
                Intent i = new Intent(AnimeDetailsActivity.this, EpisodesActivity.class);
                i.putExtra("collection_ref", FireStoreHelper.getEpisodesCollection(docRef));
                i.putExtra("anime_name", mainAnimeModel.getName());
                i.putExtra("anime_doc_id", mainAnimeModel.getDocId());
                startActivity(i);
            }
        });

        animePoster.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Opens the large poster URL from the poster map when that map has a "large"
                // entry, and otherwise falls back to poster_uri.
                if (mainAnimeModel.getPoster() != null && mainAnimeModel.getPoster().get("large") != null){
                    LargeImageDialog.show(AnimeDetailsActivity.this, mainAnimeModel.getPoster().get("large").toString());
                }else{
                    LargeImageDialog.show(AnimeDetailsActivity.this, mainAnimeModel.getPoster_uri());
                }

            }
        });

        wallpapersLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent i = new Intent(AnimeDetailsActivity.this, WallpapersActivity.class);
                i.putExtra("collection_ref", mainAnimeModel.getWallpapers_doc_ref());
                i.putExtra("name", mainAnimeModel.getName());
                startActivity(i);
            }
        });

        trailerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent i = new Intent(AnimeDetailsActivity.this, StreamTrailerActivity.class);
                i.putExtra("trailer_doc_ref", FireStoreHelper.getAnimeTrailerDoc(docRef));
                startActivity(i);
            }
        });

        // Fetches the trailer document only to build a thumbnail: it loads the high-resolution
        // image for the stored video id and, through Glide's error request, falls back to the
        // smaller default image when the first load fails.
        FirebaseFirestore.getInstance().document(FireStoreHelper.getAnimeTrailerDoc(docRef)).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {

                if (task.isSuccessful()){
                    String youtubeVideoId = task.getResult().getString("youtube_video_id");
                    // Any exception thrown while building or starting the Glide request is
                    // swallowed, and the trailer view keeps whatever image it already had.
                    try {
                        // load trailer image
                        Glide.with(AnimeDetailsActivity.this).setDefaultRequestOptions(
                                new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter()
                        )
                                .load("https://img.youtube.com/vi/" + youtubeVideoId + "/maxresdefault.jpg")
                                .error(Glide.with(AnimeDetailsActivity.this).load("https://img.youtube.com/vi/" + youtubeVideoId + "/0.jpg"))
                                .into(trailerImage);
                    }catch (Exception ignored){

                    }
                }
            }
        });

        addToFavLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // check if the user is logged in
                if (!SharedPrefHelper.getBooleanData(AnimeDetailsActivity.this, SharedPrefHelper.logged_in)){
                    Toast.makeText(AnimeDetailsActivity.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                    return;
                }
                // check if another layout loading
                if (!favImage.isEnabled()){
                    return;
                }
                // disable this layout until an action is fully finished
                favImage.setEnabled(false);

                // check if the anime is listed before.
                String userDocId = SharedPrefHelper.getStringData(AnimeDetailsActivity.this, SharedPrefHelper.user_doc_id);
                // The "tagged" tag records whether the anime is currently a favorite; it is set by
                // the favorites query or by a successful add, and cleared on delete or on a failed
                // add.
                if (favImage.getTag() != null && favImage.getTag().equals("tagged")) {
                    // delete anime from user favorites collection.
                    FirebaseFirestore.getInstance()
                            .document(favAnimeDocRef)
                            .delete()
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    // undo the layout after finish the process.
                                    favImage.setEnabled(true);
                                }
                            });
                    favImage.setImageResource(R.drawable.heart_icon_default);
                    favImage.setTag(null);

                } else {
                    // mark the anime as favorite.
                    favImage.setImageResource(R.drawable.heart_icon_color_white);
                    favImage.setTag("tagged");

                    // then add the anime to the user's favorites
                    FavAnimeModel favAnimeModel = new FavAnimeModel();
                    // Stores the record's docRef, which loadAnimeInfo built from MAIN_COLLECTION
                    // and the document id; checkIfAnimeListedInFav later matches this field
                    // against docRef.
                    favAnimeModel.setAnime_doc_id(mainAnimeModel.getDocRef());
                    favAnimeModel.setViews(0);
                    // update the firestore database for on adding to favorites.
                    FirebaseFirestore.getInstance()
                            .collection(FireStoreHelper.getFavAnimeColRef(userDocId))
                            .add(favAnimeModel).addOnCompleteListener(new OnCompleteListener<DocumentReference>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentReference> task) {
                            if (task.isSuccessful() && task.getResult() != null) {
                                // set anime doc ref.
                                favAnimeDocRef = FireStoreHelper.getFavAnimeColRef(userDocId) + "/" + task.getResult().getId();
                            } else {
                                favImage.setImageResource(R.drawable.heart_icon_default);
                                favImage.setTag(null);
                            }
                            // undo the layout after finish the process.
                            favImage.setEnabled(true);
                        }
                    });
                }
            }
        });

        addToFavLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A long press skips the toggle and opens the user's anime screen instead.
                Intent i = new Intent(AnimeDetailsActivity.this, UserAnimeActivity.class);
                startActivity(i);
                return true;
            }
        });

        addToListLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (SharedPrefHelper.getBooleanData(AnimeDetailsActivity.this, SharedPrefHelper.logged_in)){

                    BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(AnimeDetailsActivity.this);
                    bottomSheetDialog.setContentView(R.layout.add_anime_to_user_list_bottom_sheet);
                    bottomSheetDialog.setCancelable(true);
                    bottomSheetDialog.setCanceledOnTouchOutside(true);

                    // Each category pairs a display label and icon with the string stored in
                    // Firestore; those stored strings are the same five that
                    // checkIfAnimeListedInUserList switches on.
                    final List<UserCategoryAnimeModel> items = new ArrayList<>();
                    items.add(new UserCategoryAnimeModel("ارغب بمشاهدتها", R.drawable.want_watch_icon, true, false, "pin"));
                    items.add(new UserCategoryAnimeModel("اشاهدها حاليا", R.drawable.current_watch_icon, true, false, "watching"));
                    items.add(new UserCategoryAnimeModel("تم مشاهدتها", R.drawable.done_watch_icon, true, false, "completed"));
                    items.add(new UserCategoryAnimeModel("اكملها لاحقا", R.drawable.pause_watch_icon, true, false, "on_Hold"));
                    items.add(new UserCategoryAnimeModel("لا ارغب بمشاهدتها", R.drawable.no_watch_icon, true, false, "no_watching"));
                    // check it if the anime is listed before in top layout.
                    for (int i = 0; i < items.size(); i++){
                        if (items.get(i).getFireStoreType().equals(userAnimeType)){
                            items.get(i).setShowCheckMark(true);
                        }
                    }

                    RecyclerView recyclerView = bottomSheetDialog.findViewById(R.id.bottom_sheet_rec);
                    UserCategoryAnimeAdapter adapter = new UserCategoryAnimeAdapter(AnimeDetailsActivity.this, items);
                    GridLayoutManager layoutManager = new GridLayoutManager(AnimeDetailsActivity.this, 1);
                    recyclerView.setLayoutManager(layoutManager);
                    recyclerView.setHasFixedSize(true);
                    recyclerView.setAdapter(adapter);

                    adapter.setOnItemClickListener(new UserCategoryAnimeAdapter.onItemClickListener() {
                        @Override
                        public void onItemClick(int position) {
                            bottomSheetDialog.dismiss();
                            // here we initialize the anime type.
                            // if the user already added the anime to his list and want to remove it
                            if (items.get(position).getFireStoreType().equals(userAnimeType)){

                                addAnimeToList.setImageResource(R.drawable.add_to_playlist_icon);
                                // reset the top text
                                userAnimeTypeTextTop.setText("اضف لقائمتك");
                                userAnimeType = "";
                                removeAnimeFromUserList();
                            } else{
                                // if the user didn't add the anime to his list yet
                                addAnimeToList.setImageResource(items.get(position).getIconId());
                                userAnimeTypeTextTop.setText(items.get(position).getName());
                                // add the anime to user's list
                                addAnimeToUserList(items.get(position).getFireStoreType());
                            }
                        }
                    });

                    bottomSheetDialog.show();

                } else{
                    Toast.makeText(AnimeDetailsActivity.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                }
            }
        });

        animeName.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Copies the loaded name to the clipboard; returning false means the long press is
                // not reported as consumed.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("anime name", mainAnimeModel.getName());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(AnimeDetailsActivity.this, "تم نسخ الاسم", Toast.LENGTH_SHORT).show();
                return false;
            }
        });

        addRateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // open up a dialog the to the user to rate the anime
                if (!SharedPrefHelper.getBooleanData(AnimeDetailsActivity.this, SharedPrefHelper.logged_in)){
                    Toast.makeText(AnimeDetailsActivity.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                }else {
                    openRateDialog();
                }
            }
        });

        reviewsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent i = new Intent(AnimeDetailsActivity.this, AnimeReviewsActivity.class);
                i.putExtra("anime_id", mainAnimeModel.getDocId());
                i.putExtra("anime_name", mainAnimeModel.getName());
                startActivity(i);
            }
        });

        commentsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent i = new Intent(AnimeDetailsActivity.this, CommentsActivity.class);
                // The comments collection is a subcollection of the anime record's own document
                // path.
                i.putExtra("commentsColRef", mainAnimeModel.getDocRef() + "/comments");
                i.putExtra("animeId", mainAnimeModel.getDocId());
                i.putExtra("anime_name", mainAnimeModel.getName());
                startActivity(i);
            }
        });

        moreMalInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the anime's page on the MyAnimeList site using the record's mal_id.
                openBrowser(mainAnimeModel.getMal_id());
            }
        });

        witcherScoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Shows a fixed explanation of the score block in the simple alert dialog.
                openAlertDialog("متوسط تقييم مستخدمي أنمي ويتشر");
            }
        });

        animeName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A plain tap shows the full name in a dialog, and a long tap copies it to the
                // clipboard.
                openAlertDialog(mainAnimeModel.getName());
            }
        });

        adapter.setOnItemClickListener(new AnimeListAdapter.onItemClickListener() {
            @Override
            public void onItemClick(int position) {

                // Opens a new details screen for the tapped related anime; the view count is
                // incremented after the start call, which only queues the new activity.
                Intent intent = new Intent(AnimeDetailsActivity.this, AnimeDetailsActivity.class);
                intent.putExtra("name", items.get(position).getName());
                intent.putExtra("doc_ref", items.get(position).getDocRef());
                startActivity(intent);
                FireStoreHelper.incrementViewsNumber(items.get(position).getDocRef());
            }
        });

        moreRelatedAnimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // open up activity to show up all related anime.
                Intent i = new Intent(AnimeDetailsActivity.this, TagSearchActivity.class);
                // The cast to ArrayList holds because loadRelatedAnime assigns mal_ids a new
                // ArrayList; the list holds every related id, not only the ten that were queried.
                i.putStringArrayListExtra("related_anime", (ArrayList<String>) mal_ids);
                i.putExtra("tag_type", "related_anime");
                i.putExtra("tag_name", "ذات صلة");
                startActivity(i);
            }
        });

        animeCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The full-screen viewer uses the cover when there is one, then the large poster
                // entry, then poster_uri, which is the same order setAnimeInfo uses for the cover
                // view.
                if (mainAnimeModel.getCover_uri() != null){

                    Intent i = new Intent(AnimeDetailsActivity.this, ViewImageActivity.class);
                    i.putExtra("image_uri", mainAnimeModel.getCover_uri());
                    startActivity(i);

                }else if (mainAnimeModel.getPoster() != null && mainAnimeModel.getPoster().get("large") != null){
                    Intent i = new Intent(AnimeDetailsActivity.this, ViewImageActivity.class);
                    i.putExtra("image_uri", mainAnimeModel.getPoster().get("large").toString());
                    startActivity(i);
                }else{
                    Intent i = new Intent(AnimeDetailsActivity.this, ViewImageActivity.class);
                    i.putExtra("image_uri", mainAnimeModel.getPoster_uri());
                    startActivity(i);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown so its onTick no longer writes into the views of a finished
        // activity.
        if (nextEpTimer != null) {
            nextEpTimer.cancel();
        }
        super.onDestroy();
    }

    private void loadAds() {
        // Requests an interstitial ad and shows it as soon as it is received; the callback uses
        // the interstitialAd field, which is assigned by the statement that follows this request.
        AppLovinSdk.getInstance( this ).getAdService().loadNextAd( AppLovinAdSize.INTERSTITIAL, new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd ad) {
                interstitialAd.showAndRender( ad );
            }

            @Override
            public void failedToReceiveAd(int errorCode) {

            }
        } );
        interstitialAd = AppLovinInterstitialAd.create( AppLovinSdk.getInstance( this ), this );
    }

    private void openAlertDialog(String message) {

        // Title-less dialog that only shows the given message and closes when cancelled.
        Dialog dialog = new Dialog(AnimeDetailsActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog3);
        TextView alertMessage = dialog.findViewById(R.id.alert_message);
        alertMessage.setText(message);
        dialog.setCancelable(true);
        dialog.show();
    }

    private void openRateDialog() {

        // Rating dialog that starts at the current userRate; the star bar can be cleared, so its
        // value can fall to 0.
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.rate_anime_dialog);

        ScaleRatingBar ratingBar = dialog.findViewById(R.id.rating_bar);
        TextView rateText = dialog.findViewById(R.id.rate_text_view);
        TextView confirmText = dialog.findViewById(R.id.confirm_text);
        TextView cancelText = dialog.findViewById(R.id.cancel_text);
        TextView cancelRateText = dialog.findViewById(R.id.cancel_rate);

        // The big number is formatted as a whole number both at start and on every change, so a
        // half-star position such as 7.5 is shown as 7.
        rateText.setText(changeSizeOfRateNumber(userRate, true));
        ratingBar.setRating(userRate);
        ratingBar.setStarPadding(5);
        ratingBar.setClickable(true);
        ratingBar.setClearRatingEnabled(true);
        ratingBar.setEmptyDrawableRes(R.drawable.star_empty);
        ratingBar.setFilledDrawableRes(R.drawable.star_filled);
        ratingBar.setOnRatingChangeListener(new BaseRatingBar.OnRatingChangeListener() {
            @Override
            public void onRatingChange(BaseRatingBar ratingBar, float rating, boolean fromUser) {
                rateText.setText(changeSizeOfRateNumber(rating, true));
            }
        });
        dialog.setCancelable(true);

        // onclick listeners
        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The rating is truncated to an int before it is stored, for example 7.5 stars
                // becomes 7, and updateUserRate then writes that value.
                userRate = (int) ratingBar.getRating();
                updateUserRate(false);
                dialog.dismiss();
            }
        });
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        cancelRateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletes the stored rating first and only then resets userRate to 1, so the next
                // dialog starts from 1 again.
                updateUserRate(true);
                userRate = 1;
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Builds text like "7 /10", with the number bold and enlarged to 1.2 times. Html.fromHtml
     * removes the tags, so the span's end index equals the number's length in the plain text: for
     * rate 7.0 with makeInt it covers "7" (0 to 1), and without makeInt it covers "7.0" (0 to 3).
     */
    private Spannable changeSizeOfRateNumber(float rate, boolean makeInt){

        Spannable span;
        if (makeInt){
            span= new SpannableString(Html.fromHtml("<b>" + (int) rate + "</b>" + " /10"));
            span.setSpan(new RelativeSizeSpan(1.2f), 0,
                    String.valueOf((int) rate).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else{
            span= new SpannableString(Html.fromHtml("<b>" + rate + "</b>" + " /10"));
            span.setSpan(new RelativeSizeSpan(1.2f), 0,
                    String.valueOf(rate).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return span;
    }

    /**
     * Same formatting as changeSizeOfRateNumber, for a number that is already a string: "8.25"
     * gives "8.25 /10" with the first four characters enlarged.
     */
    private Spannable changeSizeOfRateNumber2(String rate){

        Spannable span = new SpannableString(Html.fromHtml("<b>" + rate + "</b>" + " /10"));
        span.setSpan(new RelativeSizeSpan(1.2f), 0,
                String.valueOf(rate).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    /**
     * The rating lives at ratings/{userId} under the anime document; cancelling deletes that
     * document and saving overwrites it with the rate and a server timestamp.
     */
    private void updateUserRate(boolean cancelRate) {

        // update user rate.
        String userId = SharedPrefHelper.getStringData(this, SharedPrefHelper.user_doc_id);
        String docRef = mainAnimeModel.getDocRef() + "/ratings/" + userId;

        if (cancelRate){
            // The views are updated right away without waiting for the write or delete to finish,
            // so a failed write leaves the shown rating different from what is stored.
            FirebaseFirestore.getInstance().document(docRef).delete();

            rateImage.setImageResource(R.drawable.star_empty);
            userRateTextTop.setText("اضف تقييم");

        }else{
            Map<String, Object> map = new HashMap<>();
            map.put("rate", userRate);
            map.put("date", FieldValue.serverTimestamp());

            FirebaseFirestore.getInstance().document(docRef).set(map);
            userRateTextTop.setText(changeSizeOfRateNumber(userRate, true));
            rateImage.setImageResource(R.drawable.star_filled);
        }
    }

    private void loadUserRate() {

        // load user rate
        String userId = SharedPrefHelper.getStringData(this, SharedPrefHelper.user_doc_id);
        // Uses the docRef field instead of mainAnimeModel, because this runs in onCreate before
        // the anime record has loaded.
        String docRef2 = this.docRef + "/ratings/" + userId;

        FirebaseFirestore.getInstance().document(docRef2).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {

                // The view is only changed when a stored "rate" exists; otherwise userRate stays
                // at 1 and the layout keeps its default text.
                if (task.isSuccessful() && task.getResult() != null && task.getResult().getLong("rate") != null){

                    userRate = task.getResult().getLong("rate").intValue();
                    userRateTextTop.setText(changeSizeOfRateNumber(userRate, true));
                    rateImage.setImageResource(R.drawable.star_filled);

                }
            }
        });
    }

    /**
     * Makes sure the user's episodes_watched document for this anime exists; merging only the
     * user_id field keeps any other fields the document already has.
     */
    private void initEpisodesWatchedDoc() {

        String userId = SharedPrefHelper.getStringData(this, SharedPrefHelper.user_doc_id);
        String docRef = "users/" + userId + "/episodes_watched/" + mainAnimeModel.getDocId();

        Map<String, Object> map = new HashMap<>();
        map.put("user_id", userId);
        FirebaseFirestore.getInstance().document(docRef).set(map, SetOptions.merge());
    }

    private void addAnimeToUserList(String type) {

        // Set before the write so the bottom sheet's check mark reflects the new choice even while
        // the write is still pending.
        userAnimeType = type;

        // Each time a category is chosen, views is reset to 0 and date to the server time; the
        // merge keeps any other fields the document already holds.
        HashMap<String, Object> map = new HashMap<>();
        map.put("doc_ref", mainAnimeModel.getDocRef());
        map.put("type", type);
        map.put("views", 0);
        map.put("date", FieldValue.serverTimestamp());

        String userId = SharedPrefHelper.getStringData(this, SharedPrefHelper.user_doc_id);
        String collectionRef = "users/" + userId + "/user_anime";
        // The user-list document id is the anime path with the "anime_list/" prefix removed, which
        // is the same id checkIfAnimeListedInUserList reads.
        String animeDoc = mainAnimeModel.getDocRef().replace("anime_list/", "");

        FirebaseFirestore.getInstance().collection(collectionRef)
                .document(animeDoc)
                .set(map, SetOptions.merge())
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {

                    }
                });
    }

    /**
     * Deletes the list entry under the same derived document id that addAnimeToUserList writes to;
     * the result of the delete is not checked.
     */
    private void removeAnimeFromUserList() {

        String userId = SharedPrefHelper.getStringData(this, SharedPrefHelper.user_doc_id);
        String collectionRef = "users/" + userId + "/user_anime";
        String animeDoc = mainAnimeModel.getDocRef().replace("anime_list/", "");

        FirebaseFirestore.getInstance().collection(collectionRef)
                .document(animeDoc)
                .delete();
    }

    private void checkIfAnimeListedInFav() {
        // disable the layout
        favImage.setEnabled(false);
        // check if the user have already added this anime to his favorites.
        // get the user id doc to check in the fav collection.
        String userDocId = SharedPrefHelper.getStringData(this, SharedPrefHelper.user_doc_id);
        // make a query to the firestore database to get the collection and its user doc.
        FirebaseFirestore.getInstance().collection(FireStoreHelper.getFavAnimeColRef(userDocId))
                .whereEqualTo("anime_doc_id", docRef).get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        // if successful then check the size of the anime
                        if (task.isSuccessful()) {
                            // if the size is more than zero then show the heart icon is clicked. And set a tag.
                            if (task.getResult() != null && task.getResult().getDocuments().size() >= 1) {
                                favImage.setImageResource(R.drawable.heart_icon_color_white);
                                favImage.setTag("tagged");
                                // save the ref of the favorite doc.
                                favAnimeDocRef = FireStoreHelper.getFavAnimeColRef(userDocId) + "/" + task.getResult().getDocuments().get(0).getId();
                            }
                            // enable the layout.
                            favImage.setEnabled(true);
                        }
                    }
                });
    }

    private void checkIfAnimeListedInUserList() {

        String userId = SharedPrefHelper.getStringData(this, SharedPrefHelper.user_doc_id);
        String collectionRef = "users/" + userId + "/user_anime";
        // replace anime_list/ from docRef to let the id compatible with doc names.
        String animeDoc = docRef.replace("anime_list/", "");

        // Reads the single list document for this anime; a missing document turns into a null
        // model, which leaves the default icon and label in place.
        FirebaseFirestore.getInstance().collection(collectionRef)
                .document(animeDoc)
                .get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        // here we get and set the userAnimeType data for the anime we currently open.
                        if (task.isSuccessful() && task.getResult() != null){

                            userAnimeModel = task.getResult().toObject(UserAnimeModel.class);
                            if (userAnimeModel != null) {

                                userAnimeType = userAnimeModel.getType();
                                // Maps each of the five stored category strings to the same icon
                                // and label the bottom sheet uses; any other value leaves the
                                // defaults.
                                switch (userAnimeType) {
                                    case "completed":
                                        addAnimeToList.setImageResource(R.drawable.done_watch_icon);
                                        userAnimeTypeTextTop.setText("تم مشاهدتها");
                                        break;
                                    case "watching":
                                        addAnimeToList.setImageResource(R.drawable.current_watch_icon);
                                        userAnimeTypeTextTop.setText("اشاهدها حاليا");
                                        break;
                                    case "pin":
                                        addAnimeToList.setImageResource(R.drawable.want_watch_icon);
                                        userAnimeTypeTextTop.setText("ارغب بمشاهدتها");
                                        break;
                                    case "on_Hold":
                                        addAnimeToList.setImageResource(R.drawable.pause_watch_icon);
                                        userAnimeTypeTextTop.setText("اكملها لاحقا");
                                        break;
                                    case "no_watching":
                                        addAnimeToList.setImageResource(R.drawable.no_watch_icon);
                                        userAnimeTypeTextTop.setText("لا ارغب بمشاهدتها");
                                        break;
                                }
                            }
                        }
                    }
                });
    }

    private void loadAnimeInfo() {
        // Reached again from the error layout's retry button; without a docRef, the error layout
        // simply shows again.
        if (docRef == null) {
            initErrorLayout();
            return;
        }
        FirebaseFirestore.getInstance()
                .document(docRef)
                .get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            if (task.getResult() != null) {

                                // toObject returns null for a document that does not exist, and
                                // that case is shown as a load error rather than an empty screen.
                                mainAnimeModel = task.getResult().toObject(AnimeModel.class);
                                if (mainAnimeModel != null) {
                                    // Rebuilds the record's docRef from MAIN_COLLECTION and the
                                    // document id; the favorites, list, rating and comments paths
                                    // are all derived from this value.
                                    mainAnimeModel.setDocRef(FireStoreHelper.MAIN_COLLECTION + "/" + task.getResult().getId());

                                    // The order matters: setAnimeInfo fills the views, and
                                    // loadRelatedAnime reads related ids from the same
                                    // mainAnimeModel that was just set.
                                    setAnimeInfo();
                                    initEpisodesWatchedDoc();
                                    // load the related anime to the current anime.
                                    loadRelatedAnime();

                                }else{
                                    initErrorLayout();
                                }
                            }
                        }else{
                            // create an alert layout that describes the error.
                            // to allow the user re-load the data.
                            initErrorLayout();
                        }
                    }
                });
    }

    /**
     * Fills every view from mainAnimeModel. Each optional field falls back to a placeholder or
     * hides its layout, and at the end the countdown is started only when a next-episode time
     * exists.
     */
    private void setAnimeInfo() {
        // init poster
        Glide.with(this).setDefaultRequestOptions(
                new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter()
        )
                .load(mainAnimeModel.getPoster_uri()).into(animePoster);

        // Cover source order: cover_uri, then the poster map's "large" entry, then poster_uri;
        // centerCrop is used for the cover while the poster uses fitCenter.
        if (mainAnimeModel.getCover_uri() != null){

            Glide.with(this).setDefaultRequestOptions(
                    new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop()
            )
                    .load(mainAnimeModel.getCover_uri()).into(animeCover);

        }else{
            if (mainAnimeModel.getPoster() != null){

                Glide.with(this).setDefaultRequestOptions(
                        new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop()
                )
                        .load(mainAnimeModel.getPoster().get("large")).into(animeCover);
            }else {

                Glide.with(this).setDefaultRequestOptions(
                        new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop()
                )
                        .load(mainAnimeModel.getPoster_uri()).into(animeCover);
            }
        }

        animeName.setText(mainAnimeModel.getName());
        animeStory.setSeeMoreText("اظهار المزيد", "اخفاء المزيد");
        animeStory.setSeeMoreTextColor(R.color.colorAccent);
        animeStory.setContent(mainAnimeModel.getStory());
        // For this one type value, the duration heading is switched to the movie wording.
        if ("فيلم".equals(mainAnimeModel.getType())) {
            animeDurationTitle.setText("مدة الفيلم : ");
        }

        // A duration of 0 is treated as unknown and shown as "?".
        if (mainAnimeModel.getDuration() != 0){
            animeDuration.setText(mainAnimeModel.getDuration() + " دقيقة");
        }else{
            animeDuration.setText("?");
        }

        // The loading animation is swapped for the info layout here, before the optional sections
        // are filled.
        lottieAnimationView.setVisibility(View.GONE);
        infoLayout.setVisibility(View.VISIBLE);

        // set tags.
        if (mainAnimeModel.getTags() != null){
            setAnimeTags();
        }else{
            animeTags.setVisibility(View.GONE);
        }

        // The note stores a message and a Timestamp; the timestamp is turned into epoch
        // milliseconds for the relative-time text.
        if (mainAnimeModel.getNote() != null){

            animeNote.setText(mainAnimeModel.getNote().get("message").toString());
            Timestamp timestamp = (Timestamp) mainAnimeModel.getNote().get("date");
            Date date = timestamp.toDate();
            long millisecond = date.getTime();
            animeNoteTime.setText(StaticMethods.getTimeAgo(millisecond));

        } else{
            snippetNoteLayout.setVisibility(View.GONE);
        }

        if (mainAnimeModel.getDetails() != null){

            Details details = mainAnimeModel.getDetails();

            // check the state
            if("لم يتم بثه بعد".equals(details.getState())){

                addRateLayout.setVisibility(View.GONE);
                reviewsLayout.setVisibility(View.GONE);
                witcherScoreLayout.setVisibility(View.GONE);
                watchEpisodesLayout.setVisibility(View.GONE);
                mainAnimeModel.getDetails().setMal_num_scoring_users(0);
            }

            if (details.getState() != null){
                animeQuickDetailsText1.setText(details.getState());
            }

            // The first quick-details line is the state followed by the season, with one word
            // removed, or by the year when there is no season, joined by a bullet; for example,
            // state S and year 2020 gives "S  •  2020".
            if (details.getSeason() != null){
                animeQuickDetailsText1.append("  •  " + details.getSeason().replace("عام ", ""));
            }else if (details.getYear() != null){
                animeQuickDetailsText1.append("  •  " + details.getYear());
            }

            if(mainAnimeModel.getType() != null){
                animeQuickDetailsText2.setText(mainAnimeModel.getType());
            }

            // The second line is the type followed by episode count and age rating, each added
            // only when present.
            if (details.getEps_num() != null){
                animeQuickDetailsText2.append("  •  " + details.getEps_num());
            }

            if (details.getAge() != null){
                animeQuickDetailsText2.append("  •  " + details.getAge());
            }

            // init anime info.
            if (details.getSource() != null){
                animeSource.setText(details.getSource());
            }else{
                animeSource.setText("غير متوفر");
            }

            if (details.getStart_date() != null){
                animeDate1.setText(details.getStart_date());
            }else{
                animeDate1.setText("?");
            }

            if (details.getEnd_date() != null){
                animeDate2.setText(details.getEnd_date());
            }else{
                animeDate2.setText("?");
            }

            if (details.getStudio() != null){
                // init  anime studio.
                setStudioTags(details.getStudio());

            }


            if (details.getEnglish_title() != null){
                englishTitle.setText(details.getEnglish_title());
            }else{
                englishTitle.setText("غير متوفر");
            }

            // Scores are shown with exactly two decimals: an average of 8.5 becomes "8.50" and 0
            // becomes "0.00".
            String rate = new DecimalFormat("0.00").format(mainAnimeModel.getAverage_rate());
            allUsersRatesNumber.setText(rate);

            String malMean = new DecimalFormat("0.00").format(mainAnimeModel.getDetails().getMal_mean());
            malScore.setText(malMean);
            malScoreNumUsers.setText("(" + mainAnimeModel.getDetails().getMal_num_scoring_users() + ")");
            malRank.setText("#" + mainAnimeModel.getDetails().getMal_rank());

        }

        // nextEpTimeInSec is an epoch time in seconds; 0 or less means there is no upcoming
        // episode, and the timer text is hidden.
        if (mainAnimeModel.getNextEpTimeInSec() > 0){
            setNextEpTime(mainAnimeModel.getNextEpTimeInSec());

        }else{
            episodeTimer.setVisibility(View.GONE);
        }

    }

    /**
     * First tries to open the URL with an explicit Chrome launcher component; if that activity is
     * not found, it falls back to a plain VIEW intent for whichever app handles the URL.
     */
    private  void openBrowser(String mal_id) {

        String url = "https://myanimelist.net/anime/" + mal_id;

        try
        {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.setComponent(ComponentName.unflattenFromString("com.android.chrome/com.android.chrome.Main"));
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            i.setData(Uri.parse(url));

            startActivity(i);
        }
        catch (ActivityNotFoundException e)
        {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
        }
    }

    private void setNextEpTime(Long nextTime) {


        // Converts the absolute epoch seconds into the remaining time: for a next episode 3600
        // seconds from now, time is 3600, then 3,600,000 ms. A time that has already passed gives
        // a zero or negative duration, and the timer finishes at once.
        long time = nextTime - (System.currentTimeMillis() / 1000);
        Log.e("time 1 : ", String.valueOf(System.currentTimeMillis() / 1000));
        Log.e("time 2 : ", String.valueOf(time));
        time *= 1000;

        // Ticks once per second, showing the remaining time formatted by
        // StaticMethods.getRemainingTime; when it reaches the end, a fixed "soon" message replaces
        // the countdown.
        nextEpTimer = new CountDownTimer(time, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

                episodeTimer.setText("حلقة جديدة بعد : "
                        + StaticMethods.getRemainingTime(millisUntilFinished)
                        + " (وقت تقريبي)");
            }

            @Override
            public void onFinish() {

                episodeTimer.setText("حلقة جديدة بعد قليل...");
            }
        }.start();
    }

    private void setAnimeTags() {

        // Selected and deselected chips share the same colors and have zero-length transitions, so
        // tapping never changes how a chip looks.
        new ChipCloud.Configure()
                .chipCloud(animeTags)
                .selectedColor(getResources().getColor(R.color.colorBackground3))
                .selectedFontColor(getResources().getColor(R.color.grey))
                .deselectedColor(getResources().getColor(R.color.colorBackground3))
                .deselectedFontColor(getResources().getColor(R.color.grey))
                .selectTransitionMS(0)
                .deselectTransitionMS(0)
                .labels(mainAnimeModel.getTags().toArray(new String[]{}))
                .mode(ChipCloud.Mode.SINGLE)
                .allCaps(false)
                .gravity(FlowLayout.Gravity.RIGHT)
                .textSize(getResources().getDimensionPixelSize(R.dimen.anime_details_tags_text_size))
                .verticalSpacing(getResources().getDimensionPixelSize(R.dimen.vertical_spacing))
                .minHorizontalSpacing(getResources().getDimensionPixelSize(R.dimen.min_horizontal_spacing))
                .chipListener(new ChipListener() {
                    // In SINGLE mode a second tap on a chip deselects it, so both callbacks open
                    // the same search; the index matches the label order of getTags.
                    @Override
                    public void chipSelected(int index) {
                        // here is where we search about the anime when the tag clicked by the user
                        openTagSearchActivity(mainAnimeModel.getTags().get(index), "Genre");
                    }

                    @Override
                    public void chipDeselected(int index) {
                        openTagSearchActivity(mainAnimeModel.getTags().get(index), "Genre");
                    }
                })
                .build();
    }

    /**
     * Same chip setup as setAnimeTags, but for studios; the callbacks read the studio list from
     * mainAnimeModel, which is the list setAnimeInfo passes in as tags.
     */
    private  void setStudioTags(List<String> tags) {
        new ChipCloud.Configure()
                .chipCloud(studioTags)
                .selectedColor(getResources().getColor(R.color.colorBackground3))
                .selectedFontColor(getResources().getColor(R.color.grey))
                .deselectedColor(getResources().getColor(R.color.colorBackground3))
                .deselectedFontColor(getResources().getColor(R.color.grey))
                .selectTransitionMS(0)
                .deselectTransitionMS(0)
                .labels(tags.toArray(new String[]{}))
                .mode(ChipCloud.Mode.SINGLE)
                .allCaps(false)
                .gravity(FlowLayout.Gravity.RIGHT)
                .textSize(getResources().getDimensionPixelSize(R.dimen.anime_details_tags_text_size))
                .verticalSpacing(getResources().getDimensionPixelSize(R.dimen.vertical_spacing))
                .minHorizontalSpacing(getResources().getDimensionPixelSize(R.dimen.min_horizontal_spacing))
                .chipListener(new ChipListener() {
                    @Override
                    public void chipSelected(int index) {
                        // here is where we search about the anime when the tag clicked by the user
                        openTagSearchActivity(mainAnimeModel.getDetails().getStudio().get(index), "studio");
                    }

                    @Override
                    public void chipDeselected(int index) {
                        openTagSearchActivity(mainAnimeModel.getDetails().getStudio().get(index), "studio");
                    }
                })
                .build();
    }

    /**
     * Opens the tag search screen with the tag text and its kind, which is "Genre" from the tag
     * chips and "studio" from the studio chips.
     */
    public void openTagSearchActivity(String tag, String tagType){

        // open the tag search activity for the clicked tag.
        Intent i = new Intent(AnimeDetailsActivity.this, TagSearchActivity.class);
        i.putExtra("tag_name", tag);
        i.putExtra("tag_type", tagType);
        startActivity(i);
    }

    /**
     * Passes the milliseconds through android.text.format.Time and returns its toMillis result; if
     * anything throws, the stack trace is printed and the input comes back unchanged.
     */
    public static long utcToLocal(long utcTime)
    {
        try {
            Time time = new Time();
            time.set(utcTime);
            return time.toMillis(true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return utcTime;
        }
    }

    /**
     * Sets the toolbar title from the "name" extra, which related-anime taps supply, and makes the
     * navigation button close the screen.
     */
    private void initToolbar(){
        MaterialToolbar toolbar = findViewById(R.id.material_toolbar);
        toolbar.setTitle(getIntent().getStringExtra("name"));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Replaces the loading and info views with the error layout; the message depends on whether
     * the device currently reports a network connection.
     */
    private void initErrorLayout() {
        // gone unneeded layouts.
        lottieAnimationView.setVisibility(View.GONE);
        infoLayout.setVisibility(View.INVISIBLE);

        // init the error layout
        RelativeLayout errorLayout = findViewById(R.id.loading_error_layout);
        ImageView errorImage = findViewById(R.id.loading_error_image);
        TextView errorText = findViewById(R.id.loading_error_message);
        Button errorBtn = findViewById(R.id.loading_error_btn);

        // check the error.
        // if the user doesn't have a connected internet then it's an internet problem.
        if (!StaticMethods.checkConnection(this)) {
            errorText.setText(getText(R.string.no_internet_connection));
        }
        else{
            errorText.setText(getText(R.string.error_in_loading));
        }
        // set layout visibility.
        errorLayout.setVisibility(View.VISIBLE);

        // set the onclick listener on the error button, that make the reloading possible.
        errorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // make the lottie visible, that mean the process started again and it loading.
                lottieAnimationView.setVisibility(View.VISIBLE);
                // gone all other layouts.
                errorLayout.setVisibility(View.GONE);

                // implement the code again.
                loadAnimeInfo();
            }
        });
    }

    private void loadRelatedAnime() {

        // nothing to show when there are no related anime.

        if (mainAnimeModel.getRelated_anime_ids().size() == 0){
            return;
        }

        mal_ids = new ArrayList<>();
        for (int i = 0; i < mainAnimeModel.getRelated_anime_ids().size(); i++){

            // Reaching index 10 means there are more than ten related anime, so the "more" link is
            // shown; for example, twelve related entries show the link.
            if (i == 10){
                moreRelatedAnimeText.setVisibility(View.VISIBLE);
            }
            mal_ids.add(String.valueOf(mainAnimeModel.getRelated_anime_ids().get(i).getMal_id()));
        }

        List<String> mal_ids2 = new ArrayList<>();
        // The query uses at most the first ten ids; subList returns a view backed by mal_ids
        // rather than a separate list.
        if (mal_ids.size() > 10){
            // get just the first 10 items in the list
            mal_ids2 = mal_ids.subList(0, 10);
        }else{
            mal_ids2.addAll(mal_ids);
        }

        FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
                    .whereIn("mal_id", mal_ids2)
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {

                            if (task.isSuccessful()){
                                if (task.getResult() != null) {

                                    // When none of the related ids exist in the main collection,
                                    // the related layout stays hidden.
                                    if (task.getResult().size() == 0){
                                        return;
                                    }

                                    relatedAnimeLayout.setVisibility(View.VISIBLE);
                                    // Documents arrive in query order, not in the order of the
                                    // related list, and each one is tagged and added to items
                                    // before a single refresh.
                                    for (DocumentSnapshot documentSnapshot : task.getResult()){

                                        if (documentSnapshot != null){
                                            addObjectToItems(documentSnapshot);
                                        }
                                    }

                                    showResults();

                                }
                            }else if (task.getException() != null ){

                                StaticMethods.printError(task.getException().getMessage());
                            }
                        }
                    });
    }

    /**
     * Converts one result into a model with its own docRef and adds it to items, so that tapping
     * it opens its details screen.
     */
    private void addObjectToItems(DocumentSnapshot documentSnapshot) {

        AnimeModel animeModel = documentSnapshot.toObject(AnimeModel.class);
        if (animeModel != null) {
            animeModel.setDocRef(FireStoreHelper.createDocRef(FireStoreHelper.MAIN_COLLECTION, documentSnapshot.getId()));

            // set anime relation (example : sequel, prequel ...)
            for (int i = 0; i < mainAnimeModel.getRelated_anime_ids().size(); i++){

                // The stored mal_id is a string while the related entry's is not, so it is
                // converted with String.valueOf before comparing; each matching entry's relation
                // type picks the Arabic label.
                if (animeModel.getMal_id().equals(String.valueOf(mainAnimeModel.getRelated_anime_ids().get(i).getMal_id()))){

                    if (mainAnimeModel.getRelated_anime_ids().get(i).getRelation_type().equals("prequel")){
                        animeModel.setTag("السابق");
                    }
                    if (mainAnimeModel.getRelated_anime_ids().get(i).getRelation_type().equals("sequel")){
                        animeModel.setTag("التالي");
                    }
                    // Both parent_story and full_story get the same label; relation types not
                    // named here leave the model untagged.
                    if (mainAnimeModel.getRelated_anime_ids().get(i).getRelation_type().equals("parent_story") || mainAnimeModel.getRelated_anime_ids().get(i).getRelation_type().equals("full_story")){
                        animeModel.setTag("القصة الرئيسية");
                    }
                    if (mainAnimeModel.getRelated_anime_ids().get(i).getRelation_type().equals("side_story")){
                        animeModel.setTag("قصة جانبية");
                    }
                    if (mainAnimeModel.getRelated_anime_ids().get(i).getRelation_type().equals("summary")){
                        animeModel.setTag("ملخص");
                    }
                }
            }

            items.add(animeModel);
        }
    }

    /**
     * Refreshes the adapter over the shared items list and swaps the second loading animation for
     * the related list.
     */
    public void showResults() {

        adapter.notifyDataSetChanged();
        lottieAnimationView2.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }
}
