/*
 * Shows the details screen for one anime. It reads a document path from the "doc_ref" intent
 * extra, loads the anime record from an Algolia index or, failing that, from Firestore, and fills
 * the views, tabs and next-episode countdown from the resulting AnimeModel. For a signed-in user
 * it also reads the user's favourite, list category and rating documents, running alongside the
 * main load. The click handlers write those choices back to Firestore, and favourites are also
 * written to a local LitePal table. Both loading paths end in onAnimeLoaded, which stores
 * mainAnimeModel and then runs setAnimeInfo, setUpViewPager and initEpisodesWatchedDoc in that
 * order. Most click handlers read mainAnimeModel, so they depend on that load having succeeded.
 */
package com.dravinor.witcher.activites;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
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
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.algolia.search.saas.AlgoliaException;
import com.algolia.search.saas.Client;
import com.algolia.search.saas.CompletionHandler;
import com.algolia.search.saas.Index;
import com.dravinor.witcher.R;
import com.dravinor.witcher.activites.social.comments.CommentsActivity;
import com.dravinor.witcher.activites.social.reviews.PinnedReviewsAdapter;
import com.dravinor.witcher.activites.social.reviews.ReviewsActivity;
import com.dravinor.witcher.activites.social.reviews.UserReviewsActivity;
import com.dravinor.witcher.activites.social.reviews.WrapContentLinearLayoutManager;
import com.dravinor.witcher.activites.social.reviews.models.ReviewModel;
import com.dravinor.witcher.activites.user.UserProfileActivity;
import com.dravinor.witcher.adapters.UserAnimePagerAdapter;
import com.dravinor.witcher.animelist.Details;
import com.dravinor.witcher.characters.AnimeCharactersFragment;
import com.dravinor.witcher.dialogs.LargeImageDialog;
import com.dravinor.witcher.dialogs.userListBottomSheet.UserCategoryAnimeAdapter;
import com.dravinor.witcher.dialogs.userListBottomSheet.UserCategoryAnimeModel;
import com.dravinor.witcher.fragments.RelatedAnimeFragment;
import com.dravinor.witcher.fragments.SimilarAnimeFragment;
import com.dravinor.witcher.litepal_models.FavAnime;
import com.dravinor.witcher.models.AnimeModel;
import com.dravinor.witcher.models.FavAnimeModel;
import com.dravinor.witcher.models.UserAnimeModel;
import com.dravinor.witcher.tags_search.TagSearchActivity;
import com.dravinor.witcher.utils.FireStoreHelper;
import com.dravinor.witcher.utils.SharedPrefHelper;
import com.dravinor.witcher.utils.StaticMethods;
import com.dravinor.witcher.utils.chips.ChipCloud;
import com.dravinor.witcher.utils.chips.ChipListener;
import com.dravinor.witcher.utils.chips.FlowLayout;
import com.dravinor.witcher.wallpapers.WallpapersActivity;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.google.gson.Gson;
import com.willy.ratingbar.BaseRatingBar;
import com.willy.ratingbar.ScaleRatingBar;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;
import org.litepal.LitePal;

/**
 * Activity that keeps all screen state in fields. View references are bound once in onCreate; the
 * model-dependent fields stay unset until a load succeeds. It also implements MaxAdViewAdListener,
 * whose callbacks follow onCreate.
 */
