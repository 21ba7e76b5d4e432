/*
 * Builds paged Firestore queries for anime list screens from string ids. getMainQuery covers the
 * shared anime collection. getSubQuery covers collections under one user's uid and hands the
 * per-status lists to getUserAnimeQuery. Every builder takes an isLoadMore flag: false gives the
 * first page, and true gives the same query resumed after the last snapshot the caller already
 * shows. Filter values come from the static fields of AnimeFilters, and season names come from
 * SharedPrefHelper, both read at the moment of the call. An id that matches no case leaves the
 * result null.
 */
package com.example.animewitcher.animelist;

import android.content.Context;

import com.example.animewitcher.filters.AnimeFilters;
import com.example.animewitcher.utils.FireStoreHelper;
import com.example.animewitcher.utils.SharedPrefHelper;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;

import java.util.ArrayList;
import java.util.List;

public class AnimeListQueries {
    /**
     * These combined-filter ids are final compile-time constants, so they can be case labels in
     * the switches below. The other ids are plain non-final fields, so the switches repeat their
     * values as literals. Each literal must keep exactly the same text as its field, or a caller
     * passing the field will reach no case and get null. Each name lists the AnimeFilters fields
     * it filters on: state, type, age and genre.
     */
    public static final String ALL_TYPE_AGE_GENRE = "all_type_age_genre";
    public static final String ALL_STATE_TYPE_AGE_GENRE = "all_state_type_age_genre";
    public static final String ALL_STATE_TYPE_GENRE = "all_state_type_genre";
    public static final String ALL_STATE_AGE_GENRE = "all_state_age_genre";
    public static final String ALL_AGE_GENRE = "all_age_genre";
    public static final String ALL_TYPE_GENRE = "all_type_genre";
    public static final String ALL_STATE_GENRE = "all_state_genre";
    public static final String ALL_STATE_TYPE_AGE = "all_state_type_age";
    public static final String ALL_STATE_AGE = "all_state_age";
    public static final String ALL_TYPE_AGE = "all_type_age";
    //main Queries
    public static String ALL = "all";
    /**
     * Static initializers run on the class's first use, so this query is built once and shared by
     * every call. It has no orderBy, so Firestore returns documents in document-id order, and a
     * startAfter cursor continues in that order. startAfter returns a new Query and leaves this
     * shared base unchanged.
     */
    public static Query ALL_QUERY = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
    public static String ALL_DATE_DESC = "all_date_desc";
    /**
     * Newest documents by date_created come first. A load-more cursor taken from the last snapshot
     * resumes at the next older date_created value.
     */
    public static Query ALL_DATE_DESC_QUERY = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
            .orderBy("date_created", Query.Direction.DESCENDING)
            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
    public static String ALL_ANIMATION = "all_animation";
    /**
     * Matches documents whose tags array contains one fixed tag literal, limited to one page in
     * document-id order.
     */
    public static Query ALL_ANIMATION_QUERY = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
            .whereArrayContains("tags", "انميشن")
            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
    public static String ALL_ANIMATION_MOST_WATCHED = "all_animation_most_watched";
    /**
     * Uses the same tag filter as ALL_ANIMATION_QUERY but sorts by statictes.fav_count, highest
     * first. The field name must match the stored documents exactly. An array-contains filter
     * combined with an orderBy on another field needs a matching composite index in Firestore.
     */
    public static Query ALL_ANIMATION_MOST_WATCHED_QUERY = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
            .whereArrayContains("tags", "انميشن")
            .orderBy("statictes.fav_count", Query.Direction.DESCENDING)
            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
    /**
     * No prebuilt query holds this id. getMainQuery builds it on each call from a two-value state
     * list, sorted by views.
     */
    public static String ALL_MOST_VIEWED = "all_most_viewed";
    /**
     * ALL_STATE, ALL_TYPE, ALL_AGE and ALL_Genre each filter on a single AnimeFilters field, read
     * when getMainQuery runs. Their values are the literal case labels "all_state", "all_type",
     * "all_age" and "all_genre".
     */
    public static String ALL_STATE = "all_state";
    public static String ALL_TYPE = "all_type";
    public static String ALL_AGE = "all_age";
    public static String ALL_Genre = "all_genre";
    //filter Queries
    public static String ALL_SEASON = "all_season";
    /**
     * Combines the state and type filters. Its value is repeated as a literal label, unlike the
     * final combined ids above it.
     */
    public static String ALL_STATE_TYPE = "all_state_type";
    /**
     * Filters details.studio as an array with array-contains, so a document matches when
     * AnimeFilters.studio is one element of its studio list.
     */
    public static String ALL_Studio = "all_studio";
    //user Queries
    public static String LAST_WATCHED = "user_last_watched";
    /**
     * The user_* ids here are handled by getSubQuery and need a uid. CURRENT_SEASON sits in this
     * group but is handled by getMainQuery against the shared collection.
     */
    public static String USER_FAV = "user_fav";
    public static String CURRENT_SEASON = "current_season";
    /**
     * Each USER_ANIME_* value is its prefix plus the type value that getSubQuery passes to
     * getUserAnimeQuery. For example, "user_anime_on_Hold" maps to "on_Hold", and the capital H
     * must match the stored type field exactly.
     */
    public static String USER_ANIME_COMPLETED = "user_anime_completed";
    public static String USER_ANIME_WATCHING = "user_anime_watching";
    public static String USER_ANIME_PIN = "user_anime_pin";
    public static String USER_ANIME_ON_HOLD = "user_anime_on_Hold";
    public static String USER_ANIME_NO_WATCHING = "user_anime_no_watching";
    //ranking queries
    public static String ALL_RANKING_MAL = "all_ranking_mal";
    /**
     * The MAL ranking ids all sort details.mal_rank ascending, so rank 1 comes first. The variants
     * differ only in a fixed state or type filter.
     */
    public static String CONTINUING_RANKING_MAL = "continuing_ranking_mal";
    public static String SERIES_RANKING_MAL = "series_ranking_mal";
    public static String MOVIES_RANKING_MAL = "movies_ranking_mal";
    public static String OVA_RANKING_MAL = "ova_ranking_mal";
    public static String ONA_RANKING_MAL = "ona_ranking_mal";
    //seasons
    public static String SEASON_PAST = "season_past";
    /**
     * Each SEASON_* id reads a stored season name from SharedPrefHelper under a key equal to the
     * id's own text. A value missing from preferences changes what the equality filter matches.
     */
    public static String SEASON_CURRENT = "season_current";
    public static String SEASON_NEXT = "season_next";
    /**
     * Filters on one fixed state literal and sorts by views, highest first.
     */
    public static String UPCOMING = "upcoming";

