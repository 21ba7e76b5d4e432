/*
 * Shows the details screen for one anime, read from the Firestore document path passed in the
 * doc_ref extra, and lets a signed-in user favourite it, file it under a watch-list category and
 * rate it. onCreate binds the views, reads the user's list entry and rating, then calls
 * loadAnimeInfo. That call fills mainAnimeModel and feeds setAnimeInfo, which draws the page and
 * then starts the favourite check, the tab pager, the pinned reviews and the episodes-watched
 * document. Click handlers and dialogs share mainAnimeModel, userId, userAnimeType and userRate,
 * so most of them assume the anime document has already loaded.
 */
package com.example.animewitcher.activites;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdService;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.example.animewitcher.R;
import com.example.animewitcher.activites.user.UserProfileActivity;
import com.example.animewitcher.animelist.Details;
import com.example.animewitcher.characters.AnimeCharactersFragment;
import com.example.animewitcher.dialogs.LargeImageDialog;
import com.example.animewitcher.dialogs.userListBottomSheet.UserCategoryAnimeAdapter;
import com.example.animewitcher.dialogs.userListBottomSheet.UserCategoryAnimeModel;
import com.example.animewitcher.fragments.RelatedAnimeFragment;
import com.example.animewitcher.fragments.SimilarAnimeFragment;
import com.example.animewitcher.litepal_models.FavAnime;
import com.example.animewitcher.models.AnimeModel;
import com.example.animewitcher.reviews.AnimeReviewsActivity;
import com.example.animewitcher.reviews.PinnedReviewsAdapter;
import com.example.animewitcher.reviews.UserReviewsActivity;
import com.example.animewitcher.reviews.WrapContentLinearLayoutManager;
import com.example.animewitcher.reviews.models.ReviewModel;
import com.example.animewitcher.tags_search.TagSearchActivity;
import com.example.animewitcher.user.fav_anime.FavAnimeModel;
import com.example.animewitcher.user.user_animes.UserAnimeActivity;
import com.example.animewitcher.user.user_animes.UserAnimeModel;
import com.example.animewitcher.user.user_animes.UserAnimePagerAdapter;
import com.example.animewitcher.utils.FireStoreHelper;
import com.example.animewitcher.utils.SharedPrefHelper;
import com.example.animewitcher.utils.StaticMethods;
import com.example.animewitcher.utils.WitcherDialog;
import com.example.animewitcher.utils.chips.ChipCloud;
import com.example.animewitcher.utils.chips.ChipListener;
import com.example.animewitcher.utils.chips.FlowLayout;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.functions.FirebaseFunctions;
import com.startapp.sdk.adsbase.StartAppAd;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsShowOptions;
import com.willy.ratingbar.BaseRatingBar;
import com.willy.ratingbar.ScaleRatingBar;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import org.litepal.LitePal;

/**
 * Most fields below are view references bound once in onCreate. The rest hold state that the
 * Firestore callbacks fill and the click handlers later read.
 */
public class AnimeDetailsActivity extends AppCompatActivity {

    private ImageView animePoster;
    private ImageView animeCover;

    private TextView animeName;
    private TextView dubbedTagText;
    private TextView animeNameEnglish;
    private TextView animeStory;
    private TextView animeSource;
    private TextView animeDuration;
    private TextView animeDurationTitle;
    private TextView animeNote;
    private TextView animeNoteTime;
    ConstraintLayout countdownLayout;
    private TextView daysCounter;
    private TextView hoursCounter;
    private TextView minutesCounter;
    private CardView secondsCounterLayout;
    private CardView minutesCounterLayout;
    private CardView hoursCounterLayout;
    private CardView daysCounterLayout;
    private TextView secondsCounter;
    private TextView animeQuickDetailsText1;
    private TextView animeQuickDetailsText2;
    private ProgressBar lottieAnimationView;
    private TextView witcherScore;
    private TextView animeDate1;
    private TextView animeDate2;
    private TextView userAnimeTypeTextTop;
    private TextView englishTitle;
    private TextView malScore;
    private TextView malScoreNumUsers;
    private TextView malRank;
    private TextView readMoreText;
    private TextView malRankText;
    private TextView userRateTextTop;

    private LinearLayout infoLayout;
    private LinearLayout addToFavLayout;
    private LinearLayout addToListLayout;
    private LinearLayout addRateLayout;
    private LinearLayout moreMalInfoLayout;
    private LinearLayout studioLayout;
    private LinearLayout sourceLayout;
    private LinearLayout englishTitleLayout;
    private LinearLayout broadcastingDateLayout;
    private CardView snippetNoteLayout;
    private CardView trailerCardView;
    private CardView watchEpisodesLayout;
    private CardView witcherScoreLayout;
    private CardView myAnimeListCardView;
    private CardView ecchiCardView;


    private ImageView favImage;
    private ImageView trailerImage;
    private ImageView addAnimeToList;
    private ImageView backButton;
    private ImageView myAnimeListLogo;
    private ImageView readMoreImage;
    private ImageView malStar;
    private ImageView rateImage;

    private ChipCloud animeTags;
    private ChipCloud studioTags;

    /**
     * Firestore user document id read from shared preferences in onCreate; null when no user id is
     * stored, which skips every per-user read at startup.
     */
    private String userId;
    /**
     * Firestore type key of the list category the user filed this anime under. It stays null until
     * checkIfAnimeListedInUserList finds an entry, becomes "" after a removal, and is compared
     * against bottom-sheet items to place the check mark.
     */
    private String userAnimeType;
    /**
     * Firestore document path of the anime as passed in the intent; every query for ratings,
     * reviews, trailer and characters is built by appending to it.
     */
    private String docRef;
    /**
     * Parsed anime document, null until loadAnimeInfo succeeds; most click handlers dereference it
     * directly.
     */
    private AnimeModel mainAnimeModel;
    /**
     * Snapshot of the user's list entry for this anime, filled by checkIfAnimeListedInUserList
     * only to read its type.
     */
    private UserAnimeModel userAnimeModel;

    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Ids of related anime passed to RelatedAnimeFragment, built in setUpViewPager.
     */
    private List<String> mal_ids;

    //user anime rate
    private int userRate = 1;

    //pinned reviews
    private RecyclerView.LayoutManager layoutManager;
    private PinnedReviewsAdapter pinnedReviewsAdapter;
    /**
     * Backing list shared with pinnedReviewsAdapter; loadReviews appends to it and shuffles it in
     * place, so the adapter always sees the same list instance.
     */
    private List<ReviewModel> pinnedReviewsItems = new ArrayList<>();
    private RecyclerView pinnedReviewsRecycler;
    private ProgressBar pinnedReviewsProgress;
    private RelativeLayout pinnedReviewsLayout;


    //applovin ads
    private AppLovinInterstitialAdDialog interstitialAd;

    //cover link
    private String currentLoadedCoverUrl;

    /**
     * Countdown to the next episode, created in setNextEpTime and cancelled in onDestroy so its
     * ticks stop touching views once the screen is gone.
     */
    private CountDownTimer nextEpTimer;

