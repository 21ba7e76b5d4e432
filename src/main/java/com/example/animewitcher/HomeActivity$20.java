/*
 * Failure callback with an empty body, so a failed task ends without logging or retry.
 */
package com.example.animewitcher;

import com.google.android.gms.tasks.OnFailureListener;

class HomeActivity$20 implements OnFailureListener {
    final HomeActivity activity;

    HomeActivity$20(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(Exception e) {
    }
}
