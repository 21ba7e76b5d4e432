/*
 * The same shape as CommentModel without the reply count, target ids and tag state: a reply
 * carries text, writer, date, likes and a spoiler flag. It is built through the no-argument
 * constructor and setters.
 */
package com.dravinor.witcher.models;

import com.dravinor.witcher.activites.social.reviews.models.LikeModel;
import com.google.firebase.Timestamp;

import java.util.Map;

/**
 * A reply under a comment or review. user holds the writer's "name" and "pic". docRef, likeModel
 * and spoilerOpened are set by the screen, not read from the document.
 */
public class ReplyModel {
    private String comment;
    private String user_id;
    /**
     * A loose map: "name" and "pic" come back as Object and need a cast, and a missing key gives
     * null.
     */
    private Map<String, Object> user;
    /**
     * A Firebase Timestamp with seconds and nanoseconds; toDate converts it for display.
     */
    private Timestamp date;
    /**
     * An int counter, 0 when never set; a reply keeps no reply count of its own.
     */
    private int likes;
    private boolean spoiler;
    /**
     * docRef holds the reply's path as a string, so the object keeps no reference into the
     * database.
     */
    private String docRef;
    private LikeModel likeModel;
    private boolean spoilerOpened;

    public ReplyModel() {
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public Map<String, Object> getUser() {
        return user;
    }

    public void setUser(Map<String, Object> user) {
        this.user = user;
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

    public boolean isSpoiler() {
        return spoiler;
    }

    public void setSpoiler(boolean spoiler) {
        this.spoiler = spoiler;
    }

    public String getDocRef() {
        return docRef;
    }

    public void setDocRef(String docRef) {
        this.docRef = docRef;
    }

    public LikeModel getLikeModel() {
        return likeModel;
    }

    public void setLikeModel(LikeModel likeModel) {
        this.likeModel = likeModel;
    }

    public boolean isSpoilerOpened() {
        return spoilerOpened;
    }

    public void setSpoilerOpened(boolean spoilerOpened) {
        this.spoilerOpened = spoilerOpened;
    }
}