    /**
     * Returns the Firestore query for a main-collection list id, or null when the id matches no
     * case. With isLoadMore false it returns the first page of ANIME_NUMBER_OF_ITEMS documents.
     * With isLoadMore true it returns the same filters and ordering resumed after lastSnapshot. If
     * ANIME_NUMBER_OF_ITEMS were 10, the first call yields the first ten matches, and a load-more
     * call given the tenth snapshot resumes at the eleventh. mContext is used only by the season
     * cases.
     */
    public static Query getMainQuery(boolean isLoadMore, String mainQueryId, DocumentSnapshot lastSnapshot, Context mContext) {
        // Stays null when no case matches, and that null is what the method returns.
        Query query = null;
        // Every case in this branch must use the same filters and orderBy as its first-page twin
        // below. startAfter positions the cursor by the snapshot's values in this query's
        // ordering, so a mismatched ordering would resume at the wrong place.
        if (isLoadMore) {
            // A switch on a String calls hashCode on it, so a null mainQueryId throws
            // NullPointerException rather than falling through to null.
            switch (mainQueryId) {
                case "all":
                    // Derives a new cursor query from the shared static base, and ALL_QUERY itself
                    // stays usable for later first-page calls.
                    query = ALL_QUERY.startAfter(lastSnapshot);
                    break;
                case "all_most_viewed":
                    // Builds a two-value list for whereIn, so a document matches when
                    // details.state equals either literal. The first-page branch rebuilds the same
                    // list, and the two must stay identical for paging to continue the same result
                    // set.
                    List<String> states = new ArrayList<>();
                    states.add("مكتمل");
                    states.add("مستمر");
                    // A whereIn on details.state combined with an orderBy on views needs a
                    // composite index in Firestore. Results run from most to fewest views.
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereIn("details.state", states)
                            .orderBy("views", Query.Direction.DESCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastSnapshot);
                    break;
                case "all_genre":
                    // AnimeFilters.genre is read afresh on every call. That field must hold the
                    // same value between the first page and each load-more call, or the cursor
                    // will resume a different result set.
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereArrayContains("tags", AnimeFilters.genre)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastSnapshot);
                    break;
                case "all_studio":
                    // Unlike genre, the studio filter targets details.studio instead of tags. The
                    // field must be stored as an array for array-contains to match.
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereArrayContains("details.studio", AnimeFilters.studio)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastSnapshot);
                    break;
                case "all_animation":
                    // Reuses the shared tag-filtered query, so paging continues in document-id
                    // order.
                    query = ALL_ANIMATION_QUERY.startAfter(lastSnapshot);
                    break;
                case "all_animation_most_watched":
                    // The cursor resumes by statictes.fav_count, the field the shared base query
                    // sorts on.
                    query = ALL_ANIMATION_MOST_WATCHED_QUERY.startAfter(lastSnapshot);
                    break;
                case "all_age":
                    // An equality filter on details.age with no orderBy, so pages follow
                    // document-id order.
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.age", AnimeFilters.age)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastSnapshot);
                    break;
                case "all_type":
                    // Filters on the top-level type field, not a field under details.
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("type", AnimeFilters.type)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastSnapshot);
                    break;
                case "all_state":
                    // Filters details.state with the current AnimeFilters.state. A null there
                    // makes the equality filter match only documents whose field is null.
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.state", AnimeFilters.state)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastSnapshot);
                    break;
                case "all_season":
                    // Uses the season chosen in AnimeFilters. The season_* and current_season
                    // cases instead take their season name from SharedPrefHelper.
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.season", AnimeFilters.season)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastSnapshot);
                    break;
                case "all_date_desc":
                    // Resumes after the last snapshot's date_created value, newest to oldest.
                    query = ALL_DATE_DESC_QUERY.startAfter(lastSnapshot);
                    break;
                // Two equality filters with no orderBy, so results and the cursor follow
                // document-id order. Both AnimeFilters fields must stay unchanged across pages.
                case "all_state_type":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.state", AnimeFilters.state)
                            .whereEqualTo("type", AnimeFilters.type)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastSnapshot);
                    break;
                // This case and the combined cases after it use the final constants directly as
                // labels. This compiles only because those fields are final and initialized with
                // literals.
                case ALL_STATE_AGE:
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.state", AnimeFilters.state)
                            .whereEqualTo("details.age", AnimeFilters.age)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastSnapshot);
                    break;
                // The genre filter is always the single array-contains clause, added to equality
                // filters on the other fields. A Firestore query may contain at most one
                // array-contains filter.
                case ALL_STATE_GENRE:
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.state", AnimeFilters.state)
                            .whereArrayContains("tags", AnimeFilters.genre)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastSnapshot);
                    break;
                case ALL_TYPE_GENRE:
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("type", AnimeFilters.type)
                            .whereArrayContains("tags", AnimeFilters.genre)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastSnapshot);
                    break;
                case ALL_AGE_GENRE:
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.age", AnimeFilters.age)
                            .whereArrayContains("tags", AnimeFilters.genre)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastSnapshot);
                    break;
                case ALL_TYPE_AGE:
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("type", AnimeFilters.type)
                            .whereEqualTo("details.age", AnimeFilters.age)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastSnapshot);
                    break;
                case ALL_STATE_TYPE_AGE:
                    // Three equality filters and no array filter, so this is the only three-way
                    // combination without genre.
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.state", AnimeFilters.state)
                            .whereEqualTo("type", AnimeFilters.type)
                            .whereEqualTo("details.age", AnimeFilters.age)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastSnapshot);
                    break;
                case ALL_STATE_AGE_GENRE:
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.state", AnimeFilters.state)
                            .whereEqualTo("details.age", AnimeFilters.age)
                            .whereArrayContains("tags", AnimeFilters.genre)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastSnapshot);
                    break;
                case ALL_STATE_TYPE_GENRE:
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.state", AnimeFilters.state)
                            .whereEqualTo("type", AnimeFilters.type)
                            .whereArrayContains("tags", AnimeFilters.genre)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastSnapshot);
                    break;
                case ALL_TYPE_AGE_GENRE:
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("type", AnimeFilters.type)
                            .whereEqualTo("details.age", AnimeFilters.age)
                            .whereArrayContains("tags", AnimeFilters.genre)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastSnapshot);
                    break;
                case ALL_STATE_TYPE_AGE_GENRE:
                    // Applies all four AnimeFilters fields at once. The result is the
                    // intersection, and it can be empty when the filters conflict.
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.state", AnimeFilters.state)
                            .whereEqualTo("type", AnimeFilters.type)
                            .whereEqualTo("details.age", AnimeFilters.age)
                            .whereArrayContains("tags", AnimeFilters.genre)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastSnapshot);
                    break;
                // After a page ending at details.mal_rank 10, startAfter resumes at the next rank
                // value above 10. Documents that lack the field are left out by Firestore's
                // orderBy.
                case "all_ranking_mal":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
                            .orderBy("details.mal_rank", Query.Direction.ASCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastSnapshot);
                    break;
                // No field in this class holds this id, so callers match it only by passing this
                // exact literal. It sorts by average_rate, highest first.
                case "all_ranking_witcher":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
                            .orderBy("average_rate", Query.Direction.DESCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastSnapshot);
                    break;
                case "continuing_ranking_mal":
                    // A fixed state literal plus the mal_rank ordering. Combining an equality
                    // filter with an orderBy on a different field needs a composite index in
                    // Firestore.
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.state", "مستمر")
                            .orderBy("details.mal_rank", Query.Direction.ASCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastSnapshot);
                    break;
                case "series_ranking_mal":
                    // Keeps only documents whose type equals one fixed literal. The movie, OVA and
                    // ONA cases below follow the same pattern with their own literals.
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("type", "مسلسل")
                            .orderBy("details.mal_rank", Query.Direction.ASCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastSnapshot);
                    break;
                case "movies_ranking_mal":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("type", "فيلم")
                            .orderBy("details.mal_rank", Query.Direction.ASCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastSnapshot);
                    break;
                case "ova_ranking_mal":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("type", "اوفا")
                            .orderBy("details.mal_rank", Query.Direction.ASCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastSnapshot);
                    break;
                case "ona_ranking_mal":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("type", "اونا")
                            .orderBy("details.mal_rank", Query.Direction.ASCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastSnapshot);
                    break;
                case "current_season":
                    // Takes the season name from SharedPrefHelper.getCurrentSeasonName, unlike
                    // season_current, which reads a stored string directly. The two can match
                    // different documents if they return different names.
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.season", SharedPrefHelper.getCurrentSeasonName(mContext))
                            .orderBy("views", Query.Direction.DESCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastSnapshot);
                    break;
                case "upcoming":
                    // Keeps only documents whose state equals a fixed literal, sorted by views,
                    // highest first.
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.state", "لم يتم بثه بعد")
                            .orderBy("views", Query.Direction.DESCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastSnapshot);
                    break;
                case "season_past":
                    // Reads the season name stored under the key "season_past". The value is read
                    // again on each call, so it must stay the same between pages.
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.season", SharedPrefHelper.getStringData(mContext, "season_past"))
                            .orderBy("views", Query.Direction.DESCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastSnapshot);
                    break;
                case "season_current":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.season", SharedPrefHelper.getStringData(mContext, "season_current"))
                            .orderBy("views", Query.Direction.DESCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastSnapshot);
                    break;
                case "season_next":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.season", SharedPrefHelper.getStringData(mContext, "season_next"))
                            .orderBy("views", Query.Direction.DESCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastSnapshot);
                    break;
            }
        } else {
            // First-page branch: each case repeats its load-more twin without startAfter, so the
            // first ANIME_NUMBER_OF_ITEMS matches are returned.
            switch (mainQueryId) {
                case "all":
                    // Returns the shared static instance itself rather than a copy.
                    query = ALL_QUERY;
                    break;
                case "all_most_viewed":
                    // Must hold the same two state literals as the load-more branch, or the next
                    // page's cursor will resume in a different set.
                    List<String> states = new ArrayList<>();
                    states.add("مكتمل");
                    states.add("مستمر");
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereIn("details.state", states)
                            .orderBy("views", Query.Direction.DESCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "all_genre":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereArrayContains("tags", AnimeFilters.genre)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "all_studio":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereArrayContains("details.studio", AnimeFilters.studio)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "all_animation":
                    query = ALL_ANIMATION_QUERY;
                    break;
                case "all_animation_most_watched":
                    query = ALL_ANIMATION_MOST_WATCHED_QUERY;
                    break;
                case "all_age":
                    // The same age filter as the load-more case, so the snapshot taken from this
                    // page's last document continues it correctly.
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.age", AnimeFilters.age)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "all_type":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("type", AnimeFilters.type)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "all_state":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.state", AnimeFilters.state)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "all_season":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.season", AnimeFilters.season)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "all_date_desc":
                    query = ALL_DATE_DESC_QUERY;
                    break;
                case "all_state_type":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.state", AnimeFilters.state)
                            .whereEqualTo("type", AnimeFilters.type)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case ALL_STATE_AGE:
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.state", AnimeFilters.state)
                            .whereEqualTo("details.age", AnimeFilters.age)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case ALL_STATE_GENRE:
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.state", AnimeFilters.state)
                            .whereArrayContains("tags", AnimeFilters.genre)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case ALL_TYPE_GENRE:
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("type", AnimeFilters.type)
                            .whereArrayContains("tags", AnimeFilters.genre)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case ALL_AGE_GENRE:
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.age", AnimeFilters.age)
                            .whereArrayContains("tags", AnimeFilters.genre)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case ALL_TYPE_AGE:
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("type", AnimeFilters.type)
                            .whereEqualTo("details.age", AnimeFilters.age)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case ALL_STATE_TYPE_AGE:
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.state", AnimeFilters.state)
                            .whereEqualTo("type", AnimeFilters.type)
                            .whereEqualTo("details.age", AnimeFilters.age)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case ALL_STATE_AGE_GENRE:
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.state", AnimeFilters.state)
                            .whereEqualTo("details.age", AnimeFilters.age)
                            .whereArrayContains("tags", AnimeFilters.genre)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case ALL_STATE_TYPE_GENRE:
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.state", AnimeFilters.state)
                            .whereEqualTo("type", AnimeFilters.type)
                            .whereArrayContains("tags", AnimeFilters.genre)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case ALL_TYPE_AGE_GENRE:
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("type", AnimeFilters.type)
                            .whereEqualTo("details.age", AnimeFilters.age)
                            .whereArrayContains("tags", AnimeFilters.genre)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case ALL_STATE_TYPE_AGE_GENRE:
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.state", AnimeFilters.state)
                            .whereEqualTo("type", AnimeFilters.type)
                            .whereEqualTo("details.age", AnimeFilters.age)
                            .whereArrayContains("tags", AnimeFilters.genre)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "all_ranking_mal":
                    // The ranking lists start at the lowest details.mal_rank. Page two comes from
                    // the load-more case, using the last snapshot of this page.
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
                            .orderBy("details.mal_rank", Query.Direction.ASCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "all_ranking_witcher":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
                            .orderBy("average_rate", Query.Direction.DESCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "continuing_ranking_mal":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.state", "مستمر")
                            .orderBy("details.mal_rank", Query.Direction.ASCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "series_ranking_mal":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("type", "مسلسل")
                            .orderBy("details.mal_rank", Query.Direction.ASCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "movies_ranking_mal":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("type", "فيلم")
                            .orderBy("details.mal_rank", Query.Direction.ASCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "ova_ranking_mal":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("type", "اوفا")
                            .orderBy("details.mal_rank", Query.Direction.ASCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "ona_ranking_mal":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("type", "اونا")
                            .orderBy("details.mal_rank", Query.Direction.ASCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "current_season":
                    // Evaluates getCurrentSeasonName on each call, so the current season is
                    // determined when the first page is built and again on each later page.
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.season", SharedPrefHelper.getCurrentSeasonName(mContext))
                            .orderBy("views", Query.Direction.DESCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "upcoming":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.state", "لم يتم بثه بعد")
                            .orderBy("views", Query.Direction.DESCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "season_past":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.season", SharedPrefHelper.getStringData(mContext, "season_past"))
                            .orderBy("views", Query.Direction.DESCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "season_current":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.season", SharedPrefHelper.getStringData(mContext, "season_current"))
                            .orderBy("views", Query.Direction.DESCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "season_next":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.season", SharedPrefHelper.getStringData(mContext, "season_next"))
                            .orderBy("views", Query.Direction.DESCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
            }
        }
        // Null here means the id matched no case in the chosen branch, and callers need to handle
        // that before running the query.
        return query;
    }

    /**
     * Builds queries for one user's collections, located through FireStoreHelper from uid. It
     * returns null for any id not listed. Every case sorts by date, newest first, so a cursor
     * resumes at the next older entry. The user_anime_* ids share one collection and differ only
     * in the type value passed to getUserAnimeQuery.
     */
    public static Query getSubQuery(boolean isLoadMore, String subQueryId, DocumentSnapshot lastSnapshot, Context mContext, String uid) {
        Query query = null;
        if (isLoadMore) {
            switch (subQueryId) {
                case "user_last_watched":
                    // The collection path comes from FireStoreHelper for this uid, so a different
                    // uid reads a different user's history.
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.getUserLastWatchedColRef(uid))
                            .orderBy("date", Query.Direction.DESCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastSnapshot);
                    break;
                case "user_fav":
                    // The favourites collection uses the same date-descending order and page size
                    // as the last-watched list.
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.getFavAnimeColRef(uid))
                            .orderBy("date", Query.Direction.DESCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastSnapshot);
                    break;
                case "user_anime_watching":
                    // Passes the real snapshot and true, so getUserAnimeQuery appends the
                    // startAfter cursor.
                    query = getUserAnimeQuery(uid, lastSnapshot, mContext, "watching", true);
                    break;
                case "user_anime_pin":
                    query = getUserAnimeQuery(uid, lastSnapshot, mContext, "pin", true);
                    break;
                case "user_anime_on_Hold":
                    // The type value keeps its capital H and must match the stored documents
                    // exactly.
                    query = getUserAnimeQuery(uid, lastSnapshot, mContext, "on_Hold", true);
                    break;
                case "user_anime_no_watching":
                    query = getUserAnimeQuery(uid, lastSnapshot, mContext, "no_watching", true);
                    break;
                case "user_anime_completed":
                    query = getUserAnimeQuery(uid, lastSnapshot, mContext, "completed", true);
                    break;
            }
        } else {
            // First-page branch, mirroring the load-more cases without a cursor so that later
            // pages line up.
            switch (subQueryId) {
                case "user_last_watched":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.getUserLastWatchedColRef(uid))
                            .orderBy("date", Query.Direction.DESCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "user_fav":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.getFavAnimeColRef(uid))
                            .orderBy("date", Query.Direction.DESCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "user_anime_watching":
                    // Passes null for the snapshot. getUserAnimeQuery ignores it when its flag is
                    // false, so no cursor is applied.
                    query = getUserAnimeQuery(uid, null, mContext, "watching", false);
                    break;
                case "user_anime_pin":
                    query = getUserAnimeQuery(uid, null, mContext, "pin", false);
                    break;
                case "user_anime_on_Hold":
                    query = getUserAnimeQuery(uid, null, mContext, "on_Hold", false);
                    break;
                case "user_anime_no_watching":
                    query = getUserAnimeQuery(uid, null, mContext, "no_watching", false);
                    break;
                case "user_anime_completed":
                    query = getUserAnimeQuery(uid, null, mContext, "completed", false);
                    break;
            }
        }
        // Null when subQueryId matches none of the cases above.
        return query;
    }

    /**
     * Filters the uid's anime collection by an equality match of the order argument against the
     * type field, such as "watching" or "completed". Results are sorted by date, newest first, and
     * limited to one page. The order argument selects documents, not the sort direction.
     * lastSnapshot is used only when isLaodMore is true.
     */
    private static Query getUserAnimeQuery(String uid, DocumentSnapshot lastSnapshot, Context mContext, String order, boolean isLaodMore) {
        // Both branches share the filter and ordering, so a snapshot from the first page positions
        // the cursor correctly in the continuation.
        if (isLaodMore)
            return FirebaseFirestore.getInstance().collection(FireStoreHelper.getUserAnimeColRef(uid))
                    .whereEqualTo("type", order)
                    .orderBy("date", Query.Direction.DESCENDING)
                    .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                    .startAfter(lastSnapshot);
        else
            return FirebaseFirestore.getInstance().collection(FireStoreHelper.getUserAnimeColRef(uid))
                    .whereEqualTo("type", order)
                    .orderBy("date", Query.Direction.DESCENDING)
                    .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);

    }
}
