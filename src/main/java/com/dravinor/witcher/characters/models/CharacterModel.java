/*
 * Mutable data holder for one character's fields, shaped for Firestore mapping. The @DocumentId
 * field is filled from the document's own id when a snapshot is converted to this class, rather
 * than from a stored field. Apart from likes, every field starts null until a setter or the mapper
 * fills it.
 */
package com.dravinor.witcher.characters.models;

import com.google.firebase.firestore.DocumentId;

import java.util.List;

public class CharacterModel {

    private String name;

    private String main_picture;

    private String role;

    /**
     * Starts at 0, so an object built without a likes value reports zero rather than needing a
     * null check.
     */
    private int likes = 0;

    /**
     * Public as well as exposed through a getter and setter, so callers can change it directly
     * without going through setAnime_list_ids.
     */
    public List<Integer> anime_list_ids;

    private String docRef;

    @DocumentId
    private String docId;

    private String mal_link;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMain_picture() {
        return main_picture;
    }

    public void setMain_picture(String main_picture) {
        this.main_picture = main_picture;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public void setAnime_list_ids(List<Integer> anime_list_ids) {
        this.anime_list_ids = anime_list_ids;
    }

    public List<Integer> getAnime_list_ids() {
        return anime_list_ids;
    }

    public String getDocRef() {
        return docRef;
    }

    public void setDocRef(String docRef) {
        this.docRef = docRef;
    }

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public String getMal_link() {
        return mal_link;
    }

    public void setMal_link(String mal_link) {
        this.mal_link = mal_link;
    }
}
