/*
 * Binds CommentModel entries into comment rows: the avatar and name from the comment's user map,
 * relative time, like state, counters, optional anime, episode and news tags, and the comment
 * text. The text is either masked behind a spoiler notice or cut to four lines with a tap to
 * expand. Each tap on a row's parts goes with the holder's adapter position to the single
 * onItemClickListener, so setOnItemClickListener must be called before the user can tap like,
 * reply, menu, profile or tag views. Spoiler state lives on the model, and expand state lives on
 * the TextView's tag.
 */
package com.dravinor.witcher.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dravinor.witcher.R;
import com.dravinor.witcher.models.CommentModel;
import com.dravinor.witcher.utils.SharedPrefHelper;
import com.dravinor.witcher.utils.StaticMethods;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommentsAdapter extends RecyclerView.Adapter<CommentsAdapter.CommentViewHolder> {
    /**
     * Held by reference; onBindViewHolder writes spoilerOpened back into these models.
     */
    private List<CommentModel> items;
    private onItemClickListener listener;
    private Context context;

    public CommentsAdapter(Context context, List<CommentModel> items) {
        this.items = items;
        this.context = context;
    }

    @NonNull
    @Override
    public CommentsAdapter.CommentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_view_holder, parent, false);
        return new CommentViewHolder(view);

    }

    @Override
    public void onBindViewHolder(@NonNull CommentsAdapter.CommentViewHolder holder, int position) {

         // All data binding sits in one try block. An exception anywhere, such as from a null user
         // map or date, silently leaves the rest of this row's fields as they were for the
         // holder's previous item. The click listeners after the catch are attached regardless.
         try {
      // The user map is copied into a fresh HashMap before its "pic" and "name" entries are read.
      // A null map makes putAll throw, which the catch absorbs.
      Map<String,Object> userMap = new HashMap<>();
      userMap.putAll(items.get(position).getUser());

    Glide.with(context)
        .setDefaultRequestOptions(
          new RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .placeholder(R.drawable.profile_icon)
            .fitCenter()
        )
        .load((String) userMap.get("pic"))
        .into(holder.profileImage);


    holder.userName.setText((String) userMap.get("name"));

    // Spoilers show the fixed notice in red and are masked again on every bind by resetting
    // spoilerOpened to false. maxLines is raised to 100 because a recycled holder may still carry
    // the four-line limit from checkTextToEllipsize.
    if (items.get(position).isSpoiler()) {
      holder.comment.setOnClickListener(null);
      holder.comment.setText("هذا التعليق يحتوي علي حرق , اضغط للمشاهدة");
      holder.comment.setTextColor(context.getResources().getColor(R.color.red));
      items.get(position).setSpoilerOpened(false);
      holder.comment.setMaxLines(100);

      holder.comment.setOnClickListener(
        new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            // Each tap flips between the full comment and the notice. It uses the position at
            // click time and keeps the state on the model.
            if (items.get(holder.getAdapterPosition()).isSpoilerOpened() == false) {
              holder.comment.setText(items.get(holder.getAdapterPosition()).getComment());
              items.get(holder.getAdapterPosition()).setSpoilerOpened(true);
            } else {
              holder.comment.setText("هذا التعليق يحتوي علي حرق , اضغط للمشاهدة");
              items.get(holder.getAdapterPosition()).setSpoilerOpened(false);
            }
          }
        }
      );
    } else {


      // Drops any spoiler toggle left from the holder's previous item; checkTextToEllipsize adds
      // its own listener only when the text needs truncating.
      holder.comment.setOnClickListener(null);

      checkTextToEllipsize(holder.comment, items.get(position).getComment());
    }

    // The comment date is turned into epoch milliseconds for StaticMethods.getTimeAgo.
    long millisecond = items.get(position).getDate().toDate().getTime();
    holder.timeAgo.setText(StaticMethods.getTimeAgo(millisecond));

    // A non-null like model marks the comment as liked.
    if (items.get(position).getLikeModel() != null) {
      holder.likeImage.setImageResource(R.drawable.heart_icon_color_accent);
    } else {
      holder.likeImage.setImageResource(R.drawable.heart_icon_default);
    }

    // Comments whose user_id matches the stored current-user doc id show the dots icon, and all
    // others show the flag icon. Both icons send taps to onListMenuClicked, so the caller tells
    // the two cases apart.
    if (items.get(position).getUser_id().equals(SharedPrefHelper.getStringData(holder.replyLayout.getContext(), SharedPrefHelper.user_doc_id))) {
      holder.listIcon.setImageResource(R.drawable.dots_icon);
    } else {
      holder.listIcon.setImageResource(R.drawable.flag_icon);
    }

    holder.likesCounter.setText(String.valueOf(items.get(position).getLikes()));

    holder.repliesCounter.setText(String.valueOf(items.get(position).getReplies()));

    // The anime tag shows the anime id, else the character name, else it is hidden. The news tag
    // only toggles visibility; its text is not set here.
    if (items.get(position).isShowTags()) {
      holder.tagsLayout.setVisibility(View.VISIBLE);

      holder.animeNameTag.setVisibility(View.VISIBLE);
      if (items.get(position).getAnime_id() != null) {
        holder.animeNameTag.setText(items.get(position).getAnime_id());
      } else if (items.get(position).getCharacter_name() != null) {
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
  } catch (Exception ignored) {}

  // These listeners are set again on each bind and call the listener without a null check, each
  // passing holder.getAdapterPosition() at click time. The profile image and the user name both
  // route to onProfileClicked.
  holder.likeLayout.setOnClickListener(
    new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        listener.onLikeClicked(holder.getAdapterPosition());
      }
    }
  );
  holder.replyLayout.setOnClickListener(
    new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        listener.onRepliesClicked(holder.getAdapterPosition());
      }
    }
  );
  holder.listIcon.setOnClickListener(
    new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        listener.onListMenuClicked(holder.getAdapterPosition());
      }
    }
  );

  holder.profileImage.setOnClickListener(
    new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        listener.onProfileClicked(holder.getAdapterPosition());
      }
    }
  );
  holder.userName.setOnClickListener(
    new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        listener.onProfileClicked(holder.getAdapterPosition());
      }
    }
  );
  holder.animeNameTag.setOnClickListener(
    new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        listener.onAnimeNameTagClicked(holder.getAdapterPosition());
      }
    }
  );
  holder.episodeNameTag.setOnClickListener(
    new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        listener.onEpisodeNameTagClicked(holder.getAdapterPosition());
      }
    }
  );
  holder.newsNameTag.setOnClickListener(
    new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        listener.onNewsNameTagClicked(holder.getAdapterPosition());
      }
    }
  );
    }

    /**
     * Shows the full text capped at four lines, then posts a check that runs after the TextView
     * has laid out the new text, when getLineCount and getLayout reflect it. Only text longer than
     * four lines is truncated and given a click listener. Shorter text keeps no listener, since
     * onBindViewHolder cleared it.
     */
    private void checkTextToEllipsize(TextView comment, String mainText) {
        comment.setMaxLines(4);
        comment.setText(mainText);
        comment.setTextColor(context.getResources().getColor(R.color.textColor));

        comment.post(
                new Runnable() {

                    @Override
                    public void run() {
                        if (comment.getLineCount() > 4) {
                            ellipsizeText(comment, mainText);
                            comment.setOnClickListener(
                                    new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            // The tag records the current state. "more" means
                                            // truncated, so a tap expands to unlimited lines and
                                            // marks "less"; any other tag truncates again using
                                            // the expanded layout.
                                            if ("more".equals(comment.getTag())) {
                                                comment.setMaxLines(Integer.MAX_VALUE);
                                                comment.setText(mainText);
                                                comment.setTag("less");
                                            } else {
                                                ellipsizeText(comment, mainText);
                                            }
                                        }
                                    }
                            );
                        }
                    }
                }
        );
    }

    /**
     * Joins the text of the first four laid-out lines by their end offsets, cuts eight characters
     * (three for the dots plus MAGIC_NUMBER) and appends "...". For example, if the fourth line
     * ends at offset 120, 112 characters are kept and the shown text is 115 long. If the layout is
     * missing, has too few lines or gives fewer than eight characters, the exception path shows
     * the full text and leaves the tag unchanged.
     */
    private void ellipsizeText(TextView comment, String mainText) {
        try {
            String showingText = "";
            String dotdot = "...";
            int MAGIC_NUMBER = 5;
            int start = 0;
            for (int i = 0; i < 4; i++) {
                int end = comment.getLayout().getLineEnd(i);
                showingText = showingText + mainText.substring(start, end);
                start = end;
            }
            String newText = showingText.substring(0, showingText.length() - (dotdot.length() + MAGIC_NUMBER));
            newText += dotdot;
            comment.setText(newText);
            comment.setTag("more");
        } catch (Exception e) {
            comment.setText(mainText);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    class CommentViewHolder extends RecyclerView.ViewHolder {

        TextView userName, comment, timeAgo, likesCounter, repliesCounter, animeNameTag, episodeNameTag, newsNameTag;
        ImageView likeImage, listIcon, profileImage;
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


            // Returns false so the long press is not consumed. Unlike the other taps, this one
            // checks for a null listener.
            itemView.setOnLongClickListener(
                    new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            if (listener != null) {
                                listener.onLongListMenuClicked(getAdapterPosition());
                            }

                            return false;
                        }
                    }
            );


        }
    }

    /**
     * Each callback gets the adapter position read at the moment of the tap, which can be
     * NO_POSITION if the row is being removed.
     */
    public interface onItemClickListener {
        void onLikeClicked(int position);

        void onRepliesClicked(int position);

        void onListMenuClicked(int position);

        void onLongListMenuClicked(int position);

        void onProfileClicked(int position);

        void onAnimeNameTagClicked(int position);

        void onEpisodeNameTagClicked(int position);

        void onNewsNameTagClicked(int position);

    }


    public void setOnItemClickListener(onItemClickListener mListener) {
        this.listener = mListener;

    }
}
