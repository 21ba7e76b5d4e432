/*
 * Click handler bound to a HomeActivity that routes by the stored logged_in flag: without it the
 * sign-in screen opens, and with it the profile screen opens with a same_user view type.
 */
package com.example.animewitcher;

import android.content.Intent;
import android.view.View;

import com.example.animewitcher.activites.user.SocialSignInActivity2;
import com.example.animewitcher.activites.user.UserProfileActivity;
import com.example.animewitcher.utils.SharedPrefHelper;

class HomeActivity$1 implements View.OnClickListener {
    final HomeActivity activity;

    HomeActivity$1(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // A missing or false flag counts as logged out, and the early return keeps the profile
        // intent from starting as well.
        if (!SharedPrefHelper.getBooleanData(this.activity, SharedPrefHelper.logged_in)) {
            HomeActivity homeActivity = this.activity;
            homeActivity.startActivity(new Intent(homeActivity, SocialSignInActivity2.class));
            return;
        }
        Intent intent = new Intent(this.activity, UserProfileActivity.class);
        intent.putExtra("view_type", "same_user");
        this.activity.startActivity(intent);
    }
}
