/*
 * Lists days vertically, each row holding a three-column grid of that day's anime ordered by view
 * count, and opens AnimeDetailsActivity when an anime is tapped. Binding a row sorts that day's
 * list in place and gives its nested RecyclerView a new AnimeListAdapter. The click handler later
 * reads the name and doc_ref back through items, using the row position and the grid position.
 */
package com.dravinor.witcher.show_times;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dravinor.witcher.R;
import com.dravinor.witcher.activites.AnimeDetailsActivity;
import com.dravinor.witcher.adapters.AnimeListAdapter;
import com.dravinor.witcher.models.AnimeModel;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ShowTimesAdapter extends RecyclerView.Adapter<ShowTimesAdapter.ShowTimeViewHolder> {

    /**
     * Read at bind time and again when a grid item is clicked, so a click resolves against
     * whatever this list holds at that moment.
     */
    public List<ShowsTimeModel> items;
    private final Context context;

    public ShowTimesAdapter(Context context, List<ShowsTimeModel> items) {
        this.items = items;
        this.context = context;
    }

    @NonNull
    @Override
    public ShowTimeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.shows_time_list_view_item, parent, false);
        return new ShowTimeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ShowTimeViewHolder holder, int position) {
        holder.day.setText(items.get(position).getDay());

        // The row's adapter position is captured so the click listener can find the same day's
        // list later.
        setShowsRecyclerView(holder.animeListRecyclerView, items.get(position).getAnimeList(), holder.getAdapterPosition());


    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Sorting works on the model's own list, so grid position n equals index n of
     * items.get(verticalViewPosition).getAnimeList() when a click is resolved.
     */
    private void setShowsRecyclerView(RecyclerView recyclerView, List<AnimeModel> animeList, int verticalViewPosition) {
        // Most viewed first
        Collections.sort(animeList, new Comparator<AnimeModel>() {
            @Override
            public int compare(AnimeModel animeModel, AnimeModel t1) {

                // Orders by views, highest first: with views 120 and 40 this returns -1, putting
                // 120 first. Equal counts return 0 and keep their order, since Collections.sort is
                // stable.
                if (animeModel.getViews() > t1.getViews())
                    return -1;
                else if (animeModel.getViews() < t1.getViews())
                    return 1;
                else
                    return 0;
            }
        });
        AnimeListAdapter adapter = new AnimeListAdapter(context, animeList);
        // Three anime per grid row.
        GridLayoutManager layoutManager = new GridLayoutManager(context, 3);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(new AnimeListAdapter.onItemClickListener() {
            @Override
            public void onItemClick(int position) {

                Intent intent = new Intent(context, AnimeDetailsActivity.class);
                intent.putExtra("name", items.get(verticalViewPosition).getAnimeList().get(position).getName());
                intent.putExtra("doc_ref", items.get(verticalViewPosition).getAnimeList().get(position).getDocRef());
                context.startActivity(intent);
            }
        });

    }

    class ShowTimeViewHolder extends RecyclerView.ViewHolder {
        TextView day;
        RecyclerView animeListRecyclerView;

        public ShowTimeViewHolder(View itemView) {
            super(itemView);
            day = itemView.findViewById(R.id.shows_time_view_holder_day);
            animeListRecyclerView = itemView.findViewById(R.id.shows_time_anime_list_recycler_view);
        }
    }
}
