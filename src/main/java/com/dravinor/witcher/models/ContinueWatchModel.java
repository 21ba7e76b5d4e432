/*
 * Carries one continue-watching entry: which anime and episode the user was on, display text and
 * poster, the progress reached, and a date. It has no constructor of its own, so the implicit
 * no-argument one lets mappers fill it through the setters. Unset strings stay null, and progress
 * and date stay 0.
 */
package com.dravinor.witcher.models;

public class ContinueWatchModel {
    private String anime_id;
    private String episode_id;
    private String anime_name;
    private String episode_name;
    private String poster;
    /**
     * Plain int with no range check; whatever scale the caller stores is returned unchanged.
     */
    private int progress;
    private String doc_ref;
    /**
     * Primitive long, so a record that never had its date set reads as 0 rather than null.
     */
    private long date;
    private String anime_type;
    private String title_ar;

    public String getAnime_id() {
        return anime_id;
    }

    public void setAnime_id(String anime_id) {
        this.anime_id = anime_id;
    }

    public String getAnime_name() {
        return anime_name;
    }

    public void setAnime_name(String anime_name) {
        this.anime_name = anime_name;
    }

    public String getEpisode_id() {
        return episode_id;
    }

    public void setEpisode_id(String episode_id) {
        this.episode_id = episode_id;
    }

    public String getEpisode_name() {
        return episode_name;
    }

    public void setEpisode_name(String episode_name) {
        this.episode_name = episode_name;
    }

    public String getPoster() {
        return poster;
    }

    public void setPoster(String poster) {
        this.poster = poster;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getDoc_ref() {
        return doc_ref;
    }

    public void setDoc_ref(String doc_ref) {
        this.doc_ref = doc_ref;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getAnime_type() {
        return anime_type;
    }

    public void setAnime_type(String anime_type) {
        this.anime_type = anime_type;
    }

    public String getTitle_ar() {
        return title_ar;
    }

    public void setTitle_ar(String title_ar) {
        this.title_ar = title_ar;
    }
}
