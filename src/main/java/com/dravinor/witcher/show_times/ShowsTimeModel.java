/*
 * The day is fixed at construction. The anime list is final but mutable: getAnimeList returns the
 * live list, so callers fill it by adding to what it returns.
 */
package com.dravinor.witcher.show_times;

import com.dravinor.witcher.models.AnimeModel;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the show times: a day name and the anime shown that day. The list starts empty.
 */
public class ShowsTimeModel {
    private final String day;
    private final List<AnimeModel> animeList = new ArrayList<>();

    public ShowsTimeModel(String day) {
        this.day = day;
    }

    public String getDay() {
        return day;
    }

    public List<AnimeModel> getAnimeList() {
        return animeList;
    }
}
