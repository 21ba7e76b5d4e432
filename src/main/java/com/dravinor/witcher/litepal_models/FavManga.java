/*
 * Holds one manga document id; its LitePal column annotation marks the id unique, with "unknown"
 * as the default value.
 */
package com.dravinor.witcher.litepal_models;

import org.litepal.annotation.Column;

public class FavManga {
    @Column(unique = true, defaultValue = "unknown")
    private String manga_doc_id;

    public String getManga_doc_id() {
        return manga_doc_id;
    }

    public void setManga_doc_id(String manga_doc_id) {
        this.manga_doc_id = manga_doc_id;
    }
}
