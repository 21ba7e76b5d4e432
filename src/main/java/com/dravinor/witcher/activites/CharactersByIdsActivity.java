/*
 * Hosts a CharactersFragmentByIds under a toolbar titled from the launching intent. onCreate
 * copies the intent's colRef and optional characterType extras into the fragment's arguments, sets
 * up the toolbar, then attaches the fragment under the tag "characters_fragment". The toolbar's
 * search item opens SearchActivity, and its navigation icon closes this screen.
 */
package com.dravinor.witcher.activites;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dravinor.witcher.R;
import com.dravinor.witcher.activites.search.SearchActivity;
import com.dravinor.witcher.characters.CharactersFragmentByIds;
import com.google.android.material.appbar.MaterialToolbar;

public class CharactersByIdsActivity extends AppCompatActivity {

    /**
     * Replaced by the restored instance when openFragment finds one with the same tag, so it
     * points at the fragment actually shown.
     */
    private CharactersFragmentByIds charactersFragmentByIds;
    private String activityName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fav_characters);

        charactersFragmentByIds = new CharactersFragmentByIds();

        if(getIntent() != null){
            activityName = getIntent().getStringExtra("activityName");
            Bundle bundle = new Bundle();
            // colRef is always put, even when the extra is absent. characterType is added only
            // when present, so otherwise the key stays missing.
            bundle.putString("colRef",getIntent().getStringExtra("colRef"));
            if(getIntent().getStringExtra("characterType") != null) {
                bundle.putString("characterType", getIntent().getStringExtra("characterType"));
            }
            charactersFragmentByIds.setArguments(bundle);
        }

        // A missing activityName extra leaves the toolbar title null.
        initToolbar(activityName);
        openFragment(charactersFragmentByIds,"characters_fragment");
    }


    private void openFragment(Fragment fragment,String FRAGMENT_TAG) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Show the fragment if one with this tag is already added
        Fragment existing = fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        // A fragment with this tag can already exist when the activity is recreated and the
        // fragment manager restores it. Showing that fragment keeps its state, and the new
        // instance built in onCreate is then never attached.
        if (existing != null) {
            transaction.show(existing);
            if (existing instanceof CharactersFragmentByIds) {
                charactersFragmentByIds = (CharactersFragmentByIds) existing;
            }
        } else {
            // Otherwise, replace the container content with it
            transaction.replace(R.id.frame_layout, fragment, FRAGMENT_TAG);
        }



        // Commit the transaction
        transaction.commit();
    }


    private void initToolbar(String title) {
        MaterialToolbar toolbar = findViewById(R.id.material_toolbar);
        toolbar.setTitle(title);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.search_action) {
                    startActivity(new Intent(CharactersByIdsActivity.this, SearchActivity.class));
                }
                // Returning false reports every click as unhandled, including after opening
                // search.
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
