/*
 * Holds the single field of an entry in the user's manga list, the name of the list it belongs to,
 * and is built through its empty constructor.
 */
package com.dravinor.witcher.activites.manga;

/**
 * An entry of the user's manga list ("users/{id}/user_manga"): the list it is in, such as
 * "completed" or "watching".
 */
public class UserMangaModel {
    private String type;

    public UserMangaModel() {
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
