/*
 * Persists one anime document id as a LitePal database row; LitePalSupport supplies the save and
 * delete operations.
 */
package com.example.animewitcher.litepal_models;

import org.litepal.annotation.Column;
import org.litepal.crud.LitePalSupport;

public class FavAnime extends LitePalSupport {

    /**
     * The unique constraint keeps two rows from holding the same id, and a row saved without a
     * value gets "unknown".
     */
    @Column(unique = true, defaultValue = "unknown")
    private String anime_doc_id;

    public String getAnime_doc_id() {
        return anime_doc_id;
    }

    public void setAnime_doc_id(String anime_doc_id) {
        this.anime_doc_id = anime_doc_id;
    }
}
