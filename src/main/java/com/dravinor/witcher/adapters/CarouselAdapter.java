/*
 * Shows a list of AnimeModel items as carousel cards. Each card loads its cover image with Glide
 * and shows the item's name. A tap on a card is passed, with its adapter position, to the one
 * listener set through setOnItemClickListener. The constructor keeps a reference to the caller's
 * list, so later edits to that list only appear after the adapter is notified.
 */
package com.dravinor.witcher.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dravinor.witcher.R;
import com.dravinor.witcher.models.AnimeModel;

import java.util.List;

public class CarouselAdapter extends RecyclerView.Adapter<CarouselAdapter.CarouselViewHolder> {
    private List<AnimeModel> items;
    private final Context context;
    /**
     * This listener may stay null, and taps are then ignored.
     */
    private onItemClickListener listener;

    public CarouselAdapter(List<AnimeModel> items, Context context) {
        this.items = items;
        this.context = context;
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull CarouselViewHolder holder, int position) {
        // Glide is bound to the context given to the constructor, which is also the context used
        // to inflate rows.
        Glide.with(context).load(items.get(position).getCover_uri()).into(holder.imageView);
        holder.name.setText(items.get(position).getName());
    }

    @NonNull
    @Override
    public CarouselViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_carousel, parent, false);
        return new CarouselViewHolder(view);
    }

    public class CarouselViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView name;

        public CarouselViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.imageView);
            name = itemView.findViewById(R.id.name);
            // The click handler is attached once, when the holder is created, not on each bind. It
            // reads the position at tap time, and RecyclerView can report NO_POSITION (-1) there
            // while the holder is unbound or changes are pending.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onItemClick(getAdapterPosition());
                    }
                }
            });
        }


    }


    public interface onItemClickListener {
        void onItemClick(int position);


    }

    //to notify when click listener
    public void setOnItemClickListener(onItemClickListener listener) {
        // This replaces any earlier listener, and passing null turns off click forwarding.
        this.listener = listener;
    }
}
