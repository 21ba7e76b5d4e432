/*
 * Chip listener for anime type filters that enforces single selection over its AnimeTypeFilter
 * list. A selection clears every flag and then sets the one at position. A deselection clears
 * every flag.
 */
package com.example.animewitcher;

import com.example.animewitcher.filters.AnimeFilters;
import com.example.animewitcher.filters.AnimeTypeFilter;
import com.example.animewitcher.utils.chips.ChipListener;

import java.util.List;

class HomeActivity$24 implements ChipListener {
    final HomeActivity activity;
    final List animeTypeFilters;

    HomeActivity$24(HomeActivity activity, List list) {
        this.activity = activity;
        this.animeTypeFilters = list;
    }

    @Override
    public void chipSelected(int position) {
        // AnimeFilters.type becomes null in both callbacks; the chosen type is recorded only on
        // the list items.
        AnimeFilters.type = null;
        // Resetting every item before marking one keeps at most one selected; an out-of-range
        // position throws after the loop has run.
        for (int i = 0; i < this.animeTypeFilters.size(); i++) {
            ((AnimeTypeFilter) this.animeTypeFilters.get(i)).setSelected(false);
        }
        ((AnimeTypeFilter) this.animeTypeFilters.get(position)).setSelected(true);
    }

    @Override
    public void chipDeselected(int position) {
        AnimeFilters.type = null;
        for (int i = 0; i < this.animeTypeFilters.size(); i++) {
            ((AnimeTypeFilter) this.animeTypeFilters.get(i)).setSelected(false);
        }
    }
}
