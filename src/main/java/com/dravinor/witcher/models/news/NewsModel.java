/*
 * Holds one news item as a plain bean with an implicit no-argument constructor and getter/setter
 * pairs, the shape Firestore's object mapping uses to build it from a document and to write it
 * back. Property names come from the getter names, so the underscored getters map to fields such
 * as thumb_link and news_link.
 */
package com.dravinor.witcher.models.news;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.ServerTimestamp;

public class NewsModel {

    private String title,thumb_link,anime_id,docId;
    private String  news_link,docRef;
    /**
     * date is a plain long that only changes through setDate, unlike date_created, which the
     * server can fill in.
     */
    private long date;
    /**
     * When this field is null at write time, Firestore stores the server's write time instead; a
     * non-null value is written as given.
     */
    @ServerTimestamp
    private Timestamp date_created;


    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getThumb_link() {
        return thumb_link;
    }

    public void setThumb_link(String thumb_link) {
        this.thumb_link = thumb_link;
    }
    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public String getDocRef() {
        return docRef;
    }

    public void setDocRef(String docRef) {
        this.docRef = docRef;
    }
    public String getNews_link() {
        return news_link;
    }

    public void setNews_link(String news_link) {
        this.news_link = news_link;
    }

    public String getAnime_id() {
        return anime_id;
    }

    public void setAnime_id(String anime_id) {
        this.anime_id = anime_id;
    }

    public Timestamp getDate_created() {
        return date_created;
    }

    public void setDate_created(Timestamp date_created) {
        this.date_created = date_created;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }
}
