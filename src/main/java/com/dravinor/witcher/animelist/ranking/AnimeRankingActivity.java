/*
 * Shows six anime ranking lists as swipeable tabs. Each tab is an AnimeListFragment given its own
 * AnimeListQueries ranking type and added with its title to one UserAnimePagerAdapter. The
 * TabLayout mirrors the pager, so tab order and labels follow the order of the addFragment calls.
 */
package com.dravinor.witcher.animelist.ranking;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dravinor.witcher.R;
import com.dravinor.witcher.adapters.UserAnimePagerAdapter;
import com.dravinor.witcher.animelist.AnimeListFragment;
import com.dravinor.witcher.animelist.AnimeListQueries;
import com.google.android.material.tabs.TabLayout;

public class AnimeRankingActivity extends AppCompatActivity {

    private TabLayout tabLayout;
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anime_ranking);

        tabLayout = findViewById(R.id.user_anime_tab_layout);
        viewPager = findViewById(R.id.user_anime_view_pager);

        // Linked before the adapter exists; the tabs are built from the adapter's page titles once
        // setAdapter runs at the end of onCreate.
        tabLayout.setupWithViewPager(viewPager);

        // Setup viewpager adapter.
        UserAnimePagerAdapter adapter = new UserAnimePagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

        // Each fragment gets its query type before the pager attaches it, so it already knows
        // which ranking to load when it is created.
        AnimeListFragment fragment = new AnimeListFragment();
        fragment.setQueryType(AnimeRankingActivity.this, AnimeListQueries.ALL_RANKING_MAL);
        adapter.addFragment(fragment, "أفضل الأنميات");

        AnimeListFragment fragment2 = new AnimeListFragment();
        fragment2.setQueryType(AnimeRankingActivity.this, AnimeListQueries.CONTINUING_RANKING_MAL);
        adapter.addFragment(fragment2, "أفضل الأنميات المستمرة");

        AnimeListFragment fragment3 = new AnimeListFragment();
        fragment3.setQueryType(AnimeRankingActivity.this, AnimeListQueries.MOVIES_RANKING_MAL);
        adapter.addFragment(fragment3, "أفضل الأفلام");

        AnimeListFragment fragment4 = new AnimeListFragment();
        fragment4.setQueryType(AnimeRankingActivity.this, AnimeListQueries.SERIES_RANKING_MAL);
        adapter.addFragment(fragment4, "أفضل المسلسلات");

        AnimeListFragment fragment5 = new AnimeListFragment();
        fragment5.setQueryType(AnimeRankingActivity.this, AnimeListQueries.OVA_RANKING_MAL);
        adapter.addFragment(fragment5, "أفضل الاوفا");

        AnimeListFragment fragment6 = new AnimeListFragment();
        fragment6.setQueryType(AnimeRankingActivity.this, AnimeListQueries.ONA_RANKING_MAL);
        adapter.addFragment(fragment6, "أفضل الاونا");

        // From here the pager creates the pages, and the tabs appear in the same order the
        // fragments were added above.
        viewPager.setAdapter(adapter);


    }
}
