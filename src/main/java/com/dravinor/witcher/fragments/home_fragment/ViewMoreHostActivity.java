/*
 * Hosts ViewMoreFragment under a toolbar and passes the intent extras on as the fragment's
 * arguments. It adds the fragment only on first creation and then sets the toolbar title from the
 * title extra.
 */
package com.dravinor.witcher.fragments.home_fragment;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.dravinor.witcher.R;
import com.google.android.material.appbar.MaterialToolbar;

public class ViewMoreHostActivity extends AppCompatActivity {
    public static final String EXTRA_INDEX_NAME = "indexName";
    public static final String EXTRA_INDEX_SEARCH_TEXT = "search_text";

    public static final String EXTRA_TITLE = "title";
    
    public static final String EXTRA_SECTION_TYPE = "sectionType";
    private MaterialToolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_more_host);
                // This runs before the navigation listener below, which replaces the one set here.
                initToolbar();

        String indexName = getIntent().getStringExtra(EXTRA_INDEX_NAME);
        String searchText = getIntent().getStringExtra(EXTRA_INDEX_SEARCH_TEXT);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        String sectionType = getIntent().getStringExtra(EXTRA_SECTION_TYPE);

        // Replaces initToolbar's finish listener, so the navigation button goes through
        // onBackPressed.
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        // After recreation the fragment manager restores the existing fragment with its arguments,
        // so a new one is added only on first creation.
        if (savedInstanceState == null) {
            // A null search text is turned into an empty string before it reaches the fragment.
            if (searchText == null) searchText = "";
            ViewMoreFragment fragment = ViewMoreFragment.newInstance(
                    indexName,
                    searchText,
                    title,
                    sectionType
            );
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .commit();
        }

        // Without a title extra, the toolbar keeps the empty title set in initToolbar.
        if (title != null) {
            toolbar.setTitle(title);
        }
    }

    private void initToolbar() {
        toolbar = findViewById(R.id.material_toolbar);
        toolbar.setTitle("");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
