/*
 * Holds one episode as a mutable bean with display fields, identifiers, video sources, a watched
 * flag, subtitle and quality lists, and a rate object. Each field is reached only through a plain
 * getter and setter, with no validation or copying. The lists and rate start non-null, so a
 * freshly built model returns empty lists and an EpisodeRate until a setter replaces them.
 */
package com.example.animewitcher.episodes;

import java.util.ArrayList;
import java.util.List;

public class EpisodeModel {
    private String thumb_uri;
    private String name;
    private int order;
    private String docRef;
    private String doc_id;
    private String bunny_video_id;
    private String mega_video_id;
    private String temp_video_uri;
    private boolean watched;
    /**
     * Starts as an empty list so getSubs_List never returns null by default. setSubs_List stores
     * the caller's list itself, so passing null removes that guarantee.
     */
    private List<SubModel> subs_List = new ArrayList<>();
    private List<QualityItem> qualities = new ArrayList<>();
    private boolean has_servers;
    /**
     * The explicit 0 and false initializers match Java's defaults; they only document the starting
     * values.
     */
    private int duration = 0;
    private boolean comments_closed = false;
    /**
     * Fresh per instance, so callers can read getRate without a null check unless setRate was
     * given null.
     */
    private EpisodeRate rate = new EpisodeRate();

    public String getThumb_uri() {
        return thumb_uri;
    }

    public void setThumb_uri(String thumb_uri) {
        this.thumb_uri = thumb_uri;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getDocRef() {
        return docRef;
    }

    public void setDocRef(String docRef) {
        this.docRef = docRef;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getBunny_video_id() {
        return bunny_video_id;
    }

    public void setBunny_video_id(String bunny_video_id) {
        this.bunny_video_id = bunny_video_id;
    }

    public String getMega_video_id() {
        return mega_video_id;
    }

    public void setMega_video_id(String mega_video_id) {
        this.mega_video_id = mega_video_id;
    }

    public String getTemp_video_uri() {
        return temp_video_uri;
    }

    public void setTemp_video_uri(String temp_video_uri) {
        this.temp_video_uri = temp_video_uri;
    }

    /**
     * Returns the live list, so adding to or clearing it changes this model directly.
     */
    public List<SubModel> getSubs_List() {
        return subs_List;
    }

    public void setSubs_List(List<SubModel> subs_List) {
        this.subs_List = subs_List;
    }

    public boolean isWatched() {
        return watched;
    }

    public void setWatched(boolean watched) {
        this.watched = watched;
    }

    public String getDoc_id() {
        return doc_id;
    }

    public void setDoc_id(String doc_id) {
        this.doc_id = doc_id;
    }

    /**
     * Same sharing as getSubs_List: the returned list is the stored one, not a copy.
     */
    public List<QualityItem> getQualities() {
        return qualities;
    }

    public void setQualities(List<QualityItem> qualities) {
        this.qualities = qualities;
    }

    public boolean isHas_servers() {
        return has_servers;
    }

    public void setHas_servers(boolean has_servers) {
        this.has_servers = has_servers;
    }

    public boolean isComments_closed() {
        return comments_closed;
    }

    public void setComments_closed(boolean comments_closed) {
        this.comments_closed = comments_closed;
    }

    public EpisodeRate getRate() {
        return rate;
    }

    public void setRate(EpisodeRate rate) {
        this.rate = rate;
    }
}
