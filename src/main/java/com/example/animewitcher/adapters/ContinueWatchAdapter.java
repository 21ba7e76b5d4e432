/*
 * Binds a list of ContinueWatchModel entries to rows that show a poster, the episode and anime
 * names and a watch progress bar. The typeView passed to the constructor picks one of two row
 * layouts. When it is 1, rows also show a relative time and a delete control. Each view holder
 * installs its click, long-click and delete listeners once, and they read the adapter's single
 * listener field only when fired, so setOnItemClickListener may be called before or after rows
 * exist.
 */
package com.example.animewitcher.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.example.animewitcher.R;
import com.example.animewitcher.models.ContinueWatchModel;
import com.example.animewitcher.utils.StaticMethods;

import java.util.List;

public class ContinueWatchAdapter extends RecyclerView.Adapter<ContinueWatchAdapter.ContinueWatchViewHolder> {

    /**
     * 0 selects the compact layout and 1 the large layout with time-ago text and a delete control.
     * It is set only by the constructor and read in onCreateViewHolder, onBindViewHolder and the
     * holder constructor, so every row in one adapter uses the same layout.
     */
    private int typeView = 0;
    private List<ContinueWatchModel> items;
    private final Context context;

    public ContinueWatchAdapter(Context context, List<ContinueWatchModel> items, int typeView) {
        this.items = items;
        this.context = context;
        this.typeView = typeView;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ContinueWatchViewHolder holder, final int position) {

        // Glide loads the poster asynchronously. On a recycled holder, this request replaces any
        // load still pending for that image view.
        Glide.with(context).load(items.get(position).getPoster()).into(holder.episodeImage);
        holder.episodeName.setText(items.get(position).getEpisode_name());
        holder.animeName.setText(items.get(position).getAnime_name());
        // ProgressBar clamps values outside its min and max, so the stored progress is shown on
        // the bar's own scale.
        holder.progressBar.setProgress(items.get(position).getProgress());
        // Only the large layout looks up timeAgo. In compact mode the field stays null, and this
        // guard keeps the call off it.
        if (typeView == 1){
            long date = items.get(position).getDate();
            holder.timeAgo.setText(StaticMethods.getTimeAgo(date));
        }
    }

    @NonNull
    @Override
    public ContinueWatchViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // viewType is ignored, so the layout choice rests on typeView alone.
        if (typeView == 0)
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.continue_watch_item, parent, false);
        else
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.continue_watch_item_large, parent, false);

        return new ContinueWatchViewHolder(view);
    }

    public class ContinueWatchViewHolder extends RecyclerView.ViewHolder {

        ImageView episodeImage;
        TextView episodeName,animeName,timeAgo;
        ProgressBar progressBar;
        RelativeLayout deleteLayout;

        public ContinueWatchViewHolder(@NonNull View itemView) {
            super(itemView);

            episodeImage = itemView.findViewById(R.id.episode_thumb);
            episodeName = itemView.findViewById(R.id.episode_name);
            animeName = itemView.findViewById(R.id.anime_name);
            progressBar = itemView.findViewById(R.id.progress_bar);
            // These views are looked up only for the large layout, which matches the typeView
            // guards in onBindViewHolder and further down here.
            if (typeView == 1){
                deleteLayout = itemView.findViewById(R.id.delete_layout);
                timeAgo = itemView.findViewById(R.id.continue_watch_item_time_ago);
            }


            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is
                    // being removed, and that value is passed to the listener unchanged.
                    if (listener != null)
                        listener.onItemClick(getAdapterPosition());
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (listener != null)
                        listener.onLongItemClickListener(getAdapterPosition());
                    // Returning true consumes the long press, so the ordinary click listener does
                    // not also fire when the finger lifts.
                    return true;
                }
            });

            // Guarded like the lookup above, because deleteLayout stays null in compact mode.
            if (typeView == 1)
                deleteLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null)
                            listener.onDeleteItemClickListener(getAdapterPosition());
                    }
                });

        }
    }

    /**
     * One callback shared by all holders. While it is null, taps, long presses and delete taps do
     * nothing.
     */
    private onItemClickListener listener;

    public void setOnItemClickListener(onItemClickListener listener) {
        this.listener = listener;
    }

    public interface onItemClickListener {

        void onItemClick(int pos);

        void onLongItemClickListener(int pos);

        void onDeleteItemClickListener(int pos);

    }

}
