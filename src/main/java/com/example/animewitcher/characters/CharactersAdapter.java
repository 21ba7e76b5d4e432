/*
 * Renders a list of CharacterModel rows for a RecyclerView. It can add a trailing "more" row when
 * showMoreItem is set, in which case the last entry in items is treated as that row instead of a
 * character. Row clicks report the adapter position to an onItemClickListener. The more row calls
 * an onMoreClickListener. Both are optional and can be set after construction.
 */
package com.example.animewitcher.characters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.example.animewitcher.R;
import com.example.animewitcher.characters.models.CharacterModel;

import java.util.List;

public class CharactersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The caller's own list is kept by reference, so the owner edits it and then calls a notify
     * method to refresh rows.
     */
    public List<CharacterModel> items;
    private final Context context;
    /**
     * Chooses the character row layout: 0 selects character_view_holder, any other value selects
     * character_view_holder_small.
     */
    private int type;
    private boolean showLikes=true;
    /**
     * When true, the caller must have appended a placeholder entry as the last item, because
     * getItemViewType turns that position into the more row.
     */
    public boolean showMoreItem=false;

    public boolean isShowLikes() {
        return showLikes;
    }
    public CharactersAdapter(Context context,List<CharacterModel> items,int type) {
        this.items=items;
        this.context=context;
        this.type=type;
    }
    @Override
    public int getItemCount() {
        return items.size();
    }
    @Override
    public int getItemViewType(int position) {
        // With eleven items and showMoreItem true, position 10 returns type 2 (more row) and
        // positions 0 to 9 return type 1. With showMoreItem false, every position is type 1.
        if (position==items.size()-1 && showMoreItem){
            return 2;
        }else {
            return 1;
        }
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View view;
            if (type==0){
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.character_view_holder, parent, false);
            }else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.character_view_holder_small, parent, false);
            }
            return new CharacterViewHolder(view);
        }else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.character_view_holder_more, parent, false);
            return new MoreViewHolder(view);
        }
    }
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Only type 1 rows are bound here. The more row has no data to bind, and its click is
        // wired in MoreViewHolder.
        switch (holder.getItemViewType()){
            case 1:
                CharacterViewHolder characterViewHolder=(CharacterViewHolder) holder;
                characterViewHolder.name.setText(items.get(position).getName());
                characterViewHolder.likesCounter.setText(String.valueOf(items.get(position).getLikes()));
                // An empty picture string hides the image view and shows errorImage. Both branches
                // set visibility explicitly because recycled holders keep whatever state their
                // previous row left.
                if (items.get(position).getMain_picture().equals("")){
                    characterViewHolder.image.setVisibility(View.GONE);
                    characterViewHolder.errorImage.setVisibility(View.VISIBLE);
                }else {
                    characterViewHolder.image.setVisibility(View.VISIBLE);
                    characterViewHolder.errorImage.setVisibility(View.GONE);
                    // Glide loads the URL with disk caching of all data and fitCenter scaling,
                    // using the adapter's context.
                    Glide.with(context)
                            .setDefaultRequestOptions(new RequestOptions()
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .fitCenter())
                            .load(items.get(position).getMain_picture())
                            .into(characterViewHolder.image);
                }
                // Only hides the likes layout. When showLikes is true, this branch leaves the
                // layout's visibility untouched.
                if (!showLikes){
                    characterViewHolder.likesLayout.setVisibility(View.GONE);
                }
                break;
        }
    }
    class CharacterViewHolder extends RecyclerView.ViewHolder {
        ImageView image,errorImage;
        TextView name,likesCounter;
        LinearLayout likesLayout;
        public CharacterViewHolder(@NonNull View itemView) {
            super(itemView);
            image=itemView.findViewById(R.id.character_image);
            name=itemView.findViewById(R.id.character_name);
            likesCounter=itemView.findViewById(R.id.character_likes);
            errorImage=itemView.findViewById(R.id.character_error_image);
            likesLayout=itemView.findViewById(R.id.characters_view_item_likes_layout);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener!=null){
                        // getAdapterPosition gives the row's current position, which the listener
                        // uses as an index into the list this adapter displays.
                        listener.onItemClick(getAdapterPosition());
                    }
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
                    if (moreListener!=null){
                        moreListener.onMoreClicked();
                    }
                }
            });
        }
    }

    public interface onItemClickListener {
        void onItemClick(int position);
    }
    public interface onMoreClickListener {
        void onMoreClicked();
    }
    private onItemClickListener listener;
    private onMoreClickListener moreListener;

    public void setOnItemClickListener(onItemClickListener listener) {
        this.listener = listener;
    }
    public void setOnMoreClickListener(onMoreClickListener listener) {
        this.moreListener = listener;
    }

    public void setShowLikes(boolean showLikes) {
        this.showLikes = showLikes;
    }

    public void setShowMoreItem(boolean showMoreItem) {
        this.showMoreItem = showMoreItem;
    }
}
