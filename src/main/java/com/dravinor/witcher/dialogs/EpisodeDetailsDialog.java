/*
 * Shows one episode in a full-screen dialog fragment: its thumbnail, names, filler badge and note,
 * a watched mark, a one-to-five star rating, and the share of votes for each star. A static show
 * overload packs its inputs into the fragment arguments, and onViewCreated reads them back, binds
 * the views and wires the click handlers. When a user id is stored, rating data runs from
 * loadEpisodeRate to checkUserRating to showRatingLayout, which hides the progress bar; otherwise
 * showRatingLayout runs at once. Comment, anime page, watch and watched-mark actions go to one
 * static listener that every instance shares.
 */
package com.dravinor.witcher.dialogs;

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
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;

import com.dravinor.witcher.R;
import com.dravinor.witcher.models.EpisodeModel;
import com.dravinor.witcher.utils.SharedPrefHelper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Holds all per-dialog state in fields, because the star handlers, the Firestore callbacks and
 * showRatingLayout are separate callbacks that must read and write the same values.
 */
public class EpisodeDetailsDialog extends DialogFragment {
    /**
     * Used as the fragment tag by every show overload.
     */
    public static final String TAG = EpisodeDetailsDialog.class.getSimpleName();

    /**
     * Watched state that the mark icon reflects. It is set from the arguments, from the Firestore
     * watched list, by the watch button, or toggled by the mark itself.
     */
    private boolean watchStatus;
    /**
     * Which star the user has selected. Each star handler sets its own flag and clears the other
     * four, so after any click at most one is true.
     */
    private boolean star1Clicked, star2Clicked, star3Clicked, star4Clicked, star5Clicked;
    private String animeId;
    private String episodeId;
    private String type;
    private String note;
    /**
     * Firestore path of this episode's document, in the form
     * anime_list/{animeId}/episodes/{episodeId}. It is built in onViewCreated before any read or
     * write, and the rates subcollection under it holds one document per user.
     */
    private String episodeDocRef;
    /**
     * User document id read from shared preferences. When it is null, no rating is loaded and the
     * star handlers only show a sign-in toast.
     */
    private String userId;
    private ImageView watchMark;
    private ImageView star1, star2, star3, star4, star5;
    /**
     * Vote totals per star, read from the episode document. They stay 0 if the read fails, the
     * document is missing, or no user id exists.
     */
    private int star1Count, star2Count, star3Count, star4Count, star5Count;
    private TextView star1Percent, star2Percent, star3Percent, star4Percent, star5Percent;
    private TextView ratingLayoutText;
    private LinearLayout ratingLayoutStars;
    private ProgressBar progressBar;
    /**
     * True only while checkUserRating replays a saved rating through performClick, so the replayed
     * click skips the write in updateRate.
     */
    private boolean performClick;
    /**
     * When true, the watched state comes from the user's Firestore list, not from the "watched"
     * argument.
     */
    private boolean loadWatched;
    /**
     * Static, so it is shared by every instance and keeps its value while the dialog is recreated.
     * Both setOnClickListener and updateListener assign it, and each handler null-checks it before
     * use.
     */
    private static EpisodeDetailsDialogOnClickListener listener;

    /**
     * Callbacks for the actions the dialog does not handle itself. onWatchedMarkClicked receives
     * the new watched state after the toggle.
     */
    public interface EpisodeDetailsDialogOnClickListener {
        void onCommentsClicked();

        void onAnimePageClicked();

        void onWatchClicked();

        void onWatchedMarkClicked(boolean watched);

    }

