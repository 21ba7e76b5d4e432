/*
 * Holds a user's activity counters as plain ints that start at zero, each exposed through a
 * getter/setter pair. Nothing here increments the counters, so a caller reads a value, changes it
 * and sets it back.
 */
package com.dravinor.witcher.models.user_models;

public class Statistics {
    /**
     * These zero initialisers match Java's default for int fields, so a new object, or one mapped
     * from a document that lacks a counter, reads 0 for that counter.
     */
    private int episodes_views = 0;
    private int movies_views = 0;
    /**
     * The field is an int, so values above 2,147,483,647 wrap to negative.
     */
    private int total_time = 0;
    private int reviews = 0;
    private int comments = 0;
    private int not_seen_notif = 0;

    public int getEpisodes_views() {
        return episodes_views;
    }

    public void setEpisodes_views(int episodes_views) {
        this.episodes_views = episodes_views;
    }

    public int getMovies_views() {
        return movies_views;
    }

    public void setMovies_views(int movies_views) {
        this.movies_views = movies_views;
    }

    public int getReviews() {
        return reviews;
    }

    public void setReviews(int reviews) {
        this.reviews = reviews;
    }

    public int getTotal_time() {
        return total_time;
    }

    public void setTotal_time(int total_time) {
        this.total_time = total_time;
    }

    public int getNot_seen_notif() {
        return not_seen_notif;
    }

    public void setNot_seen_notif(int not_seen_notif) {
        this.not_seen_notif = not_seen_notif;
    }

    public int getComments() {
        return comments;
    }

    public void setComments(int comments) {
        this.comments = comments;
    }
}
