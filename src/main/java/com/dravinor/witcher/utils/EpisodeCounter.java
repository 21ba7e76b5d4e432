/*
 * Counts app and ad events in Firestore with sharded counters: each event adds 1 to a named field
 * on one of 20 shard documents chosen at random, so concurrent writes spread across documents.
 * Each constructed instance registers a listener on "Settings/views5" that keeps a disable flag
 * current, and increments check that flag first. Ad load failures also add a document holding the
 * message and a server timestamp. getCount sums one field across all shards.
 */
package com.dravinor.witcher.utils;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

public class EpisodeCounter {

    private final FirebaseFirestore db;
    /**
     * Shard ids run from 0 to 19; update() fails on a missing document, so those shard documents
     * must already exist for increments to count.
     */
    private static final int NUM_SHARDS = 20;
    private static EpisodeCounter instance;
    /**
     * Written by the settings listener and read by callers on other threads, hence volatile; it
     * starts false, so increments go through until the first snapshot says otherwise.
     */
    private volatile boolean disableCounters = false;
    private String shardsCollection = "Settings/views5/shards";
    private String failedCollction = "Settings/views5/failed_ads";

    public EpisodeCounter() {
        db = FirebaseFirestore.getInstance();
        listenForSettings();
    }

    /**
     * Lazily creates one shared instance; synchronized so two threads calling at once cannot each
     * construct one and register two listeners.
     */
    public static synchronized EpisodeCounter getInstance() {
        if (instance == null) {
            instance = new EpisodeCounter();
        }
        return instance;
    }


    private void listenForSettings() {
        db.document("Settings/views5")
                .addSnapshotListener((snapshot, e) -> {
                    // A missing document or a listener error leaves the flag at its last value,
                    // while an existing document without the field sets it back to false.
                    if (snapshot != null && snapshot.exists()) {
                        Boolean disabled = snapshot.getBoolean("disable_counters");
                        disableCounters = (disabled != null && disabled);
                    }
                });
    }

    private void increment(String field) {
        if (disableCounters) return; // Skip increment if kill switch is on

        int shardId = ThreadLocalRandom.current().nextInt(NUM_SHARDS);
        DocumentReference shardRef = db.collection(shardsCollection).document(String.valueOf(shardId));

        shardRef.update(field, FieldValue.increment(1));
    }

    public void incrementDnsMessageCounter() {
        increment("dns_message");
    }

    public void incrementActivityOpen() {
        increment("activity_open");
    }

    public void incrementActivityResume() {
        increment("activity_resume");
    }

    public void incrementAdsRequestCount() {
        increment("applovin_ads_requests");
    }

    public void incrementAdsLoadedCount() {
        increment("applovin_ads_loaded");
    }

    public void incrementAdsReceivedCount() {
        increment("applovin_ads_received");
    }

    public void incrementAdsDisplayedCount() {
        increment("applovin_ads_displayed");
    }

    public void incrementAdsDisplayedFailedCount() {
        increment("applovin_ads_displayed_failed");
    }

    public void incrementAdsHiddenCount() {
        increment("applovin_ads_hidden");
    }

    public void incrementUnityAdsRequests() {
        increment("unity_ads_requests");
    }

    public void incrementUnityAdsDisplayed() {
        increment("unity_ads_displayed");
    }

    public void incrementUnityAdsfailed() {
        increment("unity_ads_failed");
    }

    public void localPlayerWatchClicked() {
        increment("local_player_watch_clicked");
    }

    public void mxPlayerWatchClicked() {
        increment("mx_player_watch_clicked");
    }

    public void downloadClicked() {
        increment("download_clicked");
    }

    public void incrementAdsFailedCount(String message) {
        if (disableCounters) return; // Skip increment if kill switch is on
        try {
            // The shard count and the reason document are written separately, so one can land
            // without the other; the try only catches errors thrown while the writes are started,
            // not failures reported later by their tasks.
            increment("applovin_ads_failed");

            CollectionReference adFailedReasons = db.collection(failedCollction);
            Map<String, Object> data = new HashMap<>();
            data.put("message", message);
            data.put("date", FieldValue.serverTimestamp());

            adFailedReasons.document().set(data);
        } catch (Exception ignore) {
        }
    }

    /**
     * Reads every shard and adds up the field, counting shards without it as 0; for example,
     * shards holding 4, 7 and no value give 11. Nothing is returned: the total only goes to the
     * error log under the tag "firestore_" plus the field name, and a failed read logs nothing.
     */
    public void getCount(Context context, String field) {
        db.collection(shardsCollection).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if (task.isSuccessful()) {
                    int totalCount = 0;
                    for (DocumentSnapshot document : task.getResult().getDocuments()) {
                        Long count = document.getLong(field);
                        if (count != null) {
                            totalCount += count;
                        }
                    }
                    Log.e("firestore_" + field, String.valueOf(totalCount));
                }
            }
        });
    }

}
