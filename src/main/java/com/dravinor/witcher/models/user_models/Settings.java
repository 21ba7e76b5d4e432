/*
 * Holds a user's preference flags, with every default set in the no-argument constructor. A mapper
 * that builds the object with that constructor and then sets only the fields present in a document
 * leaves any missing preference at its default. Each setting is read and written through an is/get
 * and set pair, and the boolean getters use the "is" prefix that bean mapping accepts.
 */
package com.dravinor.witcher.models.user_models;

public class Settings {

    private boolean show_ads;
    private boolean all_episodes_notif;
    /**
     * This is the only setting that is not a boolean: it holds a text option, so code comparing
     * against it must use exactly the string the constructor assigns.
     */
    private String new_episodes_notif;
    private boolean save_watched_episodes;
    private boolean hide_ecchi_anime;
    private boolean show_reviews_to_users;
    private boolean show_comments_to_users;
    private boolean news_notif;
    private boolean show_fav_to_users;
    private boolean comments_notif;
    private boolean reviews_notif;

    /**
     * All eleven fields are assigned here. Every boolean starts true except hide_ecchi_anime, so a
     * new user has ads, all notifications, saved episodes and public favourites, reviews and
     * comments turned on.
     */
    public Settings(){
        this.show_ads = true;
        this.all_episodes_notif = true;
        this.new_episodes_notif = "الكل";
        this.save_watched_episodes = true;
        // This is the only boolean that starts false, so the feature stays off until the user
        // turns it on.
        this.hide_ecchi_anime = false;
        this.show_reviews_to_users = true;
        this.show_comments_to_users = true;
        this.news_notif = true;
        this.show_fav_to_users = true;
        this.comments_notif = true;
        this.reviews_notif = true;
    }
    public boolean isAll_episodes_notif() {
        return all_episodes_notif;
    }

    public void setAll_episodes_notif(boolean all_episodes_notif) {
        this.all_episodes_notif = all_episodes_notif;
    }

    public boolean isSave_watched_episodes() {
        return save_watched_episodes;
    }

    public void setSave_watched_episodes(boolean save_watched_episodes) {
        this.save_watched_episodes = save_watched_episodes;
    }

    public boolean isShow_ads() {
        return show_ads;
    }

    public void setShow_ads(boolean show_ads) {
        this.show_ads = show_ads;
    }


    public boolean isShow_fav_to_users() {
        return show_fav_to_users;
    }

    public void setShow_fav_to_users(boolean show_fav_to_users) {
        this.show_fav_to_users = show_fav_to_users;
    }


    public boolean isShow_reviews_to_users() {
        return show_reviews_to_users;
    }

    public void setShow_reviews_to_users(boolean show_reviews_to_users) {
        this.show_reviews_to_users = show_reviews_to_users;
    }

    public boolean isShow_comments_to_users() {
        return show_comments_to_users;
    }

    public void setShow_comments_to_users(boolean show_comments_to_users) {
        this.show_comments_to_users = show_comments_to_users;
    }

    /**
     * This returns whatever text was last stored, with no check against a fixed set of options.
     */
    public String getNew_episodes_notif() {
        return new_episodes_notif;
    }

    public void setNew_episodes_notif(String new_episodes_notif) {
        this.new_episodes_notif = new_episodes_notif;
    }

    public boolean isHide_ecchi_anime() {
        return hide_ecchi_anime;
    }

    public void setHide_ecchi_anime(boolean hide_ecchi_anime) {
        this.hide_ecchi_anime = hide_ecchi_anime;
    }

    public boolean isComments_notif() {
        return comments_notif;
    }

    public void setComments_notif(boolean comments_notif) {
        this.comments_notif = comments_notif;
    }

    public boolean isReviews_notif() {
        return reviews_notif;
    }

    public void setReviews_notif(boolean reviews_notif) {
        this.reviews_notif = reviews_notif;
    }

    public boolean isNews_notif() {
        return news_notif;
    }

    public void setNews_notif(boolean news_notif) {
        this.news_notif = news_notif;
    }

}
