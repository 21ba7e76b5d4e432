/*
 * Watches scrolling and asks the subclass for the next page once the last visible item comes
 * within visibleThreshold items of the end. The loading flag and previousTotalItemCount make sure
 * each page is asked for only once: a request sets loading, and only a later scroll that sees more
 * items clears it. A shrinking count or a call to resetState starts paging over from page 0.
 */
package com.dravinor.witcher;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Calls onLoadMore when the list is scrolled down to within a few rows of its end, once per page:
 * it waits for the item count to grow before asking again. Pages count from 0.
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {

    // Items left below the last visible one when the next page is asked for; a grid counts rows.
    private int visibleThreshold = 5;
    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    private boolean loading = true;
    private final LinearLayoutManager layoutManager;

    public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        if (layoutManager instanceof GridLayoutManager) {
            // A grid with 3 spans raises the threshold from 5 to 15 items, which is still five
            // rows.
            visibleThreshold *= ((GridLayoutManager) layoutManager).getSpanCount();
        }
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int totalItemCount = layoutManager.getItemCount();
        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();

        // The list shrank (it was cleared): start over.
        if (totalItemCount < previousTotalItemCount) {
            currentPage = 0;
            previousTotalItemCount = totalItemCount;
            // An emptied list stays in the loading state until items arrive, while a shorter list
            // that is not empty may ask for a page again at once.
            loading = totalItemCount == 0;
        }
        // The page asked for has arrived.
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }
        // With 20 items, position 17 visible and a threshold of 5, 22 > 20 is true, so page 1 is
        // asked for.
        if (!loading && lastVisibleItemPosition + visibleThreshold > totalItemCount) {
            currentPage++;
            onLoadMore(currentPage, totalItemCount, lastVisibleItemPosition, view);
            loading = true;
        }
    }

    /**
     * Forgets the pages counted so far; call it when the list is cleared for a fresh load.
     */
    public void resetState() {
        currentPage = 0;
        previousTotalItemCount = 0;
        loading = true;
    }

    public abstract void onLoadMore(int page, int totalItemsCount, int lastVisibleItemPosition, RecyclerView view);
}
