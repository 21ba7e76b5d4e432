/*
 * A plain holder built through the no-argument constructor and setters. It keeps both poster
 * addresses side by side, and choosing the fallback is not done here.
 */
package com.dravinor.witcher.fragments.home_fragment;

/**
 * A recently added manga chapter: the manga and chapter names, when it was added (milliseconds
 * since the epoch) and the manga's poster, with the AniList poster as a fallback.
 */
public class RecentMangaModel {
    private String manga_name;
    private String chapter_name;
    /**
     * Epoch milliseconds need a long: an int holds at most 2^31 - 1 ms, about 24.8 days.
     */
    private long date;
    private String poster_url;
    /**
     * Null until set, like every text here.
     */
    private String poster_url_aniList;

    public RecentMangaModel() {
    }

    public String getManga_name() {
        return manga_name;
    }

    public void setManga_name(String manga_name) {
        this.manga_name = manga_name;
    }

    public String getChapter_name() {
        return chapter_name;
    }

    public void setChapter_name(String chapter_name) {
        this.chapter_name = chapter_name;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getPoster_url() {
        return poster_url;
    }

    public void setPoster_url(String poster_url) {
        this.poster_url = poster_url;
    }

    public String getPoster_url_aniList() {
        return poster_url_aniList;
    }

    public void setPoster_url_aniList(String poster_url_aniList) {
        this.poster_url_aniList = poster_url_aniList;
    }
}
