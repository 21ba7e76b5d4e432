/*
 * Runs a search screen for anime, manga, animation and characters against Algolia indexes, shows
 * the hits in a one-column list and lets the user add or remove anime favourites. onCreate picks
 * the search type from the intent or saved state, maps it to an index name, builds the views and
 * adapters, and then calls search(). search() creates a client from keys held in shared
 * preferences and runs an async query; its callback fills items or charactersItems, and
 * showResults marks favourites against LitePal rows. Favourites are written to Firestore and
 * mirrored locally. Chips, the sort dialog and the search box all change the type, index or text,
 * then call search() again.
 */
package com.dravinor.witcher.activites.search;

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
import com.dravinor.witcher.activites.AnimeDetailsActivity;
import com.dravinor.witcher.activites.manga.MangaDetailsActivity;
import com.dravinor.witcher.animelist.Details;
import com.dravinor.witcher.characters.CharacterDetailsActivity;
import com.dravinor.witcher.characters.models.CharacterModel;
import com.dravinor.witcher.dialogs.LargeImageDialog;
import com.dravinor.witcher.litepal_models.FavAnime;
import com.dravinor.witcher.models.FavAnimeModel;
import com.dravinor.witcher.utils.FireStoreHelper;
import com.dravinor.witcher.utils.SharedPrefHelper;
import com.dravinor.witcher.utils.StaticMethods;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.chip.ChipGroup;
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

/**
 * Holds all search state in fields, so each UI callback can rebuild the query from
 * currentSearchType, currentSearchIndex and currentSearchText.
 */
public class SearchActivity extends AppCompatActivity {


    private SearchView searchView;
    private TextView errorText;
    private ImageView errorImage;
    private Button errorBtn;
    private RelativeLayout errorLayout;
    private ProgressBar progressBar;

    private Index index;
    private Client client;
    private Query query;
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private SearchAnimeAdapter adapter;
    /**
     * Result rows for every non-character type, passed to adapter when it is built; each change is
     * followed by a notify call on the adapter.
     */
    private List<SearchAnimeModel> items = new ArrayList<>();
    private SearchCharacterAdapter charactersAdapter;
    /**
     * Result rows for the characters type, shown through charactersAdapter.
     */
    private List<CharacterModel> charactersItems = new ArrayList<>();
    private String userId;
    /**
     * Local favourite rows; showResults compares each row's anime_doc_id with the bare objectID of
     * each hit.
     */
    private List<FavAnime> allFavAnime;
    /**
     * Sort choice picked in the dialog but not yet confirmed with OK.
     */
    private int filterCheckedItem = 0;
    /**
     * Confirmed sort choice (0 to 4, in dialog order); changeSearchFilter reads it to pick the
     * index name.
     */
    private int currentFilterCheckedItem = 0;
    private String currentSearchText = "";
    /**
     * Name of the Algolia index to query; it encodes both the type and the sort order.
     */
    private String currentSearchIndex = "series";
    private String currentSearchType = "anime";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        // With no "search_type" extra, the type stays "anime".
        if (getIntent().hasExtra("search_type")) {
            currentSearchType = getIntent().getStringExtra("search_type");
        }

        // Maps the type to its default-sort index; any unrecognised type value selects the
        // "characters" index.
        if (currentSearchType.equals("manga")) {
            currentSearchIndex = "manga_views_desc";
        } else if (currentSearchType.equals("anime")) {
            currentSearchIndex = "series";
        } else if (currentSearchType.equals("animation")) {
            currentSearchIndex = "all_animation_views_desc";
        } else {
            currentSearchIndex = "characters";
        }
        userId = SharedPrefHelper.getStringData(SearchActivity.this, SharedPrefHelper.user_doc_id);
        allFavAnime = LitePal.findAll(FavAnime.class);

        // The progress bar and error views must be found before search() runs, because search()
        // can call showErrorLayout right away.
        progressBar = findViewById(R.id.progress_bar);


        initToolbar();
        initErrorLayout();

