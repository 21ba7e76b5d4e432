/*
 * Chip listener for anime state filters that keeps at most one AnimeStateFilter marked selected.
 * Selecting a chip clears every item's flag and then marks the item at position. Deselecting
 * clears them all.
 */
package com.example.animewitcher;

import com.example.animewitcher.filters.AnimeFilters;
import com.example.animewitcher.filters.AnimeStateFilter;
import com.example.animewitcher.utils.chips.ChipListener;

import java.util.List;

class HomeActivity$23 implements ChipListener {
    final HomeActivity activity;
    final List animeStateFilters;

    HomeActivity$23(HomeActivity activity, List list) {
        this.activity = activity;
        this.animeStateFilters = list;
    }

    @Override
    public void chipSelected(int position) {
        // AnimeFilters.state is reset to null even on selection; this listener never stores the
        // chosen value there.
        AnimeFilters.state = null;
        // Clearing all items first is what leaves exactly one selected; a position outside the
        // list throws IndexOutOfBoundsException after the loop.
        for (int i = 0; i < this.animeStateFilters.size(); i++) {
            ((AnimeStateFilter) this.animeStateFilters.get(i)).setSelected(false);
        }
        ((AnimeStateFilter) this.animeStateFilters.get(position)).setSelected(true);
    }

    @Override
    public void chipDeselected(int position) {
        AnimeFilters.state = null;
        for (int i = 0; i < this.animeStateFilters.size(); i++) {
            ((AnimeStateFilter) this.animeStateFilters.get(i)).setSelected(false);
        }
    }
}
