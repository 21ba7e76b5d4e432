/*
 * Anime model that keeps the favourite flag in its own field, overriding the parent's getter and
 * setter.
 */
package com.dravinor.witcher.search;

import com.dravinor.witcher.models.AnimeModel;

public class SearchAnimeModel extends AnimeModel {
    private boolean userFav;

    @Override
    public boolean isUserFav() {
        return userFav;
    }

    @Override
    public void setUserFav(boolean userFav) {
        this.userFav = userFav;
    }
}
