/*
 * Hosts AnimeListFragmentByIds with the user-favourites query for the user id in the intent, under
 * a toolbar whose back arrow finishes the screen.
 */
package com.dravinor.witcher.activites.user;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.dravinor.witcher.R;
import com.dravinor.witcher.animelist.AnimeListQueries;
import com.dravinor.witcher.fragments.AnimeListFragmentByIds;
import com.dravinor.witcher.utils.SharedPrefHelper;
import com.google.android.material.appbar.MaterialToolbar;

/**
 * All favourite anime of the user named by the "userId" extra, in a grid. Only the signed-in
 * user's own favourites can be deleted here.
 */
public class FavAnimeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_more_host);

        MaterialToolbar toolbar = findViewById(R.id.material_toolbar);
        toolbar.setTitle("المفضلة");
        toolbar.setNavigationOnClickListener(v -> finish());

        String userId = getIntent().getStringExtra("userId");
        // False when the extra is missing or names another user, because the id is compared with
        // the user doc id saved in shared preferences.
        boolean ownList = userId != null
                && userId.equals(SharedPrefHelper.getStringData(this, SharedPrefHelper.user_doc_id));

        // On re-creation the FragmentManager restores the fragment it already holds.
        if (savedInstanceState == null) {
            // replace, rather than add, keeps exactly one list fragment in the container.
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container,
                            AnimeListFragmentByIds.newInstance(AnimeListQueries.USER_FAV, userId, ownList))
                    .commit();
        }
    }
}
