/*
 * Holds the display data for one season entry: its poster uri, its name, and a doc_ref string. All
 * three stay null until set.
 */
package com.dravinor.witcher.models;

public class SeasonItem {
    private String poster_uri;
    private String name;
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
