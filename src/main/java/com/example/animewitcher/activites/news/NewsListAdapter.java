/*
 * Binds a list of news models to rows, using either a small or a full layout chosen by the type
 * given at construction. The list is the caller's own instance, so the caller's additions and
 * removals are what it shows once notified. Row and anime-link taps are passed to the caller
 * through onItemClickListener, using the holder's current adapter position.
 */
package com.example.animewitcher.activites.news;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.example.animewitcher.R;
import com.example.animewitcher.models.news.NewsModel;
import com.example.animewitcher.utils.StaticMethods;

import java.util.List;

public class NewsListAdapter extends RecyclerView.Adapter<NewsListAdapter.NewsViewHolder> {

    private Context context;
    /**
     * Not copied; the adapter reads the caller's list directly.
     */
    private List<NewsModel> items;
    private onItemClickListener listener;
    /**
     * Value 1 selects the small layout; any other value selects the full one.
     */
    private int type;


    public NewsListAdapter(Context context, List<NewsModel> items, int type) {
        this.items = items;
        this.context = context;
        this.type = type;
    }


    @Override
    public int getItemCount() {
        return items.size();
    }


    @Override
    public NewsListAdapter.NewsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        if (type == 1) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.news_view_holder_small, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.news_view_holder, parent, false);
        }
        return new NewsViewHolder(v);
    }


    @Override
    public void onBindViewHolder(final @NonNull NewsViewHolder holder, final int position) {
        // Caches both original and transformed images on disk, and fits them inside the view
        // without cropping.
        Glide.with(context)
                .setDefaultRequestOptions(new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .fitCenter())
                .load(items.get(position).getThumb_link()).into(holder.image);

        holder.title.setText(items.get(position).getTitle());
        // Uses the Firestore timestamp in milliseconds when date_created is set; otherwise it
        // falls back to the long stored by setDate.
        long date = items.get(position).getDate_created() != null ?
                items.get(position).getDate_created().toDate().getTime() :
                items.get(position).getDate();
        holder.date.setText(StaticMethods.getTimeAgo(date));

        // Both branches set visibility because holders are recycled; without the GONE branch a row
        // could keep a link icon from an earlier item.
        if (items.get(position).getAnime_id() != null) {
            holder.animeLink.setVisibility(View.VISIBLE);
        } else {
            holder.animeLink.setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition is read when the tap happens, so after removals it still
                // matches the current list index. setOnItemClickListener must be called before any
                // row is tapped.
                listener.onItemClick(holder.getAdapterPosition());
            }
        });

        holder.animeLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAnimeLinkClicked(holder.getAdapterPosition());
                }
            }
        });
    }


    public void setOnItemClickListener(onItemClickListener listener) {
        this.listener = listener;
    }


    public interface onItemClickListener {
        void onItemClick(int position);

        void onAnimeLinkClicked(int position);
    }


    /**
     * Caches the row's views once so binding does not look them up again.
     */
    class NewsViewHolder extends RecyclerView.ViewHolder {

        ImageView image;
        TextView title;
        TextView date;
        ImageView animeLink;

        public NewsViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.news_view_holder_image);
            title = itemView.findViewById(R.id.news_view_Holder_title);
            date = itemView.findViewById(R.id.news_view_holder_date);
            animeLink = itemView.findViewById(R.id.anime_link);
        }
    }
}
