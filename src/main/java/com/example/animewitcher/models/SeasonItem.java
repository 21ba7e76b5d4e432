/*
 * Plain holder for a season's document reference, name and poster URI; each field stays null until
 * its setter runs, and no accessor checks its input.
 */
package com.example.animewitcher.models;

public class SeasonItem {
    private String doc_ref, name, poster_uri;

    public String getDoc_ref() {
        return doc_ref;
    }

    public String getName() {
        return name;
    }

    public String getPoster_uri() {
        return poster_uri;
    }

    public void setDoc_ref(String doc_ref) {
        this.doc_ref = doc_ref;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPoster_uri(String poster_uri) {
        this.poster_uri = poster_uri;
    }
}
