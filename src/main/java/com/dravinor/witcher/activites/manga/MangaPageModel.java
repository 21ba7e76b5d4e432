/*
 * Holds one page's name and image address, filled through the no-argument constructor and the
 * setters.
 */
package com.dravinor.witcher.activites.manga;

/**
 * One page of a manga chapter: its name and the address of its image.
 */
public class MangaPageModel {
    private String name;
    private String image_url;

    public MangaPageModel() {
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }
}
