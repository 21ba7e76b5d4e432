/*
 * Carries one character record as Firestore reads it: name, picture, link, role, like count and
 * the ids of the anime it belongs to. Firestore fills docId with the source document's id through
 * @DocumentId, not from a stored field. docRef is an ordinary string field that is read and
 * written like the rest.
 */
package com.example.animewitcher.characters.models;

import com.google.firebase.firestore.DocumentId;

import java.util.List;

public class CharacterModel {
    /**
     * This field is public and also has a getter and setter, so callers can reach the list either
     * way.
     */
    public List<Integer> anime_list_ids;
    @DocumentId
    private String docId;
    private String docRef;
    /**
     * Starts at zero, so a record read without a likes value counts as having no likes.
     */
    private int likes = 0;
    private String main_picture;
    private String mal_link;
    private String name;
    private String role;


    public List<Integer> getAnime_list_ids() {
        return anime_list_ids;
    }

    public void setAnime_list_ids(List<Integer> anime_list_ids) {
        this.anime_list_ids = anime_list_ids;
    }

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public String getDocRef() {
        return docRef;
    }

    public void setDocRef(String docRef) {
        this.docRef = docRef;
    }

    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public String getMain_picture() {
        return main_picture;
    }

    public void setMain_picture(String main_picture) {
        this.main_picture = main_picture;
    }

    public String getMal_link() {
             return mal_link;
    }

    public void setMal_link(String mal_link) {
        this.mal_link = mal_link;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }


}
