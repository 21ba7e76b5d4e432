/*
 * Searches a characters index on Algolia and shows the hits in a three-column grid; tapping a hit
 * opens CharacterDetailsActivity. onCreate builds the toolbar, grid and error views, then runs an
 * empty search so characters are listed before anything is typed. search is gated by a stored
 * is_search_active flag and reads the Algolia app id and key from SharedPrefHelper. beginQuery and
 * loadAlgoliaData then fetch hits asynchronously into the items list the adapter reads. Non-empty
 * submitted text always searches, and each typed change searches only when the key_search
 * preference is on.
 */
package com.dravinor.witcher.activites;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.algolia.search.saas.AlgoliaException;
import com.algolia.search.saas.Client;
import com.algolia.search.saas.CompletionHandler;
import com.algolia.search.saas.Index;
import com.algolia.search.saas.Query;
import com.dravinor.witcher.R;
import com.dravinor.witcher.characters.CharacterDetailsActivity;
import com.dravinor.witcher.characters.CharactersAdapter;
import com.dravinor.witcher.characters.models.CharacterModel;
import com.dravinor.witcher.utils.SharedPrefHelper;
import com.dravinor.witcher.utils.StaticMethods;
import com.google.android.material.appbar.MaterialToolbar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchCharactersActivity extends AppCompatActivity {

    private SearchView searchView;

    private CharactersAdapter adapter;
    /**
     * Shared with the adapter by reference and only ever cleared and refilled in place, so
     * notifyDataSetChanged is enough to refresh the grid.
     */
    private List<CharacterModel> items = new ArrayList<>();
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;

    private ProgressBar progressBar;
    private RelativeLayout errorLayout;
    private ImageView errorImage;
    private TextView errorText;
    private Button errorBtn;

    private Query query;

    private Client client;
    private Index index;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_characters);

        initToolbar();
        progressBar = findViewById(R.id.progress_bar);
        initRecyclerView();
        initErrorLayout();

        // search calls clearData, which uses the adapter, so initRecyclerView has to run before
        // this line.
        search("");

        adapter.setOnItemClickListener(new CharactersAdapter.onItemClickListener() {
            @Override
            public void onItemClick(int position) {

                Intent i = new Intent(getApplicationContext(), CharacterDetailsActivity.class);
                // position indexes the same list the adapter displays, so the doc id and name come
                // from the tapped hit.
                i.putExtra("doc_id", items.get(position).getDocId());
                i.putExtra("name", items.get(position).getName());
                startActivity(i);
            }
        });

    }

    private void search(String query) {

        // When the flag is off, nothing is cleared or queried; only the message is shown.
        if(!SharedPrefHelper.getBooleanData(this, "is_search_active")) {
            showErrorLayout("سوف يعود البحث للعمل مجددا في خلال ساعة!");
            return;
        }

        clearData();
        showLoading();

        String api_key = SharedPrefHelper.getStringData(this, "algolia_api_key");
        String app_id = SharedPrefHelper.getStringData(this, "algolia_app_id");
        // Both credentials must be present; otherwise no client is built and no query is sent.
        if (api_key != null && app_id != null) {
            // A new Client and Index are built on every search, so changed stored credentials take
            // effect on the next query.
            client = new Client(app_id, api_key);
            index = client.getIndex("characters");
            beginQuery(query);
        }
    }

    private void beginQuery(String searchString) {

        // Only the four attributes that addItemToList reads are requested, with up to 500 hits per
        // page.
        query = new Query(searchString)
                .setAttributesToRetrieve("name", "main_picture", "likes", "objectID")
                .setHitsPerPage(500);

        // Set a page to be retrieved
        query.setPage(0);

        loadAlgoliaData();
    }

    private void loadAlgoliaData() {

        index.browseAsync(query, new CompletionHandler() {
            @Override
            public void requestCompleted(JSONObject content, AlgoliaException error) {
                try {
                    if (error != null) {
                        checkErrorType();
                        Log.e("Algolia Error", error.getMessage());
                        return;
                    }

                    JSONArray jsonArray = content.getJSONArray("hits");
                    if (jsonArray.length() == 0) {
                        showError(R.drawable.error_icon, "لا يوجد بيانات!");
                        return;
                    }
                    // Every hit is added first, and then the adapter is notified once. An earlier
                    // search's answer may have filled the list since clearData, so it starts empty.
                    items.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        addItemToList(jsonArray.getJSONObject(i));
                    }


                    showResults();

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), getString(R.string.error_in_showing_result), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Builds one CharacterModel per hit, with docRef set to the objectID prefixed by
     * characters_list/. A missing or mistyped field throws inside the try, so that hit is skipped
     * and the loop over the other hits goes on.
     */
    private void addItemToList(JSONObject jsonObject) throws JSONException {



        try {

            CharacterModel characterModel = new CharacterModel();

            characterModel.setMain_picture(jsonObject.getString("main_picture"));
            characterModel.setName(jsonObject.getString("name"));
            characterModel.setDocRef("characters_list/" + jsonObject.getString("objectID"));
            characterModel.setDocId(jsonObject.getString("objectID"));
            characterModel.setLikes(jsonObject.getInt("likes"));



            items.add(characterModel);
        } catch (Exception e) {

        }

    }

    /**
     * Like showErrorLayout, but with a chosen icon; used when the hit list is empty.
     */
    private void showError(int image, String error_message) {

        errorImage.setImageResource(image);
        errorText.setText(error_message);
        errorLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

    }

    private void showResults() {

        progressBar.setVisibility(View.GONE);

        adapter.notifyDataSetChanged();

        errorLayout.setVisibility(View.GONE);

    }

    /**
     * When checkConnection returns false only a toast shows and the progress bar is left as it is.
     * Otherwise the same message shown when the search flag is off appears in the error layout.
     */
    private void checkErrorType() {


        if (!StaticMethods.checkConnection(this)) {
            Toast.makeText(this, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
        } else {
            showErrorLayout("سوف يعود البحث للعمل مجددا في خلال ساعة!");
        }
    }

    private void clearData() {
        items.clear();
        adapter.notifyDataSetChanged();
        // Replays the grid's layout animation when the next results are bound.
        recyclerView.scheduleLayoutAnimation();

    }

    private void showLoading() {

        progressBar.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);

    }

    private void showErrorLayout(String message) {

        progressBar.setVisibility(View.GONE);

        errorImage.setImageResource(R.drawable.error_icon);
        errorText.setText(message);

        errorLayout.setVisibility(View.VISIBLE);
    }

    private void initErrorLayout() {
        errorLayout = findViewById(R.id.loading_error_layout);
        errorImage =  findViewById(R.id.loading_error_image);
        errorText =  findViewById(R.id.loading_error_message);
        errorBtn =  findViewById(R.id.loading_error_btn);

        errorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
    }

    private void initRecyclerView() {

        recyclerView = findViewById(R.id.characters_recycler_view);

        // Three columns. setHasFixedSize tells RecyclerView that adapter changes do not alter the
        // view's own size.
        layoutManager = new GridLayoutManager(this, 3);
        adapter = new CharactersAdapter(this, items, 0);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.search_menu2, menu);

        MenuItem searchItem = menu.findItem(R.id.search_action);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint(getString(R.string.activity_search_characters_hint));


        // Expands the search field right away, so typing can start without tapping the icon first.
        searchView.onActionViewExpanded();
        searchView.requestFocus();


        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {


            @Override
            public boolean onQueryTextSubmit(String s) {

                if (!s.equals("")) {

                    search(s);

                }

                // Returning false also lets SearchView run its default submit action.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {

                // With key_search on, each keystroke starts a new query, and clearing the field
                // searches the empty string just as the first load does.
                if (SharedPrefHelper.getBooleanData(SearchCharactersActivity.this, "key_search")) {

                    search(s);

                }

                return false;
            }
        });

        return true;
    }

    private void initToolbar() {

        MaterialToolbar toolbar = findViewById(R.id.material_toolbar);
        setSupportActionBar(toolbar);

        // The navigation icon closes this screen by finishing the activity.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();

            }
        });

    }
}
