/*
 * Shows a CharactersFragmentByIds under a toolbar. onCreate copies the colRef extra, and
 * characterType when present, from the launching intent into the fragment's arguments. It titles
 * the toolbar with the activityName extra and then places the fragment in frame_layout. The
 * toolbar's search item opens SearchAnimeActivity, and the navigation icon finishes the screen.
 */
package com.example.animewitcher.activites;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.example.animewitcher.R;
import com.example.animewitcher.characters.CharactersFragmentByIds;
import com.google.android.material.appbar.MaterialToolbar;

public class CharactersByIdsActivity extends AppCompatActivity {

    private CharactersFragmentByIds charactersFragmentByIds;
    private String activityName;

    private void initToolbar(String title) {
        MaterialToolbar toolbar = findViewById(R.id.material_toolbar);
        toolbar.setTitle(title);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.search_action) {
                    startActivity(new Intent(CharactersByIdsActivity.this, SearchAnimeActivity.class));
                }
                // Returns false for every item, including search, so the click is not reported as
                // consumed.
                return false;
            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Looks the tag up in the fragment manager: if a fragment is already registered under it, the
     * given fragment is shown; otherwise the given fragment replaces whatever is in frame_layout
     * under that tag.
     */
    private void openFragment(Fragment fragment, String tag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (fragmentManager.findFragmentByTag(tag) != null) {
            transaction.show(fragment);
        } else {
            transaction.replace(R.id.frame_layout, fragment, tag);
        }
        transaction.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fav_characters);
        // Created before the intent is read, so the arguments bundle is attached before the
        // fragment is committed in openFragment.
        charactersFragmentByIds = new CharactersFragmentByIds();
        if (getIntent() != null) {
            activityName = getIntent().getStringExtra("activityName");
            Bundle bundle = new Bundle();
            bundle.putString("colRef", getIntent().getStringExtra("colRef"));
            if (getIntent().getStringExtra("characterType") != null) {
                bundle.putString("characterType", getIntent().getStringExtra("characterType"));
            }
            charactersFragmentByIds.setArguments(bundle);
        }
        // activityName stays null when the extra is absent, and the toolbar is then set with a
        // null title.
        initToolbar(activityName);
        openFragment(charactersFragmentByIds, "characters_fragment");
    }
}
