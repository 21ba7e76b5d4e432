/*
 * Builds Firestore path strings by joining the constants below with "/", and writes a user's
 * watched episodes and chapters to per-title documents. The path builders only concatenate, so
 * each result alternates collection and document segments only when the caller passes the right
 * kind of prefix. The two watched writers add an id with arrayUnion, which never duplicates it,
 * and take it out with arrayRemove. The episode writer creates its document only after a failed
 * update; the chapter writer creates it directly with a merge.
 */
package com.dravinor.witcher.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import java.util.HashMap;
import java.util.Map;

public class FireStoreHelper {
    // numbers of documents on different types
    public static final int NOTIF_NUMBER_ITEMS = 20;
    public static final int REVIEWS_NUMBER_OF_ITEMS = 20;
    /**
     * Unlike the two constants above, these counts and the path names below are non-final and can
     * be reassigned at run time, which changes every path built afterwards.
     */
    public static int EPISODES_NUMBER_OF_ITEMS = 100;
    public static int ANIME_NUMBER_OF_ITEMS = 24;
    public static int NEWS_NUMBER_OF_ITEMS = 5;

    // main collections paths
    public static String MAIN_COLLECTION = "anime_list";
    public static String ANIME_SEASONS_COLLECTION = "seasons";
    public static String ANIME_EPISODES_COLLECTION = "episodes";
    public static String ANIME_SERVERS_COLLECTION = "servers";
    public static String ANIME_DETAILS_COLLECTION = "details";
    public static String ANIME_TRAILER_DOC = "anime_trailer";

    public static String ANIME_INFO_DOC = "anime_info";

    // report section
    public static String REPORT_MAIN_COLLECTION = "reports";
    public static String REPORT_EPISODES_DOC = "episodes";
    public static String REPORT_EPISODES_COLLECTION = "errors";


    // settings

    public static String SETTINGS_MAIN_COLLECTION = "Settings";
    public static String SEARCH_SERVICE_DOC = "search_service";
    public static String CONSTANTS_DOC = "constants";

    public static String SEARCH_OPERATIONS_COL = "search_operations";
    public static String SEARCH_CHARACTERS_COL = "search_characters";

    public static String SETTINGS_CALL_US_DOC = "call_us";

    public static String SETTINGS_SUGGESTIONS = "suggestions";
    public static String SETTINGS_ANIME_ORDER = "anime_order";
    public static String SETTINGS_ERROR_REPORT = "error_report";
    public static String SETTINGS_OTHER = "other";

    // users section
    public static String USERS_COLLECTION = "users";
    public static String FAV_ANIME_COLLECTION = "fav_anime";
    public static String USER_ANIME_COLLECTION = "user_anime";

    public static String USER_LAST_WATCHED_COLLECTION = "last_watched";

    public static String USER_LAST_WATCHED_MANGA_COLLECTION = "last_watched_manga";

    // methods to prepare data in collection like seasons, episodes, ..
    public static String getSeasonsCollection(String prefixCollection) {
        // Expects a document path: "anime_list/a1" becomes "anime_list/a1/seasons", a
        // subcollection of that document.
        return prefixCollection + "/" + ANIME_SEASONS_COLLECTION;
    }

    public static String getEpisodesCollection(String prefixCollection) {
        return prefixCollection + "/" + ANIME_EPISODES_COLLECTION;
    }

    public static String getAnimeTrailerDoc(String prefixCollection) {
        // Appends a collection and then a document, so prefix "anime_list/a1" gives
        // "anime_list/a1/details/anime_trailer"; the prefix must be a document path for the result
        // to name a document.
        return prefixCollection + "/" + ANIME_DETAILS_COLLECTION + "/" + ANIME_TRAILER_DOC;
    }

    public static String getAnimeInfoDoc(String prefixCollection) {
        return prefixCollection + "/" + ANIME_DETAILS_COLLECTION + "/" + ANIME_INFO_DOC;
    }

    public static String getEpisodesErrorCollection() {
        // Gives "reports/episodes/errors", the errors collection under the episodes document.
        return REPORT_MAIN_COLLECTION + "/" + REPORT_EPISODES_DOC + "/" + REPORT_EPISODES_COLLECTION;
    }

    /**
     * Builds a document path from a prefix and a doc id
     *
     * @param prefix docRef prefix
     * @param docId  doc id
     * @return String
     */
    public static String createDocRef(String prefix, String docId) {
        return prefix + "/" + docId;
    }

    public static String getSearchOperationCol() {
        // Both search paths live under "Settings/search_service", e.g.
        // "Settings/search_service/search_operations".
        return SETTINGS_MAIN_COLLECTION + "/" + SEARCH_SERVICE_DOC + "/" + SEARCH_OPERATIONS_COL;
    }

    public static String getSearchCharactersCol() {
        return SETTINGS_MAIN_COLLECTION + "/" + SEARCH_SERVICE_DOC + "/" + SEARCH_CHARACTERS_COL;
    }

    public static String getConstantsDoc() {
        return SETTINGS_MAIN_COLLECTION + "/" + CONSTANTS_DOC;
    }


