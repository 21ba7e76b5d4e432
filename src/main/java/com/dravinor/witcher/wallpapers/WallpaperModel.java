/*
 * Holds one wallpaper's data: a full-size image URI, a thumbnail URI, a save count, a Firestore
 * Timestamp and a document reference string. It has only the implicit no-argument constructor and
 * plain getters and setters with no checks. Unset strings and the date stay null, and save_count
 * stays 0.
 */
package com.dravinor.witcher.wallpapers;

import com.google.firebase.Timestamp;

public class WallpaperModel {
    private String original_uri;
    private String thumb_uri;
    private int save_count;
    private Timestamp date;
    private String doc_ref;

    public String getOriginal_uri() {
        return original_uri;
    }

    public void setOriginal_uri(String original_uri) {
        this.original_uri = original_uri;
    }

    public String getThumb_uri() {
        return thumb_uri;
    }

    public void setThumb_uri(String thumb_uri) {
        this.thumb_uri = thumb_uri;
    }

    public int getSave_count() {
        return save_count;
    }

    public void setSave_count(int save_count) {
        this.save_count = save_count;
    }

    public Timestamp getDate() {
        return date;
    }

    public void setDate(Timestamp date) {
        this.date = date;
    }

    public String getDoc_ref() {
        return doc_ref;
    }

    public void setDoc_ref(String doc_ref) {
        this.doc_ref = doc_ref;
    }
}
