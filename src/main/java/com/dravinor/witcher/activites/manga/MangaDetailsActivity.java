/*
 * Shows one manga's detail screen. It takes a document id from the launching intent, fetches that
 * document from the Firestore collection manga_list, and fills the poster, cover, titles, story,
 * tags, quick details, scores and a countdown from the resulting MangaModel. When shared
 * preferences hold a user document id, it also reads that user's list entry, favorite entry and
 * rating in parallel. The user can then toggle a favorite, pick a list category from a bottom
 * sheet, or set or clear a rating, and each change is written straight to Firestore under the
 * user's or the manga's documents. Handlers that read mangaModel rely on loadMangaInfo having
 * completed, because mangaModel stays null until setMangaInfo assigns it.
 */
package com.dravinor.witcher.activites.manga;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dravinor.witcher.R;
import com.dravinor.witcher.activites.AnimeDetailsActivity;
import com.dravinor.witcher.activites.ViewImageActivity;
import com.dravinor.witcher.animelist.Details;
import com.dravinor.witcher.dialogs.LargeImageDialog;
import com.dravinor.witcher.dialogs.userListBottomSheet.UserCategoryAnimeAdapter;
import com.dravinor.witcher.dialogs.userListBottomSheet.UserCategoryAnimeModel;
import com.dravinor.witcher.utils.SharedPrefHelper;
import com.dravinor.witcher.utils.StaticMethods;
import com.dravinor.witcher.utils.chips.ChipCloud;
import com.dravinor.witcher.utils.chips.ChipListener;
import com.dravinor.witcher.utils.chips.FlowLayout;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.willy.ratingbar.BaseRatingBar;
import com.willy.ratingbar.ScaleRatingBar;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Almost all state is set in onCreate or in Firestore and Glide callbacks, which all touch the
 * same view fields, so these fields are shared between the load path and the click handlers.
 */
public class MangaDetailsActivity extends AppCompatActivity {

