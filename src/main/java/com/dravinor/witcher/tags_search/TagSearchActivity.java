/*
 * Opens a list screen filtered by a tag taken from the launching intent. The "tag_type" extra
 * chooses one of four setups, and "tag_name" supplies the filter value. "related_anime" builds an
 * AnimeListFragment from a string list extra. "studio", "Genre" and "season" build a
 * MainAnimeListFragment(true) and give it a studio, a one-element genre list, or a season plus
 * index name. The chosen fragment goes into frame_layout under the tag "tag". The toolbar title is
 * built from tagName afterwards.
 */
package com.dravinor.witcher.tags_search;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.dravinor.witcher.R;
import com.dravinor.witcher.animelist.AnimeListFragment;
import com.dravinor.witcher.fragments.MainAnimeListFragment;
import com.dravinor.witcher.utils.FragmentHelper;

import java.util.ArrayList;
import java.util.List;

public class TagSearchActivity extends AppCompatActivity {
    private MainAnimeListFragment animeListFragment;
    private String tagName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_search);
        // The branches are separate ifs rather than else-if, but the comparisons are exact and
        // case-sensitive ("Genre" is capitalised, the rest are not), so at most one matches. An
        // unmatched type adds no fragment.
        if(getIntent().getStringExtra("tag_name") != null && getIntent().getStringExtra("tag_type").equals("related_anime")) {
            tagName =  getIntent().getStringExtra("tag_name");

            // This local variable shadows the field, so the field stays null on this path.
            AnimeListFragment animeListFragment = new AnimeListFragment("related_anime", getIntent().getStringArrayListExtra("related_anime"));
            FragmentHelper.initFragment(this,animeListFragment, R.id.frame_layout, "tag");
        }

        if(getIntent().getStringExtra("tag_name") != null && getIntent().getStringExtra("tag_type").equals("studio")) {
            tagName =  getIntent().getStringExtra("tag_name");
            animeListFragment = new MainAnimeListFragment(true);
            animeListFragment.setStudio(tagName);
            FragmentHelper.initFragment(this,animeListFragment, R.id.frame_layout, "tag");
        }

        if(getIntent().getStringExtra("tag_name") != null && getIntent().getStringExtra("tag_type").equals("Genre")) {
            tagName =  getIntent().getStringExtra("tag_name");
            animeListFragment = new MainAnimeListFragment(true);
            // The genre filter takes a list, so the single tag is wrapped in a one-element list.
            List<String> genres = new ArrayList<>();
            genres.add(getIntent().getStringExtra("tag_name"));
            animeListFragment.setGenres(genres);
            FragmentHelper.initFragment(this,animeListFragment, R.id.frame_layout, "tag");
        }

        if(getIntent().getStringExtra("tag_name") != null && getIntent().getStringExtra("tag_type").equals("season")) {
            tagName =  getIntent().getStringExtra("tag_name");
            animeListFragment = new MainAnimeListFragment(true);
            animeListFragment.setSeason(tagName);
            // Only the season path sets an index name, here "series".
            animeListFragment.setIndexName("series");
            FragmentHelper.initFragment(this,animeListFragment, R.id.frame_layout, "tag");
        }


        // Runs after the branches because the title reads tagName, which they set.
        initToolbar();

    }

    private void initToolbar() {
        com.google.android.material.appbar.MaterialToolbar toolbar = (com.google.android.material.appbar.MaterialToolbar)findViewById(R.id.material_toolbar);
        toolbar.setTitle("التصنيف : " + tagName);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               finish();
            }
        });
    }
}
