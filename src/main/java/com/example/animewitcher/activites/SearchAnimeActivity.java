/*
 * Searches anime through Algolia and shows the hits in a one-column grid, where a logged-in user
 * can toggle favourites. The Algolia credentials and the flags that allow searching come from
 * shared preferences. search() clears the shared items list and builds a client on the index
 * chosen by the sort dialog. It then runs an async query whose hits are parsed one by one by
 * addItemToList, and showResults marks favourites by matching object IDs against LitePal FavAnime
 * rows. Heart taps update the row at once, then write to or delete from the user's Firestore
 * favourites collection and mirror that in LitePal. Search text, index and dialog choices survive
 * recreation through the saved-instance bundle.
 */
package com.example.animewitcher.activites;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.algolia.search.saas.AlgoliaException;
import com.algolia.search.saas.Client;
import com.algolia.search.saas.CompletionHandler;
import com.algolia.search.saas.Index;
import com.algolia.search.saas.Query;
import com.example.animewitcher.R;
import com.example.animewitcher.adapters.SearchAnimeAdapter;
import com.example.animewitcher.animelist.Details;
import com.example.animewitcher.dialogs.LargeImageDialog;
import com.example.animewitcher.litepal_models.FavAnime;
import com.example.animewitcher.search.SearchAnimeModel;
import com.example.animewitcher.user.fav_anime.FavAnimeModel;
import com.example.animewitcher.utils.FireStoreHelper;
import com.example.animewitcher.utils.SharedPrefHelper;
import com.example.animewitcher.utils.StaticMethods;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.LitePal;

public class SearchAnimeActivity extends AppCompatActivity {


    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private SearchAnimeAdapter adapter;
    /**
     * Backs the adapter directly (the same reference is passed in initRecyclerView), so changing
     * this list and notifying the adapter is how the screen changes. Adapter callback positions
     * index into it.
     */
    private List<SearchAnimeModel> items = new ArrayList<>();
    private RelativeLayout errorLayout;
    private TextView errorText;
    private ImageView errorImage;
    private Button errorBtn;

    private Client client;
    private Index index;
    private Query query;
    private SearchView searchView;
    private String userId;
    /**
     * Local favourites cache, reloaded in showResults and onRestart before it is compared against
     * hits.
     */
    private List<FavAnime> allFavAnime;


    private GridLayoutManager layoutManager;
    //filter
    private int filterCheckedItem = 0;
    /**
     * filterCheckedItem follows the radio taps while the sort dialog is open, and this field is
     * updated only by the positive button. Closing the dialog another way therefore leaves the
     * active sort unchanged.
     */
    private int currentFilterCheckedItem = 0;

