/*
 * Hosts a four-tab pager: the past, current and next season lists plus an all-seasons page, each
 * season list given the season string stored in SharedPreferences. The tab bar belongs to the
 * activity, so the fragment links it to its pager in onCreateView and onResume and unlinks it in
 * onDestroyView. A search menu item, active while the view is resumed, opens SearchActivity.
 */
package com.dravinor.witcher.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager.widget.ViewPager;

import com.dravinor.witcher.R;
import com.dravinor.witcher.activites.search.SearchActivity;
import com.dravinor.witcher.adapters.UserAnimePagerAdapter;
import com.dravinor.witcher.utils.SharedPrefHelper;
import com.google.android.material.tabs.TabLayout;

public class SeasonsFragament extends Fragment {
    private TabLayout tabLayout;
    private ViewPager viewPager;

    public SeasonsFragament() {
        // Required empty public constructor
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.fragment_seasons_fragament, viewGroup, false);
        // Looked up in the activity layout, not in this fragment's view, so the same bar is shared
        // with other screens.
        this.tabLayout = requireActivity().findViewById(R.id.tab_layout);
        this.viewPager = (ViewPager) view.findViewById(R.id.user_anime_view_pager);
        this.tabLayout.setVisibility(View.VISIBLE);
        this.tabLayout.setupWithViewPager(this.viewPager);
        // With this behavior only the visible page is moved to the resumed state; the others stop
        // at started.
        UserAnimePagerAdapter userAnimePagerAdapter = new UserAnimePagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        // Tab order follows the addFragment order: past, current, next, then all seasons.
        MainAnimeListFragment mainAnimeListFragment = new MainAnimeListFragment(true);
        mainAnimeListFragment.setIndexName("series");
        mainAnimeListFragment.setSeason(SharedPrefHelper.getStringData(requireContext(), "season_past"));
        mainAnimeListFragment.setShowSeasonTitle(true, SharedPrefHelper.getStringData(requireContext(), "season_past"));
        userAnimePagerAdapter.addFragment(mainAnimeListFragment, "الموسم السابق");
        MainAnimeListFragment mainAnimeListFragment2 = new MainAnimeListFragment(true);
        mainAnimeListFragment2.setIndexName("series");
        mainAnimeListFragment2.setSeason(SharedPrefHelper.getStringData(requireContext(), "season_current"));
        mainAnimeListFragment2.setShowSeasonTitle(true, SharedPrefHelper.getStringData(requireContext(), "season_current"));
        userAnimePagerAdapter.addFragment(mainAnimeListFragment2, "الموسم الحالي");
        MainAnimeListFragment mainAnimeListFragment3 = new MainAnimeListFragment(true);
        mainAnimeListFragment3.setIndexName("series");
        mainAnimeListFragment3.setSeason(SharedPrefHelper.getStringData(requireContext(), "season_next"));
        mainAnimeListFragment3.setShowSeasonTitle(true, SharedPrefHelper.getStringData(requireContext(), "season_next"));
        userAnimePagerAdapter.addFragment(mainAnimeListFragment3, "الموسم القادم");
        AllSeasonsFragment allSeasonsFragment = AllSeasonsFragment.newInstance();
        userAnimePagerAdapter.addFragment(allSeasonsFragment, "جميع المواسم");
        this.viewPager.setAdapter(userAnimePagerAdapter);
        // Index 1 is the second page added, the current season.
        this.viewPager.setCurrentItem(1);
        return view;
    }

    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Bound to the view lifecycle at RESUMED, so the menu is removed when the view pauses or
        // is destroyed; menu.clear drops other items before the search menu is inflated.
        requireActivity().addMenuProvider(new MenuProvider() {
            public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
                menu.clear();
                menuInflater.inflate(R.menu.search_menu, menu);
            }

            public boolean onMenuItemSelected(MenuItem menuItem) {
                if (menuItem.getItemId() != R.id.search_action) {
                    return false;
                }
                SeasonsFragament.this.startActivity(new Intent(SeasonsFragament.this.getContext(), SearchActivity.class));
                return true;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }

    public void onDestroyView() {
        TabLayout mainTabLayout = (TabLayout) requireActivity().findViewById(R.id.tab_layout);
        if (mainTabLayout != null) {
            // Detaches the shared bar from this pager so it no longer refers to a view being
            // destroyed.
            mainTabLayout.setupWithViewPager(null);
            // Keep the shared tab bar visible only while this fragment is still shown
            if (!(requireActivity().getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof SeasonsFragament)) {
                // The bar stays visible when the fragment in the container is still a
                // SeasonsFragament.
                mainTabLayout.setVisibility(View.GONE);
            }
        }
        super.onDestroyView();
    }

    public void onResume() {
        super.onResume();
        // The bar is fetched and linked again because onDestroyView or another screen may have
        // unlinked or hidden it.
        this.tabLayout = requireActivity().findViewById(R.id.tab_layout);
        this.tabLayout.setVisibility(View.VISIBLE);
        if (this.viewPager != null && this.viewPager.getAdapter() != null) {
            this.tabLayout.setupWithViewPager(this.viewPager);
        }
    }
}
