/*
 * A one-field holder with a no-argument constructor; animeDocId stays null until the reader copies
 * the id in.
 */
package com.dravinor.witcher.models;

/**
 * An entry of the user's last-watched anime. Its document id is the anime's id, which the reader
 * copies into animeDocId.
 */
public class LastWatchedModel {
    private String animeDocId;

    public LastWatchedModel() {
    }

    public String getAnimeDocId() {
        return animeDocId;
    }

    public void setAnimeDocId(String animeDocId) {
        this.animeDocId = animeDocId;
    }
}
