/*
 * Binds a list of replies to rows that show the author's picture and name, the reply text clipped
 * to four lines with tap-to-expand, a relative time, a like heart and a like count. Taps and long
 * presses on the row, the text, the like area, the reply icon, the picture or the name are passed
 * to one registered listener as the holder's current adapter position. With no listener set, those
 * interactions do nothing. The caller shares the public item list, so the adapter only sees
 * changes to it after a notify call.
 */
package com.example.animewitcher.replies;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.example.animewitcher.R;
import com.example.animewitcher.utils.StaticMethods;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RepliesAdapter extends RecyclerView.Adapter<RepliesAdapter.ReviewCommentViewHolder> {
    /**
     * The list is held by reference, not copied, and getItemCount and binding read it directly.
     */
    public List<ReplyModel> items;
    private final Context context;
    /**
     * Stays null until setOnItemClickListener is called, so every click handler checks it before
     * forwarding.
     */
    private onItemClickListener listener;


    public RepliesAdapter(Context context, List<ReplyModel> items) {
        this.items = items;
        this.context = context;
    }

    @NonNull
    @Override
    public ReviewCommentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.review_comment_item_view_holder, parent, false);
        return new ReviewCommentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ReviewCommentViewHolder holder, int position) {

        try {
            // Author fields "pic" and "name" are read from a copy of the reply's user map; putAll
            // throws on a null map, and the catch below then ends binding at this point.
            Map<String, Object> userMap = new HashMap<>();
            userMap.putAll(items.get(position).getUser());

            // The placeholder shows while the picture loads or when "pic" is null, and
            // DiskCacheStrategy.ALL caches both the original and the resized image.
            Glide.with(context)
                    .setDefaultRequestOptions(new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .placeholder(R.drawable.profile_icon).fitCenter())
                    .load((String) userMap.get("pic"))
                    .into(holder.profileImage);



            holder.userName.setText((String) userMap.get("name"));

            checkTextToEllipsize(holder.comment, items.get(position).getComment());

            // The reply date is converted to epoch milliseconds, which is what getTimeAgo takes.
            long millisecond = items.get(position).getDate().toDate().getTime();
            holder.timeAgo.setText(StaticMethods.getTimeAgo(millisecond));

            // Both branches set an image, so a recycled row never keeps the heart of the reply it
            // showed before.
            if (items.get(position).getLikeModel() != null) {
                holder.likeImage.setImageResource(R.drawable.heart_icon_colored);
            } else {
                holder.likeImage.setImageResource(R.drawable.heart_icon_default);
            }

            holder.likesCounter.setText(String.valueOf(items.get(position).getLikes()));

            // Returning false leaves the long press unconsumed.
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (listener != null) {
                        // The position is read at click time, not captured at bind time, so it
                        // reflects inserts or moves since binding; it can be
                        // RecyclerView.NO_POSITION (-1) if the item was removed.
                        listener.onLongItemClicked(holder.getAbsoluteAdapterPosition());
                    }
                    return false;
                }
            });

            // The comment view can become clickable for expand and collapse, and then it takes
            // touches itself, so it needs its own long-press handler to reach the listener.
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


            // The picture and the name (below) both report onProfileClicked for the same position.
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


        } catch (Exception ignored) {

        }


    }

    /**
     * Looks up each child view once per inflated row, so rebinding only sets values.
     */
    class ReviewCommentViewHolder extends RecyclerView.ViewHolder {
        ImageView profileImage;
        TextView userName, comment, timeAgo, likesCounter;
        ImageView likeImage, reply;
        LinearLayout likeLayout;

        public ReviewCommentViewHolder(@NonNull View itemView) {
            super(itemView);
            profileImage = itemView.findViewById(R.id.review_comment_profile_image);
            userName = itemView.findViewById(R.id.review_comment_item_user_name);
            comment = itemView.findViewById(R.id.review_comment_item_comment);
            timeAgo = itemView.findViewById(R.id.review_comment_item_time_ago);
            likeImage = itemView.findViewById(R.id.review_comment_like_image);
            likesCounter = itemView.findViewById(R.id.review_comment_likes_counter);
            reply = itemView.findViewById(R.id.review_comment_comment_reply);
            likeLayout = itemView.findViewById(R.id.like_layout);

        }

    }


    /**
     * Clearing the old click listener first matters for recycled rows, whose previous text may
     * have been expandable. The check is posted because the line count is only valid after the
     * TextView has been laid out with the new text.
     */
    private void checkTextToEllipsize(final TextView comment, final String mainText) {
        comment.setText(mainText);
        comment.setOnClickListener(null);

        comment.post(new Runnable() {
            @Override
            public void run() {
                // Four lines or fewer: the full text stays and the text is not clickable.
                if (comment.getLineCount() <= 4) {

                    return;
                }

                ellipsizeText(comment, mainText);

                // Tapping the comment toggles between the shortened and the full text
                comment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The tag records the state: "more" means the text is clipped, so a tap
                        // shows the full text with no line limit; "less" means it is expanded, so
                        // a tap clips it again.
                        if (comment.getTag().equals("more")) {
                            comment.setMaxLines(Integer.MAX_VALUE);
                            comment.setText(mainText);
                            comment.setTag("less");

                        } else {
                            ellipsizeText(comment, mainText);
                        }
                    }
                });
            }
        });
    }

    /**
     * Joins the text through the end of the fourth laid-out line, drops the last eight characters
     * (three for the dots plus five), and appends "...". For example, if the fourth line ends at
     * character 120, the shown text is 112 characters plus "...", 115 in all. It relies on the
     * current layout still matching mainText.
     */
    private void ellipsizeText(TextView comment, String mainText) {
        String dotdot = "...";

        int MAGIC_NUMBER = 5;

        String showingText = "";
        int start = 0;
        for (int i = 0; i < 4; i++) {
            int end = comment.getLayout().getLineEnd(i);
            showingText += mainText.substring(start, end);
            start = end;
        }

        String newText = showingText.substring(0, showingText.length() - (dotdot.length() + MAGIC_NUMBER));

        newText += dotdot;
        comment.setText(newText);
        comment.setTag("more");
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Each callback receives the adapter position of the row that was touched.
     */
    public interface onItemClickListener {

        void onLongItemClicked(int position);

        void onLikeClicked(int position);

        void onReplyClicked(int position);

        void onProfileClicked(int position);

    }

    public void setOnItemClickListener(onItemClickListener mListener) {
        this.listener = mListener;
    }

}
