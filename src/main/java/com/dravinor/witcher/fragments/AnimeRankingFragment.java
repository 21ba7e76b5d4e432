/*
 * Builds the tab screen in onCreateView each time the view is made: it inflates the ranking
 * layout, links the tabs to the pager, fills a fresh adapter with six list pages and attaches it.
 * Each page is an AnimeListFragment that is given its query before it is added, and tab order
 * follows the order of the addPage calls.
 */
package com.dravinor.witcher.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dravinor.witcher.R;
import com.dravinor.witcher.adapters.UserAnimePagerAdapter;
import com.dravinor.witcher.animelist.AnimeListFragment;
import com.dravinor.witcher.animelist.AnimeListQueries;
import com.google.android.material.tabs.TabLayout;

/**
 * The MyAnimeList rankings in tabs (all, continuing, movies, series, OVA, ONA), the same pages as
 * AnimeRankingActivity, for the home screen's drawer.
 */
public class AnimeRankingFragment extends Fragment {

    public AnimeRankingFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_anime_ranking, container, false);
        TabLayout tabLayout = view.findViewById(R.id.user_anime_tab_layout);
        ViewPager viewPager = view.findViewById(R.id.user_anime_view_pager);
        // Linking before the adapter is set still works, because TabLayout listens for the pager's
        // adapter change and builds its tabs from getPageTitle at that point.
        tabLayout.setupWithViewPager(viewPager);

        // The child fragment manager ties the pages to this fragment's lifecycle; with
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the page on screen is resumed, and the others
        // stay started.
        UserAnimePagerAdapter adapter = new UserAnimePagerAdapter(getChildFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        addPage(adapter, AnimeListQueries.ALL_RANKING_MAL, "أفضل الأنميات");
        addPage(adapter, AnimeListQueries.CONTINUING_RANKING_MAL, "أفضل الأنميات المستمرة");
        addPage(adapter, AnimeListQueries.MOVIES_RANKING_MAL, "أفضل الأفلام");
        addPage(adapter, AnimeListQueries.SERIES_RANKING_MAL, "أفضل المسلسلات");
        addPage(adapter, AnimeListQueries.OVA_RANKING_MAL, "أفضل الاوفا");
        addPage(adapter, AnimeListQueries.ONA_RANKING_MAL, "أفضل الاونا");
        viewPager.setAdapter(adapter);
        return view;
    }

    private void addPage(UserAnimePagerAdapter adapter, String queryType, String title) {
        AnimeListFragment fragment = new AnimeListFragment();
        // requireContext is usable here because addPage runs only from onCreateView, while the
        // fragment is attached.
        fragment.setQueryType(requireContext(), queryType);
        adapter.addFragment(fragment, title);
    }
}
