/*
 * Toolbar menu handler. The search action opens character search when access$1300 returns
 * R.id.drawer_characters, and anime search otherwise. The filter action calls access$1500. The
 * method always returns false, so it reports every click as not consumed.
 */
package com.example.animewitcher;

import android.content.Intent;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.example.animewitcher.activites.SearchAnimeActivity;
import com.example.animewitcher.activites.SearchCharactersActivity;

class HomeActivity$22 implements Toolbar.OnMenuItemClickListener {
    final HomeActivity activity;

    HomeActivity$22(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.search_action) {
            if (HomeActivity.access$1300(this.activity) == R.id.drawer_characters) {
                this.activity.startActivity(new Intent(HomeActivity.access$1400(this.activity), SearchCharactersActivity.class));
            } else {
                this.activity.startActivity(new Intent(HomeActivity.access$1400(this.activity), SearchAnimeActivity.class));
            }
        }
        // The search branch falls through to here as well, and because its id differs from
        // filter_action it returns false.
        if (item.getItemId() != R.id.filter_action) {
            return false;
        }
        HomeActivity.access$1500(this.activity);
        return false;
    }
}
