/*
 * Binds a list of EpisodeModel to RecyclerView rows, each showing a Glide-loaded thumbnail, the
 * episode name and a check mark whose drawable follows isWatched. The adapter keeps the caller's
 * list reference, so after changing that list the caller must issue RecyclerView notify calls for
 * rows to redraw. Taps on the image, card, check mark and comments icon are wired once per holder
 * and forwarded as adapter positions to the single listener from setOnItemClickListener. Taps made
 * while no listener is set are ignored.
 */
package com.example.animewitcher.episodes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.example.animewitcher.R;

import java.util.List;

public class EpisodesAdapter extends RecyclerView.Adapter<EpisodesAdapter.EpisodeViewHolder> {

    /**
     * Public and shared with the caller; bind and count read it live, so it must not be null.
     */
    public List<EpisodeModel> items;
    private final Context context;
    /**
     * Null until setOnItemClickListener is called; every click handler checks it before use.
     */
    private onItemClickListener listener;

    public EpisodesAdapter(Context context, List<EpisodeModel> items) {
        this.items = items;
        this.context = context;
    }

    @NonNull
    @Override
    public EpisodeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false lets the row's layout params resolve while
        // leaving attachment to RecyclerView.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_episode_view_holder, parent, false);
        return new EpisodeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull EpisodeViewHolder holder, int position) {
        // Caches both source and transformed images on disk and scales with fitCenter. Loading
        // into the same ImageView replaces any earlier request for it, so a recycled row does not
        // end up with its previous episode's thumbnail.
        Glide
                .with(context)
                .setDefaultRequestOptions(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter())
                .load(items.get(position).getThumb_uri())
                .into(holder.image);
        holder.name.setText(items.get(position).getName());
        // Both branches set the icon explicitly because holders are recycled. Setting it only when
        // watched would leave a green mark on an unwatched row.
        if (items.get(position).isWatched()) {
            holder.watchedIcon.setImageResource(R.drawable.circle_check_mark_green);
        } else {
            holder.watchedIcon.setImageResource(R.drawable.circle_check_mark_default);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Each callback receives the row's adapter position, which the receiver uses to index items.
     */
    public interface onItemClickListener {
        void onItemClick(int position);

        void onCommentsClicked(int position);

        void onWatchedClick(int position);

        void onItemMenuClick(int position, View view);
    }

    public void setOnItemClickListener(onItemClickListener mListener) {
        listener = mListener;
    }

    /**
     * Inner rather than static so the click handlers read the adapter's listener at click time. A
     * listener set after holders exist still receives clicks.
     */
    class EpisodeViewHolder extends RecyclerView.ViewHolder {
        TextView timeLength;
        ImageView image;
        TextView name;
        ImageView watchedIcon;
        ImageView commentsIcon;
        CardView episodeCardView;

        public EpisodeViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.episode_view_holder_image);
            name = itemView.findViewById(R.id.episode_view_holder_name);
            watchedIcon = itemView.findViewById(R.id.episode_item_watch_check_mark);
            commentsIcon = itemView.findViewById(R.id.episode_item_comments);
            episodeCardView = itemView.findViewById(R.id.episode_card_view);
            // getAdapterPosition is -1 (NO_POSITION) while a removed row awaits layout, and that
            // value is passed on unchecked. Listeners must therefore check for it before indexing
            // items.
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(getAdapterPosition());
                    }
                }
            });
            // Card taps go to the same onItemClick as image taps, so the whole card acts as one
            // target.
            episodeCardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(getAdapterPosition());
                    }
                }
            });
            watchedIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onWatchedClick(getAdapterPosition());
                    }
                }
            });
            commentsIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onCommentsClicked(getAdapterPosition());
                    }
                }
            });
        }

    }
}
