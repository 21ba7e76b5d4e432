/*
 * Binds a list of ReplyModel entries to rows inflated from review_comment_item_view_holder. Each
 * row shows the poster's picture and name, the comment text, a relative time, a like icon and a
 * like count. The caller owns both the list and the single onItemClickListener. Every click or
 * long click on a row is passed to that listener as the row's current adapter position, and the
 * caller looks the item up and acts on it. The listener can be set at any time, because the
 * handlers read the field only when they fire.
 */
package com.example.animewitcher.reviews.replies;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.abdulhakeem.seemoretextview.SeeMoreTextView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.example.animewitcher.R;
import com.example.animewitcher.utils.StaticMethods;

import java.util.List;

public class RepliesAdapter extends RecyclerView.Adapter<RepliesAdapter.ReviewCommentViewHolder> {

    /**
     * Used only for the Glide request in onBindViewHolder; the inflater takes its context from the
     * parent instead.
     */
    private final Context context;

    /**
     * Held by reference, not copied, so changes the caller makes to this list show up at once in
     * getItemCount and binding, and they need a matching notify call on the adapter.
     */
    public List<ReplyModel> items;

    public RepliesAdapter(Context context, List<ReplyModel> items) {
        this.items = items;
        this.context = context;
    }

    @NonNull
    @Override
    public ReviewCommentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself; passing
        // the parent still lets the root's layout params be resolved.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.review_comment_item_view_holder, parent, false);
        return new ReviewCommentViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ReviewCommentViewHolder holder, int position) {
        try {
            // These defaults are set on the Glide request manager for this context: the profile
            // icon shows until the picture loads, and both the source and the resized images are
            // kept in the disk cache.
            Glide
                    .with(context)
                    .setDefaultRequestOptions(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
                            .placeholder(R.drawable.profile_icon)
                            .fitCenter())
                    .load(items.get(position).getUserModel().getPic_uri())
                    .into(holder.profileImage);

            holder.userName.setText(items.get(position).getUserModel().getUser_name());
            holder.comment.setSeeMoreText("اظهار المزيد", "اخفاء المزيد");
            holder.comment.setSeeMoreTextColor(R.color.grey2);
            holder.comment.setContent(items.get(position).getComment());
            // The reply's Firestore timestamp is turned into epoch milliseconds, the form
            // getTimeAgo takes.
            long millisecond = items.get(position).getDate().toDate().getTime();
            holder.timeAgo.setText(StaticMethods.getTimeAgo(millisecond));

            // Both branches set an icon because a recycled holder keeps whatever image the
            // previous row left; a reply whose like model is non-null gets the accent heart.
            if (items.get(position).getLikeModel() != null)
                holder.likeImage.setImageResource(R.drawable.heart_icon_color_accent);
            else
                holder.likeImage.setImageResource(R.drawable.heart_icon_default);

            holder.likesCounter.setText(
                    String.valueOf(items.get(position).getLikes()));

            // Handlers read the holder's position when they fire rather than capturing position,
            // which goes stale if rows are inserted or removed above this one without a rebind.
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (listener != null) {
                        listener.onLongItemClicked(holder.getAbsoluteAdapterPosition());
                    }
                    // Returning false leaves the long click unconsumed, so the view's default
                    // long-click handling still runs.
                    return false;
                }
            });

            // This uses the same callback as the row, so a long press on the comment text reports
            // the same position.
            holder.comment.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (listener != null) {
                        listener.onLongItemClicked(holder.getAbsoluteAdapterPosition());
                    }
                    return false;
                }
            });

            holder.likeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onLikeClicked(holder.getAbsoluteAdapterPosition());
                    }
                }
            });

            holder.reply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onReplyClicked(holder.getAbsoluteAdapterPosition());
                    }
                }
            });

            // The picture and the name both lead to onProfileClicked with the same position.
            holder.profileImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onProfileClicked(holder.getAbsoluteAdapterPosition());
                    }
                }
            });

            holder.userName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onProfileClicked(holder.getAbsoluteAdapterPosition());
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * An empty list shows no rows; a null list passed to the constructor throws here.
     */
    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Each callback gets an adapter position, not a model; the caller indexes its own list with
     * it.
     */
    public interface onItemClickListener {
        void onLongItemClicked(int position);

        void onLikeClicked(int position);

        void onReplyClicked(int position);

        void onProfileClicked(int position);
    }

    /**
     * Null until setOnItemClickListener is called; clicks before that are dropped by the null
     * checks in each handler.
     */
    private onItemClickListener listener;

    public void setOnItemClickListener(onItemClickListener mListener) {
        listener = mListener;
    }

    /**
     * Looks up each child view once per holder, so binding does not repeat findViewById on every
     * scroll.
     */
    class ReviewCommentViewHolder extends RecyclerView.ViewHolder {

        ImageView profileImage;
        TextView userName;
        SeeMoreTextView comment;
        TextView timeAgo;
        ImageView likeImage, reply;
        TextView likesCounter;
        LinearLayout likeLayout;

        public ReviewCommentViewHolder(View itemView) {
            super(itemView);
            this.profileImage = itemView.findViewById(R.id.review_comment_profile_image);
            this.userName = itemView.findViewById(R.id.review_comment_item_user_name);
            this.comment = itemView.findViewById(R.id.review_comment_item_comment);
            this.timeAgo = itemView.findViewById(R.id.review_comment_item_time_ago);
            this.likeImage = itemView.findViewById(R.id.review_comment_like_image);
            this.likesCounter = itemView.findViewById(R.id.review_comment_likes_counter);
            this.reply = itemView.findViewById(R.id.review_comment_comment_reply);
            this.likeLayout = itemView.findViewById(R.id.like_layout);
        }
    }
}
