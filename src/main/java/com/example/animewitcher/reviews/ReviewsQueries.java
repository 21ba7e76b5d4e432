/*
 * Builds the Firestore query for one page of a single user's reviews, searching every collection
 * named reviews through a collection-group query filtered on user_id. Both branches map the sort
 * string the same way and cap each page at 20 documents; the load-more branch only adds a cursor
 * that starts after the last document of the previous page.
 */
package com.example.animewitcher.reviews;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;

public class ReviewsQueries {

    /**
     * Sort "new" orders by date newest first, "old" by date oldest first, and any other value by
     * likes, most first; lastDoc is used only when loadMore is true and must then be the final
     * snapshot of the page before.
     */
    public static Query getAllUserReviewsQuery(String userDocId, DocumentSnapshot lastDoc, boolean loadMore, String sort) {
        // A caller loads the first page with loadMore false, keeps the last snapshot returned,
        // then passes it with loadMore true and the same sort, so each call yields the next 20; a
        // page with fewer than 20 documents means no more remain.
        if (loadMore) {
            if (sort.equals("new"))
                return FirebaseFirestore.getInstance()
                        .collectionGroup("reviews")
                        .whereEqualTo("user_id", userDocId)
                        .orderBy("date", Query.Direction.DESCENDING)
                        .limit(20)
                        .startAfter(lastDoc);
            else if (sort.equals("old"))
                return FirebaseFirestore.getInstance()
                        .collectionGroup("reviews")
                        .whereEqualTo("user_id", userDocId)
                        .orderBy("date", Query.Direction.ASCENDING)
                        .limit(20)
                        .startAfter(lastDoc);
            else
                return FirebaseFirestore.getInstance()
                        .collectionGroup("reviews")
                        .whereEqualTo("user_id", userDocId)
                        .orderBy("likes", Query.Direction.DESCENDING)
                        .limit(20)
                        .startAfter(lastDoc);
        } else {
            if (sort.equals("new"))
                return FirebaseFirestore.getInstance()
                        .collectionGroup("reviews")
                        .whereEqualTo("user_id", userDocId)
                        .orderBy("date", Query.Direction.DESCENDING)
                        .limit(20);
            else if (sort.equals("old"))
                return FirebaseFirestore.getInstance()
                        .collectionGroup("reviews")
                        .whereEqualTo("user_id", userDocId)
                        .orderBy("date", Query.Direction.ASCENDING)
                        .limit(20);
            else
                return FirebaseFirestore.getInstance()
                        .collectionGroup("reviews")
                        .whereEqualTo("user_id", userDocId)
                        .orderBy("likes", Query.Direction.DESCENDING)
                        .limit(20);
        }
    }
}
