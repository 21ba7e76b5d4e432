/*
 * Searches anime series through an Algolia index and shows the hits in an AnimeListFragment placed
 * in the activity's frame layout. The search settings (app id, API key and an on/off flag) come
 * from a Firestore document the first time a search runs. Once they arrive, the client and index
 * are kept in fields, and later searches query Algolia directly while the flag is on. Each search
 * logs its text to a Firestore collection, clears the shared items list, fetches one page of hits,
 * turns each hit into an AnimeModel and hands the list to the fragment. An empty search runs
 * shortly after start; later searches come from submitting the toolbar SearchView.
 */
package com.example.animewitcher.search;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import com.algolia.search.saas.AlgoliaException;
import com.algolia.search.saas.Client;
import com.algolia.search.saas.CompletionHandler;
import com.algolia.search.saas.Index;
import com.algolia.search.saas.Query;
import com.example.animewitcher.EndlessRecyclerViewScrollListener;
import com.example.animewitcher.R;
import com.example.animewitcher.animelist.AnimeListFragment;
import com.example.animewitcher.animelist.AnimeModel;
import com.example.animewitcher.utils.FireStoreHelper;
import com.example.animewitcher.utils.FragmentHelper;
import com.example.animewitcher.utils.StaticMethods;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends AppCompatActivity {

    /**
     * Shared by every search: it is cleared at the start of each one and refilled from the hits,
     * so the fragment is always given this same list instance.
     */
    private List<AnimeModel> items = new ArrayList<>();

    private SearchView searchView;
    private AnimeListFragment animeListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        initToolbar();
        animeListFragment = new AnimeListFragment();
        animeListFragment.loadingActivated = false;
        animeListFragment.setQueryType(this, "all");
        FragmentHelper.initFragment(this, animeListFragment, R.id.frame_layout, "tag");

        // run an initial empty search once the fragment is in place
        new CountDownTimer(500, 500) {
            public void onTick(long l) {
            }

            public void onFinish() {
                search("");
            }
        }.start();
    }

    private void initToolbar() {
        MaterialToolbar toolbar = findViewById(R.id.material_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu2, menu);
        MenuItem searchItem = menu.findItem(R.id.search_action);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint(getString(R.string.activity_search_hint));
        // Expanding the action view at creation opens the search field without a tap on the menu
        // icon, and requesting focus lets typing start right away.
        searchView.onActionViewExpanded();
        searchView.requestFocus();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {

                // Blank submissions are ignored, so only the startup timer ever searches with
                // empty text.
                if (!s.equals(""))
                    search(s);

                // Returning false lets the SearchView apply its default submit handling as well.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }
        });

        return true;

    }

    /**
     * Shows loading and empties items before any network call, so a failed lookup leaves the list
     * empty behind the error message. The Firestore settings read is skipped once a key has been
     * loaded and the service was on.
     */
    private void search(String query) {
        animeListFragment.showLoading();
        items.clear();
        if (searchApiKey != null && isSearchActive) {
            beginQuery(query);
        } else {
            checkServiceState(query);
        }
    }

    /**
     * Set by checkServiceState and reused by later searches; query is rebuilt for each search.
     */
    private Client client;
    private Index index;
    private Query query;
    private Boolean isSearchActive;
    private String appId;
    private String searchApiKey;
    private EndlessRecyclerViewScrollListener scrollListener;
    private boolean isSearching = false;

    /**
     * Reads the search service document and stores its settings in the fields. If the flag is on
     * and an app id is present, it creates the client for the series index and runs the query.
     * With the flag off, the document's error_message is shown if it has one, and the next search
     * reads the document again.
     */
    private void checkServiceState(String queryText) {
        FirebaseFirestore.getInstance().document(FireStoreHelper.getSearchServiceDoc())
                .get().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                if (task.getResult() != null) {
                    searchApiKey = task.getResult().getString("api_key");
                    isSearchActive = task.getResult().getBoolean("is_search_active");
                    appId = task.getResult().getString("app_id");
                    if (isSearchActive && appId != null) {
                        client = new Client(appId, searchApiKey);
                        index = client.getIndex("series");
                        beginQuery(queryText);
                    } else {
                        if (task.getResult().getString("error_message") != null)
                            animeListFragment.showMessage(task.getResult().getString("error_message"));
                    }
                } else {
                    // A missing result and a failed read both show the generic loading error.
                    animeListFragment.showMessage(getString(R.string.error_in_loading));
                }
            } else {
                animeListFragment.showMessage(getString(R.string.error_in_loading));
            }
        });
    }

    private void beginQuery(String queryText) {
        // The search text is logged to Firestore before the query is sent, whatever the query's
        // outcome.
        uploadSearchData(queryText);
        // Only the five listed attributes come back per hit. With 100 hits per page and page 0, a
        // search shows at most the first 100 matches.
        query = new Query(queryText)
                .setAttributesToRetrieve("name", "poster_uri", "order", "doc_ref", "type")
                .setHitsPerPage(100);
        query.setPage(0);
        loadAlgoliaData();
    }

    private void loadAlgoliaData() {
        // The handler gets either an exception or the response JSON; on an exception it reports
        // the cause and returns without touching items.
        index.searchAsync(query, new CompletionHandler() {
            @Override
            public void requestCompleted(JSONObject jsonObject, AlgoliaException e) {
                try {
                    if (e != null) {
                        checkErrorType();
                        return;
                    }
                    JSONArray jsonArray = jsonObject.getJSONArray("hits");

                    if (jsonArray.length() == 0) {
                        showNoResult();
                        return;
                    }

                    // Each hit is appended and the fragment is given the list after every append,
                    // so with 3 hits updateItems runs 3 times, the last time with all 3.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                        addItemToList(jsonObject1);
                        animeListFragment.updateItems(items);
                        isSearching = false;
                    }
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                    Toast.makeText(SearchActivity.this, getString(R.string.error_in_showing_result), Toast.LENGTH_SHORT).show();
                    isSearching = false;
                }
            }
        });
    }

    /**
     * Uses the connection check to tell an offline device from any other Algolia error and picks
     * which toast to show.
     */
    private void checkErrorType() {
        if (!StaticMethods.checkConnection(this)) {
            Toast.makeText(this, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getString(R.string.error_in_showing_result), Toast.LENGTH_SHORT).show();
        }
        isSearching = false;
    }

    private void showNoResult() {
        animeListFragment.showMessage(
                getResources().getString(R.string.no_results_found));
        isSearching = false;
    }

    /**
     * getString throws JSONException when a field is absent, so a hit is added only when all four
     * fields are present.
     */
    private void addItemToList(JSONObject jsonObject1) throws JSONException {
        AnimeModel animeModel = new AnimeModel();
        animeModel.setPoster_uri(jsonObject1.getString("poster_uri"));
        animeModel.setName(jsonObject1.getString("name"));
        animeModel.setDocRef(jsonObject1.getString("doc_ref"));
        animeModel.setType(jsonObject1.getString("type"));
        items.add(animeModel);
    }

    /**
     * Fire-and-forget write: add creates a document with a generated id, and the result is not
     * awaited.
     */
    private void uploadSearchData(String search_text) {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        Map<String, Object> searchMap = new HashMap<>();
        try {
            // Firestore fills in the server timestamp when the write arrives; device time from
            // Calendar is the fallback if building that placeholder throws.
            searchMap.put("date", FieldValue.serverTimestamp());
        } catch (Exception e) {
            searchMap.put("date", Calendar.getInstance().getTime());
        }
        searchMap.put("search_text", search_text);
        db.collection(FireStoreHelper.getSearchOperationCol())
                .add(searchMap);
    }

}
