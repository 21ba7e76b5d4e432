/*
 * Holds one downloaded file's display name, content Uri, size as a long, anime name, episode
 * number and text, and quality. The constructor assigns all seven, and the fields stay public and
 * mutable.
 */
package com.example.animewitcher.models;

import android.net.Uri;

public class DownloadItem {
    public String displayName;
    public Uri uri;
    public long size;
    public String animeName;
    public int episodeNumber;
    public String episodeText;
    public String quality;

    public DownloadItem(String displayName, Uri uri, long size, String animeName, int episodeNumber, String episodeText, String quality) {
        this.displayName = displayName;
        this.uri = uri;
        this.size = size;
        this.animeName = animeName;
        this.episodeNumber = episodeNumber;
        this.episodeText = episodeText;
        this.quality = quality;
    }
}
