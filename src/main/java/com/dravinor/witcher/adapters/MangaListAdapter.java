/*
 * Shows manga entries as poster cards with name and type. Entries whose document id is in a
 * caller-supplied set are marked as selected with an overlay, a check mark and a slightly shrunken
 * card. Selection lives only in that set: the adapter reads it on each bind and never changes it,
 * so the caller edits the set and then asks for a rebind. Click and long-click handlers are
 * attached at bind time, and each resolves the position when its event fires.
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

import com.dravinor.witcher.R;
import com.dravinor.witcher.activites.manga.MangaModel;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MangaListAdapter extends RecyclerView.Adapter<MangaListAdapter.MangaViewHolder> {

    private final List<MangaModel> mangaList;
    private final Context context;
    private OnMangaClickListener listener;
    private OnItemLongClickListener longClickListener;
    /**
     * Holds the document ids of selected entries. It starts empty so binds work before
     * setSelectedItems is called.
     */
    private Set<String> selectedItems = new HashSet<>();

    /**
     * Keeps the caller's set by reference, so later edits to it show on the next bind. A null
     * argument becomes a fresh empty set. Nothing is redrawn here.
     */
    public void setSelectedItems(Set<String> selectedItems) {
        if (selectedItems == null) {
            this.selectedItems = new HashSet<>();
        } else {
            this.selectedItems = selectedItems;
        }
    }

    public MangaListAdapter(Context context, List<MangaModel> mangaList) {
        this.context = context;
        this.mangaList = mangaList;
    }

    @NonNull
    @Override
    public MangaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_manga, parent, false);
        return new MangaViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MangaViewHolder holder, int position) {
        MangaModel manga = mangaList.get(position);
        holder.mangaName.setText(manga.getName());
        holder.type.setText(manga.getType());

        Glide.with(context)
                .setDefaultRequestOptions(new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .fitCenter())
                .load(manga.getPoster_uri())
                .into(holder.mangaPoster);

        String docId = manga.getDocId();
        // An entry with a null docId is never shown as selected.
        boolean isSelected = docId != null && selectedItems != null && selectedItems.contains(docId);

        holder.selectionOverlay.setVisibility(isSelected ? View.VISIBLE : View.GONE);
        holder.selectionCheck.setVisibility(isSelected ? View.VISIBLE : View.GONE);

        holder.itemView.setActivated(isSelected);
        // Stops any scale animation still running from the row this view showed before. The scale
        // is then set directly, so the card starts at its target size: 0.96 when selected and 1.0
        // otherwise.
        holder.itemView.animate().cancel();
        holder.itemView.setScaleX(isSelected ? 0.96f : 1.0f);
        holder.itemView.setScaleY(isSelected ? 0.96f : 1.0f);
        holder.itemView.animate()
                .scaleX(isSelected ? 0.96f : 1.0f)
                .scaleY(isSelected ? 0.96f : 1.0f)
                .setDuration(120)
                .start();

        holder.itemView.setOnClickListener(v -> {
            int adapterPosition = holder.getBindingAdapterPosition();
            // NO_POSITION means the row was removed or is waiting for a layout pass, so the tap is
            // ignored.
            if (adapterPosition == RecyclerView.NO_POSITION) return;
            if (listener != null) listener.onMangaClick(adapterPosition);
        });

        holder.itemView.setOnLongClickListener(v -> {
            int adapterPosition = holder.getBindingAdapterPosition();
            // Returns true even when the press is ignored or no listener is set, so a long press
            // never falls through to a click.
            if (adapterPosition == RecyclerView.NO_POSITION) return true;
            if (longClickListener != null) longClickListener.onItemLongClick(adapterPosition);
            return true;
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return mangaList == null ? 0 : mangaList.size();
    }

    public void setOnItemClickListener(OnMangaClickListener listener) {
        this.listener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.longClickListener = listener;
    }

    static class MangaViewHolder extends RecyclerView.ViewHolder {
        ImageView mangaPoster;
        TextView mangaName;
        TextView type;
        View selectionOverlay;
        ImageView selectionCheck;

        public MangaViewHolder(@NonNull View itemView) {
            super(itemView);
            mangaPoster = itemView.findViewById(R.id.manga_item_poster);
            mangaName = itemView.findViewById(R.id.manga_item_name);
            type = itemView.findViewById(R.id.manga_item_type);
            selectionOverlay = itemView.findViewById(R.id.selection_overlay);
            selectionCheck = itemView.findViewById(R.id.selection_check);
        }
    }

    public interface OnMangaClickListener {
        void onMangaClick(int position);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(int position);
    }
}
