/*
 * Holds one episode's data behind a getter and setter per field. This covers two video ids, a
 * temporary video URI, thumbnail, order, duration, quality and SubModel lists, an EpisodeRate, a
 * translated-title map and flags such as filler, watched and comments_closed. The lists and the
 * rate start non-null, so readers need no null check unless a setter stores null.
 * getTitle_translated2 derives a single string from the translated-title map.
 */
package com.example.animewitcher.models;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class EpisodeModel {
    /**
     * TYPE_IMAGE and TYPE_TEXT name two values for the type field; nothing in this class restricts
     * type to them.
     */
    public static final int TYPE_IMAGE = 0;
    public static final int TYPE_TEXT = 1;
    private String mega_video_id, name, bunny_video_id, temp_video_uri, docRef, thumb_uri;
    private int order;
    private int duration = 0;
    /**
     * Starts as an empty mutable list; getQualities returns this same list, not a copy.
     */
    private List<QualityItem> qualities = new ArrayList<>();
    private boolean has_servers;
    private boolean filler;
    /**
     * comments_closed and watched both start false, as do has_servers and filler on the lines
     * above.
     */
    private boolean comments_closed = false, watched;
    /**
     * Starts as a fresh EpisodeRate, so getRate returns an object even when no rate was set.
     */
    private EpisodeRate rate = new EpisodeRate();
    private Map<String, Object> title_translated;
    /**
     * Defaults to 1, which equals TYPE_TEXT.
     */
    private int type = 1;

    /**
     * Starts empty, and getSubs_List hands out this same list.
     */
    private List<SubModel> subs_List = new ArrayList<>();
    private String doc_id;

    public String getBunny_video_id() {
        return bunny_video_id;
    }

    public String getDocRef() {
        return docRef;
    }

    public String getDoc_id() {
        return doc_id;
    }

    public int getDuration() {
        return duration;
    }

    public String getMega_video_id() {
        return mega_video_id;
    }

    public String getName() {
        return name;
    }

    public int getOrder() {
        return order;
    }

    public List<QualityItem> getQualities() {
        return qualities;
    }

    public EpisodeRate getRate() {
        return rate;
    }

    public List<SubModel> getSubs_List() {
        return subs_List;
    }

    public String getTemp_video_uri() {
        return temp_video_uri;
    }

    public String getThumb_uri() {
        return thumb_uri;
    }

    public Map<String, Object> getTitle_translated() {
        return title_translated;
    }

    /**
     * Returns the value under key "ar" as a string, or null when the map itself is null. A map
     * that lacks "ar", or holds null under it, makes requireNonNull throw NullPointerException.
     * For example, {"ar": 5} gives "5", while {"en": "x"} throws.
     */
    public String getTitle_translated2() {
        if (title_translated != null)
            return Objects.requireNonNull(title_translated.get("ar")).toString();
        else return null;
    }

    public int getType() {
        return type;
    }

    public boolean isComments_closed() {
        return comments_closed;
    }

    public boolean isFiller() {
        return filler;
    }

    public boolean isHas_servers() {
        return has_servers;
    }

    public boolean isWatched() {
        return watched;
    }


    public void setBunny_video_id(String bunny_video_id) {
        this.bunny_video_id = bunny_video_id;
    }

    public void setComments_closed(boolean comments_closed) {
        this.comments_closed = comments_closed;
    }

    public void setDocRef(String docRef) {
        this.docRef = docRef;
    }

    public void setDoc_id(String doc_id) {
        this.doc_id = doc_id;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setFiller(boolean filler) {
        this.filler = filler;
    }

    public void setHas_servers(boolean has_servers) {
        this.has_servers = has_servers;
    }

    public void setMega_video_id(String mega_video_id) {
        this.mega_video_id = mega_video_id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setQualities(List<QualityItem> qualities) {
        this.qualities = qualities;
    }

    public void setRate(EpisodeRate rate) {
        this.rate = rate;
    }

    public void setSubs_List(List<SubModel> subs_List) {
        this.subs_List = subs_List;
    }

    public void setTemp_video_uri(String temp_video_uri) {
        this.temp_video_uri = temp_video_uri;
    }

    public void setThumb_uri(String thumb_uri) {
        this.thumb_uri = thumb_uri;
    }

    public void setTitle_translated(Map<String, Object> title_translated) {
        this.title_translated = title_translated;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setWatched(boolean watched) {
        this.watched = watched;
    }

}
