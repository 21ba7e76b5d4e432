/*
 * Bundles what is known about one downloaded file: its display name, content Uri, size in bytes
 * and episode metadata. Fields are public and set once by the constructor.
 */
package com.dravinor.witcher.models;

import android.net.Uri;

public class DownloadItem {
    public String displayName;
    public Uri uri;
    public long size;
    public String animeName;
    public int episodeNumber;
    public String episodeText;
    public String quality;

    /**
     * Stores the arguments as given, without null checks or validation.
     */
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