        // Saved values override the intent-derived type and index, and the chips and adapters are
        // built afterwards so they reflect the restored type.
        if (savedInstanceState != null) {
            currentSearchText = savedInstanceState.getString("current_search_text");
            currentSearchIndex = savedInstanceState.getString("current_search_index");
            currentSearchType = savedInstanceState.getString("current_search_type", "anime");
            filterCheckedItem = savedInstanceState.getInt("filter_checked_item");
            currentFilterCheckedItem = savedInstanceState.getInt("current_filter_checked_item");
        }
        // The adapters must exist before search(), since clearData notifies both of them.
        initRecyclerView();
        initSearchTypeChips();
        search();


        adapter.setOnItemClickListener(new SearchAnimeAdapter.onItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Manga opens by document id alone; every other non-character type opens the anime
                // screen with its name and full document path.
                Intent intent;
                if (currentSearchType.equals("manga")) {
                    intent = new Intent(SearchActivity.this, MangaDetailsActivity.class);
                    intent.putExtra("manga_doc_id", items.get(position).getDocId());
                } else {
                    intent = new Intent(SearchActivity.this, AnimeDetailsActivity.class);
                    intent.putExtra("name", items.get(position).getName());
                    intent.putExtra("doc_ref", items.get(position).getDocRef());
                }
                startActivity(intent);

            }

            @Override
            public void onImageClicked(int position) {
                // Uses the large poster URL when the hit carried a poster object, and falls back
                // to poster_uri otherwise.
                if (items.get(position).getPoster() != null && items.get(position).getPoster().get("large") != null) {
                    LargeImageDialog.show(SearchActivity.this, items.get(position).getPoster().get("large").toString());
                } else {
                    LargeImageDialog.show(SearchActivity.this, items.get(position).getPoster_uri());
                }
            }

            @Override
            public void onHeartClicked(int position) {
                // The logged-in flag in shared preferences gates favourites; without it a toast is
                // shown and nothing changes.
                if (!SharedPrefHelper.getBooleanData(SearchActivity.this, SharedPrefHelper.logged_in)) {
                    Toast.makeText(SearchActivity.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (!items.get(position).isUserFav()) {
                    addAnimeToDatabase(position);
                } else {
                    removeAnimeFromDatabase(position);
                }
            }
        });
        charactersAdapter.setOnItemClickListener(new SearchCharacterAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent(SearchActivity.this, CharacterDetailsActivity.class);
                intent.putExtra("name", charactersItems.get(position).getName());
                intent.putExtra("doc_id", charactersItems.get(position).getDocId());
                startActivity(intent);
            }

