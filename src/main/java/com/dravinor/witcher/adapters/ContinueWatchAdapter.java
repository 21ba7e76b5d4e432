/*
 * Shows a list of partly watched episodes, each with a Glide-loaded poster, the episode and show
 * names and a progress bar. One adapter-wide typeView, fixed in the constructor, picks the layout
 * for every row: 0 gives the compact layout and any other value gives the large one. Only the
 * value 1 also binds the relative time text and the delete button. The view holder reads typeView
 * and the listener from the enclosing adapter and reports taps, long presses and delete taps as
 * positions for the caller to map back into the list.
 */
package com.dravinor.witcher.adapters;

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

import com.dravinor.witcher.R;
import com.dravinor.witcher.models.ContinueWatchModel;
import com.dravinor.witcher.utils.StaticMethods;
import com.bumptech.glide.Glide;

import java.util.List;

public class ContinueWatchAdapter extends RecyclerView.Adapter<ContinueWatchAdapter.ContinueWatchViewHolder> {
    private List<ContinueWatchModel> items;
    private final Context context;
    /**
     * Null until setOnItemClickListener is called. Every handler checks it first, so taps made
     * before then are dropped.
     */
    private onItemClickListener listener;
    /**
     * Set only in the constructor and shared by all rows. The viewType argument of
     * onCreateViewHolder is ignored in favour of it.
     */
    private int typeView = 0;

    public ContinueWatchAdapter(Context context, List<ContinueWatchModel> items, int typeView) {
        this.items = items;
        this.context = context;
        this.typeView = typeView;
    }

    @NonNull
    @Override
    public ContinueWatchViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // Tests for 0, not 1. A value such as 2 therefore inflates the large layout but skips the
        // delete button and time text, which are bound only for exactly 1.
        if (typeView == 0) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.continue_watch_item, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.continue_watch_item_large, parent, false);
        }
        return new ContinueWatchViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ContinueWatchViewHolder holder, int position) {
        Glide.with(context)
                .load(items.get(position).getPoster()).into(holder.episodeImage);
        holder.episodeName.setText(items.get(position).getEpisode_name());
        holder.animeName.setText(items.get(position).getAnime_name());
        holder.progressBar.setProgress(items.get(position).getProgress());
        if(typeView == 1){
            // The compact layout has no time view, hence the guard. getDate is passed as a
            // millisecond value to StaticMethods.getTimeAgo, which produces the displayed text.
            long millisecond = items.get(position).getDate();
            holder.timeAgo.setText(StaticMethods.getTimeAgo(millisecond));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface onItemClickListener{
        void onItemClick(int position);
        void onLongItemClickListener(int position);
        void onDeleteItemClickListener(int position);
    }

    public void setOnItemClickListener(onItemClickListener mListener){
        listener = mListener;
    }

    public class ContinueWatchViewHolder extends RecyclerView.ViewHolder{
        ImageView episodeImage;
        TextView episodeName;
        TextView animeName;
        ProgressBar progressBar;
        TextView timeAgo;
        RelativeLayout deleteLayout;
        public ContinueWatchViewHolder(@NonNull View itemView) {
            super(itemView);
            episodeImage = itemView.findViewById(R.id.episode_thumb);
            episodeName = itemView.findViewById(R.id.episode_name);
            animeName = itemView.findViewById(R.id.anime_name);
            progressBar = itemView.findViewById(R.id.progress_bar);
            // Looked up only for typeView 1. With any other value these fields stay null, which is
            // why the delete listener below repeats the same check.
            if(typeView == 1) {
                deleteLayout = itemView.findViewById(R.id.delete_layout);
                timeAgo = itemView.findViewById(R.id.continue_watch_item_time_ago);
            }
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition is read when the tap happens, so the reported index
                    // follows any moves made since the row was bound.
                    if(listener != null){
                        listener.onItemClick(getAdapterPosition());
                    }
                }
            });
            // Returning true consumes the long press, so the release that follows does not also
            // fire onItemClick.
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if(listener != null){
                        listener.onLongItemClickListener(getAdapterPosition());
                    }
                    return true;
                }
            });
            if(typeView == 1) {
                deleteLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onDeleteItemClickListener(getAdapterPosition());
                        }
                    }
                });
            }
        }
    }
}
