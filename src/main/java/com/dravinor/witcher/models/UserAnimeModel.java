/*
 * A two-string holder with a no-argument constructor and setters; type is free text, so a list
 * name a reader does not expect is kept as is rather than rejected.
 */
package com.dravinor.witcher.models;

/**
 * An entry of the user's anime list ("users/{id}/user_anime"): the anime's path in doc_ref and the
 * list it is in, such as "completed" or "watching".
 */
public class UserAnimeModel {
    private String doc_ref;
    private String type;

    public UserAnimeModel() {
    }

    public String getDoc_ref() {
        return doc_ref;
    }

    public void setDoc_ref(String doc_ref) {
        this.doc_ref = doc_ref;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
