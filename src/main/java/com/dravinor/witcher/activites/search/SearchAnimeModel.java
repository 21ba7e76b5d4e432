/*
 * An AnimeModel whose favourite flag is held in this class's own field.
 */
package com.dravinor.witcher.activites.search;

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