    /**
     * Plain overload: it stores no second name, second thumbnail or filler flag. In onViewCreated
     * the second-name view is therefore hidden, the filler badge keeps its layout visibility, and
     * a failed image load has no fallback.
     */
    public static EpisodeDetailsDialog show(AppCompatActivity activity, String animeDocId,
                                            String type,
                                            String episodeId,
                                            String thumbUri,
                                            String episodeName,
                                            boolean isWatched,
                                            boolean loadWatched,
                                            String note) {
        EpisodeDetailsDialog dialog = new EpisodeDetailsDialog();
        Bundle args = new Bundle();
        args.putString("anime_id", animeDocId);
        args.putString("type", type);
        args.putString("episode_id", episodeId);
        args.putString("episode_thumb", thumbUri);
        args.putString("episode_name", episodeName);
        args.putBoolean("watched", isWatched);
        args.putBoolean("load_watched", loadWatched);
        args.putString("note", note);
        dialog.setArguments(args);
        dialog.show(activity.getSupportFragmentManager(), TAG);
        return dialog;
    }


    /**
     * The only overload that stores episode_thumb2, which the Glide failure listener loads when
     * the first thumbnail fails.
     */
    public static EpisodeDetailsDialog show(AppCompatActivity activity, String animeDocId,
                                            String type,
                                            String episodeId,
                                            String thumbUri,
                                            String thumbUri2,
                                            String episodeName,
                                            String episodeName2,
                                            boolean isWatched,
                                            boolean loadWatched,
                                            boolean isFiller,
                                            String note) {
        EpisodeDetailsDialog dialog = new EpisodeDetailsDialog();
        Bundle args = new Bundle();
        args.putString("anime_id", animeDocId);
        args.putString("type", type);
        args.putString("episode_id", episodeId);
        args.putString("episode_thumb", thumbUri);
        args.putString("episode_thumb2", thumbUri2);
        args.putString("episode_name", episodeName);
        // The key is left out when the value is null, so onViewCreated takes its hide branch for
        // the second name.
        if (episodeName2 != null)
            args.putString("episode_name2", episodeName2);
        args.putBoolean("watched", isWatched);
        args.putBoolean("load_watched", loadWatched);
        args.putBoolean("filler", isFiller);
        args.putString("note", note);
        dialog.setArguments(args);
        dialog.show(activity.getSupportFragmentManager(), TAG);
        return dialog;
    }


    /**
     * Same as the overload above, but without a fallback thumbnail.
     */
    public static EpisodeDetailsDialog show(AppCompatActivity activity, String animeDocId,
                                            String type,
                                            String episodeId,
                                            String thumbUri,
                                            String episodeName,
                                            String episodeName2,
                                            boolean isWatched,
                                            boolean loadWatched,
                                            boolean isFiller,
                                            String note) {
        EpisodeDetailsDialog dialog = new EpisodeDetailsDialog();
        Bundle args = new Bundle();
        args.putString("anime_id", animeDocId);
        args.putString("type", type);
        args.putString("episode_id", episodeId);
        args.putString("episode_thumb", thumbUri);
        args.putString("episode_name", episodeName);
        if (episodeName2 != null)
            args.putString("episode_name2", episodeName2);
        args.putBoolean("watched", isWatched);
        args.putBoolean("load_watched", loadWatched);
        args.putBoolean("filler", isFiller);
        args.putString("note", note);
        dialog.setArguments(args);
        dialog.show(activity.getSupportFragmentManager(), TAG);
        return dialog;
    }

