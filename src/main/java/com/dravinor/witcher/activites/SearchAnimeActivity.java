/*
 * Provides anime search backed by Algolia, with results in a single-column list where each row can
 * open details, show a large poster, or toggle a favourite. Every search path goes through
 * search(), which clears the shared items list, builds a client from keys kept in shared
 * preferences and queries the index chosen by the sort dialog; hits are parsed into items and then
 * matched against the locally cached favourites. Favourite toggles update the row at once, then
 * write to Firestore and mirror the change into the LitePal table that allFavAnime caches. The
 * search text and sort choice survive recreation through the saved instance state.
 */
package com.dravinor.witcher.activites;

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
import com.dravinor.witcher.R;
import com.dravinor.witcher.adapters.SearchAnimeAdapter;
import com.dravinor.witcher.animelist.Details;
import com.dravinor.witcher.dialogs.LargeImageDialog;
import com.dravinor.witcher.litepal_models.FavAnime;
import com.dravinor.witcher.search.SearchAnimeModel;
import com.dravinor.witcher.models.FavAnimeModel;
import com.dravinor.witcher.utils.FireStoreHelper;
import com.dravinor.witcher.utils.SharedPrefHelper;
import com.dravinor.witcher.utils.StaticMethods;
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
    private GridLayoutManager layoutManager;
    /**
     * Shared by reference with the adapter, so every change here must be followed by an adapter
     * notify call before the list is redrawn.
     */
    private List<SearchAnimeModel> items = new ArrayList<>();

    private ProgressBar progressBar;
    private RelativeLayout errorLayout;
    private ImageView errorImage;
    private TextView errorText;
    private Button errorBtn;
    private SearchAnimeAdapter adapter;

    /**
     * Pending choice in the sort dialog; it is only committed to currentFilterCheckedItem when the
     * positive button is pressed.
     */
    private int filterCheckedItem = 0;
    private int currentFilterCheckedItem = 0;
    private String currentSearchText = "";
    /**
     * Name of the Algolia index to query; each sort option maps to its own index in
     * changeSearchFilter, and "series" matches the default choice 0.
     */
    private String currentSearchIndex = "series";

    private SearchView searchView;

    private Client client;
    private Index index;
    private Query query;

    private String userId;
    /**
     * In-memory copy of the local favourites table, used by showResults to flag rows and reloaded
     * after deletes and on restart.
     */
    private List<FavAnime> allFavAnime;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_anime);

        userId = SharedPrefHelper.getStringData(this,SharedPrefHelper.user_doc_id);
        allFavAnime = LitePal.findAll(FavAnime.class);

        progressBar = findViewById(R.id.progress_bar);
        initToolbar();
        initRecyclerView();
        initErrorLayout();

        // Restores what onSaveInstanceState stored under the same keys, so a rotated screen
        // repeats the last search with the last sort order.
        if (savedInstanceState != null) {
            currentSearchText = savedInstanceState.getString("current_search_text");
            currentSearchIndex = savedInstanceState.getString("current_search_index");
            filterCheckedItem = savedInstanceState.getInt("filter_checked_item");
            currentFilterCheckedItem = savedInstanceState.getInt("current_filter_checked_item");
        }
        // Runs before the menu exists, so the first search uses the restored or empty text rather
        // than anything typed in the SearchView.
        search();

        adapter.setOnItemClickListener(new SearchAnimeAdapter.onItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent(SearchAnimeActivity.this,AnimeDetailsActivity.class);
                intent.putExtra("name",items.get(position).getName());
                intent.putExtra("doc_ref",items.get(position).getDocRef());
                startActivity(intent);
            }

            @Override
            public void onImageClicked(int position) {
                // Prefers the large poster URL from the poster map and falls back to poster_uri
                // when the hit had no poster object.
                if (items.get(position).getPoster() != null && items.get(position).getPoster().get("large") != null){
                    LargeImageDialog.show(SearchAnimeActivity.this, items.get(position).getPoster().get("large").toString());
                }else {
                    LargeImageDialog.show(SearchAnimeActivity.this, items.get(position).getPoster_uri());
                }
            }

            @Override
            public void onHeartClicked(int position) {

                // Favourites are only changed for a logged-in user; otherwise a short toast is
                // shown and nothing is written.
                if (!SharedPrefHelper.getBooleanData(SearchAnimeActivity.this,SharedPrefHelper.logged_in)) {
                    Toast.makeText(SearchAnimeActivity.this, "يجب تسجيل الدخول",Toast.LENGTH_SHORT).show();
                    return;
                }
                // The row's current flag decides the direction, so each tap toggles between adding
                // and removing.
                if (!items.get(position).isUserFav()){
                    addAnimeToDatabase(position);
                }else {
                    removeAnimeFromDatabase(position);
                }
            }

        });

    }




    /**
     * Clears the heart first and refreshes the row, then finds the Firestore favourite documents
     * whose anime_doc_id equals the row's docRef ("anime_list/<objectID>") and deletes each one.
     * The local table is keyed by the bare objectID instead, which is why docId is captured up
     * front for use inside the callbacks, after items may have been cleared by a new search.
     */
    private void removeAnimeFromDatabase(int position) {
        final String docId = items.get(position).getDocId();
        items.get(position).setUserFav(false);
        adapter.notifyItemChanged(position);

        FirebaseFirestore.getInstance()
                .collection(FireStoreHelper.getFavAnimeColRef(userId))
                .whereEqualTo("anime_doc_id",items.get(position).getDocRef())
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        // When the query fails or matches no documents, nothing is deleted in
                        // Firestore or locally, though the row already shows as not favourite.
                        if (task.isSuccessful() && task.getResult().size() > 0){
                            for (int i = 0; i < task.getResult().size(); i++) {
                                FirebaseFirestore.getInstance()
                                        .collection(FireStoreHelper.getFavAnimeColRef(userId))
                                        .document(task.getResult().getDocuments().get(i).getId())
                                        .delete()
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        // After each successful remote delete, the local rows for
                                        // this anime are removed and the cache is reloaded, so
                                        // showResults stops flagging it.
                                        if (task.isSuccessful()) {
                                            String[] selection = {"anime_doc_id = ?",docId};
                                            LitePal.deleteAll(FavAnime.class,selection);
                                            allFavAnime = LitePal.findAll(FavAnime.class);
                                        }
                                    }
                                });

                            }
                        }
                    }
                });

    }

    /**
     * Sets the heart first and refreshes the row, then adds a Firestore favourite document
     * pointing at the anime's docRef with a view count of zero. When the add task completes, a
     * local FavAnime keyed by the bare objectID is saved and appended to the cache, which is the
     * value showResults compares against.
     */
    private void addAnimeToDatabase(int position) {
        final String docId = items.get(position).getDocId();
        items.get(position).setUserFav(true);
        adapter.notifyItemChanged(position);

        FavAnimeModel favAnimeModel = new FavAnimeModel();
        favAnimeModel.setAnime_doc_id(items.get(position).getDocRef());
        favAnimeModel.setViews(0);

        FirebaseFirestore.getInstance()
                .collection(FireStoreHelper.getFavAnimeColRef(userId))
                .add(favAnimeModel)
                .addOnCompleteListener(new OnCompleteListener<DocumentReference>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentReference> task) {
                        FavAnime favAnime = new FavAnime();
                        favAnime.setAnime_doc_id(docId);
                        favAnime.save();
                        allFavAnime.add(favAnime);
                    }
                });

    }



    private void initRecyclerView() {
        recyclerView = findViewById(R.id.anime_list_recycler_view);
        // A span count of 1 lays the grid out as a single column.
        layoutManager = new GridLayoutManager(this,1);

        adapter = new SearchAnimeAdapter(this, items);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

    }

    private void initErrorLayout() {
        errorLayout = findViewById(R.id.loading_error_layout);
        errorImage = findViewById(R.id.loading_error_image);
        errorText = findViewById(R.id.loading_error_message);
        errorBtn = findViewById(R.id.loading_error_btn);

        errorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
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

        // Returning false leaves the click unconsumed; only the filter action is handled here.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.filter_search_results_action){
                    openFilterDialog();
                }
                return false;
            }
        });

    }

    private void openFilterDialog() {
        final AlertDialog.Builder alertDialog = getBuilder();
        final AlertDialog customAlertDialog = alertDialog.create();
        // The positive button only exists once the dialog is shown, so its text colour is set in
        // the show listener instead of on the builder.
        customAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button positive = customAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positive.setTextColor(getResources().getColor(R.color.textColor));
            }
        });
        customAlertDialog.show();

    }

    private AlertDialog.Builder getBuilder() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("الترتيب حسب");
        // The position of each entry is the value stored in filterCheckedItem and mapped to an
        // index name in changeSearchFilter, so adding or reordering entries requires the same
        // change in that switch.
        String[] listItems = {"الأكثر تفضيلا",
                "تاريخ الانتاج (تصاعدي)",
                "تاريخ الانتاج (تنازلي)",
                "الاسم (تصاعدي)",
                "الاسم (تنازلي)"};
        // The dialog opens with the committed choice checked, not the pending one left over from a
        // dialog closed without confirming.
        alertDialog.setSingleChoiceItems(listItems, currentFilterCheckedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                filterCheckedItem = which;
            }
        });
        alertDialog.setPositiveButton("موافق", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming commits the pending choice and reruns the search against the index it
                // maps to.
                currentFilterCheckedItem = filterCheckedItem;
                changeSearchFilter();
                dialog.dismiss();
            }
        });
        return alertDialog;
    }

    /**
     * Maps the committed sort choice to an Algolia index name, e.g. choice 2 selects
     * "series_year_desc"; a value outside 0..4 keeps the previous index. The search is then
     * repeated with the same text.
     */
    private void changeSearchFilter() {
        switch (currentFilterCheckedItem){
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

        // search now
        search();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_menu3, menu);
        MenuItem searchItem = menu.findItem(R.id.search_action);

        searchView = (SearchView) searchItem.getActionView();
        View backgroundView = searchView.findViewById(R.id.search_plate);
        backgroundView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));

        searchView.setQueryHint(getString(R.string.activity_search_hint));
        searchItem.expandActionView();
        searchView.requestFocus();
        if (currentSearchText != null && !currentSearchText.isEmpty()){
            searchView.setQuery(currentSearchText,false);
        }
        // Registered after setQuery above, so restoring the saved text does not itself start a
        // search.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // An empty submitted query is ignored and the previous results remain.
                if (!query.equals("")) {
                    currentSearchText = query;
                    search();
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Searching on every keystroke only happens when the "key_search" preference is
                // on; otherwise only a submit starts a search.
                if (SharedPrefHelper.getBooleanData(SearchAnimeActivity.this,"key_search")) {

                    currentSearchText = newText;
                    search();
                }
                return false;
            }
        });



        return true;
    }

    /**
     * Single entry point for every search. When the "is_search_active" preference is off, it only
     * shows the error layout and keeps the current list. Otherwise it empties the list, shows the
     * progress bar, and queries the selected index with the current text, but only when both the
     * Algolia app id and API key are present in preferences.
     */
    private void search() {
        if (!SharedPrefHelper.getBooleanData(this, "is_search_active")){

            showErrorLayout("سوف يعود البحث للعمل مجددا في خلال ساعة!");
            return;
        }

        clearData();
        showLoading();

        String searchApiKey = SharedPrefHelper.getStringData(this, "algolia_api_key");
        String appId = SharedPrefHelper.getStringData(this, "algolia_app_id");
        if (searchApiKey != null && appId != null) {
            // A new client and index are built on each search, so a changed sort index or updated
            // keys apply immediately.
            client = new Client(appId, searchApiKey);
            index = client.getIndex(currentSearchIndex);
            beginQuery(currentSearchText);
        }

    }

    private void showErrorLayout(String s) {
        progressBar.setVisibility(View.GONE);
        errorImage.setImageResource(R.drawable.error_icon);
        errorText.setText(s);
        errorLayout.setVisibility(View.VISIBLE);
    }

    private void clearData() {
        items.clear();
        adapter.notifyDataSetChanged();
        recyclerView.scheduleLayoutAnimation();
    }

    private void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
    }


    private void showError(int image, String error_message) {
        errorImage.setImageResource(image);
        errorText.setText(error_message);
        errorLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Queries page 0 with up to 500 hits per page and only the listed attributes, so at most 500
     * results are shown and fields not named here are absent from each hit.
     */
    private void beginQuery(String currentSearchText) {

        uploadSearchData(currentSearchText);

        query = new Query(currentSearchText)
                .setAttributesToRetrieve("objectID","name","poster_uri","order","path","type","poster","tags","details","rating","dubbed")
                .setHitsPerPage(500);
        query.setPage(0);

        loadAlgoliaData();

    }

    private void loadAlgoliaData() {

         // The callback parses the "hits" array: an error goes to checkErrorType, zero hits show
         // the no-results message, and otherwise the list is rebuilt hit by hit before showResults
         // marks favourites. A JSONException while reading the response only shows a toast.
         index.searchAsync(query, new CompletionHandler() {
            @Override
            public void requestCompleted(JSONObject content, AlgoliaException error) {
                try {
                    if (error != null) {
                        // there is an error.
                        checkErrorType();
                    } else {
                        JSONArray data = content.getJSONArray("hits");
                        if (data.length() == 0) {
                            // empty result
                            showError(R.drawable.error_icon, getString(R.string.no_results_found));
                        } else {
                            // it's good
                            items.clear();
                            for (int i = 0; i < data.length(); i++) {
                                addItemToList(data.getJSONObject(i));
                            }
                            showResults();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(SearchAnimeActivity.this, getString(R.string.error_in_showing_result), Toast.LENGTH_SHORT).show();
                }
            }
        });


    }

    /**
     * Flags each row whose objectID equals a cached favourite's anime_doc_id, stopping at the
     * first match, then hides the progress bar and error layout and redraws the list. Rows never
     * matched keep their current flag, which is why onRestart clears all flags first.
     */
    private void showResults() {

        for (int i = 0; i < items.size(); i++) {
            for (FavAnime favAnime : allFavAnime){
                if (items.get(i).getDocId().equals(favAnime.getAnime_doc_id())) {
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
     * A missing connection gets a toast and leaves the layout unchanged; any other search error
     * shows the same message as a disabled search.
     */
    private void checkErrorType() {
        if (!StaticMethods.checkConnection(this)){
            Toast.makeText(this, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
        }else {
            showErrorLayout("سوف يعود البحث للعمل مجددا في خلال ساعة!");
        }
    }

    /**
     * Builds one row from a hit. poster_uri, name, type and objectID are required, while poster,
     * dubbed, rating and details are read only when present. Any exception, including a missing
     * required field, drops just this hit because the catch below swallows it.
     */
    private void addItemToList(JSONObject jsonObject) throws JSONException {
        try {
            SearchAnimeModel searchAnimeModel = new SearchAnimeModel();
            searchAnimeModel.setPoster_uri(jsonObject.getString("poster_uri"));

            if (jsonObject.has("poster")) {

                Map<String, Object> poster = new HashMap<>();

                poster.put("large", jsonObject.getJSONObject("poster").getString("large"));
                poster.put("medium", jsonObject.getJSONObject("poster").getString("medium"));

                searchAnimeModel.setPoster(poster);
            }

            if (jsonObject.has("dubbed"))
                searchAnimeModel.setDubbed(jsonObject.getBoolean("dubbed"));

            if (jsonObject.has("rating")) {

                Map<String, Object> rating = new HashMap<>();

                rating.put("rate", jsonObject.getJSONObject("rating").getDouble("rate"));

                searchAnimeModel.setRating(rating);
            }

            if (jsonObject.has("details")) {

                Details details = new Details();

                if (jsonObject.getJSONObject("details").has("season"))
                    details.setSeason(jsonObject.getJSONObject("details").getString("season"));

                if (jsonObject.getJSONObject("details").has("year"))
                    details.setYear(jsonObject.getJSONObject("details").getString("year"));

                if (jsonObject.getJSONObject("details").has("age"))
                    details.setAge(jsonObject.getJSONObject("details").getString("age"));

                searchAnimeModel.setDetails(details);
            }

            searchAnimeModel.setName(jsonObject.getString("name"));
            searchAnimeModel.setType(jsonObject.getString("type"));
            searchAnimeModel.setDocId(jsonObject.getString("objectID"));

            // The docRef is the Firestore path of the anime, while docId is the bare objectID;
            // favourites use the path remotely and the id locally.
            searchAnimeModel.setDocRef("anime_list/" + jsonObject.getString("objectID"));

            // The tag filter only applies to a user with a stored document id who has turned on
            // the hide preference; a hit carrying the matching tag is skipped before it is added.
            if (userId != null && SharedPrefHelper.getBooleanData(this, SharedPrefHelper.HIDE_ECCHI_ANIME)) {
                if (jsonObject.has("tags")) {
                    JSONArray jsonArray = jsonObject.getJSONArray("tags");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        if (jsonArray.getString(i).equals("ايتشي")) {
                            return;
                        }
                    }

                }
            }

            items.add(searchAnimeModel);
        }catch (Exception ignore){

        }


    }

    private void uploadSearchData(String currentSearchText) {
    }

    /**
     * Reloads favourites from the local table when the activity comes back, resets every row's
     * flag and re-marks them, so adds or removes made elsewhere in the meantime are shown.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        allFavAnime.clear();
        allFavAnime = LitePal.findAll(FavAnime.class);

        for (int i = 0; i < items.size(); i++) {
            items.get(i).setUserFav(false);
        }

        showResults();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("current_search_text",currentSearchText);
        outState.putString("current_search_index",currentSearchIndex);
        outState.putInt("filter_checked_item",filterCheckedItem);
        outState.putInt("current_filter_checked_item",currentFilterCheckedItem);
    }
}
