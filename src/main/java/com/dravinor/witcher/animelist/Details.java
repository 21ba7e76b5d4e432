/*
 * A plain holder built through the no-argument constructor and setters, whose names keep the
 * underscores of the field names. Texts are kept as given rather than parsed, so year and eps_num
 * stay strings such as "2020". The three score fields are primitives.
 */
package com.dravinor.witcher.animelist;

import java.util.List;

/**
 * The "details" map of an anime or manga document: display texts (state, season, year, age,
 * dates, episode or chapter count) and the MyAnimeList scores. Every text may be null.
 */
public class Details {
    /**
     * age, chapters, eps_num, year and the two dates are text, not numbers, so they are shown as
     * given and may be null.
     */
    private String age;
    private String chapters;
    private String end_date;
    private String english_title;
    private String eps_num;
    /**
     * The three MyAnimeList values are primitives: when never set they read 0, not null.
     */
    private double mal_mean;
    private int mal_num_scoring_users;
    private int mal_rank;
    /**
     * season, source, state and status are free texts; nothing here checks them against a fixed
     * set of values.
     */
    private String season;
    private String source;
    private String start_date;
    private String state;
    private String status;
    /**
     * Studio names as a list, since more than one may be given; null when never set.
     */
    private List<String> studio;
    private String year;

    /**
     * No-argument constructor, so the object can be filled field by field through the setters.
     */
    public Details() {
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getChapters() {
        return chapters;
    }

    public void setChapters(String chapters) {
        this.chapters = chapters;
    }

    public String getEnd_date() {
        return end_date;
    }

    public void setEnd_date(String end_date) {
        this.end_date = end_date;
    }

    public String getEnglish_title() {
        return english_title;
    }

    public void setEnglish_title(String english_title) {
        this.english_title = english_title;
    }

    public String getEps_num() {
        return eps_num;
    }

    public void setEps_num(String eps_num) {
        this.eps_num = eps_num;
    }

    /**
     * Returns the stored mean unchanged; any rounding for display is left to the caller.
     */
    public double getMal_mean() {
        return mal_mean;
    }

    public void setMal_mean(double mal_mean) {
        this.mal_mean = mal_mean;
    }

    public int getMal_num_scoring_users() {
        return mal_num_scoring_users;
    }

    public void setMal_num_scoring_users(int mal_num_scoring_users) {
        this.mal_num_scoring_users = mal_num_scoring_users;
    }

    public int getMal_rank() {
        return mal_rank;
    }

    public void setMal_rank(int mal_rank) {
        this.mal_rank = mal_rank;
    }

    public String getSeason() {
        return season;
    }

    public void setSeason(String season) {
        this.season = season;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getStart_date() {
        return start_date;
    }

    public void setStart_date(String start_date) {
        this.start_date = start_date;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<String> getStudio() {
        return studio;
    }

    public void setStudio(List<String> studio) {
        this.studio = studio;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }
}
