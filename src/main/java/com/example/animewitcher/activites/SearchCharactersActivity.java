/*
 * Hosts a CharactersFragment in the frame layout and passes search text from the toolbar
 * SearchView to it through setNewSearch. Each non-empty submission is passed on. Every text change
 * is passed on only while the "key_search" preference is set.
 */
package com.example.animewitcher.activites;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import com.example.animewitcher.R;
import com.example.animewitcher.characters.CharactersFragment;
import com.example.animewitcher.characters.models.CharacterModel;
import com.example.animewitcher.utils.FragmentHelper;
import com.example.animewitcher.utils.SharedPrefHelper;
import com.google.android.material.appbar.MaterialToolbar;

import java.util.ArrayList;
import java.util.List;

public class SearchCharactersActivity extends AppCompatActivity {
    private SearchView searchView;
    private CharactersFragment charactersFragment;
    private List<CharacterModel> items = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_characters);
        initToolbar();
        // Kept in a field because the query listener in onCreateOptionsMenu calls it. A new
        // instance is created and attached on every onCreate.
        charactersFragment = new CharactersFragment();
        FragmentHelper.initFragment(this, charactersFragment, R.id.frame_layout, "tag");
    }


    private void initToolbar() {
        MaterialToolbar toolbar = findViewById(R.id.material_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu2, menu);
        MenuItem item = menu.findItem(R.id.search_action);
        searchView = (SearchView) item.getActionView();
        searchView.setQueryHint(getString(R.string.activity_search_characters_hint));
        // Opens the search field at once so typing can start without tapping the action.
        searchView.onActionViewExpanded();
        searchView.requestFocus();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Empty submissions are ignored.
                if (!query.equals("")) {
                    charactersFragment.setNewSearch(query);
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // With live search enabled, every edit is passed on, including an empty text after
                // the field is cleared.
                if(SharedPrefHelper.getBooleanData(SearchCharactersActivity.this,"key_search")){
                    charactersFragment.setNewSearch(newText);
                }
                return false;
            }
        });


        return true;
    }



}
