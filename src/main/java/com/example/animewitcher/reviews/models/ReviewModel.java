/*
 * Maps a review between Firestore documents and Java objects through bean getters and setters.
 * Snake_case accessor names such as getReview_text give the property names the mapper uses. docId
 * and date are filled through Firestore annotations instead of by callers. userModel, animeModel
 * and likeModel are object slots that nothing in this class fills.
 */
package com.example.animewitcher.reviews.models;

import com.example.animewitcher.models.AnimeModel;
import com.example.animewitcher.models.user_models.UserModel;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentId;
import com.google.firebase.firestore.Exclude;
import com.google.firebase.firestore.ServerTimestamp;

import java.util.Map;

public class ReviewModel {
    @DocumentId
    private String docId;
    private String user_id;
    private String anime_id;
    private String review_text;
    @ServerTimestamp
    private Timestamp date;
    private int likes;
    private int replies;
    private boolean replies_closed;
    private boolean showAnimeTag;
    private String docRef;
    private Map<String, Object> user;
    private UserModel userModel;
    private AnimeModel animeModel;
    private LikeModel likeModel;


    public ReviewModel(String review_text, Timestamp date, int likes, String user_id) {
        this.review_text = review_text;
        this.date = date;
        this.likes = likes;
        this.user_id = user_id;
    }

    /**
     * Firestore's toObject needs a public no-argument constructor to create the instance before it
     * calls the setters.
     */
    public ReviewModel() {
    }



    public AnimeModel getAnimeModel() {
        return animeModel;
    }

    public String getAnime_id() {
        return anime_id;
    }

    public Timestamp getDate() {
        return date;
    }

    public String getDocId() {
        return docId;
    }

    public String getDocRef() {
        return docRef;
    }

    public LikeModel getLikeModel() {
        return likeModel;
    }

    public int getLikes() {
        return likes;
    }

    public int getReplies() {
        return replies;
    }

    public String getReview_text() {
        return review_text;
    }

    public Map<String, Object> getUser() {
        return user;
    }

    public UserModel getUserModel() {
        return userModel;
    }

    public String getUser_id() {
        return user_id;
    }

    public boolean isReplies_closed() {
        return replies_closed;
    }

    public boolean isShowAnimeTag() {
        return showAnimeTag;
    }


    public void setAnimeModel(AnimeModel animeModel) {
        this.animeModel = animeModel;
    }

    public void setAnime_id(String anime_id) {
        this.anime_id = anime_id;
    }

    public void setDate(Timestamp date) {
        this.date = date;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public void setDocRef(String docRef) {
        this.docRef = docRef;
    }

    public void setLikeModel(LikeModel likeModel) {
        this.likeModel = likeModel;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public void setReplies(int replies) {
        this.replies = replies;
    }

    public void setReplies_closed(boolean replies_closed) {
        this.replies_closed = replies_closed;
    }

    public void setReview_text(String review_text) {
        this.review_text = review_text;
    }

    public void setShowAnimeTag(boolean showAnimeTag) {
        this.showAnimeTag = showAnimeTag;
    }

    public void setUser(Map<String, Object> user) {
        this.user = user;
    }

    @Exclude
    public void setUserModel(UserModel userModel) {
        this.userModel = userModel;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }
}
