/*
 * Plain holder pairing a mal_id string with a role string, each read and written only through its
 * getter and setter.
 */
package com.dravinor.witcher.characters.models;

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
