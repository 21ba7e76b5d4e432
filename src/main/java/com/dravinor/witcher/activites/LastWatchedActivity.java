/*
 * Shows the last-watched anime list by hosting an AnimeListFragmentByIds built for the
 * LAST_WATCHED query. The user id comes from the launching intent's "userId" extra when present,
 * with the fragment's flag false, or else from the id saved in shared preferences with the flag
 * true. The toolbar's search item opens SearchAnimeActivity and its delete-all item calls
 * deleteAllItems on the hosted fragment.
 */
package com.dravinor.witcher.activites;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dravinor.witcher.R;
import com.dravinor.witcher.animelist.AnimeListQueries;
import com.dravinor.witcher.fragments.AnimeListFragmentByIds;
import com.dravinor.witcher.utils.SharedPrefHelper;
import com.google.android.material.appbar.MaterialToolbar;

public class LastWatchedActivity extends AppCompatActivity {

    private String userId;
    private AnimeListFragmentByIds animeListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_last_watched);

        initToolbar();

        if (getIntent().getStringExtra("userId") != null) {
            userId = getIntent().getStringExtra("userId");
            animeListFragment = AnimeListFragmentByIds.newInstance(AnimeListQueries.LAST_WATCHED,userId,false);
        } else {
            userId = SharedPrefHelper.getStringData(LastWatchedActivity.this,
                    SharedPrefHelper.user_doc_id);
            animeListFragment = AnimeListFragmentByIds.newInstance(AnimeListQueries.LAST_WATCHED,userId,true);
        }


        openFragment(animeListFragment,"anime_list_fragment");
    }

    /**
     * If a fragment with this tag is already attached, as after the activity is recreated, it is
     * shown and kept while the freshly built one is dropped, and animeListFragment is repointed so
     * the toolbar's delete-all reaches the attached instance.
     */
    private void openFragment(Fragment fragment, String tag) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        // لو الفراجمنت بالفعل موجود في الـ FragmentManager
        Fragment existing = fm.findFragmentByTag(tag);
        if (existing != null) {
            transaction.show(existing); // فقط عرضه
            if (existing instanceof AnimeListFragmentByIds) {
                animeListFragment = (AnimeListFragmentByIds) existing;
            }
        } else {
            transaction.replace(R.id.frame_layout, fragment, tag); // استبدل بالجديد
        }

        transaction.commit();
    }

    private void initToolbar() {
        MaterialToolbar materialToolbar = findViewById(R.id.material_toolbar);
        materialToolbar.setTitle("اخر المشاهدات");
        materialToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.search_action) {
                    startActivity(new Intent(LastWatchedActivity.this,
                            SearchAnimeActivity.class));
                }
                if (item.getItemId() == R.id.delete_all_action) {
                    animeListFragment.deleteAllItems();
                }
                // Returning false leaves the click unconsumed by this listener.
                return false;
            }
        });
        materialToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

}
