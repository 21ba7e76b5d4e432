/*
 * Shows a user's anime list as five tabs, one list fragment per watch status, each tab title
 * carrying a count. The user id comes from the launching intent or, failing that, from shared
 * preferences, and it also decides whether the fragments allow deleting. Titles start from counts
 * cached in preferences. A Firestore snapshot listener on users/<id> then writes fresh statistics
 * back and rewrites the titles, until onDestroy detaches it.
 */
package com.dravinor.witcher.user.user_animes;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dravinor.witcher.R;
import com.dravinor.witcher.activites.SearchAnimeActivity;
import com.dravinor.witcher.adapters.UserAnimePagerAdapter;
import com.dravinor.witcher.animelist.AnimeListQueries;
import com.dravinor.witcher.fragments.AnimeListFragmentByIds;
import com.dravinor.witcher.models.user_models.UserModel;
import com.dravinor.witcher.utils.SharedPrefHelper;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;

public class UserAnimeActivity extends AppCompatActivity implements AnimeListFragmentByIds.OnUserAnimeRefreshListener {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private String userId;
    /**
     * Passed to every list fragment; true only when the list shown belongs to the signed-in user.
     */
    private boolean deleteItems;
    /**
     * Kept so the Firestore listener can be removed in onDestroy; stays null when no user id was
     * available.
     */
    private ListenerRegistration userListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_anime);
        initToolbar();
        // Another user's list is shown read-only; the own list allows deleting
        if (getIntent().getStringExtra("userId") != null) {
            userId = getIntent().getStringExtra("userId");
            deleteItems = false;
        } else {
            // Falls back to the stored document id. If that is null or empty, loadData attaches no
            // listener and the tabs keep their cached counts.
            userId = SharedPrefHelper.getStringData(this, SharedPrefHelper.user_doc_id);
            deleteItems = true;
        }

        tabLayout = findViewById(R.id.user_anime_tab_layout);
        viewPager = findViewById(R.id.user_anime_view_pager);
        // Linked before the adapter is set; the tab layout then builds its tabs from the adapter's
        // page titles once setAdapter runs.
        tabLayout.setupWithViewPager(viewPager);
        // Only the page on screen is moved to the resumed state; the others stay started.
        UserAnimePagerAdapter adapter = new UserAnimePagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        // Pages are added in a fixed order (pin, watching, completed, onHold, noWatching), which
        // updateTitles relies on by tab index.
        AnimeListFragmentByIds fragment1 = AnimeListFragmentByIds.newInstance(AnimeListQueries.USER_ANIME_PIN, userId, deleteItems);
        adapter.addFragment(fragment1, "ارغب بمشاهدتها ("+SharedPrefHelper.getIntData(this,"user_anime_pin")+")");
        AnimeListFragmentByIds fragment2 = AnimeListFragmentByIds.newInstance(AnimeListQueries.USER_ANIME_WATCHING, userId, deleteItems);
        adapter.addFragment(fragment2, "اشاهدها حاليا ("+SharedPrefHelper.getIntData(this,"user_anime_watching")+")");
        AnimeListFragmentByIds fragment3 = AnimeListFragmentByIds.newInstance(AnimeListQueries.USER_ANIME_COMPLETED, userId, deleteItems);
        adapter.addFragment(fragment3, "تم مشاهدتها ("+SharedPrefHelper.getIntData(this,"user_anime_completed")+")");
        AnimeListFragmentByIds fragment4 = AnimeListFragmentByIds.newInstance(AnimeListQueries.USER_ANIME_ON_HOLD, userId, deleteItems);
        adapter.addFragment(fragment4, "اكملها لاحقا ("+SharedPrefHelper.getIntData(this,"user_anime_onHold")+")");
        AnimeListFragmentByIds fragment5 = AnimeListFragmentByIds.newInstance(AnimeListQueries.USER_ANIME_NO_WATCHING, userId, deleteItems);
        adapter.addFragment(fragment5, "لا ارغب بمشاهدتها ("+SharedPrefHelper.getIntData(this,"user_anime_noWatching")+")");
        viewPager.setAdapter(adapter);


        // Runs after setAdapter so the five tabs exist when a snapshot triggers updateTitles,
        // which calls getTabAt on each.
        loadData();
    }

    private void initToolbar() {
        MaterialToolbar toolbar = findViewById(R.id.material_toolbar);
        toolbar.setTitle("قائمتي");

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.search_action) {
                    // Titles are refreshed from the cached counts before leaving; returning false
                    // leaves the click unconsumed.
                    updateTitles();
                    startActivity(new Intent(UserAnimeActivity.this, SearchAnimeActivity.class));
                }
                return false;
            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }


    @Override
    public void onUserAnimeRefreshed() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops snapshot callbacks after destruction, which would otherwise keep writing
        // preferences and touching the tab layout.
        if (userListener != null)
            userListener.remove();
    }

    private void loadData() {

        if (userId != null && !userId.isEmpty()) {
            // The listener fires with the current document and again on each change, so the titles
            // follow the stored statistics.
            userListener = FirebaseFirestore.getInstance()
                    .document("users/" + userId)
                    .addSnapshotListener((snapshot, error) -> {
                        // Errors and missing documents are dropped silently, and the previously
                        // cached counts remain in place.
                        if (error != null) {
                            return;
                        }
                        if (snapshot != null) {
                            if (!snapshot.exists()) {
                                return;
                            }
                            UserModel userModel = snapshot.toObject(UserModel.class);
                            if (userModel != null) {
                                saveUserAnimeStatistics(userModel);
                            }
                        }
                    });
        }

    }


    /**
     * Copies the six statistic counters into shared preferences under the keys the tab titles
     * read, then rewrites the titles; user_anime_total is stored but not shown here. For example,
     * a watching count of 4 becomes the number in parentheses on tab 1.
     */
    private void saveUserAnimeStatistics(UserModel userModel) {
        SharedPrefHelper.saveIntData(this, "user_anime_completed", userModel.getStatistics_user_anime().getCompleted());
        SharedPrefHelper.saveIntData(this, "user_anime_watching", userModel.getStatistics_user_anime().getWatching());
        SharedPrefHelper.saveIntData(this, "user_anime_pin", userModel.getStatistics_user_anime().getPin());
        SharedPrefHelper.saveIntData(this, "user_anime_onHold", userModel.getStatistics_user_anime().getOnHold());
        SharedPrefHelper.saveIntData(this, "user_anime_noWatching", userModel.getStatistics_user_anime().getNoWatching());
        SharedPrefHelper.saveIntData(this, "user_anime_total", userModel.getStatistics_user_anime().getZtotal());

        updateTitles();
    }

    private void updateTitles() {
        // Indexes 0 to 4 follow the addFragment order in onCreate, so each count lands on its own
        // status tab.
        tabLayout.getTabAt(0).setText("ارغب بمشاهدتها (" + SharedPrefHelper.getIntData(this, "user_anime_pin") + ")");
        tabLayout.getTabAt(1).setText("اشاهدها حاليا (" + SharedPrefHelper.getIntData(this, "user_anime_watching") + ")");
        tabLayout.getTabAt(2).setText("تم مشاهدتها (" + SharedPrefHelper.getIntData(this, "user_anime_completed") + ")");
        tabLayout.getTabAt(3).setText("اكملها لاحقا (" + SharedPrefHelper.getIntData(this, "user_anime_onHold") + ")");
        tabLayout.getTabAt(4).setText("لا ارغب بمشاهدتها ("+SharedPrefHelper.getIntData(this,"user_anime_noWatching")+")");
    }

    @Override
    public void onUserAnimeDeleted() {


    }
}