    /**
     * With add true, it first tries update(), which needs the document to exist. If that fails and
     * a type is given, a merge set creates or fills the document with user_id and type, and only
     * when that succeeds is the same update sent again. Without a type, a missing document stays
     * missing and the episode is not recorded. With add false, only the id leaves the array, and
     * last_episode_watched_id keeps its old value.
     */
    public static void updateEpisodesWatched(String userId, String animeDocId, @Nullable String animeType, String episodeId, boolean add) {
        // For userId "u1" and animeDocId "a9" this is "users/u1/episodes_watched/a9".
        final String docRef = "users/" + userId + "/episodes_watched/" + animeDocId;

        final Map<String, Object> newMap = new HashMap<>();
        // Reused by the retry below, so both attempts write the same fields.
        newMap.put("episodes_watched", FieldValue.arrayUnion(episodeId));
        newMap.put("last_episode_watched_id", episodeId);

        if (add) {
            FirebaseFirestore.getInstance().document(docRef)
                    .update(newMap)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void unused) {

                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {

                            if (animeType == null) {
                                return;
                            }

                            final Map<String, Object> map = new HashMap<>();
                            map.put("user_id", userId);
                            map.put("type", animeType);


                            // The merge keeps any fields already in the document instead of
                            // replacing it.
                            FirebaseFirestore.getInstance().document(docRef).set(map, SetOptions.merge())
                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            if (task.isSuccessful()) {
                                                FirebaseFirestore.getInstance().document(docRef)
                                                        .update(newMap);
                                            }
                                        }
                                    });

                        }
                    });


        } else {
            // update() on a missing document fails, which here just means nothing is removed.
            FirebaseFirestore.getInstance().document(docRef)
                    .update("episodes_watched", FieldValue.arrayRemove(episodeId));
        }

    }

    /**
     * Unlike the episode version, the single merge set both creates a missing document and adds
     * the chapter, so no retry is needed, and user_id is written on every add. The empty listeners
     * do nothing with the result.
     */
    public static void updateChaptersWatched(String userId, String mangaDocId, String chapterId, boolean add) {
        final String docRef = "users/" + userId + "/chapters_watched/" + mangaDocId;

        final Map<String, Object> newMap = new HashMap<>();
        newMap.put("chapters_watched", FieldValue.arrayUnion(chapterId));
        newMap.put("last_chapter_watched_id", chapterId);
        newMap.put("user_id", userId);

        if (add) {
            FirebaseFirestore.getInstance().document(docRef)
                    .set(newMap, SetOptions.merge())
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void unused) {

                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {

                        }
                    });


        } else {
            // Leaves last_chapter_watched_id as it was.
            FirebaseFirestore.getInstance().document(docRef)
                    .update("chapters_watched", FieldValue.arrayRemove(chapterId));
        }


    }

    public static void incrementFailedAdCounter() {
        // Adds 1 to failed_ads in the single "Settings/statistics" document rather than in sharded
        // counters, and that document must already exist.
        FirebaseFirestore.getInstance().document("Settings/statistics").update("failed_ads", FieldValue.increment(1));
    }


    public static String getMessagesColRef(String collectionType) {
        // collectionType picks the subcollection, giving "Settings/call_us/" followed by that
        // name.
        return SETTINGS_MAIN_COLLECTION + "/" + SETTINGS_CALL_US_DOC + "/" + collectionType;
    }

    public static String getFavAnimeColRef(String userId) {
        // The user collections below all have the form "users/{userId}/name"; e.g. "u1" gives
        // "users/u1/fav_anime".
        return USERS_COLLECTION + "/" + userId + "/" + FAV_ANIME_COLLECTION;
    }


    public static String getUserAnimeColRef(String userId) {
        return USERS_COLLECTION + "/" + userId + "/" + USER_ANIME_COLLECTION;
    }

    /**
     * Path of the user's last watched collection
     *
     * @param userId user id
     * @return String path
     */
    public static String getUserLastWatchedColRef(String userId) {
        return USERS_COLLECTION + "/" + userId + "/" + USER_LAST_WATCHED_COLLECTION;
    }

    public static String getUserLastWatchedMangaColRef(String userId) {
        return USERS_COLLECTION + "/" + userId + "/" + USER_LAST_WATCHED_MANGA_COLLECTION;
    }


    /**
     * Used to get the servers for given episode
     *
     * @param animeId   anime id
     * @param episodeId episode id
     * @return String
     */
    public static String createServersCol(String animeId, String episodeId) {
        // For animeId "a1" and episodeId "e5" this gives "anime_list/a1/episodes/e5/servers".
        return MAIN_COLLECTION + "/" + animeId + "/" + ANIME_EPISODES_COLLECTION +
                "/" + episodeId + "/" + ANIME_SERVERS_COLLECTION;
    }


    /**
     * Create docRef for the anime id
     *
     * @param animeId anime id using to create the path
     * @return String
     */
    public static String createAnimeDocRef(String animeId) {
        return MAIN_COLLECTION + "/" + animeId;
    }

}
