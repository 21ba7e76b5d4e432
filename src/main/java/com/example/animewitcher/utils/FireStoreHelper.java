/*
 * Builds Firestore paths by joining fixed names with "/" and holds page sizes for queries. It also
 * performs two writes: a statistics counter and per-user watched-episode tracking. Some path
 * helpers take bare ids, while others prefix their argument as given, so they expect a path such
 * as the one createAnimeDocRef returns.
 */
package com.example.animewitcher.utils;

import androidx.annotation.NonNull;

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
    /**
     * Page sizes; the first three are not final, so other code may change them at runtime.
     */
    public static int EPISODES_NUMBER_OF_ITEMS = 100;
    public static int ANIME_NUMBER_OF_ITEMS = 24;
    public static int NEWS_NUMBER_OF_ITEMS = 5;
    public static final int NOTIF_NUMBER_ITEMS = 20;
    public static final int REVIEWS_NUMBER_OF_ITEMS = 20;

    //main collections
    public static String MAIN_COLLECTION = "anime_list";
    public static String MOVIES_COLLECTION = "anime_list_movies";
    public static String RECENT_COLLECTION = "recent";

    //anime collections
    public static String ANIME_SEASONS_COLLECTION = "seasons";
    public static String ANIME_EPISODES_COLLECTION = "episodes";
    public static String ANIME_SERVERS_COLLECTION = "servers";

    //anime details
    public static String ANIME_DETAILS_COLLECTION = "details";
    public static String ANIME_TRAILER_DOC = "anime_trailer";
    public static String ANIME_INFO_DOC = "anime_info";

    //reports
    public static String REPORT_MAIN_COLLECTION = "reports";
    public static String REPORT_EPISODES_DOC = "episodes";
    public static String REPORT_EPISODES_COLLECTION = "errors";

    //settings
    public static String SETTINGS_MAIN_COLLECTION = "Settings";
    public static String SEARCH_SERVICE_DOC = "search_service";
    public static String CONSTANTS_DOC = "constants";
    public static String SEARCH_OPERATIONS_COL = "search_operations";
    public static String SEARCH_CHARACTERS_COL = "search_characters";
    public static String SETTINGS_CALL_US_DOC = "call_us" ;
    public static String SETTINGS_SUGGESTIONS = "suggestions" ;
    public static String SETTINGS_ANIME_ORDER = "anime_order" ;
    public static String SETTINGS_ERROR_REPORT = "error_report" ;
    public static String SETTINGS_OTHER = "other" ;

    //users
    public static String USERS_COLLECTION = "users";
    public static String FAV_ANIME_COLLECTION = "fav_anime";
    public static String USER_ANIME_COLLECTION = "user_anime";
    public static String USER_LAST_WATCHED_COLLECTION = "last_watched";


    /**
     * Example: "abc" gives "anime_list/abc".
     */
    public static String createAnimeDocRef(String animeId) {
        return MAIN_COLLECTION + "/" + animeId;
    }

    /**
     * The argument is used as a prefix: passing createAnimeDocRef("abc") gives
     * "anime_list/abc/seasons", while a bare "abc" would give the top-level collection path
     * "abc/seasons".
     */
    public static String getSeasonsCollection(String animeId) {
        return animeId + "/" + ANIME_SEASONS_COLLECTION;
    }

    public static String getEpisodesCollection(String animeId) {
        return animeId + "/" + ANIME_EPISODES_COLLECTION;
    }

    /**
     * Gives anime_list/{animeId}/episodes/{episodeId}/servers, five segments, the odd count a
     * collection path needs.
     */
    public static String createServersCol(String animeId, String episodeId) {
        return MAIN_COLLECTION + "/" + animeId + "/" + ANIME_EPISODES_COLLECTION + "/" + episodeId + "/" + ANIME_SERVERS_COLLECTION;
    }

    /**
     * Takes a document path; "anime_list/abc" gives "anime_list/abc/details/anime_info".
     */
    public static String getAnimeInfoDoc(String docId) {
        return docId + "/" + ANIME_DETAILS_COLLECTION + "/" + ANIME_INFO_DOC;
    }

    public static String getAnimeTrailerDoc(String docId) {
        return docId + "/" + ANIME_DETAILS_COLLECTION + "/" + ANIME_TRAILER_DOC;
    }

    /**
     * Always "reports/episodes/errors".
     */
    public static String getEpisodesErrorCollection(){
        return REPORT_MAIN_COLLECTION + "/" + REPORT_EPISODES_DOC + "/" + REPORT_EPISODES_COLLECTION ;
    }

    public static String getSearchServiceDoc() {
        return SETTINGS_MAIN_COLLECTION + "/" + SEARCH_SERVICE_DOC;
    }

    public static String getConstantsDoc() {
        return SETTINGS_MAIN_COLLECTION + "/" + CONSTANTS_DOC;
    }

    /**
     * Nested under the search service document: "Settings/search_service/search_operations".
     */
    public static String getSearchOperationCol() {
        return SETTINGS_MAIN_COLLECTION + "/" + SEARCH_SERVICE_DOC + "/" + SEARCH_OPERATIONS_COL;
    }

    public static String getSearchCharactersCol() {
        return SETTINGS_MAIN_COLLECTION + "/" + SEARCH_SERVICE_DOC + "/" + SEARCH_CHARACTERS_COL;
    }

    public static String getFavAnimeColRef(String docId) {
        return USERS_COLLECTION + "/" + docId + "/" + FAV_ANIME_COLLECTION;
    }

    public static String getUserLastWatchedColRef(String docId) {
        return USERS_COLLECTION + "/" + docId + "/" + USER_LAST_WATCHED_COLLECTION;
    }

    /**
     * Gives Settings/call_us/{docId}, three segments, so the result names a collection, not a
     * document.
     */
    public static String getMessagesColRef(String docId) {
        return SETTINGS_MAIN_COLLECTION + "/" + SETTINGS_CALL_US_DOC + "/" + docId;
    }

    public static String createDocRef(String collection , String docId) {
        return collection + "/" + docId;
    }

    public static String getUserAnimeColRef(String docId) {
        return USERS_COLLECTION + "/" + docId + "/" + USER_ANIME_COLLECTION;
    }



    /**
     * Adds 1 to "failed_ads" on the single Settings/statistics document; update fails if that
     * document is missing, and no listener reports it.
     */
    public static void incrementFailedAdCounter() {
            FirebaseFirestore.getInstance()
                    .document("Settings/statistics")
                    .update("failed_ads" , FieldValue.increment(1)) ;
    }


    /**
     * Tracks watched episodes in users/{userId}/episodes_watched/{animeId}. Marking adds the id
     * with arrayUnion, so duplicates are not stored, and records it as the last watched. If that
     * update fails, for example because the document does not exist yet, the document is created
     * or merged with user_id and type, then the same update is tried once more. Unmarking only
     * removes the id from the array.
     */
    public static void updateEpisodesWatched(String userId , String target_anime_id , String anim_type  , String episodeId , boolean watched) {

        String docRef =  "users/" + userId +
                "/episodes_watched/" + target_anime_id ;

        Map<String , Object> data = new HashMap<>();
        // The same data map, with its FieldValue sentinel, is reused for the retry update.
        data.put(  "episodes_watched" , FieldValue.arrayUnion(episodeId) );
        data.put( "last_episode_watched_id" , episodeId ) ;

        if(watched) {
            FirebaseFirestore.getInstance()
                    .document(docRef)
                    .update(data)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void unused) {

                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // Without a type there is no fallback, and the failed update is
                            // dropped.
                            if (anim_type == null) return;

                            Map<String , Object> map = new HashMap<>() ;
                            map.put("user_id" , userId);
                            map.put("type" , anim_type) ;

                            FirebaseFirestore.getInstance()
                                    .document(docRef)
                                    .set(map , SetOptions.merge() )
                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            if(task.isSuccessful()){
                                                FirebaseFirestore.getInstance()
                                                        .document(docRef)
                                                        .update(data);
                                            }
                                        }
                                    });
                        }
                    });
        }else {
            // last_episode_watched_id is left as it was, even if it names the episode just
            // removed.
            FirebaseFirestore.getInstance()
                    .document(docRef)
                    .update("episodes_watched",
                            FieldValue.arrayRemove(episodeId)
                    ) ;
        }
    }
}
