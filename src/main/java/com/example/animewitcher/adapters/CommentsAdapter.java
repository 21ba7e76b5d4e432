/*
 * Binds CommentModel entries into comment rows. Each row shows the author's picture and name from
 * the comment's user map, the comment text, a relative time, the like state and counts, a menu
 * icon that depends on whether the stored user wrote the comment, and optional tags for an anime
 * or character, an episode, or a news item. A spoiler comment shows placeholder text that switches
 * to the real text on tap. Any other comment that runs past four lines is cut with an ellipsis by
 * checkTextToEllipsize and ellipsizeText, and a tap expands or collapses it. Every interactive
 * view passes the holder's current position to the listener set by setOnItemClickListener.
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
import com.example.animewitcher.models.CommentModel;
import com.example.animewitcher.utils.SharedPrefHelper;
import com.example.animewitcher.utils.StaticMethods;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommentsAdapter extends RecyclerView.Adapter<CommentsAdapter.CommentViewHolder> {
    private List<CommentModel> items;
    private onItemClickListener listener;
    private Context context;


    public CommentsAdapter(Context context , List<CommentModel> items) {
        this.items = items;
        this.context = context ;
    }

    /**
     * Sets the full text with a four-line cap, then posts the length check so it runs after
     * layout, since the line count depends on the laid-out TextView. The "more" and "less" tags on
     * the view record its state: "more" means the text is shortened and a tap expands it, and any
     * other tag means a tap shortens it again.
     */
    private void checkTextToEllipsize(TextView comment, String mainText) {
        comment.setMaxLines(4);
        comment.setText(mainText);
        // The text colour is reset here because a recycled row may still carry the red spoiler
        // colour.
        comment.setTextColor(context.getResources().getColor(R.color.textColor));
        comment.post(new Runnable() {
            @Override
            public void run() {
                // The toggle listener is installed only for comments longer than four lines, and
                // onBindViewHolder clears any older listener before this runs.
                if (comment.getLineCount() > 4) {
                    ellipsizeText(comment, mainText);

                    comment.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if ("more".equals(comment.getTag())) {
                                // Setting the cap to Integer.MAX_VALUE shows the whole comment,
                                // and the "less" tag makes the next tap shorten it again.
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

    private void ellipsizeText(TextView tv, String text) {
        int ellipsizeMaxLines = 4; // We need to ellipsize after the 4th line
        String ellipsis = "...";
        try {
            //Generate the subString of the text based on ellipsizedMaxLines
            String rawEllipsizedString = "";
            int endIndex = 0;
            for (int i = 0; i < ellipsizeMaxLines; i++) {
                int startIndex = endIndex;
                endIndex = tv.getLayout().getLineEnd(i);//returns the index of line
                rawEllipsizedString += text.substring(startIndex, endIndex);
            }
            // The 5 extra characters keep the appended "..." from pushing the text onto a fifth
            // line.
            rawEllipsizedString = rawEllipsizedString.substring(0, rawEllipsizedString.length() - (ellipsis.length() + 5));//the extra length is just a buffer
            tv.setText(rawEllipsizedString + ellipsis);
            tv.setTag("more");
        } catch (Exception e) {
            tv.setText(text);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    @Override
    public void onBindViewHolder(@NonNull CommentViewHolder holder, int position) {
        // Any exception inside this block stops binding at the point where it was thrown, and the
        // click handlers below are still attached after the catch.
        try {
            Map<String, Object> userMap = new HashMap<>();
            // The user map is copied into a new HashMap. If getUser returns null, putAll throws
            // and the outer catch leaves the row only partly bound.
            userMap.putAll(items.get(position).getUser());


            // The profile icon is shown as a placeholder while the picture loads.
            Glide.with(context).setDefaultRequestOptions(new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.profile_icon)
                    .fitCenter()).load((String) userMap.get("pic")).into(holder.profileImage);

            // The cast to String throws if "name" holds another type, and the outer catch then
            // stops the rest of the binding.
            holder.userName.setText((String) userMap.get("name"));


            // A spoiler row clears any older listener and shows the placeholder in red. It also
            // resets spoilerOpened to false on every bind, so a rebound spoiler always starts
            // hidden. The 100-line cap replaces the four-line cap a recycled row may still have.
            if (items.get(position).isSpoiler()) {
                holder.comment.setOnClickListener(null);
                holder.comment.setText("هذا التعليق يحتوي علي حرق , اضغط للمشاهدة");
                holder.comment.setTextColor(context.getResources().getColor(R.color.red));
                items.get(position).setSpoilerOpened(false);
                holder.comment.setMaxLines(100);
                holder.comment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The item is looked up through the holder's position at tap time, and the
                        // open state is stored on the model rather than on the view.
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
                // The listener is cleared here, and checkTextToEllipsize adds a new one only if
                // this comment runs past four lines.
                holder.comment.setOnClickListener(null);
                checkTextToEllipsize(holder.comment, items.get(position).getComment());
            }



            // The comment's date is turned into epoch milliseconds for StaticMethods.getTimeAgo.
            long commentMillis = items.get(position).getDate().toDate().getTime();

            holder.timeAgo.setText(StaticMethods.getTimeAgo(commentMillis));

            // Any non-null like model shows the filled heart, and a null one shows the default
            // heart.
            if (items.get(position).getLikeModel() != null) {
                holder.likeImage.setImageResource(R.drawable.heart_icon_color_accent);
            } else {
                holder.likeImage.setImageResource(R.drawable.heart_icon_default);
            }

            // The comment's user_id is compared with the user document id stored by
            // SharedPrefHelper. The author gets the dots menu icon and everyone else gets the flag
            // icon.
            if (items.get(position).getUser_id().equals(SharedPrefHelper.getStringData(holder.replyLayout.getContext(), SharedPrefHelper.user_doc_id))) {
                holder.listIcon.setImageResource(R.drawable.dots_icon);
            } else {
                holder.listIcon.setImageResource(R.drawable.flag_icon);
            }

            holder.likesCounter.setText(String.valueOf(items.get(position).getLikes()));
            holder.repliesCounter.setText(String.valueOf(items.get(position).getReplies()));

            // The anime id wins over the character name for the first tag. The news tag only
            // changes its visibility and never gets any text.
            if (items.get(position).isShowTags()) {
                holder.tagsLayout.setVisibility(View.VISIBLE);
                if (items.get(position).getAnime_id() != null) {
                    holder.animeNameTag.setVisibility(View.VISIBLE);
                    holder.animeNameTag.setText(items.get(position).getAnime_id());
                }else if (items.get(position).getCharacter_name() != null) {
                    holder.animeNameTag.setVisibility(View.VISIBLE);
                    holder.animeNameTag.setText(items.get(position).getCharacter_name());
                } else {
                    holder.animeNameTag.setVisibility(View.GONE);
                }
                if (items.get(position).getEpisode_name() != null) {
                    holder.episodeNameTag.setVisibility(View.VISIBLE);
                    holder.episodeNameTag.setText(items.get(position).getEpisode_name());
                } else {
                    holder.episodeNameTag.setVisibility(View.GONE);
                }
                if (items.get(position).getNew_id() != null) {
                    holder.newsNameTag.setVisibility(View.VISIBLE);
                } else {
                    holder.newsNameTag.setVisibility(View.GONE);
                }
            } else {
                holder.tagsLayout.setVisibility(View.GONE);
            }


        } catch (Exception ignore) {
        }


        // Handlers are recreated on every bind and pass the holder's position at tap time, not the
        // bound position, so they stay correct after items move.
        holder.likeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onLikeClicked(holder.getAdapterPosition());
            }
        });

        holder.replyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRepliesClicked(holder.getAdapterPosition());
            }
        });

        holder.listIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onListMenuClicked(holder.getAdapterPosition());
            }
        });

        holder.profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onProfileClicked(holder.getAdapterPosition());
            }
        });

        // Tapping the user name opens the profile, the same as tapping the picture.
        holder.userName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onProfileClicked(holder.getAdapterPosition());
            }
        });

        holder.animeNameTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAnimeNameTagClicked(holder.getAdapterPosition());
            }
        });

        holder.episodeNameTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onEpisodeNameTagClicked(holder.getAdapterPosition());
            }
        });

        holder.newsNameTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onNewsNameTagClicked(holder.getAdapterPosition());
            }
        });

    }

    @NonNull
    @Override
    public CommentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_view_holder, parent, false);
        return new CommentViewHolder(view);
    }

    class CommentViewHolder extends RecyclerView.ViewHolder {
        ImageView profileImage, likeImage, listIcon;
        TextView userName, comment, timeAgo, likesCounter, repliesCounter, animeNameTag, episodeNameTag, newsNameTag;
        LinearLayout likeLayout, replyLayout, tagsLayout;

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
            tagsLayout = itemView.findViewById(R.id.tags_layout);
            animeNameTag = itemView.findViewById(R.id.comment_view_holder_anime_tag);
            episodeNameTag = itemView.findViewById(R.id.comment_view_holder_episode_tag);
            newsNameTag = itemView.findViewById(R.id.comment_view_holder_news_tag);


            // Returning false means the long press is not reported as consumed.
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (listener != null) {
                        listener.onLongListMenuClicked(getAdapterPosition());
                    }
                    return false;
                }
            });


        }
    }

    /**
     * Each callback gets the adapter position at the moment of the tap, which can be NO_POSITION
     * while the holder is unbound.
     */
    public interface onItemClickListener {
        void onRepliesClicked(int position);

        void onLikeClicked(int position);

        void onListMenuClicked(int position);

        void onLongListMenuClicked(int position);

        void onProfileClicked(int position);

        void onAnimeNameTagClicked(int position);

        void onEpisodeNameTagClicked(int position);

        void onNewsNameTagClicked(int position);
    }

    //to notify when click listener
    public void setOnItemClickListener(onItemClickListener listener) {
        // This stores the one listener that all row handlers call, replacing any earlier one.
        this.listener = listener;
    }
}
