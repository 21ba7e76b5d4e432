/*
 * Builds Cloud Firestore queries for the app's anime lists, each picked by a string filter key and
 * capped at FireStoreHelper.ANIME_NUMBER_OF_ITEMS documents per page. getMainQuery covers lists
 * drawn from the main collection, and getSubQuery covers lists stored under one user's
 * collections, passing the shelf-style lists on to getUserAnimeQuery. The moreItem flag selects
 * the page: false builds the first page, and true builds the same query continued with
 * startAfter(lastVisible). A caller therefore first asks with moreItem false, keeps the last
 * DocumentSnapshot it received, and passes it back with moreItem true for each later page. The
 * string constants are the keys that the switch statements recognise.
 */
package com.dravinor.witcher.animelist;

import android.content.Context;

import com.dravinor.witcher.utils.FireStoreHelper;
import com.dravinor.witcher.utils.SharedPrefHelper;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;

import java.util.ArrayList;
import java.util.List;

/**
 * The static Query fields below call FirebaseFirestore.getInstance() while the class initialises,
 * so the first use of any member of this class, even one of the string constants, needs the
 * default Firebase app to be set up already.
 */
public class AnimeListQueries {
    /**
     * Filter key for the plain collection page. Its value must equal the literal "all" in both
     * switches, because this field is not final and so cannot itself be a case label.
     */
    public static String ALL = "all";
    /**
     * Shared first-page query over the main collection. It has no orderBy, so Firestore orders it
     * by document ID. Calling startAfter on it returns a new Query and leaves this field as the
     * first page.
     */
    public static Query ALL_QUERY = FirebaseFirestore.getInstance()
            .collection(FireStoreHelper.MAIN_COLLECTION)
            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
    /**
     * Key for the newest-first list. It must match the "all_date_desc" case labels.
     */
    public static String ALL_DATE_DESC = "all_date_desc";
    /**
     * Orders by date_created, newest first. Documents that lack that field are left out of an
     * ordered Firestore query, so they never appear in this list.
     */
    public static Query ALL_DATE_DESC_QUERY = FirebaseFirestore.getInstance()
            .collection(FireStoreHelper.MAIN_COLLECTION)
            .orderBy("date_created", Query.Direction.DESCENDING)
            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
    /**
     * Key for the list restricted to one tag value.
     */
    public static String ALL_ANIMATION = "all_animation";
    /**
     * whereArrayContains keeps only documents whose tags array holds the given element, compared
     * exactly, with no ordering beyond Firestore's default.
     */
    public static Query ALL_ANIMATION_QUERY = FirebaseFirestore.getInstance()
            .collection(FireStoreHelper.MAIN_COLLECTION)
            .whereArrayContains("tags","انميشن")
            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
    /**
     * Key for the tag-filtered list sorted by the nested fav_count counter.
     */
    public static String ALL_ANIMATION_MOST_WATCHED = "all_animation_most_watched";
    /**
     * Combines an array-contains filter on tags with ordering on the nested path
     * statictes.fav_count. Firestore needs a composite index for that pair, or the query fails
     * when it runs. The field path is spelled exactly as stored and must not be corrected here
     * alone.
     */
    public static Query ALL_ANIMATION_MOST_WATCHED_QUERY = FirebaseFirestore.getInstance()
            .collection(FireStoreHelper.MAIN_COLLECTION)
            .whereArrayContains("tags","انميشن")
            .orderBy("statictes.fav_count", Query.Direction.DESCENDING)
            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
    /**
     * Key for the most-viewed list. Unlike the keys above it has no static Query, so its query is
     * rebuilt on every call.
     */
    public static String ALL_MOST_VIEWED = "all_most_viewed";
    /**
     * This key and the keys down to ALL_Studio all map, in both switches, to the same query: the
     * main collection limited to one page, with no filter and no ordering.
     */
    public static String ALL_STATE = "all_state";
    public static String ALL_TYPE = "all_type";
    public static String ALL_AGE = "all_age";
    public static String ALL_Genre = "all_genre";
    public static String ALL_SEASON = "all_season";
    public static String ALL_STATE_TYPE = "all_state_type";
    public static String ALL_Studio = "all_studio";
    /**
     * These keys are final compile-time constants, which is why the switches can name them
     * directly as case labels instead of repeating their literal values. Like the keys above, each
     * one yields the unfiltered page query.
     */
    public static final String ALL_STATE_AGE = "all_state_age";
    public static final String ALL_STATE_GENRE = "all_state_genre";
    public static final String ALL_STATE_TYPE_AGE = "all_state_type_age";
    public static final String ALL_STATE_AGE_GENRE = "all_state_age_genre";
    public static final String ALL_STATE_TYPE_GENRE = "all_state_type_genre";
    public static final String ALL_TYPE_GENRE = "all_type_genre";
    public static final String ALL_AGE_GENRE = "all_age_genre";
    public static final String ALL_TYPE_AGE = "all_type_age";
    public static final String ALL_TYPE_AGE_GENRE = "all_type_age_genre";
    public static final String ALL_STATE_TYPE_AGE_GENRE = "all_state_type_age_genre";
    /**
     * The keys from here down are handled by getSubQuery. Passing one of them to getMainQuery
     * matches no case and returns null.
     */
    public static String LAST_WATCHED = "user_last_watched";
    public static String USER_FAV = "user_fav";
    /**
     * Only getMainQuery matches this key. It filters on the season name that
     * SharedPrefHelper.getCurrentSeasonName returns for the given context.
     */
    public static String CURRENT_SEASON = "current_season";


