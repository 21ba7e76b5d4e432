/*
 * Renders ReplyModel entries as comment rows. Each row shows the author's picture and name from
 * the reply's user map, the text clamped to four lines with a tap-to-expand toggle, a relative
 * time, a like icon and a like count. All binding runs inside one try block, and every listener is
 * set on each bind, reading holder.getAdapterPosition and the adapter's listener field when fired.
 * checkTextToEllipsize waits for layout through post, then ellipsizeText rebuilds the first four
 * laid-out lines with a trailing "..." and tags the view "more".
 */
package com.example.animewitcher.adapters;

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
import com.example.animewitcher.models.ReplyModel;
import com.example.animewitcher.utils.StaticMethods;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RepliesAdapter extends RecyclerView.Adapter<RepliesAdapter.ReviewCommentViewHolder> {

    public List<ReplyModel> items;
    private final Context context;

    public RepliesAdapter(Context context, List<ReplyModel> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ReviewCommentViewHolder holder, final int position) {

        try {
            // putAll on a null user map throws, and the catch below then ends binding for this
            // row.
            Map map = new HashMap<>();
            map.putAll(items.get(position).getUser());

            // The profile icon placeholder shows while the picture loads, and also when the "pic"
            // value is null.
            Glide.with(context).setDefaultRequestOptions(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.profile_icon).fitCenter()).load((String) map.get("pic")).into(holder.profileImage);
            holder.userName.setText((String) map.get("name"));
            checkTextToEllipsize(holder.comment, items.get(position).getComment());

            // The stored date is turned into a Date and then into epoch milliseconds for
            // getTimeAgo.
            long time = items.get(position).getDate().toDate().getTime();
            holder.timeAgo.setText(StaticMethods.getTimeAgo(time));

            // A non-null like model shows the colored heart, and null shows the default heart.
            if (items.get(position).getLikeModel() != null)
                holder.likeImage.setImageResource(R.drawable.heart_icon_colored);
            else
                holder.likeImage.setImageResource(R.drawable.heart_icon_default);

            holder.likesCounter.setText(String.valueOf(items.get(position).getLikes()));

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (listener != null)
                        listener.onLongItemClicked(holder.getAdapterPosition());
                    // Returning false leaves the long press unconsumed, so a click listener on the
                    // same view can still run when the finger lifts.
                    return false;
                }
            });

            holder.options.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                        listener.onOptionsClicked(holder.getAdapterPosition());
                }
            });

            // The comment text gets its own long-click handler because its click listener makes it
            // take the touch, so the long-click on itemView would not receive presses made on the
            // text.
            holder.comment.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (listener != null)
                        listener.onLongItemClicked(holder.getAdapterPosition());
                    // Also false, so after a long press on the text its expand toggle can still
                    // fire on release.
                    return false;
                }
            });

            holder.likeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                        listener.onLikeClicked(holder.getAdapterPosition());
                }
            });

            holder.reply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                        listener.onReplyClicked(holder.getAdapterPosition());
                }
            });

            holder.profileImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                        listener.onProfileClicked(holder.getAdapterPosition());
                }
            });

            holder.userName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                        listener.onProfileClicked(holder.getAdapterPosition());
                }
            });

        }catch (Exception e){
        }
    }


    @NonNull
    @Override
    public ReviewCommentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.review_comment_item_view_holder, parent, false);
        return new ReviewCommentViewHolder(view);
    }

    class ReviewCommentViewHolder extends RecyclerView.ViewHolder {
        ImageView profileImage, likeImage, reply,options;
        TextView userName, comment, timeAgo, likesCounter;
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
            options = itemView.findViewById(R.id.review_comment_comment_more_options);

        }
    }

    private void checkTextToEllipsize(final TextView tV, final String text) {
        // Resets a possibly recycled view: a four-line limit, this reply's text, and no toggle
        // listener left from a previous reply.
        tV.setMaxLines(4);
        tV.setText(text);
        tV.setOnClickListener(null);

        // post defers the check until after the next layout pass, when getLineCount reflects this
        // text.
        tV.post(new Runnable() {
            @Override
            public void run() {
                if (tV.getLineCount() > 4) {
                    ellipsizeText(tV, text);
                    tV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Tag "more" means the view is shortened, so the tap restores the full
                            // text with no line limit and marks it "less". Any other tag shortens
                            // the text again.
                            if ("more".equals(tV.getTag())) {
                                tV.setMaxLines(Integer.MAX_VALUE);
                                tV.setText(text);
                                tV.setTag("less");
                            } else
                                ellipsizeText(tV, text);
                        }
                    });
                }
            }
        });

    }

    // Cuts the text to its first four laid-out lines and appends "..."
    private void ellipsizeText(TextView tV, String text) {
        // getLayout is null before the view is laid out, and any failure here lands in the catch,
        // which shows the full text.
        try {
            String allText = "";
            int startPoint = 0;
            for (int i = 0; i < 4; i++) {
                int endPoint = tV.getLayout().getLineEnd(i);
                allText += text.substring(startPoint, endPoint);
                startPoint = endPoint;
            }
            // Drops eight characters (three for the dots and five more) before appending "...", so
            // 120 characters become 112 plus the dots, 115 in all. Fewer than eight characters
            // makes substring throw, and the catch shows the full text.
            allText = allText.substring(0, allText.length() - ("...".length() + 5)) + "...";
            tV.setText(allText);
            // The "more" tag tells the click handler in checkTextToEllipsize to expand on the next
            // tap.
            tV.setTag("more");
        } catch (Exception e) {
            tV.setText(text);
        }
    }

    /**
     * Shared by all rows. While it is null, every tap and long press on a reply does nothing.
     */
    private onItemClickListener listener;

    public void setOnItemClickListener(onItemClickListener listener) {
        this.listener = listener;
    }

    public interface onItemClickListener {
        void onLikeClicked(int adapterPosition);

        void onOptionsClicked(int adapterPosition);

        void onReplyClicked(int adapterPosition);

        void onLongItemClicked(int adapterPosition);

        void onProfileClicked(int adapterPosition);
    }

}
