/*
 * Represents one recently added episode entry, pairing episode fields with an embedded AnimeModel
 * for the show it belongs to. The embedded anime starts as an empty AnimeModel, so getAnimeItem
 * returns a non-null object until setAnimeItem is given null. Note is a plain string here, and
 * type is a String rather than EpisodeModel's int constant.
 */
package com.dravinor.witcher.models;

public class RecentModel {
    /**
     * Under bean-style mapping the accessor pair names this property "animeItem", not
     * "animeModel", so that is the key such mappers read and write.
     */
    private AnimeModel animeModel = new AnimeModel();
    private String episode_id;
    private String anime_id;
    private String thumb_uri;
    private String episode_name;
    private String doc_ref;
    private boolean comments_closed = false;
    /**
     * Primitive long, so a missing date reads as 0.
     */
    private long date;
    private String type;
    private String title;
    private boolean filler;
    private String note;

    public String getEpisode_name() {
        return episode_name;
    }

    public void setEpisode_name(String episode_name) {
        this.episode_name = episode_name;
    }

    public String getDoc_ref() {
        return doc_ref;
    }

    public void setDoc_ref(String doc_ref) {
        this.doc_ref = doc_ref;
    }

    public AnimeModel getAnimeItem() {
        return animeModel;
    }

    /**
     * Replaces the whole embedded object rather than copying its fields; later changes through
     * either reference affect the same instance.
     */
    public void setAnimeItem(AnimeModel animem) {
        this.animeModel = animem;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getAnime_id() {
        return anime_id;
    }

    public void setAnime_id(String anime_id) {
        this.anime_id = anime_id;
    }

    public String getEpisode_id() {
        return episode_id;
    }

    public void setEpisode_id(String episode_id) {
        this.episode_id = episode_id;
    }

    public String getThumb_uri() {
        return thumb_uri;
    }

    public void setThumb_uri(String thumb_uri) {
        this.thumb_uri = thumb_uri;
    }

    public boolean isComments_closed() {
        return comments_closed;
    }

    public void setComments_closed(boolean comments_closed) {
        this.comments_closed = comments_closed;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isFiller() {
        return filler;
    }

    public void setFiller(boolean filler) {
        this.filler = filler;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
