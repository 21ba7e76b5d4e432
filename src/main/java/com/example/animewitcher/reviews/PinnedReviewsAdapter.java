/*
 * Shows a list of pinned reviews in a RecyclerView: onCreateViewHolder inflates the pinned-review
 * row, ReviewViewHolder looks up its four views once, and onBindViewHolder fills them from the
 * ReviewModel at that position. The adapter reads the caller's list directly, so after changing it
 * the caller has to notify the adapter. Taps on the avatar or the name report onUserClicked, and
 * taps on the review text report onReviewClick, to the listener set beforehand.
 */
package com.example.animewitcher.reviews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.example.animewitcher.R;
import com.example.animewitcher.reviews.models.ReviewModel;
import com.example.animewitcher.utils.StaticMethods;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PinnedReviewsAdapter extends RecyclerView.Adapter<PinnedReviewsAdapter.ReviewViewHolder> {

    /**
     * Public and not copied, so the owner may swap or mutate it; getItemCount and binding read its
     * current contents.
     */
    public List<ReviewModel> items;
    private onItemClickListener listener;

    private final Context context;

    /**
     * Callbacks get an adapter position, not a ReviewModel, so the host looks the review up in
     * items itself.
     */
    public interface onItemClickListener {
        void onUserClicked(int position);

        void onReviewClick(int position);
    }

    public void setOnItemClickListener(onItemClickListener listener) {
        this.listener = listener;
    }

    public PinnedReviewsAdapter(Context context, List<ReviewModel> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount() {return items.size();}

    @Override
    public void onBindViewHolder(ReviewViewHolder holder, int i) {
        // The review's user data is copied into a fresh map, and the picture URL and display name
        // are read from its "pic" and "name" keys.
        Map<String, Object> userMap = new HashMap<>();
        userMap.putAll(items.get(i).getUser());
        // Any exception thrown while starting the Glide load is swallowed, so the row still gets
        // its name, text and time.
        try {
            Glide.with(context).setDefaultRequestOptions(new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.profile_icon).fitCenter())
                    .load((String) userMap.get("pic"))
                    .into(holder.profileImage);
        } catch (Exception e) {
        }
        holder.userName.setText((String) userMap.get("name"));
        holder.reviewText.setText(items.get(i).getReview_text());
        // The review date is turned into epoch milliseconds and passed to getTimeAgo for the
        // relative time label.
        long millis = items.get(i).getDate().toDate().getTime();
        holder.timeAgo.setText(StaticMethods.getTimeAgo(millis));

        // Listeners are attached again on each bind and read getAdapterPosition when tapped, so a
        // row that has moved since binding reports its current position rather than the bind-time
        // index i.
        holder.profileImage.setOnClickListener(v -> listener.onUserClicked(holder.getAdapterPosition()));
        holder.userName.setOnClickListener(v -> listener.onUserClicked(holder.getAdapterPosition()));
        holder.reviewText.setOnClickListener(v -> listener.onReviewClick(holder.getAdapterPosition()));
    }

    @Override
    public PinnedReviewsAdapter.ReviewViewHolder onCreateViewHolder(ViewGroup parent,
                                                                    int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.review_pinned_view_holder, parent, false);
        return new ReviewViewHolder(view);
    }

    class ReviewViewHolder extends RecyclerView.ViewHolder {
        ImageView profileImage;
        TextView userName;
        TextView timeAgo;
        TextView reviewText;

        public ReviewViewHolder(View itemView) {
            super(itemView);

            profileImage = itemView.findViewById(R.id.pinned_review_item_user_image);
            userName = itemView.findViewById(R.id.pinned_review_item_user_name);
            timeAgo = itemView.findViewById(R.id.pinned_review_item_time_ago);
            reviewText = itemView.findViewById(R.id.pinned_review_item_review_text);
        }
    }
}