    /**
     * Stretches the dialog window to fill the screen in both directions and gives it a translucent
     * background, so the outer layout covers the whole screen and can catch the taps that dismiss
     * the dialog.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            // requireNonNull fails fast if the dialog has no window; the next line then reuses the
            // same window.
            Objects.requireNonNull(dialog.getWindow()).setLayout(width, height);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getContext().getResources().getColor(R.color.black_transparent)));
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.episode_details_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // Everything below needs the arguments and a context. Without them the views stay as
        // inflated and no listeners are attached.
        if (getArguments() == null) {
            return;
        }

        if (getContext() == null) {
            return;
        }

        // Read once here. Both the rating load and the star handlers depend on whether it is null.
        userId = SharedPrefHelper.getStringData(getContext(), SharedPrefHelper.user_doc_id);

        ImageView image = v.findViewById(R.id.episode_image);
        TextView ratingText = v.findViewById(R.id.rating_layout_text);
        TextView episodeName = v.findViewById(R.id.episode_name);
        TextView episodeName2 = v.findViewById(R.id.episode_name2);
        RelativeLayout watch = v.findViewById(R.id.episode_details_dialog_watch);
        watchMark = v.findViewById(R.id.episode_watch_mark);
        ImageView comment = v.findViewById(R.id.episode_comments);
        ImageView home = v.findViewById(R.id.episode_home);
        ratingLayoutStars = v.findViewById(R.id.rating_layout_stars);
        ratingLayoutText = v.findViewById(R.id.rating_layout_text);
        progressBar = v.findViewById(R.id.progress_bar);
        TextView filler = v.findViewById(R.id.filler_textView);
        TextView episode_note = v.findViewById(R.id.episode_note);
        RelativeLayout parentLayout = v.findViewById(R.id.episode_details_parent_layout);
        CardView cardView = v.findViewById(R.id.card_view);
        // A tap anywhere on the full-screen parent closes the dialog. The card's empty click
        // handler below consumes taps on the card so they do not reach the parent.
        parentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //do nothing (prevent closing the dialog when clicking on the CardView)
            }
        });

        star1 = v.findViewById(R.id.star1);
        star2 = v.findViewById(R.id.star2);
        star3 = v.findViewById(R.id.star3);
        star4 = v.findViewById(R.id.star4);
        star5 = v.findViewById(R.id.star5);

        TextView star1Text = v.findViewById(R.id.star1_name);
        TextView star2Text = v.findViewById(R.id.star2_name);
        TextView star3Text = v.findViewById(R.id.star3_name);
        TextView star4Text = v.findViewById(R.id.star4_name);
        TextView star5Text = v.findViewById(R.id.star5_name);

        star1Percent = v.findViewById(R.id.star1_percent_text);
        star2Percent = v.findViewById(R.id.star2_percent_text);
        star3Percent = v.findViewById(R.id.star3_percent_text);
        star4Percent = v.findViewById(R.id.star4_percent_text);
        star5Percent = v.findViewById(R.id.star5_percent_text);

        //Init data
        animeId = getArguments().getString("anime_id");
        type = getArguments().getString("type");
        episodeId = getArguments().getString("episode_id");
        note = getArguments().getString("note");
        String imaUri = getArguments().getString("episode_thumb");
        String name = getArguments().getString("episode_name");
        String name2;
        // The second name is shown only when it is present and differs from the first. If the two
        // are equal, the view is hidden but still gets the text.
        if (getArguments().getString("episode_name2") != null) {
            if (getArguments().getString("episode_name2").equals(name)) {
                episodeName2.setVisibility(View.GONE);
            }
            name2 = getArguments().getString("episode_name2");
            episodeName2.setText(name2);
        } else {
            episodeName2.setVisibility(View.GONE);
        }
        // Defaults to false when the key is absent, as with the plain show overload, and the badge
        // is only ever made visible here, never hidden.
        boolean isFiller = getArguments().getBoolean("filler", false);
        if (isFiller)
            filler.setVisibility(View.VISIBLE);

        episodeName.setText(name);
        try {
            // A null note hides its view entirely instead of showing empty text.
            if (note != null)
                episode_note.setText(note);
            else
                episode_note.setVisibility(View.GONE);
        } catch (Exception e) {
        }

        // Must be set before loadEpisodeRate, updateRate or removeRate run, because each of them
        // builds its Firestore path from this string.
        episodeDocRef = "anime_list/" + animeId + "/episodes/" + episodeId;

        // Fallback for the thumbnail. Glide below loads the first URI with this listener attached,
        // and if that load fails, the second URI from the arguments is loaded into the same view.
        // Both listener methods return false, so Glide still applies its normal handling to the
        // target.
        RequestListener<Drawable> requestListener = new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                // The fallback request is posted to a handler and not started directly inside
                // Glide's failure callback. It runs only when the episode_thumb2 argument exists,
                // so the first and third show overloads fail without a retry.
                Handler uiHandler = new Handler();
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getArguments().getString("episode_thumb2") != null) {
                            Glide
                                    .with(EpisodeDetailsDialog.this)
                                    .setDefaultRequestOptions(
                                            new RequestOptions()
                                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                                    .centerCrop())
                                    .load(getArguments().getString("episode_thumb2"))
                                    .into(image);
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


        //Init image
        Glide
                .with(this)
                .setDefaultRequestOptions(
                        new RequestOptions()
                                .placeholder(R.drawable.color_transparent_background)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .centerCrop())
                .load(imaUri)
                .listener(requestListener)
                .into(image);

        // Picks one of two prompt texts above the stars: one when the type equals the literal on
        // the left, the other for every other type.
        if (type.equals("فيلم")) {
            ratingText.setText("ما رأيك في الفيلم؟");
        } else
            ratingText.setText("ما رأيك في الحلقة؟");

        // The Firestore lookup runs only when asked for. Otherwise the passed flag sets the state,
        // and a false flag leaves the mark with its layout icon.
        loadWatched = getArguments().getBoolean("load_watched", false);
        if (loadWatched) {
            loadEpisodesWatched(animeId);
        } else {
            watchStatus = getArguments().getBoolean("watched", false);
            if (watchStatus)
                watchMark.setImageResource(R.drawable.circle_check_mark_green);
        }

        // Signed-in users wait for two Firestore reads before the stars appear. Without a user id
        // the layout is shown at once with all counts 0.
        if (userId != null)
            loadEpisodeRate();
        else
            showRatingLayout();

        // Comment and anime page taps are only forwarded. Nothing happens when no listener is set.
        comment.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (listener != null) {
                    listener.onCommentsClicked();
                }
            }
        });

        home.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (listener != null) {
                    listener.onAnimePageClicked();
                }
            }
        });

        // All five star handlers follow the same pattern for star N. If N is already selected,
        // stars 1 to N are emptied, the percentages are hidden and the user's rate document is
        // deleted. Otherwise stars 1 to N are filled, N's label and percentage are highlighted,
        // the percentages are shown and N is saved. Stars above N are then emptied and the other
        // labels, percentages and flags are reset. Example: tapping star 3 fills stars 1 to 3,
        // empties stars 4 and 5, and calls updateRate(3).
        star1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (getContext() == null) {
                    return;
                }
                // Rating needs a user id because the rate document is keyed by it. The toast asks
                // the user to sign in.
                if (userId == null) {
                    Toast.makeText(getContext(), "يجب تسجيل الدخول لتقييم الحلقة", Toast.LENGTH_SHORT).show();
                    return;
                }
                // A second tap on the selected star withdraws the rating rather than keeping it.
                if (star1Clicked) {
                    star1.setImageResource(R.drawable.rate_episode_star_empty);
                    star1Text.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));
                    star1Clicked = false;
                    hideRates(star1Percent, star2Percent, star3Percent, star4Percent, star5Percent);
                    removeRate();

                } else {
                    star1.setImageResource(R.drawable.rate_episode_star_filled);
                    star1Text.setTextColor(getResources().getColor(R.color.textColor));
                    star1Percent.setTextColor(getResources().getColor(R.color.textColor));
                    star1Clicked = true;
                    showRates(star1Percent, star2Percent, star3Percent, star4Percent, star5Percent);
                    updateRate(1);
                }

                // Runs in both branches, so stars above this one always end up empty and every
                // other flag ends up false.
                star2.setImageResource(R.drawable.rate_episode_star_empty);
                star3.setImageResource(R.drawable.rate_episode_star_empty);
                star4.setImageResource(R.drawable.rate_episode_star_empty);
                star5.setImageResource(R.drawable.rate_episode_star_empty);

                star2Text.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));
                star3Text.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));
                star4Text.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));
                star5Text.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));

                star2Percent.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));
                star3Percent.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));
                star4Percent.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));
                star5Percent.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));

                star2Clicked = false;
                star3Clicked = false;
                star4Clicked = false;
                star5Clicked = false;
            }
        });

        // Same toggle as star 1 for a two-star rating. Selecting fills stars 1 and 2 and saves 2;
        // deselecting empties both and deletes the rating.
        star2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (getContext() == null) {
                    return;
                }
                if (userId == null) {
                    Toast.makeText(getContext(), "يجب تسجيل الدخول لتقييم الحلقة", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (star2Clicked) {
                    star1.setImageResource(R.drawable.rate_episode_star_empty);
                    star2.setImageResource(R.drawable.rate_episode_star_empty);
                    star2Text.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));
                    star2Clicked = false;
                    hideRates(star1Percent, star2Percent, star3Percent, star4Percent, star5Percent);
                    removeRate();

                } else {
                    star1.setImageResource(R.drawable.rate_episode_star_filled);
                    star2.setImageResource(R.drawable.rate_episode_star_filled);
                    star2Text.setTextColor(getResources().getColor(R.color.textColor));
                    star2Percent.setTextColor(getResources().getColor(R.color.textColor));
                    star2Clicked = true;
                    showRates(star1Percent, star2Percent, star3Percent, star4Percent, star5Percent);
                    updateRate(2);
                }

                star3.setImageResource(R.drawable.rate_episode_star_empty);
                star4.setImageResource(R.drawable.rate_episode_star_empty);
                star5.setImageResource(R.drawable.rate_episode_star_empty);

                star1Text.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));
                star3Text.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));
                star4Text.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));
                star5Text.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));

                star1Percent.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));
                star3Percent.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));
                star4Percent.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));
                star5Percent.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));

                star1Clicked = false;
                star3Clicked = false;
                star4Clicked = false;
                star5Clicked = false;
            }
        });

        // Three-star version: fills or empties stars 1 to 3, and stars 4 and 5 are always emptied
        // afterwards.
        star3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (getContext() == null) {
                    return;
                }
                if (userId == null) {
                    Toast.makeText(getContext(), "يجب تسجيل الدخول لتقييم الحلقة", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (star3Clicked) {
                    star1.setImageResource(R.drawable.rate_episode_star_empty);
                    star2.setImageResource(R.drawable.rate_episode_star_empty);
                    star3.setImageResource(R.drawable.rate_episode_star_empty);
                    star3Text.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));
                    star3Clicked = false;
                    hideRates(star1Percent, star2Percent, star3Percent, star4Percent, star5Percent);
                    removeRate();

                } else {
                    star1.setImageResource(R.drawable.rate_episode_star_filled);
                    star2.setImageResource(R.drawable.rate_episode_star_filled);
                    star3.setImageResource(R.drawable.rate_episode_star_filled);
                    star3Text.setTextColor(getResources().getColor(R.color.textColor));
                    star3Percent.setTextColor(getResources().getColor(R.color.textColor));
                    star3Clicked = true;
                    showRates(star1Percent, star2Percent, star3Percent, star4Percent, star5Percent);
                    updateRate(3);
                }

                star4.setImageResource(R.drawable.rate_episode_star_empty);
                star5.setImageResource(R.drawable.rate_episode_star_empty);

                star1Text.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));
                star2Text.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));
                star4Text.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));
                star5Text.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));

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

        // Four-star version: fills or empties stars 1 to 4, and star 5 is always emptied
        // afterwards.
        star4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (getContext() == null) {
                    return;
                }
                if (userId == null) {
                    Toast.makeText(getContext(), "يجب تسجيل الدخول لتقييم الحلقة", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (star4Clicked) {
                    star1.setImageResource(R.drawable.rate_episode_star_empty);
                    star2.setImageResource(R.drawable.rate_episode_star_empty);
                    star3.setImageResource(R.drawable.rate_episode_star_empty);
                    star4.setImageResource(R.drawable.rate_episode_star_empty);
                    star4Text.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));
                    star4Clicked = false;
                    hideRates(star1Percent, star2Percent, star3Percent, star4Percent, star5Percent);
                    removeRate();

                } else {
                    star1.setImageResource(R.drawable.rate_episode_star_filled);
                    star2.setImageResource(R.drawable.rate_episode_star_filled);
                    star3.setImageResource(R.drawable.rate_episode_star_filled);
                    star4.setImageResource(R.drawable.rate_episode_star_filled);
                    star4Text.setTextColor(getResources().getColor(R.color.textColor));
                    star4Percent.setTextColor(getResources().getColor(R.color.textColor));
                    star4Clicked = true;
                    showRates(star1Percent, star2Percent, star3Percent, star4Percent, star5Percent);
                    updateRate(4);
                }

                star5.setImageResource(R.drawable.rate_episode_star_empty);

                star1Text.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));
                star2Text.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));
                star3Text.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));
                star5Text.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));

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

        // Five-star version: every star is filled or emptied, so only the labels, percentages and
        // flags of stars 1 to 4 are reset afterwards.
        star5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (getContext() == null) {
                    return;
                }
                if (userId == null) {
                    Toast.makeText(getContext(), "يجب تسجيل الدخول لتقييم الحلقة", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (star5Clicked) {
                    star1.setImageResource(R.drawable.rate_episode_star_empty);
                    star2.setImageResource(R.drawable.rate_episode_star_empty);
                    star3.setImageResource(R.drawable.rate_episode_star_empty);
                    star4.setImageResource(R.drawable.rate_episode_star_empty);
                    star5.setImageResource(R.drawable.rate_episode_star_empty);
                    star5Text.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));
                    star5Clicked = false;
                    hideRates(star1Percent, star2Percent, star3Percent, star4Percent, star5Percent);
                    removeRate();

                } else {
                    star1.setImageResource(R.drawable.rate_episode_star_filled);
                    star2.setImageResource(R.drawable.rate_episode_star_filled);
                    star3.setImageResource(R.drawable.rate_episode_star_filled);
                    star4.setImageResource(R.drawable.rate_episode_star_filled);
                    star5.setImageResource(R.drawable.rate_episode_star_filled);
                    star5Text.setTextColor(getResources().getColor(R.color.textColor));
                    star5Percent.setTextColor(getResources().getColor(R.color.textColor));
                    star5Clicked = true;
                    showRates(star1Percent, star2Percent, star3Percent, star4Percent, star5Percent);
                    updateRate(5);
                }

                star1Text.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));
                star2Text.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));
                star3Text.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));
                star4Text.setTextColor(getResources().getColor(R.color.rate_episode_star_text_color));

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

        // The watch action itself is left to the listener. The mark turns green here only when the
        // user is signed in and the preference to save watched episodes is on, and this code
        // writes nothing to Firestore. With no listener set, a tap does nothing.
        watch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (getContext() == null) {
                    return;
                }
                if (listener != null) {
                    listener.onWatchClicked();
                    if (SharedPrefHelper.getBooleanData(getContext(), SharedPrefHelper.logged_in)
                            && SharedPrefHelper.getBooleanData(getContext(), SharedPrefHelper.SAVE_WATCHED_EPISODES)) {
                        watchStatus = true;
                        watchMark.setImageResource(R.drawable.circle_check_mark_green);
                    }
                }
            }
        });


        // Toggles the watched state and reports the new value to the listener. Signed-out users
        // get a toast and no change.
        watchMark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (getContext() == null) {
                    return;
                }
                if (!SharedPrefHelper.getBooleanData(getContext(), SharedPrefHelper.logged_in)) {
                    Toast.makeText(getContext(), "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The state and icon change only when a listener exists, so without one the mark
                // cannot be toggled.
                if (listener != null) {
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

    /**
     * Reads the vote totals, then the user's own rating. checkUserRating() runs even if the read
     * fails or the document is missing; the counts then stay 0.
     */
    private void loadEpisodeRate() {
        FirebaseFirestore
                .getInstance()
                .document(episodeDocRef)
                .get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        // Any failure, missing document or null model leaves the counts at 0, and
                        // the user's rating check still follows.
                        if (task.isSuccessful()) {
                            if (task.getResult().exists()) {
                                EpisodeModel episodeModel = task.getResult().toObject(EpisodeModel.class);
                                if (episodeModel != null) {
                                    star1Count = episodeModel.getRate().getStar1();
                                    star2Count = episodeModel.getRate().getStar2();
                                    star3Count = episodeModel.getRate().getStar3();
                                    star4Count = episodeModel.getRate().getStar4();
                                    star5Count = episodeModel.getRate().getStar5();
                                }
                            }
                        }
                        // Chained here so that showRatingLayout, which checkUserRating always
                        // reaches, runs after the counts are set.
                        checkUserRating();
                    }
                });
    }

    /**
     * Reads rates/{userId} under the episode. If a saved rating exists, the matching star is
     * clicked in code so that it uses the same UI path as a tap. Every branch ends in
     * showRatingLayout, so the progress bar is always hidden once this read completes.
     */
    private void checkUserRating() {
        FirebaseFirestore
                .getInstance()
                .document(episodeDocRef)
                .collection("rates")
                .document(userId)
                .get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {

                        if (task.isSuccessful()) {
                            if (task.getResult().exists()) {
                                // getLong returns a Long that is unboxed and narrowed to int.
                                // Math.toIntExact throws instead of wrapping if the value does not
                                // fit in an int.
                                int rate = Math.toIntExact(task.getResult().getLong("rate"));
                                // Restore the saved rating without writing it back
                                performClick = true;
                                // Only 1 to 5 select a star. Any other stored value leaves all
                                // stars empty, and the layout is still shown.
                                if (rate == 1) {
                                    star1.performClick();
                                } else if (rate == 2) {
                                    star2.performClick();
                                } else if (rate == 3) {
                                    star3.performClick();
                                } else if (rate == 4) {
                                    star4.performClick();
                                } else if (rate == 5) {
                                    star5.performClick();
                                }
                                // performClick on a view runs its click listener synchronously, so
                                // the replayed click has already finished before the flag is
                                // cleared on the next line.
                                showRatingLayout();
                                performClick = false;
                            } else {
                                showRatingLayout();
                            }
                        } else {
                            showRatingLayout();
                        }
                    }
                });
    }

    /**
     * Reveals the rating area and writes an integer percentage of the vote totals under each star.
     */
    private void showRatingLayout() {
        progressBar.setVisibility(View.GONE);
        ratingLayoutStars.setVisibility(View.VISIBLE);
        ratingLayoutText.setVisibility(View.VISIBLE);

        // Example: counts 1, 0, 2, 0, 1 give a total of 4, so the labels read 25%, 0%, 50%, 0% and
        // 25%. The cast to int truncates, so 1 of 3 votes shows 33%. With a total of 0, each float
        // division gives NaN, and casting NaN to int gives 0, so every label reads 0%.
        int allRates = star1Count + star2Count + star3Count + star4Count + star5Count;
        float fStar1Percent = (float) star1Count / allRates * 100;
        star1Percent.setText(((int) fStar1Percent) + "%");
        float fStar2Percent = (float) star2Count / allRates * 100;
        star2Percent.setText(((int) fStar2Percent) + "%");
        float fStar3Percent = (float) star3Count / allRates * 100;
        star3Percent.setText(((int) fStar3Percent) + "%");
        float fStar4Percent = (float) star4Count / allRates * 100;
        star4Percent.setText(((int) fStar4Percent) + "%");
        float fStar5Percent = (float) star5Count / allRates * 100;
        star5Percent.setText(((int) fStar5Percent) + "%");
    }

    /**
     * Saves the user's rating as a rate document holding the star count and a server-side
     * timestamp. set replaces any earlier rating by the same user, so each user has at most one
     * rating per episode.
     */
    private void updateRate(int rate) {
        // Skipped while a saved rating is being replayed, so restoring the dialog does not rewrite
        // it.
        if (performClick)
            return;
        Map<String, Object> map = new HashMap<>();
        map.put("rate", rate);
        map.put("date", FieldValue.serverTimestamp());

        if (userId != null)
            FirebaseFirestore
                    .getInstance()
                    .document(episodeDocRef)
                    .collection("rates")
                    .document(userId)
                    .set(map);
    }

    /**
     * Deletes the user's rate document for this episode. Unlike updateRate, it does not check
     * performClick.
     */
    private void removeRate() {
        if (userId != null)
            FirebaseFirestore
                    .getInstance()
                    .document(episodeDocRef)
                    .collection("rates")
                    .document(userId)
                    .delete();
    }

    /**
     * The parameters shadow the star ImageView fields; these are the five percentage labels.
     */
    private void showRates(TextView star1, TextView star2, TextView star3, TextView star4, TextView star5) {
        star1.setVisibility(View.VISIBLE);
        star2.setVisibility(View.VISIBLE);
        star3.setVisibility(View.VISIBLE);
        star4.setVisibility(View.VISIBLE);
        star5.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE rather than GONE, so the labels keep their space and the layout does not shift
     * when a rating is withdrawn.
     */
    private void hideRates(TextView star1, TextView star2, TextView star3, TextView star4, TextView star5) {
        star1.setVisibility(View.INVISIBLE);
        star2.setVisibility(View.INVISIBLE);
        star3.setVisibility(View.INVISIBLE);
        star4.setVisibility(View.INVISIBLE);
        star5.setVisibility(View.INVISIBLE);
    }

    /**
     * Looks up the user's watched-episode list for this anime in
     * users/{userId}/episodes_watched/{animeId} and turns the mark green if this episode's id is
     * in it. It can only set the watched state, never clear it, and an empty or null user id skips
     * the read.
     */
    private void loadEpisodesWatched(String animeId) {
        if (userId != null && !userId.equals("")) {
            String docRef = "users/" + userId + "/episodes_watched/" + animeId;
            FirebaseFirestore
                    .getInstance()
                    .document(docRef)
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {

                            // exists() is called before the null check on the result, so the null
                            // test only runs after the result has already been used.
                            if (task.isSuccessful() && task.getResult().exists() && task.getResult() != null) {
                                // Unchecked cast: the field is assumed to hold a list of episode
                                // id strings. A missing field gives null and the loop is skipped.
                                List<String> episodes = (List<String>) task.getResult().get("episodes_watched");
                                if (episodes != null) {
                                    // Stops at the first match. The try around equals means a null
                                    // entry in the list is passed over instead of ending the
                                    // callback.
                                    for (String episode : episodes) {
                                        try {
                                            if (episode.equals(episodeId)) {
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
    }

    /**
     * Assigns the shared static listener, so the last call from any instance wins for all dialogs.
     */
    public void setOnClickListener(EpisodeDetailsDialogOnClickListener mListener) {
        listener = mListener;
    }

    /**
     * Lets an activity that implements the callback interface register itself without holding a
     * dialog instance.
     */
    public static void updateListener(Activity activity) {
        try {
            listener = (EpisodeDetailsDialogOnClickListener) activity;

        } catch (ClassCastException e) {
            // Rethrows the cast failure with a message naming the activity.
            throw new ClassCastException(activity.toString()
                    + " must implement onClickListener");
        }
    }
}
