/*
 * Shows the manga catalogue as a three-column grid that fills page by page. The data comes from
 * the Firestore collection manga_list or, when the shared preference is_search_active is set, from
 * an Algolia index named manga. reload() is the single entry point: it wipes the list and paging
 * state, shows the spinner and picks a source. Each source appends models to the shared items list
 * and then calls showResults with the count and start position of the new rows. The endless scroll
 * listener asks the same source for the next page, using lastVisible as the Firestore cursor or
 * algoliaPageNumber for Algolia. Failures and empty first loads switch to the error layout, whose
 * button calls reload() again.
 */
package com.dravinor.witcher.activites.manga;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.view.MenuHost;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.algolia.search.saas.AlgoliaException;
import com.algolia.search.saas.Client;
import com.algolia.search.saas.CompletionHandler;
import com.algolia.search.saas.Index;
import com.algolia.search.saas.Query;
import com.dravinor.witcher.EndlessRecyclerViewScrollListener;
import com.dravinor.witcher.R;
import com.dravinor.witcher.activites.search.SearchActivity;
import com.dravinor.witcher.adapters.MangaListAdapter;
import com.dravinor.witcher.animelist.Details;
import com.dravinor.witcher.utils.FireStoreHelper;
import com.dravinor.witcher.utils.SharedPrefHelper;
import com.dravinor.witcher.utils.StaticMethods;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MangaListFragment extends Fragment {


    private static final Log log = LogFactory.getLog(MangaListFragment.class);
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private ProgressBar progressBar;
    private LinearLayout loadMoreLayout;
    /**
     * Set once a Firestore page returns fewer than ANIME_NUMBER_OF_ITEMS documents. While it is
     * set, scrolling requests nothing more. clearData resets it.
     */
    private boolean isLastItemReached;
    /**
     * Last document of the latest full Firestore page, passed to startAfter as the cursor for the
     * next page. It is null after clearData.
     */
    private DocumentSnapshot lastVisible;

    /**
     * The adapter is built on this same list instance, so every add or clear here must be followed
     * by an adapter notify call.
     */
    private List<MangaModel> items = new ArrayList<>();

    private RelativeLayout errorLayout;
    private ImageView errorImage;
    private TextView errorText;
    private Button errorBtn;


    private Query query;
    private Index index;
    /**
     * Zero-based Algolia page to request. reload resets it to 0, and each load-more increments it
     * before querying.
     */
    private int algoliaPageNumber = 0;
    private String queryType;
    private String userId;
    private MangaListAdapter adapter;
    private EndlessRecyclerViewScrollListener scrollListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_manga_list, container, false);

        // Without a context the preference reads and adapter setup below cannot run, so the bare
        // inflated view is returned and no data is loaded.
        if (getContext() == null) return view;

        // userId only gates the tag filter in addObjectToItems. When it is null that filter is
        // never applied.
        userId = SharedPrefHelper.getStringData(getContext(), SharedPrefHelper.user_doc_id);
        progressBar = view.findViewById(R.id.progress_bar);
        loadMoreLayout = view.findViewById(R.id.progress_bar_layout);
        SwipeRefreshLayout pullToRefresh = view.findViewById(R.id.swipe_refresh_layout);

        // initRecyclerView must run first because it creates the adapter used just below and the
        // layoutManager the scroll listener needs.
        initRecyclerView(view);
        initErrorLayout(view);

        adapter.setOnItemClickListener(new MangaListAdapter.OnMangaClickListener() {
            @Override
            public void onMangaClick(int position) {
                Intent i = new Intent(getContext(), MangaDetailsActivity.class);
                // position indexes the same items list the adapter displays, so it maps straight
                // to a model.
                i.putExtra("manga_doc_id", items.get(position).getDocId());
                startActivity(i);
            }
        });


        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
                // The swipe spinner is stopped at once, because reload shows its own progress bar
                // while the request runs.
                pullToRefresh.setRefreshing(false);
            }
        });


        // define scroll listener
        scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, int lastVisibleItemPosition, RecyclerView view) {
                // Once the Firestore source has reported its last page, nothing more is requested.
                if (!isLastItemReached) {
                    loadMoreLayout.setVisibility(View.VISIBLE);
                    // The source is read from the preference again at each scroll, which matches
                    // the choice made in checkLoadType.
                    if (SharedPrefHelper.getBooleanData(getContext(), "is_search_active")) {
                        // increment page number to get the next page
                        algoliaPageNumber++;
                        beginQuery(algoliaPageNumber);
                    } else {

                        FirebaseFirestore.getInstance().collection("manga_list")
                                .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                                .startAfter(lastVisible)
                                .get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                            @Override
                            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                if (task.isSuccessful()) {
                                    if (task.getResult() != null) {
                                        // New rows start after the current ones. For example, with
                                        // 40 items loaded and a page whose 20 documents all pass
                                        // the filter, showResults receives (20, 40).
                                        int firstItemToInsertPosition = items.size();
                                        for (DocumentSnapshot documentSnapshot : task.getResult()) {
                                            addObjectToItems(documentSnapshot);
                                        }
                                        updateLastVisible(task);
                                        // The count comes from how much the list grew, not from
                                        // the snapshot size, because addObjectToItems may skip
                                        // documents.
                                        showResults(items.size() - firstItemToInsertPosition, firstItemToInsertPosition);
                                    }
                                } else {
                                    if (task.getException() != null) {
                                        StaticMethods.printError(task.getException().getMessage());
                                    }
                                }
                            }
                        });
                    }
                }
            }
        };
        // Adds the scroll listener to RecyclerView
        recyclerView.addOnScrollListener(scrollListener);
        // The scroll listener must exist before reload runs, because clearData calls
        // scrollListener.resetState().
        reload();
        return view;
    }


    /**
     * Order matters: clear the old rows and cursors, show the spinner, then start the request for
     * the chosen source.
     */
    public void reload() {
        clearData();
        showLoading();
        checkLoadType();
    }

    public void clearData() {
        // The adapter is notified only when rows were actually removed, which avoids a full redraw
        // of an already empty grid.
        if (items.size() > 0) {
            items.clear();
            adapter.notifyDataSetChanged();
        }
        algoliaPageNumber = 0;
        isLastItemReached = false;
        lastVisible = null;
        // Resets the endless listener's counters so it can trigger again from the top of the new
        // list.
        scrollListener.resetState();
    }

    public void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
    }



    private void checkLoadType() {
        try {

            // requireContext throws if the fragment is detached, and the catch below swallows that
            // and any other exception.
            if (SharedPrefHelper.getBooleanData(requireContext(), "is_search_active")) {
                // search with algolia
                searchWithAlgolia("manga");
            } else {
                loadWithFirebase();
            }

        } catch (Exception e) {

        }
    }


    // search with algolia
    private void searchWithAlgolia(String from) {
        // Repeats the clearing done by reload, so an Algolia search always starts from an empty
        // list and page 0.
        clearData();
        showLoading();

        String algoliaAppId = SharedPrefHelper.getStringData(getContext(),
                "algolia_app_id");
        String algoliaBrowseApiKey = SharedPrefHelper.getStringData(getContext(),
                "algolia_browse_api_key");
        Boolean isSearchActive = SharedPrefHelper.getBooleanData(getContext(),
                "is_search_active");

        // The app id and browse key are read from shared preferences rather than held in the code.
        Client client = new Client(algoliaAppId, algoliaBrowseApiKey);
        index = client.getIndex(from);

        // The query starts only when a key was stored and search is still active. Otherwise the
        // spinner stays up and nothing loads.
        if (algoliaBrowseApiKey != null && isSearchActive) {
            beginQuery(algoliaPageNumber);
        }

    }

    private void beginQuery(int page) {
        // A fresh Query is built for each page with a fixed attribute list and 100 hits per page.
        // Only setPage differs between calls.
        this.query = new Query()
                .setAttributesToRetrieve("objectID", "name", "tags", "poster_uri", "order",
                        "path", "type", "poster", "aniList_poster", "details")
                .setHitsPerPage(100);

        query.setPage(page);
        loadAlgoliaData();
    }

    private void loadAlgoliaData() {

        // The result arrives in the CompletionHandler, where content holds a hits array with one
        // record per manga.
        index.browseAsync(query, new CompletionHandler() {
            @Override
            public void requestCompleted(JSONObject content, AlgoliaException error) {
                try {
                    if (error != null) {
                        showMessage("خطأ في التحميل!");
                        android.util.Log.e("algolia error", error.getMessage());
                        return;
                    }

                    JSONArray hits = content.getJSONArray("hits");

                    // The no-results message appears only when the first load is empty. An empty
                    // later page takes the else branch, inserts zero rows and just hides the
                    // load-more row.
                    if (hits.length() == 0 && items.size() == 0) {
                        showMessage("لا يوجد نتائج!");
                    } else {
                        int firstItemToInsertPosition = items.size();
                        for (int i = 0; i < hits.length(); ++i) {
                            JSONObject jsonObject = hits.getJSONObject(i);
                            addItemToList(jsonObject);
                        }

                        // Counted from how much the list grew, because addItemToList drops any hit
                        // that throws while being parsed.
                        int newItemsCount = items.size() - firstItemToInsertPosition;
                        showResults(newItemsCount, firstItemToInsertPosition);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getContext(), getString(R.string.error_in_showing_result),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Builds one MangaModel from a hit. Optional fields are read only when present. name and
     * objectID are required, and a hit missing them, or a poster without large or medium, throws
     * inside the try and is not added.
     */
    private void addItemToList(JSONObject jsonObject) throws JSONException {
        try {
            MangaModel mangaModel = new MangaModel();
            //get poster uri
            if (jsonObject.has("poster_uri")) {
                mangaModel.setPoster_uri(jsonObject.getString("poster_uri"));
            }

            if (jsonObject.has("poster")) {
                Map<String, Object> taskMap = new HashMap<>();
                taskMap.put("large", jsonObject.getJSONObject("poster").getString("large"));
                taskMap.put("medium", jsonObject.getJSONObject("poster").getString("medium"));
                mangaModel.setPoster(taskMap);
            }

            if (jsonObject.has("aniList_poster")) {
                Map<String, Object> taskMap = new HashMap<>();
                taskMap.put("large", jsonObject.getJSONObject("aniList_poster").getString("large"));
                taskMap.put("medium", jsonObject.getJSONObject("aniList_poster").getString("medium"));
                mangaModel.setAniList_poster(taskMap);
            }

            //get name
            mangaModel.setName(jsonObject.getString("name"));

            //get type
            if (jsonObject.has("type")) {
                mangaModel.setType(jsonObject.getString("type"));
            }

            //get docId
            mangaModel.setDocId(jsonObject.getString("objectID"));
            // docRef uses the same manga_list/<id> form that addObjectToItems builds, so both
            // sources produce matching references.
            mangaModel.setDocRef("manga_list/" + jsonObject.getString("objectID"));


            //get release year
            if (jsonObject.has("details")) {
                // Details is set only when year is present and not JSON null, and year is the only
                // field copied.
                if (!jsonObject.getJSONObject("details").isNull("year")) {
                    Details details = new Details();
                    details.setYear(jsonObject.getJSONObject("details").getString("year"));
                    mangaModel.setDetails(details);
                }
            }

            items.add(mangaModel);
        } catch (Exception e) {

        }
    }

    /**
     * Loads the first page of manga_list, limited to ANIME_NUMBER_OF_ITEMS documents and with no
     * cursor.
     */
    private void loadWithFirebase() {

        FirebaseFirestore.getInstance().collection("manga_list")
                .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                .get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                // The fragment may have been detached while the request ran, and getResources and
                // the views would then be unusable.
                if (!isAdded()) return;
                if (task.isSuccessful()) {
                    // An empty collection shows the no-data message instead of an empty grid.
                    if (task.getResult().size() == 0) {
                        showMessage("لا يوجد بيانات!");
                    } else {
                        if (task.getResult() != null) {
                            int firstItemToInsertPosition = items.size();
                            for (DocumentSnapshot documentSnapshot : task.getResult()) {
                                addObjectToItems(documentSnapshot);
                            }
                            updateLastVisible(task);
                            showResults(items.size() - firstItemToInsertPosition, firstItemToInsertPosition);
                        }
                    }

                } else {
                    if (task.getException() != null) {
                        StaticMethods.printError(task.getException().getMessage());
                    }
                    showMessage(getResources().getString(R.string.error_in_loading));
                }
            }
        });


    }


    public void showResults(int newItemCount, int firstItemToInsertPosition) {

        // Hides the load-more row used by paging. On a first load it is already hidden.
        if (loadMoreLayout.getVisibility() == View.VISIBLE) {
            loadMoreLayout.setVisibility(View.GONE);
        }

        // Only the inserted range is announced, so existing rows stay bound and in place while a
        // page is appended.
        adapter.notifyItemRangeInserted(firstItemToInsertPosition, newItemCount);
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }


    private void updateLastVisible(Task<QuerySnapshot> task) {
        if (task.getResult() != null) {
            // A short page means the collection is exhausted. For example, a page size of 20 that
            // returns 12 documents sets isLastItemReached and leaves lastVisible unchanged.
            if (task.getResult().size() < FireStoreHelper.ANIME_NUMBER_OF_ITEMS) {
                isLastItemReached = true;
            } else {
                // The cursor is the raw last document even if addObjectToItems filtered it out, so
                // no document is fetched twice.
                lastVisible = task.getResult().getDocuments().get(task.getResult().size() - 1);
            }
        }
    }

    private void addObjectToItems(DocumentSnapshot documentSnapshot) {
        MangaModel mangaModel = documentSnapshot.toObject(MangaModel.class);
        if (mangaModel != null) {
            mangaModel.setDocRef("manga_list/" + mangaModel.getDocId());
            // The tag filter runs only with a stored user id and the HIDE_ECCHI_ANIME preference
            // on. A model with a tag equal to the fixed string returns here before being added.
            if (userId != null &&
                    SharedPrefHelper.getBooleanData(getContext(), SharedPrefHelper.HIDE_ECCHI_ANIME)) {
                if (mangaModel.getTags() != null) {
                    for (int i = 0; i < mangaModel.getTags().size(); i++) {
                        if (mangaModel.getTags().get(i).equals("ايتشي")) {
                            return;
                        }
                    }
                }
            }
            items.add(mangaModel);
        }
    }


    // ================ message methods ==============
    public void showMessage(String message) {
        // Replaces both the spinner and the grid with the error layout. The retry button is shown
        // for every message, including the empty-result ones.
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        errorImage.setImageResource(R.drawable.cancle_icon);
        errorText.setText(message);
        errorBtn.setVisibility(View.VISIBLE);
    }


    // ================= initialize ==================
    private void initErrorLayout(View view) {
        errorLayout = view.findViewById(R.id.loading_error_layout);
        errorImage = view.findViewById(R.id.loading_error_image);
        errorText = view.findViewById(R.id.loading_error_message);
        errorBtn = view.findViewById(R.id.loading_error_btn);
        errorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry runs the full reload, so the data source is chosen again from the current
                // preference.
                reload();
            }
        });
    }

    private void initRecyclerView(View view) {
        recyclerView = view.findViewById(R.id.anime_list_recycler_view);
        // Three columns per row.
        layoutManager = new GridLayoutManager(getContext(), 3);
        adapter = new MangaListAdapter(getContext(), items);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The provider is bound to the view lifecycle at RESUMED, so the search item is present
        // only while this view is resumed.
        MenuHost menuHost = requireActivity();
        menuHost.addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                // Empties the host menu first, so only the items from search_menu appear.
                menu.clear();
                menuInflater.inflate(R.menu.search_menu, menu);
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.search_action) {
                    Intent i = new Intent(getContext(), SearchActivity.class);
                    // Passes manga as search_type to SearchActivity.
                    i.putExtra("search_type", "manga");
                    startActivity(i);
                    return true;
                }
                return false;
            }
        }, this.getViewLifecycleOwner(), Lifecycle.State.RESUMED);

    }
}
