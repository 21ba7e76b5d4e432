/*
 * A plain holder with a no-argument constructor and setters. anime_doc_id is kept as a path string
 * rather than a reference, and views is an int counter that reads 0 when never set.
 */
package com.dravinor.witcher.models;

import com.google.firebase.firestore.ServerTimestamp;

import java.util.Date;

/**
 * A favourite entry under the user's favourites collection. anime_doc_id holds the anime's path,
 * such as "anime_list/abc". The lists read favourites newest first by date, which the server fills
 * in when the entry is written with no date.
 */
public class FavAnimeModel {
    private String anime_doc_id;
    private int views;
    @ServerTimestamp
    private Date date;

    public FavAnimeModel() {
    }

    public String getAnime_doc_id() {
        return anime_doc_id;
    }

    public void setAnime_doc_id(String anime_doc_id) {
        this.anime_doc_id = anime_doc_id;
    }

    public int getViews() {
        return views;
    }

    public void setViews(int views) {
        this.views = views;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
