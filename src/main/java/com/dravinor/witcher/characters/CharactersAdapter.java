/*
 * Binds CharacterModel items into rows of a RecyclerView, using a full or a small row layout
 * picked by the constructor's type. When showMoreItem is true, the last entry of items is shown as
 * a "more" row instead of a character, and taps on it go to the more listener. Rows whose docId is
 * in selectedItems are marked with an overlay, a check and a slight shrink. Row taps and long taps
 * report the adapter position to the listeners set by the owner, who indexes items with it.
 */
package com.dravinor.witcher.characters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dravinor.witcher.R;
import com.dravinor.witcher.characters.models.CharacterModel;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CharactersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Shared by reference with the caller; the adapter does not watch it, so changes show only
     * after a notify call.
     */
    public List<CharacterModel> items;
    private final Context context;
    private CharactersAdapter.onItemClickListener listener;
    private CharactersAdapter.onMoreClickListener moreListener;
    private CharactersAdapter.OnItemLongClickListener longClickListener;
    /**
     * 0 picks the full row layout; any other value picks the small one.
     */
    private int type;
    private boolean showLikes = true;
    public boolean showMoreItem = false;
    /**
     * Holds docIds, not positions, so the marks follow items when the list is reordered.
     */
    private Set<String> selectedItems = new HashSet<>();

    /**
     * Keeps the caller's set itself rather than a copy, so later changes to it show on the next
     * bind; null is replaced by an empty set so binding never has to handle it.
     */
    public void setSelectedItems(Set<String> selectedItems) {
        if (selectedItems == null) {
            this.selectedItems = new HashSet<>();
        } else {
            this.selectedItems = selectedItems;
        }
    }

    public CharactersAdapter(Context context,List<CharacterModel> items,int type) {
        this.items = items;
        this.context = context;
        this.type = type;
    }

    @Override
    public int getItemViewType(int position) {
        // e.g. 10 items with showMoreItem true: positions 0 to 8 are type 1 and position 9 is type
        // 2.
        if (position == items.size() - 1 && showMoreItem) {
            return 2;
        } else {
            return 1;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {


        // Type 2 and any unknown type fall through to the more layout.
        switch (viewType) {
            case 1:
                View view;
                if (type == 0) {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.character_view_holder,parent,false);
                } else {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.character_view_holder_small,parent,false);
                }
                CharacterViewHolder viewHolder = new CharacterViewHolder(view);
                return  viewHolder;
            case 2:
            default:
                View v2 = LayoutInflater.from(parent.getContext()).inflate(R.layout.character_view_holder_more,parent,false);
                MoreViewHolder viewHolder2 = new MoreViewHolder(v2);
                return viewHolder2;

        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        boolean selected;


        // Only character rows are bound; the more row has no data to fill.
        switch (holder.getItemViewType()) {
            case 1:
                CharacterViewHolder viewHolder = (CharacterViewHolder) holder;
                CharacterModel item = items.get(position);
                viewHolder.name.setText(item.getName());
                viewHolder.likesCounter.setText(String.valueOf(item.getLikes()));
                // Both visibilities are set on every bind because a recycled holder keeps the
                // state of its previous item.
                if (item.getMain_picture() != null && !item.getMain_picture().isEmpty()) {
                    viewHolder.image.setVisibility(View.VISIBLE);
                    viewHolder.errorImage.setVisibility(View.GONE);
                    Glide.with(context)
                            .setDefaultRequestOptions(new RequestOptions()
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .fitCenter())
                            .load(item.getMain_picture())
                            .into(viewHolder.image);
                } else {
                    viewHolder.image.setVisibility(View.GONE);
                    viewHolder.errorImage.setVisibility(View.VISIBLE);
                }
                viewHolder.likesLayout.setVisibility(showLikes ? View.VISIBLE : View.GONE);
                // ========= selection ============
                selected = item.getDocId() != null && selectedItems != null && selectedItems.contains(item.getDocId());
                // The overlay and check may be absent from a layout, in which case findViewById
                // returned null and they are skipped.
                if (viewHolder.selectionOverlay != null) {
                    viewHolder.selectionOverlay.setVisibility(selected ? View.VISIBLE : View.GONE);
                }
                if (viewHolder.selectionCheck != null) {
                    viewHolder.selectionCheck.setVisibility(selected ? View.VISIBLE : View.GONE);
                }
                holder.itemView.setActivated(selected);
                // Cancels any scale animation left from this holder's previous item, then sets the
                // final scale directly: 0.96 when selected, 1 otherwise.
                holder.itemView.animate().cancel();
                holder.itemView.setScaleX(selected ? 0.96f : 1f);
                holder.itemView.setScaleY(selected ? 0.96f : 1f);
                holder.itemView.animate().scaleX(selected ? 0.96f : 1f).scaleY(selected ? 0.96f : 1f).setDuration(120).start();
                break;
        }
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Takes effect on the next bind or layout; the setter calls no notify method.
     */
    public void setShowMoreItem(boolean showMoreItem) {
        this.showMoreItem = showMoreItem;
    }

    public boolean isShowLikes() {
        return showLikes;
    }

    /**
     * Like setShowMoreItem, it only changes what later binds do.
     */
    public void setShowLikes(boolean showLikes) {
        this.showLikes = showLikes;
    }

    public interface onItemClickListener{
        void onItemClick(int position);
    }

    public interface onMoreClickListener{
        void onMoreClicked();
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(int position);
    }

    public void setOnItemClickListener(CharactersAdapter.onItemClickListener listener){
        this.listener = listener;
    }

    public void setOnMoreClickListener(CharactersAdapter.onMoreClickListener listener) {
        this.moreListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.longClickListener = listener;
    }

    class CharacterViewHolder extends RecyclerView.ViewHolder{
        ImageView image;
        TextView name;
        TextView likesCounter;
        ImageView errorImage;
        LinearLayout likesLayout;

        View selectionOverlay;
        ImageView selectionCheck;

        public CharacterViewHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.character_image);
            name = itemView.findViewById(R.id.character_name);
            likesCounter = itemView.findViewById(R.id.character_likes);
            errorImage = itemView.findViewById(R.id.character_error_image);
            likesLayout = itemView.findViewById(R.id.characters_view_item_likes_layout);

            selectionOverlay = itemView.findViewById(R.id.selection_overlay);
            selectionCheck = itemView.findViewById(R.id.selection_check);

            itemView.setOnClickListener(view -> {
                // NO_POSITION occurs while the row is being removed or the adapter is changing,
                // and the tap is ignored then.
                int position = getBindingAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                } else {
                    if (listener != null) {
                        listener.onItemClick(position);
                    }
                }
            });
            // Always returns true, consuming the long press so a normal click does not also fire,
            // even when no listener is set.
            itemView.setOnLongClickListener(view -> {
                int position = getBindingAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return true;
                }
                if (longClickListener != null) {
                    longClickListener.onItemLongClick(position);
                }
                return true;
            });
        }
    }

    class MoreViewHolder extends RecyclerView.ViewHolder{

        public MoreViewHolder(@NonNull View itemView) {
            super(itemView);

            // The more row reports no position, since it has no item of its own.
            itemView.setOnClickListener(view -> {
                if (moreListener != null) {
                    moreListener.onMoreClicked();
                }
            });
        }
    }

}