    /**
     * Binds views, validates the doc_ref extra, starts the asynchronous loads and wires every
     * click handler. Loads run in parallel and finish in any order, which is why each callback
     * checks its own data before touching the UI.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anime_details);
        // Read before the doc_ref check so the per-user loads below can branch on it.
        userId = SharedPrefHelper.getStringData(this, SharedPrefHelper.user_doc_id);

        // Lays content out behind the status bar, clears the translucent flag and makes the bar
        // transparent so the cover image shows through it.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setWindowFlag(AnimeDetailsActivity.this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);

        //init
        animePoster = findViewById(R.id.anime_poster);
        animeCover = findViewById(R.id.anime_cover);
        animeName = findViewById(R.id.anime_title);
        dubbedTagText = findViewById(R.id.anime_view_holder_dubbed_tag);

        animeNameEnglish = findViewById(R.id.anime_title_english);
        animeStory = findViewById(R.id.snippet_text_anime_story);
        animeSource = findViewById(R.id.snippet_text_anime_source);
        animeDurationTitle = findViewById(R.id.snippet_anime_info_duration_text);
        animeDuration = findViewById(R.id.snippet_text_anime_duration);
        lottieAnimationView = findViewById(R.id.progress_bar);
        infoLayout = findViewById(R.id.info_layout);
        animeTags = findViewById(R.id.anime_tags);
        trailerImage = findViewById(R.id.trailer_image_view);
        trailerCardView = findViewById(R.id.trailer_card_view);
        watchEpisodesLayout = findViewById(R.id.open_episodes_layout);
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
        userAnimeTypeTextTop = findViewById(R.id.add_anime_to_list_type);
        studioTags = findViewById(R.id.studio_tags);
        englishTitle = findViewById(R.id.english_title_text);
        malScore = findViewById(R.id.mall_score);
        malScoreNumUsers = findViewById(R.id.mall_score_num_users);
        malRank = findViewById(R.id.mal_rank);
        moreMalInfoLayout = findViewById(R.id.mal_more_details_layout);
        witcherScore = findViewById(R.id.witcher_score);
        witcherScoreLayout = findViewById(R.id.witcher_score_layout);
        myAnimeListCardView = findViewById(R.id.my_anime_list_card_view);
        myAnimeListLogo = findViewById(R.id.my_anime_list_logo);
        readMoreImage = findViewById(R.id.read_more_image);
        readMoreText = findViewById(R.id.read_more_text);
        malRankText = findViewById(R.id.mal_rank_text);
        malStar = findViewById(R.id.mal_star);
        backButton = findViewById(R.id.back_button);
        englishTitleLayout = findViewById(R.id.english_title_layout);
        studioLayout = findViewById(R.id.studio_layout);
        broadcastingDateLayout = findViewById(R.id.broadcasting_date_layout);
        sourceLayout = findViewById(R.id.source_layout2);
        countdownLayout = findViewById(R.id.countdown_layout);
        daysCounter = findViewById(R.id.days_counter);
        hoursCounter = findViewById(R.id.hours_counter);
        minutesCounter = findViewById(R.id.minutes_counter);
        secondsCounter = findViewById(R.id.seconds_counter);
        daysCounterLayout = findViewById(R.id.days_counter_layout);
        hoursCounterLayout = findViewById(R.id.hours_counter_layout);
        minutesCounterLayout = findViewById(R.id.minutes_counter_layout);
        secondsCounterLayout = findViewById(R.id.seconds_counter_layout);

        ecchiCardView = findViewById(R.id.ecchi_warning_card_view);


        // Without a document path, the error layout is shown and no other setup runs, so no click
        // listeners are attached.
        if (getIntent().getStringExtra("doc_ref") != null) {
            // Read again here only after the null check above has passed.
            docRef = getIntent().getStringExtra("doc_ref");
        } else {
            //error
            initErrorLayout();
            return;
        }

        // Set up before any load starts so loadReviews always finds the adapter and recycler
        // ready.
        initPinnedReviewsRecycler();

        // These two reads depend only on docRef and userId, so they can start before the anime
        // document arrives.
        if (userId != null) {
            checkIfAnimeListedInUserList();
            loadUserRate();
        }

        //load anime details
        loadAnimeInfo();

        //on back arrow click
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        //on episodes button click
        watchEpisodesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //open episodes activity
                Intent intent = new Intent(AnimeDetailsActivity.this, EpisodesActivity.class);
                // Passes the episodes collection path plus the name, poster, type and id fields
                // from the loaded model, along with the cover URL that actually loaded, which may
                // be the fallback chosen in loadImage.
                intent.putExtra("collection_ref", FireStoreHelper.getEpisodesCollection(docRef));
                intent.putExtra("anime_name", mainAnimeModel.getName());
                intent.putExtra("poster", mainAnimeModel.getPoster_uri());
                intent.putExtra("anime_type", mainAnimeModel.getType());
                intent.putExtra("anime_doc_id", mainAnimeModel.getDocId());
                intent.putExtra("cover", currentLoadedCoverUrl);
                startActivity(intent);
            }
        });

        //open anim poster on click
        animePoster.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Prefers the "large" entry of the poster map and falls back to poster_uri when
                // the map or its entry is missing.
                if (mainAnimeModel.getPoster() != null && mainAnimeModel.getPoster().get("large") != null) {
                    LargeImageDialog.show(AnimeDetailsActivity.this, mainAnimeModel.getPoster().get("large").toString());
                } else {
                    LargeImageDialog.show(AnimeDetailsActivity.this, mainAnimeModel.getPoster_uri());
                }
            }
        });

        //open image on long click
        animePoster.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                openViewImageActivity();
                return true;
            }
        });

        //youtube intent
        trailerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mainAnimeModel.getYoutube_video_id() != null) {
                    // Tries the YouTube app through its vnd.youtube scheme first; when no activity
                    // handles it, the same video id opens as a web URL.
                    Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + mainAnimeModel.getYoutube_video_id()));
                    Intent webIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://www.youtube.com/watch?v=" + mainAnimeModel.getYoutube_video_id()));
                    try {
                        startActivity(appIntent);
                    } catch (ActivityNotFoundException ex) {
                        startActivity(webIntent);
                    }
                }
            }
        });

        //load trailer thumbnail
        FirebaseFirestore.getInstance().document(FireStoreHelper.getAnimeTrailerDoc(docRef)).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                // A failed task leaves the trailer card visible with no thumbnail; only a
                // successful read with a missing or too-short id hides it.
                if (task.isSuccessful()) {
                    String video_id = task.getResult().getString("youtube_video_id");
                    if (video_id != null) {
                        // Ids of four characters or fewer are treated as absent. The maxresdefault
                        // thumbnail is tried first and the 0.jpg thumbnail is the Glide error
                        // fallback.
                        if (!(video_id.equals("") || video_id.length() <= 4)) {
                            try {
                                //load thumbnail
                                Glide.with(getApplicationContext())
                                        .setDefaultRequestOptions(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter())
                                        .load("https://img.youtube.com/vi/" + video_id + "/maxresdefault.jpg")
                                        .error(Glide
                                                .with(getApplicationContext())
                                                .load("https://img.youtube.com/vi/" + video_id + "/0.jpg"))
                                        .into(trailerImage);

                            } catch (Exception e) {
                                //ignore
                            }

                        } else {
                            //hide trailer view
                            trailerCardView.setVisibility(View.GONE);
                        }
                    } else {
                        //hide trailer view
                        trailerCardView.setVisibility(View.GONE);
                    }
                }
            }
        });


        //add to fav and remove from fav
        addToFavLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Favourites are gated on the logged_in preference, whereas the list button below
                // checks userId instead.
                if (!SharedPrefHelper.getBooleanData(AnimeDetailsActivity.this, SharedPrefHelper.logged_in)) {
                    Toast.makeText(AnimeDetailsActivity.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                    return;
                }

                //if click many times
                if (!favImage.isEnabled())
                    return;
                favImage.setEnabled(false);//disable btn

                // favImage's enabled state works as a lock: it is disabled here and re-enabled
                // only from a successful Firestore callback, so repeated taps cannot start
                // overlapping writes.
                if (mainAnimeModel.isUserFav()) {
                    //remove from fav
                    //search
                    FirebaseFirestore.getInstance().collection(FireStoreHelper.getFavAnimeColRef(userId)).whereEqualTo("anime_doc_id", docRef).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            // Removal finds favourite docs by anime_doc_id equal to docRef,
                            // deletes every match in case duplicates exist, then deletes the local
                            // LitePal rows keyed by docId. When the query fails or returns
                            // nothing, the button stays disabled and the model keeps isUserFav
                            // true.
                            if (task.isSuccessful() && task.getResult().size() > 0) {
                                //delete
                                for (int i = 0; i < task.getResult().size(); i++) {
                                    // Each delete is fired without waiting on its result.
                                    FirebaseFirestore.getInstance().collection(FireStoreHelper.getFavAnimeColRef(userId))
                                            .document(task.getResult().getDocuments().get(i).getId()).delete();
                                }

                                //delete from litepal db
                                String[] args = {"anime_doc_id = ?", mainAnimeModel.getDocId()};
                                // The first array element is the where clause and the second is
                                // bound to its "?".
                                LitePal.deleteAll(FavAnime.class, args);

                                mainAnimeModel.setUserFav(false);
                                favImage.setEnabled(true);//enable btn
                            }
                        }
                    });


                    //remove from fav
                    favImage.setImageResource(R.drawable.heart_icon_default);

                } else {

                    //toggle fav anim
                    favImage.setImageResource(R.drawable.heart_icon_colored);
                    // Icon and model flag change immediately, before the write completes, so the
                    // UI reflects the tap at once.
                    mainAnimeModel.setUserFav(true);

                    //add to fav anime in firebase
                    FavAnimeModel model = new FavAnimeModel();
                    // The stored anime_doc_id comes from the model's docRef, which setAnimeInfo
                    // builds as MAIN_COLLECTION/id; the removal query above matches it against the
                    // intent's docRef.
                    model.setAnime_doc_id(mainAnimeModel.getDocRef());
                    model.setViews(0);

                    // add creates a new auto-id document, so each add writes a separate favourite
                    // doc.
                    FirebaseFirestore.getInstance().collection(FireStoreHelper.getFavAnimeColRef(userId)).add(model).addOnCompleteListener(new OnCompleteListener<DocumentReference>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentReference> task) {
                            if (task.isSuccessful()) {
                                //insert data into litepal database
                                favImage.setEnabled(true);
                                // The local LitePal copy is saved only after Firestore confirms
                                // the add, and keyed by docId rather than the path.
                                FavAnime favAnime = new FavAnime();
                                favAnime.setAnime_doc_id(mainAnimeModel.getDocId());
                                favAnime.save();
                            }
                        }
                    });


                }
            }
        });


        //open fav activity on long click
        addToFavLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                //open fav activity
                startActivity(new Intent(AnimeDetailsActivity.this, FavAnimeActivity.class));
                return true;
            }
        });


        //open user list activity on long click
        addToListLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                //open user anime activity
                startActivity(new Intent(AnimeDetailsActivity.this, UserAnimeActivity.class));
                return true;
            }
        });

        //add to user list
        addToListLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // An empty id is treated the same as a missing one.
                if (userId == null || userId.equals("")) {
                    Toast.makeText(AnimeDetailsActivity.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                    return;
                }

                //bottom sheet
                final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(AnimeDetailsActivity.this);
                bottomSheetDialog.setContentView(R.layout.add_anime_to_user_list_bottom_sheet);
                bottomSheetDialog.setCancelable(true);
                bottomSheetDialog.setCanceledOnTouchOutside(true);

                //init items
                final List<UserCategoryAnimeModel> items = new ArrayList<>();
                // Builds the category options. "pin", "on_Hold" and "no_watching" are always
                // offered; "completed" only when the state equals the finished-state string;
                // "watching" is left out when the state equals the not-yet-aired string.
                items.add(new UserCategoryAnimeModel("ارغب بمشاهدتها", R.drawable.want_watch_icon, true, false, "pin"));

                // mainAnimeModel.getDetails().getState() must be non-null here, or equals throws.
                if (mainAnimeModel.getDetails().getState().equals("مكتمل")) {
                    items.add(new UserCategoryAnimeModel("تم مشاهدتها", R.drawable.done_watch_icon, true, false, "completed"));
                }

                if (!mainAnimeModel.getDetails().getState().equals("لم يتم بثه بعد")) {
                    items.add(new UserCategoryAnimeModel("اشاهدها حاليا", R.drawable.current_watch_icon, true, false, "watching"));
                }

                items.add(new UserCategoryAnimeModel("اكملها لاحقا", R.drawable.pause_watch_icon, true, false, "on_Hold"));
                items.add(new UserCategoryAnimeModel("لا ارغب بمشاهدتها", R.drawable.no_watch_icon, true, false, "no_watching"));

                //change top default type
                for (int i = 0; i < items.size(); i++) {
                    // Marks the category the user currently has, so the sheet shows where the
                    // anime is filed.
                    if (items.get(i).getFireStoreType().equals(userAnimeType)) {
                        items.get(i).setShowCheckMark(true);
                    }
                }

                //init rec
                RecyclerView recyclerView = bottomSheetDialog.findViewById(R.id.bottom_sheet_rec);
                UserCategoryAnimeAdapter categoryAnimeAdapter = new UserCategoryAnimeAdapter(AnimeDetailsActivity.this, items);
                recyclerView.setLayoutManager(new GridLayoutManager(AnimeDetailsActivity.this, 1));
                recyclerView.setHasFixedSize(true);
                recyclerView.setAdapter(categoryAnimeAdapter);

                //item click listener
                categoryAnimeAdapter.setOnItemClickListener(new UserCategoryAnimeAdapter.onItemClickListener() {
                    @Override
                    public void onItemClick(int position) {

                        //dismiss dialog
                        bottomSheetDialog.dismiss();

                        // Tapping the already-selected category removes the entry; any other
                        // category overwrites it through addAnimeToUserList.
                        if (items.get(position).getFireStoreType().equals(userAnimeType)) {
                            //de-select
                            // remove from list
                            addAnimeToList.setImageResource(R.drawable.add_to_playlist_icon);
                            userAnimeTypeTextTop.setText("اضف لقائمتك");
                            userAnimeType = "";
                            // userAnimeType is cleared before the call, so the tapped item's type
                            // is passed to decide which follow-up dialog to show.
                            removeAnimeFromUserList(items.get(position).getFireStoreType());
                        } else {
                            //select
                            addAnimeToList.setImageResource(items.get(position).getIconId());
                            userAnimeTypeTextTop.setText(items.get(position).getName());
                            // The icon and label update before the Firestore write finishes.
                            addAnimeToUserList(items.get(position).getFireStoreType());
                        }

                    }
                });


                bottomSheetDialog.show();


            }
        });


        //copy anime name on long click
        animeName.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Copies the display name from the model, not the possibly shortened text shown in
                // animeName.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("anime name", mainAnimeModel.getName());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(AnimeDetailsActivity.this, "تم نسخ الاسم", Toast.LENGTH_SHORT).show();
                return true;
            }
        });


        //copy anime english name on long click
        animeNameEnglish.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("anime name", mainAnimeModel.getDetails().getEnglish_title());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(AnimeDetailsActivity.this, "تم نسخ الاسم", Toast.LENGTH_SHORT).show();
                return true;
            }
        });


        //user rate anime
        addRateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Same logged_in gate as the favourite button.
                if (!SharedPrefHelper.getBooleanData(AnimeDetailsActivity.this, SharedPrefHelper.logged_in)) {
                    Toast.makeText(AnimeDetailsActivity.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                    return;
                }
                openRateDialog();
            }
        });


        //open more mal details in browser
        moreMalInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openBrowser();
            }
        });


        //alert dialogs
        witcherScoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps on the score or titles show the full text in a small dialog, which helps
                // when a title is shortened on screen.
                openAlertDialog("متوسط تقييم مستخدمي أنمي ويتشر");
            }
        });
        animeName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAlertDialog(mainAnimeModel.getName());
            }
        });
        animeNameEnglish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAlertDialog(mainAnimeModel.getDetails().getEnglish_title());
            }
        });


        //open large image
        animeCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AnimeDetailsActivity.this, ViewImageActivity.class);
                intent.putExtra("image_uri", currentLoadedCoverUrl);
                startActivity(intent);
            }
        });

    }

    /**
     * Cancels the timer before super.onDestroy so no tick runs against destroyed views.
     */
    @Override
    protected void onDestroy() {
        if (nextEpTimer != null) {
            nextEpTimer.cancel();
        }
        super.onDestroy();
    }


