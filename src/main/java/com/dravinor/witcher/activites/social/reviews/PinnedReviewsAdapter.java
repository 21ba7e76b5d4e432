/*
 * Shows a compact list of reviews in a RecyclerView, each row with the author's picture, name,
 * review text and a relative time. Rows are bound from the caller-supplied items list, which is
 * public so the owner can change it. Taps are passed by position to the listener set through
 * setOnItemClickListener: the picture and name report a user tap, and the text reports a review
 * tap. The click handlers call the listener directly, so it must be set before any row is tapped.
 */
package com.dravinor.witcher.activites.social.reviews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dravinor.witcher.R;
import com.dravinor.witcher.activites.social.reviews.models.ReviewModel;
import com.dravinor.witcher.utils.StaticMethods;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PinnedReviewsAdapter extends RecyclerView.Adapter<PinnedReviewsAdapter.ReviewViewHolder>{

    /**
     * Bound by position; getItemCount reads its size, so it must not be null.
     */
    public List<ReviewModel> items;
    private final Context context;
    private onItemClickListener listener;

    public PinnedReviewsAdapter(Context context, List<ReviewModel> items) {
        this.items = items;
        this.context = context;
    }

    @NonNull
    @Override
    public ReviewViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.review_pinned_view_holder,parent,false);
        return new ReviewViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ReviewViewHolder holder, int position) {
        // Copies the review's user map into a local HashMap; the pic and name entries are cast to
        // String.
        Map<String,Object> userMap = new HashMap<>();
        userMap.putAll(items.get(position).getUser());
        // Any exception thrown while starting the Glide load is caught and ignored, so the name,
        // text and time still bind. The placeholder icon shows until the image arrives.
        try {
            Glide.with(context)
                    .setDefaultRequestOptions(new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.profile_icon).fitCenter())
                    .load((String) userMap.get("pic"))
                    .into(holder.profileImage);
        }catch (Exception e){
        }
        holder.userName.setText((String) userMap.get("name"));
        holder.reviewText.setText(items.get(position).getReview_text());
        // The review date is turned into epoch milliseconds, then into relative text by
        // StaticMethods.getTimeAgo.
        long millisecond = items.get(position).getDate().toDate().getTime();
        holder.timeAgo.setText(StaticMethods.getTimeAgo(millisecond));
        holder.profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read with getAdapterPosition at click time rather than taken
                // from the bound position, so it stays correct after items move.
                listener.onUserClicked(holder.getAdapterPosition());
            }
        });
        holder.userName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onUserClicked(holder.getAdapterPosition());
            }
        });
        holder.reviewText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onReviewClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setOnItemClickListener(onItemClickListener mListener){
        this.listener = mListener;
    }
    public interface onItemClickListener{
        void onUserClicked(int position);
        void onReviewClick(int position);
    }
    /**
     * Caches the four row views, so binding does not repeat findViewById.
     */
    class ReviewViewHolder extends RecyclerView.ViewHolder{
        ImageView profileImage;
        TextView userName, timeAgo, reviewText;

        public ReviewViewHolder(@NonNull View itemView) {
            super(itemView);
            profileImage = itemView.findViewById(R.id.pinned_review_item_user_image);
            userName = itemView.findViewById(R.id.pinned_review_item_user_name);
            timeAgo = itemView.findViewById(R.id.pinned_review_item_time_ago);
            reviewText = itemView.findViewById(R.id.pinned_review_item_review_text);
        }
    }
}
