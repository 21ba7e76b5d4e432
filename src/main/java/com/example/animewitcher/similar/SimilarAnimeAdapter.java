/*
 * Shows a list of anime as cards, each with a poster image, a name and a type. RecyclerView asks
 * onCreateViewHolder for a row, which inflates the layout; the holder then looks up its three
 * views and adds a click handler. onBindViewHolder fills those views from the item at that
 * position. Row clicks go to the listener set with setOnItemClickListener, and are ignored until
 * one is set.
 */
package com.example.animewitcher.similar;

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

public class SimilarAnimeAdapter extends RecyclerView.Adapter<SimilarAnimeAdapter.SimilarAnimeViewHolder> {
    private final Context context;
    /**
     * The adapter holds this list reference as given, so changes the caller makes to it show up
     * only after the caller sends a notify call.
     */
    private List<AnimeModel> items;
    private onItemClickListener listener;

    public SimilarAnimeAdapter(Context context, List<AnimeModel> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull SimilarAnimeViewHolder holder, int position) {
        // A poster map takes precedence and only its "medium" entry is loaded; poster_uri is used
        // only when the map is null.
        if (items.get(position).getPoster() != null) {
            // Disk caching with ALL keeps both the original and the resized image, so rebinding a
            // recycled row does not download the poster again.
            Glide.with(context).
                    setDefaultRequestOptions(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter())
                    .load(items.get(position).getPoster().get("medium"))
                    .into(holder.image);
        } else {
            Glide.with(context).
                    setDefaultRequestOptions(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter())
                    .load(items.get(position).getPoster_uri())
                    .into(holder.image);
        }
        holder.name.setText(items.get(position).getName());
        holder.type.setText(items.get(position).getType());


    }

    @NonNull
    @Override
    public SimilarAnimeViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView attaches the row itself; passing the parent
        // still applies the layout params from the XML.
        View v = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.similar_anime_recycler_view_holder, parent, false);
        SimilarAnimeViewHolder holder = new SimilarAnimeViewHolder(v);

        return holder;
    }

    public void setOnItemClickListener(onItemClickListener listener) {
        this.listener = listener;
    }

    public interface onItemClickListener {
        void onItemClick(int position);
    }

    class SimilarAnimeViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView name;
        TextView type;

        public SimilarAnimeViewHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.similar_anime_recycler_holder_image);
            name = itemView.findViewById(R.id.similar_anime_recycler_holder_name);
            type = itemView.findViewById(R.id.similar_anime_recycler_holder_type);
            // getAdapterPosition is read when the click happens, not when the row is bound, so the
            // index matches the item's current place in the list.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(getAdapterPosition());
                    }
                }
            });
        }
    }
}
