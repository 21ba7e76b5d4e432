/*
 * Binds a list of RecentMangaModel entries to rows showing the manga name, the chapter, a relative
 * time and a poster loaded with Glide. When the primary poster fails, the request listener
 * schedules a second load of the AniList poster into the same ImageView. Row taps, row long
 * presses and taps on the chapter text are forwarded by adapter position to one listener set
 * through setOnItemClickListener. Until a listener is set, these touches do nothing.
 */
package com.dravinor.witcher.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dravinor.witcher.R;
import com.dravinor.witcher.fragments.home_fragment.RecentMangaModel;
import com.dravinor.witcher.utils.StaticMethods;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.util.List;

public class RecentMangaAdapter extends RecyclerView.Adapter<RecentMangaAdapter.RecentMangaViewHolder> {

    private final Context context;
    /**
     * Read directly on every bind and count, so callers that change it must notify the adapter
     * themselves. A null list yields zero rows.
     */
    public List<RecentMangaModel> items;
    /**
     * Null until setOnItemClickListener is called. The holders read it at click time, so a
     * listener set after rows exist still receives events.
     */
    private onItemClickListener listener;


    public RecentMangaAdapter(Context context, List<RecentMangaModel> items) {
        this.context = context;
        this.items = items;

    }

    @NonNull
    @Override
    public RecentMangaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recent_manga_view_item, parent, false);
        return new RecentMangaViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecentMangaViewHolder holder, int position) {
        // Held in a local so the failure callback below can read the same item's fallback URL
        // later.
        RecentMangaModel item = items.get(position);
        holder.mangaName.setText(item.getManga_name());
        holder.chapterName.setText(item.getChapter_name());
        holder.timeAgo.setText(StaticMethods.getTimeAgo(item.getDate()));
        RequestListener<Drawable> requestListener = new RequestListener<Drawable>() {
            // Glide does not allow starting a load from inside a request callback, so the retry is
            // posted to run after this callback returns. Returning false still lets Glide finish
            // its own failure handling on the target.
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                // Fall back to the AniList poster when the main poster fails to load
                new Handler().post(() -> {
                    // Any exception from the fallback load is swallowed, leaving whatever the
                    // failed request left in the ImageView.
                    try {
                        Object fallbackPoster = item.getPoster_url_aniList();
                        // With no AniList URL there is no retry, and the image stays as the failed
                        // request left it.
                        if (fallbackPoster != null) {
                            Glide.with(context)
                                    .setDefaultRequestOptions(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter())
                                    .load(fallbackPoster)
                                    .into(holder.image);
                        }
                    } catch (Exception ignored) {

                    }

                });


                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                // False lets Glide set the loaded drawable on the target as usual.
                return false;
            }
        };
        // Same cache and fitCenter options as the fallback, so both images are scaled and cached
        // alike.
        Glide.with(context)
                .setDefaultRequestOptions(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter())
                .load(item.getPoster_url())
                .listener(requestListener)
                .into(holder.image);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    class RecentMangaViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView mangaName;
        TextView timeAgo;
        TextView chapterName;

        public RecentMangaViewHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.recent_manga_item_image_view);
            mangaName = itemView.findViewById(R.id.recent_manga_item_name);
            chapterName = itemView.findViewById(R.id.recent_manga_item_chapter_name);
            timeAgo = itemView.findViewById(R.id.recent_manga_item_time_ago);

            itemView.setOnClickListener(view -> {
                // NO_POSITION means the holder is being removed or is waiting for layout, so the
                // tap is dropped instead of forwarding an invalid index.
                int position = getBindingAdapterPosition();
                if (listener != null && position != RecyclerView.NO_POSITION) {
                    listener.onItemClick(position);
                }
            });

            itemView.setOnLongClickListener(view -> {
                int position = getBindingAdapterPosition();
                if (listener != null && position != RecyclerView.NO_POSITION) {
                    listener.onLongItemClick(position);
                    // The long press is consumed only when it was forwarded. Otherwise false
                    // leaves it unhandled.
                    return true;
                }
                return false;
            });

            // A clickable child takes its own touches, so taps on the chapter text reach
            // onChapterNameClicked instead of onItemClick.
            chapterName.setOnClickListener(view -> {
                int position = getBindingAdapterPosition();
                if (listener != null && position != RecyclerView.NO_POSITION) {
                    listener.onChapterNameClicked(position);
                }
            });
        }
    }

    /**
     * Every callback receives a binding-adapter position that indexes items.
     */
    public interface onItemClickListener {
        void onItemClick(int position);

        void onChapterNameClicked(int position);

        void onLongItemClick(int position);
    }

    public void setOnItemClickListener(onItemClickListener listener) {
        this.listener = listener;
    }

}
