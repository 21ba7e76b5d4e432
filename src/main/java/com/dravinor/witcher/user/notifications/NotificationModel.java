/*
 * A plain holder filled through the no-argument constructor and setters. The place and target
 * fields sit side by side for every type of notification, and any that are not set stay null.
 */
package com.dravinor.witcher.user.notifications;

import com.google.firebase.Timestamp;

import java.util.Map;

/**
 * A notification to the user: who acted (user_id and the "name"/"pic" map user), what happened
 * (type, such as "review_like"), where (anime_name or character_name) and the review or comment
 * it points to. docRef is set by the screen to the notification's own path.
 */
public class NotificationModel {
    private String type;
    private String user_id;
    /**
     * A loose map: "name" and "pic" come back as Object and need a cast, and a missing key gives
     * null.
     */
    private Map<String, Object> user;
    /**
     * A Firebase Timestamp; toDate gives a java.util.Date for display or comparison.
     */
    private Timestamp date;
    /**
     * Reads false when never set, so a notification without the field counts as not yet clicked.
     */
    private boolean clicked;
    private String anime_name;
    private String character_name;
    /**
     * Both targets are path strings, not references, so a reader resolves them against the
     * database itself.
     */
    private String review_doc_ref;
    private String comment_doc_ref;
    private String docRef;

    /**
     * No-argument constructor, so the object can be filled field by field.
     */
    public NotificationModel() {
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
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

    public boolean isClicked() {
        return clicked;
    }

    public void setClicked(boolean clicked) {
        this.clicked = clicked;
    }

    public String getAnime_name() {
        return anime_name;
    }

    public void setAnime_name(String anime_name) {
        this.anime_name = anime_name;
    }

    public String getCharacter_name() {
        return character_name;
    }

    public void setCharacter_name(String character_name) {
        this.character_name = character_name;
    }

    public String getReview_doc_ref() {
        return review_doc_ref;
    }

    public void setReview_doc_ref(String review_doc_ref) {
        this.review_doc_ref = review_doc_ref;
    }

    public String getComment_doc_ref() {
        return comment_doc_ref;
    }

    public void setComment_doc_ref(String comment_doc_ref) {
        this.comment_doc_ref = comment_doc_ref;
    }

    public String getDocRef() {
        return docRef;
    }

    public void setDocRef(String docRef) {
        this.docRef = docRef;
    }
}
