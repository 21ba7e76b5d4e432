/*
 * Holds a filter string, an anime name and a showFilter flag, each read and written only through
 * its own plain getter and setter.
 */
package com.example.animewitcher.reviews.models;

public class FilterModel {
    private String filter,animeName;
    /**
     * Starts true, so a new instance reports isShowFilter() as true until setShowFilter(false) is
     * called.
     */
    private boolean showFilter  = true;

    public String getAnimeName() {
        return animeName;
    }

    public String getFilter() {
        return filter;
    }

    public boolean isShowFilter() {
        return showFilter;
    }

    public void setAnimeName(String animeName) {
        this.animeName = animeName;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public void setShowFilter(boolean showFilter) {
        this.showFilter = showFilter;
    }
}
