/*
 * Shows one user's anime lists as five swipeable tabs, each tab an AnimeListFragmentByIds bound to
 * one list query for the same user id. The user comes from the "userId" intent extra when present;
 * otherwise the id stored in preferences is used, and only then are the fragments told they may
 * delete items. Each tab title ends with a count read from this device's preferences. The toolbar
 * opens the search screen or closes the activity.
 */
package com.example.animewitcher.user.user_animes;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.example.animewitcher.R;
import com.example.animewitcher.activites.SearchAnimeActivity;
import com.example.animewitcher.animelist.AnimeListQueries;
import com.example.animewitcher.fragments.AnimeListFragmentByIds;
import com.example.animewitcher.utils.SharedPrefHelper;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.tabs.TabLayout;

public class UserAnimeActivity extends AppCompatActivity {

    /**
     * Owner of the lists shown; the same value is passed to every tab fragment.
     */
    private String userId ;
    /**
     * True only when no "userId" extra was given, i.e. when the stored preference id is in use.
     */
    private  boolean deleteItems ;

    private TabLayout tabLayout ;
    private ViewPager viewPager ;

    private void initToolbar() {
        MaterialToolbar toolbar = findViewById(R.id.material_toolbar);

        toolbar.setTitle("قائمتي");

           // Returns false for every item, including the search action, so the click is never
           // reported as consumed.
           toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.search_action){
                   Intent intent = new Intent(UserAnimeActivity.this , SearchAnimeActivity.class) ;
                   startActivity(intent) ;
                }
                return false ;
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish() ;
            }
        });
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_anime);

        initToolbar();

        // A missing extra (null) selects the stored-id branch; an empty string still counts as
        // present.
        if(getIntent().getStringExtra("userId") != null ){
            userId = getIntent().getStringExtra("userId");
            deleteItems = false ;
         }else {
             // getStringData returns null when nothing is stored, and that null is passed on to
             // the fragments as is.
             userId = SharedPrefHelper.getStringData(this, SharedPrefHelper.user_doc_id);
             deleteItems = true ;
        }

        tabLayout = findViewById(R.id.user_anime_tab_layout);
        viewPager = findViewById(R.id.user_anime_view_pager);
        // Linking before the adapter exists is fine: the tabs are built from the adapter's page
        // titles once setAdapter runs at the end of onCreate.
        tabLayout.setupWithViewPager(viewPager);

        // With this behaviour only the visible fragment reaches RESUMED; the other pages stop at
        // STARTED.
        UserAnimePagerAdapter adapter = new UserAnimePagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

        // Tab order follows the order of these addFragment calls. Each count comes from
        // getIntData, which yields 0 when the key is missing, so a title reads "(0)" until a count
        // is saved.
        adapter.addFragment(AnimeListFragmentByIds.newInstance(AnimeListQueries.USER_ANIME_PIN, userId , deleteItems), "ارغب بمشاهدتها ("+ SharedPrefHelper.getIntData(this, "user_anime_pin") +")");
        adapter.addFragment(AnimeListFragmentByIds.newInstance(AnimeListQueries.USER_ANIME_WATCHING, userId , deleteItems), "اشاهدها حاليا ("+SharedPrefHelper.getIntData(this, "user_anime_watching") +")") ;
        adapter.addFragment(AnimeListFragmentByIds.newInstance(AnimeListQueries.USER_ANIME_COMPLETED, userId , deleteItems), "تم مشاهدتها ("+SharedPrefHelper.getIntData(this, "user_anime_completed") +")") ;
        adapter.addFragment(AnimeListFragmentByIds.newInstance(AnimeListQueries.USER_ANIME_ON_HOLD, userId , deleteItems), "اكملها لاحقا ("+SharedPrefHelper.getIntData(this, "user_anime_onHold") +")") ;
        adapter.addFragment(AnimeListFragmentByIds.newInstance(AnimeListQueries.USER_ANIME_NO_WATCHING, userId , deleteItems), "لا ارغب بمشاهدتها ("+SharedPrefHelper.getIntData(this, "user_anime_noWatching") +")") ;

        viewPager.setAdapter(adapter);
    }
}
