/*
 * Plain data holder for one entry that links an episode to its anime: episode name and id, anime
 * id, a document reference string, a long date and an AnimeModel. Access is only through getters
 * and setters; the AnimeModel is exposed under the name animeItem, not animeModel.
 */
package com.example.animewitcher.recent;

import com.dravinor.witcher.models.AnimeModel;

public class RecentItem {
    private String episode_name;
    private String anime_id;
    private String episode_id;
    private String doc_ref;
    private AnimeModel animeModel;
    private long date;

    //Constructors
    public RecentItem() {
        // Starts with an empty AnimeModel, so getAnimeItem returns an object before setAnimeItem
        // is called, unless it is later set to null.
        animeModel = new AnimeModel();
    }


    //Setters & Getters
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

    public void setAnimeItem(AnimeModel animeModel) {
        this.animeModel = animeModel;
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
}
