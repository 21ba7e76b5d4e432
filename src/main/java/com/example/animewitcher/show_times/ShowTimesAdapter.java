/*
 * Shows one row per day, whose title comes from a ShowsTimeModel. Each row's body is a nested
 * three-column grid of that day's anime, sorted by views in descending order and bound through
 * AnimeListAdapter. Tapping an anime opens AnimeDetailsActivity with its name and doc_ref, which
 * are looked up again from items using the row's position. items is the caller's own list object,
 * so the caller's edits show up after a notify call.
 */
package com.example.animewitcher.show_times;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.animewitcher.R;
import com.example.animewitcher.activites.AnimeDetailsActivity;
import com.example.animewitcher.adapters.AnimeListAdapter;
import com.example.animewitcher.models.AnimeModel;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ShowTimesAdapter extends RecyclerView.Adapter<ShowTimesAdapter.ShowTimeViewHolder> {

    /**
     * Holds the same list object the constructor receives, not a copy; getItemCount and the click
     * handler both read it live.
     */
    public List<ShowsTimeModel> items;
    private final Context context;

    public ShowTimesAdapter(Context context, List<ShowsTimeModel> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ShowTimeViewHolder holder, int position) {
        holder.day.setText(items.get(position).getDay());
        // Passes the holder's adapter position, which the click handler captures to select this
        // day's entry in items later.
        setShowsRecyclerView(holder.animeListRecyclerView,items.get(position).getAnimeList(),holder.getAdapterPosition());
    }

    @NonNull
    @Override
    public ShowTimeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.shows_time_list_view_item,parent,false);
        return new ShowTimeViewHolder(view);
    }

    class ShowTimeViewHolder extends RecyclerView.ViewHolder{
        TextView day;
        RecyclerView animeListRecyclerView;
        public ShowTimeViewHolder(@NonNull View itemView) {
            super(itemView);
            day = itemView.findViewById(R.id.shows_time_view_holder_day);
            animeListRecyclerView = itemView.findViewById(R.id.shows_time_anime_list_recycler_view);
        }
    }
    /**
     * Sorts arrayList in place, so the list the caller passed ends up reordered too. Each bind
     * builds a new AnimeListAdapter and a new layout manager for the nested grid.
     */
    private void setShowsRecyclerView(RecyclerView recyclerView, List<AnimeModel> arrayList, int viewPosition) {
        // most viewed first
        Collections.sort(arrayList, new Comparator<AnimeModel>() {
            @Override
            public int compare(AnimeModel animeModel, AnimeModel t1) {
                // Orders by views, highest first. For example, views of 50 against 20 returns -1,
                // so the 50 comes first. Equal views return 0, and because Collections.sort is
                // stable, those items keep their existing order.
                if (animeModel.getViews() > t1.getViews()){
                    return -1;
                }else
                if (animeModel.getViews() < t1.getViews()){
                    return 1;
                }
                return 0;
            }
        });
        AnimeListAdapter adapter = new AnimeListAdapter(context,arrayList);
        // Sets three columns per day row.
        recyclerView.setLayoutManager(new GridLayoutManager(context,3));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new AnimeListAdapter.onItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent i = new Intent(context, AnimeDetailsActivity.class);
                // position is the tapped cell's index in the nested grid, and viewPosition is the
                // day row captured at bind time.
                i.putExtra("name",items.get(viewPosition).getAnimeList().get(position).getName());
                i.putExtra("doc_ref",items.get(viewPosition).getAnimeList().get(position).getDocRef());
                context.startActivity(i);
            }
        });
    }


}
