/*
 * Describes one subtitle option of an episode, pairing a subtitle name with its own video id and
 * temporary video URI. EpisodeModel keeps these in subs_List.
 */
package com.example.animewitcher.episodes;

public class SubModel {
    private String sub_name;
    private String bunny_video_id;
    private String temp_video_uri;

    public String getBunny_video_id() {
        return bunny_video_id;
    }

    public void setBunny_video_id(String bunny_video_id) {
        this.bunny_video_id = bunny_video_id;
    }

    public String getTemp_video_uri() {
        return temp_video_uri;
    }

    public void setTemp_video_uri(String temp_video_uri) {
        this.temp_video_uri = temp_video_uri;
    }

    public String getSub_name() {
        return sub_name;
    }

    public void setSub_name(String sub_name) {
        this.sub_name = sub_name;
    }
}
