/*
 * Binds a list of CommentModel items to comment rows in a RecyclerView. onBindViewHolder fills
 * each row with the author, the comment text, the relative time, the like state, an owner or
 * report icon, the counters and optional tags, then routes clicks to an onItemClickListener by
 * adapter position. Comment text is shown in one of two ways. Spoiler comments are hidden behind a
 * tap-to-reveal toggle. Other comments go through checkTextToEllipsize, which waits for layout,
 * cuts long text to four lines with ellipsizeText, and uses the view's tag to switch between
 * collapsed and expanded. The listener must be set before any row is tapped.
 */
package com.example.animewitcher.activites.comments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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
    /**
     * Set through setOnItemClickListener; every click handler in onBindViewHolder calls it
     * directly.
     */
    private CommentsAdapter.onItemClickListener listener;
    private Context context;


    public CommentsAdapter(Context context,List<CommentModel> items) {
        this.items = items;
        this.context = context;

    }


    @Override
    public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_view_holder, parent, false);
        return new CommentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CommentViewHolder holder, int position)
    {

        // The binding steps run inside this try, so an exception stops the remaining steps for
        // this row, while the click wiring after the block still runs.
        try {
            Map<String, Object> userMap = new HashMap<>();
            userMap.putAll(items.get(position).getUser());

            Glide.with(context)
                    .setDefaultRequestOptions(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.profile_icon).fitCenter()).load((String) userMap.get("pic"))
                    .into(holder.profileImage);

            holder.userName.setText((String) userMap.get("name"));

            if (items.get(position).isSpoiler())
            {
                // Holders are recycled and may still carry the expand/collapse listener from
                // checkTextToEllipsize, so it is cleared before the spoiler toggle is attached.
                holder.comment.setOnClickListener(null);

                holder.comment.setText("هذا التعليق يحتوي علي حرق , اضغط للمشاهدة");
                holder.comment.setTextColor(context.getResources().getColor(R.color.red));

                // The reveal state is reset on every bind, so a spoiler scrolled off and back into
                // view is hidden again.
                items.get(position).setSpoilerOpened(false);

                // Lifts any four-line limit left on a recycled holder, so a revealed spoiler shows
                // in full.
                holder.comment.setMaxLines(100);

                holder.comment.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view) {
                        // The position is read when the tap happens rather than captured at bind
                        // time, so the toggle acts on the right item after the list shifts.
                        if(! items.get(holder.getAbsoluteAdapterPosition()).isSpoilerOpened()){
                            holder.comment.setText(items.get(holder.getAbsoluteAdapterPosition()).getComment());
                            items.get(holder.getAbsoluteAdapterPosition()).setSpoilerOpened(true);

                        }else {
                            holder.comment.setText("هذا التعليق يحتوي علي حرق , اضغط للمشاهدة");
                            items.get(holder.getAbsoluteAdapterPosition()).setSpoilerOpened(false);

                        }
                    }
                });

            } else
            {
                holder.comment.setOnClickListener(null);
                // The non-spoiler path also sets the normal text colour, undoing the red a
                // recycled spoiler row may have left.
                checkTextToEllipsize(holder.comment, items.get(position).getComment());
            }


            // Converts the stored date to epoch milliseconds for the relative-time text.
            long millisecond = items.get(position).getDate().toDate().getTime();

            holder.timeAgo.setText(StaticMethods.getTimeAgo(millisecond));


            // A comment counts as liked when it carries a like model; its absence means not liked.
            if (items.get(position).getLikeModel() != null) {
                holder.likeImage.setImageResource(R.drawable.heart_icon_color_accent);

            } else {
                holder.likeImage.setImageResource(R.drawable.heart_icon_default);

            }

            // The author of the comment, matched by the stored user document id, gets the dots
            // icon; anyone else gets the flag icon.
            if (items.get(position).getUser_id().equals(SharedPrefHelper.getStringData(holder.replyLayout.getContext(), SharedPrefHelper.user_doc_id)))
            {
                holder.listIcon.setImageResource(R.drawable.dots_icon);

            } else
            {
                holder.listIcon.setImageResource(R.drawable.flag_icon);
            }

            holder.likesCounter.setText(String.valueOf(items.get(position).getLikes()));
            holder.repliesCounter.setText(String.valueOf(items.get(position).getReplies()));

            // The first tag view shows anime_id when present, otherwise character_name, so only
            // one of the two appears. The episode and news tags are shown or hidden on their own.
            if(items.get(position).isShowTags())
            {
                holder.tagsLayout.setVisibility(View.VISIBLE);

                if(items.get(position).getAnime_id() != null){
                    holder.animeNameTag.setVisibility(View.VISIBLE);
                    holder.animeNameTag.setText(items.get(position).getAnime_id());
                }else if(items.get(position).getCharacter_name() != null){
                    holder.animeNameTag.setVisibility(View.VISIBLE);
                    holder.animeNameTag.setText(items.get(position).getCharacter_name());

                }else {
                    holder.animeNameTag.setVisibility(View.GONE);
                }

                if(items.get(position).getEpisode_name() != null){
                    holder.episodeNameTag.setVisibility(View.VISIBLE);
                    holder.episodeNameTag.setText(items.get(position).getEpisode_name());


                }else {
                    holder.episodeNameTag.setVisibility(View.GONE);
                }

                if(items.get(position).getNew_id() != null){
                    holder.newsNameTag.setVisibility(View.VISIBLE);
                }else {
                    holder.newsNameTag.setVisibility(View.GONE);
                }

            }else {
                holder.tagsLayout.setVisibility(View.GONE);
            }

        } catch (Exception e){}

        // Listeners are set again on every bind and read the adapter position at tap time. That
        // position can be RecyclerView.NO_POSITION (-1) while a row is being removed.
        holder.likeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onLikeClicked(holder.getAbsoluteAdapterPosition());
            }
        });

        holder.replyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRepliesClicked(holder.getAbsoluteAdapterPosition());
            }
        });


        holder.listIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onListMenuClicked(holder.getAbsoluteAdapterPosition());
            }
        });

        holder.profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onProfileClicked(holder.getAbsoluteAdapterPosition());
            }
        });

        holder.userName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onProfileClicked(holder.getAbsoluteAdapterPosition());
            }
        });

        holder.animeNameTag.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {

                listener.onAnimeNameTagClicked(holder.getAbsoluteAdapterPosition());

            }
        });

        holder.episodeNameTag.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                listener.onEpisodeNameTagClicked(holder.getAbsoluteAdapterPosition());

            }
        });

        holder.newsNameTag.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                listener.onNewsNameTagClicked(holder.getAbsoluteAdapterPosition());
            }
        });
    }

    /**
     * Limits the view to four lines and sets the full text. The line count is checked in a posted
     * runnable because the layout is only known after the view is measured. Longer text is
     * ellipsized and gets an expand/collapse toggle; shorter text keeps no listener.
     */
    private void checkTextToEllipsize(TextView comment , String mainText)
    {
        final int maxLine = 4;

        comment.setMaxLines(maxLine);
        comment.setText(mainText);
        comment.setTextColor(context.getResources().getColor(R.color.textColor));

        comment.post(new Runnable()
        {
            @Override
            public void run()
            {
              if(comment.getLineCount() > maxLine)
              {
                  ellipsizeText(comment, mainText);

                  comment.setOnClickListener(new View.OnClickListener()
                  {
                      @Override
                      public void onClick(View view) {
                          // Tag "more" marks the collapsed state: a tap expands to the full text
                          // and sets "less", and any other tag collapses again through
                          // ellipsizeText, which sets "more".
                          if("more".equals(comment.getTag()))
                          {
                              comment.setMaxLines(Integer.MAX_VALUE);
                              comment.setText(mainText);
                              comment.setTag("less");

                          }else {
                              ellipsizeText(comment, mainText);
                          }

                      }
                  });
              }
            }
        });

    }

    /**
     * Joins the parts of mainText that end at each of the first four layout lines, drops 3 + 5 = 8
     * characters so the dots fit, and appends "...". For example, if line four ends at character
     * 180, then 172 characters plus the dots are shown.
     */
    private void ellipsizeText(TextView comment , String mainText){
        // extra characters cut off so the dots fit on the last visible line
        final int MAGIC_NUMBER = 5;

        final int maxLine = 4;
        String dotdot = "...";
        String showingText = "";


        try {

            int start = 0;

            for(int i = 0; i< maxLine ; i++){
                int end = comment.getLayout().getLineEnd(i);
                showingText += mainText.substring(start, end);
                start = end;
            }

            showingText = showingText.substring(0, showingText.length() - (dotdot.length() + MAGIC_NUMBER ));
            showingText += dotdot;
            comment.setText(showingText);
            comment.setTag("more");

        } catch (Exception e){
            // If the layout is missing or an index is out of range, the full text is shown
            // instead.
            comment.setText(mainText);
        }
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Holds the row's views, looked up once when the holder is created, so binding does not search
     * the view tree again.
     */
    class CommentViewHolder extends RecyclerView.ViewHolder
    {
        ImageView profileImage;
        TextView userName, comment, timeAgo;
        ImageView likeImage;
        TextView likesCounter, repliesCounter;
        LinearLayout likeLayout, replyLayout;
        ImageView listIcon;
        LinearLayout tagsLayout;
        TextView animeNameTag, episodeNameTag, newsNameTag;


        public CommentViewHolder(View itemView)
        {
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


        }
    }
    public void setOnItemClickListener(CommentsAdapter.onItemClickListener mListener) {
        listener = mListener;
    }

    /**
     * Each callback gets the adapter position of the tapped row; the caller looks up the item in
     * its own list.
     */
    public interface onItemClickListener {
        void onProfileClicked(int pos);
        void onLikeClicked(int pos);
        void onRepliesClicked(int pos);
        void onListMenuClicked(int pos);
        void onAnimeNameTagClicked(int pos);
        void onEpisodeNameTagClicked(int pos);
        void onNewsNameTagClicked(int pos);

    }
}
