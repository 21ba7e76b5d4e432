/*
 * Shows character search results as rows with a name, a US-formatted like count and a picture
 * loaded by Glide from the item's main picture URL. Items come from the list given at
 * construction. Each bind wires the row and image taps to the optional listener set through
 * setOnItemClickListener, reporting the position that row was bound at.
 */
package com.dravinor.witcher.activites.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dravinor.witcher.R;
import com.dravinor.witcher.characters.models.CharacterModel;
import com.bumptech.glide.Glide;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class SearchCharacterAdapter extends RecyclerView.Adapter<SearchCharacterAdapter.CharacterViewHolder> {

    private final Context context;
    private final List<CharacterModel> items;
    private OnItemClickListener listener;

    public SearchCharacterAdapter(Context context, List<CharacterModel> items) {
        this.context = context;
        this.items = items;
    }

    @NonNull
    @Override
    public CharacterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(context).inflate(R.layout.snippet_character_search, parent, false);
        return new CharacterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CharacterViewHolder holder, int position) {
        CharacterModel item = items.get(position);
        holder.name.setText(item.getName());
        
        // Fixing the locale gives grouping with commas on every device, so 12345 likes shows as
        // "12,345".
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        holder.likes.setText(nf.format(item.getLikes()));
        
        Glide.with(context).load(item.getMain_picture()).into(holder.image);

        // Listeners are replaced on each bind, so a recycled holder reports the position it was
        // most recently bound to.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onItemClick(position);
        });
        
        holder.image.setOnClickListener(v -> {
            if (listener != null) listener.onImageClicked(position);
        });
    }

    @Override
    public int getItemCount() { return items.size(); }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
        void onImageClicked(int position);
    }

    /**
     * Static, since it only holds view references and reads nothing from the adapter.
     */
    static class CharacterViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView name;
        TextView likes;

        public CharacterViewHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.search_view_holder_image_view);
            name = itemView.findViewById(R.id.character_name);
            likes = itemView.findViewById(R.id.character_likes);
        }
    }
}
