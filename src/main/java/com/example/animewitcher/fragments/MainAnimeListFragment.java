/*
 * Shows a three-column grid of anime loaded either from Algolia browse pages or from paged
 * Firestore queries, choosing the source from the stored "is_search_active" flag and the query
 * type. reload() resets paging state, shows the spinner and calls checkLoadType, which starts
 * either searchWithAlgolia, then beginQuery and loadAlgoliaData, or loadWithFirebase. Both paths
 * convert results into the shared items list that the adapter reads, then showResults notifies
 * only the newly inserted range. The endless scroll listener fetches further pages, either the
 * next Algolia page number or a Firestore query continuing after lastVisible. Views and the scroll
 * listener must be bound in onCreateView before reload or any show method runs.
 */
package com.example.animewitcher.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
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
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.algolia.search.saas.AlgoliaException;
import com.algolia.search.saas.Client;
import com.algolia.search.saas.CompletionHandler;
import com.algolia.search.saas.Index;
import com.algolia.search.saas.Query;
import com.example.animewitcher.EndlessRecyclerViewScrollListener;
import com.example.animewitcher.R;
import com.example.animewitcher.activites.AnimeDetailsActivity;
import com.example.animewitcher.adapters.AnimeListAdapter;
import com.example.animewitcher.animelist.AnimeListQueries;
import com.example.animewitcher.animelist.Details;
import com.example.animewitcher.filters.AnimeFilters;
import com.example.animewitcher.models.AnimeModel;
import com.example.animewitcher.utils.FireStoreHelper;
import com.example.animewitcher.utils.SharedPrefHelper;
import com.example.animewitcher.utils.StaticMethods;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainAnimeListFragment extends Fragment {

    private GridLayoutManager layoutManager;
    private AnimeListAdapter adapter;
    private ProgressBar progressBar;
    private LinearLayout loadMoreLayout;
    private RecyclerView recyclerView;
    private TextView errorText;
    private ImageView errorImage;
    private Button errorBtn;
    private RelativeLayout errorLayout;
    private EndlessRecyclerViewScrollListener scrollListener;
    private String seasonName;
    private TextView seasonNameTextView;
    /**
     * Last document of the most recent full Firestore page, used as the cursor for the next page;
     * null after clearData so the next query starts from the beginning.
     */
    private DocumentSnapshot lastVisible;
    /**
     * Set only by updateLastVisible when a Firestore page comes back short; onLoadMore stops
     * paging while it is true, and clearData resets it.
     */
    private boolean isLastItemReached;
    /**
     * The list given to the adapter; both loaders append to it and then tell the adapter which
     * range was inserted.
     */
    private List<AnimeModel> items = new ArrayList<>();
    /**
     * Defaults to "all" in checkLoadType; with search active, "all" and "all_animation" route
     * loading to Algolia instead of Firestore.
     */
    private String queryType;
    private boolean showSeasonTitle = false;

    //search
    private Query query;
    private Index index;
    /**
     * Page index passed to Query.setPage, starting at 0; clearData resets it and onLoadMore
     * increments it before each further Algolia request.
     */
    private int algoliaPageNumber;

    //pref
    private String userId;

    public MainAnimeListFragment() {
        algoliaPageNumber = 0;
    }

    /**
     * Builds one AnimeModel from an Algolia hit. Optional fields are guarded with has(), but name
     * and objectID are read unconditionally, so a hit lacking them throws JSONException up to
     * loadAlgoliaData.
     */
    private void addItemToList(JSONObject jsonObject) throws JSONException {
        AnimeModel animeModel = new AnimeModel();
        if (jsonObject.has("poster_uri"))
            animeModel.setPoster_uri(jsonObject.getString("poster_uri"));

        // Only the "large" and "medium" keys are copied, and both must exist inside the poster
        // object or getString throws.
        if (jsonObject.has("poster")){
            Map<String, Object> map = new HashMap<>();
            map.put("large", jsonObject.getJSONObject("poster").getString("large"));
            map.put("medium", jsonObject.getJSONObject("poster").getString("medium"));
            animeModel.setPoster(map);
        }
        if (jsonObject.has("aniList_poster")){
            Map<String, Object> map = new HashMap<>();
            map.put("large", jsonObject.getJSONObject("aniList_poster").getString("large"));
            map.put("medium", jsonObject.getJSONObject("aniList_poster").getString("medium"));
            animeModel.setAniList_poster(map);
        }


        animeModel.setName(jsonObject.getString("name"));
        // A missing type is only logged with the objectID; the item is still added.
        if (jsonObject.has("type")) {
            animeModel.setType(jsonObject.getString("type"));
        } else
            Log.e("anime_id ", jsonObject.getString("objectID"));

        animeModel.setDocId(jsonObject.getString("objectID"));
        // For example, objectID "abc" gives "anime_list/abc", which is later passed to the details
        // screen as "doc_ref".
        animeModel.setDocRef("anime_list/" + jsonObject.getString("objectID"));

        if (jsonObject.has("details")){
            // isNull is also true for an absent key, so details are set only when a year value is
            // present and non-null.
            if (!jsonObject.getJSONObject("details").isNull("year")){
                Details details = new Details();
                details.setYear(jsonObject.getJSONObject("details").getString("year"));
                animeModel.setDetails(details);
            }

        }

        if (jsonObject.has("dubbed")){
            animeModel.setDubbed(jsonObject.getBoolean("dubbed"));
        }

        try {
            // The filter runs only when a user id is stored and the hide preference is on; any tag
            // equal to the compared string returns before items.add, so the hit is dropped.
            if (userId != null && SharedPrefHelper.getBooleanData(getContext(), SharedPrefHelper.HIDE_ECCHI_ANIME) && jsonObject.has("tags")) {

                JSONArray arr = jsonObject.getJSONArray("tags");
                for (int i = 0; i < arr.length(); i++) {
                    if (arr.getString(i).equals("ايتشي"))
                        return;
                }
            }
        } catch (NullPointerException e) {}


        items.add(animeModel);
    }

    /**
     * Firestore counterpart of addItemToList: maps the snapshot with toObject, sets the doc ref
     * from the document id and applies the same tag filter. Any exception is swallowed, so a
     * document that fails to map is skipped.
     */
    private void addObjectToItems(DocumentSnapshot data) {
        try {
            AnimeModel animeModel = data.toObject(AnimeModel.class);
            if (animeModel != null) {

                animeModel.setDocRef(FireStoreHelper.createAnimeDocRef(data.getId()));
                if (userId != null && SharedPrefHelper.getBooleanData(getContext(), SharedPrefHelper.HIDE_ECCHI_ANIME) && animeModel.getTags()!= null) {
                    for (int i = 0; i < animeModel.getTags().size(); i++) {

                        if (animeModel.getTags().get(i).equals("ايتشي"))
                            return;
                    }
                }


                items.add(animeModel);

            }
        } catch (Exception ignored) {

        }
    }
    /**
     * The query is built once and reused, so later calls only change the page. It asks for 100
     * hits and retrieves only the attributes addItemToList reads. It needs index, which
     * searchWithAlgolia assigns.
     */
    private void beginQuery(int pageNumber) {
        if (query == null) {
            query = new Query()
                    .setAttributesToRetrieve("objectID", "name", "tags", "poster_uri", "order", "path", "type", "poster", "aniList_poster", "details", "dubbed")
                    .setHitsPerPage(100);
        }
        query.setPage(pageNumber);
        loadAlgoliaData();
    }

    private void changeSeasonTitleState() {
        // setShowSeasonTitle may run before onCreateView binds the text view; onCreateView calls
        // this again, so the stored title is applied then.
        if (seasonNameTextView == null || getContext() == null) return;
        if (showSeasonTitle) {
            seasonNameTextView.setText(seasonName);
            seasonNameTextView.setVisibility(View.VISIBLE);
        } else {
            seasonNameTextView.setVisibility(View.GONE);

        }
    }

    /**
     * Search active with "all" browses the "series_name_asc" index, search active with
     * "all_animation" browses "all_animation", and every other case loads from Firestore.
     * Exceptions here are swallowed.
     */
    private void checkLoadType() {
        if (queryType == null)
            queryType = "all";
        try {
            if (SharedPrefHelper.getBooleanData(requireContext(), "is_search_active") && queryType.equals("all"))
                searchWithAlgolia("series_name_asc");
            else if (SharedPrefHelper.getBooleanData(requireContext(), "is_search_active") && queryType.equals("all_animation"))
                searchWithAlgolia("all_animation");
            else
                loadWithFirebase();
        } catch (Exception ignored) {
        }

    }

    private void initErrorLayout(View view) {
        errorLayout = view.findViewById(R.id.loading_error_layout);
        errorImage = view.findViewById(R.id.loading_error_image);
        errorText = view.findViewById(R.id.loading_error_message);
        errorBtn = view.findViewById(R.id.loading_error_btn);

        // Retrying reruns the full reload: clear, show loading, then choose the source again.
        errorBtn.setOnClickListener(view12 -> reload());

    }


    private void initRecyclerView(View view) {
        recyclerView = view.findViewById(R.id.anime_list_recycler_view);
        // Three columns per row.
        layoutManager = new GridLayoutManager(getContext(), 3);
        adapter = new AnimeListAdapter(getContext(), items);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Browses the current index asynchronously with the shared query. On error it shows a message.
     * An empty page shows "no results" only when nothing is loaded yet; otherwise zero items are
     * reported as inserted.
     */
    private void loadAlgoliaData() {
        index.browseAsync(query, new CompletionHandler() {
            @Override
            public void requestCompleted(JSONObject jsonObjectPage, AlgoliaException e) {
                try {
                    if (e != null) {
                        showMessage("خطأ في التحميل!");
                        return;

                    }
                    JSONArray array = jsonObjectPage.getJSONArray("hits");
                    if (array.length() == 0 && items.size() == 0) {
                        showMessage("لا يوجد نتائج!");
                        return;
                    }

                    // The inserted count is measured after conversion, so filtered hits are
                    // excluded: with 40 items already loaded and 100 hits of which 3 are dropped,
                    // showResults gets 97 items starting at position 40.
                    int positionStart = items.size();

                    for (int i = 0; i < array.length(); i++) {
                        addItemToList(array.getJSONObject(i));
                    }

                    int numberOfItem = items.size() - positionStart;
                    showResults(numberOfItem, positionStart);
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                    Toast.makeText(getContext(), getString(R.string.error_in_showing_result), Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * Loads the first Firestore page; passing false and a null cursor asks AnimeListQueries for
     * the starting query.
     */
    private void loadWithFirebase() {

        AnimeListQueries.getMainQuery(false, queryType, null, getContext()).get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        // The callback can arrive after the fragment has been detached, when
                        // getResources and view updates would fail.
                        if (!isAdded()) return;

                        if (task.isSuccessful()) {
                            if (task.getResult().size() == 0) {
                                showMessage("لا يوجد بيانات!");
                                return;
                            }
                            if (task.getResult() != null) {
                                // Range bookkeeping matches the Algolia path: only documents that
                                // pass addObjectToItems are counted.
                                int positionStart = items.size();
                                for (DocumentSnapshot data : task.getResult())
                                    addObjectToItems(data);
                                updateLastVisible(task);
                                showResults(items.size() - positionStart, positionStart);
                            }
                        } else {
                            if (task.getException() != null)
                                StaticMethods.printError(task.getException().getMessage());
                            showMessage(getResources().getString(R.string.error_in_loading));

                        }
                    }
                });
    }

    /**
     * Reads the Algolia app id and browse key from preferences and points index at the named index
     * on each call, while the query object is kept. The request starts only when the key is
     * present and the search flag is still set.
     */
    private void searchWithAlgolia(String algoliaIndex) {
        clearData();
        showLoading();

        items.clear();
        String algoliaAppId = SharedPrefHelper.getStringData(getContext(), "algolia_app_id");
        String algoliaApiKey = SharedPrefHelper.getStringData(getContext(), "algolia_browse_api_key");
        Boolean isSearchActive = SharedPrefHelper.getBooleanData(getContext(), "is_search_active");


        Client client = new Client(algoliaAppId, algoliaApiKey);
        index = client.getIndex(algoliaIndex);

        if (algoliaApiKey != null && isSearchActive) {
            // algoliaPageNumber was just reset to 0 by clearData, so this always fetches the first
            // page.
            beginQuery(algoliaPageNumber);
        }
    }

    /**
     * A page with fewer documents than FireStoreHelper.ANIME_NUMBER_OF_ITEMS marks the end;
     * otherwise its last document becomes the cursor. On a short page the cursor is left
     * unchanged.
     */
    private void updateLastVisible(Task<QuerySnapshot> task) {
        if (task.getResult() != null) {
            if (task.getResult().size() < FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                isLastItemReached = true;
            else
                lastVisible = task.getResult().getDocuments().get(task.getResult().size() - 1);
        }
    }

    /**
     * Resets everything paging depends on, and the scroll listener's own state, so onLoadMore can
     * fire again from the top. The adapter is notified only when there was something to remove. It
     * needs adapter and scrollListener, which exist only after onCreateView.
     */
    public void clearData() {
        if (items.size() > 0) {
            items.clear();
            adapter.notifyDataSetChanged();
        }
        algoliaPageNumber = 0;
        isLastItemReached = false;
        lastVisible = null;
        scrollListener.resetState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.anime_list_fragment2, container, false);

        // Without a context the bare view is returned and nothing is bound.
        if (getContext() == null)
            return view;

        // A null user id disables the tag filter in both converters.
        userId = SharedPrefHelper.getStringData(getContext(), SharedPrefHelper.user_doc_id);
        progressBar = view.findViewById(R.id.progress_bar);
        loadMoreLayout = view.findViewById(R.id.progress_bar_layout);
        seasonNameTextView = view.findViewById(R.id.season_name_text_view);
        SwipeRefreshLayout pullToRefresh = view.findViewById(R.id.swipe_refresh_layout);

        changeSeasonTitleState();
        initRecyclerView(view);
        initErrorLayout(view);

        // Positions index straight into items, so the clicked item's name and doc ref go to the
        // details screen.
        adapter.setOnItemClickListener(new AnimeListAdapter.onItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent(getContext(), AnimeDetailsActivity.class);
                intent.putExtra("name", items.get(position).getName());
                intent.putExtra("doc_ref", items.get(position).getDocRef());
                startActivity(intent);
            }
        });

        // The swipe indicator is hidden at once; the fragment's own progress bar shows loading
        // instead.
        pullToRefresh.setOnRefreshListener(() -> {
            reload();
            pullToRefresh.setRefreshing(false);
        });

        // Called by the endless listener near the end of the list; it loads the next page from
        // whichever source checkLoadType would choose for the current query type.
        scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, int lastItemPosition, RecyclerView view) {

                //no more items to load
                if (isLastItemReached) return;

                // The footer spinner is hidden again in showResults once the page arrives.
                loadMoreLayout.setVisibility(View.VISIBLE);

                if ((SharedPrefHelper.getBooleanData(getContext(), "is_search_active") && queryType.equals("all")) ||
                        (SharedPrefHelper.getBooleanData(getContext(), "is_search_active") && queryType.equals("all_animation"))
                ) {
                    // The page number advances before the request, so after the first page the
                    // next call asks for page 1.
                    algoliaPageNumber++;
                    beginQuery(algoliaPageNumber);
                } else {
                    // Passing true with lastVisible continues after the last document of the
                    // previous full page.
                    AnimeListQueries.getMainQuery(true, queryType, lastVisible, getContext()).get()
                            .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                @Override
                                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                    if (task.isSuccessful()) {
                                        if (task.getResult() != null) {
                                            int positionStart = items.size();
                                            for (DocumentSnapshot documentSnapshot : task.getResult())
                                                addObjectToItems(documentSnapshot);

                                            updateLastVisible(task);
                                            showResults(items.size() - positionStart, positionStart);
                                        }
                                    } else {
                                        if (task.getException() != null)
                                            StaticMethods.printError(task.getException().getMessage());
                                    }
                                }
                            });
                }
            }
        };
        // The listener must exist before reload, because clearData calls
        // scrollListener.resetState.
        recyclerView.addOnScrollListener(scrollListener);
        reload();
        return view;
    }

    public void reload() {
        clearData();
        showLoading();
        checkLoadType();
    }

    /**
     * Only stores the type; the caller must reload for it to apply. Choosing AnimeListQueries.ALL
     * also clears the static filter fields in AnimeFilters.
     */
    public void setQueryType(Context context, String queryType) {
        this.queryType = queryType;
        if (queryType.equals(AnimeListQueries.ALL)) {
            AnimeFilters.state = null;
            AnimeFilters.type = null;
            AnimeFilters.age = null;
        }
    }

    /**
     * Stores both values so changeSeasonTitleState can apply them now or later from onCreateView.
     */
    public void setShowSeasonTitle(boolean showSeasonTitle, String seasonName) {
        this.showSeasonTitle = showSeasonTitle;
        this.seasonName = seasonName;
        changeSeasonTitleState();
    }

    /**
     * Hides the list and the error panel behind the central spinner until results or a message
     * arrive.
     */
    public void showLoading() {
        //main visibility
        progressBar.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
    }

    /**
     * Replaces the list with the error panel and its retry button.
     */
    public void showMessage(String message) {
        //main visibility
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);

        errorLayout.setVisibility(View.VISIBLE);

        errorImage.setImageResource(R.drawable.cancle_icon);
        errorText.setText(message);
        errorBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Notifies only the inserted range, so rows already loaded are not rebound, then reveals the
     * list.
     */
    public void showResults(int numberOfItem, int positionStart) {
        //main visibility
        if (loadMoreLayout.getVisibility() == View.VISIBLE)
            loadMoreLayout.setVisibility(View.GONE);
        adapter.notifyItemRangeInserted(positionStart, numberOfItem);
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }
}