            @Override
            public void onImageClicked(int position) {
                LargeImageDialog.show(SearchActivity.this, charactersItems.get(position).getMain_picture());

            }
        });
    }

    /**
     * Checks the chip for the current type before the listener is attached, so this initial check
     * does not start a second search.
     */
    private void initSearchTypeChips() {
        ChipGroup chipGroup = findViewById(R.id.search_type_chip_group);
        if (currentSearchType.equals("manga")) {
            chipGroup.check(R.id.manga_chip);
        } else if (currentSearchType.equals("anime")) {
            chipGroup.check(R.id.anime_chip);
        } else if (currentSearchType.equals("animation")) {
            chipGroup.check(R.id.animation_chip);
        } else {
            chipGroup.check(R.id.characters_chip);
        }
        chipGroup.setOnCheckedStateChangeListener((group, checkedIds) -> {
            // An empty selection leaves type, index and results as they were.
            if (checkedIds.isEmpty()) {
                return;
            }
            // Reads only the first checked id, so the group behaves as a single-choice selector.
            int checkedId = checkedIds.get(0);
            if (checkedId == R.id.manga_chip) {
                currentSearchType = "manga";
                currentSearchIndex = "manga_views_desc";
            } else if (checkedId == R.id.anime_chip) {
                currentSearchType = "anime";
                currentSearchIndex = "series";
            } else if (checkedId == R.id.animation_chip) {
                currentSearchType = "animation";
                currentSearchIndex = "all_animation_views_desc";
            } else if (checkedId == R.id.characters_chip) {
                currentSearchType = "characters";
                currentSearchIndex = "characters";
            }
            // Characters need their own adapter; the other three types share adapter and tell it
            // the new type so it can adjust its rows.
            if (currentSearchType.equals("characters")) {
                recyclerView.setAdapter(charactersAdapter);
            } else {
                recyclerView.setAdapter(adapter);
                adapter.setCurrentSearchType(currentSearchType);
            }
            // A new type starts from sort choice 0, which matches the default index just set
            // above.
            filterCheckedItem = 0;
            currentFilterCheckedItem = 0;

            search();
        });
    }

    /**
     * Clears the heart at once, then deletes every Firestore favourite whose anime_doc_id equals
     * this hit's docRef (for example "anime_list/abc"); each successful delete also removes local
     * rows keyed by the bare docId ("abc") and reloads allFavAnime.
     */
    private void removeAnimeFromDatabase(final int position) {
        final String docId = items.get(position).getDocId();
        // The flag and row update do not wait for Firestore, so the heart changes before the
        // network call finishes.
        items.get(position).setUserFav(false);
        adapter.notifyItemChanged(position);

        FirebaseFirestore.getInstance().collection(
                FireStoreHelper.getFavAnimeColRef(userId)
        ).whereEqualTo("anime_doc_id", items.get(position).getDocRef()).get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            // Removes every matching document, so duplicate favourites for the
                            // same title are all deleted.
                            if (task.getResult().size() > 0) {
                                for (int i = 0; i < task.getResult().size(); i++) {
                                    FirebaseFirestore.getInstance().collection(FireStoreHelper.getFavAnimeColRef(userId))
                                            .document(task.getResult().getDocuments().get(i).getId()).delete()
                                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                @Override
                                                public void onComplete(@NonNull Task<Void> task) {
                                                    if (task.isSuccessful()) {
                                                        String[] selection = {"anime_doc_id = ?", docId};
                                                        LitePal.deleteAll(FavAnime.class, selection);
                                                        allFavAnime = LitePal.findAll(FavAnime.class);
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
     * Sets the heart at once and adds a Firestore favourite holding the docRef path with views set
     * to 0; when the add completes, a LitePal row holding the bare docId is saved and appended to
     * allFavAnime so later showResults calls match it.
     */
    private void addAnimeToDatabase(final int position) {
        final String docId = items.get(position).getDocId();
        items.get(position).setUserFav(true);
        adapter.notifyItemChanged(position);

        FavAnimeModel favAnimeModel = new FavAnimeModel();
        favAnimeModel.setAnime_doc_id(items.get(position).getDocRef());
        favAnimeModel.setViews(0);
        FirebaseFirestore.getInstance().collection(FireStoreHelper.getFavAnimeColRef(userId))
                .add(favAnimeModel).addOnCompleteListener(new OnCompleteListener<DocumentReference>() {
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
        // A span count of 1 lays the grid out as a single-column list.
        layoutManager = new GridLayoutManager(this, 1);
        adapter = new SearchAnimeAdapter(this, items, currentSearchType);
        charactersAdapter = new SearchCharacterAdapter(this, charactersItems);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        if (currentSearchType.equals("characters")) {
            recyclerView.setAdapter(charactersAdapter);
        } else {
            recyclerView.setAdapter(adapter);
        }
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
        // The navigation icon closes the screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The filter action is the only menu item handled here; every other id falls
                // through.
                if (item.getItemId() == R.id.filter_search_results_action) {
                    openFilterDialog();
                }
                return false;
            }
        });
    }

    private void openFilterDialog() {
        AlertDialog.Builder alertDialog = getBuilder();
        final AlertDialog customAlertDialog = alertDialog.create();

        // The positive button exists only once the dialog is shown, so its text colour is set in
        // onShow instead of before show().
        customAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button okBtn = customAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                okBtn.setTextColor(getResources().getColor(R.color.textColor));
            }
        });

        customAlertDialog.show();
    }

    private AlertDialog.Builder getBuilder() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("الترتيب حسب");

        // The five entries are in the same order as cases 0 to 4 in changeSearchFilter; changing
        // one without the other will make the dialog pick the wrong index.
        String[] listItems = new String[5];
        listItems[0] = "الأكثر تفضيلا";
        listItems[1] = "تاريخ الانتاج (تصاعدي)";
        listItems[2] = "تاريخ الانتاج (تنازلي)";
        listItems[3] = "الاسم (تصاعدي)";
        listItems[4] = "الاسم (تنازلي)";


        // Preselects the confirmed choice; taps only update filterCheckedItem, so closing the
        // dialog without OK leaves the active sort unchanged.
        alertDialog.setSingleChoiceItems(listItems, currentFilterCheckedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                filterCheckedItem = which;
            }
        });
        alertDialog.setPositiveButton("موافق", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Commits the pending choice and runs a new search with the matching index.
                currentFilterCheckedItem = filterCheckedItem;
                changeSearchFilter();
                dialog.dismiss();

            }
        });
        return alertDialog;
    }

    /**
     * Builds the index name from the type and the confirmed sort choice; for example, type "manga"
     * with choice 2 gives "manga_year_desc". Characters always use a single index whatever the
     * choice is.
     */
    private void changeSearchFilter() {
        switch (currentSearchType) {
            case "characters":
                currentSearchIndex = "characters";
                break;
            // Because the default label shares this group, "manga" and "animation" still reach
            // their own cases below, since Java matches explicit case labels first.
            case "anime":
            // Any type without its own case takes this branch.
            default:
                // A choice outside 0 to 4 matches no case, so the index stays as it was.
                switch (currentFilterCheckedItem) {
                    case 0: //default
                        currentSearchIndex = "series";
                        break;
                    case 1: //year
                        currentSearchIndex = "series_year_asc";
                        break;
                    case 2: //year
                        currentSearchIndex = "series_year_desc";
                        break;
                    case 3: //name
                        currentSearchIndex = "series_name_asc";
                        break;
                    case 4: //name
                        currentSearchIndex = "series_name_desc";
                        break;
                }
                break;
            case "manga":
                switch (currentFilterCheckedItem) {
                    case 0: //default
                        currentSearchIndex = "manga_views_desc";
                        break;
                    case 1: //year
                        currentSearchIndex = "manga_year_asc";
                        break;
                    case 2: //year
                        currentSearchIndex = "manga_year_desc";
                        break;
                    case 3: //name
                        currentSearchIndex = "manga_name_asc";
                        break;
                    case 4: //name
                        currentSearchIndex = "manga_name_desc";
                        break;
                }
                break;
            case "animation":
                switch (currentFilterCheckedItem) {
                    case 0: //default
                        currentSearchIndex = "all_animation_views_desc";
                        break;
                    case 1: //year
                        currentSearchIndex = "all_animation_year_asc";
                        break;
                    case 2: //year
                        currentSearchIndex = "all_animation_year_desc";
                        break;
                    case 3: //name
                        currentSearchIndex = "all_animation_name_asc";
                        break;
                    case 4: //name
                        currentSearchIndex = "all_animation_name_desc";
                        break;
                }
                break;
        }
        //call search method to do a search with new filter
        search();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Expands the search box as soon as the menu is built, so the keyboard target is ready
        // without a tap.
        getMenuInflater().inflate(R.menu.search_menu3, menu);

        final MenuItem searchItem = menu.findItem(R.id.search_action);
        //Force Expand Search
        searchView = (SearchView) searchItem.getActionView();
        View v = searchView.findViewById(R.id.search_plate);
        v.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        searchView.setQueryHint(getString(R.string.activity_search_hint));
        searchItem.expandActionView();
        searchView.requestFocus();

        // Puts back restored text without submitting; the listener is attached afterwards, so this
        // setQuery triggers no search.
        if (currentSearchText != null && !currentSearchText.isEmpty()) {
            searchView.setQuery(currentSearchText, false);
        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Empty submissions are ignored and keep the previous text and results.
                if (!query.equals("")) {
                    currentSearchText = query;
                    search();
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Searching on every keystroke happens only when the "key_search" preference is
                // on; otherwise only submit searches.
                if (SharedPrefHelper.getBooleanData(SearchActivity.this, "key_search")) {
                    currentSearchText = newText;
                    search();
                }

                return false;
            }
        });
        return true;
    }

    /**
     * Each call builds a new client and index handle from the current index name, so changing the
     * type, sort or text only requires updating the fields and calling this.
     */
    private void search() {
        // When the "is_search_active" preference is off, the previous results stay and an error
        // message covers them.
        if (!SharedPrefHelper.getBooleanData(this, "is_search_active")) {
            showErrorLayout("سوف يعود البحث للعمل مجددا في خلال ساعة!");
            return;
        }
        // Existing rows are cleared before the key check, so a missing key leaves an empty list
        // under the error layout.
        clearData();
        showLoading();

        String algoliaApiKey = SharedPrefHelper.getStringData(this, "algolia_api_key");
        String algoliaAppId = SharedPrefHelper.getStringData(this, "algolia_app_id");
        // Both keys must be present and non-empty; otherwise the error layout is shown and no
        // request is sent.
        if (algoliaApiKey == null || algoliaAppId == null || algoliaApiKey.isEmpty() || algoliaAppId.isEmpty()) {
            showErrorLayout("حدث خطأ في إعدادات البحث");
            return;
        }


        client = new Client(algoliaAppId, algoliaApiKey);
        index = client.getIndex(currentSearchIndex);
        beginQuery(currentSearchText);
    }

    /**
     * Same as showError, but always uses the generic error icon.
     */
    private void showErrorLayout(String message) {
        progressBar.setVisibility(View.GONE);
        errorImage.setImageResource(R.drawable.error_icon);
        errorText.setText(message);
        errorLayout.setVisibility(View.VISIBLE);

    }

    private void clearData() {
        items.clear();
        charactersItems.clear();
        adapter.notifyDataSetChanged();
        charactersAdapter.notifyDataSetChanged();
        // Replays the list's layout animation when new results arrive.
        recyclerView.scheduleLayoutAnimation();
    }

    private void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
    }

    private void showError(int drawableId, String error_message) {
        errorImage.setImageResource(drawableId);
        errorText.setText(error_message);
        errorLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Characters request only the four fields that addCharacterToList reads; the other types
     * request the poster, details, rating, dubbed and tag fields that addItemToList reads.
     */
    private void beginQuery(String searchText) {
        if (currentSearchType.equals("characters")) {
            // One page of up to 500 hits is fetched, and the code requests no further pages.
            query = new Query(searchText).setAttributesToRetrieve("name", "main_picture", "likes", "objectID").setHitsPerPage(500);
        } else {
            query = new Query(searchText).setAttributesToRetrieve("objectID", "name", "poster_uri", "order", "path", "type", "poster", "tags", "details", "rating", "dubbed")
                    .setHitsPerPage(500);
        }

        query.setPage(0);
        loadAlgoliaData();

    }

    /**
     * The callback reads currentSearchType when the response arrives, not when the request was
     * sent.
     */
    private void loadAlgoliaData() {
        index.searchAsync(query, new CompletionHandler() {
            @Override
            public void requestCompleted(JSONObject content, AlgoliaException error) {
                try {
                    if (error != null) {
                        checkErrorType();
                    } else {
                        JSONArray databaseItems = content.getJSONArray("hits");
                        // A response with zero hits shows the no-results message and leaves both
                        // lists empty.
                        if (databaseItems.length() == 0) {
                            showError(R.drawable.error_icon, getString(R.string.no_results_found));
                            return;
                        }
                        // Clears again because another response may have filled the lists since
                        // clearData ran, for example when searching on each keystroke.
                        items.clear();
                        charactersItems.clear();
                        for (int i = 0; i < databaseItems.length(); i++) {
                            if (currentSearchType.equals("characters")) {
                                addCharacterToList(databaseItems.getJSONObject(i));
                            } else
                                addItemToList(databaseItems.getJSONObject(i));
                        }
                        showResults();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(SearchActivity.this, getString(R.string.error_in_showing_result), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Every field is required; if any is missing, the exception is caught and the hit is skipped
     * without a message.
     */
    private void addCharacterToList(JSONObject characterObj) throws JSONException {
        try {
            CharacterModel characterModel = new CharacterModel();
            characterModel.setMain_picture(characterObj.getString("main_picture"));
            characterModel.setName(characterObj.getString("name"));
            // docRef is the Firestore path "characters_list/" plus objectID, and docId is the bare
            // objectID.
            characterModel.setDocRef("characters_list/" + characterObj.getString("objectID"));
            characterModel.setDocId(characterObj.getString("objectID"));
            characterModel.setLikes(characterObj.getInt("likes"));

            charactersItems.add(characterModel);
        } catch (Exception e) {
        }

    }

    /**
     * For each non-character row, scans allFavAnime and sets the flag on the first match. Flags
     * are only ever set to true here, so callers that need removed favourites cleared must reset
     * the flags first.
     */
    private void showResults() {
        if (!currentSearchType.equals("characters")) {
            for (int i = 0; i < items.size(); i++) {
                for (FavAnime fav : allFavAnime) {
                    if (items.get(i).getDocId().equals(fav.getAnime_doc_id())) {
                        items.get(i).setUserFav(true);
                        break;
                    }
                }
            }
            adapter.notifyDataSetChanged();
        } else {
            charactersAdapter.notifyDataSetChanged();
        }
        progressBar.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
    }

    /**
     * With no connection only a toast appears; any other failure shows the load-error layout.
     */
    private void checkErrorType() {
        if (!StaticMethods.checkConnection(this)) {
            Toast.makeText(this, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
        } else {
            showErrorLayout("حدث خطأ في التحميل");
        }
    }

    /**
     * poster_uri, name, type and objectID are required; a missing one throws, the exception is
     * caught, and the hit is skipped. poster, dubbed, rating and details are optional and filled
     * only when present.
     */
    private void addItemToList(JSONObject searchObj) throws JSONException {
        try {
            SearchAnimeModel searchAnimeModel = new SearchAnimeModel();
            searchAnimeModel.setPoster_uri(searchObj.getString("poster_uri"));
            if (searchObj.has("poster")) {
                Map<String, Object> posterMap = new HashMap<>();
                // A poster object must contain both "large" and "medium", otherwise the whole hit
                // is skipped.
                posterMap.put("large", searchObj.getJSONObject("poster").getString("large"));
                posterMap.put("medium", searchObj.getJSONObject("poster").getString("medium"));
                searchAnimeModel.setPoster(posterMap);
            }
            if (searchObj.has("dubbed")) {
                searchAnimeModel.setDubbed(searchObj.getBoolean("dubbed"));
            }
            if (searchObj.has("rating")) {
                Map<String, Object> ratingMap = new HashMap<>();
                ratingMap.put("rate", searchObj.getJSONObject("rating").getDouble("rate"));
                searchAnimeModel.setRating(ratingMap);
            }
            if (searchObj.has("details")) {
                Details details = new Details();
                if (searchObj.getJSONObject("details").has("season")) {
                    details.setSeason(searchObj.getJSONObject("details").getString("season"));
                }
                if (searchObj.getJSONObject("details").has("year")) {
                    details.setYear(searchObj.getJSONObject("details").getString("year"));
                }
                if (searchObj.getJSONObject("details").has("age")) {
                    details.setAge(searchObj.getJSONObject("details").getString("age"));
                }
                searchAnimeModel.setDetails(details);
            }
            searchAnimeModel.setName(searchObj.getString("name"));
            searchAnimeModel.setType(searchObj.getString("type"));
            searchAnimeModel.setDocId(searchObj.getString("objectID"));
            // Manga hits point into "manga_list/" and every other non-character type into
            // "anime_list/"; the favourite code stores and queries this path.
            if (currentSearchType.equals("manga")) {
                searchAnimeModel.setDocRef("manga_list/" + searchObj.getString("objectID"));
            } else {
                searchAnimeModel.setDocRef("anime_list/" + searchObj.getString("objectID"));
            }
            // Skip ecchi-tagged titles when the user chose to hide them
            if (userId != null) {
                // The tag filter applies only when a user id is stored and the hide preference is
                // on; a matching tag returns before items.add, so the hit is dropped.
                if (SharedPrefHelper.getBooleanData(this, SharedPrefHelper.HIDE_ECCHI_ANIME)) {
                    if (searchObj.has("tags")) {
                        JSONArray tags = searchObj.getJSONArray("tags");
                        for (int i1 = 0; i1 < tags.length(); i1++) {
                            if (tags.getString(i1).equals("ايتشي")) {
                                return;
                            }
                        }
                    }
                }

            }
            items.add(searchAnimeModel);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads favourites from LitePal when the user comes back from another screen, resets every
     * flag to false and re-marks them, so favourites removed elsewhere no longer show a filled
     * heart.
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
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("current_search_text", currentSearchText);
        outState.putString("current_search_index", currentSearchIndex);
        outState.putString("current_search_type", currentSearchType);
        outState.putInt("filter_checked_item", filterCheckedItem);
        outState.putInt("current_filter_checked_item", currentFilterCheckedItem);
    }
}