    /**
     * Shows an interstitial only when the anime_details_ad flag is true. A missing show_ads key
     * counts as true; a stored one is obeyed.
     */
    private void loadAd() {

        if (!SharedPrefHelper.getBooleanData(this, "anime_details_ad")) {
            return;
        }

        // Ternary reads as: a stored show_ads value decides; with no stored value, ads are
        // allowed.
        if (SharedPrefHelper.isContainKey(this, "show_ads") ?
                SharedPrefHelper.getBooleanData(this, "show_ads")
                : true) {

            if (SharedPrefHelper.getStringData(this, SharedPrefHelper.ADS_PROVIDER).equals("applovin")) {
                loadApplovinAd();
            } else if (SharedPrefHelper.getStringData(this, SharedPrefHelper.ADS_PROVIDER).equals("unity")) {
                loadUnityAd();
            } else {

                // For any provider other than the two names, nextInt(2) gives 0 or 1 with equal
                // chance: 0 picks AppLovin and 1 picks Unity.
                Random random = new Random();

                int ad = random.nextInt(2);

                if (ad == 0) {
                    loadApplovinAd();
                } else {
                    loadUnityAd();
                }

            }

        }

    }


    /**
     * Loads the "Interstitial_Android" placement and shows it as soon as loading completes; the
     * show and failure callbacks do nothing.
     */
    private void loadUnityAd() {
        //unity
        UnityAds.load("Interstitial_Android", new IUnityAdsLoadListener() {
            @Override
            public void onUnityAdsAdLoaded(String placementId) {
                // Show an interstitial ad
                UnityAds.show(AnimeDetailsActivity.this, "Interstitial_Android", new UnityAdsShowOptions(), new IUnityAdsShowListener() {
                    @Override
                    public void onUnityAdsShowFailure(String s, UnityAds.UnityAdsShowError unityAdsShowError, String s1) {
                    }

                    @Override
                    public void onUnityAdsShowStart(String s) {

                    }

                    @Override
                    public void onUnityAdsShowClick(String s) {

                    }

                    @Override
                    public void onUnityAdsShowComplete(String s, UnityAds.UnityAdsShowCompletionState completionState) {

                    }
                });
            }

            @Override
            public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
            }
        });
    }

    /**
     * Gets the SDK instance and its ad service and builds a load listener that would show a
     * received ad through interstitialAd or fall back to StartApp on failure. It then creates the
     * interstitial dialog into interstitialAd.
     */
    private void loadApplovinAd() {
        //applovin
        final AppLovinSdk aplSdk = AppLovinSdk.getInstance(this);
        AppLovinAdService adService = aplSdk.getAdService();

        AppLovinAdSize adSize = AppLovinAdSize.INTERSTITIAL;

        // adReceived calls interstitialAd.showAndRender, so interstitialAd must already be
        // assigned whenever this callback fires.
        AppLovinAdLoadListener listener = new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd ad) {
                interstitialAd.showAndRender(ad);
            }

            @Override
            public void failedToReceiveAd(int errorCode) {
                //backup ad
                StartAppAd.showAd(AnimeDetailsActivity.this);
            }
        };

        interstitialAd = AppLovinInterstitialAd.create(aplSdk, this);
    }


    /**
     * Same large-then-poster_uri choice as the poster tap, but opens the full-screen image
     * activity instead of the dialog.
     */
    private void openViewImageActivity() {
        Intent intent = new Intent(this, ViewImageActivity.class);
        if (mainAnimeModel.getPoster() != null && mainAnimeModel.getPoster().get("large") != null) {
            intent.putExtra("image_uri", mainAnimeModel.getPoster().get("large").toString());
        } else {
            intent.putExtra("image_uri", mainAnimeModel.getPoster_uri());
        }
        startActivity(intent);
    }


    /**
     * Hides the spinner and content and shows the error layout with a message that depends on
     * connectivity. Its button hides the layout and retries loadAnimeInfo.
     */
    private void initErrorLayout() {

        lottieAnimationView.setVisibility(View.GONE);
        infoLayout.setVisibility(View.INVISIBLE);
        // The SDA warning check also runs on the error path.
        showSdaWarning();


        // Views are looked up on each call, and the retry listener is replaced each time, so
        // repeated failures never stack handlers.
        RelativeLayout errorLayout = findViewById(R.id.loading_error_layout);
        ImageView errorImage = findViewById(R.id.loading_error_image);
        TextView errorMessage = findViewById(R.id.loading_error_message);
        Button errorButton = findViewById(R.id.loading_error_btn);

        //check connection
        if (!StaticMethods.checkConnection(this)) {
            errorMessage.setText(getText(R.string.no_internet_connection));
        } else {
            errorMessage.setText(getText(R.string.error_in_loading));
        }
        errorLayout.setVisibility(View.VISIBLE);


        // Retrying with a null docRef lands straight back here, because loadAnimeInfo calls
        // initErrorLayout when docRef is null.
        errorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lottieAnimationView.setVisibility(View.VISIBLE);
                errorLayout.setVisibility(View.GONE);
                loadAnimeInfo();
            }
        });


    }


    /**
     * Converts the snapshot into mainAnimeModel. A null conversion shows the error layout; a null
     * getResult does nothing at all, leaving the spinner visible.
     */
    private void setAnimeInfo(Task<DocumentSnapshot> task) {
        if (task.getResult() != null) {
            mainAnimeModel = task.getResult().toObject(AnimeModel.class);

            if (mainAnimeModel != null) {

                // Rebuilds the path from the collection constant and the snapshot id, so later
                // writes use the canonical path rather than the raw intent string.
                mainAnimeModel.setDocRef(FireStoreHelper.MAIN_COLLECTION + "/" + task.getResult().getId());

                // The view filling comes first; every step after it reads mainAnimeModel, so none
                // may run before this assignment.
                setAnimeInfo();

                if (userId != null) {
                    checkIfAnimeListedInFav();
                }


                //view Pager
                setUpViewPager();

                // Reviews load only after the model exists, although the query itself uses docRef.
                loadReviews();

                // Creates the per-user episodes-watched document if missing, which the later
                // update() calls in the episode dialogs depend on.
                initEpisodesWatchedDoc();

            } else {
                initErrorLayout();
            }

        }
    }


    /**
     * Disables the heart while the query runs and colours it when any favourite doc matches
     * docRef. A failed query leaves the button disabled.
     */
    private void checkIfAnimeListedInFav() {
        favImage.setEnabled(false);
        FirebaseFirestore.getInstance().collection(FireStoreHelper.getFavAnimeColRef(userId)).whereEqualTo("anime_doc_id", docRef).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if (task.isSuccessful()) {
                    // A null result or zero documents counts as not favourited. The null check on
                    // mainAnimeModel guards the case where this callback runs before the model is
                    // set.
                    if (!(task.getResult() == null || task.getResult().getDocuments().size() < 1)) {
                        favImage.setImageResource(R.drawable.heart_icon_colored);
                        if (mainAnimeModel != null) {
                            mainAnimeModel.setUserFav(true);
                        }
                    }
                    favImage.setEnabled(true);
                }
            }
        });
    }


    /**
     * Loads imageUrl into imageView with centre-crop and full disk caching. If that fails and
     * backupImageUrl is non-null, it loads the backup instead, and currentLoadedCoverUrl follows
     * whichever URL was last started.
     */
    private void loadImage(ImageView imageView, String imageUrl, String backupImageUrl) {
        try {
            // Both callbacks return false, so Glide still applies its own default handling for the
            // target.
            RequestListener<Drawable> listener = new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    //fall back to the backup image
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (backupImageUrl != null) {
                                Glide.with(getApplicationContext())
                                        .setDefaultRequestOptions(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop())
                                        .load(backupImageUrl)
                                        .into(imageView);
                                currentLoadedCoverUrl = backupImageUrl;
                            }
                        }
                    });
                    // The fallback load is posted as a separate message, not started inside
                    // Glide's failure callback. currentLoadedCoverUrl changes to the backup at the
                    // same time.
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    return false;
                }
            };

            // Recorded before loading so the cover tap and the episodes screen pass the URL being
            // shown. Example: cover_uri fails and the large poster loads, so the field ends as the
            // large poster URL.
            currentLoadedCoverUrl = imageUrl;
            Glide.with(getApplicationContext())
                    .setDefaultRequestOptions(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop())
                    .load(imageUrl)
                    .listener(listener)
                    .into(imageView);
        } catch (Exception e) {
            //ignore
        }
    }


    /**
     * Fills every section of the page from mainAnimeModel in a fixed order. The poster and cover
     * load first, then the names, story, duration, tags, note, warnings, the quick-detail lines,
     * the score card and finally the countdown.
     */
    @SuppressLint("SetTextI18n")
    private void setAnimeInfo() {
        Details details = mainAnimeModel.getDetails();

        //load anime poster
        Glide.with(getApplicationContext())
                .setDefaultRequestOptions(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter())
                .load(mainAnimeModel.getPoster_uri()).into(animePoster);

        //load anime cover
        String largePoster = mainAnimeModel.getPoster() != null && mainAnimeModel.getPoster().get("large") != null
                ? mainAnimeModel.getPoster().get("large").toString() : null;
        // Cover source order: cover_uri with the large poster as its fallback, else the large
        // poster with no fallback, else poster_uri with no fallback.
        if (mainAnimeModel.getCover_uri() != null) {
            //use api cover link
            loadImage(animeCover, mainAnimeModel.getCover_uri(), largePoster);
        } else if (largePoster != null) {
            //use normal cover link
            loadImage(animeCover, largePoster, null);
        } else {
            //use normal cover link
            loadImage(animeCover, mainAnimeModel.getPoster_uri(), null);
        }


        //anime name
        String name = mainAnimeModel.getName();
        //check if showing dubbed tag
        if (mainAnimeModel.isDubbed()) {
            dubbedTagText.setVisibility(View.VISIBLE);
            // With the dubbed tag visible, names over 20 characters are cut to 20 plus "...". A
            // 25-character name becomes 23 characters. The model keeps the full name.
            if (name.length() > 20) name = name.substring(0, 20) + "...";
        }
        animeName.setText(name);


        //check english name
        if (details.getEnglish_title() == null || details.getEnglish_title().isEmpty()) {
            animeNameEnglish.setVisibility(View.GONE);
            englishTitleLayout.setVisibility(View.GONE);
        } else {
            //anime english name
            if (!mainAnimeModel.getName().equals(details.getEnglish_title())) {
                // The English title is shown only when it differs from the main name, so the same
                // text never appears twice.
                animeNameEnglish.setText(details.getEnglish_title());
            } else {
                animeNameEnglish.setVisibility(View.GONE);
            }

        }

        //check text to ellipsize
        checkTextToEllipsize(mainAnimeModel.getStory().trim());


        if (mainAnimeModel.getType().equals("فيلم")) {
            animeDurationTitle.setText("مدة الفيلم : ");
        }

        //anime duration
        if (mainAnimeModel.getDuration() != 0) {
            // A duration of 0 means unknown and shows "?"; any other value is minutes with a
            // suffix.
            animeDuration.setText(mainAnimeModel.getDuration() + " دقيقة");
        } else {
            animeDuration.setText("?");
        }


        // The content becomes visible here, before the tags, note and details sections are filled.
        lottieAnimationView.setVisibility(View.GONE);
        infoLayout.setVisibility(View.VISIBLE);

        //anime tags
        if (mainAnimeModel.getTags() != null) {
            //set up tags
            setAnimeTags();
        } else {
            animeTags.setVisibility(View.GONE);
        }

        //anime note
        if (mainAnimeModel.getNote() != null) {
            animeNote.setText(mainAnimeModel.getNote().get("message").toString());

            //get date
            long date = ((Timestamp) mainAnimeModel.getNote().get("date")).toDate().getTime();
            // The note's "date" must be a Firestore Timestamp; its millisecond value is turned
            // into relative text by StaticMethods.getTimeAgo.
            animeNoteTime.setText(StaticMethods.getTimeAgo(date));
        } else {
            snippetNoteLayout.setVisibility(View.GONE);
        }

        //check +18 (ecchi)
        if (mainAnimeModel.getTags() != null && mainAnimeModel.getTags().contains("ايتشي")) {
            ecchiCardView.setVisibility(View.VISIBLE);
        }

        // The warning card is shown when the tags contain the ecchi tag string or the age rating
        // is exactly "+17"; otherwise it keeps its layout visibility.
        if(mainAnimeModel.getDetails().getAge() != null && mainAnimeModel.getDetails().getAge().equals("+17")){
            ecchiCardView.setVisibility(View.VISIBLE);

        }

        if (mainAnimeModel.getDetails() != null) {
            //anime details

            try {
                // Inside a try so a null state does not stop the rest of the page. A not-yet-aired
                // anime hides the rate button and forces the scoring-user count to 0 before the
                // MAL card reads it.
                if (details.getState().equals("لم يتم بثه بعد")) {

                    //add rate layout
                    addRateLayout.setVisibility(View.GONE);

                    //mal num users
                    mainAnimeModel.getDetails().setMal_num_scoring_users(0);
                }

                //state
                if (mainAnimeModel.getShow_time() != null && details.getState().equals("مستمر")) {
                    // Ongoing shows put the show time in parentheses before the state text. The
                    // append below then adds the state, giving for example "(time) " followed by
                    // the state.
                    animeQuickDetailsText1.setText("(" + mainAnimeModel.getShow_time() + ") ");
                }

                if (details.getState() != null) {
                    animeQuickDetailsText1.append(details.getState());
                }

            } catch (Exception e) {
                //ignore
            }

            //season
            if (details.getSeason() != null) {
                // Removes every occurrence of the word "عام" followed by a space from the season.
                // The year is used only when the season is null.
                animeQuickDetailsText1.append("  •  " + details.getSeason().replace("عام ", ""));
            } else if (details.getYear() != null) {
                //year
                animeQuickDetailsText1.append("  •  " + details.getYear());
            }

            //anime type
            if (mainAnimeModel.getType() != null) {
                animeQuickDetailsText2.setText(mainAnimeModel.getType());
            }

            //number of eps
            if (details.getEps_num() != null) {
                animeQuickDetailsText2.append("  •  " + details.getEps_num());
            }

            //rated
            if (details.getAge() != null) {
                animeQuickDetailsText2.append("  •  " + details.getAge());
            }

            //anime source
            if (details.getSource() != null) {
                animeSource.setText(details.getSource());
            } else {
                animeSource.setText("غير متوفر");
            }

            //anime date 1
            if (details.getStart_date() != null) {
                animeDate1.setText(details.getStart_date());
            } else {
                animeDate1.setText("?");
            }

            //anime date 2
            if (details.getEnd_date() != null) {
                animeDate2.setText(details.getEnd_date());
            } else {
                animeDate2.setText("?");
            }

            //anime studio
            if (details.getStudio() != null) {
                setStudioTags(details.getStudio());
            }

            //anime english title
            if (details.getEnglish_title() != null) {
                englishTitle.setText(details.getEnglish_title());
            } else {
                englishTitle.setText("غير متوفر");

            }

            //number format
            NumberFormat nf = NumberFormat.getInstance(new Locale("en", "US"));

            //witcher rate
            if (mainAnimeModel.getRating() != null) {

                // NumberFormat for en_US keeps up to three decimals with grouping, so a rate of
                // 7.856 formats as "7.856".
                String rateNum = nf.format(mainAnimeModel.getRating().get("rate"));

                //check length
                if (rateNum.length() == 5) {
                    // A five-character result loses its last character: "7.856" becomes "7.85".
                    // Shorter strings such as "8.5" or "10" are shown as formatted.
                    rateNum = rateNum.substring(0, rateNum.length() - 1);

                    witcherScore.setText(rateNum);
                } else {
                    witcherScore.setText(rateNum);

                }

            } else {
                //set 0.0 default rate
                witcherScore.setText("0.0");
            }

            //mal score and rate
            if (mainAnimeModel.getMal_id() != null) {
                // A MAL id selects the MAL figures: the mean is formatted like the witcher rate,
                // and the user count and rank are wrapped as "(n)" and "#n".
                malScore.setText(nf.format(mainAnimeModel.getDetails().getMal_mean()));
                malScoreNumUsers.setText("(" + mainAnimeModel.getDetails().getMal_num_scoring_users() + ")");
                malRank.setText("#" + mainAnimeModel.getDetails().getMal_rank());

            } else if (mainAnimeModel.getImdb_id() != null) {
                //set imdb rate and top 250
                myAnimeListLogo.setImageResource(R.drawable.imdb_title);
                // With only an IMDb id, the same card is restyled with the IMDb logo and
                // background, and every text and icon on it is switched to black for contrast.
                myAnimeListCardView.setCardBackgroundColor(getResources().getColor(R.color.imdb_card_view_color));

                //update text colors
                malScore.setTextColor(getResources().getColor(R.color.black));
                malScoreNumUsers.setTextColor(getResources().getColor(R.color.black));
                malRank.setTextColor(getResources().getColor(R.color.black));
                malRankText.setTextColor(getResources().getColor(R.color.black));
                readMoreImage.setColorFilter(ContextCompat.getColor(this, R.color.black));
                readMoreText.setTextColor(getResources().getColor(R.color.black));
                malStar.setColorFilter(ContextCompat.getColor(this, R.color.black));

                // The rate, vote_count and rank entries are read with toString, so a missing key
                // throws; the catch leaves the card's previous text in place.
                try {
                    if (mainAnimeModel.getImdb_rate() != null) {
                        malScore.setText(mainAnimeModel.getImdb_rate().get("rate").toString());
                        malScoreNumUsers.setText("(" + mainAnimeModel.getImdb_rate().get("vote_count").toString() + ")");
                        malRank.setText("#" + mainAnimeModel.getImdb_rate().get("rank").toString());
                    }
                } catch (Exception e) {
                    //ignore
                }


                //hide unavailable info
                englishTitleLayout.setVisibility(View.GONE);
                // These sections are hidden for the IMDb case.
                studioLayout.setVisibility(View.GONE);
                broadcastingDateLayout.setVisibility(View.GONE);
                sourceLayout.setVisibility(View.GONE);

            } else {
                // With neither id the score card is removed entirely.
                myAnimeListCardView.setVisibility(View.GONE);
            }


        }

        //set up countdown
        if (mainAnimeModel.getNextEpTimeInSec() > 0) {
            // A next-episode time of 0 or less hides the countdown.
            setNextEpTime(mainAnimeModel.getNextEpTimeInSec());
        } else {
            countdownLayout.setVisibility(View.GONE);
        }


    }


    /**
     * Starts a one-second CountDownTimer toward timeInSec, a Unix time in seconds. Example: target
     * 1,000,100 s and now 1,000,000 s gives (100) × 1000 = 100,000 ms, so about 100 ticks.
     */
    private void setNextEpTime(Long timeInSec) {

        // The current millisecond clock is divided to whole seconds before subtracting, then the
        // difference is scaled back to milliseconds.
        long mil = (timeInSec - System.currentTimeMillis() / 1000) * 1000;


        Log.e("time 1 : ", String.valueOf(System.currentTimeMillis() / 1000));
        Log.e("time 2 : ", String.valueOf(mil / 1000));

        // A past target gives a zero or negative duration; the countdown then goes straight to
        // onFinish.
        nextEpTimer = new CountDownTimer(mil, 1000) {

            // Each tick rewrites the counters from the remaining milliseconds. A unit's box is
            // hidden once it and every larger unit reach zero, and it is never shown again.
            public void onTick(long millisUntilFinished) {
                //set days
                if (StaticMethods.getRemainingDays(millisUntilFinished) != 0) {
                    daysCounter.setText(String.valueOf(StaticMethods.getRemainingDays(millisUntilFinished)));
                } else {
                    // Days hide as soon as they reach zero, since no larger unit exists.
                    daysCounterLayout.setVisibility(View.GONE);
                }

                //set hours
                if (StaticMethods.getRemainingHours(millisUntilFinished) != 0) {
                    hoursCounter.setText(String.valueOf(StaticMethods.getRemainingHours(millisUntilFinished)));
                } else if (StaticMethods.getRemainingHours(millisUntilFinished) == 0 && StaticMethods.getRemainingDays(millisUntilFinished) == 0) {
                    // Hours hide only when days are also zero. A zero hour with days left, such as
                    // 2 days 0 hours, keeps the box showing its last value.
                    hoursCounterLayout.setVisibility(View.GONE);
                }

                //set minutes
                if (StaticMethods.getRemainingMinutes(millisUntilFinished) != 0) {
                    minutesCounter.setText(String.valueOf(StaticMethods.getRemainingMinutes(millisUntilFinished)));
                } else if (StaticMethods.getRemainingMinutes(millisUntilFinished) == 0 && StaticMethods.getRemainingHours(millisUntilFinished) == 0 && StaticMethods.getRemainingDays(millisUntilFinished) == 0) {
                    // Minutes hide only when hours and days are zero too. Seconds are always
                    // shown.
                    minutesCounterLayout.setVisibility(View.GONE);
                }


                //set seconds
                secondsCounter.setText(String.valueOf(StaticMethods.getRemainingSeconds(millisUntilFinished)));

            }

            // When the countdown ends the whole section disappears.
            public void onFinish() {
                countdownLayout.setVisibility(View.GONE);
            }
        }.start();

    }


    /**
     * Opens the tag search screen for one label; tagType tells it which field to match, "studio"
     * or "Genre" here.
     */
    public void openTagSearchActivity(String tagName, String tagType) {
        //open search page
        Intent intent = new Intent(AnimeDetailsActivity.this, TagSearchActivity.class);
        intent.putExtra("tag_name", tagName);
        intent.putExtra("tag_type", tagType);
        startActivity(intent);

    }

    /**
     * Builds a chip per studio name with identical selected and deselected colours, so selection
     * is not visible.
     */
    private void setStudioTags(List<String> tags) {

        //set up tags
        new ChipCloud.Configure()
                .chipCloud(studioTags)
                .selectedColor(getResources().getColor(R.color.white_gray))
                .selectedFontColor(getResources().getColor(R.color.black))
                .deselectedColor(getResources().getColor(R.color.white_gray))
                .deselectedFontColor(getResources().getColor(R.color.black))
                .selectTransitionMS(0)
                .deselectTransitionMS(0)
                .labels(tags.toArray(new String[0]))
                .mode(ChipCloud.Mode.SINGLE)
                .allCaps(false)
                .gravity(FlowLayout.Gravity.RIGHT)
                .textSize(getResources().getDimensionPixelSize(R.dimen.anime_details_tags_text_size))
                .verticalSpacing(getResources().getDimensionPixelSize(R.dimen.vertical_spacing))
                .minHorizontalSpacing(getResources().getDimensionPixelSize(R.dimen.min_horizontal_spacing))
                .chipListener(new ChipListener() {
                    // Mode SINGLE toggles a chip on tap, so both select and deselect open the
                    // search for the tapped index, making every tap navigate.
                    @Override
                    public void chipSelected(int i) {
                        //open search page
                        openTagSearchActivity(mainAnimeModel.getDetails().getStudio().get(i), "studio");
                    }

                    // Deselect mirrors select, so a second tap on the same chip also opens the
                    // search.
                    @Override
                    public void chipDeselected(int i) {
                        openTagSearchActivity(mainAnimeModel.getDetails().getStudio().get(i), "studio");

                    }
                })
                .build();

    }

    /**
     * Same chip setup as the studio tags, but over the model's tags with the "Genre" search type.
     */
    private void setAnimeTags() {


        //set up tags
        new ChipCloud.Configure()
                .chipCloud(animeTags)
                .selectedColor(getResources().getColor(R.color.white_gray))
                .selectedFontColor(getResources().getColor(R.color.black))
                .deselectedColor(getResources().getColor(R.color.white_gray))
                .deselectedFontColor(getResources().getColor(R.color.black))
                .selectTransitionMS(0)
                .deselectTransitionMS(0)
                .labels(mainAnimeModel.getTags().toArray(new String[0]))
                .mode(ChipCloud.Mode.SINGLE)
                .allCaps(false)
                .gravity(FlowLayout.Gravity.RIGHT)
                .textSize(getResources().getDimensionPixelSize(R.dimen.anime_details_tags_text_size))
                .verticalSpacing(getResources().getDimensionPixelSize(R.dimen.vertical_spacing))
                .minHorizontalSpacing(getResources().getDimensionPixelSize(R.dimen.min_horizontal_spacing))
                .chipListener(new ChipListener() {
                    @Override
                    public void chipSelected(int i) {
                        //open search page
                        openTagSearchActivity(mainAnimeModel.getTags().get(i), "Genre");
                    }

                    @Override
                    public void chipDeselected(int i) {
                        openTagSearchActivity(mainAnimeModel.getTags().get(i), "Genre");

                    }
                })
                .build();

    }

    /**
     * Shows the story in full. If it spans more than four lines, it is cut to four and a click
     * listener toggles between the cut and full text.
     */
    private void checkTextToEllipsize(String text) {
        animeStory.setText(text);

        // getLineCount comes from the TextView's current layout; four lines or fewer need no
        // toggle.
        if (animeStory.getLineCount() <= 4) {
            return;
        }

        // ellipsizeText reads the first four layout lines, so it runs only once more than four
        // exist.
        ellipsizeText(text);

        // The view tag carries the toggle state: "more" means the text is cut, "less" means it is
        // expanded.
        animeStory.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                // Expanding lifts the line limit and restores the full text; collapsing cuts it
                // again through ellipsizeText.
                if (animeStory.getTag().equals("more")) {
                    animeStory.setMaxLines(Integer.MAX_VALUE);
                    animeStory.setText(text);
                    animeStory.setTag("less");
                } else {
                    ellipsizeText(text);
                }
            }
        });

    }


    private void ellipsizeText(String text) {
        String text2 = "";
        int prevIndex = 0;

        // prevIndex carries each line's end as the next line's start, so the four substrings are
        // contiguous.
        for (int i = 0; i < 4; i++) {
            text2 += text.substring(prevIndex, animeStory.getLayout().getLineEnd(i));
            prevIndex = animeStory.getLayout().getLineEnd(i);
        }
        // "...".length() + 5 is 8. Example: four lines totalling 200 characters keep 192 plus
        // "...", 195 in all.
        int str_length = "...".length() + 5;
        text2 = text2.substring(0, text2.length() - str_length) + "...";
        animeStory.setText(text2);
        animeStory.setTag("more");
    }


    /**
     * Fetches the anime document at docRef once. Success hands the task to setAnimeInfo and
     * failure shows the error layout.
     */
    private void loadAnimeInfo() {
        // Guards the retry path, where docRef may never have been set.
        if (docRef == null) {
            initErrorLayout();
            return;
        }
        FirebaseFirestore.getInstance().document(docRef).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    setAnimeInfo(task);
                } else {
                    initErrorLayout();
                }
            }
        });
    }


    /**
     * Sets or clears the given bits in the window's layout flags and applies them. Example: flags
     * 0b1100 with bits 0b0100 and on false gives 0b1000.
     */
    public static void setWindowFlag(Activity activity, final int bits, boolean on) {
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        if (on) {
            // OR adds the bits; AND with the complement below removes only those bits.
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }


    /**
     * Builds three tabs: similar anime by tags, related anime by MAL id, and characters read from
     * docRef + "/characters".
     */
    private void setUpViewPager() {
        //set up view pager
        tabLayout = findViewById(R.id.anime_details_tab_layout);
        viewPager = findViewById(R.id.anime_details_view_pager);

        // The tabs take their titles from the adapter once it is set below.
        tabLayout.setupWithViewPager(viewPager);

        // Only the visible fragment is resumed; the others stay at a lower lifecycle state.
        UserAnimePagerAdapter adapter = new UserAnimePagerAdapter(getSupportFragmentManager(), UserAnimePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

        //add fragments
        adapter.addFragment(SimilarAnimeFragment.newInstance((ArrayList<String>) mainAnimeModel.getTags(), mainAnimeModel.getDocId()), "أنميات مشابهة");

        //related anime
        mal_ids = new ArrayList<>();
        // getRelated_anime_ids must be non-null here. Each entry's MAL id is turned into a string.
        for (int i = 0; i < mainAnimeModel.getRelated_anime_ids().size(); i++) {
            mal_ids.add(String.valueOf(mainAnimeModel.getRelated_anime_ids().get(i).getMal_id()));
        }
        //placeholder id 0000 when there is no related anime
        if (mainAnimeModel.getRelated_anime_ids().size() == 0) {
            mal_ids.add("0000");
        }
        // The fragment receives both the id strings and the original related entries.
        adapter.addFragment(new RelatedAnimeFragment(mal_ids, mainAnimeModel.getRelated_anime_ids()), "ذات صلة");


        //anime characters
        AnimeCharactersFragment animeCharactersFragment = new AnimeCharactersFragment();
        Bundle bundle = new Bundle();
        // The characters fragment reads its collection path from this argument.
        bundle.putString("collection_ref", docRef + "/characters");
        animeCharactersFragment.setArguments(bundle);
        adapter.addFragment(animeCharactersFragment, "الشخصيات");


        // Keeps one page on each side of the current page alive.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(adapter);

    }


    /**
     * Shows message in a title-less cancelable dialog using the DialogTheme window animation.
     */
    private void openAlertDialog(String message) {

        final Dialog dialog = new Dialog(AnimeDetailsActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog3);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogTheme;

        TextView messageText = dialog.findViewById(R.id.alert_message);

        messageText.setText(message);

        dialog.setCancelable(true);
        dialog.show();

    }

    /**
     * Builds a MyAnimeList URL when a MAL id exists, else an IMDb title URL, and tries a fixed
     * browser component before the system chooser.
     */
    private void openBrowser() {

        // When both ids are null the IMDb branch still runs, producing a URL that ends in "null".
        String url = "";

        //check mal id
        if (mainAnimeModel.getMal_id() != null) {
            url = "https://myanimelist.net/anime/" + mainAnimeModel.getMal_id();
        } else {
            //check imdb id
            url = "https://www.imdb.com/title/" + mainAnimeModel.getImdb_id();
        }

        try {
            // ACTION_MAIN with an explicit component and the launcher category targets one
            // browser. If that browser is not installed, ActivityNotFoundException drops to a
            // plain ACTION_VIEW.
            Intent browserIntent = new Intent(Intent.ACTION_MAIN);
            ComponentName cn = ComponentName.unflattenFromString("com.android.chrome/com.android.chrome.Main");
            browserIntent.setComponent(cn);
            browserIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            browserIntent.setData(Uri.parse(url));
            startActivity(browserIntent);
        } catch (android.content.ActivityNotFoundException anfe) {
            // A second failure only shows a toast.
            try {
                //open with normal browser
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(url));
                startActivity(browserIntent);
            } catch (Exception e) {
                Toast.makeText(AnimeDetailsActivity.this, "خطأ في فتح الرابط", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Reads the user's rating document at docRef/ratings/userId. A stored "rate" sets userRate,
     * the header text and the filled star; otherwise the defaults stay.
     */
    private void loadUserRate() {

        //search for rate
        String rate_id = docRef + "/ratings/" + userId;

        FirebaseFirestore.getInstance().document(rate_id).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    if (task.getResult() != null && task.getResult().getLong("rate") != null) {
                        // The stored Long is narrowed to int, the form openRateDialog and the
                        // header use.
                        userRate = (int) task.getResult().getLong("rate").intValue();
                        userRateTextTop.setText(changeSizeOfRateNumber(userRate, true));
                        rateImage.setImageResource(R.drawable.star_filled);
                    }
                }

            }
        });

    }

    /**
     * Shows a rating dialog preset to userRate with a live "n /10" label. Confirm saves the bar's
     * value; the remove option deletes the rating and resets userRate to 1.
     */
    private void openRateDialog() {

        final Dialog dialog = new Dialog(AnimeDetailsActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.rate_anime_dialog);

        //init
        final ScaleRatingBar ratingBar = dialog.findViewById(R.id.rating_bar);
        TextView rateText = dialog.findViewById(R.id.rate_text_view);
        TextView confirm = dialog.findViewById(R.id.confirm_text);
        TextView cancel = dialog.findViewById(R.id.cancel_text);
        TextView cancel_rate = dialog.findViewById(R.id.cancel_rate);

        // The label starts from userRate, which is 1 when the user has never rated.
        rateText.setText(changeSizeOfRateNumber(userRate, true));

        ratingBar.setRating(userRate);
        ratingBar.setStarPadding(5);
        ratingBar.setClickable(true);
        // Clear-rating lets a tap on the current value drop the bar to zero.
        ratingBar.setClearRatingEnabled(true);
        ratingBar.setEmptyDrawableRes(R.drawable.star_empty);
        ratingBar.setFilledDrawableRes(R.drawable.star_filled);

        //rating change listener
        ratingBar.setOnRatingChangeListener(new BaseRatingBar.OnRatingChangeListener() {
            @Override
            public void onRatingChange(BaseRatingBar ratingBar, float rating, boolean fromUser) {
                // Updates the label on every change; the int cast inside drops any fraction, so
                // 7.5 displays as 7.
                rateText.setText(changeSizeOfRateNumber(rating, true));
            }
        });


        dialog.setCancelable(true);

        // Confirm stores the bar's value cast to int, so 7.5 is saved as 7, then writes it through
        // updateUserRate.
        confirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {


                //update user rate
                userRate = (int) ratingBar.getRating();
                updateUserRate(false);

                //dismiss dialog
                dialog.dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        cancel_rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The delete runs first, then userRate resets to 1, the default the next dialog
                // opens with.
                updateUserRate(true);
                userRate = 1;

                //dismiss dialog
                dialog.dismiss();

            }
        });

        dialog.show();

    }


    /**
     * Writes or deletes the rating document for this anime and user and updates the header star
     * and text. Neither Firestore call is awaited.
     */
    private void updateUserRate(boolean isDelete) {

        // A local userId is read fresh from preferences and shadows the field.
        String userId = SharedPrefHelper.getStringData(this, SharedPrefHelper.user_doc_id);

        //put rate in firestore update/add
        String rate_id = mainAnimeModel.getDocRef() + "/ratings/" + userId;

        // Deleting resets the header to its "add rating" text and the empty star.
        if (isDelete) {

            //delete rate and reset text view and star image
            FirebaseFirestore.getInstance().document(rate_id).delete();

            rateImage.setImageResource(R.drawable.star_empty);
            userRateTextTop.setText("اضف تقييم");
            userRateTextTop.setTextColor(getResources().getColor(R.color.textColor));

        } else {
            //update text view and star image
            Map<String, Object> map = new HashMap<>();
            map.put("rate", userRate);
            map.put("date", FieldValue.serverTimestamp());

            // set replaces the whole document with the rate and a server timestamp.
            FirebaseFirestore.getInstance().document(rate_id).set(map);
            userRateTextTop.setText(changeSizeOfRateNumber(userRate, true));
            userRateTextTop.setTextColor(getResources().getColor(R.color.textColor));
            rateImage.setImageResource(R.drawable.star_filled);
        }

    }

    /**
     * Builds "n /10" with n bold and 1.2× larger. addNum true truncates to int: 7.9 gives "7 /10"
     * with the span over 1 character, and 10 spans 2.
     */
    private Spannable changeSizeOfRateNumber(float rateNum, boolean addNum) {

        Spannable sb;

        //truncate float
        if (addNum) {
            // The span end is the digit count of the truncated number, so it covers exactly the
            // bold part.
            sb = new SpannableString(Html.fromHtml("<b>" + (int) rateNum + "</b>" + " /10"));
            sb.setSpan(new RelativeSizeSpan(1.2f), 0, String.valueOf((int) rateNum).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        } else {
            // The untruncated path prints the float form, so 7.5 becomes "7.5 /10" with the span
            // over 3 characters.
            sb = new SpannableString(Html.fromHtml("<b>" + rateNum + "</b>" + " /10"));
            sb.setSpan(new RelativeSizeSpan(1.2f), 0, String.valueOf(rateNum).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return sb;
    }


    /**
     * Same formatting as changeSizeOfRateNumber, but takes an already formatted string whose full
     * length is enlarged.
     */
    private Spannable changeSizeOfRateNumber2(String rateNum) {

        Spannable sb;

        sb = new SpannableString(Html.fromHtml("<b>" + rateNum + "</b>" + " /10"));
        sb.setSpan(new RelativeSizeSpan(1.2f), 0, String.valueOf(rateNum).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        return sb;
    }


    /**
     * Looks up users/{userId}/user_anime/{id}, where the id is docRef with "anime_list/" removed,
     * and shows that category's icon and label.
     */
    private void checkIfAnimeListedInUserList() {

        //path
        String path = "users" + "/" + userId + "/user_anime";

        //add doc id
        String doc_id = "";

        //if anime is coming from main collection
        doc_id = docRef.replace("anime_list/", "");

        //search for object inside user anime
        FirebaseFirestore.getInstance().collection(path).document(doc_id).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful() && task.getResult() != null) {

                    // A missing document converts to null, leaving the default add-to-list icon
                    // and userAnimeType null.
                    userAnimeModel = task.getResult().toObject(UserAnimeModel.class);

                    if (userAnimeModel != null) {
                        userAnimeType = userAnimeModel.getType();
                        // Known type keys each set a matching icon and label; any other string
                        // leaves the header unchanged.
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


    /**
     * Records type as the current category and merges doc_ref, type, zero views and a server
     * timestamp into the user's entry for this anime.
     */
    private void addAnimeToUserList(final String type) {


        //get type
        userAnimeType = type;
        Map<String, Object> map = new HashMap<>();
        map.put("doc_ref", mainAnimeModel.getDocRef());
        map.put("type", type);
        map.put("views", 0);
        map.put("date", FieldValue.serverTimestamp());

        //path
        String path = "users" + "/" + userId + "/user_anime";


        // Merging keeps fields of an existing entry that this map does not name. The follow-up
        // dialog depends only on the type, not on whether the write succeeded.
        FirebaseFirestore.getInstance().collection(path).document(mainAnimeModel.getDocId()).set(map, SetOptions.merge()).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // Only "completed" and "watching" offer to mark all episodes watched.
                if (type.equals("completed") || type.equals("watching")) {
                    showAddAllEpisodesToWatchedDialog();
                }
            }
        });
    }

    /**
     * Deletes the user's entry, addressed by the model's docRef with "anime_list/" stripped. On
     * success, it offers to clear the watched episodes when the removed type was "completed" or
     * "watching".
     */
    private void removeAnimeFromUserList(final String type) {

        //path
        String path = "users" + "/" + SharedPrefHelper.getStringData(this, SharedPrefHelper.user_doc_id) + "/user_anime";

        //add doc id
        String doc_id = "";

        //if anime is coming from main collection
        doc_id = mainAnimeModel.getDocRef().replace("anime_list/", "");


        //delete anime from user list
        FirebaseFirestore.getInstance().collection(path).document(doc_id).delete().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // Unlike adding, the follow-up dialog here waits for a successful delete.
                if (task.isSuccessful()) {
                    if (type.equals("completed") || type.equals("watching")) {
                        showRemoveAllEpisodesDialog();
                    }
                }
            }
        });

    }

    /**
     * Asks whether to mark every episode watched. Confirm sets all_eps_watched on
     * users/{userId}/episodes_watched/{docId}.
     */
    private void showAddAllEpisodesToWatchedDialog() {
        final Dialog dialog = new Dialog(AnimeDetailsActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog2);
        TextView header_text = dialog.findViewById(R.id.alert_header);
        TextView message = dialog.findViewById(R.id.alert_message);
        TextView confirm_text = dialog.findViewById(R.id.confirm_text);
        TextView cancel_text = dialog.findViewById(R.id.cancel_text);


        header_text.setText("حلقات الانمي");
        message.setText("هل تريد التأشير علي جميع الحلقات بتم مشاهدتها؟");


        // Not cancelable, so the user must pick one of the two buttons.
        dialog.setCancelable(false);


        confirm_text.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();

                //confirm all episodes watched
                Map<String, Object> map = new HashMap<>();
                map.put("all_eps_watched", true);

                String path = "users/" + userId + "/episodes_watched";
                // update fails on a missing document; initEpisodesWatchedDoc creates it after the
                // anime loads, which makes this call succeed.
                FirebaseFirestore.getInstance().collection(path).document(mainAnimeModel.getDocId()).update(map);

            }
        });

        cancel_text.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // This dialog opens from a Firestore callback, which may run after the activity has
        // started finishing.
        if (!isFinishing()) {
            dialog.show();
        }
    }


    /**
     * Asks whether to clear the watched episodes. Confirm deletes the episodes_watched field from
     * the same per-user document.
     */
    private void showRemoveAllEpisodesDialog() {
        final Dialog dialog = new Dialog(AnimeDetailsActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog2);
        TextView header_text = dialog.findViewById(R.id.alert_header);
        TextView message = dialog.findViewById(R.id.alert_message);
        TextView confirm_text = dialog.findViewById(R.id.confirm_text);
        TextView cancel_text = dialog.findViewById(R.id.cancel_text);


        header_text.setText("حلقات الانمي");
        message.setText("هل تريد الغاء التأشير علي جميع الحلقات بتم مشاهدتها؟");


        dialog.setCancelable(false);


        confirm_text.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();

                //clear watched episodes
                Map<String, Object> map = new HashMap<>();
                // FieldValue.delete removes only this field; the document and its other fields
                // stay.
                map.put("episodes_watched", FieldValue.delete());

                String path = "users/" + userId + "/episodes_watched";
                FirebaseFirestore.getInstance().collection(path).document(mainAnimeModel.getDocId()).update(map);

            }
        });

        cancel_text.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        if (!isFinishing()) {
            dialog.show();
        }
    }


    /**
     * Prompts to write a review; confirm goes through openReviewsActivity, so closed reviews are
     * still blocked there.
     */
    private void showReviewAlertDialog() {
        final Dialog dialog = new Dialog(AnimeDetailsActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.write_review_dialog);
        TextView confirm_text = dialog.findViewById(R.id.confirm_text);
        TextView cancel_text = dialog.findViewById(R.id.cancel_text);


        dialog.setCancelable(false);


        confirm_text.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
                openReviewsActivity();
            }
        });

        cancel_text.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        if (!isFinishing()) {
            dialog.show();
        }
    }


    /**
     * When the model marks reviews closed, shows a toast and stays here; otherwise opens the
     * reviews screen for this anime's id and name.
     */
    private void openReviewsActivity() {
        //reviews closed for this anime
        if (mainAnimeModel.isReviews_closed()) {
            Toast.makeText(this, "تم ايقاف المراجعات علي هذا الأنمي", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(this, AnimeReviewsActivity.class);
        intent.putExtra("anime_id", mainAnimeModel.getDocId());
        intent.putExtra("anime_name", mainAnimeModel.getName());
        startActivity(intent);
    }


    /**
     * Shows a non-cancelable notice whose confirm button opens a store listing through
     * openPlayStore.
     */
    private void showVpnAlertDialog() {
        final Dialog dialog = new Dialog(AnimeDetailsActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog_vpn);
        TextView header_text = dialog.findViewById(R.id.alert_header);
        TextView message = dialog.findViewById(R.id.alert_message);
        TextView confirm_text = dialog.findViewById(R.id.confirm_text);
        TextView cancel_text = dialog.findViewById(R.id.cancel_text);


        header_text.setText("تنبيه!");
        message.setText("ربما تحتاج لاستخدام VPN لكي يعمل التطبيق لديك.");


        dialog.setCancelable(false);


        confirm_text.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
                openPlayStore();
            }
        });

        cancel_text.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        if (!isFinishing()) {
            dialog.show();
        }
    }


    /**
     * Opens a fixed store listing through the market scheme and falls back to the web store URL
     * when no app handles it.
     */
    public void openPlayStore() {
        //open vpn app page in play store
        Uri uri = Uri.parse("market://details?id=com.fast.free.unblock.secure.vpn");
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // Asks the system to launch the store as a new task rather than reuse an existing one.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=com.fast.free.unblock.secure.vpn")));
        }
    }


    /**
     * Signed in: makes sure the per-user episodes_watched document for this anime exists. Signed
     * out: shows the register prompt at most once per install.
     */
    private void initEpisodesWatchedDoc() {
        if (userId != null) {

            String episodes_watched_path = "users/" + userId + "/episodes_watched/" + mainAnimeModel.getDocId();


            //check if doc exist
            FirebaseFirestore.getInstance().document(episodes_watched_path).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    if (task.isSuccessful()) {
                        // An existing document is left untouched so recorded episodes are kept.
                        if (task.getResult().exists()) {

                        } else {
                            //create doc
                            Map<String, Object> map = new HashMap<>();
                            map.put("user_id", userId);
                            map.put("type", mainAnimeModel.getType());

                            // Creates the document with the user id and anime type; merge means a
                            // concurrent write to the same doc is not overwritten.
                            FirebaseFirestore.getInstance().document(episodes_watched_path).set(map, SetOptions.merge());
                        }
                    }
                }
            });
        } else {
            //sign up account
            if (!SharedPrefHelper.getBooleanData(this, "register_account_dialog_seen")) {
                // The seen flag is saved right after showing, so the prompt never appears again
                // even if the dialog is never confirmed.
                showRegisterAccountDialog();

                SharedPrefHelper.saveBooleanData(this, "register_account_dialog_seen", true);
            }
        }
    }

    /**
     * Shows a non-cancelable register prompt whose only button dismisses it.
     */
    private void showRegisterAccountDialog() {
        final Dialog dialog = new Dialog(AnimeDetailsActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.register_account_dialog);
        TextView confirm_text = dialog.findViewById(R.id.confirm_text);


        dialog.setCancelable(false);


        confirm_text.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        if (!isFinishing()) {
            dialog.show();
        }
    }


    /**
     * Runs the millisecond value through android.text.format.Time set and toMillis(true). Any
     * exception prints the trace and returns the input unchanged.
     */
    public static long utcToLocal(long utcTime) {

        try {
            Time time = new Time();
            time.set(utcTime);
            return time.toMillis(true);
        } catch (Exception e) {
            e.printStackTrace();
            return utcTime;
        }


    }


    /**
     * Binds the pinned-review views and creates the adapter over pinnedReviewsItems. The adapter
     * is attached to the recycler only in loadReviews, after items exist.
     */
    private void initPinnedReviewsRecycler() {

        //init
        pinnedReviewsLayout = findViewById(R.id.pinned_reviews_layout);
        pinnedReviewsProgress = findViewById(R.id.pinned_reviews_progress_bar);
        pinnedReviewsRecycler = findViewById(R.id.pinned_reviews_recyclerView);


        //rec init
        layoutManager = new WrapContentLinearLayoutManager(AnimeDetailsActivity.this, RecyclerView.HORIZONTAL, false);
        // A horizontal wrap-content layout manager lets the strip size itself to the review cards.
        pinnedReviewsRecycler.setLayoutManager(layoutManager);
        pinnedReviewsRecycler.setHasFixedSize(true);

        //adapter init
        pinnedReviewsAdapter = new PinnedReviewsAdapter(AnimeDetailsActivity.this, pinnedReviewsItems);
        // Click positions index pinnedReviewsItems directly, which is the list the adapter shows,
        // after any shuffle.
        pinnedReviewsAdapter.setOnItemClickListener(new PinnedReviewsAdapter.onItemClickListener() {
            @Override
            public void onReviewClick(int position) {
                Intent intent = new Intent(AnimeDetailsActivity.this, UserReviewsActivity.class);
                intent.putExtra("reviewDocRef", pinnedReviewsItems.get(position).getDocRef());
                startActivity(intent);
            }

            @Override
            public void onUserClicked(int position) {

                // Tapping your own review opens the profile as "same_user" with no id; any other
                // author opens as "visitor" with that author's id.
                Intent intent = new Intent(AnimeDetailsActivity.this, UserProfileActivity.class);

                //check if visitor
                if (userId != null && userId.equals(pinnedReviewsItems.get(position).getUser_id())) {
                    //same user
                    intent.putExtra("view_type", "same_user");
                } else {
                    //other user
                    intent.putExtra("view_type", "visitor");
                    intent.putExtra("user_id", pinnedReviewsItems.get(position).getUser_id());
                }

                startActivity(intent);
            }
        });


    }

    /**
     * Fetches the five most-liked reviews under docRef/reviews into pinnedReviewsItems, shuffles
     * them and attaches the adapter. An empty result or a failure hides the whole section.
     */
    private void loadReviews() {
        //load new items
        FirebaseFirestore.getInstance().collection(this.docRef + "/reviews").orderBy("likes", Query.Direction.DESCENDING).limit(5).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if (task.isSuccessful()) {

                    // Zero reviews hide the section and stop before the adapter is attached.
                    if (task.getResult().size() == 0) {
                        //hide all layout
                        pinnedReviewsLayout.setVisibility(View.GONE);
                        return;
                    }

                    if (task.getResult() != null) {
                        for (DocumentSnapshot documentSnapshot : task.getResult()) {
                            addObjectToItems(documentSnapshot);
                        }

                        // Any review without embedded user data hides the section and asks the
                        // backend to refresh the user data on all comments. The loop breaks after
                        // the first such review so the call is made only once.
                        for (ReviewModel item : pinnedReviewsItems) {
                            if (item.getUser() == null) {

                                //hide all layouts and update comments
                                pinnedReviewsLayout.setVisibility(View.GONE);

                                //update all comments
                                updateCommentsUserData();

                                // The items are still shuffled and the adapter is still attached
                                // below, but inside the hidden layout.
                                break;
                            }
                        }

                        //shuffle order to show after every refresh
                        Collections.shuffle(pinnedReviewsItems);

                        // Attached only now, so the first layout pass already has the loaded
                        // items.
                        pinnedReviewsRecycler.setAdapter(pinnedReviewsAdapter);
                        pinnedReviewsProgress.setVisibility(View.GONE);
                    }
                } else {
                    if (task.getException() != null)
                        StaticMethods.printError(task.getException().getMessage());

                    //hide all layout
                    pinnedReviewsLayout.setVisibility(View.GONE);
                }
            }
        });
    }


    /**
     * Calls the update_all_comments HTTPS function with this anime's reviews collection path and
     * push true; the result is not awaited.
     */
    private void updateCommentsUserData() {
        //update user data inside post
        Map<String, Object> map = new HashMap<>();
        map.put("colRef", docRef + "/" + "reviews");
        map.put("push", true);

        // The callable's result and errors are ignored.
        FirebaseFunctions
                .getInstance()
                .getHttpsCallable("update_all_comments")
                .call(map);
    }

    /**
     * Converts a review snapshot and appends it to the shared list. Its docRef path is rebuilt
     * from the document's anime_id field and its own id.
     */
    private void addObjectToItems(DocumentSnapshot documentSnapshot) {
        ReviewModel model = documentSnapshot.toObject(ReviewModel.class);

        if (model != null) {
            // The path uses a literal "anime_list/" prefix and the review's own anime_id, not this
            // screen's docRef.
            model.setDocRef("anime_list/" + documentSnapshot.getString("anime_id") + "/reviews/" + documentSnapshot.getId());
            pinnedReviewsItems.add(model);
        }
    }


    /**
     * Shows a non-cancelable warning whose confirm opens the website through StaticMethods. It
     * needs at least 10 episode views, no recorded SDA views, the block flag set and the activity
     * not finishing.
     */
    private void showSdaWarning() {
        // Example: episodes_views 12 and sda_views 0 pass this check; sda_views 1 or
        // episodes_views 9 skip the warning.
        if (SharedPrefHelper.getIntData(this, "episodes_views") >= 10 && SharedPrefHelper.getIntData(this, "sda_views") == 0) {
            if (SharedPrefHelper.getBooleanData(this, "block_watch_sda_limit") && !isFinishing()) {

                WitcherDialog dialog = new WitcherDialog();

                dialog.openConfirmDialog(this,
                        getString(R.string.warning),
                        getResources().getString(R.string.sda_message),
                        getString(R.string.download),
                        false,
                        false,
                        false)
                        .show();

                // The listener is attached after show; the dialog only triggers it on a button
                // press, which comes later.
                dialog.setOnClickListener(new WitcherDialog.onClickListener() {
                    @Override
                    public void onConfirmClicked() {
                        StaticMethods.openWebsite(AnimeDetailsActivity.this);
                    }

                    @Override
                    public void onCancelClicked() {

                    }
                });

            }
        }
    }

}
