/*
 * Represents a user account as a mapped document bean that can also be passed between Android
 * components as a Parcelable. It owns nested Settings, Statistics and two list-count objects,
 * which are created at declaration so that a freshly built instance never returns null for them.
 * The Parcel path carries only nine string fields, in one fixed order shared by writeToParcel and
 * the Parcel constructor. The uid, dates, flags, tokens, app version and nested objects are not
 * carried, so a copy rebuilt from a Parcel has defaults for them.
 */
package com.dravinor.witcher.models.user_models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.firestore.DocumentId;
import com.google.firebase.firestore.ServerTimestamp;

import java.util.Date;

public class UserModel implements Parcelable {


    /**
     * Field initialisers run before the body of every constructor, the Parcel one included, so
     * each path starts with fresh default Settings and Statistics objects.
     */
    private Statistics statistics = new Statistics();
    private Settings settings = new Settings();
    private String  pic_uri,cover_uri,user_name,email,one_signal_id,fcm_token,sign_in_method;
    /**
     * Firestore fills this field with the document's own ID when the object is read.
     */
    @DocumentId
    private String  docId;
    String  uid;
    /**
     * When registration_date is null at write time, Firestore stores the server's time; a Date
     * passed to the four-argument constructor is kept as given.
     */
    @ServerTimestamp
    private Date  registration_date;
    private String country,bio,birth_date;
    private int app_version_code;
    private boolean banned;
    private statistics_user_anime statistics_user_anime = new statistics_user_anime();
    private statistics_user_manga statistics_user_manga = new statistics_user_manga();


    public UserModel() {
    }

    /**
     * The nine strings are read in the exact order writeToParcel writes them. Any field added or
     * moved must change in both methods at the same position, or every value after it lands in the
     * wrong field.
     */
    protected UserModel(Parcel in) {
        email = in.readString();
        pic_uri = in.readString();
        cover_uri = in.readString();
        user_name = in.readString();
        one_signal_id = in.readString();
        docId = in.readString();
        country = in.readString();
        bio = in.readString();
        birth_date = in.readString();
    }

    /**
     * Android looks up this static field by name to rebuild instances from a Parcel, and newArray
     * returns an array of the requested size filled with nulls.
     */
    public static final Creator<UserModel> CREATOR = new Creator<UserModel>() {
        @Override
        public UserModel createFromParcel(Parcel in) {
            return new UserModel(in);
        }

        @Override
        public UserModel[] newArray(int size) {
            return new UserModel[size];
        }
    };

    /**
     * This constructor sets email, user_name, registration_date and one_signal_id; every other
     * field keeps its declaration default.
     */
    public UserModel(String email, String user_name, String password, Date registration_date, String one_signal_id) {
        this.email = email;
        this.user_name = user_name;
        this.registration_date = registration_date;
        this.one_signal_id = one_signal_id;
    }

    @Override
    public int describeContents() {
        // Returning 0 declares that the Parcel holds no file descriptors, which is true here
        // because only strings are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null, and readString returns it as null, so unset fields make the
        // round trip unchanged.
        dest.writeString(email);
        dest.writeString(pic_uri);
        dest.writeString(cover_uri);
        dest.writeString(user_name);
        dest.writeString(one_signal_id);
        dest.writeString(docId);
        dest.writeString(country);
        dest.writeString(bio);
        dest.writeString(birth_date);
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public Date getRegistration_date() {
        return registration_date;
    }

    public void setRegistration_date(Date registration_date) {
        this.registration_date = registration_date;
    }

    public String getOne_signal_id() {
        return one_signal_id;
    }

    public void setOne_signal_id(String one_signal_id) {
        this.one_signal_id = one_signal_id;
    }

    public String getPic_uri() {
        return pic_uri;
    }

    public void setPic_uri(String pic_uri) {
        this.pic_uri = pic_uri;
    }




    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }


    /**
     * This returns the held object itself rather than a copy, so changes made through it alter
     * this user directly.
     */
    public Statistics getStatistics() {
        return statistics;
    }

    public void setStatistics(Statistics statistics) {
        this.statistics = statistics;
    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getBirth_date() {
        return birth_date;
    }

    public void setBirth_date(String birth_date) {
        this.birth_date = birth_date;
    }

    public String getCover_uri() {
        return cover_uri;
    }

    public void setCover_uri(String cover_uri) {
        this.cover_uri = cover_uri;
    }
    public Settings getSettings() {
        return settings;
    }

    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    public int getApp_version_code() {
        return app_version_code;
    }

    public void setApp_version_code(int app_version_code) {
        this.app_version_code = app_version_code;
    }

    /**
     * banned is a primitive, so it reads false unless a value is set.
     */
    public boolean isBanned() {
        return banned;
    }

    public void setBanned(boolean banned) {
        this.banned = banned;
    }

    public statistics_user_anime getStatistics_user_anime() {
        return statistics_user_anime;
    }

    public void setStatistics_user_anime(statistics_user_anime my_statistics_user_anime) {
        this.statistics_user_anime = my_statistics_user_anime;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public String getSign_in_method() {
        return sign_in_method;
    }

    public void setSign_in_method(String sign_in_method) {
        this.sign_in_method = sign_in_method;
    }

    public String getFcm_token() {
        return fcm_token;
    }

    public void setFcm_token(String fcm_token) {
        this.fcm_token = fcm_token;
    }

    public statistics_user_manga getStatistics_user_manga() {
        return statistics_user_manga;
    }

    public void setStatistics_user_manga(statistics_user_manga statistics_user_manga) {
        this.statistics_user_manga = statistics_user_manga;
    }
}
