/*
 * Plain holder for one chapter row, which ChaptersAdapter reads to draw the thumbnail, the name
 * and the check mark.
 */
package com.dravinor.witcher.activites.manga;

/**
 * One chapter row of a manga: its name, document id and path, the thumbnail shown for it, and
 * whether the user has read it (local state, not stored on the chapter).
 */
public class ChapterModel {
    private String name;
    private String docId;
    private String docRef;
    private String thumb_url;
    /**
     * False by default, and the adapter draws the green check mark only when this is true.
     */
    private boolean watched;

    /**
     * The empty constructor and the setters let the object be built one field at a time.
     */
    public ChapterModel() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public void setDocRef(String docRef) {
        this.docRef = docRef;
    }

    public String getThumb_url() {
        return thumb_url;
    }

    public void setThumb_url(String thumb_url) {
        this.thumb_url = thumb_url;
    }

    public boolean isWatched() {
        return watched;
    }

    public void setWatched(boolean watched) {
        this.watched = watched;
    }
}
