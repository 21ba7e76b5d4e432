/*
 * Saves playback progress for the signed-in user when a broadcast arrives, merging it into that
 * user's continue_watching document keyed by anime id, with a server timestamp.
 */
package com.dravinor.witcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dravinor.witcher.utils.SharedPrefHelper;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import java.util.HashMap;
import java.util.Map;

public class VideoProgressReceiver extends BroadcastReceiver {



    @Override
    public void onReceive(Context context, Intent intent) {

        String uid = SharedPrefHelper.getUserId(context);
        // A broadcast is dropped before any Firestore write when no user id is stored or when no
        // episode id is sent.
        if(uid == null) return;



        String animeId = intent.getStringExtra("anime_id");
            String episodeId = intent.getStringExtra("episode_id");
            long position = intent.getLongExtra("position", 0);
            long duration = intent.getLongExtra("duration", 0);

            if(episodeId == null) return;
            Map<String,Object> map= new HashMap<>();
            map.put("anime_id",animeId);
            map.put("episode_id",episodeId);
            // Percent watched: both longs are cast to int and then divided as floats, e.g. 30000
            // of 120000 gives 25.0, stored as 25.
            float progress = (float) ((int) position) / ((int) duration) * 100;
            map.put("progress",(int)progress);
            map.put("date_updated", FieldValue.serverTimestamp());

        // The merge keeps other fields already in the document and overwrites only these four.
        FirebaseFirestore.getInstance().collection("users/" + SharedPrefHelper.getUserId(context) + "/continue_watching")
                .document(animeId).set(map, SetOptions.merge());



    }
}
