/*
 * An immutable label holder: the quality text is fixed at construction and only read afterwards.
 */
package com.dravinor.witcher.episodes.servers;

/**
 * A header row of the servers list, naming the quality of the servers below it, such as "720p".
 */
public class QualityModel {
    private final String quality;

    public QualityModel(String quality) {
        this.quality = quality;
    }

    public String getQuality() {
        return quality;
    }
}
