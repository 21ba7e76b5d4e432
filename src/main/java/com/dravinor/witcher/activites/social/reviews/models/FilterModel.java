/*
 * Holds a review filter choice, an anime name and a flag for whether the filter is shown.
 */
package com.dravinor.witcher.activites.social.reviews.models;

public class FilterModel {
    private String filter;
    private String animeName;
    /**
     * This defaults to true, so a new instance reports the filter as visible until it is set to
     * false.
     */
    private boolean showFilter = true;

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public String getAnimeName() {
        return animeName;
    }

    public void setAnimeName(String animeName) {
        this.animeName = animeName;
    }

    public boolean isShowFilter() {
        return showFilter;
    }

    public void setShowFilter(boolean showFilter) {
        this.showFilter = showFilter;
    }
}
