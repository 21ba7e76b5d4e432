/*
 * Snapshot listener on a user document that keeps the drawer header current. On each change it
 * sets the activity's name text view from user_name and, when pic_uri is present, loads that image
 * with Glide into the circle image view. Listener errors are logged as warnings, and a null or
 * missing document is logged as debug output.
 */
package com.example.animewitcher;

import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.example.animewitcher.models.user_models.UserModel;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;

class HomeActivity$17 implements EventListener<DocumentSnapshot> {
    final HomeActivity activity;

    HomeActivity$17(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onEvent(DocumentSnapshot snapshot, FirebaseFirestoreException e) {
        if (e != null) {
            Log.w("TAG", "Listen failed.", e);
        } else if (snapshot == null || !snapshot.exists()) {
            Log.d("TAG", "Current data: null");
        } else {
            // Any exception from mapping or from the view updates is caught and dropped, so
            // onEvent returns normally.
            try {
                UserModel userModel = (UserModel) snapshot.toObject(UserModel.class);
                HomeActivity.access$900(this.activity).setText(snapshot.getString("user_name"));
                if (snapshot.getString("pic_uri") != null) {
                    // DiskCacheStrategy.ALL keeps both the fetched and the resized image on disk,
                    // so later snapshots with the same pic_uri can reuse it.
                    Glide.with(this.activity).setDefaultRequestOptions(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter()).load(snapshot.getString("pic_uri")).into(HomeActivity.access$1000(this.activity));
                }
            } catch (Exception ignored) {
            }
        }
    }
}
