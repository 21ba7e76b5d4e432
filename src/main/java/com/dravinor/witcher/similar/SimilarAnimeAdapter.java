/*
 * Shows a list of AnimeModel items as RecyclerView rows with a poster, name and type, and passes
 * row taps to a registered callback. onCreateViewHolder inflates the row layout, and each view
 * holder looks up its three views and installs its click handler once. onBindViewHolder fills
 * those views for a position. It loads the poster with Glide from the item's poster map ("medium")
 * or, when that map is null, from its poster URI. If either load fails, a retry is posted using
 * the AniList poster's "medium" entry. The click handler reads the adapter's listener field at tap
 * time, so the listener can be set after the adapter is built.
 */
package com.dravinor.witcher.similar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.dravinor.witcher.R;
import com.dravinor.witcher.models.AnimeModel;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.util.List;

public class SimilarAnimeAdapter extends RecyclerView.Adapter<SimilarAnimeAdapter.SimilarAnimeViewHolder>  {

    private List<AnimeModel> items;
    private final Context context;
    /**
     * Null until setOnItemClickListener is called; row taps are ignored while it is null.
     */
    private onItemClickListener listener;

    public interface onItemClickListener{
        void onItemClick(int position);
    }

    /**
     * Non-static inner class so its click handler can read the adapter's current listener field.
     */
    class SimilarAnimeViewHolder extends RecyclerView.ViewHolder{
        ImageView image;
        TextView name;
        TextView type;

        public SimilarAnimeViewHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.similar_anime_recycler_holder_image);
            name = itemView.findViewById(R.id.similar_anime_recycler_holder_name);
            type = itemView.findViewById(R.id.similar_anime_recycler_holder_type);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(listener !=  null){
                        // getAdapterPosition is read at click time, so it reflects the row's
                        // position after any moves; RecyclerView returns NO_POSITION (-1) when the
                        // item has been removed or layout is pending.
                        listener.onItemClick(getAdapterPosition());
                    }
                }
            });
        }
    }

    public SimilarAnimeAdapter(Context context, List<AnimeModel> items) {
        this.items = items;
        this.context = context;
    }

    @NonNull
    @Override
    public SimilarAnimeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view itself; the parent is still
        // passed so the layout params resolve.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.similar_anime_recycler_view_holder, parent, false);
        return new SimilarAnimeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final SimilarAnimeViewHolder holder, final int position) {
        // Falls back to the AniList poster when the primary poster fails to load
        RequestListener<Drawable> listener = new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                // A Handler with no arguments uses the current thread's Looper, so the fallback
                // request starts after this failure callback has returned.
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The position is read again when the runnable runs because the holder
                            // may have been rebound by then; a stale (-1) position or a missing
                            // AniList map throws, and the empty catch swallows it.
                            if(items.get(holder.getAbsoluteAdapterPosition()).getAniList_poster().get("medium") != null){
                                Glide.with(context).setDefaultRequestOptions(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter())
                                        .load(items.get(holder.getAbsoluteAdapterPosition()).getAniList_poster().get("medium")).into(holder.image);
                            }
                        } catch (Exception ignored) {}
                    }
                });
                // Returning false lets Glide carry on with its own failure handling on the target.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                return false;
            }
        };
        // A non-null poster map wins even if its "medium" entry is null; otherwise the URI is
        // used. Both branches share the listener, so a failure in either leads to the AniList
        // fallback.
        if(items.get(position).getPoster() != null) {
            Glide.with(context).setDefaultRequestOptions(
                            new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter())
                            .load(items.get(position).getPoster().get("medium"))
                            .listener(listener)
                            .into(holder.image);
        } else {
            Glide.with(context).setDefaultRequestOptions(
                            new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter())
                            .load(items.get(position).getPoster_uri())
                    .listener(listener)
                    .into(holder.image);
        }


        holder.name.setText(items.get(position).getName());
        holder.type.setText(items.get(position).getType());
    }

    @Override
    public int getItemCount() {
        // The list is the reference passed to the constructor, so a caller who changes it must
        // also call the adapter's notify methods.
        return items.size();
    }

    public void setOnItemClickListener(onItemClickListener mListener){
        this.listener = mListener;
    }
}
