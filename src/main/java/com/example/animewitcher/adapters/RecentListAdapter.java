/*
 * Binds RecentModel entries to rows. Each row shows the anime's name and poster from the entry's
 * nested anime item, the episode name, and a relative time built from the entry's date. typeView
 * picks between two row layouts but is read only when holders are created, so holders made before
 * setTypeView keep their old layout. Holders forward row taps, long presses and episode-name taps
 * to one listener field that they read when fired.
 */
package com.example.animewitcher.adapters;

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
import com.example.animewitcher.models.RecentModel;
import com.example.animewitcher.utils.StaticMethods;

import java.util.List;

public class RecentListAdapter extends RecyclerView.Adapter<RecentListAdapter.RecentViewHolder> {

    /**
     * 0 selects recent_view_item and any other value selects recent_view_item2. It changes only
     * through setTypeView.
     */
    private int typeView = 0;
    public List<RecentModel> items;
    private final Context context;

    public RecentListAdapter(Context context, List<RecentModel> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public int getTypeView() {
        return typeView;
    }

    @Override
    public void onBindViewHolder(@NonNull RecentListAdapter.RecentViewHolder holder, final int position) {

        // getAnimeItem is dereferenced for both the name and the poster, so each entry needs a
        // non-null anime item.
        holder.animeName.setText(items.get(position).getAnimeItem().getName());
        holder.episodeName.setText(items.get(position).getEpisode_name());
        long date = items.get(position).getDate();
        // The stored date is passed to StaticMethods.getTimeAgo, which turns it into relative
        // text.
        holder.timeAgo.setText(StaticMethods.getTimeAgo(date));

        // fitCenter keeps the whole poster visible inside the image view, and
        // DiskCacheStrategy.ALL keeps both the original and the transformed image on disk.
        Glide.with(context).setDefaultRequestOptions(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter()).load(items.get(position).getAnimeItem().getPoster_uri()).into(holder.image);

    }

    @NonNull
    @Override
    public RecentListAdapter.RecentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // viewType is ignored, so all rows created in one pass share the layout typeView selects.
        if (typeView == 0)
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recent_view_item, parent, false);
        else
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recent_view_item2, parent, false);
        return new RecentViewHolder(view);
    }

    class RecentViewHolder extends RecyclerView.ViewHolder {

        TextView type;
        ImageView image;
        TextView animeName, episodeName, timeAgo;

        public RecentViewHolder(@NonNull View itemView) {
            super(itemView);

            image = itemView.findViewById(R.id.recent_item_image_view);
            animeName = itemView.findViewById(R.id.recent_item_anime_name);
            episodeName = itemView.findViewById(R.id.recent_item_ep_name);
            timeAgo = itemView.findViewById(R.id.recent_item_time_ago);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                        listener.onItemClick(getAdapterPosition());
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (listener != null)
                        listener.onLongItemClick(getAdapterPosition());
                    // Returning true consumes the long press, so onItemClick does not also fire
                    // on release.
                    return true;
                }
            });

            // The episode name has its own click listener, so a tap on it goes to
            // onEpisodeNameClicked rather than to the row's onItemClick.
            episodeName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                        listener.onEpisodeNameClicked(getAdapterPosition());
                }
            });

        }
    }

    private onItemClickListener listener;

    public void setOnItemClickListener(onItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Affects only holders created after this call; existing holders keep the layout they were
     * inflated with.
     */
    public void setTypeView(int typeView) {
        this.typeView = typeView;
    }

    public interface onItemClickListener {

        void onItemClick(int pos);

        void onEpisodeNameClicked(int adapterPosition);

        void onLongItemClick(int adapterPosition);
    }

}
