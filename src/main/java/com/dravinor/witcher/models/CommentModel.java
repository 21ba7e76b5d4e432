/*
 * A plain holder built through the no-argument constructor and setters. Stored fields use
 * underscore names, while docRef, likeModel, showTags and spoilerOpened are camel case. Fields for
 * every target kind sit side by side, and any that are not set stay null.
 */
package com.dravinor.witcher.models;

import com.dravinor.witcher.activites.social.reviews.models.LikeModel;
import com.google.firebase.Timestamp;

import java.util.Map;

/**
 * A comment on an anime, episode, character or news item. user holds the writer's "name" and
 * "pic". docRef, likeModel, showTags and spoilerOpened are set by the screen, not read from the
 * document.
 */
public class CommentModel {
    private String comment;
    private String user_id;
    /**
     * A loose map, not a typed object: values come back as Object, so a reader casts "name" and
     * "pic" itself and gets null for a missing key.
     */
    private Map<String, Object> user;
    /**
     * A Firebase Timestamp keeps seconds and nanoseconds; toDate turns it into a java.util.Date
     * for display.
     */
    private Timestamp date;
    /**
     * likes and replies are int counters that read 0 when never set.
     */
    private int likes;
    private int replies;
    /**
     * spoiler comes with the comment, while spoilerOpened below is kept apart from it, so changing
     * one never touches the other.
     */
    private boolean spoiler;
    private boolean replies_closed;
    /**
     * Target ids anime_id, episode_id, character_id and new_id, with the episode and character
     * names beside them; any not set stay null.
     */
    private String anime_id;
    private String episode_id;
    private String episode_name;
    private String character_id;
    private String character_name;
    private String new_id;
    /**
     * docRef is a path string, not a DocumentReference, so the object holds no reference to a
     * database instance.
     */
    private String docRef;
    private LikeModel likeModel;
    private boolean showTags;
    private boolean spoilerOpened;

    /**
     * No-argument constructor, so the object can be filled field by field; the booleans start
     * false and the counters 0.
     */
    public CommentModel() {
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

    public int getReplies() {
        return replies;
    }

    public void setReplies(int replies) {
        this.replies = replies;
    }

    public boolean isSpoiler() {
        return spoiler;
    }

    public void setSpoiler(boolean spoiler) {
        this.spoiler = spoiler;
    }

    public boolean isReplies_closed() {
        return replies_closed;
    }

    public void setReplies_closed(boolean replies_closed) {
        this.replies_closed = replies_closed;
    }

    public String getAnime_id() {
        return anime_id;
    }

    public void setAnime_id(String anime_id) {
        this.anime_id = anime_id;
    }

    public String getEpisode_id() {
        return episode_id;
    }

    public void setEpisode_id(String episode_id) {
        this.episode_id = episode_id;
    }

    public String getEpisode_name() {
        return episode_name;
    }

    public void setEpisode_name(String episode_name) {
        this.episode_name = episode_name;
    }

    public String getCharacter_id() {
        return character_id;
    }

    public void setCharacter_id(String character_id) {
        this.character_id = character_id;
    }

    public String getCharacter_name() {
        return character_name;
    }

    public void setCharacter_name(String character_name) {
        this.character_name = character_name;
    }

    public String getNew_id() {
        return new_id;
    }

    public void setNew_id(String new_id) {
        this.new_id = new_id;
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

    public boolean isShowTags() {
        return showTags;
    }

    public void setShowTags(boolean showTags) {
        this.showTags = showTags;
    }

    public boolean isSpoilerOpened() {
        return spoilerOpened;
    }

    public void setSpoilerOpened(boolean spoilerOpened) {
        this.spoilerOpened = spoilerOpened;
    }
}