    /**
     * Starts empty, so the search fired from onCreate on a fresh start runs with an empty query
     * text.
     */
    private String currentSearchText="";
    /**
     * Name of the Algolia index queried. Each index name stands for one sort order picked in
     * changeSearchFilter, and "series" matches dialog item 0.
     */
    private String currentSearchIndex = "series";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_anime);

        userId = SharedPrefHelper.getStringData(this,SharedPrefHelper.user_doc_id);
        allFavAnime= LitePal.findAll(FavAnime.class);
        progressBar = findViewById(R.id.progress_bar);
        initToolbar();
        initRecyclerView();

        initErrorLayout();
        // Restored before search() so the first query after recreation uses the saved text and
        // index. The four keys match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            currentSearchText = savedInstanceState.getString("current_search_text");
            currentSearchIndex = savedInstanceState.getString("current_search_index");
            filterCheckedItem = savedInstanceState.getInt("filter_checked_item");
            currentFilterCheckedItem = savedInstanceState.getInt("current_filter_checked_item");
        }

        // Runs before the options menu exists, so the SearchView is filled with the restored text
        // only later, in onCreateOptionsMenu.
        search();
        adapter.setOnItemClickListener(new SearchAnimeAdapter.onItemClickListener() {
            @Override
            public void onHeartClicked(int i) {
                // Favourites can be toggled only while the logged_in flag is set; otherwise a
                // short toast is shown and nothing is written.
                if (SharedPrefHelper.getBooleanData(SearchAnimeActivity.this, SharedPrefHelper.logged_in)) {

                    if (!items.get(i).isUserFav()) {
                        addAnimeToDatabase(i);
                    } else {
                        removeAnimeFromDatabase(i);
                    }
                } else {
                    Toast.makeText(SearchAnimeActivity.this, "\u064a\u062c\u0628 \u062a\u0633\u062c\u064a\u0644 \u0627\u0644\u062f\u062e\u0648\u0644", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onItemClick(int i) {
                Intent intent = new Intent(SearchAnimeActivity.this, AnimeDetailsActivity.class);
                intent.putExtra("name", items.get(i).getName());
                intent.putExtra("doc_ref", items.get(i).getDocRef());
                startActivity(intent);
            }

            @Override
            public void onImageClicked(int i) {
                // Prefers the "large" entry of the poster map and falls back to poster_uri when
                // the map or that entry is missing.
                if (items.get(i).getPoster() != null  && items.get(i).getPoster().get("large") != null ) {
                    LargeImageDialog.show(SearchAnimeActivity.this, items.get(i).getPoster().get("large").toString());

                } else {
                    LargeImageDialog.show(SearchAnimeActivity.this, items.get(i).getPoster_uri());
                }

            }


        });

    }

    /**
     * Clears the flag and redraws the row before any network call. It then finds every document in
     * the user's Firestore favourites whose anime_doc_id equals the docRef and deletes each one.
     * After each successful delete it removes the LitePal rows keyed by the bare objectID.
     * Example: objectID "42" is matched in Firestore as "anime_list/42" but in LitePal as "42".
     */
    private void removeAnimeFromDatabase(final int position) {
        final String docId = items.get(position).getDocId();
        items.get(position).setUserFav(false);
        adapter.notifyItemChanged(position);

        FirebaseFirestore.getInstance()
                .collection(FireStoreHelper.getFavAnimeColRef(userId))
                .whereEqualTo("anime_doc_id", items.get(position).getDocRef())
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            if (task.getResult().size() > 0) {
                                // Loops over every match, so duplicate favourite documents for the
                                // same anime are all deleted.
                                for (int i = 0; i < task.getResult().size(); i++) {

                                    FirebaseFirestore.getInstance()
                                            .collection(FireStoreHelper.getFavAnimeColRef(userId))
                                            .document(task.getResult().getDocuments().get(i).getId())
                                            .delete()
                                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                @Override
                                                public void onComplete(@NonNull Task<Void> task) {
                                                    if(task.isSuccessful()){
                                                        String selection ="anime_doc_id = ?";
                                                        // Runs once per deleted document; after the first
                                                        // call the later ones find no rows left to remove.
                                                        LitePal.deleteAll(FavAnime.class,selection,docId);
                                                    }
                                                }
                                            });
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Flags the row as favourite at once, then adds a Firestore document with anime_doc_id set to
     * the docRef and views 0. When that call completes, it saves a LitePal row holding the bare
     * objectID, which is the value showResults compares against getDocId.
     */
    private void addAnimeToDatabase(final int position) {
        final String docId = items.get(position).getDocId();
        items.get(position).setUserFav(true);
        adapter.notifyItemChanged(position);

        FavAnimeModel model = new FavAnimeModel();

        model.setAnime_doc_id(items.get(position).getDocRef());
        model.setViews(0);

        FirebaseFirestore.getInstance()
                .collection(FireStoreHelper.getFavAnimeColRef(userId))
                .add(model)
                .addOnCompleteListener(new OnCompleteListener<DocumentReference>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentReference> task) {
                        FavAnime table = new FavAnime();
                        table.setAnime_doc_id(docId);
                        table.save();
                    }
                });
    }

    private void initErrorLayout() {
        errorLayout = findViewById(R.id.loading_error_layout);
        errorImage = findViewById(R.id.loading_error_image);
        errorText = findViewById(R.id.loading_error_message);
        errorBtn = findViewById(R.id.loading_error_btn);
        errorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //do nothing..
            }
        });
    }

    private void initRecyclerView() {
        recyclerView = findViewById(R.id.anime_list_recycler_view);
        // A span count of 1 makes the grid lay items out as a single-column list.
        layoutManager = new GridLayoutManager(this, 1);
        adapter = new SearchAnimeAdapter(this, items);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
    }

    private void initToolbar() {
        MaterialToolbar toolbar = (MaterialToolbar) findViewById(R.id.material_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Only the filter action is handled here. False is returned for every item, so the click
        // is reported as not consumed.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.filter_search_results_action) {
                    openFilterDialog();
                }
                return false;
            }
        });


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflates the search menu, opens the search action straight away and gives its inner
        // search_plate view the primary colour.
        getMenuInflater().inflate(R.menu.search_menu3, menu);
        MenuItem item = menu.findItem(R.id.search_action);
        searchView = (SearchView) item.getActionView();
        searchView.findViewById(R.id.search_plate).setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        searchView.setQueryHint(getString(R.string.activity_search_hint));
        item.expandActionView();
        searchView.requestFocus();
        if (currentSearchText != null) {
            if (!currentSearchText.isEmpty()) {
                // Submit is false and the listener is attached only below, so putting the restored
                // text back fires no extra search.
                searchView.setQuery(currentSearchText, false);
            }
        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Empty submissions are ignored; a non-empty one becomes the current text and runs
                // a new search.
                if (!query.equals("")) {
                    currentSearchText = query;
                    search();
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Live search on every text change happens only when the "key_search" preference
                // is set. In that mode clearing the field also starts a search with empty text.
                if (SharedPrefHelper.getBooleanData(SearchAnimeActivity.this, "key_search")) {
                    currentSearchText = newText;
                    search();
                }
                return false;
            }
        });


        return true;
    }

    private void openFilterDialog() {

        AlertDialog.Builder builder = getBuilder();

        final AlertDialog customAlertDialog = builder.create();
        // The positive button is recoloured in the show listener because AlertDialog.getButton
        // returns the button only once the dialog has been shown.
        customAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button b = customAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setTextColor(getResources().getColor(R.color.textColor));

            }
        });

        customAlertDialog.show();
    }

    private AlertDialog.Builder getBuilder() {
        AlertDialog.Builder builder = new AlertDialog.Builder(SearchAnimeActivity.this);
        builder.setTitle("\u0627\u0644\u062a\u0631\u062a\u064a\u0628 \u062d\u0633\u0628");

        final String[] sortBy = {"\u0627\u0644\u0623\u0643\u062b\u0631 \u062a\u0641\u0636\u064a\u0644\u0627",
                "\u062a\u0627\u0631\u064a\u062e \u0627\u0644\u0627\u0646\u062a\u0627\u062c (\u062a\u0635\u0627\u0639\u062f\u064a)",
                "\u062a\u0627\u0631\u064a\u062e \u0627\u0644\u0627\u0646\u062a\u0627\u062c (\u062a\u0646\u0627\u0632\u0644\u064a)",
                "\u0627\u0644\u0627\u0633\u0645 (\u062a\u0635\u0627\u0639\u062f\u064a)",
                "\u0627\u0644\u0627\u0633\u0645 (\u062a\u0646\u0627\u0632\u0644\u064a)"};
        // The list opens on the committed choice, and taps change only filterCheckedItem. The
        // positive button copies it into currentFilterCheckedItem and runs changeSearchFilter,
        // which starts a new search.
        builder.setSingleChoiceItems(sortBy, currentFilterCheckedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                filterCheckedItem = which;
            }
        });


        builder.setPositiveButton("\u0645\u0648\u0627\u0641\u0642", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                currentFilterCheckedItem = filterCheckedItem;
                changeSearchFilter();
                dialog.dismiss();
            }
        });
        return builder;
    }

    /**
     * Maps dialog positions 0 to 4 onto index names, for example position 2 to "series_year_desc".
     * Any other value keeps the current index, and a new search starts either way.
     */
    private void changeSearchFilter() {
        switch (currentFilterCheckedItem) {
            case 0:
                currentSearchIndex = "series";
                break;

            case 1:
                currentSearchIndex = "series_year_asc";
                break;
            case 2:
                currentSearchIndex = "series_year_desc";
                break;
            case 3:
                currentSearchIndex = "series_name_asc";
                break;
            case 4:
                currentSearchIndex = "series_name_desc";
                break;

        }
        search();

    }

    /**
     * The "is_search_active" preference gates all searching; while it is false only the error
     * layout with a fixed message is shown. When it is true, the list is cleared and the loading
     * state shown before the credentials are read. If either credential is null, the query is
     * skipped.
     */
    private void search() {
        if (SharedPrefHelper.getBooleanData(this, "is_search_active")) {
            clearData();
            showLoading();

            String ALGOLIA_API_KEY = SharedPrefHelper.getStringData(this, "algolia_api_key");
            String ALGOLIA_APP_ID = SharedPrefHelper.getStringData(this, "algolia_app_id");

            if (ALGOLIA_API_KEY != null && ALGOLIA_APP_ID != null) {
                // A new Client and Index are built on every call, so an index chosen in the sort
                // dialog takes effect on the next search.
                client = new Client(ALGOLIA_APP_ID, ALGOLIA_API_KEY);
                index = client.getIndex(currentSearchIndex);
                beginQuery(currentSearchText);
            }

        } else {
            showErrorLayout("\u0633\u0648\u0641 \u064a\u0639\u0648\u062f \u0627\u0644\u0628\u062d\u062b \u0644\u0644\u0639\u0645\u0644 \u0645\u062c\u062f\u062f\u0627 \u0641\u064a \u062e\u0644\u0627\u0644 \u0633\u0627\u0639\u0629!");

        }
    }

    private void clearData() {
        items.clear();
        adapter.notifyDataSetChanged();
        // Replays the list's layout animation for the now-empty list.
        recyclerView.scheduleLayoutAnimation();
    }

    private void beginQuery(String text) {
        uploadSearchData(text);
        // Requests a fixed set of attributes and up to 500 hits on page 0, so one request returns
        // the whole result set without paging.
        query = new Query(text).setAttributesToRetrieve("objectID", "name", "poster_uri", "order", "path", "type", "poster", "tags", "details", "rating", "dubbed").setHitsPerPage(500);
        query.setPage(0);
        loadAlgoliaData();
    }

    private void loadAlgoliaData() {
        // Runs when the Algolia request finishes. An exception goes to checkErrorType, zero hits
        // show the no-results error, and otherwise every hit is parsed and shown. A JSONException,
        // such as a missing "hits" array, ends in a toast.
        index.searchAsync(query, new CompletionHandler() {
            @Override
            public void requestCompleted(JSONObject jsonObject, AlgoliaException e) {
                try {
                    if (e != null) {
                        checkErrorType();

                    } else {
                        JSONArray results = jsonObject.getJSONArray("hits");

                        if (results.length() == 0) {
                            showError(R.drawable.error_icon, getString(R.string.no_results_found));
                        } else {

                            // clear list before adding any new data
                            items.clear();
                            // A hit that fails to parse or is filtered out is skipped. The list
                            // can therefore end shorter than results, or empty, and showResults
                            // still runs.
                            for (int i = 0; i < results.length(); i++) {
                                JSONObject jsonObject1 = results.getJSONObject(i);
                                addItemToList(jsonObject1);

                            }

                            showResults();
                        }

                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();

                    Toast.makeText(SearchAnimeActivity.this,
                            getString(R.string.error_in_showing_result),
                            Toast.LENGTH_SHORT).show();

                }
            }
        });
    }

    /**
     * poster_uri, name, type and objectID are required, because a missing one throws inside the
     * try and the hit is dropped. poster, dubbed, rating and details are optional, as are season,
     * year and age inside details.
     */
    private void addItemToList(JSONObject jsonObject) throws JSONException {
        try {

            SearchAnimeModel model = new SearchAnimeModel();

            model.setPoster_uri(jsonObject.getString("poster_uri"));
            if(jsonObject.has("poster")){
                Map<String, Object> hashMap = new HashMap<>();
                hashMap.put("large",jsonObject.getJSONObject("poster").getString("large"));
                hashMap.put("medium",jsonObject.getJSONObject("poster").getString("medium"));
                model.setPoster(hashMap);
            }

            if(jsonObject.has("dubbed")){
                model.setDubbed(jsonObject.getBoolean("dubbed"));
            }
            if(jsonObject.has("rating")){
                Map<String, Object> hashMap = new HashMap<>();
                hashMap.put("rate",jsonObject.getJSONObject("rating").getDouble("rate"));

                model.setRating(hashMap);
            }
            if(jsonObject.has("details")){
                Details details = new Details();
                if(jsonObject.getJSONObject("details").has("season"))
                    details.setSeason(jsonObject.getJSONObject("details").getString("season"));
                if(jsonObject.getJSONObject("details").has("year"))
                    details.setYear(jsonObject.getJSONObject("details").getString("year"));
                if(jsonObject.getJSONObject("details").has("age"))
                    details.setAge(jsonObject.getJSONObject("details").getString("age"));

                model.setDetails(details);
            }
            model.setName(jsonObject.getString("name"));
            model.setType(jsonObject.getString("type"));
            model.setDocId(jsonObject.getString("objectID"));
            // Builds the Firestore path used for the details screen and the favourites collection,
            // for example objectID "42" gives "anime_list/42".
            model.setDocRef("anime_list/" + jsonObject.getString("objectID"));


            // Tag filtering applies only when a user document ID is stored and the
            // HIDE_ECCHI_ANIME preference is set. A hit whose tags contain the fixed tag string
            // returns before it is added.
            if (userId != null) {
                if (SharedPrefHelper.getBooleanData(this, SharedPrefHelper.HIDE_ECCHI_ANIME)) {
                    if (jsonObject.has("tags")) {
                        JSONArray tags = jsonObject.getJSONArray("tags");
                        for (int i = 0; i < tags.length(); i++) {
                            if (tags.getString(i).equals("\u0627\u064a\u062a\u0634\u064a")) {
                                return;
                            }
                        }
                    }

                }

            }
            items.add(model);


        } catch (Exception ignored) {

        }

    }

    private void uploadSearchData(String text) {
    }


    /**
     * With no connection only a toast is shown, and the error layout stays as it was. Otherwise
     * the error layout shows the same fixed message used when searching is disabled.
     */
    private void checkErrorType() {
        if (!StaticMethods.checkConnection(SearchAnimeActivity.this)) {
            Toast.makeText(this, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();

        } else {
            showErrorLayout("\u0633\u0648\u0641 \u064a\u0639\u0648\u062f \u0627\u0644\u0628\u062d\u062b \u0644\u0644\u0639\u0645\u0644 \u0645\u062c\u062f\u062f\u0627 \u0641\u064a \u062e\u0644\u0627\u0644 \u0633\u0627\u0639\u0629!");

        }

    }

    /**
     * Sets favourite flags, then hides the spinner and error layout and redraws the list. It only
     * ever sets flags to true, which is why onRestart clears them all first.
     */
    private void showResults() {

        // Marks an item as a favourite when its objectID appears in the LitePal rows, reloaded
        // here. This is items × favourites comparisons, stopping at the first match per item.
        allFavAnime = LitePal.findAll(FavAnime.class);
        for( int i =0;i<items.size();i++){
            for (FavAnime anime : allFavAnime) {
                if (items.get(i).getDocId().equals(anime.getAnime_doc_id())) {
                    items.get(i).setUserFav(true);
                    break;
                }
            }
        }


        progressBar.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
        errorLayout.setVisibility(View.GONE);
    }


    /**
     * Shows the given image and message in the error layout and hides the spinner.
     */
    private void showError(int image, String msg) {
        errorImage.setImageResource(image);
        errorText.setText(msg);

        errorLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);


    }

    /**
     * Shows the spinner and hides any earlier error.
     */
    private void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);

    }

    /**
     * Shows the error layout with the default error icon and hides the spinner.
     */
    private void showErrorLayout(String msg) {

        progressBar.setVisibility(View.GONE);
        errorImage.setImageResource(R.drawable.error_icon);
        errorText.setText(msg);
        errorLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Reloads favourites and resets every flag, then lets showResults mark them again from the
     * fresh rows. LitePal changes made while away therefore show without running a new search.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        allFavAnime.clear();

        allFavAnime = LitePal.findAll(FavAnime.class);
        for(int i=0; i<items.size() ; i++){
            items.get(i).setUserFav(false);
        }
        showResults();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match those read back in onCreate.
        outState.putString("current_search_text", currentSearchText);
        outState.putString("current_search_index", currentSearchIndex);
        outState.putInt("filter_checked_item", filterCheckedItem);
        outState.putInt("current_filter_checked_item", currentFilterCheckedItem);
    }
}
