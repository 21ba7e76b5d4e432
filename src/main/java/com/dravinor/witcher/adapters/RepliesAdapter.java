/*
 * Renders ReplyModel entries as comment rows with avatar, name, comment text, relative time, like
 * icon and like count. A spoiler reply first shows a fixed warning text in red, and tapping swaps
 * it with the real comment, tracked by the model's spoilerOpened flag. Other replies are cut to
 * four lines ending in "...", and tapping toggles full and short text, tracked by the TextView tag
 * "more" or "less". Likes, replies, options, profile taps and long presses are forwarded by
 * adapter position to one listener. Binding runs inside a catch that swallows every exception, so
 * a bad item stops its row's binding at the failing step.
 */
package com.dravinor.witcher.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dravinor.witcher.R;
import com.dravinor.witcher.models.ReplyModel;
import com.dravinor.witcher.utils.StaticMethods;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RepliesAdapter extends RecyclerView.Adapter<RepliesAdapter.ReviewCommentViewHolder> {
    private final Context context;
    public List<ReplyModel> items;
    /**
     * Null until setOnItemClickListener is called. Every handler checks it at click time.
     */
    private onItemClickListener listener;
    public RepliesAdapter(Context context, List<ReplyModel> list) {
        items = list;
        this.context = context;

    }

    @NonNull
    @Override
    public ReviewCommentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.review_comment_item_view_holder, parent, false);
        return new ReviewCommentViewHolder(item);
    }

    @Override
    public void onBindViewHolder(ReviewCommentViewHolder holder, int position) {
        try {
            // The user data is copied into a fresh HashMap. A null user map makes putAll throw,
            // which the outer catch swallows.
            Map<String, Object> userMap = new HashMap<>();
            userMap.putAll(items.get(position).getUser());
            // The profile_icon placeholder is shown while the "pic" URL loads. The value is cast
            // to String, so any other type throws and ends this bind.
            Glide.with(context).setDefaultRequestOptions(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.profile_icon).fitCenter()).load((String) userMap.get("pic")).into(holder.profileImage);
            holder.userName.setText((String) userMap.get("name"));
            if (items.get(position).isSpoiler()) {
                // Clears a toggle left by a previous bind of this recycled holder before attaching
                // the spoiler toggle.
                holder.comment.setOnClickListener(null);
                holder.comment.setText("هذا التعليق يحتوي علي حرق , اضغط للمشاهدة");
                holder.comment.setTextColor(context.getResources().getColor(R.color.red));
                // Resets the flag on every bind, so a rebound spoiler always starts hidden,
                // matching the warning text just set.
                items.get(position).setSpoilerOpened(false);
                // Lifts the four-line cap a recycled holder may still carry from the ellipsis
                // path, so the revealed comment is not clipped.
                holder.comment.setMaxLines(100);
                holder.comment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The position is read at click time rather than taken from the bind, so
                        // it stays right after items above are inserted or removed. The flag
                        // decides the next state: false shows the comment and true restores the
                        // warning.
                        if (!items.get(holder.getAdapterPosition()).isSpoilerOpened()) {
                            holder.comment.setText(items.get(holder.getAdapterPosition()).getComment());
                            items.get(holder.getAdapterPosition()).setSpoilerOpened(true);
                        } else {
                            holder.comment.setText("هذا التعليق يحتوي علي حرق , اضغط للمشاهدة");
                            items.get(holder.getAdapterPosition()).setSpoilerOpened(false);
                        }
                    }
                });
            } else {
                // checkTextToEllipsize attaches a listener only when the text overflows, so the
                // old one is cleared first.
                holder.comment.setOnClickListener(null);
                // Restores the default colours saved when the holder was created, undoing the red
                // set for a spoiler that used this holder before.
                holder.comment.setTextColor(holder.commentColors);
                checkTextToEllipsize(holder.comment, items.get(position).getComment());
            }
            // The date object's toDate() gives a java.util.Date, whose epoch milliseconds
            // getTimeAgo formats.
            long millisecond = items.get(position).getDate().toDate().getTime();
            holder.timeAgo.setText(StaticMethods.getTimeAgo(millisecond));
            // A non-null like model selects the coloured heart, and null selects the default one.
            if (items.get(position).getLikeModel() != null) {
                holder.likeImage.setImageResource(R.drawable.heart_icon_colored);
            } else {
                holder.likeImage.setImageResource(R.drawable.heart_icon_default);
            }
            holder.likesCounter.setText(String.valueOf(items.get(position).getLikes()));

            // All handlers below are recreated on each bind and resolve the position only when
            // touched. Returning false leaves the long press unconsumed.
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (listener != null) {
                        listener.onLongItemClicked(holder.getAdapterPosition());
                    }
                    return false;
                }
            });
            holder.options.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onOptionsClicked(holder.getAdapterPosition());
                    }
                }
            });

            holder.comment.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (listener != null) {
                        listener.onLongItemClicked(holder.getAdapterPosition());
                    }
                    return false;
                }
            });
            holder.likeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onLikeClicked(holder.getAdapterPosition());
                    }
                }
            });
            holder.reply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onReplyClicked(holder.getAdapterPosition());
                    }
                }
            });
            // The avatar and the user name both report onProfileClicked.
            holder.profileImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onProfileClicked(holder.getAdapterPosition());
                    }
                }
            });
            holder.userName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onProfileClicked(holder.getAdapterPosition());
                    }
                }
            });

        } catch (Exception ignored) {

        }


    }

    /**
     * Applies the four-line cap and the full text, then posts the check so it runs after layout.
     * Before layout the line count is not yet available.
     */
    private void checkTextToEllipsize(TextView comment, String mainText) {
        final int maxLines = 4;
        comment.setMaxLines(maxLines);
        comment.setText(mainText);
        comment.post(new Runnable() {
            @Override
            public void run() {
                // Only text that wraps past four lines is shortened and gets a toggle. Shorter
                // text keeps the null listener set during bind.
                if (comment.getLineCount() > maxLines) {
                    ellipsizeText(comment, mainText);
                    // Toggle between the full text and the shortened text
                    comment.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // "more" marks the shortened state. The tap shows every line and marks
                            // the text "less", and any other tag re-shortens it.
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

    /**
     * Joins the text of the first four laid-out lines, using getLineEnd as cut points, drops 3 + 5
     * = 8 characters and appends "...". Example: if line four ends at character 200, 192
     * characters remain and the result is 195 long. The layout must describe mainText, which holds
     * for both callers because mainText is on screen when each calls it. Any failure, such as a
     * missing layout or text too short for the cut, shows the full text and leaves the tag
     * unchanged.
     */
    private void ellipsizeText(TextView comment,String mainText) {
        try {
            String dotdot = "...";
            int MAGIC_NUMBER = 5;
            int maxLines = 4;
            String showingText = "";
            int start = 0;
            for (int i = 0; i < maxLines; i++) {
                int end = comment.getLayout().getLineEnd(i);
                showingText += mainText.substring(start, end);
                start = end;
            }
            showingText = showingText.substring(0, showingText.length() -
                    (dotdot.length() + MAGIC_NUMBER));
            showingText += dotdot;
            comment.setText(showingText);
            comment.setTag("more");
        } catch (Exception e) {
            comment.setText(mainText);
        }
    }

    @Override
    public int getItemCount() {
        // Unlike the bind, this has no null guard, so items must be non-null.
        return items.size();
    }

    class ReviewCommentViewHolder extends RecyclerView.ViewHolder {
        ImageView profileImage, options, likeImage, reply;
        TextView userName, comment, timeAgo, likesCounter;
        ColorStateList commentColors;
        LinearLayout likeLayout;

        public ReviewCommentViewHolder(@NonNull View itemView) {
            super(itemView);
            profileImage = itemView.findViewById(R.id.review_comment_profile_image);
            userName = itemView.findViewById(R.id.review_comment_item_user_name);
            comment = itemView.findViewById(R.id.review_comment_item_comment);
            // Captured at creation, before any bind can turn the text red, so the non-spoiler path
            // can restore it.
            commentColors = comment.getTextColors();
            timeAgo = itemView.findViewById(R.id.review_comment_item_time_ago);
            likeImage = itemView.findViewById(R.id.review_comment_like_image);
            likesCounter = itemView.findViewById(R.id.review_comment_likes_counter);
            reply = itemView.findViewById(R.id.review_comment_comment_reply);
            likeLayout = itemView.findViewById(R.id.like_layout);
            options = itemView.findViewById(R.id.review_comment_comment_more_options);

        }
    }


    /**
     * Positions come from getAdapterPosition at touch time and index items.
     */
    public interface onItemClickListener {
        void onOptionsClicked(int position);
        void onLongItemClicked(int position);
        void onProfileClicked(int position);
        void onLikeClicked(int position);
        void onReplyClicked(int position);
    }

    public void setOnItemClickListener(onItemClickListener mListener) {
        listener = mListener;
    }
}
