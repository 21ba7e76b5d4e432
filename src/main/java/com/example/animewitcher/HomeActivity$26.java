/*
 * Chip listener for genre filters that allows at most one AnimeGenreFilter to be selected.
 * Selecting clears every flag and then marks the item at position. Deselecting clears every flag.
 */
package com.example.animewitcher;

import com.example.animewitcher.filters.AnimeFilters;
import com.example.animewitcher.filters.AnimeGenreFilter;
import com.example.animewitcher.utils.chips.ChipListener;

import java.util.List;

class HomeActivity$26 implements ChipListener {
    final HomeActivity activity;
    final List animeGenreFilters;

    HomeActivity$26(HomeActivity activity, List list) {
        this.activity = activity;
        this.animeGenreFilters = list;
    }

    @Override
    public void chipSelected(int position) {
        // AnimeFilters.genre is set to null even when a chip is chosen; only the list items record
        // the choice.
        AnimeFilters.genre = null;
        // Clearing every item first guarantees a single selection; an out-of-range position throws
        // after this loop.
        for (int i = 0; i < this.animeGenreFilters.size(); i++) {
            ((AnimeGenreFilter) this.animeGenreFilters.get(i)).setSelected(false);
        }
        ((AnimeGenreFilter) this.animeGenreFilters.get(position)).setSelected(true);
    }

    @Override
    public void chipDeselected(int position) {
        AnimeFilters.genre = null;
        for (int i = 0; i < this.animeGenreFilters.size(); i++) {
            ((AnimeGenreFilter) this.animeGenreFilters.get(i)).setSelected(false);
        }
    }
}
