/*
 * Renders RecentModel entries as RecyclerView rows showing the anime's name and poster, the
 * episode name, and a relative time that StaticMethods.getTimeAgo derives from the entry's stored
 * date. typeView picks one of two row layouts when a holder is created, and both layouts are
 * searched for the same view ids. Row clicks, long presses and taps on the episode name reach one
 * listener as absolute adapter positions. typeView is read only at creation, so call setTypeView
 * before rows are made or already-created holders keep the old layout.
 */
package com.example.animewitcher.recent;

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

    public List<RecentModel> items;
    private final Context context;

    private onItemClickListener listener;
    /**
     * 0 selects recent_view_item; any other value selects recent_view_item2.
     */
    private int typeView = 0;

    public RecentListAdapter(Context context, List<RecentModel> items) {
        this.items = items;
        this.context = context;
    }

    @NonNull
    @Override
    public RecentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // The choice uses typeView, not the viewType argument. This class does not override
        // getItemViewType, so every row shares one view type and the layout is set adapter-wide.
        if (typeView == 0) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recent_view_item, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recent_view_item2, parent, false);
        }
        return new RecentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecentViewHolder holder, int position) {
        // Each entry's getAnimeItem must be non-null; it supplies both the name here and the
        // poster below.
        holder.animeName.setText(items.get(position).getAnimeItem().getName());
        holder.episodeName.setText(items.get(position).getEpisode_name());
        // The stored date is a millisecond value, handed as is to getTimeAgo for text such as a
        // duration since that moment.
        long millisecond = items.get(position).getDate();
        holder.timeAgo.setText(StaticMethods.getTimeAgo(millisecond));
        Glide
                .with(context)
                .setDefaultRequestOptions(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter())
                .load(items.get(position).getAnimeItem().getPoster_uri())
                .into(holder.image);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public int getTypeView() {
        return typeView;
    }

    /**
     * Existing holders are not re-inflated. The new layout appears only in holders created after
     * this call, for example after the adapter is set on the RecyclerView again.
     */
    public void setTypeView(int typeView) {
        this.typeView = typeView;
    }

    public interface onItemClickListener {
        void onItemClick(int position);

        void onLongItemClick(int position);

        void onEpisodeNameClicked(int adapterPosition);
    }

    public void setOnItemClickListener(onItemClickListener mListener) {
        listener = mListener;
    }

    class RecentViewHolder extends RecyclerView.ViewHolder {
        TextView type;
        ImageView image;
        TextView animeName;
        TextView episodeName;
        TextView timeAgo;

        public RecentViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.recent_item_image_view);
            animeName = itemView.findViewById(R.id.recent_item_anime_name);
            episodeName = itemView.findViewById(R.id.recent_item_ep_name);

            timeAgo = itemView.findViewById(R.id.recent_item_time_ago);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // getAbsoluteAdapterPosition gives the row's position in the
                        // RecyclerView's whole adapter, or -1 (NO_POSITION) if the row is no
                        // longer bound. Listeners should check for -1 before indexing items.
                        listener.onItemClick(getAbsoluteAdapterPosition());
                    }
                }
            });
            // Returning true consumes the long press, so releasing it does not also fire the
            // click listener.
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (listener != null) {
                        listener.onLongItemClick(getAbsoluteAdapterPosition());
                    }
                    return true;
                }
            });
            // The episode name has its own click listener, so a tap on it consumes the click. That
            // tap reaches onEpisodeNameClicked instead of the row's onItemClick.
            episodeName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onEpisodeNameClicked(getAbsoluteAdapterPosition());
                    }
                }
            });
        }
    }
}
