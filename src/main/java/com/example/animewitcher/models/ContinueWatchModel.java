/*
 * Mutable record of a watch position: the anime's name, poster, type and id, the episode's name
 * and id, a document reference, a long date and an int progress, each with a getter and setter and
 * no checks.
 */
package com.example.animewitcher.models;

public class ContinueWatchModel {
    private String anime_name, poster, anime_type, episode_name, anime_id, episode_id, doc_ref;
    /**
     * date is a raw long with no unit enforced here, and it reads 0 until set.
     */
    private long date;
    /**
     * progress starts at 0, and setProgress stores any int unchecked, negatives included.
     */
    private int progress = 0;


    public String getAnime_id() {
        return anime_id;
    }

    public String getAnime_name() {
        return anime_name;
    }

    public String getAnime_type() {
        return anime_type;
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

    public String getPoster() {
        return poster;
    }

    public int getProgress() {
        return progress;
    }

    public void setAnime_id(String anime_id) {
        this.anime_id = anime_id;
    }

    public void setAnime_name(String anime_name) {
        this.anime_name = anime_name;
    }

    public void setAnime_type(String anime_type) {
        this.anime_type = anime_type;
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

    public void setPoster(String poster) {
        this.poster = poster;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
