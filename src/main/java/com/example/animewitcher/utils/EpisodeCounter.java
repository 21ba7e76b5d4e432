/*
 * Keeps app-wide statistics as sharded Firestore counters: the documents under
 * Settings/views/shards are named "0" to "19", and each holds part of every count. Each increment
 * picks one shard at random and adds 1 to one field, so writes spread over 20 documents. getCount
 * reads the whole shard collection and adds the field up. Increments use update, which succeeds
 * only on documents that already exist, and no result listener is attached, so failed writes go
 * unnoticed. Failed ads are also logged one document each.
 */
package com.example.animewitcher.utils;

import android.content.Context;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

public class EpisodeCounter {

    /**
     * Shard ids are "0" to NUM_SHARDS-1. getCount reads the whole collection, so documents outside
     * that range would still be summed.
     */
    private static final int NUM_SHARDS = 20;
    private final FirebaseFirestore db = FirebaseFirestore.getInstance();


    /**
     * Adds up one numeric field over every shard document; documents without the field are
     * skipped. Example: shards holding 3, none and 5 give 8. += on an int with a Long narrows the
     * total to int, so totals past int range wrap. The toast appears only on success; on failure
     * nothing is shown.
     */
    public void getCount( Context context , String field) {
        db.collection("Settings/views/shards")
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            int sum = 0;

                            for (DocumentSnapshot doc : task.getResult().getDocuments()) {

                                Long value = doc.getLong(field);

                                if (value != null) {
                                    sum += value;
                                }
                            }

                            Toast.makeText(context , String.valueOf(sum) , Toast.LENGTH_SHORT).show();

                        }
                    }
                });
    }


    public void incrementAdsDisplayedCount() {
        // nextInt(20) is uniform over 0 to 19.
        int shard = ThreadLocalRandom.current().nextInt(NUM_SHARDS);

        db.collection("Settings/views/shards")
                .document(String.valueOf(shard))
                .update(
                        "ads_displayed",
                        FieldValue.increment(1)
                );
    }

    /**
     * Makes two writes: the sharded "ads_failed" increment and a separate record of the error
     * code. The catch only sees exceptions thrown while the requests are built, not asynchronous
     * write failures.
     */
    public void incrementAdsFailedCount(int errCode) {
      try{
          int shard = ThreadLocalRandom.current().nextInt(NUM_SHARDS);

          db.collection("Settings/views/shards")
                  .document(String.valueOf(shard))
                  .update(
                          "ads_failed",
                          FieldValue.increment(1)
                  );

          CollectionReference collectionReference = db.collection("Settings/views/failed_ads") ;
          Map<String , Object> map = new HashMap<>() ;
          map.put("error_code" , errCode);
          collectionReference.document().set(map) ;
      }catch (Exception e) {}

    }

    public void incrementAdsHiddenCount() {
        int shard = ThreadLocalRandom.current().nextInt(NUM_SHARDS);

        db.collection("Settings/views/shards")
                .document(String.valueOf(shard))
                .update(
                        "ads_hidden",
                        FieldValue.increment(1)
                );
    }


    public void incrementAdsRequestCount() {
        int shard = ThreadLocalRandom.current().nextInt(NUM_SHARDS);

        db.collection("Settings/views/shards")
                .document(String.valueOf(shard))
                .update(
                        "ads_requests",
                        FieldValue.increment(1)
                );
    }


    public void incrementServersPageCount() {
        int shard = ThreadLocalRandom.current().nextInt(NUM_SHARDS);

        db.collection("Settings/views/shards")
                .document(String.valueOf(shard))
                .update(
                        "servers_page",
                        FieldValue.increment(1)
                );
    }

}
