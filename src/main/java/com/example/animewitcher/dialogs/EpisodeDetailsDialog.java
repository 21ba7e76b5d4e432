/*
 * Shows a full-screen dialog for one episode, with its thumbnail and names, a watched check mark,
 * and a one-to-five star rating backed by Firestore. Callers open it through a static show
 * overload, which packs every input into the fragment arguments; onViewCreated unpacks them, wires
 * the views and starts the asynchronous loads. The rating path runs as a chain: loadEpisodeRate
 * reads the per-star totals, then checkUserRating restores this user's own star by replaying a
 * click, and showRatingLayout finally turns the totals into percentages. Watch actions go to a
 * single static listener, so whichever listener was set last serves every instance.
 */
package com.example.animewitcher.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.example.animewitcher.R;
import com.example.animewitcher.models.EpisodeModel;
import com.example.animewitcher.utils.SharedPrefHelper;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;

import org.jetbrains.annotations.NotNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Needs its arguments bundle from a show overload, because onViewCreated does nothing when the
 * arguments or the context are missing.
 */
public class EpisodeDetailsDialog extends DialogFragment {

    /**
     * Used as the fragment-manager tag in every show overload, so all instances of this dialog are
     * added under the same tag.
     */
    public static final String TAG = EpisodeDetailsDialog.class.getSimpleName();
    /**
     * Static, so one listener is shared by every instance and stays set after a dialog closes;
     * callbacks go wherever updateListener or setOnClickListener last pointed it.
     */
    private static EpisodeDetailsDialogOnClickListener listener;
    private String animeId;
    private String type;
    private String episodeId;
    private ImageView watchMark;
    private ProgressBar progressBar;
    private LinearLayout ratingLayoutStars;
    private TextView ratingLayoutText;
    private TextView star1Percent, star2Percent, star3Percent, star4Percent, star5Percent;
    private ImageView star1, star2, star3, star4, star5;
    /**
     * watchStatus mirrors the check-mark icon and decides which way the next mark tap toggles;
     * loadWatched records whether that status comes from Firestore rather than from the arguments.
     */
    private boolean watchStatus, loadWatched;
    /**
     * One flag per star, true when that star is the user's current rate; after any star click at
     * most one of them is true, and it decides whether the next tap on that star removes the rate.
     */
    private boolean star1Clicked, star2Clicked, star3Clicked, star4Clicked, star5Clicked;
    /**
     * Firestore path of this episode's document, built in onViewCreated before any read or write;
     * the per-user rates subcollection sits under it.
     */
    private String episodeDocRef;
    /**
     * Null when no user id is stored in preferences; this gates every rating read, write and
     * removal.
     */
    private String userId;
    /**
     * Per-star vote totals from the episode document; they stay zero when nothing is loaded, and
     * showRatingLayout derives the percentages from them.
     */
    private int star1Count, star2Count, star3Count, star4Count, star5Count;
    /**
     * Set only while checkUserRating replays a stored rate through performClick, so that
     * updateRate skips writing back the value it just read.
     */
    private boolean performClick;


    /**
     * Full variant with a fallback thumbnail, which the Glide failure listener loads when the
     * first image fails.
     */
    public static EpisodeDetailsDialog show(AppCompatActivity activity, String animeId, String type,
                                            String episodeId, String episodeThumb,
                                            String episodeThumb2, String episodeName, String episodeName2,
                                            boolean watched, boolean loadWatched, boolean filler) {

        EpisodeDetailsDialog dialog = new EpisodeDetailsDialog();
        Bundle data = new Bundle();
        data.putString("anime_id", animeId);
        data.putString("type", type);
        data.putString("episode_id", episodeId);
        data.putString("episode_thumb", episodeThumb);
        data.putString("episode_thumb2", episodeThumb2);
        data.putString("episode_name", episodeName);

        // The second name is stored only when present; onViewCreated hides its text view when the
        // key is absent.
        if (episodeName2 != null) data.putString("episode_name2", episodeName2);
        data.putBoolean("watched", watched);
        data.putBoolean("load_watched", loadWatched);
        data.putBoolean("filler", filler);

        dialog.setArguments(data);
        dialog.show(activity.getSupportFragmentManager(), TAG);
        return dialog;
    }

