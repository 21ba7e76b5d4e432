/*
 * Supplies RecyclerView rows for a list of ReviewCommentModel items. onCreateViewHolder inflates
 * review_comment_item_view_holder, and the holder looks up its seven child views once so they can
 * be reused without further lookups. getItemCount reports the size of the items list, so that list
 * must be non-null before RecyclerView asks for a count. A click listener can be stored through
 * setOnItemClickListener.
 */
package com.example.animewitcher.reviews.reviews_comments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.abdulhakeem.seemoretextview.SeeMoreTextView;
import com.example.animewitcher.R;

import java.util.List;

public class ReviewCommentsAdapter extends RecyclerView.Adapter<ReviewCommentsAdapter.ReviewCommentViewHolder> {
    private final Context context;
    /**
     * Public and kept by reference, not copied: caller changes to this list change the reported
     * count, but RecyclerView only sees them after a notify call.
     */
    public List<ReviewCommentModel> items;
    private onItemClickListener listener;

    public ReviewCommentsAdapter(Context context, List<ReviewCommentModel> items) {
        this.items = items;
        this.context = context;
    }

    @NonNull
    @Override
    public ReviewCommentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Uses the parent for layout params with attachToRoot false, because RecyclerView adds the
        // row view to its parent itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.review_comment_item_view_holder, parent, false);
        ReviewCommentViewHolder holder = new ReviewCommentViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ReviewCommentViewHolder holder, int position) {

    }


    @Override
    public int getItemCount() {
        // Throws NullPointerException if the list given to the constructor was null.
        return items.size();
    }

    /**
     * Non-static inner class, so each holder keeps a reference to its enclosing adapter.
     */
    class ReviewCommentViewHolder extends RecyclerView.ViewHolder {

        ImageView profileImage;
        TextView userName;
        SeeMoreTextView comment;
        TextView timeAgo;
        ImageView likeImage;
        TextView counter;
        TextView reply;

        /**
         * If an id is absent from the inflated layout, findViewById returns null and that field
         * stays null.
         */
        public ReviewCommentViewHolder(@NonNull View itemView) {
            super(itemView);
            profileImage = itemView.findViewById(R.id.review_comment_profile_image);
            userName = itemView.findViewById(R.id.review_comment_item_user_name);
            comment = itemView.findViewById(R.id.review_comment_item_comment);
            timeAgo = itemView.findViewById(R.id.review_comment_item_time_ago);
            likeImage = itemView.findViewById(R.id.review_comment_like_image);
            counter = itemView.findViewById(R.id.review_comment_likes_counter);
            reply = itemView.findViewById(R.id.review_comment_comment_reply_text);
        }
    }


    /**
     * Replaces any listener stored earlier; passing null clears it.
     */
    public void setOnItemClickListener(onItemClickListener mListener) {
        listener = mListener;
    }

    public interface onItemClickListener {
        void onItemClick(int position);
    }
}
