/*
 * Holds a season's name, poster URI and document reference as a mutable bean, with one plain
 * getter and setter per field; fields stay null until set.
 */
package com.example.animewitcher.episodes;

public class SeasonItem {
    private String name;
    private String poster_uri;
    private String doc_ref;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPoster_uri() {
        return poster_uri;
    }

    public void setPoster_uri(String poster_uri) {
        this.poster_uri = poster_uri;
    }

    public String getDoc_ref() {
        return doc_ref;
    }

    public void setDoc_ref(String doc_ref) {
        this.doc_ref = doc_ref;
    }
}
