/*
 * Models one episode with its title, thumbnail, ordering, playback sources and per-user state such
 * as watched. Collections and the rate object start non-null, so a freshly built episode has empty
 * lists rather than nulls. The type field selects one of two layouts through the TYPE_IMAGE and
 * TYPE_TEXT constants and defaults to text. Translated titles arrive as a map of language codes,
 * and getTitle_translated2 pulls the "ar" entry out as a string.
 */
package com.dravinor.witcher.models;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class EpisodeModel {
    private String name;
    private String docRef;
    private String thumb_uri;
    private String doc_id;
    /**
     * Subtitle or alternate sources, each a SubModel carrying its own video id and temporary uri.
     */
    private List<SubModel> subs_List = new ArrayList<>();
    private List<QualityItem> qualities = new ArrayList<>();
    private String mega_video_id;
    private String bunny_video_id;
    private String temp_video_uri;
    private Map<String, Object> title_translated;
    private boolean filler;
    private boolean has_servers;
    private boolean comments_closed = false;
    private boolean watched;
    /**
     * Created eagerly so getRate is non-null until the setter replaces it.
     */
    private EpisodeRate rate = new EpisodeRate();
    private int order;
    private int duration = 0;
    /**
     * Holds TYPE_IMAGE (0) or TYPE_TEXT (1) by the constants below; no other values are rejected
     * by the setter.
     */
    private int type = TYPE_TEXT;
    private String note;
    public static final int TYPE_IMAGE = 0;
    public static final int TYPE_TEXT = 1;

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

    public boolean isFiller() {
        return filler;
    }

    public void setFiller(boolean filler) {
        this.filler = filler;
    }

    public Map<String, Object> getTitle_translated() {
        return title_translated;
    }

    /**
     * Returns null only when the whole map is missing. When the map exists but lacks an "ar"
     * entry, or maps it to null, requireNonNull throws NullPointerException. For example, {"en":
     * "Hello"} throws, while {"ar": 5} returns "5" through toString.
     */
    public String getTitle_translated2() {
        if (title_translated != null) {
            return Objects.requireNonNull(title_translated.get("ar")).toString();
        } else {
            return null;
        }
    }

    public void setTitle_translated(Map<String, Object> title_translated) {
        this.title_translated = title_translated;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
