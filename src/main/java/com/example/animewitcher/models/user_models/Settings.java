/*
 * Holds one user's preference flags and the new-episode notification choice as a plain bean: each
 * field has a default set where it is declared, and a matching getter and setter that read or
 * overwrite it without checks. Nine of the ten boolean flags start true and only the ecchi-hiding
 * flag starts false, so a freshly built instance describes a user who has changed nothing.
 */
package com.example.animewitcher.models.user_models;

public class Settings {
    private boolean news_notif = true;
    private boolean comments_notif = true;
    private boolean reviews_notif = true;
    private boolean save_watched_episodes = true;
    private boolean hide_ecchi_anime = false;
    private boolean show_fav_to_users = true;
    private boolean show_ads = true;
    private boolean all_episodes_notif = true;
    /**
     * Defaults to a fixed non-empty string rather than null; the setter accepts any string, null
     * included, with no validation.
     */
    private String new_episodes_notif = "الكل";

    public String getNew_episodes_notif() {
        return new_episodes_notif;
    }

    public boolean isAll_episodes_notif() {
        return all_episodes_notif;
    }

    public boolean isComments_notif() {
        return comments_notif;
    }

    public boolean isHide_ecchi_anime() {
        return hide_ecchi_anime;
    }

    public boolean isNews_notif() {
        return news_notif;
    }

    public boolean isReviews_notif() {
        return reviews_notif;
    }

    public boolean isSave_watched_episodes() {
        return save_watched_episodes;
    }

    public boolean isShow_ads() {
        return show_ads;
    }

    public boolean isShow_comments_to_users() {
        return show_comments_to_users;
    }

    public boolean isShow_fav_to_users() {
        return show_fav_to_users;
    }

    public boolean isShow_reviews_to_users() {
        return show_reviews_to_users;
    }

    /**
     * Declared after the methods that read it, which Java allows; like every field initializer
     * here it runs before the constructor body, so the getters still see true on a new instance.
     */
    private boolean show_reviews_to_users = true;
    private boolean show_comments_to_users = true;

    /**
     * Adds nothing to the field initializers, so calling it gives the all-defaults settings
     * described above; a tool that builds beans by reflection and then calls the setters needs
     * this public no-argument form.
     */
    public Settings() {
    }

    public void setAll_episodes_notif(boolean all_episodes_notif) {
        this.all_episodes_notif = all_episodes_notif;
    }

    public void setComments_notif(boolean comments_notif) {
        this.comments_notif = comments_notif;
    }

    public void setHide_ecchi_anime(boolean hide_ecchi_anime) {
        this.hide_ecchi_anime = hide_ecchi_anime;
    }

    public void setNew_episodes_notif(String new_episodes_notif) {
        this.new_episodes_notif = new_episodes_notif;
    }

    public void setNews_notif(boolean news_notif) {
        this.news_notif = news_notif;
    }

    public void setReviews_notif(boolean reviews_notif) {
        this.reviews_notif = reviews_notif;
    }

    public void setSave_watched_episodes(boolean save_watched_episodes) {
        this.save_watched_episodes = save_watched_episodes;
    }

    public void setShow_ads(boolean show_ads) {
        this.show_ads = show_ads;
    }

    public void setShow_comments_to_users(boolean show_comments_to_users) {
        this.show_comments_to_users = show_comments_to_users;
    }

    public void setShow_fav_to_users(boolean show_fav_to_users) {
        this.show_fav_to_users = show_fav_to_users;
    }

    public void setShow_reviews_to_users(boolean show_reviews_to_users) {
        this.show_reviews_to_users = show_reviews_to_users;
    }
}
