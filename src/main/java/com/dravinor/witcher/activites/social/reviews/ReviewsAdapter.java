/*
 * Displays the full review list in a RecyclerView. Each row shows the author, a relative time, the
 * review text cut to four lines, like and reply counters, a like-state icon and an optional anime
 * tag. onBindViewHolder fills a row from the public items list and passes taps by adapter position
 * to the onItemClickListener. It shows a dots icon on the signed-in user's own reviews and a flag
 * icon on others. checkTextToEllipsize and ellipsizeText share the TextView tag, "more" or "less",
 * to switch between the cut text and the full text on each tap.
 */
package com.dravinor.witcher.activites.social.reviews;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dravinor.witcher.R;
import com.dravinor.witcher.activites.social.reviews.models.ReviewModel;
import com.dravinor.witcher.utils.SharedPrefHelper;
import com.dravinor.witcher.utils.StaticMethods;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReviewsAdapter extends RecyclerView.Adapter<ReviewsAdapter.ReviewViewHolder>{

    /**
     * Bound by position; getItemCount reads its size, so it must not be null.
     */
    public List<ReviewModel> items;
    private final Context context;
    private onItemClickListener listener;

    public ReviewsAdapter(Context context, List<ReviewModel> items) {
        this.items = items;
        this.context = context;
    }

    @NonNull
    @Override
    public ReviewViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.review_item_view_holder,parent,false);
        return new ReviewViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ReviewViewHolder holder, int position) {

        // The whole bind is wrapped so that an exception on one item, such as a missing user map
        // or date, is logged instead of crashing. The row then keeps whatever was set before the
        // failure.
        try {


            Map<String, Object> userMap = new HashMap<>();
            userMap.putAll(items.get(position).getUser());

                Glide.with(context).setDefaultRequestOptions(new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.profile_icon).fitCenter())
                        .load((String) userMap.get("pic"))
                        .into(holder.profileImage);


            holder.userName.setText((String) userMap.get("name"));
            checkTextToEllipsize(holder.reviewText, items.get(position).getReview_text());
            long millisecond = items.get(position).getDate().toDate().getTime();
            holder.timeAgo.setText(StaticMethods.getTimeAgo(millisecond));

            // The liked state depends only on whether the item carries a like model.
            if (items.get(position).getLikeModel() != null) {
                holder.likeImage.setImageResource(R.drawable.heart_icon_color_accent);
            } else {
                holder.likeImage.setImageResource(R.drawable.heart_icon_default);
            }
            // Compares the review's user_id with the id stored in shared preferences, using the
            // holder view's context. A match shows the owner menu icon; anything else, including
            // no stored id, shows the flag.
            if(items.get(position).getUser_id().equals(SharedPrefHelper.getStringData(holder.commentLayout.getContext(),SharedPrefHelper.user_doc_id))){
                holder.listIcon.setImageResource(R.drawable.dots_icon);
            }else {
                holder.listIcon.setImageResource(R.drawable.flag_icon);
            }

            // When shown, the tag displays the raw anime_id of the review.
            if(items.get(position).isShowAnimeTag()) {
                holder.animeTagText.setVisibility(View.VISIBLE);
                holder.animeTagText.setText(items.get(position).getAnime_id());
            }else {
                holder.animeTagText.setVisibility(View.GONE);
            }
            holder.likesCounter.setText(String.valueOf(items.get(position).getLikes()));
            holder.repliesCounter.setText(String.valueOf(items.get(position).getReplies()));


            // These handlers call the listener without a null check, so it must be set before
            // taps. The long-press handler in the holder does check for null.
            holder.likeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onLikeClicked(holder.getAdapterPosition());
                }
            });

            holder.commentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onRepliesClicked(holder.getAdapterPosition());
                }
            });

            holder.listIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onListMenuClicked(holder.getAdapterPosition());
                }
            });

            holder.profileImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onProfileClicked(holder.getAdapterPosition());
                }
            });

            holder.userName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onProfileClicked(holder.getAdapterPosition());
                }
            });

            holder.animeTagText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onAnimeTagClicked(holder.getAdapterPosition());
                }
            });
        }catch (Exception e){
            Log.e("reviews adapter error",e.getMessage());
        }
    }

    /**
     * Sets the full text with a four-line limit and clears any click listener left over on a
     * recycled view. The line count is known only after layout, so the check runs in a posted
     * Runnable.
     */
    private void checkTextToEllipsize(TextView comment, String data) {
        final String mainText = data;
        comment.setMaxLines(4);
        comment.setText(mainText);
        comment.setOnClickListener(null);
        comment.post(new Runnable() {
            @Override
            public void run() {
                // By the time the Runnable runs, the recycled view may show a different review;
                // comparing the text skips the stale work.
                if(!TextUtils.equals(comment.getText(), mainText)){
                    return;
                }
                // Only text that wraps past four lines gets the cut form and the toggle; shorter
                // text keeps the plain text and no click listener.
                if(comment.getLineCount() > 4){
                    ellipsizeText(comment,mainText);
                    comment.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The tag "more" means the text is currently cut, so a tap shows the
                            // whole text with no line limit and sets "less". Any other tag cuts it
                            // again through ellipsizeText, which sets "more".
                            if(comment.getTag().equals("more")){
                                comment.setMaxLines(Integer.MAX_VALUE);
                                comment.setText(mainText);
                                comment.setTag("less");
                            }else{
                                ellipsizeText(comment,mainText);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Rebuilds the text of the first four lines from the layout's line-end offsets, removes the
     * last 8 characters (3 for the dots plus 5 more) and appends "...". For example, if the four
     * lines hold 120 characters, 112 are kept and 115 are shown.
     */
    private void ellipsizeText(TextView comment,String mainText) {
        String dotdot = "...";
        String showingText = "";
        int startLineIndex = 0;
        // text lines to show
        int lines = 4;
        try {
            for(int i = 0;i< lines; i++){
                // getLineEnd(i) is the character offset just past line i, so the substrings placed
                // end to end give exactly the text of the first four lines.
                int endLineIndex = comment.getLayout().getLineEnd(i);
                String line = mainText.substring(startLineIndex,endLineIndex);
                showingText = showingText  + line;
                startLineIndex = endLineIndex;
            }
            final int MAGIC_NUMBER = 5;
            String cuttedText = showingText.substring(0,showingText.length() - (dotdot.length() + MAGIC_NUMBER ));
            String moreText =  cuttedText + dotdot;
            comment.setText(moreText);
            comment.setTag("more");
        }catch (StringIndexOutOfBoundsException e){
            comment.setText(mainText);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setOnItemClickListener(onItemClickListener mListener){
        this.listener = mListener;
    }
    /**
     * Each callback gets the adapter position, except onFilterClicked, which takes no arguments.
     * onLongListMenuClicked is triggered by a long press anywhere on the row.
     */
    public interface onItemClickListener{
        void onFilterClicked();
        void onLikeClicked(int position);
        void onRepliesClicked(int position);
        void onListMenuClicked(int position);
        void onLongListMenuClicked(int position);
        void onProfileClicked(int position);
        void onAnimeTagClicked(int position);
    }
    class ReviewViewHolder extends RecyclerView.ViewHolder{
        ImageView profileImage;
        TextView userName, timeAgo, reviewText;
        LinearLayout likeLayout,commentLayout;
        ImageView likeImage;
        TextView likesCounter,repliesCounter;
        ImageView listIcon;
        TextView animeTagText;

        public ReviewViewHolder(@NonNull View itemView) {
            super(itemView);
            profileImage = itemView.findViewById(R.id.review_profile_image);
            userName = itemView.findViewById(R.id.review_item_user_name);
            timeAgo = itemView.findViewById(R.id.review_item_time_ago);
            reviewText = itemView.findViewById(R.id.review_item_review_text);
            likeLayout = itemView.findViewById(R.id.like_layout);
            commentLayout = itemView.findViewById(R.id.comment_layout);
            likeImage =  itemView.findViewById(R.id.review_like_image);
            likesCounter = itemView.findViewById(R.id.likes_counter);
            repliesCounter = itemView.findViewById(R.id.replies_counter);
            listIcon = itemView.findViewById(R.id.review_bottom_sheet_icon);
            animeTagText = itemView.findViewById(R.id.review_item_anime_tag);

            // The long press reports the row position but returns false, so the event is not
            // consumed.
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if(listener != null){
                        listener.onLongListMenuClicked(getAdapterPosition());
                    }
                    return false;
                }
            });
        }
    }
}
