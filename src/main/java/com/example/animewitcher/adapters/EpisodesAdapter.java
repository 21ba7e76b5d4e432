/*
 * Shows EpisodeModel entries in two row styles, chosen per item by its type. Type 0 gets a card
 * with a thumbnail, name, optional translated name, watched check mark and filler label. Any other
 * type gets a plain text chip. getItemViewType, onCreateViewHolder and onBindViewHolder all key
 * off that one type value, so the holder cast during binding matches the layout created. Taps on
 * the thumbnail, card, check mark, filler label or text chip go through one listener field that
 * holders read when fired.
 */
package com.example.animewitcher.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.example.animewitcher.R;
import com.example.animewitcher.models.EpisodeModel;

import java.util.List;

public class EpisodesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The list is public and read directly during binding, so any change to it needs a matching
     * notify call on the adapter before the rows reflect it.
     */
    public List<EpisodeModel> items;
    private final Context context;

    public EpisodesAdapter(Context context, List<EpisodeModel> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The model's type doubles as the RecyclerView view type, so items with the same type
        // share recycled holders.
        return items.get(position).getType();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {

        // Checks the holder's own type rather than the model's, so the cast always matches the
        // class built in onCreateViewHolder.
        if (holder.getItemViewType() == 0) {
            ImageViewHolder h = (ImageViewHolder) holder;
            // setDefaultRequestOptions changes the default options of the Glide request manager
            // for this context. This load then caches both source and transformed images on disk
            // and center-crops the thumbnail.
            Glide.with(context).setDefaultRequestOptions(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop()).load(items.get(position).getThumb_uri()).into(h.image);
            h.name.setText(items.get(position).getName());
            // The translated name is shown only when the map exists and holds an "ar" entry.
            // Otherwise it is hidden, so a recycled row does not keep an earlier item's
            // translation.
            if (items.get(position).getTitle_translated() != null
                    && items.get(position).getTitle_translated().get("ar") != null) {
                h.name2.setVisibility(View.VISIBLE);
                h.name2.setText(items.get(position).getTitle_translated().get("ar").toString());
            } else
                h.name2.setVisibility(View.GONE);

            // Both branches set a drawable (and the filler label below sets visibility both ways)
            // so recycled rows never keep a previous episode's state.
            if (items.get(position).isWatched()) {
                h.watchedIcon.setImageResource(R.drawable.circle_check_mark_green);
            } else {
                h.watchedIcon.setImageResource(R.drawable.circle_check_mark_default);
            }

            if (items.get(position).isFiller()){
                h.fillerText.setVisibility(View.VISIBLE);
            } else
                h.fillerText.setVisibility(View.GONE);

        } else {
            TextViewHolder h = (TextViewHolder) holder;
            h.name.setText(items.get(position).getName());
            if (items.get(position).isWatched()) {
                // The text chip shows watched state through its background instead of a check
                // mark.
                h.name.setBackgroundResource(R.drawable.rounded_cornor_text_view3);
            } else {
                h.name.setBackgroundResource(R.drawable.rounded_cornor_text_view2);
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Any viewType other than 0 falls through to the text layout.
        if (viewType == 0) {
            View view = inflater.inflate(R.layout.layout_episode_view_holder, parent, false);
            return new ImageViewHolder(view);
        }
        View view = inflater.inflate(R.layout.layout_episode_view_holder2, parent, false);
        return new TextViewHolder(view);
    }

    class ImageViewHolder extends RecyclerView.ViewHolder {
        ImageView image,watchedIcon;
        TextView name, name2,fillerText;
        CardView episodeCardView;

        public ImageViewHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.episode_view_holder_image);
            name = itemView.findViewById(R.id.episode_view_holder_name);
            name2 = itemView.findViewById(R.id.episode_view_holder_name2);
            watchedIcon = itemView.findViewById(R.id.episode_item_watch_check_mark);
            episodeCardView = itemView.findViewById(R.id.episode_card_view);
            fillerText = itemView.findViewById(R.id.episode_view_holder_filler);

            // The thumbnail and the card both report onItemClick, so a tap on either opens the
            // same episode.
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                        listener.onItemClick(getAdapterPosition());
                }
            });

            episodeCardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                        listener.onItemClick(getAdapterPosition());
                }
            });

            // The check mark reports onWatchedClick instead of onItemClick, so toggling watched
            // state does not open the episode.
            watchedIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                        listener.onWatchedClick(getAdapterPosition());
                }
            });

            // The filler label reports no position, so the listener only learns that some filler
            // label was tapped.
            fillerText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                        listener.onFillerClicked();
                }
            });

        }
    }

    class TextViewHolder extends RecyclerView.ViewHolder {
        TextView name;

        TextViewHolder(@NonNull View itemView) {
            super(itemView);

            name = itemView.findViewById(R.id.episode_view_holder_name);

            name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                        listener.onItemClick(getAdapterPosition());
                }
            });
        }
    }

    private onItemClickListener listener;

    public void setOnItemClickListener(onItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Each positional callback receives getAdapterPosition at tap time, which is -1 while a row is
     * being removed.
     */
    public interface onItemClickListener {

        void onItemClick(int pos);

        void onItemMenuClick(int pos,View view);

        void onWatchedClick(int adapterPosition);

        void onFillerClicked();

    }


}
