/*
 * Binds a list of AnimeModel objects to RecyclerView cells, using a "more" cell that can stand in
 * for the last position. getItemViewType decides per position whether a cell is an anime cell (1)
 * or a more cell (2). onCreateViewHolder inflates a layout for that kind, and onBindViewHolder
 * fills anime cells from the shared items list. Click, long-click and more-click events go to
 * listeners set from outside, and each one is ignored while its listener is null.
 */
package com.example.animewitcher.animelist;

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
import com.example.animewitcher.models.AnimeModel;

import java.util.List;

public class AnimeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * Chooses the anime cell layout: 0 gives the regular layout and any other value gives the
     * small one.
     */
    public int type = 0;
    public List<AnimeModel> items;
    /**
     * When true, the last position is drawn as a more cell instead of as its anime, so that item's
     * data is not shown.
     */
    public boolean showMoreItem = false;
    private onItemClickListener itemClickListener;
    private onMoreClickListener moreClickListener;
    private onItemLongClickListener itemLongClickListener;

    public AnimeListAdapter(Context context, List<AnimeModel> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the final index can become a more cell. For example, with 10 items and showMoreItem
        // set, position 9 returns 2 and positions 0 to 8 return 1. An empty list gives -1 here,
        // which matches no position.
        if (position == items.size() - 1){
            if (showMoreItem) return 2;
        }

        return 1;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case 1:
                // The layout depends on type at creation time, so holders already created under
                // view type 1 keep the layout they were inflated with.
                if (type == 0) {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_anime_view_holder, parent, false);
                } else {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_anime_view_holder_small, parent, false);
                }
                return new AnimeViewHolder(view);

            default:
                 // Every view type other than 1 falls back to the more cell.
                 view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_anime_view_holder_small_more, parent, false);
                return new MoreViewHolder(view);
        }
    }
    /**
     * Takes effect only for holders inflated after the call, since existing ones are reused
     * without being inflated again.
     */
    public void setType(int type) {
        this.type = type;
    }
    public void setShowMoreItem(boolean showMoreItem) {
        this.showMoreItem = showMoreItem;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case 1:
                AnimeViewHolder animeViewHolder = (AnimeViewHolder) holder;

                // Glide caches both the original and the transformed image on disk and fits the
                // poster inside the view.
                Glide.with(context)
                        .setDefaultRequestOptions(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter())
                        .load(items.get(position).getPoster_uri())
                        .into(animeViewHolder.image);

                animeViewHolder.name.setText(items.get(position).getName());

                animeViewHolder.type.setText(items.get(position).getType());

                // Year and tag are set to GONE explicitly in every missing case because a recycled
                // holder may still show a value from an earlier item.
                if (items.get(position).getDetails() != null){
                    if (items.get(position).getDetails().getYear() != null){
                        animeViewHolder.year.setVisibility(View.VISIBLE);
                        animeViewHolder.year.setText(items.get(position).getDetails().getYear());
                    } else {
                        animeViewHolder.year.setVisibility(View.GONE);
                    }
                } else {
                    animeViewHolder.year.setVisibility(View.GONE);
                }

                if (items.get(position).getTag() != null){
                    animeViewHolder.tag.setVisibility(View.VISIBLE);
                    animeViewHolder.tag.setText(items.get(position).getTag());
                } else {
                    animeViewHolder.tag.setVisibility(View.GONE);
                }

                break;

            case 2:
                // More cells need no data binding, because their click handler is attached in the
                // holder's constructor.
                MoreViewHolder moreViewHolder = (MoreViewHolder) holder;
                break;
            default:
                break;
        }

    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    class AnimeViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView name, type, tag, year;

        public AnimeViewHolder(View itemView) {
            super(itemView);

            image = itemView.findViewById(R.id.anime_item_image);
            name = itemView.findViewById(R.id.anime_item_name);
            type = itemView.findViewById(R.id.anime_item_type);
            tag = itemView.findViewById(R.id.anime_view_holder_tag);
            year = itemView.findViewById(R.id.anime_view_holder_year);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        // The position is read when the click happens, not when the cell is bound,
                        // so it reflects insertions or removals made since binding.
                        itemClickListener.onItemClick(getAdapterPosition());
                    }
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (itemLongClickListener != null) {
                        itemLongClickListener.onItemLongClick(getAdapterPosition());
                    }

                    // Returning true consumes the long press, so the normal click listener does
                    // not also fire.
                    return true;
                }
            });
        }

    }

    class MoreViewHolder extends RecyclerView.ViewHolder {
        public MoreViewHolder(View itemView) {
            super(itemView);

            // This listener only reports the event and passes no position, because a more cell
            // carries no item.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (moreClickListener != null) {
                        moreClickListener.onMoreClicked();
                    }
                }
            });

        }
    }


    public interface onItemClickListener {
        void onItemClick(int position);
    }

    public interface onItemLongClickListener {
        void onItemLongClick(int position);
    }

    public interface onMoreClickListener {
        void onMoreClicked();
    }

    public void setOnItemClickListener(onItemClickListener mListener) {
        this.itemClickListener = mListener;
    }

    public void setOnItemLongClickListener(onItemLongClickListener mListener) {
        this.itemLongClickListener = mListener;
    }

    public void setOnMoreClickListener(onMoreClickListener mListener) {
        this.moreClickListener = mListener;
    }
}
