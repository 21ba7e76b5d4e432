/*
 * Binds a list of WallpaperModel items to thumbnail cells in a RecyclerView, loading each
 * thumbnail URI through Glide. A tap on a cell goes to one optional listener as the adapter
 * position. The list is stored as the same reference that was passed in, so a caller that changes
 * it must notify the adapter.
 */
package com.dravinor.witcher.wallpapers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.dravinor.witcher.R;

import java.util.List;

/**
 * Wallpaper thumbnails; a tap reports the position.
 */
public class WallpapersAdapter extends RecyclerView.Adapter<WallpapersAdapter.WallpaperViewHolder> {
    private final List<WallpaperModel> items;
    private final Context context;
    /**
     * May be set or replaced at any time; holders read it when a click happens, so cells created
     * before it was set still report.
     */
    private onItemClickListener listener;

    public WallpapersAdapter(Context context, List<WallpaperModel> items) {
        this.context = context;
        this.items = items;
    }

    @NonNull
    @Override
    public WallpaperViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the item view to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wallpaper_view_holder, parent, false);
        return new WallpaperViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull WallpaperViewHolder holder, int position) {
        // The default options are set on the request manager for the context at every bind; ALL
        // keeps both source and resized data on disk, and centerCrop fills the cell.
        Glide.with(context).setDefaultRequestOptions(new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .centerCrop()).load(items.get(position).getThumb_uri()).into(holder.image);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface onItemClickListener {
        void onItemClick(int position);
    }

    public void setOnItemClickListener(onItemClickListener mListener) {
        listener = mListener;
    }

    class WallpaperViewHolder extends RecyclerView.ViewHolder {
        ImageView image;

        WallpaperViewHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.wallpaper_view_holder_image);
            // The position is read at click time rather than captured at bind, so it follows item
            // moves since binding.
            itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onItemClick(getAdapterPosition());
                }
            });
        }
    }
}
