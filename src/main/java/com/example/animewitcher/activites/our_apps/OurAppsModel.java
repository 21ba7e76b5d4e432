/*
 * Read-only holder of three strings. It has no setters and no constructor arguments, so values can
 * only arrive through field-level mapping, and each getter returns null until then.
 */
package com.example.animewitcher.activites.our_apps;

/**
 * One document of the "OurApps" collection: the app's name, its image link and its download link.
 */
public class OurAppsModel {
    private String name;
    private String image;
    private String link;

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getLink() {
        return link;
    }
}
