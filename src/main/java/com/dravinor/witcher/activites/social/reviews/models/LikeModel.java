/*
 * Holds the id of the user who gave a like, and the one-argument constructor sets that id
 * directly.
 */
package com.dravinor.witcher.activites.social.reviews.models;

/**
 * A like on a review, comment or reply, by the user it names. A post that holds one counts as
 * liked by the viewer.
 */
public class LikeModel {
    private String user_id;

    /**
     * Firestore builds instances with this constructor when it reads a like document.
     */
    public LikeModel() {
    }

    public LikeModel(String user_id) {
        this.user_id = user_id;
    }
}
