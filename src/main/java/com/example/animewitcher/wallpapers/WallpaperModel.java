/*
 * Holds one wallpaper entry mapped from a Firestore document. The no-argument constructor and
 * setters let DocumentSnapshot.toObject fill it, and WallpapersActivity sets doc_ref itself after
 * mapping.
 */
package com.example.animewitcher.wallpapers;

import com.google.firebase.Timestamp;

public class WallpaperModel {
    private int save_count;
    private Timestamp date;
    /**
     * Set by the caller to "collectionPath/documentId", a full document path that
     * FirebaseFirestore.document() can resolve when the save counter is incremented.
     */
    private String doc_ref;
    private String original_uri;
    private String thumb_uri;

    public Timestamp getDate() {
        return this.date;
    }

    public String getDoc_ref() {
        return this.doc_ref;
    }

    public String getOriginal_uri() {
        return this.original_uri;
    }

    public int getSave_count() {
        return this.save_count;
    }

    public String getThumb_uri() {
        return this.thumb_uri;
    }

    public void setDate(Timestamp date) {
        this.date = date;
    }

    public void setDoc_ref(String doc_ref) {
        this.doc_ref = doc_ref;
    }

    public void setOriginal_uri(String original_uri) {
        this.original_uri = original_uri;
    }

    public void setSave_count(int save_count) {
        this.save_count = save_count;
    }

    public void setThumb_uri(String thumb_uri) {
        this.thumb_uri = thumb_uri;
    }
}