public class AnimeDetailsActivity extends AppCompatActivity implements MaxAdViewAdListener {
    private ImageView animePoster, animeCover, favImage, addAnimeToList, backButton, myAnimeListLogo, rateImage, readMoreImage, malStar;
    /**
     * The loaded record. It is null until onAnimeLoaded assigns it, so the helpers and handlers
     * that read it depend on a successful Algolia or Firestore load.
     */
    private AnimeModel mainAnimeModel;
    private ScrollView scrollView;
    private CardView snippetNoteLayout, days_counter_layout, hours_counter_layout, minutes_counter_layout;
    private LinearLayout infoLayout, addToListLayout, addToFavLayout, commentsLayout, reviewsLayout, wallpapersLayout, addRateLayout, moreMalInfoLayout, sourceLayout, broadcastingDateLayout, englishTitleLayout,
            studioLayout;
    private TextView animeName, animeStory, animeDuration, animeNameEnglish, animeQuickDetailsText1, animeQuickDetailsText2, animeSource,
            animeDate1, animeDate2, animeDurationTitle, animeNote, animeNoteTime, englishTitle, dubbedTagText, malScore, malScoreNumUsers, malRank, witcherScore, malRankText, readMoreText,
            days_counter, hours_counter, minutes_counter, seconds_counter;
    private ChipCloud animeTags, studioTags;
    private ProgressBar lottieAnimationView;
    /**
     * currentLoadedCoverUrl holds the URL the cover ImageView was last asked to show, including a
     * fallback chosen by loadImage; it is passed on to the episodes screen and the cover viewer.
     * animeId is docRef with the "anime_list/" prefix removed.
     */
    private String currentLoadedCoverUrl, animeId;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Last known user rating, shown as "n /10". It starts at 1 so the rate dialog opens on one
     * star, is replaced by loadUserRate when a rating document exists, and goes back to 1 when the
     * rating is removed.
     */
    private int userRate = 1;
    private CardView trailerCardView, watchEpisodesLayout, myAnimeListCardView, witcherScoreLayout, ecchiCardView;
    private ImageView trailerImage;
    /**
     * Signed-in user's document id from shared preferences; null skips every per-user lookup in
     * onCreate.
     */
    private String userId;
    /**
     * docRef is the anime's document path from the "doc_ref" extra, e.g. "anime_list/abc".
     * userAnimeType is the Firestore type of the user's list entry ("pin", "completed",
     * "watching", "on_Hold" or "no_watching"); it is null when none was read and "" after the user
     * removes the entry.
     */
    private String docRef, userAnimeType;
    /**
     * Backing list handed to PinnedReviewsAdapter; the click handlers index into this same list by
     * adapter position.
     */
    private List<ReviewModel> pinnedReviewsItems = new ArrayList<>();
    private RecyclerView pinnedReviewsRecycler;
    private ProgressBar pinnedReviewsProgress;
    private RelativeLayout pinnedReviewsLayout;
    private PinnedReviewsAdapter pinnedReviewsAdapter;
    private TextView userRateTextTop, userAnimeTypeTextTop;
    private UserAnimeModel userAnimeModel ;
    ConstraintLayout countdownLayout;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Ids of the related entries as strings, built in setUpViewPager and passed to
     * RelatedAnimeFragment.
     */
    private List<String> mal_ids;
    private AppLovinInterstitialAdDialog interstitialAd;
    /**
     * similarLoaded limits the scroll listener to a single similar-anime load. userFavFound keeps
     * a favourite hit that arrives before mainAnimeModel exists, so onAnimeLoaded can still apply
     * it.
     */
    private boolean similarLoaded = false;
    private boolean userFavFound = false;
    /**
     * Countdown to the next episode, kept in a field so onDestroy can cancel it.
     */
    private CountDownTimer nextEpTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anime_details);

        // Read before the intent check because the per-user lookups started below need it.
        userId = SharedPrefHelper.getStringData(this, SharedPrefHelper.user_doc_id);

        // Lays the content out behind the status bar. Clearing FLAG_TRANSLUCENT_STATUS is needed
        // for the transparent status bar colour set next to take effect.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);

        scrollView = findViewById(R.id.scrollView);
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
        reviewsLayout = findViewById(R.id.open_reviews_layout);
        commentsLayout = findViewById(R.id.open_comments_layout);
        wallpapersLayout = findViewById(R.id.open_wallpapers_layout);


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

        days_counter = findViewById(R.id.days_counter);
        hours_counter = findViewById(R.id.hours_counter);
        minutes_counter = findViewById(R.id.minutes_counter);
        seconds_counter = findViewById(R.id.seconds_counter);
        days_counter_layout = findViewById(R.id.days_counter_layout);
        hours_counter_layout = findViewById(R.id.hours_counter_layout);
        minutes_counter_layout = findViewById(R.id.minutes_counter_layout);
        ecchiCardView = findViewById(R.id.ecchi_warning_card_view);


        // The doc_ref extra is required; without it nothing is loaded and only the error layout is
        // shown.
        if (getIntent().getStringExtra("doc_ref") != null) {
            docRef = getIntent().getStringExtra("doc_ref");

            // These three reads run concurrently with loadAnimeInfo and may finish before or after
            // the model arrives. For that reason checkIfAnimeListedInFav records its hit in
            // userFavFound as well as on the model.
            if (userId != null) {
                checkIfAnimeListedInUserList();
                checkIfAnimeListedInFav();

                loadUserRate();
            }

            // Starts the asynchronous load that eventually sets mainAnimeModel, which most of the
            // listeners below read when tapped.
            loadAnimeInfo();
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

            watchEpisodesLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(AnimeDetailsActivity.this, EpisodesActivity.class);
                    // Passes the episodes collection path derived from docRef, plus the name,
                    // poster, type and id. The cover passed is the URL actually loaded, which may
                    // be a fallback rather than cover_uri.
                    i.putExtra("collection_ref", FireStoreHelper.getEpisodesCollection(docRef));
                    i.putExtra("anime_name", mainAnimeModel.getName());
                    i.putExtra("poster", mainAnimeModel.getPoster_uri());
                    i.putExtra("anime_type", mainAnimeModel.getType());
                    i.putExtra("anime_doc_id", mainAnimeModel.getDocId());
                    i.putExtra("cover", currentLoadedCoverUrl);
                    startActivity(i);
                }
            });
            animePoster.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Prefers the "large" entry of the poster map and falls back to poster_uri
                    // when the map or that key is absent; openViewImageActivity follows the same
                    // rule.
                    if (mainAnimeModel.getPoster() != null && mainAnimeModel.getPoster().get("large") != null){
                        LargeImageDialog.show(AnimeDetailsActivity.this , mainAnimeModel.getPoster().get("large").toString());
                    }else {
                        LargeImageDialog.show(AnimeDetailsActivity.this , mainAnimeModel.getPoster_uri());
                    }

                }
            });
            // Returning true consumes the long press, so the click listener above does not also
            // fire.
            animePoster.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    openViewImageActivity();
                    return true;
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
                    // The native vnd.youtube scheme is tried first. ActivityNotFoundException
                    // means nothing handles it, so the web watch URL is opened instead. Nothing
                    // happens when the video id is null.
                    if (mainAnimeModel.getYoutube_video_id() != null) {
                        Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + mainAnimeModel.getYoutube_video_id()));
                        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + mainAnimeModel.getYoutube_video_id()));
                        try {
                            startActivity(appIntent);
                        } catch (ActivityNotFoundException ex) {
                            startActivity(webIntent);
                        }
                    }
                }
            });
            addToFavLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Favourites are gated by the logged_in preference flag rather than the
                    // non-null userId check the list button uses.
                    if (!SharedPrefHelper.getBooleanData(AnimeDetailsActivity.this, SharedPrefHelper.logged_in)) {
                        Toast.makeText(AnimeDetailsActivity.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // favImage's enabled state acts as a lock. It is cleared here and set again
                    // only from the success paths of the Firestore callbacks, so a second tap
                    // while a write is pending returns early.
                    if (!favImage.isEnabled()) {
                        return;
                    }
                    favImage.setEnabled(false);
                    if (mainAnimeModel.isUserFav()) {
                        // Removal finds the user's favourite documents whose anime_doc_id equals
                        // docRef, deletes each match, then clears local FavAnime rows keyed by the
                        // bare document id. The model flag and the lock are reset only when the
                        // query succeeds with at least one match.
                        FirebaseFirestore.getInstance().collection(FireStoreHelper.getFavAnimeColRef(userId))
                                .whereEqualTo("anime_doc_id", docRef)
                                .get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                            @Override
                            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                if (task.isSuccessful() && task.getResult().size() > 0) {
                                    for (int i = 0; i < task.getResult().size(); i++) {
                                        FirebaseFirestore.getInstance().collection(FireStoreHelper.getFavAnimeColRef(userId))
                                                .document(task.getResult().getDocuments().get(i).getId())
                                                .delete();
                                    }
                                    String whereClause = "anime_doc_id = ?";
                                    String whereArgs = mainAnimeModel.getDocId();
                                    LitePal.deleteAll(FavAnime.class, whereClause, whereArgs);
                                    mainAnimeModel.setUserFav(false);
                                    favImage.setEnabled(true);
                                }
                            }
                        });
                        // The icon switches immediately, before the query callback above runs.
                        favImage.setImageResource(R.drawable.heart_icon_default);
                    } else {
                        // Adding updates the icon and model flag first, then writes a
                        // FavAnimeModel. Its anime_doc_id is the full path from getDocRef, the
                        // same form the removal query and checkIfAnimeListedInFav match against.
                        // The local LitePal copy stores getDocId instead.
                        favImage.setImageResource(R.drawable.heart_icon_colored);
                        mainAnimeModel.setUserFav(true);
                        FavAnimeModel favAnimeModel = new FavAnimeModel();
                        favAnimeModel.setAnime_doc_id(mainAnimeModel.getDocRef());
                        favAnimeModel.setViews(0);
                        FirebaseFirestore.getInstance().collection(FireStoreHelper.getFavAnimeColRef(userId))
                                .add(favAnimeModel).addOnCompleteListener(new OnCompleteListener<DocumentReference>() {
                            @Override
                            public void onComplete(@NonNull Task<DocumentReference> task) {
                                // The lock is released and the local row saved only after
                                // Firestore confirms the add.
                                if (task.isSuccessful()) {
                                    favImage.setEnabled(true);
                                    FavAnime favAnime = new FavAnime();
                                    favAnime.setAnime_doc_id(mainAnimeModel.getDocId());
                                    favAnime.save();
                                }
                            }
                        });
                    }
                }
            });

            addToListLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The list feature checks userId directly; an empty string counts as signed
                    // out.
                    if (userId == null || userId.equals("")) {
                        Toast.makeText(AnimeDetailsActivity.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(AnimeDetailsActivity.this);
                    bottomSheetDialog.setContentView(R.layout.add_anime_to_user_list_bottom_sheet);
                    bottomSheetDialog.setCancelable(true);
                    bottomSheetDialog.setCanceledOnTouchOutside(true);

                    // Builds the category options from the anime's state string. "completed" is
                    // offered only when the state equals "مكتمل", and "watching" is left out when
                    // it equals "لم يتم بثه بعد". The other three options are always offered.
                    List<UserCategoryAnimeModel> items = new ArrayList<>();

                    items.add(new UserCategoryAnimeModel("ارغب بمشاهدتها", R.drawable.want_watch_icon, true, false, "pin"));

                    if (mainAnimeModel.getDetails().getState().equals("مكتمل")) {
                        items.add(new UserCategoryAnimeModel("تم مشاهدتها", R.drawable.done_watch_icon, true, false, "completed"));
                    }
                    if (!mainAnimeModel.getDetails().getState().equals("لم يتم بثه بعد")) {
                        items.add(new UserCategoryAnimeModel("اشاهدها حاليا", R.drawable.current_watch_icon, true, false, "watching"));
                    }

                    items.add(new UserCategoryAnimeModel("اكملها لاحقا", R.drawable.pause_watch_icon, true, false, "on_Hold"));
                    items.add(new UserCategoryAnimeModel("لا ارغب بمشاهدتها", R.drawable.no_watch_icon, true, false, "no_watching"));

                    // Marks the option matching the user's current category; a userAnimeType of
                    // null or "" matches none.
                    for (int i = 0; i < items.size(); i++) {
                        if (items.get(i).getFireStoreType().equals(userAnimeType)) {
                            items.get(i).setShowCheckMark(true);
                        }
                    }

                    RecyclerView recyclerView = bottomSheetDialog.findViewById(R.id.bottom_sheet_rec);
                    UserCategoryAnimeAdapter adapter = new UserCategoryAnimeAdapter(AnimeDetailsActivity.this, items);

                    // A one-column grid lists the options vertically.
                    GridLayoutManager layoutManager = new GridLayoutManager(AnimeDetailsActivity.this, 1);
                    recyclerView.setLayoutManager(layoutManager);
                    recyclerView.setAdapter(adapter);

                    adapter.setOnItemClickListener(new UserCategoryAnimeAdapter.onItemClickListener() {
                        @Override
                        public void onItemClick(int position) {
                            bottomSheetDialog.dismiss();
                            // Choosing the category the anime is already in removes it from the
                            // list and resets the header to the add prompt. Any other choice
                            // replaces the category, because addAnimeToUserList writes the same
                            // document with merge.
                            if (items.get(position).getFireStoreType().equals(userAnimeType)) {
                                //remove anime from list
                                addAnimeToList.setImageResource(R.drawable.add_to_playlist_icon);
                                userAnimeTypeTextTop.setText("اضف لقائمتك");
                                userAnimeType = "";
                                removeAnimeFromUserList(items.get(position).getFireStoreType());
                            } else {
                                addAnimeToList.setImageResource(items.get(position).getIconId());
                                userAnimeTypeTextTop.setText(items.get(position).getName());
                                addAnimeToUserList(items.get(position).getFireStoreType());
                            }
                        }
                    });

                    bottomSheetDialog.show();
                }
            });

            // Long press copies the full title, even when the visible one was shortened with "..."
            // for dubbed entries.
            animeName.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("anime name", mainAnimeModel.getName());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(AnimeDetailsActivity.this, "تم نسخ الاسم", Toast.LENGTH_SHORT).show();
                    return true;
                }
            });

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
            addRateLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Rating is gated by the logged_in flag; updateUserRate then reads the user id
                    // again from shared preferences.
                    if (!SharedPrefHelper.getBooleanData(AnimeDetailsActivity.this, SharedPrefHelper.logged_in)) {
                        Toast.makeText(AnimeDetailsActivity.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    openRateDialog();
                }
            });
            reviewsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openReviewsActivity();
                }
            });

            commentsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Comments open on the collection path docRef + "/comments". When the model's
                    // comments_closed flag is set, only a toast is shown.
                    if (mainAnimeModel.isComments_closed()) {
                        Toast.makeText(AnimeDetailsActivity.this, "تم ايقاف التعليقات علي هذا الأنمي", Toast.LENGTH_SHORT).show();
                    } else {
                        Intent i = new Intent(AnimeDetailsActivity.this, CommentsActivity.class);
                        i.putExtra("commentsColRef", mainAnimeModel.getDocRef() + "/comments");
                        i.putExtra("animeId", mainAnimeModel.getDocId());
                        i.putExtra("anime_name", mainAnimeModel.getName());
                        startActivity(i);
                    }
                }
            });

            moreMalInfoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openBrowser();
                }
            });

            // The score tile and both title views open a plain message dialog; the title dialogs
            // show the untruncated names.
            witcherScoreLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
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
            // Shows whichever cover URL loadImage last chose, so a failed cover opens its fallback
            // instead.
            animeCover.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(AnimeDetailsActivity.this , ViewImageActivity.class);
                    i.putExtra("image_uri",currentLoadedCoverUrl);
                    startActivity(i);
                }
            });


        } else {
            initErrorLayout();
        }
    }

    /**
     * MaxAdViewAdListener callbacks; all of them except onAdLoadFailed are empty.
     */
    @Override
    public void onAdExpanded(MaxAd ad) {

    }

    @Override
    public void onAdCollapsed(MaxAd ad) {

    }

    @Override
    public void onAdLoaded(MaxAd ad) {

    }

    @Override
    public void onAdDisplayed(MaxAd ad) {

    }

    @Override
    public void onAdHidden(MaxAd ad) {

    }

    @Override
    public void onAdClicked(MaxAd ad) {

    }

    /**
     * Shows a short toast and logs the MaxError message under the "applovin" tag.
     */
    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        Toast.makeText(this, "ad failed" , Toast.LENGTH_SHORT).show();
        Log.e("applovin" , error.getMessage());
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {

    }

    /**
     * Uses the same large-poster-then-poster_uri choice as the poster click, but opens the
     * full-screen ViewImageActivity.
     */
    private void openViewImageActivity(){
        Intent i = new Intent(AnimeDetailsActivity.this , ViewImageActivity.class);
        if (mainAnimeModel.getPoster() != null && mainAnimeModel.getPoster().get("large") != null){
            i.putExtra("image_uri",mainAnimeModel.getPoster().get("large").toString());
        }else {
            i.putExtra("image_uri",mainAnimeModel.getPoster_uri());
        }
        startActivity(i);
    }

    /**
     * Builds the three bottom tabs: similar, related and characters. Each fragment loads lazily
     * through loadDataIfNeeded, triggered by selecting its page or, for the first tab, by the
     * pager coming into view. Requires mainAnimeModel with a non-null related id list.
     */
    private void setUpViewPager(){
        tabLayout = findViewById(R.id.anime_details_tab_layout);
        viewPager = findViewById(R.id.anime_details_view_pager);
        tabLayout.setupWithViewPager(viewPager);

        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page reaches the resumed
        // state; data loading is started explicitly below through loadDataIfNeeded.
        UserAnimePagerAdapter adapter = new UserAnimePagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

        SimilarAnimeFragment similarAnimeFragment = SimilarAnimeFragment.newInstance((ArrayList<String>) mainAnimeModel.getTags() , mainAnimeModel.getDocId());
        adapter.addFragment(similarAnimeFragment, "أنميات مشابهة");

        // Related entries are passed as their numeric ids turned into strings. When there are none
        // the list gets the single entry "0000", so RelatedAnimeFragment never receives an empty
        // id list.
        mal_ids = new ArrayList<>();
        for (int i = 0; i < mainAnimeModel.getRelated_anime_ids().size(); i++) {
            mal_ids.add(String.valueOf(mainAnimeModel.getRelated_anime_ids().get(i).getMal_id()));
        }

        if (mainAnimeModel.getRelated_anime_ids().size() == 0) {
            mal_ids.add("0000");
        }
        RelatedAnimeFragment relatedAnimeFragment = new RelatedAnimeFragment(mal_ids, mainAnimeModel.getRelated_anime_ids());
        adapter.addFragment(relatedAnimeFragment, "ذات صلة");

        AnimeCharactersFragment animeCharactersFragment = new AnimeCharactersFragment();
        Bundle bundle3 = new Bundle();
        // Characters are read from the characters subcollection under the anime's document path.
        bundle3.putString("collection_ref",docRef+"/characters");
        animeCharactersFragment.setArguments(bundle3);
        adapter.addFragment(animeCharactersFragment, "الشخصيات");


        // Keeps one page on each side alive, so moving to a neighbouring tab does not recreate its
        // fragment.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(adapter);

        // Loads the first tab at once only if the pager is already on screen. Otherwise the scroll
        // listener below does it the first time the pager becomes visible.
        if (viewPager.getCurrentItem() == 0 && isViewVisible(viewPager)) {
            similarAnimeFragment.loadDataIfNeeded();
        }


        // Selecting a page calls that fragment's loadDataIfNeeded. The positions follow the order
        // of the addFragment calls above: 0 similar, 1 related, 2 characters.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == 0){
                    similarAnimeFragment.loadDataIfNeeded();
                }else if (position == 1){
                    relatedAnimeFragment.loadDataIfNeeded();
                }else if (position == 2){
                    animeCharactersFragment.loadDataIfNeeded();
                }
            }
        });

        // Runs on every scroll; the similarLoaded flag limits the first-tab load to the first time
        // any part of the pager is visible.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(() -> {
            if (!similarLoaded && isViewVisible(viewPager)) {
                similarLoaded = true;
                similarAnimeFragment.loadDataIfNeeded();
            }
        });
    }

    /**
     * Shows an interstitial only when all three hold: the anime_details_ad flag is true, show_ads
     * is true (an absent key counts as true), and the provider string is "applovin".
     */
    private void loadAd(){
        if (SharedPrefHelper.getBooleanData(this , "anime_details_ad")){
            boolean showAds = true;
            if (SharedPrefHelper.isContainKey(this, "show_ads")) {
                showAds = SharedPrefHelper.getBooleanData(this, "show_ads");
            }

            if (showAds) {
                if (SharedPrefHelper.getStringData(this, SharedPrefHelper.ADS_PROVIDER).equals("applovin")) {
                    loadApplovinAd();
                }
            }
        }
    }

    /**
     * Shared by the reviews button and showReviewAlertDialog; when reviews are closed, a toast is
     * shown instead of navigating.
     */
    private void openReviewsActivity() {
        if (mainAnimeModel.isReviews_closed()) {
            Toast.makeText(this, "تم ايقاف المراجعات علي هذا الأنمي", Toast.LENGTH_SHORT).show();
        } else {
            Intent i = new Intent(this, ReviewsActivity.class);
            i.putExtra("anime_id", mainAnimeModel.getDocId());
            i.putExtra("anime_name", mainAnimeModel.getName());
            startActivity(i);
        }
    }

    /**
     * Binds the pinned reviews row as a horizontal list over pinnedReviewsItems. Tapping a review
     * opens UserReviewsActivity with that review's document path. Tapping its author opens the
     * profile in "same_user" mode when the author id equals userId, and otherwise in "visitor"
     * mode with the author's id.
     */
    private void initPinnedReviewsRecycler(){
        pinnedReviewsLayout = findViewById(R.id.pinned_reviews_layout);
        pinnedReviewsProgress = findViewById(R.id.pinned_reviews_progress_bar);
        pinnedReviewsRecycler = findViewById(R.id.pinned_reviews_recyclerView);
        layoutManager = new WrapContentLinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false);
        pinnedReviewsRecycler.setLayoutManager(layoutManager);
        pinnedReviewsAdapter = new PinnedReviewsAdapter(this,pinnedReviewsItems);
        pinnedReviewsAdapter.setOnItemClickListener(new PinnedReviewsAdapter.onItemClickListener() {
            @Override
            public void onReviewClick(int position) {
                Intent i = new Intent(AnimeDetailsActivity.this, UserReviewsActivity.class);
                i.putExtra("reviewDocRef", pinnedReviewsItems.get(position).getDocRef());
                startActivity(i);
            }

            @Override
            public void onUserClicked(int position) {
                Intent i = new Intent(AnimeDetailsActivity.this , UserProfileActivity.class);
                if (userId != null && userId.equals(pinnedReviewsItems.get(position).getUser_id())){
                    i.putExtra("view_type","same_user");
                }else {
                    i.putExtra("view_type","visitor");
                    i.putExtra("user_id", pinnedReviewsItems.get(position).getUser_id());

                }
                startActivity(i);
            }
        });
    }

    /**
     * Requests the next interstitial from the AppLovin ad service and shows it through
     * interstitialAd as soon as it arrives; a failed load is ignored. interstitialAd is created
     * right after the request is issued, and adReceived reads that field when called.
     */
    private void loadApplovinAd(){
        AppLovinSdk.getInstance( this )
                .getAdService().loadNextAd( AppLovinAdSize.INTERSTITIAL, new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd ad) {
                interstitialAd.showAndRender(ad);
            }

            @Override
            public void failedToReceiveAd(int errorCode) {
            }
        } );

        interstitialAd = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(this), this);
    }
    /**
     * Untitled dialog that shows a single message; it is cancelable, so the back button closes it.
     */
    private void openAlertDialog(String s) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.alert_dialog3);
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.windowAnimations = R.style.DialogTheme;
        TextView alertMessage = dialog.findViewById(R.id.alert_message);
        alertMessage.setText(s);
        dialog.setCancelable(true);

        dialog.show();
    }

    /**
     * Rating dialog. The bar starts at userRate, and each change redraws the "n /10" label.
     * Confirm truncates the bar's float rating to an int (7.5 becomes 7) and saves it. The remove
     * option deletes the stored rating, and cancel only closes the dialog.
     */
    private void openRateDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.rate_anime_dialog);

        ScaleRatingBar ratingBar = dialog.findViewById(R.id.rating_bar);
        TextView rateText = dialog.findViewById(R.id.rate_text_view);
        TextView confirmText = dialog.findViewById(R.id.confirm_text);
        TextView cancelText = dialog.findViewById(R.id.cancel_text);
        TextView cancelRateText = dialog.findViewById(R.id.cancel_rate);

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
        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
                // The stored rating is deleted before userRate goes back to its default of 1.
                updateUserRate(true);
                userRate = 1;
                dialog.dismiss();
            }
        });
        dialog.show();

    }

    /**
     * Builds a label such as "7 /10" with the number in bold and at 1.2x size. Html.fromHtml drops
     * the tags, so the number starts at index 0 and its span ends at the number's length: 7 gives
     * span 0..1, 10 gives 0..2, and with isInt false 7.5 gives 0..3.
     */
    private Spannable changeSizeOfRateNumber(float rate, boolean isInt) {
        Spannable span;
        if (isInt) {
            span = new SpannableString(Html.fromHtml("<b>" + (int) rate + "</b> /10"));
            span.setSpan(new RelativeSizeSpan(1.2f), 0, String.valueOf((int) rate).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            span = new SpannableString(Html.fromHtml("<b>" + rate + "</b> /10"));
            span.setSpan(new RelativeSizeSpan(1.2f), 0, String.valueOf(rate).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return span;
    }

    /**
     * Writes or deletes the current user's document in the anime's ratings subcollection, keyed by
     * user id, and updates the header to match. The save path replaces the whole document with the
     * rate and a server timestamp. The header changes at once, without waiting for Firestore.
     */
    private void updateUserRate(boolean canceled) {
        // The local userId and docRef shadow the fields: the id is read again from preferences,
        // and the path is built from the model's docRef.
        String userId = SharedPrefHelper.getStringData(AnimeDetailsActivity.this, SharedPrefHelper.user_doc_id);
        String docRef = mainAnimeModel.getDocRef() + "/ratings/" + userId;


        if (canceled) {
            FirebaseFirestore.getInstance().document(docRef).delete();
            rateImage.setImageResource(R.drawable.star_empty);
            userRateTextTop.setText("اضف تقييم");
            userRateTextTop.setTextColor(getResources().getColor(R.color.textColor));

        } else {
            Map<String, Object> map = new HashMap<>();
            map.put("rate", userRate);
            map.put("date", FieldValue.serverTimestamp());

            FirebaseFirestore.getInstance().document(docRef).set(map);
            userRateTextTop.setText(changeSizeOfRateNumber(userRate, true));
            userRateTextTop.setTextColor(getResources().getColor(R.color.textColor));
            rateImage.setImageResource(R.drawable.star_filled);
        }
    }

    /**
     * Reads the same ratings document that updateUserRate writes. When a numeric rate field is
     * present, it becomes userRate and the header shows it with a filled star. A missing document
     * leaves the default state.
     */
    private void loadUserRate() {
        String docRef2 = docRef + "/ratings/" + userId;

        FirebaseFirestore.getInstance().document(docRef2).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful() && task.getResult() != null && task.getResult().getLong("rate") != null) {
                    userRate = task.getResult().getLong("rate").intValue();
                    userRateTextTop.setText(changeSizeOfRateNumber(userRate, true));
                    rateImage.setImageResource(R.drawable.star_filled);
                }
            }
        });
    }

    /**
     * Makes sure the user's episodes_watched document for this anime exists. When it already
     * exists, or no user is signed in, loadAd runs its ad checks. On a first visit the document is
     * created with merge and no ad is attempted; a failed read does neither.
     */
    private void initEpisodesWatchedDoc() {
        if (userId != null) {
            String docRef = "users/" + userId + "/episodes_watched/" + mainAnimeModel.getDocId();
            FirebaseFirestore.getInstance().document(docRef).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    if (task.isSuccessful()) {
                        if (task.getResult().exists()) {
                            loadAd();
                        } else {
                            // The document created here is the one the update calls in the two
                            // episode dialogs modify.
                            Map<String, Object> map = new HashMap<>();
                            map.put("user_id", userId);
                            map.put("type", mainAnimeModel.getType());

                            FirebaseFirestore.getInstance().document(docRef).set(map, SetOptions.merge());
                        }
                    }
                }
            });
        } else {
            loadAd();
        }
    }

    /**
     * Records the new category in userAnimeType at once and writes the user_anime document named
     * by the anime id, merging so other fields stay. For "completed" or "watching", the
     * add-all-episodes prompt follows once the write finishes, whether or not it succeeded.
     */
    private void addAnimeToUserList(String type) {
        userAnimeType = type;
        HashMap<String , Object> map = new HashMap<>();
        map.put("doc_ref" , mainAnimeModel.getDocRef());
        map.put("type" , type);
        map.put("views" , 0);
        map.put("date" , FieldValue.serverTimestamp());
        String collectionRef = "users/"+userId+"/user_anime";
        FirebaseFirestore.getInstance().collection(collectionRef).document(mainAnimeModel.getDocId())
                .set(map, SetOptions.merge()).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (type.equals("completed") || type.equals("watching")) {
                    showAddAllEpisodesToWatchedDialog();
                }
            }
        });

    }

    /**
     * Deletes the user_anime document. Its id comes from stripping "anime_list/" off the model's
     * docRef, which matches the getDocId key used by addAnimeToUserList when docRef has that form.
     * Only after a successful delete of a "completed" or "watching" entry is the user asked about
     * unmarking episodes.
     */
    private void removeAnimeFromUserList(String type) {
        String userId = SharedPrefHelper.getStringData(AnimeDetailsActivity.this, SharedPrefHelper.user_doc_id);
        String collectionRef = "users/"+userId+"/user_anime";
        String animeDoc = mainAnimeModel.getDocRef().replace("anime_list/", "");
        FirebaseFirestore.getInstance().collection(collectionRef).document(animeDoc).delete()
                .addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful() && (type.equals("completed") || type.equals("watching"))) {
                    showRemoveAllEpisodesDialog();
                }
            }
        });
    }

    /**
     * Non-cancelable confirm dialog; confirm removes the episodes_watched field from this anime's
     * document via FieldValue.delete. It uses update, so the document must already exist;
     * initEpisodesWatchedDoc creates it on the first visit. The isFinishing check stops the dialog
     * showing over a closing activity, since this runs from a Firestore callback.
     */
    private void showRemoveAllEpisodesDialog() {

        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.alert_dialog2);

        TextView header = dialog.findViewById(R.id.alert_header);
        TextView alertMessage = dialog.findViewById(R.id.alert_message);
        TextView confirmText = dialog.findViewById(R.id.confirm_text);
        TextView cancelText = dialog.findViewById(R.id.cancel_text);

        header.setText("حلقات الانمي");
        alertMessage.setText("هل تريد الغاء التأشير علي جميع الحلقات بتم مشاهدتها؟");

        dialog.setCancelable(false);
        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                HashMap<String, Object> map = new HashMap<>();
                FieldValue empty = FieldValue.delete();
                map.put("episodes_watched", empty);
                String collectionRef = "users/"+userId+"/episodes_watched";
                FirebaseFirestore.getInstance().collection(collectionRef).document(mainAnimeModel.getDocId())
                        .update(map);
            }
        });
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        if (!isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Disables the heart until the query completes, then colours it when any favourite document
     * matches docRef. The hit is recorded in userFavFound and, if the model has already loaded, on
     * mainAnimeModel too. A successful query re-enables the button.
     */
    private void checkIfAnimeListedInFav() {
        favImage.setEnabled(false);
        FirebaseFirestore.getInstance().collection(FireStoreHelper.getFavAnimeColRef(userId))
                .whereEqualTo("anime_doc_id", docRef)
                .get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if (task.isSuccessful()) {
                    if (task.getResult() != null && task.getResult().getDocuments().size() >= 1) {
                        favImage.setImageResource(R.drawable.heart_icon_colored);
                        userFavFound = true;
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
     * Asks whether to write a review and, on confirm, goes through openReviewsActivity, so the
     * closed-reviews check still applies.
     */
    private void showReviewAlertDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.write_review_dialog);

        TextView confirmText = dialog.findViewById(R.id.confirm_text);
        TextView cancelText = dialog.findViewById(R.id.cancel_text);

        dialog.setCancelable(false);
        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                openReviewsActivity();
            }
        });
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        if (!isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Reads the user_anime document for this anime and maps its type to the list icon and label. A
     * type outside the five known values leaves the default icon and label, though userAnimeType
     * still holds it.
     */
    private void checkIfAnimeListedInUserList() {
        String collectionRef = "users/"+userId+"/user_anime";
        String animeDoc = docRef.replace("anime_list/", "");

        FirebaseFirestore.getInstance().collection(collectionRef).document(animeDoc).get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful() && task.getResult() != null) {
                    userAnimeModel = task.getResult().toObject(UserAnimeModel.class);

                    if (userAnimeModel != null) {
                        userAnimeType = userAnimeModel.getType();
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
     * Derives animeId by stripping "anime_list/" from docRef; "anime_list/abc" gives "abc". A null
     * or blank id stops here with an error; otherwise the loading state is shown and the load
     * starts. The retry button on the error layout also calls this method.
     */
    private void loadAnimeInfo() {
        animeId = docRef == null ? null : docRef.replace("anime_list/", "");

        if (animeId == null || animeId.trim().isEmpty()) {
            showAnimeLoadError("معرف الأنمي غير صالح");
            return;
        }

        showAnimeLoading();

        // Try Algolia first; fall back to Firestore if Algolia is not configured or the request fails.
        loadAnimeFromAlgolia(animeId);
    }

    /**
     * Fills the static views from mainAnimeModel and its details, so it must run after
     * mainAnimeModel is set. Rows whose data is missing are hidden. When there is an imdb id but
     * no mal_id, the rating card switches to IMDb styling.
     */
    private void setAnimeInfo() {
        Details details = mainAnimeModel.getDetails();

        // Poster fallback: if poster_uri fails, the "medium" entry of the aniList_poster map is
        // tried. The retry is posted to a Handler so it starts after Glide's failure callback
        // returns. A null map or other error is swallowed and the poster is left as it is.
        // Returning false lets Glide continue its own failure handling.
        RequestListener<Drawable> listener = new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (mainAnimeModel.getAniList_poster().get("medium") != null) {
                                Glide.
                                        with(AnimeDetailsActivity.this).
                                        setDefaultRequestOptions(new RequestOptions().
                                                diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter()).
                                        load(mainAnimeModel.getAniList_poster().get("medium")).
                                        into(animePoster);
                            }
                        } catch (Exception exception) {
                        }
                    }
                });
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                return false;
            }
        };

        Glide.
                with(this.getApplicationContext()).
                setDefaultRequestOptions(new RequestOptions().
                        diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter()).
                load(mainAnimeModel.getPoster_uri()).
                listener(listener).
                into(animePoster);

        // Without cover_uri, the large poster is loaded with no fallback; when that is missing
        // too, poster_uri is used.
        Object largePoster = mainAnimeModel.getPoster() != null ? mainAnimeModel.getPoster().get("large") : null;
        if (mainAnimeModel.getCover_uri() != null) {
            // The large poster is the fallback if the cover fails, or the main poster when the
            // poster map has no "large" entry.
            loadImage(animeCover, mainAnimeModel.getCover_uri(), largePoster != null ? largePoster.toString() : mainAnimeModel.getPoster_uri());
        } else if (largePoster != null) {
            loadImage(animeCover, largePoster.toString(), null);
        } else {
            loadImage(animeCover, mainAnimeModel.getPoster_uri(), null);
        }


        // Dubbed entries show the dubbed tag and cap the title at 20 characters plus "...". A
        // 25-character name becomes its first 20 characters followed by the ellipsis, 23 in total.
        // Other titles are shown in full.
        String title = mainAnimeModel.getName();
        if (mainAnimeModel.isDubbed()) {
            dubbedTagText.setVisibility(View.VISIBLE);

            int maxChars = 20;
            if (title.length() > maxChars) {
                title = title.substring(0, maxChars) + "...";
            }
        }

        animeName.setText(title);

        // The English subtitle shows only when the English title exists and differs from the main
        // name. A title equal to the name hides just the subtitle; a missing one also hides the
        // English title info row.
        if (details.getEnglish_title() != null && !details.getEnglish_title().isEmpty()) {
            if (!mainAnimeModel.getName().equals(details.getEnglish_title())) {
                animeNameEnglish.setText(details.getEnglish_title());
            } else {
                animeNameEnglish.setVisibility(View.GONE);
            }
        } else {
            animeNameEnglish.setVisibility(View.GONE);
            englishTitleLayout.setVisibility(View.GONE);
        }

        // Trimming stops leading or trailing blank lines from counting toward the four-line limit.
        checkTextToEllipsize(mainAnimeModel.getStory().trim());

        if (mainAnimeModel.getType().equals("فيلم")) {
            animeDurationTitle.setText("مدة الفيلم : ");
        }

        // A duration of 0 is shown as "?"; otherwise the number of minutes is shown with the unit
        // appended.
        if (mainAnimeModel.getDuration() != 0) {
            animeDuration.setText(mainAnimeModel.getDuration() + " دقيقة");
        } else {
            animeDuration.setText("?");
        }


        // Switches from the progress view to the info layout before the remaining optional
        // sections are filled.
        lottieAnimationView.setVisibility(View.GONE);
        infoLayout.setVisibility(View.VISIBLE);

        if (mainAnimeModel.getTags() != null) {
            setAnimeTags();
        } else {
            animeTags.setVisibility(View.GONE);
        }

        // The note map holds a "message" and a Firestore Timestamp under "date". The date is
        // converted to epoch milliseconds for StaticMethods.getTimeAgo. A null note hides the note
        // card.
        if (mainAnimeModel.getNote() != null) {
            animeNote.setText(mainAnimeModel.getNote().get("message").toString());

            Timestamp timestamp = (Timestamp) mainAnimeModel.getNote().get("date");
            Date date = timestamp.toDate();
            long millisecond = date.getTime();
            animeNoteTime.setText(StaticMethods.getTimeAgo(millisecond));

        } else {
            snippetNoteLayout.setVisibility(View.GONE);
        }
        // The warning card appears for the tag "ايتشي" or an age of "+17". It is never hidden in
        // this method, so either condition is enough.
        if (mainAnimeModel.getTags() != null && mainAnimeModel.getTags().contains("ايتشي")) {
            ecchiCardView.setVisibility(View.VISIBLE);
        }

        if (mainAnimeModel.getDetails().getAge() != null) {
            if (mainAnimeModel.getDetails().getAge().equals("+17")) {
                ecchiCardView.setVisibility(View.VISIBLE);

            }
        }

        // A not-yet-aired state hides the rating button and zeroes the scoring-user count shown
        // later. For an ongoing state the show time goes first, in parentheses. The state is then
        // appended, so for other states it follows whatever text the view already holds. A null
        // state throws inside the try and is ignored.
        if (mainAnimeModel.getDetails() != null) {
            try {
                if (details.getState().equals("لم يتم بثه بعد")) {
                    addRateLayout.setVisibility(View.GONE);
                    mainAnimeModel.getDetails().setMal_num_scoring_users(0);
                }
                if (mainAnimeModel.getShow_time() != null) {
                    if (details.getState().equals("مستمر")) {
                        animeQuickDetailsText1.setText("(" + mainAnimeModel.getShow_time() + ") ");
                    }
                }
                if (details.getState() != null) {
                    animeQuickDetailsText1.append(details.getState());
                }
            } catch (Exception e) {
            }

            // Date part of the first line: the season if present and not "undefined عام 0", with
            // "عام " removed; else a non-zero year; else the start date. Each is joined with a
            // bullet separator.
            if (details.getSeason() != null && !Objects.equals(details.getSeason(), "undefined عام 0")) {
                animeQuickDetailsText1.append("  •  " + details.getSeason().replace("عام ", ""));
            } else if (details.getYear() != null && !details.getYear().equals("0")) {
                animeQuickDetailsText1.append("  •  " + details.getYear());
            } else if (details.getStart_date() != null) {
                animeQuickDetailsText1.append("  •  " + details.getStart_date());
            }

            if (mainAnimeModel.getType() != null) {
                animeQuickDetailsText2.setText(mainAnimeModel.getType());
            }
            // Second line: the type, then the episode count unless it equals "0 حلقة", then the
            // age, each joined with a bullet.
            if (details.getEps_num() != null && !details.getEps_num().equals("0 حلقة")) {
                animeQuickDetailsText2.append("  •  " + details.getEps_num());
            }
            if (details.getAge() != null) {
                animeQuickDetailsText2.append("  •  " + details.getAge());
            }
            if (details.getSource() != null) {
                animeSource.setText(details.getSource());
            } else {
                animeSource.setText("غير متوفر");
            }

            if (details.getStart_date() != null) {
                animeDate1.setText(details.getStart_date());
            } else {
                animeDate1.setText("?");
            }

            if (details.getEnd_date() != null) {
                animeDate2.setText(details.getEnd_date());
            } else {
                animeDate2.setText("?");
            }

            if (details.getStudio() != null) {
                setStudioTags(details.getStudio());
            }

            if (details.getEnglish_title() != null) {
                englishTitle.setText(details.getEnglish_title());
            } else {
                englishTitle.setText("غير متوفر");
            }

            // US-English formatting fixes the decimal point and grouping whatever the device
            // locale; by default it keeps at most three fraction digits.
            NumberFormat nf = NumberFormat.getInstance(new Locale("en", "US"));

            // A five-character result is cut to four characters: 8.456 formats as "8.456" and
            // shows as "8.45", and 10.25 shows as "10.2". Shorter values such as "8.5" are
            // unchanged. Without a rating map, the score reads "0.0".
            if (mainAnimeModel.getRating() != null) {
                String rateNumber = nf.format(mainAnimeModel.getRating().get("rate"));
                if (rateNumber.length() == 5) {
                    witcherScore.setText(rateNumber.substring(0, rateNumber.length() - 1));
                } else {
                    witcherScore.setText(rateNumber);
                }

            } else {
                witcherScore.setText("0.0");
            }


            // Rating card source. With a mal_id, score, user count and rank come from details.
            // With only an imdb id, the card and its text are recoloured, filled from the
            // imdb_rate map, and the English title, studio, date and source rows are hidden. With
            // neither id, the card is hidden.
            if (mainAnimeModel.getMal_id() != null) {
                malScore.setText(nf.format(mainAnimeModel.getDetails().getMal_mean()));
                malScoreNumUsers.setText("(" + mainAnimeModel.getDetails().getMal_num_scoring_users() + ")");
                malRank.setText("#" + mainAnimeModel.getDetails().getMal_rank());
            } else if (mainAnimeModel.getImdb_id() != null) {
                myAnimeListLogo.setImageResource(R.drawable.imdb_title);
                myAnimeListCardView.setCardBackgroundColor(getResources().getColor(R.color.imdb_card_view_color));

                malScore.setTextColor(getResources().getColor(R.color.black));
                malScoreNumUsers.setTextColor(getResources().getColor(R.color.black));
                malRank.setTextColor(getResources().getColor(R.color.black));
                malRankText.setTextColor(getResources().getColor(R.color.black));
                readMoreImage.setColorFilter(ContextCompat.getColor(this, R.color.black));
                readMoreText.setTextColor(getResources().getColor(R.color.black));
                malStar.setColorFilter(ContextCompat.getColor(this, R.color.black));
                // A missing key in imdb_rate throws on toString and is ignored, leaving the
                // earlier texts in place.
                try {

                    if (mainAnimeModel.getImdb_rate() != null) {
                        malScore.setText("" + mainAnimeModel.getImdb_rate().get("rate").toString());
                        malScoreNumUsers.setText("(" + mainAnimeModel.getImdb_rate().get("vote_count").toString() + ")");
                        malRank.setText("#" + mainAnimeModel.getImdb_rate().get("rank").toString());
                    }
                } catch (Exception e) {
                }

                englishTitleLayout.setVisibility(View.GONE);
                studioLayout.setVisibility(View.GONE);
                broadcastingDateLayout.setVisibility(View.GONE);
                sourceLayout.setVisibility(View.GONE);
            } else {
                myAnimeListCardView.setVisibility(View.GONE);
            }
        }

        // A positive next-episode time starts the countdown; zero or less hides it.
        if (mainAnimeModel.getNextEpTimeInSec() > 0) {
            setNextEpTime(mainAnimeModel.getNextEpTimeInSec());
        } else {
            countdownLayout.setVisibility(View.GONE);
        }

        // The trailer card shows only for an id longer than four characters. The thumbnail loads
        // the high-resolution image first and the standard 0.jpg image when that fails.
        String youtubeVideoId = mainAnimeModel.getYoutube_video_id();
        if (youtubeVideoId != null) {
            if (!youtubeVideoId.equals("") && youtubeVideoId.length() > 4) {
                try {
                    Glide
                            .with(this.getApplicationContext())
                            .setDefaultRequestOptions(new RequestOptions()
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .fitCenter())
                            .load("https://img.youtube.com/vi/" +
                                    youtubeVideoId +
                                    "/maxresdefault.jpg")
                            .error(Glide.with(this.getApplicationContext()).
                                    load("https://img.youtube.com/vi/" +
                                            youtubeVideoId +
                                            "/0.jpg"))
                            .into(trailerImage);
                } catch (Exception e) {
                }
            } else {
                trailerCardView.setVisibility(View.GONE);
            }

        } else {
            trailerCardView.setVisibility(View.GONE);
        }
    }

    /**
     * Loads mainUrl with centre crop and, if that fails, loads backupUrl on a later message.
     * currentLoadedCoverUrl is set to mainUrl before loading and replaced with backupUrl when the
     * fallback is used, so it names what the view actually shows. A null backupUrl leaves the
     * failed load as it is.
     */
    private void loadImage(ImageView imageView, String mainUrl, String backupUrl) {
        try {
            RequestListener<Drawable> listener = new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (backupUrl != null) {
                                Glide
                                        .with(AnimeDetailsActivity.this.getApplicationContext())
                                        .setDefaultRequestOptions(new RequestOptions()
                                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                                .centerCrop()).load(backupUrl)
                                        .into(imageView);
                                currentLoadedCoverUrl = backupUrl;
                            }
                        }
                    });
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    return false;
                }
            };

            currentLoadedCoverUrl = mainUrl;
            Glide
                    .with(AnimeDetailsActivity.this.getApplicationContext())
                    .setDefaultRequestOptions(new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .centerCrop())
                    .load(mainUrl)
                    .listener(listener)
                    .into(imageView);
        } catch (Exception e) {
        }
    }


    /**
     * The line-count check is posted because getLineCount is only meaningful once the view has
     * been laid out. Stories of four lines or fewer get no click handler. Longer ones start
     * collapsed and toggle on tap, with the view's tag recording the state: "more" while
     * collapsed, "less" while expanded.
     */
    private void checkTextToEllipsize(String mainText) {
        // Allow unlimited measurement first
        animeStory.setMaxLines(Integer.MAX_VALUE);
        animeStory.setEllipsize(null);
        animeStory.setText(mainText);

        animeStory.post(() -> {
            if (animeStory.getLineCount() <= 4) {
                // small text, no need to toggle
                animeStory.setOnClickListener(null);
                return;
            }

            // Collapse to 4 lines
            collapseStory();

            // Setup toggle
            animeStory.setOnClickListener(v -> {
                if ("more".equals(animeStory.getTag())) {
                    animeStory.setMaxLines(Integer.MAX_VALUE);
                    animeStory.setEllipsize(null);
                    animeStory.setTag("less");
                } else {
                    collapseStory();
                }
            });
        });
    }

    /**
     * Shared collapsed state: four lines with a trailing ellipsis, tagged "more" so the next tap
     * expands the text.
     */
    private void collapseStory() {
        animeStory.setMaxLines(4);
        animeStory.setEllipsize(TextUtils.TruncateAt.END);
        animeStory.setTag("more");
    }


    /**
     * Builds the score source page from mal_id, or from imdb_id when there is none. It first
     * targets a specific browser component by explicit name. If that activity is not installed,
     * the generic ACTION_VIEW intent is used, and if that also fails a toast reports the error.
     */
    private void openBrowser() {
        String url;
        if (mainAnimeModel.getMal_id() != null) {
            url = "https://myanimelist.net/anime/" + mainAnimeModel.getMal_id();
        } else {
            url = "https://www.imdb.com/title/" + mainAnimeModel.getImdb_id();
        }
        try {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.setComponent(ComponentName.unflattenFromString("com.android.chrome/com.android.chrome.Main"));
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            i.setData(Uri.parse(url));
            startActivity(i);

        } catch (ActivityNotFoundException e) {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
            } catch (Exception e2) {
                Toast.makeText(this, "خطأ في فتح الرابط", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * nextTime is an epoch time in seconds. The remaining seconds are computed against the current
     * clock and converted to milliseconds for a CountDownTimer ticking every second: a nextTime
     * 90,061 seconds ahead gives 90,061,000 ms. A time already passed gives a non-positive
     * duration, which makes the timer finish at once and hide the countdown.
     */
    private void setNextEpTime(Long nextTime) {

        long time = nextTime - (System.currentTimeMillis() / 1000);

        Log.e("time 1 : ", String.valueOf((System.currentTimeMillis() / 1000)));
        Log.e("time 2 : ", String.valueOf(time));

        time = time * 1000;

        nextEpTimer = new CountDownTimer(time, 1000) {

            // Each tick hides a unit once it and every larger unit read zero. Hidden layouts are
            // not shown again, so the display only shrinks as time runs down. The seconds text is
            // always updated.
            public void onTick(long millisUntilFinished) {

                if (StaticMethods.getRemainingDays(millisUntilFinished) != 0) {
                    days_counter.setText(String.valueOf((StaticMethods.getRemainingDays(millisUntilFinished))));
                } else {
                    days_counter_layout.setVisibility(View.GONE);
                }

                if (StaticMethods.getRemainingHours(millisUntilFinished) != 0) {
                    hours_counter.setText(String.valueOf((StaticMethods.getRemainingHours(millisUntilFinished))));
                } else if (StaticMethods.getRemainingHours(millisUntilFinished) == 0 && StaticMethods.getRemainingDays(millisUntilFinished) == 0) {
                    hours_counter_layout.setVisibility(View.GONE);
                }

                if (StaticMethods.getRemainingMinutes(millisUntilFinished) != 0) {
                    minutes_counter.setText(String.valueOf((StaticMethods.getRemainingMinutes(millisUntilFinished))));
                } else if (StaticMethods .getRemainingMinutes(millisUntilFinished) == 0 && StaticMethods.getRemainingHours(millisUntilFinished) == 0 && StaticMethods.getRemainingDays(millisUntilFinished    ) == 0) {
                    minutes_counter_layout.setVisibility(View.GONE);
                }
                seconds_counter.setText(String.valueOf(StaticMethods.getRemainingSeconds(millisUntilFinished)));
            }

            // At zero the whole countdown section disappears.
            public void onFinish() {
                countdownLayout.setVisibility(View.GONE);
            }
        }.start();
    }

    /**
     * Renders the genre tags as a right-aligned single-select chip cloud. Selected and deselected
     * colours are identical, so a chip does not change look when tapped. Both select and deselect
     * open the tag search for the tapped genre, indexing into getTags by chip position.
     */
    private void setAnimeTags() {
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
                    public void chipSelected(int index) {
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
     * Same chip setup for studios. The listener looks the name up by index in the details' studio
     * list, the same list passed in as tags, and searches with type "studio".
     */
    private void setStudioTags(List<String> tags) {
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
                    @Override
                    public void chipSelected(int index) {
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
     * Opens the tag search screen with the tag text and its kind, which is "Genre" or "studio" in
     * this class.
     */
    public void openTagSearchActivity(String tag, String type) {
        Intent i = new Intent(this, TagSearchActivity.class);
        i.putExtra("tag_name", tag);
        i.putExtra("tag_type", type);
        startActivity(i);
    }

    /**
     * Converts through android.text.format.Time: it sets the Time from the given milliseconds and
     * reads milliseconds back with DST ignored. On any exception the stack trace is printed and
     * the input is returned unchanged.
     */
    public static long utcToLocal(long time) {
        try {
            Time t = new Time();
            t.set(time);
            return t.toMillis(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return time;
    }

    /**
     * Replaces the content with the error panel. The message depends on
     * StaticMethods.checkConnection. The retry button shows the progress view, hides the panel and
     * runs loadAnimeInfo again.
     */
    private void initErrorLayout() {
        lottieAnimationView.setVisibility(View.GONE);
        // INVISIBLE hides the info layout but keeps its space in the layout.
        infoLayout.setVisibility(View.INVISIBLE);

        RelativeLayout errorLayout = findViewById(R.id.loading_error_layout);
        ImageView view1 = findViewById(R.id.loading_error_image);
        TextView errorText = findViewById(R.id.loading_error_message);
        Button errorBtn = findViewById(R.id.loading_error_btn);


        if (!StaticMethods.checkConnection(this)) {
            errorText.setText(getText(R.string.no_internet_connection));
        } else {
            errorText.setText(getText(R.string.error_in_loading));
        }
        errorLayout.setVisibility(View.VISIBLE);

        errorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lottieAnimationView.setVisibility(View.VISIBLE);
                errorLayout.setVisibility(View.GONE);
                loadAnimeInfo();
            }
        });
    }

    /**
     * Non-cancelable warning dialog; confirm sends the user to a store listing through
     * openPlayStore.
     */
    private void showVpnAlertDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.alert_dialog_vpn);

        TextView header = dialog.findViewById(R.id.alert_header);
        TextView alertMessage = dialog.findViewById(R.id.alert_message);
        TextView confirmText = dialog.findViewById(R.id.confirm_text);
        TextView cancelText = dialog.findViewById(R.id.cancel_text);

        header.setText("تنبيه!");
        alertMessage.setText("ربما تحتاج لاستخدام VPN لكي يعمل التطبيق لديك.");

        dialog.setCancelable(false);
        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                openPlayStore();
            }
        });
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        if (!isFinishing()) {
            dialog.show();
        }

    }

    /**
     * Counterpart of showRemoveAllEpisodesDialog: confirm sets all_eps_watched to true on the
     * existing episodes_watched document, using update.
     */
    private void showAddAllEpisodesToWatchedDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.alert_dialog2);

        TextView header = dialog.findViewById(R.id.alert_header);
        TextView alertMessage = dialog.findViewById(R.id.alert_message);
        TextView confirmText = dialog.findViewById(R.id.confirm_text);
        TextView cancelText = dialog.findViewById(R.id.cancel_text);

        header.setText("حلقات الانمي");
        alertMessage.setText("هل تريد التأشير علي جميع الحلقات بتم مشاهدتها؟");

        dialog.setCancelable(false);
        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                HashMap<String, Object> map = new HashMap<>();
                map.put("all_eps_watched", true);
                String collectionRef = "users/"+userId+"/episodes_watched";
                FirebaseFirestore.getInstance().collection(collectionRef).document(mainAnimeModel.getDocId())
                        .update(map);
            }
        });
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        if (!isFinishing()) {
            dialog.show();
        }
    }


    /**
     * Opens a fixed package's store page with the market scheme and falls back to the web listing
     * when no app handles it. FLAG_ACTIVITY_MULTIPLE_TASK is added to the market intent only.
     */
    public void openPlayStore() {
        final String appPackageName = "com.fast.free.unblock.secure.vpn";// package name of the app
        Uri uri = Uri.parse("market://details?id=" + appPackageName);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Sets or clears the given bits in the window's layout flags and reapplies the attributes. For
     * flags 0b0110 and bits 0b0100, on leaves 0b0110 and off gives 0b0010.
     */
    public static void setWindowFlag(Activity activity, final int bits, boolean on) {
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }


    @Override
    protected void onDestroy() {
        // Cancelling stops further onTick calls from updating this activity's views after it is
        // destroyed.
        if (nextEpTimer != null) {
            nextEpTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * True when any part of the view is on screen, as getGlobalVisibleRect reports; a pager
     * scrolled fully out of view gives false.
     */
    private boolean isViewVisible(View view) {
        Rect rect = new Rect();
        return view.getGlobalVisibleRect(rect);
    }

    /**
     * First data source. Missing or empty algolia_app_id or algolia_api_key preferences go
     * straight to Firestore. So do an error, a null result or a parse failure, so each path ends
     * in onAnimeLoaded or the Firestore branch.
     */
    private void loadAnimeFromAlgolia(String animeId) {
        String searchApiKey = SharedPrefHelper.getStringData(this, "algolia_api_key");
        String appId = SharedPrefHelper.getStringData(this, "algolia_app_id");

        // If no key/ID found, use Firestore as a fallback.
        if (searchApiKey == null || appId == null || searchApiKey.isEmpty() || appId.isEmpty()) {
            loadAnimeFromFirestore(animeId);
            return;
        }

        Client client = new Client(appId, searchApiKey);
        // Objects are looked up in the "series" index by the same id as the Firestore document.
        Index algoliaIndex = client.getIndex("series");

        algoliaIndex.getObjectAsync(animeId, null, new CompletionHandler() {
            @Override
            public void requestCompleted(@Nullable JSONObject jsonObject, @Nullable AlgoliaException e) {
                if (e != null) {
                    loadAnimeFromFirestore(animeId);
                    return;
                }

                if (jsonObject == null) {
                    loadAnimeFromFirestore(animeId);
                    return;
                }

                try {
                    // nextEpTimeInSec is rewritten as a whole number before Gson maps it; the cast
                    // drops any fraction, so 1700000000.7 becomes 1700000000.
                    if (jsonObject.has("nextEpTimeInSec") && !jsonObject.isNull("nextEpTimeInSec")){
                        double next_ep = jsonObject.getDouble("nextEpTimeInSec");
                        jsonObject.put("nextEpTimeInSec" ,(long) next_ep);
                    }
                    Gson gson = new Gson();
                    AnimeModel animeModel = gson.fromJson(jsonObject.toString(), AnimeModel.class);
                    if (animeModel == null) {
                        loadAnimeFromFirestore(animeId);
                        return;
                    }

                    // Records from the index get the same path and id that the Firestore branch
                    // takes from the snapshot, so later code sees one form.
                    animeModel.setDocRef("anime_list/" + animeId);
                    animeModel.setDocId(animeId);
                    onAnimeLoaded(animeModel, AnimeDataSource.ALGOLIA);
                } catch (Exception parseError) {
                    // The raw JSON is logged to help find the failing field, then Firestore is
                    // tried.
                    Log.d("ALGOLIA_JSON" , jsonObject.toString());
                    Log.e("ALGOLIA_PARSE", "Conversion error", parseError);
                    loadAnimeFromFirestore(animeId);
                }
            }
        });
    }

    /**
     * Fallback source that reads anime_list/<id>. A missing document, a null mapping, a mapping
     * exception or a failed read each show an error with its own message. On success, the
     * snapshot's path and id are stored on the model.
     */
    private void loadAnimeFromFirestore(String animeId) {
        FirebaseFirestore.getInstance().collection("anime_list").document(animeId)
                .get()
                .addOnSuccessListener(documentSnapshot -> {
                    if (!documentSnapshot.exists()) {
                        showAnimeLoadError("الأنمي غير موجود");
                        return;
                    }

                    try {
                        AnimeModel animeModel = documentSnapshot.toObject(AnimeModel.class);
                        if (animeModel == null) {
                            showAnimeLoadError("تعذر قراءة بيانات الأنمي");
                            return;
                        }
                        animeModel.setDocRef(documentSnapshot.getReference().getPath());
                        animeModel.setDocId(documentSnapshot.getId());
                        onAnimeLoaded(animeModel, AnimeDataSource.FIRESTORE);
                    } catch (Exception exception) {
                        showAnimeLoadError("حدث خطأ أثناء قراءة بيانات الأنمي");
                    }
                })
                .addOnFailureListener(exception -> showAnimeLoadError("تعذر تحميل بيانات الأنمي"));
    }

    /**
     * Single join point for both sources. The model is stored first so the later calls can read
     * it, and a favourite found earlier by checkIfAnimeListedInFav is applied here. setAnimeInfo
     * fills the views, setUpViewPager builds the tabs from the model's tags and related ids, and
     * initEpisodesWatchedDoc may trigger the ad.
     */
    private void onAnimeLoaded(AnimeModel animeModel, AnimeDataSource source) {
        mainAnimeModel = animeModel;
        if (userFavFound) {
            mainAnimeModel.setUserFav(true);
        }
        setAnimeInfo();
        setUpViewPager();
        initEpisodesWatchedDoc();
    }

    /**
     * Shows the progress view and hides the info layout while a load is running.
     */
    private void showAnimeLoading() {
        lottieAnimationView.setVisibility(View.VISIBLE);
        infoLayout.setVisibility(View.GONE);
    }

    /**
     * Hides the progress view, shows the message as a toast and opens the retry panel.
     */
    private void showAnimeLoadError(String message) {
        lottieAnimationView.setVisibility(View.GONE);
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        initErrorLayout();
    }

    /**
     * Marks which backend produced the model passed to onAnimeLoaded.
     */
    private enum AnimeDataSource {
        ALGOLIA,
        FIRESTORE
    }
}
