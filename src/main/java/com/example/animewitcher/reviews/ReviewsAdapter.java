/*
 * Binds a scrolling list of full reviews, each with avatar, name, relative time, collapsible text,
 * like and reply counters, a menu icon and an optional anime tag. onCreateViewHolder inflates the
 * row, the view holder caches its views and registers a long-press callback, and onBindViewHolder
 * fills each row from items and routes taps to the onItemClickListener set by the host. Review
 * text goes through checkTextToEllipsize, which waits for layout and, when the text runs past four
 * lines, cuts it with ellipsizeText and lets the text view toggle between cut and full forms,
 * using its tag as the state.
 */
package com.example.animewitcher.reviews;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.example.animewitcher.R;
import com.example.animewitcher.reviews.models.ReviewModel;
import com.example.animewitcher.utils.SharedPrefHelper;
import com.example.animewitcher.utils.StaticMethods;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReviewsAdapter extends RecyclerView.Adapter<ReviewsAdapter.ReviewViewHolder> {

    public List<ReviewModel> items;
    private onItemClickListener listener;

    private final Context context;

    /**
     * Every callback except onFilterClicked receives the adapter position of the tapped row; the
     * host maps it back to items.
     */
    public interface onItemClickListener {
        void onLikeClicked(int position);

        void onListMenuClicked(int position);

        void onLongListMenuClicked(int position);

        void onProfileClicked(int position);

        void onRepliesClicked(int position);

        void onAnimeTagClicked(int position);

        void onFilterClicked();
    }

    public void setOnItemClickListener(onItemClickListener listener) {
        this.listener = listener;
    }

    public ReviewsAdapter(Context context, List<ReviewModel> items) {
        this.items = items;
        this.context = context;
    }

    /**
     * Resets the text view for the new bind before measuring it, since a recycled row can carry an
     * expanded line limit and the click handler of an earlier review.
     */
    private void checkTextToEllipsize(TextView comment, String mainText) {
        // text is clamped to max 4 lines
        comment.setMaxLines(4);
        // Clearing the handler means text that fits in four lines is not clickable; a handler is
        // added back below only when the text overflows.
        comment.setOnClickListener(null);
        comment.setText(mainText);

        // Get the text from the current layout
        // makes a post-runnable to get the lines after elements prepared any text
        comment.post(new Runnable() {
            @Override
            public void run() {
                if (comment.getLineCount() > 4) {
                    ellipsizeText(comment, mainText);
                    comment.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The tag holds the toggle state: "more" means the shortened text is
                            // showing, so a tap lifts the line limit and shows the full text and
                            // sets "less"; any other tag means it is expanded, so a tap cuts it
                            // again.
                            if ("more".equals(comment.getTag())) {
                                comment.setMaxLines(Integer.MAX_VALUE);
                                comment.setText(mainText);
                                comment.setTag("less");
                            } else {
                                ellipsizeText(comment, mainText);
                            }
                        }
                    });
                }
            }
        });
    }

    private void ellipsizeText(TextView comment, String mainText) {
        try {
            String string = "";
            int currentTextIndex = 0;
            // gets 4 lines one by one and concatenates the result
            for (int i = 0; i < 4; i++) {
                int nextTextIndex = comment.getLayout().getLineEnd(i);
                string += (mainText.substring(currentTextIndex, nextTextIndex));
                currentTextIndex = nextTextIndex;
            }
            // removes the last 8 characters from the text and adds "..."
            String text = string.substring(0, string.length() - ("...".length() + 5)) + "...";
            comment.setText(text);
            comment.setTag("more");
        } catch (StringIndexOutOfBoundsException e) {
            comment.setText(mainText);
        }
    }

    @Override
    public int getItemCount() {return items.size();}

    @Override
    public void onBindViewHolder(ReviewViewHolder holder, int pos) {
        // Every bind step runs inside one try, so an exception part way is logged and the
        // remaining views keep whatever the recycled row last showed.
        try {
            Map<String, Object> userMap = new HashMap<>();
            userMap.putAll(items.get(pos).getUser());
            Glide.with(context).setDefaultRequestOptions(new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.profile_icon).fitCenter())
                    .load((String) userMap.get("pic"))
                    .into(holder.profileImage);
            holder.userName.setText((String) userMap.get("name"));
            checkTextToEllipsize(holder.reviewText, items.get(pos).getReview_text());
            long millis = items.get(pos).getDate().toDate().getTime();
            holder.timeAgo.setText(StaticMethods.getTimeAgo(millis));

            // A non-null like model on the review selects the accent heart, otherwise the default
            // heart.
            if (items.get(pos).getLikeModel() != null) {
                holder.likeImage.setImageResource(R.drawable.heart_icon_color_accent);
            } else {
                holder.likeImage.setImageResource(R.drawable.heart_icon_default);
            }

            // The signed-in user's doc id comes from shared preferences; a review whose user_id
            // matches it gets the dots icon and any other review the flag icon, while both icons
            // fire the same onListMenuClicked callback.
            String id = SharedPrefHelper.getStringData(holder.commentLayout.getContext(), SharedPrefHelper.user_doc_id);
            if (items.get(pos).getUser_id().equals(id)) {
                holder.listIcon.setImageResource(R.drawable.dots_icon);
            } else {
                holder.listIcon.setImageResource(R.drawable.flag_icon);
            }

            if (items.get(pos).isShowAnimeTag()) {
                holder.animeTagText.setVisibility(View.VISIBLE);
                // When shown, the tag text is the anime id stored on the review itself.
                holder.animeTagText.setText(items.get(pos).getAnime_id());
            } else {
                holder.animeTagText.setVisibility(View.GONE);
            }

            holder.likesCounter.setText(String.valueOf(items.get(pos).getLikes()));
            holder.repliesCounter.setText(String.valueOf(items.get(pos).getReplies()));

            // Handlers are set again on each bind and resolve the position at tap time through
            // getAdapterPosition, so moves after binding are reported with the current position.
            holder.likeLayout.setOnClickListener(v -> listener.onLikeClicked(holder.getAdapterPosition()));
            holder.commentLayout.setOnClickListener(v -> listener.onRepliesClicked(holder.getAdapterPosition()));
            holder.listIcon.setOnClickListener(v -> listener.onListMenuClicked(holder.getAdapterPosition()));
            holder.profileImage.setOnClickListener(v -> listener.onProfileClicked(holder.getAdapterPosition()));
            holder.userName.setOnClickListener(v -> listener.onProfileClicked(holder.getAdapterPosition()));
            holder.animeTagText.setOnClickListener(v -> listener.onAnimeTagClicked(holder.getAdapterPosition()));
        } catch (Exception e) {
            Log.e("reviews adapter error", e.getMessage());
        }
    }

    @Override
    public ReviewsAdapter.ReviewViewHolder onCreateViewHolder(ViewGroup parent,
                                                                    int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.review_item_view_holder, parent, false);
        return new ReviewViewHolder(view);
    }

    class ReviewViewHolder extends RecyclerView.ViewHolder {
        ImageView profileImage;
        TextView userName;
        TextView timeAgo;
        TextView reviewText;

        LinearLayout likeLayout;
        LinearLayout commentLayout;

        ImageView likeImage;
        TextView likesCounter;
        TextView repliesCounter;
        ImageView listIcon;

        TextView animeTagText;

        public ReviewViewHolder(View itemView) {
            super(itemView);

            profileImage = itemView.findViewById(R.id.review_profile_image);
            userName = itemView.findViewById(R.id.review_item_user_name);
            timeAgo = itemView.findViewById(R.id.review_item_time_ago);
            reviewText = itemView.findViewById(R.id.review_item_review_text);
            likeLayout = itemView.findViewById(R.id.like_layout);
            commentLayout = itemView.findViewById(R.id.comment_layout);
            likeImage = itemView.findViewById(R.id.review_like_image);
            likesCounter = itemView.findViewById(R.id.likes_counter);
            repliesCounter = itemView.findViewById(R.id.replies_counter);
            listIcon = itemView.findViewById(R.id.review_bottom_sheet_icon);

            animeTagText = itemView.findViewById(R.id.review_item_anime_tag);

            // Registered once per holder, unlike the bind-time handlers; it checks for a null
            // listener and returns false, so the long press is not consumed.
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (listener != null)
                        listener.onLongListMenuClicked(getAdapterPosition());
                    return false;
                }
            });
        }
    }
}