    /**
     * Same as the full variant but with no fallback thumbnail, so a failed image load is not
     * retried.
     */
    public static EpisodeDetailsDialog show(AppCompatActivity activity, String animeId, String type,
                                            String episodeId, String episodeThumb,
                                            String episodeName, String episodeName2,
                                            boolean watched, boolean loadWatched, boolean filler) {

        EpisodeDetailsDialog dialog = new EpisodeDetailsDialog();
        Bundle data = new Bundle();
        data.putString("anime_id", animeId);
        data.putString("type", type);
        data.putString("episode_id", episodeId);
        data.putString("episode_thumb", episodeThumb);
        data.putString("episode_name", episodeName);

        if (episodeName2 != null) data.putString("episode_name2", episodeName2);
        data.putBoolean("watched", watched);
        data.putBoolean("load_watched", loadWatched);
        data.putBoolean("filler", filler);

        dialog.setArguments(data);
        dialog.show(activity.getSupportFragmentManager(), TAG);
        return dialog;
    }

    /**
     * Shortest variant: without second name or filler flag, so the second name view is hidden and
     * the filler label keeps its default visibility.
     */
    public static EpisodeDetailsDialog show(AppCompatActivity activity, String animeId, String type,
                                            String episodeId, String episodeThumb,
                                            String episodeName, boolean watched, boolean loadWatched) {

        EpisodeDetailsDialog dialog = new EpisodeDetailsDialog();
        Bundle data = new Bundle();
        data.putString("anime_id", animeId);
        data.putString("type", type);
        data.putString("episode_id", episodeId);
        data.putString("episode_thumb", episodeThumb);
        data.putString("episode_name", episodeName);

        data.putBoolean("watched", watched);
        data.putBoolean("load_watched", loadWatched);

        dialog.setArguments(data);
        dialog.show(activity.getSupportFragmentManager(), TAG);
        return dialog;
    }


