/*
 * Lists recently watched episodes with the show name, the episode name, a relative time and a
 * poster. The poster is first loaded from the show's main poster uri. If that load fails, a
 * listener schedules a second load into the same image view, using the medium entry of the show's
 * AniList poster map. The view holder forwards row taps, long presses and taps on the episode name
 * to one listener as positions resolved when each event fires. Events for rows no longer in the
 * adapter are ignored.
 */
package com.dravinor.witcher.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.dravinor.witcher.R;
import com.dravinor.witcher.models.RecentModel;
import com.dravinor.witcher.utils.StaticMethods;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.util.List;

public class RecentListAdapter extends RecyclerView.Adapter<RecentListAdapter.RecentViewHolder>{
    public List<RecentModel> items;
    private final Context context;
    private onItemClickListener listener;

    public RecentListAdapter(Context context, List<RecentModel> items) {
        this.context = context;
        this.items = items;
    }

    @NonNull
    @Override
    public RecentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recent_view_item, parent, false);
        return new RecentViewHolder(view);
    }
    @Override
    public void onBindViewHolder(@NonNull RecentViewHolder holder, int position) {
        RecentModel item = items.get(position);
        // Reads the show name through the nested anime item, so each RecentModel needs one.
        holder.animeName.setText(item.getAnimeItem().getName());
        holder.episodeName.setText(item.getEpisode_name());
        long millisecond = item.getDate();
        // getDate is passed to StaticMethods.getTimeAgo, which turns the stored value into the
        // displayed relative text.
        holder.timeAgo.setText(StaticMethods.getTimeAgo(millisecond));

        RequestListener<Drawable> requestListener = new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, @NonNull Target<Drawable> target, boolean isFirstResource) {
                // Fall back to the AniList medium poster when the main poster fails to load
                new Handler().post(() -> {
                    try {
                        // A missing poster map, or any other exception, is swallowed. The view
                        // stays as the failed first load left it.
                        Object url = item.getAnimeItem().getAniList_poster().get("medium");
                        if (url != null) {
                            Glide.with(context).setDefaultRequestOptions(new RequestOptions()
                                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                                            .fitCenter())
                                    .load(url)
                                    .into(holder.image);
                        }
                    } catch (Exception ignored) {

                    }
                });
                // Returning false lets Glide continue its normal failure handling of the target,
                // such as showing an error drawable if one is set.
                return false;
            }

            @Override
            public boolean onResourceReady(@NonNull Drawable resource, @NonNull Object model, Target<Drawable> target, @NonNull DataSource dataSource, boolean isFirstResource) {
                // Returning false lets Glide put the loaded drawable into the view as usual.
                return false;
            }
        };

        Glide.with(context).setDefaultRequestOptions(new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .fitCenter())
                .load(item.getAnimeItem().getPoster_uri())
                .listener(requestListener)
                .into(holder.image);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items != null ? items.size() : 0;
    }

    public interface onItemClickListener{
        void onItemClick(int position);
        void onLongItemClick(int position);
        void onEpisodeNameClicked(int position);
    }

    public  void setOnItemClickListener(onItemClickListener listener){
        this.listener = listener;
    }
    class RecentViewHolder extends RecyclerView.ViewHolder{
        ImageView image;
        TextView animeName;
        TextView episodeName;
        TextView timeAgo;

        public RecentViewHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.recent_item_image_view);
            animeName = itemView.findViewById(R.id.recent_item_anime_name);
            episodeName = itemView.findViewById(R.id.recent_item_ep_name);
            timeAgo = itemView.findViewById(R.id.recent_item_time_ago);
            // The position is read at tap time. NO_POSITION, which marks a row that was removed or
            // is waiting for layout, is skipped.
            itemView.setOnClickListener(v -> {
                int position = getBindingAdapterPosition();
                if(listener != null && position != RecyclerView.NO_POSITION){
                    listener.onItemClick(position);
                }
            });
            // Consumes the long press only when it reaches the listener. Otherwise it returns
            // false and the view's default handling applies.
            itemView.setOnLongClickListener(v -> {
                int position = getBindingAdapterPosition();
                if(listener != null && position != RecyclerView.NO_POSITION){
                    listener.onLongItemClick(position);
                    return true;
                }
                return false;
            });
            // The episode name has its own click listener, so a tap on it goes to
            // onEpisodeNameClicked and does not also fire the row's onItemClick.
            episodeName.setOnClickListener(v -> {
                int position = getBindingAdapterPosition();
                if(listener != null && position != RecyclerView.NO_POSITION){
                    listener.onEpisodeNameClicked(position);
                }
            });
        }
    }

}
