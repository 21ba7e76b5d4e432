/*
 * Shows ranking lists in tabs, one AnimeListFragment per query type, inside a ViewPager linked to
 * a TabLayout. onCreate sets the layout and wires the toolbar. It then builds a
 * UserAnimePagerAdapter, adds six fragments, each set to its query before being added, and finally
 * hands the adapter to the ViewPager. Tab order and titles follow the order of the addFragment
 * calls.
 */
package com.example.animewitcher.animelist.ranking;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.example.animewitcher.R;
import com.example.animewitcher.activites.SearchAnimeActivity;
import com.example.animewitcher.animelist.AnimeListFragment;
import com.example.animewitcher.animelist.AnimeListQueries;
import com.example.animewitcher.user.user_animes.UserAnimePagerAdapter;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.tabs.TabLayout;

public class AnimeRankingActivity extends AppCompatActivity {


    private TabLayout tabLayout;
    private ViewPager viewPager;


    /**
     * Sets the toolbar title. The search menu action opens the search screen, and the navigation
     * button closes this activity.
     */
    private void initToolbar(){
        MaterialToolbar toolbar=findViewById(R.id.material_toolbar);
        toolbar.setTitle("الاحصائيات العالمية");

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if(item.getItemId()==R.id.search_action){
                    startActivity(new Intent(AnimeRankingActivity.this, SearchAnimeActivity.class));
                }

                // Returns false for every item, search included, so the click is reported as not
                // consumed.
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anime_ranking);
      // Must run after setContentView, because the toolbar is looked up in the inflated layout.
      initToolbar();
        tabLayout = findViewById(R.id.user_anime_tab_layout);
        viewPager = findViewById(R.id.user_anime_view_pager);

        // Linked before the adapter exists; the TabLayout builds its tabs from the page titles
        // once setAdapter is called below.
        tabLayout.setupWithViewPager(viewPager);


        UserAnimePagerAdapter adapter = new UserAnimePagerAdapter(getSupportFragmentManager(), 1);
        // Each fragment receives this activity and its ranking query before being added. A new tab
        // needs the same steps: create, setQueryType, then addFragment.
        AnimeListFragment all_ranking_mal = new AnimeListFragment();
        all_ranking_mal.setQueryType(this, AnimeListQueries.ALL_RANKING_MAL);
        adapter.addFragment(all_ranking_mal, "أفضل الأنميات");


        AnimeListFragment continuing_ranking_mal = new AnimeListFragment();
        continuing_ranking_mal.setQueryType(this, AnimeListQueries.CONTINUING_RANKING_MAL);
        adapter.addFragment(continuing_ranking_mal, "أفضل الأنميات المستمرة");


        AnimeListFragment movies_ranking_mal = new AnimeListFragment();
        movies_ranking_mal.setQueryType(this, AnimeListQueries.MOVIES_RANKING_MAL);
        adapter.addFragment(movies_ranking_mal, "أفضل الأفلام");

        AnimeListFragment series_ranking_mal = new AnimeListFragment();
        series_ranking_mal.setQueryType(this, AnimeListQueries.SERIES_RANKING_MAL);
        adapter.addFragment(series_ranking_mal, "أفضل المسلسلات");


        AnimeListFragment ova_ranking_mal = new AnimeListFragment();
        ova_ranking_mal.setQueryType(this, AnimeListQueries.OVA_RANKING_MAL);
        adapter.addFragment(ova_ranking_mal, "أفضل الاوفا");

        AnimeListFragment ona_ranking_mal = new AnimeListFragment();
        ona_ranking_mal.setQueryType(this, AnimeListQueries.ONA_RANKING_MAL);
        adapter.addFragment(ona_ranking_mal, "أفضل الاونا");

        // Set last so the pager and its tabs get all six fragments at once.
        viewPager.setAdapter(adapter);
    }
}