    /**
     * Only inflates the layout; all binding happens in onViewCreated, after the view exists.
     */
    @NotNull
    @Override
    public View onCreateView(@NonNull @NotNull LayoutInflater inflater,
                             @Nullable @org.jetbrains.annotations.Nullable ViewGroup container,
                             @Nullable @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.episode_details_dialog, container, false);
    }

    /**
     * Resizes the dialog window when it starts, because the window is not available until the
     * dialog is created.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Stretches the window to the full screen in both directions; requireNonNull throws if
            // the dialog has no window.
            Objects.requireNonNull(dialog.getWindow()).setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // Replaces the default window background with a translucent color so the screen behind
            // stays partly visible.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getContext().getResources().getColor(R.color.black_transparent)));
        }
    }


    /**
     * Binds every view, fills it from the arguments, starts the image, watched-state and rating
     * loads, and installs all click handlers. Fields assigned here are read later by the
     * asynchronous callbacks, so this must run before any of them fire.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onViewCreated(@NonNull @NotNull View v, @Nullable @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // Without both arguments and a context nothing is bound, and the dialog shows the bare
        // layout.
        if (getArguments() != null && getContext() != null) {
            // Read once per view creation; a null here sends the rating path straight to
            // showRatingLayout with zero counts.
            userId = SharedPrefHelper.getStringData(getContext(), SharedPrefHelper.user_doc_id);
            ImageView episodeImage = v.findViewById(R.id.episode_image);
            TextView ratingLayoutText2 = v.findViewById(R.id.rating_layout_text);
            TextView episodeNameText = v.findViewById(R.id.episode_name);
            TextView episodeNameText2 = v.findViewById(R.id.episode_name2);
            RelativeLayout episodeWatchButton = v.findViewById(R.id.episode_details_dialog_watch);
            watchMark = v.findViewById(R.id.episode_watch_mark);
            ImageView episodeHomeIcon = v.findViewById(R.id.episode_home);
            ratingLayoutStars = v.findViewById(R.id.rating_layout_stars);
            ratingLayoutText = v.findViewById(R.id.rating_layout_text);
            progressBar = v.findViewById(R.id.progress_bar);
            TextView fillerText = v.findViewById(R.id.filler_textView);
            star1 = v.findViewById(R.id.star1);
            star2 = v.findViewById(R.id.star2);
            star3 = v.findViewById(R.id.star3);
            star4 = v.findViewById(R.id.star4);
            star5 = v.findViewById(R.id.star5);
            TextView star_1 = v.findViewById(R.id.star1_name);
            TextView star_2 = v.findViewById(R.id.star2_name);
            TextView star_3 = v.findViewById(R.id.star3_name);
            TextView star_4 = v.findViewById(R.id.star4_name);
            TextView star_5 = v.findViewById(R.id.star5_name);
            star1Percent = v.findViewById(R.id.star1_percent_text);
            star2Percent = v.findViewById(R.id.star2_percent_text);
            star3Percent = v.findViewById(R.id.star3_percent_text);
            star4Percent = v.findViewById(R.id.star4_percent_text);
            star5Percent = v.findViewById(R.id.star5_percent_text);
            animeId = getArguments().getString("anime_id");
            type = getArguments().getString("type");
            episodeId = getArguments().getString("episode_id");
            String episodeThumb = getArguments().getString("episode_thumb");
            String episodeName = getArguments().getString("episode_name");
            // The second name is shown only when it exists and differs from the first; for example
            // "A" and "A" hide it, while "A" and "B" show "B".
            if (getArguments().getString("episode_name2") != null) {
                if (getArguments().getString("episode_name2").equals(episodeName)) {
                    episodeNameText2.setVisibility(View.GONE);
                }
                // The text is set even when the view was just hidden, which has no visible effect.
                episodeNameText2.setText(getArguments().getString("episode_name2"));
            } else
                episodeNameText2.setVisibility(View.GONE);

            // Absent for the shortest show overload, so the false default leaves the filler label
            // as the layout defines it.
            if (getArguments().getBoolean("filler", false))
                fillerText.setVisibility(View.VISIBLE);

            episodeNameText.setText(episodeName);

            // For example, anime "a1" and episode "e7" give "anime_list/a1/episodes/e7".
            episodeDocRef = "anime_list/" + animeId + "/episodes/" + episodeId;

            // Retries the image from the second thumbnail URL when the first load fails; success
            // needs no extra handling.
            RequestListener<Drawable> imageListener = new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    // Posts the retry so it starts after this failure callback returns, not inside
                    // Glide's own failure handling.
                    Handler mainHandler = new Handler();

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Without a second thumbnail nothing is retried and the target keeps
                            // Glide's failure state.
                            if (getArguments().getString("episode_thumb2") != null) {
                                Glide.with(EpisodeDetailsDialog.this).setDefaultRequestOptions(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop())
                                        .load(getArguments().getString("episode_thumb2")).into(episodeImage);
                            }
                        }
                    });
                    // Returning false lets Glide go on with its normal failure handling for the
                    // target.
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                               DataSource dataSource, boolean isFirstResource) {
                    return false;
                }
            };

            // The transparent placeholder shows until the load ends; the listener takes over on
            // failure.
            Glide.with(this).setDefaultRequestOptions(new RequestOptions().placeholder(R.drawable.color_transparent_background).diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop())
                    .load(episodeThumb).listener(imageListener).into(episodeImage);

            // set rating layout text
            if (type.equals("فيلم"))
                ratingLayoutText2.setText("ما رأيك في الفيلم؟");
            else
                ratingLayoutText2.setText("ما رأيك في الحلقة؟");

            // When true the watched state is looked up in Firestore, which only happens for a
            // non-empty user id; otherwise the argument value is used as given.
            loadWatched = getArguments().getBoolean("load_watched", false);
            if (loadWatched) {
                loadEpisodesWatched(animeId);
            } else {
                // get watch status from arguments instead of fireStore
                watchStatus = getArguments().getBoolean("watched", false);
                // Only the checked icon is set here; the unchecked icon is whatever the layout
                // starts with.
                if (watchStatus)
                    watchMark.setImageResource(R.drawable.circle_check_mark_green);
            }
            // A signed-in user gets totals and their own rate loaded first, and the layout is
            // revealed only after that chain ends; without a user the layout is shown at once with
            // zero counts.
            if (userId != null)
                loadEpisodeRate();
            else
                showRatingLayout();

            // onClickListener
            episodeHomeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignored when no listener has been set.
                    if (listener != null) listener.onAnimePageClicked();
                }
            });

            // Star handler pattern shared by all five: tapping the current star clears the rate
            // and deletes it from Firestore; tapping any other star fills stars one to N,
            // highlights that star's label and percent, and writes N. Either way every star above
            // N is emptied and every other flag is cleared.
            star1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Skips the click if the fragment is no longer attached, since the handler
                    // needs resources and a toast context.
                    if (getContext() == null) return;
                    // Rating needs a signed-in user because rates are stored under the user id.
                    if (userId == null) {
                        Toast.makeText(getContext(), "يجب تسجيل الدخول لتقييم الحلقة", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // A second tap on the selected star undoes the rate.
                    if (star1Clicked) {
                        star1.setImageResource(R.drawable.rate_episode_star_empty);
                        star_1.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));
                        star1Clicked = false;
                        // Percentages are hidden while the user has no rate and shown again when
                        // one is chosen.
                        hideRates(star1Percent, star2Percent, star3Percent, star4Percent, star5Percent);
                        // remove rate
                        removeRate();
                    } else {
                        // fill star 1
                        star1.setImageResource(R.drawable.rate_episode_star_filled);
                        // Only the selected star's label and percent get the highlight color; the
                        // others are reset below.
                        star_1.setTextColor(getResources().getColor(R.color.textColor));
                        star1Percent.setTextColor(getResources().getColor(R.color.textColor));
                        star1Clicked = true;
                        // updateRate below returns without writing while performClick is set, so a
                        // replayed click only updates the UI.
                        showRates(star1Percent, star2Percent, star3Percent, star4Percent, star5Percent);
                        // update rate
                        updateRate(1);
                    }
                    // Empties everything above star one whatever the branch, so picking a lower
                    // star clears a previously higher one.
                    star2.setImageResource(R.drawable.rate_episode_star_empty);
                    star3.setImageResource(R.drawable.rate_episode_star_empty);
                    star4.setImageResource(R.drawable.rate_episode_star_empty);
                    star5.setImageResource(R.drawable.rate_episode_star_empty);

                    star_2.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));
                    star_3.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));
                    star_4.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));
                    star_5.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));

                    star2Percent.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));
                    star3Percent.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));
                    star4Percent.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));
                    star5Percent.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));

                    // Clearing the other flags keeps at most one star selected, so the next tap on
                    // a different star counts as a new choice, not an undo.
                    star2Clicked = false;
                    star3Clicked = false;
                    star4Clicked = false;
                    star5Clicked = false;
                }
            });

            // Same pattern as star one with N equal to two; the undo branch empties stars one and
            // two.
            star2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getContext() == null) return;
                    if (userId == null) {
                        Toast.makeText(getContext(), "يجب تسجيل الدخول لتقييم الحلقة", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Undo path: only this star's own flag decides it, since the other flags are
                    // cleared by every click.
                    if (star2Clicked) {
                        star1.setImageResource(R.drawable.rate_episode_star_empty);
                        star2.setImageResource(R.drawable.rate_episode_star_empty);
                        star_2.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));
                        star2Clicked = false;
                        hideRates(star1Percent, star2Percent, star3Percent, star4Percent, star5Percent);
                        // remove rate
                        removeRate();
                    } else {
                        // fill stars by 2
                        star1.setImageResource(R.drawable.rate_episode_star_filled);
                        star2.setImageResource(R.drawable.rate_episode_star_filled);
                        star_2.setTextColor(getResources().getColor(R.color.textColor));
                        // Highlights only the chosen star's percent; the other percents are reset
                        // after the branch.
                        star2Percent.setTextColor(getResources().getColor(R.color.textColor));
                        star2Clicked = true;
                        showRates(star1Percent, star2Percent, star3Percent, star4Percent, star5Percent);
                        // update rate
                        updateRate(2);
                    }
                    // Stars one and two were set by the branch above, so only stars three to five
                    // are emptied here.
                    star3.setImageResource(R.drawable.rate_episode_star_empty);
                    star4.setImageResource(R.drawable.rate_episode_star_empty);
                    star5.setImageResource(R.drawable.rate_episode_star_empty);

                    star_1.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));
                    star_3.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));
                    star_4.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));
                    star_5.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));

                    star1Percent.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));
                    star3Percent.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));
                    star4Percent.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));
                    star5Percent.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));
                    // Star two's own flag was set by the branch, so only the other four are
                    // cleared.
                    star1Clicked = false;
                    star3Clicked = false;
                    star4Clicked = false;
                    star5Clicked = false;
                }
            });

            // Same pattern with N equal to three.
            star3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getContext() == null) return;
                    if (userId == null) {
                        Toast.makeText(getContext(), "يجب تسجيل الدخول لتقييم الحلقة", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Undo path: empties stars one to three and deletes the stored rate.
                    if (star3Clicked) {
                        star1.setImageResource(R.drawable.rate_episode_star_empty);
                        star2.setImageResource(R.drawable.rate_episode_star_empty);
                        star3.setImageResource(R.drawable.rate_episode_star_empty);
                        star_3.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));
                        star3Clicked = false;
                        hideRates(star1Percent, star2Percent, star3Percent, star4Percent, star5Percent);
                        //remove rate
                        removeRate();
                    } else {
                        // fill stars by 3
                        star1.setImageResource(R.drawable.rate_episode_star_filled);
                        star2.setImageResource(R.drawable.rate_episode_star_filled);
                        star3.setImageResource(R.drawable.rate_episode_star_filled);
                        star_3.setTextColor(getResources().getColor(R.color.textColor));
                        star3Percent.setTextColor(getResources().getColor(R.color.textColor));
                        star3Clicked = true;
                        showRates(star1Percent, star2Percent, star3Percent, star4Percent, star5Percent);
                        // update rate
                        updateRate(3);
                    }
                    // Empties the two stars above three, whatever the branch did.
                    star4.setImageResource(R.drawable.rate_episode_star_empty);
                    star5.setImageResource(R.drawable.rate_episode_star_empty);

                    star_1.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));
                    star_2.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));
                    star_4.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));
                    star_5.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));

                    star1Percent.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));
                    star2Percent.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));
                    star4Percent.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));
                    star5Percent.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));
                    star1Clicked = false;
                    star2Clicked = false;
                    star4Clicked = false;
                    star5Clicked = false;
                }
            });

            // Same pattern with N equal to four.
            star4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getContext() == null) return;
                    if (userId == null) {
                        Toast.makeText(getContext(), "يجب تسجيل الدخول لتقييم الحلقة", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Undo path: empties stars one to four and deletes the stored rate.
                    if (star4Clicked) {
                        star1.setImageResource(R.drawable.rate_episode_star_empty);
                        star2.setImageResource(R.drawable.rate_episode_star_empty);
                        star3.setImageResource(R.drawable.rate_episode_star_empty);
                        star4.setImageResource(R.drawable.rate_episode_star_empty);
                        star_4.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));
                        star4Clicked = false;
                        hideRates(star1Percent, star2Percent, star3Percent, star4Percent, star5Percent);
                        //remove rate
                        removeRate();
                    } else {
                        // fill stars by 4
                        star1.setImageResource(R.drawable.rate_episode_star_filled);
                        star2.setImageResource(R.drawable.rate_episode_star_filled);
                        star3.setImageResource(R.drawable.rate_episode_star_filled);
                        star4.setImageResource(R.drawable.rate_episode_star_filled);
                        star_4.setTextColor(getResources().getColor(R.color.textColor));
                        star4Percent.setTextColor(getResources().getColor(R.color.textColor));
                        star4Clicked = true;
                        showRates(star1Percent, star2Percent, star3Percent, star4Percent, star5Percent);
                        // update rate
                        updateRate(4);
                    }
                    // Only star five lies above four.
                    star5.setImageResource(R.drawable.rate_episode_star_empty);

                    star_1.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));
                    star_2.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));
                    star_3.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));
                    star_5.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));

                    star1Percent.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));
                    star2Percent.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));
                    star3Percent.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));
                    star5Percent.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));
                    star1Clicked = false;
                    star2Clicked = false;
                    star3Clicked = false;
                    star5Clicked = false;
                }
            });

            // Same pattern with N equal to five.
            star5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getContext() == null) return;
                    if (userId == null) {
                        Toast.makeText(getContext(), "يجب تسجيل الدخول لتقييم الحلقة", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Undo path: empties all five stars and deletes the stored rate.
                    if (star5Clicked) {
                        star1.setImageResource(R.drawable.rate_episode_star_empty);
                        star2.setImageResource(R.drawable.rate_episode_star_empty);
                        star3.setImageResource(R.drawable.rate_episode_star_empty);
                        star4.setImageResource(R.drawable.rate_episode_star_empty);
                        star5.setImageResource(R.drawable.rate_episode_star_empty);
                        star_5.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));
                        star5Clicked = false;
                        hideRates(star1Percent, star2Percent, star3Percent, star4Percent, star5Percent);
                        // remove rate
                        removeRate();
                    } else {
                        // fill stars by 5
                        star1.setImageResource(R.drawable.rate_episode_star_filled);
                        star2.setImageResource(R.drawable.rate_episode_star_filled);
                        star3.setImageResource(R.drawable.rate_episode_star_filled);
                        star4.setImageResource(R.drawable.rate_episode_star_filled);
                        star5.setImageResource(R.drawable.rate_episode_star_filled);
                        star_5.setTextColor(getResources().getColor(R.color.textColor));
                        star5Percent.setTextColor(getResources().getColor(R.color.textColor));
                        star5Clicked = true;
                        showRates(star1Percent, star2Percent, star3Percent, star4Percent, star5Percent);
                        // update rate
                        updateRate(5);
                    }
                    // No star lies above five, so only the other labels, percents and flags are
                    // reset.
                    star_1.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));
                    star_2.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));
                    star_3.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));
                    star_4.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));

                    star1Percent.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));
                    star2Percent.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));
                    star3Percent.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));
                    star4Percent.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));
                    star1Clicked = false;
                    star2Clicked = false;
                    star3Clicked = false;
                    star4Clicked = false;
                }
            });

            // Forwards a watch tap to the listener and, when preferences say the user is logged in
            // and saves watched episodes, also shows the episode as watched.
            episodeWatchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getContext() == null) return;
                    if (listener != null) {
                        // With no listener set the tap does nothing, including no change to the
                        // check mark.
                        listener.onWatchClicked();
                        // watch button should check mark also
                        if (SharedPrefHelper.getBooleanData(getContext(), SharedPrefHelper.logged_in) &&
                                SharedPrefHelper.getBooleanData(getContext(), SharedPrefHelper.SAVE_WATCHED_EPISODES)) {
                            // Only the local mark changes; onWatchedMarkClicked is not called from
                            // this path.
                            watchStatus = true;
                            watchMark.setImageResource(R.drawable.circle_check_mark_green);
                        }

                    }
                }
            });

            // Toggles the watched mark and reports the new state to the listener; signing in is
            // required first.
            watchMark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getContext() == null) return;
                    if (!SharedPrefHelper.getBooleanData(getContext(), SharedPrefHelper.logged_in)) {
                        Toast.makeText(getContext(), "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Without a listener the mark and watchStatus stay as they are, so the icon
                    // never disagrees with the reported state.
                    if (listener != null) {
                        // Flips state, icon and report together, so watchStatus always matches
                        // what the listener was last told from this path.
                        if (!watchStatus) {
                            watchStatus = true;
                            watchMark.setImageResource(R.drawable.circle_check_mark_green);
                            listener.onWatchedMarkClicked(true);
                        } else {
                            watchStatus = false;
                            watchMark.setImageResource(R.drawable.circle_check_mark_default);
                            listener.onWatchedMarkClicked(false);
                        }
                    }
                }
            });
        }
    }

    /**
     * Restores the signed-in user's stored stars without writing them back. Always reveals the
     * rating layout, whether or not the read succeeds or a rate exists.
     */
    private void checkUserRating() {
        // Reads the document keyed by the user id under this episode's rates subcollection, the
        // same one updateRate writes and removeRate deletes.
        FirebaseFirestore firebaseFirestore = FirebaseFirestore.getInstance();

        firebaseFirestore.document(episodeDocRef).collection("rates").document(userId)
                .get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull @NotNull Task<DocumentSnapshot> task) {
                // A failed read and a missing document both only reveal the layout, leaving every
                // star empty.
                if (task.isSuccessful()) {
                    if (task.getResult().exists()) {
                        // The stored value is a Firestore long; toIntExact throws
                        // ArithmeticException if it does not fit in an int.
                        int rate = Math.toIntExact(task.getResult().getLong("rate"));

                        // Set before the replayed click so updateRate skips the write, and cleared
                        // after the replay.
                        performClick = true;
                        // retrieve rate and updateStars locally
                        if (rate == 1)
                            star1.performClick();
                        else if (rate == 2)
                            star2.performClick();
                        else if (rate == 3)
                            star3.performClick();
                        else if (rate == 4)
                            star4.performClick();
                        else if (rate == 5)
                            star5.performClick();

                        // The replayed click has already updated stars and percents; this reveals
                        // the layout and fills in the percentages.
                        showRatingLayout();
                        // Reset after the replay so later real taps write their rate again.
                        performClick = false;
                    } else
                        showRatingLayout();

                } else
                    showRatingLayout();
            }
        });
    }

    /**
     * Uses INVISIBLE rather than GONE, so the star rows keep their layout while the percents are
     * hidden.
     */
    private void hideRates(TextView star1, TextView star2, TextView star3, TextView star4, TextView star5) {
        star1.setVisibility(View.INVISIBLE);
        star2.setVisibility(View.INVISIBLE);
        star3.setVisibility(View.INVISIBLE);
        star4.setVisibility(View.INVISIBLE);
        star5.setVisibility(View.INVISIBLE);
    }

    /**
     * Loads the vote totals for this episode, then always continues to checkUserRating, which
     * reveals the layout.
     */
    private void loadEpisodeRate() {
        FirebaseFirestore.getInstance().document(episodeDocRef)
                .get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull @NotNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    if (task.getResult().exists()) {
                        // toObject maps the document onto EpisodeModel, whose rate holds the five
                        // per-star totals.
                        EpisodeModel episode = task.getResult().toObject(EpisodeModel.class);
                        if (episode != null) {
                            star1Count = episode.getRate().getStar1();
                            star2Count = episode.getRate().getStar2();
                            star3Count = episode.getRate().getStar3();
                            star4Count = episode.getRate().getStar4();
                            star5Count = episode.getRate().getStar5();
                        }
                        // If the episode maps to null, the counts keep their previous values.
                    }
                }
                // This is the only path from here that reveals the rating layout. It runs
                // whether or not the episode document exists or the read succeeded; counts that
                // were not loaded keep their previous values.
                checkUserRating();
            }
        });
    }

    /**
     * Deletes this user's rate document; the episode totals are not changed here.
     */
    private void removeRate() {
        // Guards the path below, which is built from the user id.
        if (userId == null) return;
        FirebaseFirestore.getInstance().document(episodeDocRef)
                .collection("rates").document(userId).delete();
    }

    /**
     * Writes the chosen star as this user's rate; skipped during a replayed click.
     */
    private void updateRate(int rate) {
        // Returns before building the map so a restored rate is never written back.
        if (performClick) return;

        Map<String, Object> rateMap = new HashMap<>();
        rateMap.put("rate", rate);
        // The date is filled in by the server at write time, not from the device clock.
        rateMap.put("date", FieldValue.serverTimestamp());
        // No user means no rate document path, so nothing is written.
        if (userId == null) return;
        // set replaces the whole document, so a new star overwrites any previous rate and date.
        FirebaseFirestore.getInstance().document(episodeDocRef)
                .collection("rates").document(userId).set(rateMap);
    }

    /**
     * Marks the episode as watched when its id appears in this user's watched list for the anime;
     * otherwise the icon keeps its current state.
     */
    private void loadEpisodesWatched(String animeId) {
        // An empty id is skipped as well as a null one, since either would build an invalid
        // document path.
        if (userId == null || userId.equals("")) return;
        // For example, user "u1" and anime "a1" give "users/u1/episodes_watched/a1".
        String usersEpisodesWatched = "users/" + userId + "/episodes_watched/" + animeId;
        FirebaseFirestore.getInstance().document(usersEpisodesWatched).
                get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull @NotNull Task<DocumentSnapshot> task) {
                // A failed read or missing document leaves watchStatus as it was.
                if (task.isSuccessful() && task.getResult().exists()) {
                    if (task.getResult() != null) {
                        // The field is cast to a list of strings; a missing field gives null and
                        // the loop is skipped.
                        List<String> followEpisodeList = (List<String>) task.getResult().get("episodes_watched");
                        if (followEpisodeList != null)
                            for (String followEpisodeId : followEpisodeList) {
                                // An exception from one entry, such as a null entry on equals, is
                                // swallowed and the loop moves on.
                                try {
                                    // The first match sets the state and ends the loop, so
                                    // duplicate ids do no harm.
                                    if (followEpisodeId.equals(episodeId)) {
                                        watchStatus = true;
                                        watchMark.setImageResource(R.drawable.circle_check_mark_green);
                                        break;
                                    }
                                } catch (Exception e) {

                                }
                            }
                    }
                }
            }
        });
    }

    /**
     * Reveals the rating views and writes each star's share of the total votes, truncated to a
     * whole percent.
     */
    private void showRatingLayout() {
        progressBar.setVisibility(View.GONE);
        ratingLayoutStars.setVisibility(View.VISIBLE);
        ratingLayoutText.setVisibility(View.VISIBLE);
        // Total votes across all five stars, the denominator for every percentage.
        int ratesCount = star1Count + star2Count
                + star3Count + star4Count
                + star5Count;
        // For example, totals 1, 1, 1, 0, 0 give 3 votes, so stars one to three read 33% and the
        // others 0%, since truncation can leave the sum under 100. With no votes 0 divided by 0f
        // is NaN, and casting NaN to int gives 0, so every star reads 0%.
        float star1Rate = ((star1Count / (float) ratesCount) * 100);
        String star1RateText = (int) star1Rate + "%";
        star1Percent.setText(star1RateText);

        float star2Rate = ((star2Count / (float) ratesCount) * 100);
        String star2RateText = (int) star2Rate + "%";
        star2Percent.setText(star2RateText);

        float star3Rate = ((star3Count / (float) ratesCount) * 100);
        String star3RateText = (int) star3Rate + "%";
        star3Percent.setText(star3RateText);

        float star4Rate = ((star4Count / (float) ratesCount) * 100);
        String star4RateText = (int) star4Rate + "%";
        star4Percent.setText(star4RateText);

        float star5Rate = ((star5Count / (float) ratesCount) * 100);
        String star5RateText = (int) star5Rate + "%";
        star5Percent.setText(star5RateText);

    }

    /**
     * Reverses hideRates by showing all five percent labels.
     */
    private void showRates(TextView star1, TextView star2, TextView star3, TextView star4, TextView star5) {
        star1.setVisibility(View.VISIBLE);
        star2.setVisibility(View.VISIBLE);
        star3.setVisibility(View.VISIBLE);
        star4.setVisibility(View.VISIBLE);
        star5.setVisibility(View.VISIBLE);
    }


    /**
     * Casts the activity to the listener and stores it in the shared static field; an activity
     * that does not implement the interface is rejected.
     */
    public static void updateListener(Activity activity) {
        try {
            listener = (EpisodeDetailsDialogOnClickListener) activity;
        } catch (ClassCastException e) {
            // Rethrown with the activity's name so the failure shows which activity lacks the
            // interface.
            throw new ClassCastException(activity.toString() + " must implement onClickListener");
        }
    }


    /**
     * An instance method that writes the static field, so it replaces the listener for every
     * instance, not just this one.
     */
    public void setOnClickListener(EpisodeDetailsDialogOnClickListener listener) {
        EpisodeDetailsDialog.listener = listener;
    }

    /**
     * Callbacks the hosting screen implements to react to the dialog's buttons.
     */
    public interface EpisodeDetailsDialogOnClickListener {
        /**
         * Sent when the home icon is tapped.
         */
        void onAnimePageClicked();

        /**
         * Sent when the watch button is tapped; the dialog may also mark the episode as watched
         * locally.
         */
        void onWatchClicked();

        /**
         * Sent with the mark's new state each time a signed-in user toggles it.
         */
        void onWatchedMarkClicked(boolean watched);
    }

}
