/*
 * Overrides AnimeModel's userFav accessors so the flag is kept in this class's own private field,
 * which starts false.
 */
package com.example.animewitcher.search;

import com.example.animewitcher.models.AnimeModel;

public class SearchAnimeModel extends AnimeModel {
    private boolean userFav ;

    @Override
    public boolean isUserFav() {
        return userFav;
    }

    @Override
    public void setUserFav(boolean userFav) {
        this.userFav = userFav;
    }
}