    /**
     * Maps a filter key to a main-collection query. With moreItem false it returns the first page.
     * With moreItem true it returns the same query continued after lastVisible, which must be the
     * last document of the page fetched before it under the same key. An unknown key returns null,
     * and a null key throws NullPointerException from the String switch. Context is read only by
     * the season cases.
     */
    public static Query getMainQuery(boolean moreItem,
                                String filterState,
                                DocumentSnapshot lastVisible,
                                Context context) {
        // Stays null when no case matches, so callers get null for any key not listed in the
        // switch below.
        Query mQuery = null;
        // The two switches mirror each other case for case. Filters and ordering must stay
        // identical between them, because startAfter positions by the snapshot's values in the
        // query's own ordering, and a mismatch would skip or repeat documents.
        if (moreItem)
            switch (filterState){
                // For example, "all" with moreItem true gives ALL_QUERY.startAfter(lastVisible):
                // the next page of documents after lastVisible in document-ID order.
                case "all":
                    mQuery =  AnimeListQueries.ALL_QUERY.
                            startAfter(lastVisible);
                    break;
                case "all_date_desc":
                     mQuery =  AnimeListQueries.ALL_DATE_DESC_QUERY.
                            startAfter(lastVisible);
                    break;
                case "all_animation":
                     mQuery =  AnimeListQueries.ALL_ANIMATION_QUERY.
                            startAfter(lastVisible);
                    break;
                case "all_animation_most_watched":
                     mQuery =  AnimeListQueries.ALL_ANIMATION_MOST_WATCHED_QUERY.
                            startAfter(lastVisible);
                    break;
                case "all_most_viewed":
                    // A fresh two-element list of detail states is built on each call. whereIn
                    // matches documents whose details.state equals any element of the list.
                    List<String> list = new ArrayList<>();
                    list.add("مكتمل");
                    list.add("مستمر");
                    // whereIn on details.state combined with ordering on views needs a composite
                    // index in Firestore. Documents without a views field are not returned.
                    mQuery = FirebaseFirestore.getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereIn("details.state",list)
                            .orderBy("views", Query.Direction.DESCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastVisible);
                    break;
                // The cases from here through ALL_STATE_TYPE_AGE_GENRE continue the same
                // unfiltered collection page. With no orderBy, the cursor follows document-ID
                // order, matching the first-page queries built in the other switch.
                case "all_state":
                    mQuery = FirebaseFirestore.getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastVisible);
                    break;
                case "all_type":
                    mQuery = FirebaseFirestore.getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastVisible);
                    break;
                case "all_age":
                    mQuery = FirebaseFirestore.getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastVisible);
                    break;
                case "all_genre":
                    mQuery = FirebaseFirestore.getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastVisible);
                    break;
                case "all_season":
                    mQuery = FirebaseFirestore.getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastVisible);
                    break;
                case "all_state_type":
                    mQuery = FirebaseFirestore.getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastVisible);
                    break;
                case "all_studio":
                    mQuery = FirebaseFirestore.getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastVisible);
                    break;
                case AnimeListQueries.ALL_STATE_AGE:
                    mQuery = FirebaseFirestore.getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastVisible);
                    break;
                case AnimeListQueries.ALL_STATE_GENRE:
                    mQuery = FirebaseFirestore.getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastVisible);
                    break;
                case AnimeListQueries.ALL_STATE_TYPE_AGE:
                    mQuery = FirebaseFirestore.getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastVisible);
                    break;
                case AnimeListQueries.ALL_STATE_AGE_GENRE:
                    mQuery = FirebaseFirestore.getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastVisible);
                    break;
                case AnimeListQueries.ALL_STATE_TYPE_GENRE:
                    mQuery = FirebaseFirestore.getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastVisible);
                    break;
                case AnimeListQueries.ALL_TYPE_GENRE:
                    mQuery = FirebaseFirestore.getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastVisible);
                    break;
                case AnimeListQueries.ALL_AGE_GENRE:
                    mQuery = FirebaseFirestore.getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastVisible);
                    break;
                case AnimeListQueries.ALL_TYPE_AGE:
                    mQuery = FirebaseFirestore.getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastVisible);
                    break;
                case AnimeListQueries.ALL_TYPE_AGE_GENRE:
                    mQuery = FirebaseFirestore.getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastVisible);
                    break;
                case AnimeListQueries.ALL_STATE_TYPE_AGE_GENRE:
                    mQuery = FirebaseFirestore.getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastVisible);
                    break;
                // MAL rank is sorted ascending, so the lowest rank number comes first. For
                // example, ranks 1, 2 and 3 fill the top of the first page, and the next page
                // starts after the last rank shown.
                case "all_ranking_mal":
                    mQuery = FirebaseFirestore.getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .orderBy("details.mal_rank", Query.Direction.ASCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastVisible);
                    break;
                // Keeps only documents whose details.state equals the given value, then orders
                // them by MAL rank. An equality filter combined with ordering on another field
                // needs a composite index in Firestore.
                case "continuing_ranking_mal":
                    mQuery = FirebaseFirestore.getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.state", "مستمر")
                            .orderBy("details.mal_rank", Query.Direction.ASCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastVisible);
                    break;
                // This case and the three after it differ only in the value matched against the
                // top-level type field, each ordered by ascending MAL rank.
                case "series_ranking_mal":
                    mQuery = FirebaseFirestore.getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("type", "مسلسل")
                            .orderBy("details.mal_rank", Query.Direction.ASCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastVisible);
                    break;
                case "movies_ranking_mal":
                    mQuery = FirebaseFirestore.getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("type", "فيلم")
                            .orderBy("details.mal_rank", Query.Direction.ASCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastVisible);
                    break;
                case "ova_ranking_mal":
                    mQuery = FirebaseFirestore.getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("type", "اوفا")
                            .orderBy("details.mal_rank", Query.Direction.ASCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastVisible);
                    break;
                case "ona_ranking_mal":
                    mQuery = FirebaseFirestore.getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("type", "اونا")
                            .orderBy("details.mal_rank", Query.Direction.ASCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastVisible);
                    break;
                // Orders by average_rate, highest first. Documents without the field are excluded
                // from this ordering.
                case "all_ranking_witcher":
                    mQuery = FirebaseFirestore.getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .orderBy("average_rate", Query.Direction.DESCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastVisible);
                    break;
                // The season name is read again on every call. If it changes between the first
                // page and a later one, the cursor from the old season's results is applied to a
                // different filter.
                case "current_season":
                    mQuery = FirebaseFirestore.getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.season", SharedPrefHelper.getCurrentSeasonName(context))
                            .orderBy("views", Query.Direction.DESCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastVisible);
                    break;
                case "upcoming":
                    mQuery = FirebaseFirestore.getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.state", "لم يتم بثه بعد")
                            .orderBy("views", Query.Direction.DESCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastVisible);
                    break;
                // The literal "season_past" is both the case label and the SharedPreferences key
                // whose stored string supplies the details.season value to match. The next two
                // cases follow the same pattern with their own keys.
                case "season_past":
                    mQuery = FirebaseFirestore.getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.season", SharedPrefHelper.getStringData(context, "season_past"))
                            .orderBy("views", Query.Direction.DESCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastVisible);
                    break;
                case "season_current":
                    mQuery = FirebaseFirestore.getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.season", SharedPrefHelper.getStringData(context, "season_current"))
                            .orderBy("views", Query.Direction.DESCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastVisible);
                    break;
                case "season_next":
                    mQuery = FirebaseFirestore.getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.season", SharedPrefHelper.getStringData(context, "season_next"))
                            .orderBy("views", Query.Direction.DESCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastVisible);
                    break;
            }
        else
            switch (filterState){
                case "all":
                    // The shared static query is returned as it is. Callers get the same Query
                    // instance each time.
                    mQuery =  AnimeListQueries.ALL_QUERY;
                    break;
                case "all_date_desc":
                    mQuery =  AnimeListQueries.ALL_DATE_DESC_QUERY;
                    break;
                case "all_animation":
                    mQuery =  AnimeListQueries.ALL_ANIMATION_QUERY;
                    break;
                case "all_animation_most_watched":
                    mQuery =  AnimeListQueries.ALL_ANIMATION_MOST_WATCHED_QUERY;
                    break;
                // This local list shares its name with the one in the other switch without
                // clashing, because only one of the two if/else branches declares it on a given
                // call.
                case "all_most_viewed":
                    List<String> list = new ArrayList<>();
                    list.add("مكتمل");
                    list.add("مستمر");
                    mQuery = FirebaseFirestore.getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereIn("details.state", list)
                            .orderBy("views", Query.Direction.DESCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                // The cases from here through ALL_STATE_TYPE_AGE_GENRE return the unfiltered
                // collection page, mirroring their continuation counterparts.
                case "all_state":
                    mQuery = FirebaseFirestore.getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "all_type":
                    mQuery = FirebaseFirestore.getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "all_age":
                    mQuery = FirebaseFirestore.getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "all_genre":
                    mQuery = FirebaseFirestore.getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "all_season":
                    mQuery = FirebaseFirestore.getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "all_state_type":
                    mQuery = FirebaseFirestore.getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "all_studio":
                    mQuery = FirebaseFirestore.getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case AnimeListQueries.ALL_STATE_AGE:
                    mQuery = FirebaseFirestore.getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case AnimeListQueries.ALL_STATE_GENRE:
                    mQuery = FirebaseFirestore.getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case AnimeListQueries.ALL_STATE_TYPE_AGE:
                    mQuery = FirebaseFirestore.getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case AnimeListQueries.ALL_STATE_AGE_GENRE:
                    mQuery = FirebaseFirestore.getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case AnimeListQueries.ALL_STATE_TYPE_GENRE:
                    mQuery = FirebaseFirestore.getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case AnimeListQueries.ALL_TYPE_GENRE:
                    mQuery = FirebaseFirestore.getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case AnimeListQueries.ALL_AGE_GENRE:
                    mQuery = FirebaseFirestore.getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case AnimeListQueries.ALL_TYPE_AGE:
                    mQuery = FirebaseFirestore.getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case AnimeListQueries.ALL_TYPE_AGE_GENRE:
                    mQuery = FirebaseFirestore.getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case AnimeListQueries.ALL_STATE_TYPE_AGE_GENRE:
                    mQuery = FirebaseFirestore.getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                // Current-season first page, ordered by views descending. The season name comes
                // from SharedPrefHelper.getCurrentSeasonName(context), the same source the
                // continuation case uses.
                case "current_season":
                    mQuery = FirebaseFirestore.getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.season", SharedPrefHelper.getCurrentSeasonName(context))
                            .orderBy("views", Query.Direction.DESCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                // Ranking first pages. Each pairs with its continuation case above through the
                // same key, filter and ascending details.mal_rank ordering.
                case "all_ranking_mal":
                    mQuery = FirebaseFirestore.getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .orderBy("details.mal_rank", Query.Direction.ASCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "continuing_ranking_mal":
                    mQuery = FirebaseFirestore.getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.state", "مستمر")
                            .orderBy("details.mal_rank", Query.Direction.ASCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "series_ranking_mal":
                    mQuery = FirebaseFirestore.getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("type", "مسلسل")
                            .orderBy("details.mal_rank", Query.Direction.ASCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "movies_ranking_mal":
                    mQuery = FirebaseFirestore.getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("type", "فيلم")
                            .orderBy("details.mal_rank", Query.Direction.ASCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "ova_ranking_mal":
                    mQuery = FirebaseFirestore.getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("type", "اوفا")
                            .orderBy("details.mal_rank", Query.Direction.ASCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "ona_ranking_mal":
                    mQuery = FirebaseFirestore.getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("type", "اونا")
                            .orderBy("details.mal_rank", Query.Direction.ASCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "all_ranking_witcher":
                    mQuery = FirebaseFirestore.getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .orderBy("average_rate", Query.Direction.DESCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                // Matches a fixed details.state value and orders by views. The continuation case
                // above must use the same value.
                case "upcoming":
                    mQuery = FirebaseFirestore.getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.state", "لم يتم بثه بعد")
                            .orderBy("views", Query.Direction.DESCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                // Season first pages, each filtered by the season string stored in
                // SharedPreferences under its own key.
                case "season_past":
                    mQuery = FirebaseFirestore.getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.season", SharedPrefHelper.getStringData(context, "season_past"))
                            .orderBy("views", Query.Direction.DESCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "season_current":
                    mQuery = FirebaseFirestore.getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.season", SharedPrefHelper.getStringData(context, "season_current"))
                            .orderBy("views", Query.Direction.DESCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "season_next":
                    mQuery = FirebaseFirestore.getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.season", SharedPrefHelper.getStringData(context, "season_next"))
                            .orderBy("views", Query.Direction.DESCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
            }

        // Null here means the key was not recognised.
        return mQuery;
    }

    /**
     * Maps a user-list key to a query over that user's own collections, whose paths come from the
     * FireStoreHelper path helpers for userId. The paging contract is the same as getMainQuery:
     * moreItem false for the first page, and true together with the last snapshot of the previous
     * page. An unknown key returns null.
     */
    public static Query getSubQuery(boolean moreItem,
                                String filterState,
                                DocumentSnapshot lastVisible,
                                Context context,
                                String userId) {
        // Stays null for any key not handled below, including every key that getMainQuery handles.
        Query mQuery = null;
        if (moreItem)
            switch (filterState){
                // Per-user last-watched collection, newest first by date. Entries without a date
                // field are not returned.
                case "user_last_watched":
                    mQuery =  FirebaseFirestore.getInstance().collection(FireStoreHelper.getUserLastWatchedColRef(userId))
                            .orderBy("date", Query.Direction.DESCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastVisible);
                    break;
                // Per-user favourites collection, also ordered by date descending so that pages
                // follow the same order as the first page.
                case "user_fav":
                    mQuery =  FirebaseFirestore.getInstance().collection(FireStoreHelper.getFavAnimeColRef(userId))
                            .orderBy("date", Query.Direction.DESCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastVisible);
                    break;
                // The five shelf keys all read one per-user collection and differ only in the type
                // value passed here. For example, "user_anime_completed" leads to type ==
                // "completed".
                case "user_anime_completed":
                    mQuery = getUserAnimeQuery(userId,lastVisible,context,"completed",true);
                    break;
                case "user_anime_watching":
                    mQuery = getUserAnimeQuery(userId,lastVisible,context,"watching",true);
                    break;
                case "user_anime_pin":
                    mQuery = getUserAnimeQuery(userId,lastVisible,context,"pin",true);
                    break;
                case "user_anime_on_Hold":
                    mQuery = getUserAnimeQuery(userId,lastVisible,context,"on_Hold",true);
                    break;
                case "user_anime_no_watching":
                    mQuery = getUserAnimeQuery(userId,lastVisible,context,"no_watching",true);
                    break;
            }
        else
            switch (filterState){
                // First-page versions of the two user collections. They must keep the same
                // ordering as the continuation cases so the cursor lines up.
                case "user_last_watched":
                    mQuery =  FirebaseFirestore.getInstance().collection(FireStoreHelper.getUserLastWatchedColRef(userId))
                            .orderBy("date", Query.Direction.DESCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "user_fav":
                    mQuery =  FirebaseFirestore.getInstance().collection(FireStoreHelper.getFavAnimeColRef(userId))
                            .orderBy("date", Query.Direction.DESCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                // No snapshot exists yet for a first page, so null is passed with
                // startWithSnapshot false, and the cursor is never applied.
                case "user_anime_completed":
                    mQuery = getUserAnimeQuery(userId,null,context,"completed",false);
                    break;
                case "user_anime_watching":
                    mQuery = getUserAnimeQuery(userId,null,context,"watching",false);
                    break;
                case "user_anime_pin":
                    mQuery = getUserAnimeQuery(userId,null,context,"pin",false);
                    break;
                case "user_anime_on_Hold":
                    mQuery = getUserAnimeQuery(userId,null,context,"on_Hold",false);
                    break;
                case "user_anime_no_watching":
                    mQuery = getUserAnimeQuery(userId,null,context,"no_watching",false);
                    break;
            }

        // Null when filterState matched none of the user-list keys.
        return mQuery;
    }

    /**
     * Builds the query over the user's anime collection filtered by type == state, newest date
     * first. When startWithSnapshot is true it continues after lastVisible, which must then be the
     * last document of the previous page.
     */
    private static Query getUserAnimeQuery(String userId,
                                       DocumentSnapshot lastVisible,
                                       Context context,
                                       String state,
                                       boolean startWithSnapshot) {
        // Both branches share the filter, ordering and limit. Only the startAfter cursor differs,
        // so a change to one branch must be made to the other.
        if (startWithSnapshot)//more
            return FirebaseFirestore.getInstance().collection(FireStoreHelper.getUserAnimeColRef(userId))
                    .whereEqualTo("type", state)
                    .orderBy("date", Query.Direction.DESCENDING)
                    .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                    .startAfter(lastVisible);
        else//first
            return FirebaseFirestore.getInstance().collection(FireStoreHelper.getUserAnimeColRef(userId))
                    .whereEqualTo("type", state)
                    .orderBy("date", Query.Direction.DESCENDING)
                    .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
    }
    /**
     * Keys for the per-user shelves. Matching in the switch is case-sensitive, so
     * "user_anime_on_Hold" must keep its mixed case to match its label.
     */
    public static String USER_ANIME_COMPLETED = "user_anime_completed";
    public static String USER_ANIME_WATCHING = "user_anime_watching";
    public static String USER_ANIME_PIN = "user_anime_pin";
    public static String USER_ANIME_ON_HOLD = "user_anime_on_Hold";
    public static String USER_ANIME_NO_WATCHING = "user_anime_no_watching";
    /**
     * Keys for the MAL-rank lists. Each value must match its case label in getMainQuery exactly.
     */
    public static String ALL_RANKING_MAL = "all_ranking_mal";
    public static String CONTINUING_RANKING_MAL = "continuing_ranking_mal";
    public static String SERIES_RANKING_MAL = "series_ranking_mal";
    public static String MOVIES_RANKING_MAL = "movies_ranking_mal";
    public static String OVA_RANKING_MAL = "ova_ranking_mal";
    public static String ONA_RANKING_MAL = "ona_ranking_mal";
    /**
     * These values also serve as the SharedPreferences keys from which getMainQuery reads the
     * season name, so renaming one changes both the case label and the stored key it looks up.
     */
    public static String SEASON_PAST = "season_past";
    public static String SEASON_CURRENT = "season_current";
    public static String SEASON_NEXT = "season_next";
    /**
     * Key for the list of documents whose details.state equals the fixed value used in both
     * "upcoming" cases.
     */
    public static String UPCOMING = "upcoming";
}
