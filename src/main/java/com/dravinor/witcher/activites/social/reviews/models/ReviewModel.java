/*
 * Maps a review document from Firestore to a Java object through its getter and setter pairs.
 * Snake_case names such as review_text and user_id match the document keys by name. Some fields
 * are filled by Firestore annotations. The related user, like, and anime objects and showAnimeTag
 * are extra display fields held next to the stored data.
 */
package com.dravinor.witcher.activites.social.reviews.models;

import com.dravinor.witcher.models.AnimeModel;
import com.dravinor.witcher.models.user_models.UserModel;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentId;
import com.google.firebase.firestore.Exclude;
import com.google.firebase.firestore.ServerTimestamp;

import java.util.Map;

public class ReviewModel {
    private String review_text;
    /**
     * When this is null at write time, Firestore stores the server's time instead. When the
     * document is read back, it holds that stored value.
     */
    @ServerTimestamp
    private Timestamp date;
    /**
     * ReviewsQueries sorts by this field for any filter other than "new" or "old".
     */
    private int likes;
    private String user_id;

    private Map<String, Object> user;
    private UserModel userModel;
    private LikeModel likeModel;
    private boolean replies_closed;
    /**
     * Firestore fills this with the document's ID when it converts a document into this class.
     */
    @DocumentId
    private String docId;
    private int replies;
    private String docRef;
    private String anime_id;

    private AnimeModel animeModel;
    private boolean showAnimeTag;

    /**
     * Firestore needs this public no-argument constructor to build instances from documents.
     */
    public ReviewModel() {
    }

    public ReviewModel(String review_text, Timestamp date, int likes, String user_id) {
        this.review_text = review_text;
        this.date = date;
        this.likes = likes;
        this.user_id = user_id;
    }

    public String getReview_text() {
        return review_text;
    }

    public void setReview_text(String review_text) {
        this.review_text = review_text;
    }

    public Timestamp getDate() {
        return date;
    }

    public void setDate(Timestamp date) {
        this.date = date;
    }

    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public UserModel getUserModel() {
        return userModel;
    }

    @Exclude
    public void setUserModel(UserModel userModel) {
        this.userModel = userModel;
    }

    public LikeModel getLikeModel() {
        return likeModel;
    }

    public void setLikeModel(LikeModel likeModel) {
        this.likeModel = likeModel;
    }

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public int getReplies() {
        return replies;
    }

    public void setReplies(int replies) {
        this.replies = replies;
    }

    public String getDocRef() {
        return docRef;
    }

    public void setDocRef(String docRef) {
        this.docRef = docRef;
    }

    public String getAnime_id() {
        return anime_id;
    }

    public void setAnime_id(String anime_id) {
        this.anime_id = anime_id;
    }

    public AnimeModel getAnimeModel() {
        return animeModel;
    }

    public void setAnimeModel(AnimeModel animeModel) {
        this.animeModel = animeModel;
    }

    public boolean isShowAnimeTag() {
        return showAnimeTag;
    }

    public void setShowAnimeTag(boolean showAnimeTag) {
        this.showAnimeTag = showAnimeTag;
    }

    public Map<String, Object> getUser() {
        return user;
    }

    public void setUser(Map<String, Object> user) {
        this.user = user;
    }

    public boolean isReplies_closed() {
        return replies_closed;
    }

    public void setReplies_closed(boolean replies_closed) {
        this.replies_closed = replies_closed;
    }
}
