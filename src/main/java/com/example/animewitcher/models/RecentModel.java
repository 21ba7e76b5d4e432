/*
 * Describes one episode entry: date, type, episode and anime ids, episode name, document
 * reference, thumbnail, title and filler and comments flags, each with a getter and setter. It
 * also embeds an AnimeModel for the anime the episode belongs to.
 */
package com.example.animewitcher.models;

public class RecentModel {
    private long date;

    private String type, episode_id, episode_name, anime_id, doc_ref, thumb_uri, title;
    /**
     * Both flags start false.
     */
    private boolean filler, comments_closed = false;

    /**
     * Starts as an empty AnimeModel built by its public constructor, so getAnimeItem is non-null
     * until setAnimeItem receives null.
     */
    private AnimeModel animeModel = new AnimeModel();

    /**
     * The accessor pair is named AnimeItem, so bean-style mappers see a property called animeItem
     * rather than the field name animeModel.
     */
    public AnimeModel getAnimeItem() {
        return animeModel;
    }

    public String getAnime_id() {
        return anime_id;
    }

    public long getDate() {
        return date;
    }

    public String getDoc_ref() {
        return doc_ref;
    }

    public String getEpisode_id() {
        return episode_id;
    }

    public String getEpisode_name() {
        return episode_name;
    }

    public String getThumb_uri() {
        return thumb_uri;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public boolean isComments_closed() {
        return comments_closed;
    }

    public boolean isFiller() {
        return filler;
    }

    public void setAnimeItem(AnimeModel animeModel) {
        this.animeModel = animeModel;
    }

    public void setAnime_id(String anime_id) {
        this.anime_id = anime_id;
    }

    public void setComments_closed(boolean comments_closed) {
        this.comments_closed = comments_closed;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setDoc_ref(String doc_ref) {
        this.doc_ref = doc_ref;
    }

    public void setEpisode_id(String episode_id) {
        this.episode_id = episode_id;
    }

    public void setEpisode_name(String episode_name) {
        this.episode_name = episode_name;
    }

    public void setFiller(boolean filler) {
        this.filler = filler;
    }

    public void setThumb_uri(String thumb_uri) {
        this.thumb_uri = thumb_uri;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }


}