    /**
     * Firestore id of the shown manga, taken from the "manga_doc_id" extra. It keys the manga_list
     * document, its ratings subdocument and the user's fav_manga and user_manga entries, so all of
     * them share this one id.
     */
    private String mangaDocId;
    private ImageView mangaPoster , mangaCover;
    private TextView mangaName , dubbedTagText ;
    /**
     * URL last requested for the cover. loadImage sets it to the primary URL before loading and
     * replaces it with the fallback URL when the primary load fails, so a cover tap opens
     * whichever image was actually attempted last.
     */
    private String currentLoadedCoverUrl;
    private TextView mangaNameEnglish , mangaStory ;
    /**
     * Null until setMangaInfo parses the manga document. Its userFav flag is the in-memory
     * favorite state that the heart button flips.
     */
    private MangaModel mangaModel;
    private UserMangaModel userMangaModel ;
    /**
     * Read once in onCreate. When it is null, the list, rating and favorite reads are all skipped.
     */
    private String userId ;
    private ProgressBar lottieAnimationView;
    /**
     * User rating shown as "n /10". It starts at 1, so the rate dialog opens at one star when no
     * stored rating was found, and clearing a rating resets it to 1.
     */
    private int userRate = 1;
    private LinearLayout infoLayout;
    private ChipCloud mangaTags;
    private CardView readChaptersLayout;
    private TextView mangaNote , mangaNoteTime;
    private CardView snippetNoteLayout;
    private TextView mangaQuickDetailsText1 , mangaQuickDetailsText2;
    private ImageView favImage , addMangaToList;
    private TextView mangaDate1 , mangaDate2;
    private LinearLayout addToFavLayout,addToListLayout, addRateLayout;
    /**
     * Firestore type string of the user's list category, such as "pin" or "completed". It is null
     * until read and "" after a removal. It decides which bottom-sheet item gets a check mark and
     * whether tapping an item removes the entry or sets a category.
     */
    private String userMangaType;
    private ImageView rateImage;
    private TextView userRateTextTop , userMangaTypeTextTop;
    private TextView englishTitle;
    private List<String> mal_ids;
    private LinearLayout reviewsLayout, commentsLayout, wallpapersLayout;
    private ImageView addAnimeToList;
    private TextView userAnimeTypeTextTop;
    private TextView malScore, malScoreNumUsers;
    private TextView malRank;
    private LinearLayout moreMalInfoLayout;
    private AppLovinInterstitialAdDialog interstitialAd;
    private TextView witcherScore;
    private CardView witcherScoreLayout;
    private CardView myAnimeListCardView;
    private ImageView myAnimeListLogo , readMoreImage;
    private TextView readMoreText;
    private TextView malRankText;
    private ImageView malStar;
    private ImageView backButton;;
    private LinearLayout englishTitleLayout,studioLayout , broadcastingDateLayout , sourceLayout;
    ConstraintLayout countdownLayout;
    private TextView daysCounter , hoursCounter , minutesCounter , secondsCounter;
    private CardView daysCounterLayout , hoursCounterLayout , minutesCounterLayout , secondsCounterLayout;
    private CardView ecchiCardView;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Kept in a field so onDestroy can cancel it.
     */
    private CountDownTimer nextChapterTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manga_details);
        userId = SharedPrefHelper.getStringData(this , SharedPrefHelper.user_doc_id);
        // draw content behind a transparent status bar
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        AnimeDetailsActivity.setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);

        mangaPoster = findViewById(R.id.anime_poster);
        mangaCover = findViewById(R.id.anime_cover);
        mangaName = findViewById(R.id.anime_title);
        dubbedTagText = findViewById(R.id.anime_view_holder_dubbed_tag);
        mangaNameEnglish = findViewById(R.id.anime_title_english);
        mangaStory = findViewById(R.id.snippet_text_anime_story);
        lottieAnimationView = findViewById(R.id.progress_bar);
        infoLayout = findViewById(R.id.info_layout);
        mangaTags = findViewById(R.id.anime_tags);
        readChaptersLayout = findViewById(R.id.open_episodes_layout);
        mangaNote = findViewById(R.id.snippet_anime_note_text);
        mangaNoteTime = findViewById(R.id.anime_note_time);
        snippetNoteLayout = findViewById(R.id.snippet_anime_note_layout);
        mangaQuickDetailsText1 = findViewById(R.id.quick_details_text1);
        mangaQuickDetailsText2 = findViewById(R.id.quick_details_text2);
        favImage = findViewById(R.id.fav_anime_image);
        addMangaToList = findViewById(R.id.add_anime_image);
        mangaDate1 = findViewById(R.id.broadcasting_date_text_view1);
        mangaDate2 = findViewById(R.id.broadcasting_date_text_view2);
        addRateLayout = findViewById(R.id.user_rate_anime_layout);
        addToListLayout = findViewById(R.id.user_add_to_list_layout);
        addToFavLayout = findViewById(R.id.user_add_to_fav_layout);
        rateImage = findViewById(R.id.user_rate_image);
        userRateTextTop = findViewById(R.id.user_rate_number);
        userMangaTypeTextTop = findViewById(R.id.add_anime_to_list_type);
        englishTitle = findViewById(R.id.english_title_text);
        reviewsLayout = findViewById(R.id.open_reviews_layout);
        commentsLayout = findViewById(R.id.open_comments_layout);
        wallpapersLayout = findViewById(R.id.open_wallpapers_layout);
        // These two look up the same ids as addMangaToList and userMangaTypeTextTop, so each pair
        // refers to one view; the list-category code updates it through these names.
        addAnimeToList = findViewById(R.id.add_anime_image);
        userAnimeTypeTextTop = findViewById(R.id.add_anime_to_list_type);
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
        addToFavLayout = findViewById(R.id.user_add_to_fav_layout);
        addToListLayout = findViewById(R.id.user_add_to_list_layout);
        addRateLayout = findViewById(R.id.user_rate_anime_layout);
        ecchiCardView = findViewById(R.id.ecchi_warning_card_view);

        // Everything below needs a manga id. Without the extra, only initErrorLayout runs: nothing
        // is loaded and no listener is attached.
        if (getIntent().getStringExtra("manga_doc_id") != null) {
            mangaDocId = getIntent().getStringExtra("manga_doc_id");
            // loadMangaInfo returns at once. The two per-user reads below run alongside it and do
            // not wait for the manga document.
            loadMangaInfo();
            if (userId != null){
                checkIfMangaListedInUserList();
                loadUserRate();
            }
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            // Reads mangaModel for the name and poster, so this tap relies on the manga document
            // having loaded.
            readChaptersLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(MangaDetailsActivity.this , ChaptersActivity.class);
                    i.putExtra("manga_doc_id" , mangaDocId);
                    i.putExtra("manga_name" , mangaModel.getName());
                    i.putExtra("manga_poster" , mangaModel.getPoster_uri());
                    startActivity(i);
                }
            });
            mangaPoster.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Prefers the "large" entry of the poster map and falls back to poster_uri
                    // when the map or that entry is missing. openViewImageActivity applies the
                    // same preference.
                    if (mangaModel.getPoster() != null && mangaModel.getPoster().get("large") != null) {
                        LargeImageDialog.show(MangaDetailsActivity.this, mangaModel.getPoster().get("large").toString());
                    } else {
                        LargeImageDialog.show(MangaDetailsActivity.this, mangaModel.getPoster_uri());
                    }
                }
            });
            mangaPoster.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    openViewImageActivity();
                    return true;
                }
            });
            mangaName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openAlertDialog(mangaModel.getName());
                }
            });
            // Long press copies the full name to the clipboard with the label "anime name" and
            // confirms with a toast.
            mangaName.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("anime name", mangaModel.getName());
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(MangaDetailsActivity.this, "تم نسخ الاسم", Toast.LENGTH_SHORT).show();
                    return true;
                }
            });
            // Passes currentLoadedCoverUrl, so when the primary cover failed the viewer receives
            // the fallback URL instead.
            mangaCover.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(MangaDetailsActivity.this , ViewImageActivity.class);
                    i.putExtra("image_uri" , currentLoadedCoverUrl);
                    startActivity(i);
                }
            });

            addToFavLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Gated on the logged_in preference flag, unlike the list button, which checks
                    // userId.
                    if (!SharedPrefHelper.getBooleanData(MangaDetailsActivity.this , SharedPrefHelper.logged_in)){
                        Toast.makeText(MangaDetailsActivity.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The enabled state of favImage works as a busy flag. It is off while
                    // checkIfMangaListedInFav is reading and while an add is pending, so taps
                    // during those windows are ignored.
                    if (!favImage.isEnabled()) {
                        return;
                    }
                    favImage.setEnabled(false);

                    // Removal updates the model, icon and enabled state immediately, without
                    // waiting for the delete to finish.
                    if (mangaModel.isUserFav()){
                        FirebaseFirestore.getInstance().collection("users/" + userId + "/fav_manga").document(mangaDocId).delete();
                        mangaModel.setUserFav(false);
                        favImage.setEnabled(true);
                        favImage.setImageResource(R.drawable.heart_icon_default);
                    } else {
                        // Adding switches the icon and the model first; the button is re-enabled
                        // only from the success listener of the write.
                        favImage.setImageResource(R.drawable.heart_icon_colored);
                        mangaModel.setUserFav(true);
                        // The document id is mangaDocId, so each manga has at most one favorite
                        // entry per user. It stores the id, a server timestamp and a views counter
                        // starting at 0.
                        Map<String , Object> map = new HashMap<>();
                        map.put("manga_id" , mangaDocId);
                        map.put("date" , FieldValue.serverTimestamp());
                        map.put("views" , 0);
                        FirebaseFirestore.getInstance().collection("users/" + userId + "/fav_manga").document(mangaDocId).set(map).addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void unused) {
                                favImage.setEnabled(true);
                            }
                        });
                    }
                }
            });

            addToListLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Requires a non-empty userId; the logged_in flag is not consulted
                            // here.
                            if (userId == null || userId.equals("")) {
                                Toast.makeText(MangaDetailsActivity.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(MangaDetailsActivity.this);
                            bottomSheetDialog.setContentView(R.layout.add_anime_to_user_list_bottom_sheet);
                            bottomSheetDialog.setCancelable(true);
                            bottomSheetDialog.setCanceledOnTouchOutside(true);
                            // Five categories, each pairing a display name and an icon with the
                            // type string that is actually stored in Firestore.
                            final List<UserCategoryAnimeModel> items = new ArrayList<>();
                            items.add(new UserCategoryAnimeModel("ارغب بمشاهدتها", R.drawable.want_watch_icon, true, false, "pin"));
                            items.add(new UserCategoryAnimeModel("تم مشاهدتها", R.drawable.done_watch_icon, true, false, "completed"));
                            items.add(new UserCategoryAnimeModel("اشاهدها حاليا", R.drawable.current_watch_icon, true, false, "watching"));
                            items.add(new UserCategoryAnimeModel("اكملها لاحقا", R.drawable.pause_watch_icon, true, false, "on_Hold"));
                            items.add(new UserCategoryAnimeModel("لا ارغب بمشاهدتها", R.drawable.no_watch_icon, true, false, "no_watching"));
                            // Marks the item whose type equals userMangaType. None is marked when
                            // it is null, "" or an unknown value.
                            for (int i = 0; i < items.size(); i++) {
                                if (items.get(i).getFireStoreType().equals(userMangaType)) {
                                    items.get(i).setShowCheckMark(true);
                                }
                            }
                            RecyclerView recyclerView = bottomSheetDialog.findViewById(R.id.bottom_sheet_rec);
                            UserCategoryAnimeAdapter adapter = new UserCategoryAnimeAdapter(MangaDetailsActivity.this, items);
                            // A span count of 1 lays the items out as a single column.
                            GridLayoutManager layoutManager = new GridLayoutManager(MangaDetailsActivity.this, 1);
                            recyclerView.setLayoutManager(layoutManager);
                            recyclerView.setAdapter(adapter);
                            adapter.setOnItemClickListener(new UserCategoryAnimeAdapter.onItemClickListener() {
                                @Override
                                public void onItemClick(int position) {
                                    bottomSheetDialog.dismiss();
                                    // Tapping the category already selected clears it: icon and
                                    // label revert, userMangaType becomes "" and the document is
                                    // deleted. Any other item overwrites the category, for example
                                    // moving from "watching" to "completed" calls
                                    // addMangaToUserList("completed").
                                    if (items.get(position).getFireStoreType().equals(userMangaType)) {
                                        addAnimeToList.setImageResource(R.drawable.add_to_playlist_icon);
                                        userAnimeTypeTextTop.setText("اضف لقائمتك");
                                        userMangaType = "";
                                        removeMangaFromUserList(items.get(position).getFireStoreType());
                                    } else {
                                        addAnimeToList.setImageResource(items.get(position).getIconId());
                                        userAnimeTypeTextTop.setText(items.get(position).getName());
                                        addMangaToUserList(items.get(position).getFireStoreType());
                                    }
                                }
                            });
                            bottomSheetDialog.show();
                        }
                    });
            addRateLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!SharedPrefHelper.getBooleanData(MangaDetailsActivity.this , SharedPrefHelper.logged_in)){
                        Toast.makeText(MangaDetailsActivity.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    openRateDialog();
                }
            });
        } else {
            initErrorLayout();
        }
    }

    /**
     * Reads manga_list/{id}/ratings/{userId}. The UI changes only when the read succeeded and the
     * document has a "rate" number; otherwise userRate keeps its default of 1 and the empty-star
     * label stays. For example, a stored rate of 8 shows a filled star and "8 /10".
     */
    private void loadUserRate() {
        String docRef = "manga_list/" + mangaDocId + "/ratings/" + userId;
        FirebaseFirestore.getInstance().document(docRef).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful() &&  task.getResult() != null &&task.getResult().getLong("rate") != null) {
                    userRate = task.getResult().getLong("rate").intValue();
                    userRateTextTop.setText(changeSizeOfRateNumber(userRate , true));
                    rateImage.setImageResource(R.drawable.star_filled);
                }
            }
        });
        return;
    }

    /**
     * Builds the rating dialog from userRate. Confirm stores the bar's value, cancel_rate deletes
     * the stored rating, and cancel_text only closes the dialog.
     */
    private void openRateDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.rate_anime_dialog);
        final ScaleRatingBar ratingBar = dialog.findViewById(R.id.rating_bar);
        final TextView rateText = dialog.findViewById(R.id.rate_text_view);
        TextView confirmText = dialog.findViewById(R.id.confirm_text);
        TextView cancelText = dialog.findViewById(R.id.cancel_text);
        TextView cancelRateText = dialog.findViewById(R.id.cancel_rate);
        rateText.setText(changeSizeOfRateNumber(userRate , true));
        ratingBar.setRating(userRate);
        ratingBar.setStarPadding(5);
        ratingBar.setClickable(true);
        ratingBar.setClearRatingEnabled(true);
        ratingBar.setEmptyDrawableRes(R.drawable.star_empty);
        ratingBar.setFilledDrawableRes(R.drawable.star_filled);
        ratingBar.setOnRatingChangeListener(new BaseRatingBar.OnRatingChangeListener() {
            @Override
            public void onRatingChange(BaseRatingBar ratingBar, float rating, boolean fromUser) {
                // Updates the label live while the user moves across the stars, showing only the
                // integer part of the rating.
                rateText.setText(changeSizeOfRateNumber(rating , true));
            }
        });
        dialog.setCancelable(true);
        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cast drops any fraction, so a rating of 7.5 would be stored as 7.
                userRate = (int)ratingBar.getRating();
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
                // The delete path of updateUserRate does not read userRate, so resetting it to 1
                // afterwards does not affect the deletion.
                updateUserRate(true);
                userRate = 1;
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Clears the rating or writes it to Firestore, then updates the top label and star at once
     * without waiting for the write.
     */
    private void updateUserRate(boolean cancelRate) {
        // getDocRef is "manga_list/" plus the document id, set in setMangaInfo, so this path
        // matches the one loadUserRate reads. It needs mangaModel to be loaded.
        String docRef = mangaModel.getDocRef() + "/ratings/" + userId;
        if (cancelRate) {
            FirebaseFirestore.getInstance().document(docRef).delete();
            rateImage.setImageResource(R.drawable.star_empty);
            userRateTextTop.setText("اضف تقييم");
            userRateTextTop.setTextColor(getResources().getColor(R.color.textColor));
        } else {
            Map<String, Object> map = new HashMap<>();
            map.put("rate", userRate);
            map.put("date", FieldValue.serverTimestamp());
            // set without merge replaces the whole rating document with rate and a server
            // timestamp.
            FirebaseFirestore.getInstance().document(docRef).set(map);
            userRateTextTop.setText(changeSizeOfRateNumber(userRate , true));
            userRateTextTop.setTextColor(getResources().getColor(R.color.textColor));
            rateImage.setImageResource(R.drawable.star_filled);
        }
        return;
    }

    /**
     * Produces "n /10" with n in bold and enlarged. Html.fromHtml removes the b tags, so n sits at
     * the start of the text, and the size span covers exactly its characters. For example, rate 8
     * with makeInt gives "8 /10" with the span over [0,1), and 7.5 without makeInt gives "7.5 /10"
     * with the span over [0,3).
     */
    private Spannable changeSizeOfRateNumber(float rate , boolean makeInt) {
        Spannable span;
        if (makeInt){
            span = new SpannableString(Html.fromHtml("<b>" + (int)rate + "</b> /" + 10 ));
            span.setSpan(new RelativeSizeSpan(1.2f), 0, String.valueOf((int) rate).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            span = new SpannableString(Html.fromHtml("<b>" + rate + "</b> /" + 10 ));
            span.setSpan(new RelativeSizeSpan(1.2f), 0, String.valueOf(rate).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return span;
    }

    /**
     * userMangaType is updated before the write, so the bottom sheet reflects the new category
     * even while the write is pending.
     */
    private void addMangaToUserList(String type) {
        userMangaType = type;
        HashMap<String , Object> map = new HashMap<>();
        map.put("manga_id", mangaDocId);
        map.put("type", type);
        map.put("views", 0);
        map.put("date", FieldValue.serverTimestamp());
        String collectionRef = "users/" + userId + "/user_manga";
            // Merge keeps any fields not in the map, but views is reset to 0 and date to the
            // server time on every category change. The completion result is not inspected.
            FirebaseFirestore.getInstance().collection(collectionRef).document(mangaDocId).set(map, SetOptions.merge()).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                }
            });
        return;
    }

    /**
     * Deletes the user's whole entry for this manga, whatever its type.
     */
    private void removeMangaFromUserList(String type) {
        String collectionRef = "users/" + userId + "/user_manga";
        FirebaseFirestore.getInstance().collection(collectionRef).document(mangaDocId).delete().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                }
            }
        });
    }

    /**
     * Restores the list button's icon and label from the user's stored entry.
     */
    private void checkIfMangaListedInUserList() {
        String collectionRef = "users/" + userId + "/user_manga";
        FirebaseFirestore.getInstance().collection(collectionRef).document(mangaDocId).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful() && task.getResult() != null) {
                    // toObject gives null when the document does not exist, so an unlisted manga
                    // leaves the default "add" icon and label.
                    userMangaModel = task.getResult().toObject(UserMangaModel.class);
                    if (userMangaModel != null) {
                        userMangaType = userMangaModel.getType();
                        // Maps each stored type to the same icon and label used by the matching
                        // bottom-sheet item. An unrecognised type leaves the default UI while
                        // userMangaType still holds it.
                        switch (userMangaType) {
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
     * Shows the given text in full inside a titleless dialog that uses the DialogTheme window
     * animations. The name click uses it to display the full title.
     */
    private void openAlertDialog(String s) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog3);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogTheme;
        TextView alertMessage = dialog.findViewById(R.id.alert_message);
        alertMessage.setText(s);
        dialog.setCancelable(true);
        dialog.show();
    }

    private void openViewImageActivity() {
        Intent i = new Intent(this, ViewImageActivity.class);
        if (mangaModel.getPoster() != null && mangaModel.getPoster().get("large") != null) {
            i.putExtra("image_uri", mangaModel.getPoster().get("large").toString());
        } else {
            i.putExtra("image_uri", mangaModel.getPoster_uri());
        }
        startActivity(i);
    }

    private void loadMangaInfo() {
        // The favorite check is chained after a successful parse, so mangaModel normally exists
        // when its result arrives and the favorite flag can be stored on it.
        FirebaseFirestore.getInstance().collection("manga_list").document(mangaDocId).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    setMangaInfo(task);
                    if (userId != null){
                        checkIfMangaListedInFav();
                    }
                } else {
                    initErrorLayout();
                }
            }
        });
    }

    /**
     * Keeps the heart disabled until the read succeeds. A failed read leaves it disabled, and a
     * document that exists marks the manga as a favorite.
     */
    private void checkIfMangaListedInFav() {
        favImage.setEnabled(false);
        FirebaseFirestore.getInstance().collection("users/" + userId + "/fav_manga").document(mangaDocId).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    if (task.getResult() != null && task.getResult().exists()){
                        favImage.setImageResource(R.drawable.heart_icon_colored);
                        // setMangaInfo can leave mangaModel null when the document did not map to
                        // a model.
                        if (mangaModel != null){
                            mangaModel.setUserFav(true);
                        }
                    }
                    favImage.setEnabled(true);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops further ticks from updating the countdown views after the screen is
        // gone.
        if (nextChapterTimer != null) {
            nextChapterTimer.cancel();
        }
    }

    private void initErrorLayout() {

    }

    private void setMangaInfo(Task<DocumentSnapshot> task) {
        if (task.getResult() != null){
            // toObject returns null for a missing document, which routes to initErrorLayout.
            mangaModel = task.getResult().toObject(MangaModel.class);
            if (mangaModel != null) {
                // docRef is assigned before the views are filled because updateUserRate builds the
                // rating path from it.
                mangaModel.setDocRef("manga_list/" + task.getResult().getId());
                setMangaInfo();
            } else {
                initErrorLayout();
            }
        }
    }

    private void setMangaInfo() {
        Details details = mangaModel.getDetails();
        // When the poster_uri load fails, a second load of the "medium" entry of the
        // AniList_poster map is attempted. It is posted to a Handler so it starts outside the
        // failed request's callback, and any exception from it, such as a missing map, is
        // swallowed.
        RequestListener<Drawable> listener = new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (mangaModel.getAniList_poster().get("medium") != null) {
                                Glide.with(MangaDetailsActivity.this)
                                        .setDefaultRequestOptions(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter())
                                        .load(mangaModel.getAniList_poster().get("medium"))
                                        .into(mangaPoster);
                            }
                        } catch (Exception e){

                        }
                    }
                });
                // Returning false leaves Glide's own failure handling in place.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                return false;
            }
        };
        Glide.with(getApplicationContext())
                .setDefaultRequestOptions(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter())
                .load(mangaModel.getPoster_uri())
                .listener(listener)
                .into(mangaPoster);
        // Cover preference: cover_uri first, falling back to the poster's "large" entry if that
        // load fails. Without cover_uri the "large" poster is used, and without a poster map or
        // its "large" entry, poster_uri.
        Object largePoster = mangaModel.getPoster() != null ? mangaModel.getPoster().get("large") : null;
        if (mangaModel.getCover_uri() != null) {
            loadImage(mangaCover, mangaModel.getCover_uri(), largePoster != null ? largePoster.toString() : null);
        } else if (largePoster != null) {
            loadImage(mangaCover, largePoster.toString(), null);
        } else {
            loadImage(mangaCover, mangaModel.getPoster_uri(), null);
        }
        // The English line under the title appears only when the English title is non-empty and
        // differs from the name. When it equals the name, only that line is hidden and the
        // englishTitle row set further down stays; when it is absent, both are hidden.
        String title = mangaModel.getName();
        mangaName.setText(title);
        if (details != null && details.getEnglish_title() != null && !details.getEnglish_title().isEmpty()) {
            if (!mangaModel.getName().equals(details.getEnglish_title())) {
                mangaNameEnglish.setText(details.getEnglish_title());
            } else {
                mangaNameEnglish.setVisibility(View.GONE);
            }
        } else {
            mangaNameEnglish.setVisibility(View.GONE);
            englishTitleLayout.setVisibility(View.GONE);
        }
        // Uses the "ar" entry of the story map, trimmed, and collapses it to four lines when it is
        // longer.
        checkTextToEllipsize(mangaModel.getStory().get("ar").toString().trim());
        // The progress bar gives way to the content here, once the poster, cover and titles have
        // been requested.
        lottieAnimationView.setVisibility(View.GONE);
        infoLayout.setVisibility(View.VISIBLE);
        if (mangaModel.getTags() != null) {
            setAnimeTags();
        } else {
            mangaTags.setVisibility(View.GONE);
        }
        // The note's "date" is a Firestore Timestamp, converted to epoch milliseconds for the
        // relative-time text.
        if (mangaModel.getNote() != null) {
            mangaNote.setText(mangaModel.getNote().get("message").toString());
            Timestamp timestamp = (Timestamp) mangaModel.getNote().get("date");
            final Date date = timestamp.toDate();
            long millisecond = date.getTime();
            mangaNoteTime.setText(StaticMethods.getTimeAgo(millisecond));
        } else {
            snippetNoteLayout.setVisibility(View.GONE);
        }
        // Either a particular tag or an age of "+17" is enough to show the warning card.
        if (mangaModel.getTags() != null && mangaModel.getTags().contains("ايتشي")) {
            ecchiCardView.setVisibility(View.VISIBLE);
        }
        if (mangaModel.getDetails() != null && mangaModel.getDetails().getAge() != null && mangaModel.getDetails().getAge().equals("+17")){
            ecchiCardView.setVisibility(View.VISIBLE);
        }
        if (mangaModel.getDetails() != null) {
            try {
                // For one particular status value, the rate button is hidden and the scoring-user
                // count is forced to 0, which then shows as "(0)" below when mal_id is set.
                if (details.getStatus().equals("لم يتم بثه بعد")){
                    addRateLayout.setVisibility(View.GONE);
                    mangaModel.getDetails().setMal_num_scoring_users(0);
                }
                if (mangaModel.getShow_time() != null && details.getState().equals("مستمر")) {
                    mangaQuickDetailsText1.setText("(" + mangaModel.getShow_time() + ") ");
                }
                if (details.getStatus() != null){
                    mangaQuickDetailsText1.append(details.getStatus());
                }
            } catch (Exception e) {
            }
            if (details.getYear() != null) {
                mangaQuickDetailsText1.append("  •  " + details.getYear());
            }
            if (mangaModel.getType() != null) {
                mangaQuickDetailsText2.setText(mangaModel.getType());
            }
            if (details.getChapters() != null && !details.getChapters().equals("0 فصل")) {
                mangaQuickDetailsText2.append("  •  " + details.getChapters());
            }
            if (details.getAge() != null) {
                mangaQuickDetailsText2.append("  •  " + details.getAge());
            }
            if (details.getStart_date() != null) {
                mangaDate1.setText(details.getStart_date());
            } else {
                mangaDate1.setText("?");
            }
            if (details.getEnd_date() != null) {
                mangaDate2.setText(details.getEnd_date());
            } else {
                mangaDate2.setText("?");
            }
            if (details.getEnglish_title() != null) {
                englishTitle.setText(details.getEnglish_title());
            } else {
                englishTitle.setText("غير متوفر");
            }
            // The en-US format always uses "." for decimals and keeps at most three fraction
            // digits by default, whatever the device locale.
            NumberFormat nf = NumberFormat.getInstance(new Locale("en", "US"));
            if (mangaModel.getRating() != null) {
                String rateNumber = nf.format(mangaModel.getRating().get("rate"));
                // Only a five-character result loses its last character. For example, 7.891
                // formats as "7.891" and shows "7.89", while 8.5 shows "8.5" and 10.123 ("10.123",
                // six characters) is shown whole.
                if (rateNumber.length() == 5) {
                    witcherScore.setText(rateNumber.substring(0, rateNumber.length() - 1));
                } else {
                    witcherScore.setText(rateNumber);
                }
            } else {
                witcherScore.setText("0.0");
            }
            // With a mal_id, the mean score, scoring-user count and rank are filled from details;
            // without one, the whole card is hidden.
            if (mangaModel.getMal_id() != null) {
                malScore.setText(nf.format(mangaModel.getDetails().getMal_mean()));
                malScoreNumUsers.setText("(" + mangaModel.getDetails().getMal_num_scoring_users() + ")");
                malRank.setText("#" + mangaModel.getDetails().getMal_rank());
            } else {
                myAnimeListCardView.setVisibility(View.GONE);
            }
        }
        // The value is compared with the current epoch seconds in setNextChapterTime, so it is
        // treated as a target time in seconds. Zero or below hides the countdown.
        if (mangaModel.getNextChapterTimeInSec() > 0){
            setNextChapterTime(mangaModel.getNextChapterTimeInSec());
        } else {
            countdownLayout.setVisibility(View.GONE);
        }
    }

    private void setNextChapterTime(Long nextTime) {
        // Remaining seconds are the target minus the current epoch seconds, then converted to
        // milliseconds for the timer. For example, a target 100 seconds ahead gives a 100000 ms
        // timer ticking every 1000 ms.
        long time = nextTime - (System.currentTimeMillis() / 1000 );
        Log.e("time 1 : " , String.valueOf(System.currentTimeMillis() / 1000));
        Log.e("time 2 : " , String.valueOf(time));
        time = time * 1000;
        nextChapterTimer = new CountDownTimer(time, 1000) {

            public void onTick(long millisUntilFinished) {
                // A unit's text is rewritten only while its value is nonzero. Its layout is hidden
                // once it and every larger unit reach zero, and no code here shows a hidden layout
                // again.
                if (StaticMethods.getRemainingDays(millisUntilFinished) != 0) {
                    daysCounter.setText(String.valueOf(StaticMethods.getRemainingDays(millisUntilFinished)));
                } else {
                    daysCounterLayout.setVisibility(View.GONE);
                }
                if (StaticMethods.getRemainingHours(millisUntilFinished) != 0) {
                    hoursCounter.setText(String.valueOf(StaticMethods.getRemainingHours(millisUntilFinished)));
                } else if (StaticMethods.getRemainingHours(millisUntilFinished) == 0 && StaticMethods.getRemainingDays(millisUntilFinished) == 0) {
                    hoursCounterLayout.setVisibility(View.GONE);
                }
                if (StaticMethods.getRemainingMinutes(millisUntilFinished) != 0) {
                    minutesCounter.setText(String.valueOf(StaticMethods.getRemainingMinutes(millisUntilFinished)));
                } else if (StaticMethods.getRemainingMinutes(millisUntilFinished) == 0 && StaticMethods.getRemainingHours(millisUntilFinished) == 0 && StaticMethods.getRemainingDays(millisUntilFinished) == 0) {
                    minutesCounterLayout.setVisibility(View.GONE);
                }
                // Seconds are always updated and their layout is never hidden; onFinish removes
                // the whole countdown instead.
                secondsCounter.setText(String.valueOf(StaticMethods.getRemainingSeconds(millisUntilFinished)));
            }

            public void onFinish() {
                countdownLayout.setVisibility(View.GONE);
            }
        }.start();
    }

    /**
     * Loads imageUrl center-cropped. If that fails and imageUrl2 is non-null, a posted second load
     * replaces it and currentLoadedCoverUrl follows. The second load has no listener, so there is
     * no further fallback.
     */
    private void loadImage(ImageView imageView, String imageUrl, String imageUrl2) {
        try {
            RequestListener<Drawable> listener = new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (imageUrl2 != null) {
                                Glide.with(getApplicationContext())
                                        .setDefaultRequestOptions(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop())
                                        .load(imageUrl2)
                                        .into(imageView);
                                currentLoadedCoverUrl = imageUrl2;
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
            // Set before the load starts, so a cover tap during loading opens the primary URL.
            currentLoadedCoverUrl = imageUrl;
            Glide.with(getApplicationContext())
                    .setDefaultRequestOptions(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop())
                    .load(imageUrl)
                    .listener(listener)
                    .into(imageView);
        } catch (Exception e) {

        }
    }


    /**
     * Up to four lines, the full story stays and no toggle is attached. Beyond that, the text is
     * collapsed and a tap switches between the full text (tag "less") and the collapsed one (tag
     * "more").
     */
    private void checkTextToEllipsize(String mainText) {
        mangaStory.setText(mainText);
        if (mangaStory.getLineCount() <= 4) {
            return;
        } else {
            ellipsizeText(mainText);
        }
        mangaStory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mangaStory.getTag().equals("more")) {
                    mangaStory.setMaxLines(Integer.MAX_VALUE);
                    mangaStory.setText(mainText);
                    mangaStory.setTag("less");
                } else {
                    // Collapsing again works because the view is showing the full text at this
                    // point, so its layout lines still index into mainText.
                    ellipsizeText(mainText);
                }
            }
        });
    }

    /**
     * Joins the text of the first four laid-out lines, cuts off the last eight characters (three
     * for the dots plus five), and appends "...". For example, if line four ends at character 200,
     * the view shows the first 192 characters followed by "...". This needs a current layout of
     * mainText with at least four lines.
     */
    private void ellipsizeText(String mainText) {
        String dotdot = "...";
        int MAGIC_NUMBER = 5;
        String showingText = "";
        int start = 0;
        for (int i = 0; i < 4; i++) {
            int end = mangaStory.getLayout().getLineEnd(i);
            showingText += mainText.substring(start, end);
            start = end;
        }
        String newText = showingText.substring(0, showingText.length() - (dotdot.length() + MAGIC_NUMBER));
        newText += dotdot;
        mangaStory.setText(newText);
        mangaStory.setTag("more");
    }

    /**
     * Renders the tags as chips in single-select mode, right-aligned, with no transition time.
     * Selected and deselected chips share the same colors, and the chip listener does nothing, so
     * tapping a chip has no visible effect.
     */
    private void setAnimeTags() {
        new ChipCloud.Configure()
                .chipCloud(mangaTags)
                .selectedColor(getResources().getColor(R.color.white_gray))
                .selectedFontColor(getResources().getColor(R.color.black))
                .deselectedColor(getResources().getColor(R.color.white_gray))
                .deselectedFontColor(getResources().getColor(R.color.black))
                .selectTransitionMS(0)
                .deselectTransitionMS(0)
                .labels(mangaModel.getTags().toArray(new String[0]))
                .mode(ChipCloud.Mode.SINGLE)
                .allCaps(false)
                .gravity(FlowLayout.Gravity.RIGHT)
                .textSize(getResources().getDimensionPixelSize(R.dimen.anime_details_tags_text_size))
                .verticalSpacing(getResources().getDimensionPixelSize(R.dimen.vertical_spacing))
                .minHorizontalSpacing(getResources().getDimensionPixelSize(R.dimen.min_horizontal_spacing))
                .chipListener(new ChipListener() {
                    @Override
                    public void chipSelected(int index) {
                    }

                    @Override
                    public void chipDeselected(int index) {
                    }
                })
                .build();
    }


}
