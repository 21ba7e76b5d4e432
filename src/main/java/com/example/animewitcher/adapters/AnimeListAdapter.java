/*
 * Shows AnimeModel entries as poster cards and can add a "more" cell at the end. getItemViewType
 * picks 2 for the last position when showMoreItem is set and 1 for every other position.
 * onCreateViewHolder turns type 1 into a full or small card, chosen by the type field, and any
 * other type into the more layout. onBindViewHolder fills each card from its model. If the main
 * poster fails to load, the AniList "medium" poster is tried instead. Clicks, long clicks and taps
 * on the more cell go to optional listeners, each set through its own setter.
 */
package com.example.animewitcher.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.example.animewitcher.R;
import com.example.animewitcher.models.AnimeModel;

import java.util.List;

public class AnimeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public List<AnimeModel> items;
    private onItemClickListener clickListener;
    private onItemLongClickListener longClickListener;
    private onMoreClickListener moreClickListener;
    /**
     * This value is read only in onCreateViewHolder, so holders that already exist keep the layout
     * they were inflated with.
     */
    public int type = 0; //0 -> normal view holder -- 1 -> small view holder
    /**
     * When this is true, the last list entry is not drawn as a card, because the more cell takes
     * over its position.
     */
    public boolean showMoreItem = false;
    private final Context context ;

    public AnimeListAdapter(Context context, List<AnimeModel> items) {
        this.items = items;
        this.context = context ;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with 5 items and showMoreItem true, positions 0 to 3 get type 1 and position 4
        // gets type 2. With an empty list, size - 1 is -1, so no position ever matches.
        if (position == items.size() - 1 && showMoreItem)
            return 2;
        else
            return 1;
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The switch uses the holder's own view type so that each cast below matches the holder
        // class that onCreateViewHolder built for that type.
        switch (holder.getItemViewType()) {
            case 1 :
                AnimeViewHolder viewHolder1 = (AnimeViewHolder) holder;

                // falls back to the AniList poster when the main poster fails to load
                RequestListener<Drawable> e = new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Posting to a Handler delays the second load until Glide's failure
                        // callback has returned.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The position is read again when the runnable runs, because
                                    // the holder may have been rebound by then. A position of -1,
                                    // or a missing poster map, throws here, and the catch then
                                    // drops the fallback without any message.
                                    if (items.get(holder.getAbsoluteAdapterPosition()).getAniList_poster().get("medium") != null) {
                                        Toast.makeText(context, "dddd", Toast.LENGTH_SHORT).show();
                                        Glide.with(context).setDefaultRequestOptions(new RequestOptions()
                                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                                .fitCenter()).load(items.get(holder.getAbsoluteAdapterPosition()).getAniList_poster().get("medium")).into(viewHolder1.image);
                                    }
                                } catch (Exception ignore) {

                                }
                            }
                        });
                        // Returning false leaves the failure to Glide's normal handling for the
                        // target.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Returning false lets Glide set the loaded drawable on the image view
                        // itself.
                        return false;
                    }
                };

                // DiskCacheStrategy.ALL caches both the source image and the transformed result,
                // so a rebound card can reload from disk.
                Glide.with(context).setDefaultRequestOptions(new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .fitCenter()).load(items.get(position).getPoster_uri()).listener(e).into(viewHolder1.image);

                viewHolder1.name.setText(items.get(position).getName());

                // Each optional label is set to VISIBLE or GONE on every bind, because a recycled
                // holder would otherwise keep the visibility it had for an earlier item.
                if (items.get(position).getType() != null) {
                    viewHolder1.type.setVisibility(View.VISIBLE);
                    viewHolder1.type.setText(items.get(position).getType());
                } else
                    viewHolder1.type.setVisibility(View.GONE);


                // The year is shown only when both the details object and its year are non-null.
                if (items.get(position).getDetails() != null) {
                    if (items.get(position).getDetails().getYear() != null) {
                        viewHolder1.year.setVisibility(View.VISIBLE);
                        viewHolder1.year.setText(items.get(position).getDetails().getYear());
                    } else {
                        viewHolder1.year.setVisibility(View.GONE);
                    }
                } else {
                    viewHolder1.year.setVisibility(View.GONE);
                }

                if (items.get(position).getTag() != null) {
                    viewHolder1.tag.setVisibility(View.VISIBLE);
                    viewHolder1.tag.setText(items.get(position).getTag());
                } else {
                    viewHolder1.tag.setVisibility(View.GONE);
                }

                if (items.get(position).isDubbed()) {
                    viewHolder1.dubbedTag.setVisibility(View.VISIBLE);
                } else {
                    viewHolder1.dubbedTag.setVisibility(View.GONE);
                }



                break;
            case 2 :
                // The more cell has no data to bind, and its tap handler is attached in its
                // constructor.
                MoreViewHolder holder2 = (MoreViewHolder) holder ;
                break;
        }


    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 1 becomes a card. Any other type, which in practice is only 2, becomes the more
        // layout.
        if (viewType == 1) {
            // A type of 0 picks the full card layout, and any other value picks the small one.
            View view = type == 0 ? LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_anime_view_holder, parent, false) : LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_anime_view_holder_small, parent, false);
            return new AnimeViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_anime_view_holder_small_more, parent, false);
            return new MoreViewHolder(view);
        }
    }

    class AnimeViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView name, type, year, tag, dubbedTag;

        public AnimeViewHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.anime_item_image);
            name = itemView.findViewById(R.id.anime_item_name);
            type = itemView.findViewById(R.id.anime_item_type);
            tag = itemView.findViewById(R.id.anime_view_holder_tag);
            dubbedTag = itemView.findViewById(R.id.anime_view_holder_dubbed_tag);
            year = itemView.findViewById(R.id.anime_view_holder_year);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (clickListener != null) {
                        // The position is read at tap time, so the listener gets the holder's
                        // current place in the list.
                        clickListener.onItemClick(getAdapterPosition());
                    }
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (longClickListener != null) {
                        longClickListener.onItemLongClick(getAdapterPosition());
                    }
                    // This returns true even when no listener is set, so a long press is always
                    // consumed and does not also fire the normal click.
                    return true;
                }
            });

        }
    }


    class MoreViewHolder extends RecyclerView.ViewHolder {
        public MoreViewHolder(@NonNull View itemView) {
            super(itemView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (moreClickListener != null) {
                        // The more callback carries no position, because the more cell always sits
                        // at the end.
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


    //to notify when click listener
    public void setOnItemClickListener(onItemClickListener listener) {
        this.clickListener = listener;
    }

    public void setOnItemLongClickListener(onItemLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    public void setOnMoreClickListener(onMoreClickListener moreClickListener) {
        this.moreClickListener = moreClickListener;
    }

    /**
     * Neither setShowMoreItem nor setType calls a notify method, so the list shows the change only
     * after the caller notifies the adapter or the rows are rebound.
     */
    public void setShowMoreItem(boolean showMoreItem) {
        this.showMoreItem = showMoreItem;
    }

    public void setType(int type) {
        this.type = type;
    }
}
