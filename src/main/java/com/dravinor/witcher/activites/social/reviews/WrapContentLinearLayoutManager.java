/*
 * Extends LinearLayoutManager only to wrap onLayoutChildren, so that an IndexOutOfBoundsException
 * thrown while laying out rows is swallowed instead of crashing the app.
 */
package com.dravinor.witcher.activites.social.reviews;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A LinearLayoutManager that survives a layout pass over a list changed without a matching
 * notify: the inconsistency RecyclerView reports is dropped and the rows are laid out again on the
 * next pass.
 */
public class WrapContentLinearLayoutManager extends LinearLayoutManager {

    public WrapContentLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            // Only IndexOutOfBoundsException is caught, so any other exception from the layout
            // pass still propagates.
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            // "Inconsistency detected": the adapter's list changed while RecyclerView was
            // laying out the old one.
        }
    }
}
