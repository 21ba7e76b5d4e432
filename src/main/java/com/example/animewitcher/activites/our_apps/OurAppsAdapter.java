/*
 * RecyclerView adapter that shows a list of OurAppsModel entries, each row being an image loaded
 * with Glide and a name. Every row is inflated from one layout, and each view holder wires its
 * download button once, when it is created, to report the row's position to a listener set through
 * setOnItemClickListener. The listener is read at click time, so it may be set after the adapter
 * is attached.
 */
package com.example.animewitcher.activites.our_apps;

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

import java.util.List;

public class OurAppsAdapter extends RecyclerView.Adapter<OurAppsAdapter.OurAppsViewHolder> {

    private onItemClickListener listener;
    /**
     * getItemCount and onBindViewHolder read this list directly, so whatever it holds when the
     * RecyclerView asks is what is shown.
     */
    public List<OurAppsModel> items;
    /**
     * Used only for the Glide requests in onBindViewHolder.
     */
    private final Context context;

    public OurAppsAdapter(Context context, List<OurAppsModel> items) {
        this.items = items;
        this.context = context;
    }

    @NonNull
    @Override
    public OurAppsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_our_apps_view_holder, parent, false);
        return new OurAppsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull OurAppsViewHolder holder, int position) {

        // Loads the row's image with full disk caching and fitCenter, then sets its name; this
        // runs again each time a holder is recycled for another position.
        Glide.with(context)
                .setDefaultRequestOptions(new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .fitCenter())
                .load(items.get(position).getImage())
                .into(holder.image);

        holder.name.setText(items.get(position).getName());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Inner, not static, so its click handler can reach the adapter's listener field.
     */
    class OurAppsViewHolder extends RecyclerView.ViewHolder {

        ImageView image;
        TextView name;
        TextView download;

        public OurAppsViewHolder(@NonNull View itemView) {
            super(itemView);

            image = itemView.findViewById(R.id.our_apps_image);
            name = itemView.findViewById(R.id.our_apps_name);
            download = itemView.findViewById(R.id.our_apps_download);

            // The handler is set once per holder; getAdapterPosition gives the holder's current
            // position at click time, so a recycled holder reports its new row.
            download.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicks before a listener is set are ignored.
                    if (listener != null) {
                        listener.onDownloadClicked(getAdapterPosition());
                    }
                }
            });

        }
    }


    public interface onItemClickListener {
        void onDownloadClicked(int position);
    }

    public void setOnItemClickListener(onItemClickListener mListener) {
        listener = mListener;

    }


}
