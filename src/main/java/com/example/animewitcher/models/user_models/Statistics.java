/*
 * Keeps a user's activity counts as six ints, each starting at zero, with getters and setters that
 * store values exactly as given; nothing here increments, bounds or checks them, so callers
 * compute the new totals and write them back themselves.
 */
package com.example.animewitcher.models.user_models;

public class Statistics {
    /**
     * Leaves every counter at its zero initializer, so a new instance reports no activity at all.
     */
    public Statistics() {
    }

    private int episodes_views = 0;
    private int movies_views = 0;
    private int total_time = 0;
    private int reviews = 0;
    private int comments = 0;
    /**
     * Count of notifications the user has not seen; like the other counters it accepts any int,
     * negative included.
     */
    private int not_seen_notif = 0;

    public int getComments() {
        return comments;
    }

    public int getEpisodes_views() {
        return episodes_views;
    }

    public int getMovies_views() {
        return movies_views;
    }

    public int getNot_seen_notif() {
        return not_seen_notif;
    }

    public int getReviews() {
        return reviews;
    }

    public int getTotal_time() {
        return total_time;
    }

    public void setComments(int comments) {
        this.comments = comments;
    }

    public void setEpisodes_views(int episodes_views) {
        this.episodes_views = episodes_views;
    }

    public void setMovies_views(int movies_views) {
        this.movies_views = movies_views;
    }

    public void setNot_seen_notif(int not_seen_notif) {
        this.not_seen_notif = not_seen_notif;
    }

    public void setReviews(int reviews) {
        this.reviews = reviews;
    }

    public void setTotal_time(int total_time) {
        this.total_time = total_time;
    }
}
