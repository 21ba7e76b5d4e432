/*
 * Binds a list of comment models to rows in a RecyclerView, showing the author's picture and name,
 * the comment text, a relative time, and like and reply counts. Each bind also sets the like heart
 * and picks the menu icon by comparing the comment's author with the user ID saved in shared
 * preferences. Taps on the like area, reply area, menu icon, picture and name go to one listener,
 * identified by adapter position. The owner must call setOnItemClickListener before rows can be
 * tapped.
 */
package com.example.animewitcher.comments;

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
import com.example.animewitcher.utils.SharedPrefHelper;
import com.example.animewitcher.utils.StaticMethods;

import java.util.List;

public class CommentsAdapter extends RecyclerView.Adapter<CommentsAdapter.CommentViewHolder> {

    /**
     * The adapter reads this list directly on each bind and in getItemCount, so anyone who changes
     * it has to notify the adapter for the rows to update.
     */
    public List<CommentModel> items;
    private final Context context;
    /**
     * Set through setOnItemClickListener; each click handler in onBindViewHolder calls it.
     */
    private onItemClickListener listener;

    public interface onItemClickListener {
        void onLikeClicked(int position);

        void onRepliesClicked(int position);

        void onListMenuClicked(int position);

        void onProfileClicked(int position);
    }


    public CommentsAdapter(Context context, List<CommentModel> items) {
        this.items = items;
        this.context = context;
    }

    @NonNull
    @Override
    public CommentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.episode_comment_view_holder, parent, false);
        return new CommentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CommentViewHolder holder, int position) {

        try {

            // Caches both the source and the transformed images on disk, and shows profile_icon
            // while the picture loads.
            Glide.with(context)
                    .setDefaultRequestOptions(
                    new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
                            .placeholder(R.drawable.profile_icon)
                            .fitCenter()
            ).load(items.get(position).getUserModel().getPic_uri())
                    .into(holder.profileImage);

            holder.userName.setText(items.get(position).getUserModel()
                    .getUser_name());

            // Sets the labels for the expand and collapse link that the view shows when the
            // comment is long.
            holder.comment.setSeeMoreText("اظهار المزيد", "اخفاء المزيد");

            holder.comment.setSeeMoreTextColor(R.color.grey2);
            holder.comment.setContent(items.get(position).getComment());


            // The comment date is turned into epoch milliseconds, which getTimeAgo formats
            // relative to now.
            long millisecond = items.get(position).getDate().toDate().getTime();
            holder.timeAgo.setText(StaticMethods.getTimeAgo(millisecond));


            // Both branches set the heart image because a recycled holder would otherwise keep the
            // previous row's icon.
            if (items.get(position).getLikeModel() != null) {
                holder.likeImage.setImageResource(R.drawable.heart_icon_color_accent);
            } else {
                holder.likeImage.setImageResource(R.drawable.heart_icon_default);
            }

            // Compares the comment's user_id with the saved user_doc_id, so the author sees the
            // dots icon on their own comments and everyone else sees the flag icon.
            if (items.get(position).getUser_id().equals(SharedPrefHelper.getStringData(
                    holder.replyLayout.getContext(), SharedPrefHelper.user_doc_id))) {
                holder.listIcon.setImageResource(R.drawable.dots_icon);
            } else {
                holder.listIcon.setImageResource(R.drawable.flag_icon);
            }


            // Counts go through String.valueOf because setText(int) would treat the number as a
            // string resource ID.
            holder.likesCounter.setText(String.valueOf(items.get(position).getLikes()));
            holder.repliesCounter.setText(String.valueOf(items.get(position).getReplies()));

        }catch (Exception e){}

        // Listeners read the position when clicked, not when bound, so the index stays correct
        // after rows are inserted or removed above this one.
        holder.likeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onLikeClicked(holder.getAbsoluteAdapterPosition());
            }
        });

        holder.replyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onRepliesClicked(holder.getAbsoluteAdapterPosition());
            }
        });

        holder.listIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onListMenuClicked(holder.getAbsoluteAdapterPosition());
            }
        });

        // The picture and the user name both route to onProfileClicked.
        holder.profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onProfileClicked(holder.getAbsoluteAdapterPosition());
            }
        });

        holder.userName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onProfileClicked(holder.getAbsoluteAdapterPosition());
            }
        });
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up each child view once, when the row is inflated, so binding only sets content.
     */
    class CommentViewHolder extends RecyclerView.ViewHolder {
        ImageView profileImage, likeImage, listIcon;
        TextView userName, timeAgo, likesCounter, repliesCounter;
        SeeMoreTextView comment;
        LinearLayout likeLayout, replyLayout;

        public CommentViewHolder(@NonNull View itemView) {
            super(itemView);
            profileImage = itemView.findViewById(R.id.episode_comment_profile_image);
            userName = itemView.findViewById(R.id.episode_comment_item_user_name);
            comment = itemView.findViewById(R.id.episode_comment_item_comment);
            timeAgo = itemView.findViewById(R.id.episode_comment_item_time_ago);
            likeImage = itemView.findViewById(R.id.episode_comment_like_image);
            likesCounter = itemView.findViewById(R.id.episode_comment_item_likes_count);
            repliesCounter = itemView.findViewById(R.id.episode_comment_item_replies_count);
            likeLayout = itemView.findViewById(R.id.like_layout);
            replyLayout = itemView.findViewById(R.id.reply_layout);
            listIcon = itemView.findViewById(R.id.episode_comment_bottom_sheet_icon);
        }
    }


    public void setOnItemClickListener(final onItemClickListener mListener) {
        listener = mListener;
    }

}
