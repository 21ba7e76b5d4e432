/*
 * Builds the Firestore query for one page of a single user's reviews. It searches every "reviews"
 * subcollection through a collection-group query and keeps only documents whose user_id matches.
 * The filter string picks the sort order, and each query is capped at the shared page size. For
 * later pages the caller passes a flag and the last snapshot of the previous page, so the query
 * resumes after it.
 */
package com.dravinor.witcher.activites.social.reviews;

import com.dravinor.witcher.utils.FireStoreHelper;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;

public class ReviewsQueries {
    /**
     * A filter of "new" sorts by date newest first, "old" sorts by date oldest first, and any
     * other value sorts by likes, highest first. The filter must not be null, because equals is
     * called on it directly. For paging, call first with apply_last_visible false, then pass the
     * last document of each page with the same filter.
     */
    public static Query getAllUserReviewsQuery(String user_id, DocumentSnapshot lastVisisble, boolean apply_last_visible, String filter) {

        // startAfter skips the cursor document itself, so the next page does not repeat the last
        // item shown.
        if (apply_last_visible) {
            if (filter.equals("new")) {
                return FirebaseFirestore.getInstance()
                        .collectionGroup("reviews")
                        .whereEqualTo("user_id", user_id)
                        .orderBy("date", Query.Direction.DESCENDING)
                        .limit(FireStoreHelper.REVIEWS_NUMBER_OF_ITEMS)
                        .startAfter(lastVisisble);
            } else if (filter.equals("old")) {
                return FirebaseFirestore.getInstance()
                        .collectionGroup("reviews")
                        .whereEqualTo("user_id", user_id)
                        .orderBy("date", Query.Direction.ASCENDING)
                        .limit(FireStoreHelper.REVIEWS_NUMBER_OF_ITEMS)
                        .startAfter(lastVisisble);
            } else {
                // This is the fallback for every unmatched filter value, including misspelled
                // ones.
                return FirebaseFirestore.getInstance()
                        .collectionGroup("reviews")
                        .whereEqualTo("user_id", user_id)
                        .orderBy("likes", Query.Direction.DESCENDING)
                        .limit(FireStoreHelper.REVIEWS_NUMBER_OF_ITEMS)
                        .startAfter(lastVisisble);
            }
        } else {
            // This is the first page: the same three orderings without a cursor, so lastVisisble
            // is ignored here.
            if (filter.equals("new")) {
                return FirebaseFirestore.getInstance()
                        .collectionGroup("reviews")
                        .whereEqualTo("user_id", user_id)
                        .orderBy("date", Query.Direction.DESCENDING)
                        .limit(FireStoreHelper.REVIEWS_NUMBER_OF_ITEMS);
            } else if (filter.equals("old")) {
                return FirebaseFirestore.getInstance()
                        .collectionGroup("reviews")
                        .whereEqualTo("user_id", user_id)
                        .orderBy("date", Query.Direction.ASCENDING)
                        .limit(FireStoreHelper.REVIEWS_NUMBER_OF_ITEMS);
            } else {
                return FirebaseFirestore.getInstance()
                        .collectionGroup("reviews")
                        .whereEqualTo("user_id", user_id)
                        .orderBy("likes", Query.Direction.DESCENDING)
                        .limit(FireStoreHelper.REVIEWS_NUMBER_OF_ITEMS);
            }
        }
    }

}
