/*
 * Failure callback that ignores the exception and calls access$000 and then access$100 on the
 * activity, in that order.
 */
package com.example.animewitcher;

import com.google.android.gms.tasks.OnFailureListener;

class HomeActivity$2 implements OnFailureListener {
    final HomeActivity activity;

    HomeActivity$2(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(Exception e) {
        HomeActivity.access$000(this.activity);
        HomeActivity.access$100(this.activity);
    }
}
