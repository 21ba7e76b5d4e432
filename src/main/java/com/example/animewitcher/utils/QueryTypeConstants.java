/*
 * Holds string keys that name kinds of anime queries: whole-catalog lists, media types, filter
 * combinations, user list states, rankings, and current-season or upcoming lists. The class has no
 * methods. Every value is distinct, so each key names exactly one query kind.
 */
package com.example.animewitcher.utils;

public class QueryTypeConstants {

    public static String ALL = "all";
    public static String ALL_MOST_VIEWED = "all_most_viewed";

    public static String SERIES = "series";
    public static String MOVIES = "movies";
    public static String OVA = "ova";
    public static String ONA = "ona";
    public static String SPECIAL = "special";

    public static String ALL_STATE = "all_state";
    public static String ALL_TYPE = "all_type";


    public static String ALL_AGE = "all_age";
    public static String ALL_Genre = "all_genre";
    /**
     * The single-filter keys and this one start the filter-key family. Each key is all_ followed
     * by the active filters.
     */
    public static String ALL_STATE_TYPE = "all_state_type";
    public static String ALL_Studio = "all_studio";

    public static String USER_ANIME_COMPLETED = "user_anime_completed";
    public static String USER_ANIME_WATCHING = "user_anime_watching";
    public static String USER_ANIME_PIN = "user_anime_pin";
    /**
     * This value has an uppercase H, so a case-sensitive match against it must keep that exact
     * casing.
     */
    public static String USER_ANIME_ON_HOLD = "user_anime_on_Hold";
    public static String USER_ANIME_NO_WATCHING = "user_anime_no_watching";
    public static String LAST_WATCHED = "user_last_watched";

    public static String CURRENT_SEASON = "current_season";

    public static String filters_combination = "filters_combination";

    /**
     * Combination keys always list filters in the order state, type, age, genre and leave out
     * unused ones. For example, state plus genre gives all_state_genre.
     */
    final public static String ALL_STATE_TYPE_GENRE = "all_state_type_genre";
    final public static String ALL_TYPE_AGE = "all_type_age";
    final public static String ALL_TYPE_AGE_GENRE = "all_type_age_genre";
    final public static String ALL_TYPE_GENRE = "all_type_genre";
    final public static String ALL_AGE_GENRE = "all_age_genre";
    final public static String ALL_STATE_AGE = "all_state_age";
    final public static String ALL_STATE_AGE_GENRE = "all_state_age_genre";
    final public static String ALL_STATE_GENRE = "all_state_genre";
    final public static String ALL_STATE_TYPE_AGE = "all_state_type_age";
    final public static String ALL_STATE_TYPE_AGE_GENRE = "all_state_type_age_genre";

    public static String ALL_RANKING_MAL = "all_ranking_mal";
    public static String SERIES_RANKING_MAL = "series_ranking_mal";
    public static String MOVIES_RANKING_MAL = "movies_ranking_mal";


    public static String ALL_RANKING_WITCHER = "all_ranking_witcher";

    public static String UPCOMING = "upcoming";

}
