/*
 * Binds a list of ChapterModel objects to chapter rows and forwards row taps to a single listener
 * as adapter positions. The adapter keeps the caller's list reference, so whoever changes that
 * list must also notify the adapter, and every bind reads the item at its position again. Taps on
 * the row and taps on the check mark go to separate callbacks, because the clickable icon takes
 * its own taps and does not pass them to the row.
 */
package com.dravinor.witcher.activites.manga;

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
import com.dravinor.witcher.R;

import java.util.List;

/**
 * Chapter rows: thumbnail, name and a check mark that is green once the chapter is read. A tap on
 * the row opens the chapter, a tap on the check mark toggles it.
 */
public class ChaptersAdapter extends RecyclerView.Adapter<ChaptersAdapter.ChapterViewHolder> {
    private final List<ChapterModel> items;
    private final Context context;
    /**
     * Null until setOnItemClickListener is called, so taps before then are ignored.
     */
    private onChapterClickListener listener;

    public ChaptersAdapter(Context context, List<ChapterModel> items) {
        this.context = context;
        this.items = items;
    }

    @NonNull
    @Override
    public ChapterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chapter_view_holder, parent, false);
        return new ChapterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ChapterViewHolder holder, int position) {
        ChapterModel item = items.get(position);
        // Caches both the original image and the centre-cropped one on disk, so a row scrolled
        // back into view loads from disk.
        Glide.with(context).setDefaultRequestOptions(new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .centerCrop()).load(item.getThumb_url()).into(holder.image);
        holder.name.setText(item.getName());
        // Both icons are set explicitly because a recycled holder still shows the icon of the row
        // it last displayed.
        holder.watchedIcon.setImageResource(item.isWatched()
                ? R.drawable.circle_check_mark_green : R.drawable.circle_check_mark_default);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface onChapterClickListener {
        void onChapterClick(int position);
        void onWatchedClick(int position);
    }

    public void setOnItemClickListener(onChapterClickListener mListener) {
        listener = mListener;
    }

    class ChapterViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView name;
        ImageView watchedIcon;

        ChapterViewHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.chapter_view_holder_image);
            name = itemView.findViewById(R.id.chapter_view_holder_name);
            watchedIcon = itemView.findViewById(R.id.chapter_watch_check_mark);
            itemView.setOnClickListener(v -> {
                if (listener != null) {
                    // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the row is
                    // being removed, and the listener receives that value unchanged.
                    listener.onChapterClick(getAdapterPosition());
                }
            });
            watchedIcon.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onWatchedClick(getAdapterPosition());
                }
            });
        }
    }
}
