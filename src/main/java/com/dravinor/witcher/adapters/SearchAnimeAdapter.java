/*
 * Binds search results to the rows of a RecyclerView. Each row shows a poster, a shortened name, a
 * type-and-rating line, a season-or-year-and-age line, a dubbed tag and a heart icon.
 * onCreateViewHolder inflates a row, and AnimeViewHolder finds its views and wires three click
 * targets. onBindViewHolder then fills those views from the SearchAnimeModel at the given
 * position. The item list is the caller's own list, and clicks go by position to one optional
 * listener set through setOnItemClickListener.
 */
package com.dravinor.witcher.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.dravinor.witcher.R;
import com.dravinor.witcher.search.SearchAnimeModel;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class SearchAnimeAdapter extends RecyclerView.Adapter<SearchAnimeAdapter.AnimeViewHolder> {
    /**
     * Stored as passed in, not copied, so when the caller changes this list it must call a notify
     * method on the adapter for the rows to update.
     */
    private List<SearchAnimeModel> items;
    /**
     * Null until setOnItemClickListener is called; every click handler checks it, so clicks before
     * then do nothing.
     */
    private onItemClickListener listener;
    private final Context context;

       public SearchAnimeAdapter(Context context, List<SearchAnimeModel> items) {
        this.items = items;
        this.context=context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(AnimeViewHolder holder, int position) {
        // A poster map takes priority and its "medium" entry is loaded; the poster URI is used
        // only when the map is null. Both loads cache on disk and fit the image inside the view.
        if (items.get(position).getPoster()!=null) {
            Glide.with(context).setDefaultRequestOptions(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter()).load(items.get(position).getPoster().get("medium")).into(holder.image);
        }else{
            Glide.with(context).setDefaultRequestOptions(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter()).load(items.get(position).getPoster_uri()).into(holder.image);

        }

        String itemName=items.get(position).getName();
        int maxLength;
        // Dubbed items get a shorter limit. For example, a 25-character name becomes its first 20
        // characters plus "..." when dubbed, but stays whole otherwise, because only names longer
        // than the limit are cut.
        if(items.get(position).isDubbed()){
            maxLength=20;
        }else{
            maxLength=30;
        }
        if(itemName.length()>maxLength) {
            itemName= itemName.substring(0, maxLength) + "...";
        }

        holder.name.setText(itemName);


        // The details text is set to the type, or cleared when there is none; the rating below is
        // appended to it.
        if(items.get(position).getType()!=null) {
            holder.details.setText(items.get(position).getType());
        }else{
            holder.details.setText("");
        }
        try {
            if (items.get(position).getRating() != null) {
                holder.searchStarImage.setVisibility(View.VISIBLE);
                // Formatted with US grouping and decimal separators and at most three fraction
                // digits.
                String rateNumber=NumberFormat.getInstance(new Locale("en", "US"))
                        .format(items.get(position).getRating()
                                .get("rate"));
                // A five-character result loses its last character, so 8.765 gives "8.76" and
                // 10.25 gives "10.2". Shorter results such as "8.7" are appended unchanged after a
                // bullet separator.
                if(rateNumber.length()==5) {
                    holder.details.append("  \u2022  "+rateNumber.substring(0, rateNumber.length() - 1));
                }else{
                    holder.details.append("  \u2022  "+rateNumber);

                }

            }else{
                // GONE removes the star so it takes no space when there is no rating.
                holder.searchStarImage.setVisibility(View.GONE);

            }
        }catch (Exception e){

        }

        // Season wins over year, and an age, if present, is appended after a bullet, so a year and
        // an age read as year, bullet, age.
        if(items.get(position).getDetails()!=null) {
            if(items.get(position).getDetails().getSeason()!=null){
                holder.details2.setText((items.get(position).getDetails().getSeason()));
            }else if (items.get(position).getDetails().getYear() != null){
                holder.details2.setText(items.get(position).getDetails().getYear());
            }else{
                holder.details2.setText("");
            }

            if(items.get(position).getDetails().getAge()!=null){
                holder.details2.append("  \u2022  " + items.get(position).getDetails().getAge());
            }
        }
        if(items.get(position).isDubbed()){
            holder.dubbed.setVisibility(View.VISIBLE);
        }else{
            holder.dubbed.setVisibility(View.GONE);
        }
        // Set on every bind in both branches because rows are reused for other items.
        if (items.get(position).isUserFav()) {
            holder.heartImage.setImageResource(R.drawable.heart_icon_colored);
        } else {
            holder.heartImage.setImageResource(R.drawable.heart_icon_default);
        }

    }


    @Override
    public AnimeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.search_result_view_holder, parent, false);
        return new AnimeViewHolder(view);
    }

    public interface onItemClickListener{
        void onItemClick(int position);
        void onHeartClicked(int position);
        void onImageClicked(int position);
    }
    public void setOnItemClickListener(onItemClickListener listener){
        this.listener=listener;
    }

    class AnimeViewHolder extends RecyclerView.ViewHolder{
        ImageView image,heartImage,searchStarImage;
        TextView name,details,details2,dubbed;
        public AnimeViewHolder(View view) {
            super(view);
            image=view.findViewById(R.id.search_view_holder_image_view);
            name=view.findViewById(R.id.search_view_holder_anime_name);
            details=view.findViewById(R.id.search_view_holder_anime_details);
            details2=view.findViewById(R.id.search_view_holder_anime_type);
            heartImage=view.findViewById(R.id.search_view_holder_heart);
            searchStarImage=view.findViewById(R.id.search_star_image);
            dubbed=view.findViewById(R.id.anime_view_holder_dubbed_tag);

            // The image, the heart and the whole row each report their own callback. The position
            // is read at click time, so it matches the item's current place in the adapter.
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener!=null){
                        listener.onImageClicked(getAdapterPosition());
                    }
                }
            });

            heartImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener!=null){
                        listener.onHeartClicked(getAdapterPosition());
                    }
                }
            });

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener!=null){
                        listener.onItemClick(getAdapterPosition());
                    }
                }
            });
        }
    }
}
