/*
 * Chip listener for age filters that keeps at most one AnimeAgeFilter selected. Choosing a chip
 * clears all flags and then sets the one at position. Deselecting clears them all.
 */
package com.example.animewitcher;

import com.example.animewitcher.filters.AnimeAgeFilter;
import com.example.animewitcher.filters.AnimeFilters;
import com.example.animewitcher.utils.chips.ChipListener;

import java.util.List;

class HomeActivity$25 implements ChipListener {
    final HomeActivity activity;
    final List animeAgeFilters;

    HomeActivity$25(HomeActivity activity, List list) {
        this.activity = activity;
        this.animeAgeFilters = list;
    }

    @Override
    public void chipSelected(int position) {
        // AnimeFilters.age is nulled on both selection and deselection; the selection lives only
        // in the item flags.
        AnimeFilters.age = null;
        // The full reset before marking one item keeps the selection single; a bad position throws
        // IndexOutOfBoundsException only after the flags are cleared.
        for (int i = 0; i < this.animeAgeFilters.size(); i++) {
            ((AnimeAgeFilter) this.animeAgeFilters.get(i)).setSelected(false);
        }
        ((AnimeAgeFilter) this.animeAgeFilters.get(position)).setSelected(true);
    }

    @Override
    public void chipDeselected(int position) {
        AnimeFilters.age = null;
        for (int i = 0; i < this.animeAgeFilters.size(); i++) {
            ((AnimeAgeFilter) this.animeAgeFilters.get(i)).setSelected(false);
        }
    }
}
