/*
 * Describes one anime as a plain bean: private fields, each with a getter and setter, plus a
 * Parcelable implementation. The class is read from Firestore documents, since the document id is
 * injected through the DocumentId annotation. The public no-argument constructor lets such mappers
 * build an instance before calling the setters. Only six fields travel when the object is
 * parcelled between Android components. Every other field comes back at its initializer value or
 * Java default, so code on the receiving side must not rely on ratings, details, flags or
 * counters.
 */
package com.dravinor.witcher.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.dravinor.witcher.animelist.Details;
import com.dravinor.witcher.animelist.RelatedAnimeModel;
import com.google.firebase.firestore.DocumentId;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AnimeModel implements Parcelable {
    private String name;
    private String poster_uri;
    private String mal_id;
    private String docRef;
    private String show_time;
    private String story;
    private String type;
    private String season;
    private String cover_uri;
    private List<String> tags;
    private String tag;
    /**
     * Starts as an empty list so the getter does not return null for documents without related
     * entries, unless the setter is later given null.
     */
    private List<RelatedAnimeModel> related_anime_ids = new ArrayList<>();
    private int duration;
    private Map<String, Object> poster;
    private Map<String, Object> rating;
    private Map<String, Object> imdb_rate;
    private Map<String, Object> note;
    private Details details;
    /**
     * Defaults to an empty string rather than null, so callers can test its length without a null
     * check.
     */
    private String wallpapers_doc_ref = "";
    private float average_rate = 0;
    /**
     * Boxed Long, so the setter can store null; unboxing that result in arithmetic would throw a
     * NullPointerException.
     */
    private Long nextEpTimeInSec = 0L;
    private int pinned_reviews_counter = 0;
    private int views;
    private boolean comments_closed = false;
    private boolean reviews_closed = false;
    private boolean userFav = false;
    /**
     * Firestore fills this with the id of the document the object was read from, instead of
     * looking for a field of that name.
     */
    @DocumentId
    private String docId;
    private String imdb_id;
    private boolean dubbed = false;
    private Map<String, Object> aniList_poster;
    private String youtube_video_id;

    /**
     * Required by object mappers that create the instance first and then call the setters; the
     * Parcel path uses the constructor below instead.
     */
    public AnimeModel() {
    }

    /**
     * Reads values back in exactly the order writeToParcel wrote them: poster_uri, name, type,
     * season, tags, docRef. Swapping two reads would put, for example, the name into poster_uri. A
     * null tags list was written as length -1, so createStringArrayList returns null here.
     */
    protected AnimeModel(Parcel in) {
        poster_uri = in.readString();
        name = in.readString();
        type = in.readString();
        season = in.readString();
        tags = in.createStringArrayList();
        docRef = in.readString();
    }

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
        return 0;
    }

    /**
     * Android finds this static field by reflection to rebuild objects from a Parcel. newArray
     * only allocates an array of the given size, filled with nulls.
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

    /**
     * Under Firestore's bean mapping the accessor names set the document keys. getPoster_uri maps
     * to "poster_uri", and isComments_closed maps to "comments_closed", so renaming a method
     * changes which key is read or written.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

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

    public Map<String, Object> getNote() {
        return note;
    }

    public void setNote(Map<String, Object> note) {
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

    /**
     * May return null if null was set, even though the field starts at 0L.
     */
    public Long getNextEpTimeInSec() {
        return nextEpTimeInSec;
    }

    public void setNextEpTimeInSec(Long nextEpTimeInSec) {
        this.nextEpTimeInSec = nextEpTimeInSec;
    }

    public Map<String, Object> getPoster() {
        return poster;
    }

    public void setPoster(Map<String, Object> poster) {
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

    public int getPinned_reviews_counter() {
        return pinned_reviews_counter;
    }

    public void setPinned_reviews_counter(int pinned_reviews_counter) {
        this.pinned_reviews_counter = pinned_reviews_counter;
    }

    public boolean isComments_closed() {
        return comments_closed;
    }

    public void setComments_closed(boolean comments_closed) {
        this.comments_closed = comments_closed;
    }

    public boolean isReviews_closed() {
        return reviews_closed;
    }

    public void setReviews_closed(boolean reviews_closed) {
        this.reviews_closed = reviews_closed;
    }

    public boolean isUserFav() {
        return userFav;
    }

    public void setUserFav(boolean userFav) {
        this.userFav = userFav;
    }

    public String getShow_time() {
        return show_time;
    }

    public void setShow_time(String show_time) {
        this.show_time = show_time;
    }

    public int getViews() {
        return views;
    }

    public void setViews(int views) {
        this.views = views;
    }

    public Map<String, Object> getRating() {
        return rating;
    }

    public void setRating(Map<String, Object> rating) {
        this.rating = rating;
    }

    public String getImdb_id() {
        return imdb_id;
    }

    public void setImdb_id(String imdb_id) {
        this.imdb_id = imdb_id;
    }

    public Map<String, Object> getImdb_rate() {
        return imdb_rate;
    }

    public void setImdb_rate(Map<String, Object> imdb_rate) {
        this.imdb_rate = imdb_rate;
    }

    public boolean isDubbed() {
        return dubbed;
    }

    public void setDubbed(boolean dubbed) {
        this.dubbed = dubbed;
    }

    public Map<String, Object> getAniList_poster() {
        return aniList_poster;
    }

    public void setAniList_poster(Map<String, Object> aniList_poster) {
        this.aniList_poster = aniList_poster;
    }

    public String getYoutube_video_id() {
        return youtube_video_id;
    }

    public void setYoutube_video_id(String youtube_video_id) {
        this.youtube_video_id = youtube_video_id;
    }
}
