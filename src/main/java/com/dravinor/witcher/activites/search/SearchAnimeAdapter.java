/*
 * Fills each search result row with a poster, a shortened title, the type plus rating, the season
 * or year plus age, a dubbed tag and a favourite heart, all read from the items list by position.
 * Posters load through Glide from the item's poster map or poster URI; if that load fails, a
 * shared listener retries with the "medium" entry of the getAniList_poster map. The heart is
 * hidden while the current search type is "manga", and setCurrentSearchType changes that only for
 * rows bound later. Taps on the row, poster and heart reach the one registered listener with the
 * holder's current adapter position.
 */
package com.dravinor.witcher.activites.search;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dravinor.witcher.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class SearchAnimeAdapter extends RecyclerView.Adapter<SearchAnimeAdapter.AnimeViewHolder> {
    /**
     * The adapter keeps the caller's list reference, so every bind and getItemCount see changes
     * the caller makes to it once the adapter is notified.
     */
    private List<SearchAnimeModel> items;
    private final Context context;
    /**
     * Optional; every click handler checks it for null, so taps before setOnItemClickListener do
     * nothing.
     */
    private onItemClickListener listener;
    /**
     * Compared with "manga" on every bind, so it must not be null.
     */
    private String currentSearchType;


    public SearchAnimeAdapter(Context context, List<SearchAnimeModel> items, String currentSearchType) {
        this.items = items;
        this.context = context;
        this.currentSearchType = currentSearchType;
    }



    @NonNull
    @Override
    public AnimeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent's context
        // carries its theme into the inflated views.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.search_result_view_holder, parent, false);
        return new AnimeViewHolder(view);
    }
    public void setOnItemClickListener(onItemClickListener mListener) {
        this.listener = mListener;
    }
    /**
     * Already visible rows keep their heart visibility until they are rebound.
     */
    public void setCurrentSearchType(String currentSearchType) {
        this.currentSearchType = currentSearchType;
    }
    @Override
    public void onBindViewHolder(@NonNull AnimeViewHolder holder, int position) {

        // Created per bind and attached to both poster loads below, so either source falls back to
        // the getAniList_poster image on failure.
        RequestListener<Drawable> listener = new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@androidx.annotation.Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                // Posting to the looper defers the retry until this failure callback has returned,
                // rather than starting a new load into the same target from inside it.
                Handler handler = new Handler();
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // The position is read again when the runnable runs, because the
                            // holder may have moved or been rebound; any exception here leaves the
                            // image as it was.
                            if(items.get(holder.getAbsoluteAdapterPosition()).getAniList_poster().get("medium") != null) {
                                Glide.with(context).setDefaultRequestOptions(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter()).load(items.get(holder.getAbsoluteAdapterPosition()).getAniList_poster().get("medium")).into(holder.image);
                            }
                        } catch (Exception ignored) {}
                    }
                });
                // Returning false lets Glide still apply its own failure handling to the target.
                return false;

            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                // Returning false lets Glide put the loaded drawable into the view as usual.
                return false;
            }

        };
        // The poster map is used when present; otherwise the plain poster URI is loaded.
        if(items.get(position).getPoster() != null) {
            Glide.with(context).setDefaultRequestOptions(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter()).load(items.get(position).getPoster().get("medium")).listener(listener).into(holder.image);
        } else {
            Glide.with(context).setDefaultRequestOptions(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter()).load(items.get(position).getPoster_uri()).listener(listener).into(holder.image);

        }
        if (currentSearchType.equals("manga")) {
            holder.heartImage.setVisibility(View.GONE);
        } else {
            holder.heartImage.setVisibility(View.VISIBLE);
        }
        String title = items.get(position).getName();
        String shortName = "";
        // A 35-character title becomes its first 30 characters plus "..." (33 in all); a dubbed
        // item gets only 20, which leaves room for the dubbed tag.
        int maxChars = 30;
        if(items.get(position).isDubbed()){
           maxChars = 20;
        }
        if(title.length() > maxChars){
            shortName = title.substring(0,maxChars);
            shortName = shortName + "...";
        } else shortName = title;

        holder.name.setText(shortName);

        // The details text is set here first so that the rating below is appended to a fresh
        // value, never to text left from a recycled row.
        if(items.get(position).getType() != null) {
            holder.details.setText(items.get(position).getType());
        } else {
            holder.details.setText("");
        }
        try {
            if (items.get(position).getRating() != null) {
                holder.searchStarImage.setVisibility(View.VISIBLE);
                // en-US formatting keeps a dot as the decimal separator and at most three fraction
                // digits whatever the device locale.
                NumberFormat nf2 = NumberFormat.getInstance(new Locale("en", "US"));
                String rateNumber = nf2.format(items.get(position).getRating().get("rate"));
                // For example, 8.125 formats as "8.125", five characters, and is cut to "8.12";
                // 8.5 stays "8.5".
                if(rateNumber.length() == 5){
                    holder.details.append("  •  " + rateNumber.substring(0,rateNumber.length()-1));
                } else {
                    holder.details.append("  •  " + rateNumber);
                }
            } else {
                holder.searchStarImage.setVisibility(View.GONE);
            }
        } catch (Exception e){

        }
        // Season wins over year; when neither is set the line is cleared before the age is
        // appended.
        if(items.get(position).getDetails() != null) {
            if(items.get(position).getDetails().getSeason() != null) {
                holder.details2.setText(items.get(position).getDetails().getSeason());
            }
            else if(items.get(position).getDetails().getYear() != null) {
                holder.details2.setText(items.get(position).getDetails().getYear());
            }
            else {
                holder.details2.setText("");
            }
            if(items.get(position).getDetails().getAge() != null) {
                holder.details2.append("  •  " + items.get(position).getDetails().getAge());
            }

        }
        if(items.get(position).isDubbed()){
            holder.dubbed.setVisibility(View.VISIBLE);
        } else {
            holder.dubbed.setVisibility(View.GONE);
        }
        // Only the icon changes here; toggling the favourite is left to the listener's
        // onHeartClicked.
        if(items.get(position).isUserFav()){
            holder.heartImage.setImageResource(R.drawable.heart_icon_colored);
        } else {
            holder.heartImage.setImageResource(R.drawable.heart_icon_default);
        }
    }


    @Override
    public int getItemCount() {
        return items.size();
    }
    /**
     * Inner rather than static so its click handlers can read the adapter's listener field; they
     * are attached once per holder and look up the position at tap time.
     */
    class AnimeViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView name;
        TextView details;
        TextView details2;
        ImageView heartImage;
        ImageView searchStarImage;
        TextView dubbed;

        public AnimeViewHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.search_view_holder_image_view);
            name = itemView.findViewById(R.id.search_view_holder_anime_name);
            details = itemView.findViewById(R.id.search_view_holder_anime_details);
            details2 = itemView.findViewById(R.id.search_view_holder_anime_type);
            heartImage = itemView.findViewById(R.id.search_view_holder_heart);
            searchStarImage = itemView.findViewById(R.id.search_star_image);
            dubbed = itemView.findViewById(R.id.anime_view_holder_dubbed_tag);

            image.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onImageClicked(getAdapterPosition());
                }
            });
            heartImage.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onHeartClicked(getAdapterPosition());
                }

            });
            itemView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onItemClick(getAdapterPosition());
                    }
                }
            });
        }

    }
    public interface onItemClickListener {
        void onItemClick(int position);

        void onImageClicked(int position);

        void onHeartClicked(int position);
    }
}
