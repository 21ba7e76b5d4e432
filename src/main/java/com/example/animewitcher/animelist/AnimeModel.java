/*
 * Holds one anime record that Firestore fills from a document and that can be passed between
 * components as a Parcelable. Firestore builds it through the public no-arg constructor and the
 * getter/setter pairs, so each property's name is the key it reads and writes. The Parcelable path
 * copies only six fields: poster_uri, name, type, season, tags and docRef. Every other field comes
 * back null, zero or at its default after a parcel round trip.
 */
package com.example.animewitcher.animelist;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.firestore.DocumentId;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AnimeModel implements Parcelable {

    private String name;
    private String poster_uri;
    private String cover_uri;
    private String type;


    private int duration;
    private String season;
    private List<String> tags;


    private String story;

    private String mal_id;

    private String tag;

    /**
     * Firestore sets this from the document's own ID when mapping with toObject, not from a stored
     * field.
     */
    @DocumentId
    private String docId;
    private String docRef;
    private Details details;
    private Map<String,Object> note;
    /**
     * The defaults on this field and the next four stay in place whenever a document lacks the
     * matching key, because mapping only sets keys that are present.
     */
    private String wallpapers_doc_ref = "";
    private float average_rate = 0;
    private List<RelatedAnimeModel> related_anime_ids = new ArrayList<>();
    private Map<String,Object> poster;
    private Long nextEpTimeInSec = 0L;


    /**
     * Firestore's toObject needs this public no-arg constructor to create the instance before it
     * sets properties.
     */
    public AnimeModel(){}


    /**
     * Reads the fields in exactly the order writeToParcel wrote them; changing the order or the
     * count on one side but not the other shifts every later value.
     */
    protected AnimeModel(Parcel in) {
        poster_uri = in.readString();
        name = in.readString();
        type = in.readString();
        season = in.readString();
        tags = in.createStringArrayList();
        docRef = in.readString();
    }


    /**
     * Writes the same six fields, in the same order, that the Parcel constructor reads back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(poster_uri);
        dest.writeString(name);
        dest.writeString(type);
        dest.writeString(season);
        dest.writeStringList(tags);
        dest.writeString(docRef);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    /**
     * Android uses this static CREATOR to rebuild instances and arrays when unparceling.
     */
    public static final Creator<AnimeModel> CREATOR = new Creator<AnimeModel>() {
        @Override
        public AnimeModel createFromParcel(Parcel in) {
            return new AnimeModel(in);
        }

        @Override
        public AnimeModel[] newArray(int size) {
            return new AnimeModel[size];
        }
    };

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Firestore maps properties by accessor name, so this pair reads and writes the key
     * "poster_uri"; renaming the accessors changes which document key is used.
     */
    public String getPoster_uri() {
        return poster_uri;
    }

    public void setPoster_uri(String poster_uri) {
        this.poster_uri = poster_uri;
    }


    public String getDocRef() {
        return docRef;
    }

    public void setDocRef(String docRef) {
        this.docRef = docRef;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSeason() {
        return season;
    }

    public void setSeason(String season) {
        this.season = season;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public String getStory() {
        return story;
    }

    public void setStory(String story) {
        this.story = story;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }


    public Map<String,Object> getNote() {
        return note;
    }

    public void setNote(Map<String,Object> note) {
        this.note = note;
    }

    public Details getDetails() {
        return details;
    }

    public void setDetails(Details details) {
        this.details = details;
    }

    public String getWallpapers_doc_ref() {
        return wallpapers_doc_ref;
    }

    public void setWallpapers_doc_ref(String wallpapers_doc_ref) {
        this.wallpapers_doc_ref = wallpapers_doc_ref;
    }


    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public float getAverage_rate() {
        return average_rate;
    }

    public void setAverage_rate(float average_rate) {
        this.average_rate = average_rate;
    }

    public Long getNextEpTimeInSec() {
        return nextEpTimeInSec;
    }

    public void setNextEpTimeInSec(Long nextEpTimeInSec) {
        this.nextEpTimeInSec = nextEpTimeInSec;
    }

    public Map<String,Object> getPoster() {
        return poster;
    }

    public void setPoster(Map<String,Object> poster) {
        this.poster = poster;
    }

    public String getCover_uri() {
        return cover_uri;
    }

    public void setCover_uri(String cover_uri) {
        this.cover_uri = cover_uri;
    }

    public String getMal_id() {
        return mal_id;
    }

    public void setMal_id(String mal_id) {
        this.mal_id = mal_id;
    }

    public List<RelatedAnimeModel> getRelated_anime_ids() {
        return related_anime_ids;
    }

    public void setRelated_anime_ids(List<RelatedAnimeModel> related_anime_ids) {
        this.related_anime_ids = related_anime_ids;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

}
