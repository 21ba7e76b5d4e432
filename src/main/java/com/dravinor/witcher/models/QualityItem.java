/*
 * With no fields, each list entry becomes an empty object, so only the number of entries survives.
 */
package com.dravinor.witcher.models;

/**
 * An entry of an episode's "qualities" list. The app reads none of its values; the type lets an
 * episode document carrying the list map onto EpisodeModel.
 */
public class QualityItem {

    public QualityItem() {
    }
}
