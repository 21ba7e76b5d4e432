/*
 * Opens an anime list filtered by one tag taken from the launching Intent. onCreate checks the
 * Intent extras and picks a query: the studio, genre or season filter, or a fixed list of related
 * anime. For the filters, it writes the tag into a static AnimeFilters field, then sets the
 * matching AnimeListQueries type on a new AnimeListFragment and places that fragment in the frame
 * layout. The toolbar shows the tag name and closes the screen when its back arrow is tapped.
 */
package com.example.animewitcher.tags_search;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.example.animewitcher.R;
import com.example.animewitcher.animelist.AnimeListFragment;
import com.example.animewitcher.animelist.AnimeListQueries;
import com.example.animewitcher.filters.AnimeFilters;
import com.example.animewitcher.utils.FragmentHelper;
import com.google.android.material.appbar.MaterialToolbar;

public class TagSearchActivity extends AppCompatActivity {
    /**
     * Set by each branch in onCreate before initToolbar runs, because the toolbar title is built
     * from it.
     */
    private String tagName;
    private AnimeListFragment animeListFragment;

    private void initToolbar() {
        MaterialToolbar materialToolbar = findViewById(R.id.material_toolbar);
        // The title is a fixed label followed by the tag name.
        materialToolbar.setTitle("التصنيف : " + tagName);
        materialToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_search);
        // The checks are separate ifs, not else-ifs, so every branch whose condition holds runs,
        // in this order. If none holds, no fragment is added and the frame stays empty.
        if (getIntent().getStringExtra("fav_anime") != null) {
            tagName = getIntent().getStringExtra("tag_name");
            // When "fav_anime" is present, the "tag_name" extra is treated as a studio and gets
            // the same studio query as the "studio" tag type.
            AnimeFilters.studio = tagName;
            initToolbar();
            animeListFragment = new AnimeListFragment();
            animeListFragment.setQueryType(this, AnimeListQueries.ALL_Studio);
            FragmentHelper.initFragment(this, animeListFragment, R.id.frame_layout, "tag");
        }

        if (getIntent().getStringExtra("tag_name") != null && "related_anime".equals(getIntent().getStringExtra("tag_type"))) {
            tagName = getIntent().getStringExtra("tag_name");

            initToolbar();
            // Related anime use the fragment's two-argument constructor with the string list from
            // the "related_anime" extra, instead of a static filter plus setQueryType.
            animeListFragment = new AnimeListFragment("related_anime", getIntent().getStringArrayListExtra("related_anime"));


            FragmentHelper.initFragment(this, animeListFragment, R.id.frame_layout, "tag");
        }

        if (getIntent().getStringExtra("tag_name") != null && "studio".equals(getIntent().getStringExtra("tag_type"))) {
            tagName = getIntent().getStringExtra("tag_name");
            AnimeFilters.studio = tagName;
            initToolbar();
            animeListFragment = new AnimeListFragment();
            animeListFragment.setQueryType(this, AnimeListQueries.ALL_Studio);
            FragmentHelper.initFragment(this, animeListFragment, R.id.frame_layout, "tag");
        }

        // The comparison is case-sensitive, so the tag type must be exactly "Genre" with a capital
        // G.
        if (getIntent().getStringExtra("tag_name") != null && "Genre".equals(getIntent().getStringExtra("tag_type"))) {
            tagName = getIntent().getStringExtra("tag_name");
            AnimeFilters.genre = tagName;
            initToolbar();
            animeListFragment = new AnimeListFragment();
            animeListFragment.setQueryType(this, AnimeListQueries.ALL_Genre);
            FragmentHelper.initFragment(this, animeListFragment, R.id.frame_layout, "tag");
        }

        if (getIntent().getStringExtra("tag_name") != null && "season".equals(getIntent().getStringExtra("tag_type"))) {
            tagName = getIntent().getStringExtra("tag_name");
            AnimeFilters.season = tagName;
            initToolbar();
            animeListFragment = new AnimeListFragment();
            animeListFragment.setQueryType(this, AnimeListQueries.ALL_SEASON);
            FragmentHelper.initFragment(this, animeListFragment, R.id.frame_layout, "tag");
        }
    }
}
