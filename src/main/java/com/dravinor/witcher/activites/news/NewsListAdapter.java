/*
 * Binds news items into rows, using the compact layout when the adapter's type is 1 and the full
 * layout for any other value. Each row gets a Glide thumbnail, the title, a relative time and an
 * anime-link icon shown only when the item has an anime id. Taps on the row, the comments icon and
 * the anime icon go to one onItemClickListener with the holder's current adapter position. The
 * host fills and changes the shared list and tells the adapter when it does.
 */
package com.dravinor.witcher.activites.news;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravinor.witcher.R;
import com.dravinor.witcher.models.news.NewsModel;
import com.dravinor.witcher.utils.StaticMethods;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

public class NewsListAdapter extends RecyclerView.Adapter<NewsListAdapter.NewsViewHolder> {

    /**
     * The same list object the host changes; this adapter only reads it.
     */
    private List<NewsModel> items;
    private onItemClickListener listener;
    /**
     * Sets the layout for every row: 1 gives the compact row and any other value the full row.
     */
    private int type;

    class NewsViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView title;
        TextView date;
        ImageView comments;
        ImageView animeLink;
        public NewsViewHolder(View itemView) {
            super(itemView);
            image =itemView.findViewById(R.id.news_view_holder_image);
            title =itemView.findViewById(R.id.news_view_Holder_title);
            date =itemView.findViewById(R.id.news_view_holder_date);
            comments =itemView.findViewById(R.id.news_comments);
            animeLink =itemView.findViewById(R.id.anime_link);
        }
    }
    private Context context;
    public NewsListAdapter(Context context, List<NewsModel> items, int type) {
        this.items = items;
        this.context = context;
        this.type = type;
    }

    @Override
    public NewsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (type == 1) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.news_view_holder_small, parent, false);
        }else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.news_view_holder, parent, false);
        }
        return new NewsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final NewsViewHolder holder, int position) {

        // Default options here use DiskCacheStrategy.ALL and fitCenter for the thumbnail request.
        Glide.with(context)
                .setDefaultRequestOptions(new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .fitCenter())
                .load(items.get(position).getThumb_link())
                .into(holder.image);
        holder.title.setText(items.get(position).getTitle());
        long millisecond;
        // The Firestore timestamp is used when present, converted to milliseconds; otherwise the
        // row falls back to the long set by setDate, which Algolia items use.
        if (items.get(position).getDate_created() != null){
            millisecond = items.get(position).getDate_created().toDate().getTime();
        }else {
            millisecond = items.get(position).getDate();
        }

        holder.date.setText(StaticMethods.getTimeAgo(millisecond));
        // Set in both directions because holders are reused, so a row without an anime id never
        // keeps the icon from an earlier item.
        if (items.get(position).getAnime_id() != null)
            holder.animeLink.setVisibility(View.VISIBLE);
        else
            holder.animeLink.setVisibility(View.GONE);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    // The position is read at tap time, so it matches the item's current place in
                    // the list even if rows moved after binding.
                    listener.onItemClick(holder.getAdapterPosition());
            }
        });

        holder.comments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null){
                    listener.onCommentsClicked(holder.getAdapterPosition());
                }
            }
        });

        holder.animeLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null){
                    listener.onAnimeLinkClicked(holder.getAdapterPosition());
                }
            }
        });
    }



    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Implemented by the host screen; each method gets the adapter position of the tapped row.
     */
    public interface onItemClickListener{
        public void onItemClick(int position);
        public void onCommentsClicked(int position);
        public void onAnimeLinkClicked(int position);
    }

    public void setOnItemClickListener(onItemClickListener mListener){
        listener = mListener;
    }

}
