/*
 * Data holder for one manga that Firestore can build from a document. Firestore needs the public
 * no-argument constructor, and each getter/setter pair names a stored field. Only docId comes from
 * the document's id instead of from a field. nextChapterTimeInSec and userFav start with their own
 * values, so a document that lacks those fields still yields 0 and false.
 */
package com.dravinor.witcher.activites.manga;

import com.dravinor.witcher.animelist.Details;
import com.google.firebase.firestore.DocumentId;

import java.util.List;
import java.util.Map;

/**
 * Manga record, a document of "manga_list" or a search hit. Posters, story, rating and note are
 * maps as stored ("large"/"medium", "ar", "rate", "message"/"date").
 */
public class MangaModel {
    private String name;
    private String type;
    private String poster_uri;
    private String cover_uri;
    private String mal_id;
    private String show_time;
    private String docRef;
    private List<String> tags;
    /**
     * The values are untyped Object, so anyone reading this map or the other maps must check and
     * cast each value.
     */
    private Map<String, Object> poster;
    private Map<String, Object> aniList_poster;
    private Map<String, Object> story;
    private Map<String, Object> rating;
    private Map<String, Object> note;
    /**
     * A nested object of type Details, which Firestore maps from a sub-map of the document.
     */
    private Details details;
    /**
     * Boxed: it starts at 0, but the setter accepts null, so callers that unbox it must check
     * first.
     */
    private Long nextChapterTimeInSec = 0L;
    /**
     * Stays false unless setUserFav is called or the document has a userFav field.
     */
    private boolean userFav = false;
    /**
     * Filled from the Firestore document's id when the document is read, not from a stored field.
     */
    @DocumentId
    private String docId;

    public MangaModel() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * The underscore in getPoster_uri/setPoster_uri makes Firestore read and write the field as
     * "poster_uri", the stored name, so renaming the pair would change the stored key; the same
     * holds for the other underscored pairs.
     */
    public String getPoster_uri() {
        return poster_uri;
    }

    public void setPoster_uri(String poster_uri) {
        this.poster_uri = poster_uri;
    }

    public String getCover_uri() {
        return cover_uri;
    }

    public void setCover_uri(String cover_uri) {
        this.cover_uri = cover_uri;
    }

    public String getMal_id() {
        return mal_id;
    }

    public void setMal_id(String mal_id) {
        this.mal_id = mal_id;
    }

    public String getShow_time() {
        return show_time;
    }

    public void setShow_time(String show_time) {
        this.show_time = show_time;
    }

    public String getDocRef() {
        return docRef;
    }

    public void setDocRef(String docRef) {
        this.docRef = docRef;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public Map<String, Object> getPoster() {
        return poster;
    }

    public void setPoster(Map<String, Object> poster) {
        this.poster = poster;
    }

    public Map<String, Object> getAniList_poster() {
        return aniList_poster;
    }

    public void setAniList_poster(Map<String, Object> aniList_poster) {
        this.aniList_poster = aniList_poster;
    }

    public Map<String, Object> getStory() {
        return story;
    }

    public void setStory(Map<String, Object> story) {
        this.story = story;
    }

    public Map<String, Object> getRating() {
        return rating;
    }

    public void setRating(Map<String, Object> rating) {
        this.rating = rating;
    }

    public Map<String, Object> getNote() {
        return note;
    }

    public void setNote(Map<String, Object> note) {
        this.note = note;
    }

    public Details getDetails() {
        return details;
    }

    public void setDetails(Details details) {
        this.details = details;
    }

    /**
     * Returns null after setNextChapterTimeInSec(null), and also when the document holds null for
     * this field.
     */
    public Long getNextChapterTimeInSec() {
        return nextChapterTimeInSec;
    }

    public void setNextChapterTimeInSec(Long nextChapterTimeInSec) {
        this.nextChapterTimeInSec = nextChapterTimeInSec;
    }

    public boolean isUserFav() {
        return userFav;
    }

    public void setUserFav(boolean userFav) {
        this.userFav = userFav;
    }

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }
}
