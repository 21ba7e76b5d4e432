/*
 * Holds a character's id and role as two strings, each read and written through a plain getter and
 * setter.
 */
package com.example.animewitcher.characters.models;

public class CharacterId {
    private String mal_id;
    private String role;

    public String getMal_id() {
        return mal_id;
    }

    public void setMal_id(String mal_id) {
        this.mal_id = mal_id;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

}
