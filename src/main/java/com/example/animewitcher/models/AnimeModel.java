/*
 * Holds one anime's data as a mutable bean with a no-argument constructor and a getter and setter
 * per field, and carries a reduced form of it between Android components as a Parcelable.
 * Parceling sends only the poster URI, name, type, season, tags and document reference. Every
 * other field comes back at its declared default. The @DocumentId field is where Firestore writes
 * the source document's id when it maps a snapshot into this class. A static method also starts
 * the AppLovin SDK and touches no instance state.
 */
package com.example.animewitcher.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.applovin.mediation.MaxSegmentCollection;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.example.animewitcher.animelist.Details;
import com.example.animewitcher.animelist.RelatedAnimeModel;
import com.google.firebase.firestore.DocumentId;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AnimeModel implements Parcelable {
    private String imdb_id;
    private String name, story, show_time;
    /**
     * views starts at 0 implicitly; the explicit 0 applies only to pinned_reviews_counter.
     */
    private int views, pinned_reviews_counter = 0;
    private int duration;
    /**
     * Only wallpapers_doc_ref gets the empty string; the three URI fields before it in this
     * declaration start as null.
     */
    private String youtube_video_id, poster_uri, cover_uri, wallpapers_doc_ref = "";
    private String tag;
    private Map<String, Object> poster, aniList_poster;
    private float average_rate = 0F;
    private Map<String, Object> rating, imdb_rate;
    private String season, type;
    private List<String> tags;
    private Details details;
    private Map<String, Object> note;
    /**
     * Boxed Long starting at 0L, so getNextEpTimeInSec returns 0 rather than null unless a setter
     * or mapper stores null.
     */
    private Long nextEpTimeInSec = 0L;
    private String mal_id;
    /**
     * Starts as an empty mutable list, so callers can iterate or add without a null check.
     */
    private List<RelatedAnimeModel> related_anime_ids = new ArrayList<>();
    private boolean comments_closed = false, reviews_closed = false, userFav = false, dubbed = false;
    /**
     * Firestore fills this with the snapshot's document id during toObject. It is not parceled, so
     * a copy made through CREATOR has docId null.
     */
    @DocumentId
    private String docId;

    /**
     * Separate from docId: docRef is the one of the two that survives parceling.
     */
    private String docRef;

    /**
     * Android finds the Parcelable factory by the name CREATOR; createFromParcel delegates to the
     * Parcel constructor below.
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
     * Reads in exactly the order writeToParcel writes: poster_uri, name, type, season, tags,
     * docRef. Changing one side without the other shifts every later value. Field initializers run
     * before this body, so unsent fields keep their defaults. For example, a model sent with views
     * 42 and average_rate 4.5 arrives with views 0 and average_rate 0, and related_anime_ids is a
     * fresh empty list.
     */
    protected AnimeModel(Parcel in) {
        poster_uri = in.readString();
        name = in.readString();
        type = in.readString();
        season = in.readString();
        // A null list written by writeStringList comes back as null here, not as an empty list.
        tags = in.createStringArrayList();
        docRef = in.readString();
    }

    /**
     * Needed for Firestore's class mapping and used by RecentModel's field initializer. It leaves
     * every field at its declared default.
     */
    public AnimeModel() {
    }

    // Initializes the AppLovin SDK
    public static void changeToolBarTitle(Context context){
        // The inline configuration returns a value only from getSdkKey. Every other getter returns
        // null, and isExceptionHandlerEnabled returns false. The Context only serves to obtain the
        // SDK instance.
        AppLovinSdk.getInstance( context ).initialize(
                new AppLovinSdkInitializationConfiguration() {
                    @Override
                    public List<String> getAdUnitIds() {
                        return null;
                    }

                    @Override
                    public String getMediationProvider() {
                        return null;
                    }

                    @Override
                    public String getAxonEventKey() {
                        return null;
                    }

                    @Override
                    public String getPluginVersion() {
                        return null;
                    }

                    @Override
                    public boolean isExceptionHandlerEnabled() {
                        return false;
                    }

                    @Override
                    public List<String> getTestDeviceAdvertisingIds() {
                        return null;
                    }

                    @Override
                    public MaxSegmentCollection getSegmentCollection() {
                        return null;
                    }

                    @Override
                    public String getSdkKey() {
                        return "YOUR_APPLOVIN_SDK_KEY";
                    }
                }, new AppLovinSdk.SdkInitializationListener() {

                    // Completion callback. Its body is empty, so nothing here reacts to
                    // initialization or reads the returned configuration.
                    @Override
                    public void onSdkInitialized(final AppLovinSdkConfiguration configuration)
                    {
                        // AppLovin SDK is initialized

                    }
                } );
    }

    /**
     * 0 declares that the parceled contents hold no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must mirror the Parcel constructor. flags is ignored, and only these six
     * fields are sent.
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

    public Map<String, Object> getAniList_poster() {
        return aniList_poster;
    }

    public float getAverage_rate() {
        return average_rate;
    }

    public String getCover_uri() {
        return cover_uri;
    }

    public Details getDetails() {
        return details;
    }

    public String getDocId() {
        return docId;
    }

    public String getDocRef() {
        return docRef;
    }

    public int getDuration() {
        return duration;
    }

    public String getImdb_id() {
        return imdb_id;
    }

    public Map<String, Object> getImdb_rate() {
        return imdb_rate;
    }

    public String getMal_id() {
        return mal_id;
    }

    public String getName() {
        return name;
    }

    public Long getNextEpTimeInSec() {
        return nextEpTimeInSec;
    }

    public Map<String, Object> getNote() {
        return note;
    }

    public int getPinned_reviews_counter() {
        return pinned_reviews_counter;
    }

    public Map<String, Object> getPoster() {
        return poster;
    }

    public String getPoster_uri() {
        return poster_uri;
    }

    public Map<String, Object> getRating() {
        return rating;
    }

    /**
     * Returns the live list, not a copy, so a caller's additions change this model.
     */
    public List<RelatedAnimeModel> getRelated_anime_ids() {
        return related_anime_ids;
    }

    public String getSeason() {
        return season;
    }

    public String getShow_time() {
        return show_time;
    }

    public String getStory() {
        return story;
    }

    public String getTag() {
        return tag;
    }

    public List<String> getTags() {
        return tags;
    }

    public String getType() {
        return type;
    }

    public int getViews() {
        return views;
    }

    public String getWallpapers_doc_ref() {
        return wallpapers_doc_ref;
    }

    public String getYoutube_video_id() {
        return youtube_video_id;
    }

    public boolean isComments_closed() {
        return comments_closed;
    }

    public boolean isDubbed() {
        return dubbed;
    }

    public boolean isReviews_closed() {
        return reviews_closed;
    }

    /**
     * userFav is not parceled, so it reads false on any copy rebuilt from a Parcel.
     */
    public boolean isUserFav() {
        return userFav;
    }



    public void setAniList_poster(Map<String, Object> aniList_poster) {
        this.aniList_poster = aniList_poster;
    }

    public void setAverage_rate(float average_rate) {
        this.average_rate = average_rate;
    }

    public void setComments_closed(boolean comments_closed) {
        this.comments_closed = comments_closed;
    }

    public void setCover_uri(String cover_uri) {
        this.cover_uri = cover_uri;
    }

    public void setDetails(Details details) {
        this.details = details;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public void setDocRef(String docRef) {
        this.docRef = docRef;
    }

    public void setDubbed(boolean dubbed) {
        this.dubbed = dubbed;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setImdb_id(String imdb_id) {
        this.imdb_id = imdb_id;
    }

    public void setImdb_rate(Map<String, Object> imdb_rate) {
        this.imdb_rate = imdb_rate;
    }

    public void setMal_id(String mal_id) {
        this.mal_id = mal_id;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Storing null here makes getNextEpTimeInSec return null instead of the 0L default.
     */
    public void setNextEpTimeInSec(Long nextEpTimeInSec) {
        this.nextEpTimeInSec = nextEpTimeInSec;
    }

    public void setNote(Map<String, Object> note) {
        this.note = note;
    }

    public void setPinned_reviews_counter(int pinned_reviews_counter) {
        this.pinned_reviews_counter = pinned_reviews_counter;
    }

    public void setPoster(Map<String, Object> poster) {
        this.poster = poster;
    }

    public void setPoster_uri(String poster_uri) {
        this.poster_uri = poster_uri;
    }

    public void setRating(Map<String, Object> rating) {
        this.rating = rating;
    }

    /**
     * Replaces the list reference. Passing null removes the empty-list default that
     * getRelated_anime_ids otherwise returns.
     */
    public void setRelated_anime_ids(List<RelatedAnimeModel> related_anime_ids) {
        this.related_anime_ids = related_anime_ids;
    }

    public void setReviews_closed(boolean reviews_closed) {
        this.reviews_closed = reviews_closed;
    }

    public void setSeason(String season) {
        this.season = season;
    }

    public void setShow_time(String show_time) {
        this.show_time = show_time;
    }

    public void setStory(String story) {
        this.story = story;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUserFav(boolean userFav) {
        this.userFav = userFav;
    }

    public void setViews(int views) {
        this.views = views;
    }

    public void setWallpapers_doc_ref(String wallpapers_doc_ref) {
        this.wallpapers_doc_ref = wallpapers_doc_ref;
    }

    public void setYoutube_video_id(String youtube_video_id) {
        this.youtube_video_id = youtube_video_id;
    }
}
