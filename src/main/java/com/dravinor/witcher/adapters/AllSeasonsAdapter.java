/*
 * Binds a list of season names to rows inflated from season_view_holder and forwards taps to one
 * optional listener by row position. The list is held by reference, not copied, so a caller that
 * changes it must notify the adapter itself. The listener may be set at any time, because each tap
 * reads the field when it happens.
 */
package com.dravinor.witcher.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dravinor.witcher.R;

import java.util.List;

/**
 * One text row per season name; a tap reports the position.
 */
public class AllSeasonsAdapter extends RecyclerView.Adapter<AllSeasonsAdapter.SeasonViewHolder> {
    private final List<String> items;
    private final Context context;
    /**
     * Null until setOnItemClickListener is called, so taps before then do nothing.
     */
    private onItemClickListener listener;

    public AllSeasonsAdapter(Context context, List<String> items) {
        this.context = context;
        this.items = items;
    }

    @NonNull
    @Override
    public SeasonViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.season_view_holder, parent, false);
        return new SeasonViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SeasonViewHolder holder, int position) {
        holder.name.setText(items.get(position));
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

    class SeasonViewHolder extends RecyclerView.ViewHolder {
        TextView name;

        SeasonViewHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.season_view_holder_name);
            // One click listener per holder, set once at creation and kept as the holder is
            // rebound to other rows.
            itemView.setOnClickListener(v -> {
                if (listener != null) {
                    // The position is read at tap time, so it matches the row the holder shows now
                    // rather than the one it was created for.
                    listener.onItemClick(getAdapterPosition());
                }
            });
        }
    }
}
