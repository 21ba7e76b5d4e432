/*
 * Hosts a CharactersFragment in frame_layout and feeds it the text typed into the toolbar's
 * SearchView. The search menu is built in onCreateOptionsMenu, which runs after onCreate has
 * created the fragment, so the query listener always has a fragment to call.
 */
package com.example.animewitcher.characters;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import com.example.animewitcher.R;
import com.example.animewitcher.characters.models.CharacterModel;
import com.example.animewitcher.utils.FragmentHelper;
import com.google.android.material.appbar.MaterialToolbar;

import java.util.ArrayList;
import java.util.List;

public class SearchCharactersActivity extends AppCompatActivity {
    private SearchView searchView;
    private List<CharacterModel> items = new ArrayList<>();
    private CharactersFragment charactersFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_characters);
        initToolbar();
        charactersFragment = new CharactersFragment();
        FragmentHelper.initFragment(this,charactersFragment,R.id.frame_layout,"tag");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu2,menu);
        MenuItem searchItem = menu.findItem(R.id.search_action);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint(getString(R.string.activity_search_characters_hint));
        // Expanding the action view at once and requesting focus opens the search field without
        // the user tapping the icon.
        searchView.onActionViewExpanded();
        searchView.requestFocus();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                // Submitting blank text is ignored, but the change handler below still forwards
                // every edit, including clearing the field to an empty string.
                if (!query.equals("")){
                    charactersFragment.setNewSearch(query);
                }
                // Returning false in both handlers leaves the SearchView's default handling in
                // place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                charactersFragment.setNewSearch(newText);
                return false;
            }
        });
        return true;
    }
    private void initToolbar(){
        MaterialToolbar materialToolbar = findViewById(R.id.material_toolbar);
        setSupportActionBar(materialToolbar);
        // The toolbar's navigation icon closes the activity, matching the back behaviour of the
        // other screens' icons.
        materialToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
