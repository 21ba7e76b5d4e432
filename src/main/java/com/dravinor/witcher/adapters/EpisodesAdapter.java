/*
 * Binds an episode list that can mix two row kinds, chosen per item by the model's type. Image
 * rows show a thumbnail, the name, an optional second title taken from the translations map under
 * the key "ar", a watched mark and a filler tag. Text rows show only the name. getItemViewType
 * feeds the type to both onCreateViewHolder and onBindViewHolder, so each holder cast matches the
 * layout created for it. Both holder classes are inner classes that report taps through the
 * adapter's single listener, mostly as positions read at tap time.
 */
package com.dravinor.witcher.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.dravinor.witcher.R;
import com.dravinor.witcher.models.EpisodeModel;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

public class EpisodesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    /**
     * Public and read directly on every bind and count. A caller that changes it must also call a
     * notify method before the rows update.
     */
    public List<EpisodeModel> items;
    private final Context context;
    private onItemClickListener listener;

    public EpisodesAdapter(Context context, List<EpisodeModel> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemViewType(int position) {
        // Any value other than EpisodeModel.TYPE_IMAGE falls through to the text layout in
        // onCreateViewHolder.
        return items.get(position).getType();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if(viewType == EpisodeModel.TYPE_IMAGE){
            View view = inflater.inflate(R.layout.layout_episode_view_holder, parent, false);
            return new ImageViewHolder(view);
        }else{
            View view = inflater.inflate(R.layout.layout_episode_view_holder2, parent, false);
            return new TextViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Tests the holder's own view type rather than re-reading the model, so the cast below
        // targets the class that was actually created.
        if(holder.getItemViewType() == EpisodeModel.TYPE_IMAGE){
            ImageViewHolder imageViewHolder = (ImageViewHolder)holder;
            // Sets default options on the request manager: cache both source and transformed
            // images on disk, and crop the image to fill the view.
            Glide.with(context).setDefaultRequestOptions(new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()).load(items.get(position).getThumb_uri()).into(imageViewHolder.image);
            imageViewHolder.name.setText(items.get(position).getName());
            // Either the map or its "ar" entry may be absent, and either case hides the second
            // title. Visibility is set in both branches because a recycled holder keeps whatever
            // state the previous row left.
            if(items.get(position).getTitle_translated() != null
                    && items.get(position).getTitle_translated().get("ar") != null){
                imageViewHolder.name2.setVisibility(View.VISIBLE);
                imageViewHolder.name2.setText(items.get(position).getTitle_translated().get("ar").toString());
            }else{
                imageViewHolder.name2.setVisibility(View.GONE);
            }
            // The check mark is recoloured on every bind for the same recycling reason. Text rows
            // swap their background drawable instead.
            if(items.get(position).isWatched()){
                imageViewHolder.watchedIcon.setImageResource(R.drawable.circle_check_mark_green);
            }else{
                imageViewHolder.watchedIcon.setImageResource(R.drawable.circle_check_mark_default);
            }
            if (items.get(position).isFiller()) {
                imageViewHolder.fillerText.setVisibility(View.VISIBLE);
            } else {
                imageViewHolder.fillerText.setVisibility(View.GONE);
            }
        }else{
            // Any holder that is not an image row is a TextViewHolder, matching the else branch in
            // onCreateViewHolder.
            TextViewHolder textViewHolder = (TextViewHolder)holder;
            textViewHolder.name.setText(items.get(position).getName());
            if(items.get(position).isWatched()){
                textViewHolder.name.setBackgroundResource(R.drawable.rounded_cornor_text_view3);
            }else{
                textViewHolder.name.setBackgroundResource(R.drawable.rounded_cornor_text_view2);
            }
        }

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface onItemClickListener{
        void onItemClick(int position);
        void onItemMenuClick(int position, View view);
        void onCommentsClicked(int position);
        void onWatchedClick(int position);
        void onFillerClicked();
    }

    public void setOnItemClickListener(onItemClickListener mListener){
        listener = mListener;
    }

    class ImageViewHolder extends RecyclerView.ViewHolder{
        ImageView image;
        TextView name;
        TextView name2;
        ImageView watchedIcon;
        ImageView commentsIcon;
        CardView episodeCardView;
        TextView fillerText;

        public ImageViewHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.episode_view_holder_image);
            name = itemView.findViewById(R.id.episode_view_holder_name);
            name2 = itemView.findViewById(R.id.episode_view_holder_name2);
            watchedIcon = itemView.findViewById(R.id.episode_item_watch_check_mark);
            commentsIcon = itemView.findViewById(R.id.episode_item_comments);
            episodeCardView = itemView.findViewById(R.id.episode_card_view);
            fillerText = itemView.findViewById(R.id.episode_view_holder_filler);
            // The image and the card both lead to onItemClick, so a tap on either opens the
            // episode.
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null){
                        listener.onItemClick(getAdapterPosition());
                    }
                }
            });
            episodeCardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null){
                        listener.onItemClick(getAdapterPosition());
                    }
                }
            });
            watchedIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(listener != null){
                        listener.onWatchedClick(getAdapterPosition());
                    }
                }
            });
            commentsIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(listener != null){
                        listener.onCommentsClicked(getAdapterPosition());
                    }
                }
            });
            // onFillerClicked takes no position, so the callback cannot tell which row's tag was
            // tapped.
            fillerText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(listener != null){
                        listener.onFillerClicked();
                    }
                }
            });
        }
    }

    class TextViewHolder extends RecyclerView.ViewHolder{
        TextView name;
        TextViewHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.episode_view_holder_name);
            // Only the name view is clickable in text rows. The watched, comments and filler
            // callbacks have no trigger here.
            name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null){
                        listener.onItemClick(getAdapterPosition());
                    }
                }
            });
        }
    }
}
