/*
 * Shows a tabbed pager of seasonal anime lists: three list fragments for the past, current and
 * next season, plus one fragment for all seasons. Each season fragment receives its season value
 * and title from shared preferences before being added to the pager adapter. The pager opens on
 * the current-season tab, and the toolbar offers back navigation and a search action that opens
 * the search screen.
 */
package com.dravinor.witcher.activites;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dravinor.witcher.R;
import com.dravinor.witcher.animelist.AnimeListQueries;
import com.dravinor.witcher.fragments.AllSeasonsFragment;
import com.dravinor.witcher.fragments.MainAnimeListFragment;
import com.dravinor.witcher.adapters.UserAnimePagerAdapter;
import com.dravinor.witcher.utils.SharedPrefHelper;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.tabs.TabLayout;

public class SeasonsActivity extends AppCompatActivity {

    private ViewPager viewPager;
    private TabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seasons);

        initToolbar();

        tabLayout = findViewById(R.id.user_anime_tab_layout);
        viewPager = findViewById(R.id.user_anime_view_pager);


        // Linking the tabs before the adapter is set works because the TabLayout fills its tabs
        // from the adapter once the pager receives one.
        tabLayout.setupWithViewPager(viewPager);

        // With this behaviour only the visible tab's fragment is moved to the resumed state; the
        // others stay started.
        UserAnimePagerAdapter adapter = new UserAnimePagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);


        MainAnimeListFragment fragment1 = new MainAnimeListFragment();
        // The season value and the displayed title come from separate preference keys, so both
        // must be stored for the tab to show correctly.
        fragment1.setSeason(SharedPrefHelper.getStringData(this, AnimeListQueries.SEASON_PAST));
        fragment1.setShowSeasonTitle(true,SharedPrefHelper.getStringData(this,"season_past"));
        adapter.addFragment(fragment1,"الموسم السابق");

        MainAnimeListFragment fragment2 = new MainAnimeListFragment();
        fragment2.setSeason(SharedPrefHelper.getStringData(this, AnimeListQueries.SEASON_CURRENT));
        fragment2.setShowSeasonTitle(true,SharedPrefHelper.getStringData(this,"season_current"));
        adapter.addFragment(fragment2,"الموسم الحالي");

        MainAnimeListFragment fragment3 = new MainAnimeListFragment();
        fragment3.setSeason(SharedPrefHelper.getStringData(this, AnimeListQueries.SEASON_NEXT));
        fragment3.setShowSeasonTitle(true,SharedPrefHelper.getStringData(this,"season_next"));
        adapter.addFragment(fragment3,"الموسم القادم");

        // Added last, so it becomes the fourth tab at index 3.
        AllSeasonsFragment allSeasonsFragment = AllSeasonsFragment.newInstance();
        adapter.addFragment(allSeasonsFragment,"جميع المواسم");

        viewPager.setAdapter(adapter);
        // Index 1 is the second tab added, the current season, not the first.
        viewPager.setCurrentItem(1);
    }

    private void initToolbar() {

        MaterialToolbar toolbar = findViewById(R.id.material_toolbar);

        toolbar.setTitle("المواسم");
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Only the search action is handled; returning false leaves any other item
                // unconsumed.
                if (item.getItemId() == R.id.search_action){
                    startActivity(new Intent(SeasonsActivity.this,SearchAnimeActivity.class));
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

}
