/*
 * Shows a three-column grid of anime that is filled page by page from one of two back ends and
 * opens a details screen when an item is tapped. reload() clears the shared list, shows the
 * spinner and then picks the source: an Algolia browse of the "all_anime" index when the saved
 * "is_search_active" flag is on and the query type is "all", otherwise a Firestore query built by
 * AnimeListQueries. Each batch is appended to the list the adapter also holds, and showResults
 * reports only the inserted range. The endless scroll listener asks for the next page through the
 * same branch, and it is stopped by isLastItemReached or resumed from lastVisible or
 * algoliaPageNumber.
 */
package com.example.animewitcher.animelist.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import androidx.annotation.Nullable;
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
import com.example.animewitcher.animelist.AnimeListAdapter;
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

    private TextView errorText;
    private ProgressBar progressBar;
    private RelativeLayout errorLayout;
    private ImageView errorImage;
    private Button errorBtn;
    private LinearLayout loadMoreLayout;
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private AnimeListAdapter adapter;
    /**
     * Passed by reference to the adapter, so every add or clear here changes what the grid shows,
     * and each change must be followed by an adapter notify call.
     */
    private List<AnimeModel> items = new ArrayList<>();
    private EndlessRecyclerViewScrollListener scrollListener;
    /**
     * Set by updateLastVisible when a Firestore page comes back short. Once set, onLoadMore does
     * nothing until clearData resets it.
     */
    private boolean isLastItemReached;

    private TextView seasonNameTextView;
    private boolean showSeasonTitle = false;
    private String seasonName;

    private String queryType;
    private String userId;

    private Index index;
    private Query query;
    /**
     * Zero-based page for the Algolia query. It starts at 0 on each reload and is incremented
     * before each load-more request.
     */
    private int algoliaPageNumber = 0;

    /**
     * Firestore cursor: the last document of the latest full page, passed to AnimeListQueries so
     * the next page starts after it. It is null before the first page loads.
     */
    private DocumentSnapshot lastVisible;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setQueryType must have been called before this runs, because the first reload reads
        // queryType in checkLoadType.
        View view = inflater.inflate(R.layout.anime_list_fragment2, container, false);

        // Without a context, no view fields are looked up and no loading starts. The bare inflated
        // view is returned.
        if (getContext() == null)
            return view;

        userId = SharedPrefHelper.getStringData(getContext(), SharedPrefHelper.user_doc_id);
        progressBar = view.findViewById(R.id.progress_bar);
        loadMoreLayout = view.findViewById(R.id.progress_bar_layout);
        seasonNameTextView = view.findViewById(R.id.season_name_text_view);
        SwipeRefreshLayout pullToRefresh = view.findViewById(R.id.swipe_refresh_layout);

        // Applies any season title set through setShowSeasonTitle before the view existed.
        changeSeasonTitleState();
        initRecyclerView(view);
        initErrorLayout(view);

        adapter.setOnItemClickListener(new AnimeListAdapter.onItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent(getContext(), AnimeDetailsActivity.class);
                // The tapped model's name and document path are sent as the "name" and "doc_ref"
                // extras.
                intent.putExtra("name", items.get(position).getName());
                intent.putExtra("doc_ref", items.get(position).getDocRef());
                startActivity(intent);
            }
        });

        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
                // The spinner is turned off right away because reload shows its own progress bar
                // over the emptied grid.
                pullToRefresh.setRefreshing(false);
            }
        });

        scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, int lastVisibleItemPosition, RecyclerView view) {
                // Only the Firestore path sets this flag. Without it, scrolling to the bottom
                // would keep sending queries that return nothing.
                if (isLastItemReached)
                    return;
                loadMoreLayout.setVisibility(View.VISIBLE);

                // Uses the same branch test as checkLoadType so that paging continues from the
                // source that filled the first page.
                if (SharedPrefHelper.getBooleanData(getContext(), "is_search_active") && queryType.equals("all")) {
                    algoliaPageNumber++;
                    beginQuery(algoliaPageNumber);
                } else {
                    // The call with true and the current cursor asks for the page after
                    // lastVisible.
                    com.google.firebase.firestore.Query query = AnimeListQueries.getMainQuery(true, queryType, lastVisible, getContext());
                    query.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            if (task.isSuccessful()) {
                                if (task.getResult() != null) {
                                    // The old size is the start of the inserted range. For
                                    // example, 30 items before and 18 kept afterwards gives
                                    // notifyItemRangeInserted(30, 18).
                                    int firstItemToInsertPosition = items.size();
                                    for (DocumentSnapshot documentSnapshot : task.getResult()) {
                                        addObjectToItems(documentSnapshot);
                                    }
                                    updateLastVisible(task);
                                    showResults(items.size() - firstItemToInsertPosition, firstItemToInsertPosition);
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

        recyclerView.addOnScrollListener(scrollListener);

        // This must come after scrollListener is assigned, because reload calls clearData, which
        // calls scrollListener.resetState().
        reload();

        return view;
    }

    private void initRecyclerView(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.anime_list_recycler_view);
        // Three items per row.
        layoutManager = new GridLayoutManager(getContext(), 3);
        adapter = new AnimeListAdapter(getContext(), items);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
    }

    private void initErrorLayout(View view) {
        errorLayout = (RelativeLayout) view.findViewById(R.id.loading_error_layout);
        errorImage = (ImageView) view.findViewById(R.id.loading_error_image);
        errorText = (TextView) view.findViewById(R.id.loading_error_message);
        errorBtn = (Button) view.findViewById(R.id.loading_error_btn);

        errorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reload();
            }
        });
    }

    /**
     * Used for the first load, pull-to-refresh and the error layout's retry button.
     */
    public void reload() {
        clearData();
        showLoading();
        checkLoadType();
    }

    public void clearData() {
        // The adapter is only notified when there was something to remove.
        if (items.size() > 0) {
            items.clear();
            adapter.notifyDataSetChanged();
        }
        algoliaPageNumber = 0;
        isLastItemReached = false;
        lastVisible = null;
        // Resets the endless-scroll listener's internal counters so it can trigger load-more again
        // from the first page.
        scrollListener.resetState();
    }

    public void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
    }

    private void checkLoadType() {
        if (SharedPrefHelper.getBooleanData(getContext(), "is_search_active") && queryType.equals("all")) {
            searchWithAlgolia();
        } else {
            loadWithFirebase();
        }
    }

    private void loadWithFirebase() {
        com.google.firebase.firestore.Query query = AnimeListQueries.getMainQuery(false, queryType, null, getContext());
        query.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                // Stops if the fragment is detached by the time the query finishes, since
                // getResources below needs an attached fragment.
                if (!isAdded()) return;
                if (task.isSuccessful()) {
                    // An empty first page shows the message and retry button instead of an empty
                    // grid.
                    if (task.getResult().size() == 0) {
                        showMessage("لا يوجد بيانات!");
                        return;
                    }
                    if (task.getResult() != null) {
                        int firstItemToInsertPosition = items.size();

                        for (DocumentSnapshot documentSnapshot : task.getResult()) {
                            addObjectToItems(documentSnapshot);
                        }
                        updateLastVisible(task);
                        showResults(items.size() - firstItemToInsertPosition, firstItemToInsertPosition);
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
     * Client and index are built from the app ID and browse key stored in shared preferences. The
     * browse only starts when a key is present and search is still flagged active.
     */
    private void searchWithAlgolia() {
        clearData();
        showLoading();
        items.clear();
        String applicationID = SharedPrefHelper.getStringData(getContext(), "algolia_app_id");
        String apiKey = SharedPrefHelper.getStringData(getContext(), "algolia_browse_api_key");
        Boolean isSearchActive = SharedPrefHelper.getBooleanData(getContext(), "is_search_active");
        Client client = new Client(applicationID, apiKey);
        index = client.getIndex("all_anime");
        if (apiKey != null && isSearchActive)
            beginQuery(algoliaPageNumber);
    }

    private void beginQuery(int page) {
        // The query is built once and reused by later pages, with only its page number changed. It
        // fetches the listed attributes, 100 hits per page.
        if (query == null)
            query = new Query("")
                    .setAttributesToRetrieve("objectID", "name", "poster_uri", "order", "path", "type", "poster", "details")
                    .setHitsPerPage(100);
        query.setPage(page);
        loadAlgoliaData();
    }

    private void loadAlgoliaData() {
        index.browseAsync(query, new CompletionHandler() {
            @Override
            public void requestCompleted(JSONObject content, AlgoliaException error) {
                try {
                    // Any Algolia error replaces the grid with the message and retry layout.
                    if (error != null) {
                        showMessage("خطأ في التحميل");
                        return;
                    }
                    JSONArray hits = content.getJSONArray("hits");
                    // Zero hits is treated as an error only on the first page. On a later page it
                    // falls through to showResults with a count of 0, which just hides the
                    // load-more indicator.
                    if (hits.length() == 0 && items.size() == 0) {
                        showMessage("خطأ في التحميل");
                        return;
                    }
                    int firstItemToInsertPosition = items.size();
                    for (int i = 0; i < hits.length(); i++)
                        addItemToList(hits.getJSONObject(i));
                    int newItemsCount = items.size() - firstItemToInsertPosition;
                    showResults(newItemsCount, firstItemToInsertPosition);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getContext(), getString(R.string.error_in_showing_result), Toast.LENGTH_SHORT).show();
                    Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Maps one Algolia hit onto an AnimeModel. The document reference is rebuilt as "anime_list/"
     * plus the objectID, matching the Firestore path used when the item is tapped.
     */
    private void addItemToList(JSONObject jsonObject) throws JSONException {
        AnimeModel animeModel = new AnimeModel();
        animeModel.setPoster_uri(jsonObject.getString("poster_uri"));
        // Only the large and medium poster URLs are copied, and only when the hit has a poster
        // object.
        if (jsonObject.has("poster")) {
            Map<String, Object> posterMap = new HashMap<>();
            posterMap.put("large", jsonObject.getJSONObject("poster").getString("large"));
            posterMap.put("medium", jsonObject.getJSONObject("poster").getString("medium"));
            animeModel.setPoster(posterMap);
        }
        animeModel.setName(jsonObject.getString("name"));
        animeModel.setType(jsonObject.getString("type"));
        animeModel.setDocId(jsonObject.getString("objectID"));
        animeModel.setDocRef("anime_list/" + jsonObject.getString("objectID"));
        // Details are set only when the year is present and not JSON null, so the model's details
        // stay unset otherwise.
        if (jsonObject.has("details") && !jsonObject.getJSONObject("details").isNull("year")) {
            Details details = new Details();
            details.setYear(jsonObject.getJSONObject("details").getString("year"));
            animeModel.setDetails(details);
        }
        try {
            // When a user is known and the hide preference is on, a hit with the matching tag
            // returns before being added, so it never reaches the list.
            if (userId != null && SharedPrefHelper.getBooleanData(getContext(), SharedPrefHelper.HIDE_ECCHI_ANIME) && jsonObject.has("tags")) {    // search if tags has ايتشي do not add it
                JSONArray jsonArray = jsonObject.getJSONArray("tags");
                for (int i = 0; i < jsonArray.length(); i++) {
                    if (jsonArray.getString(i).equals("ايتشي"))
                        return;
                }
            }
        } catch (NullPointerException e) {
        }
        items.add(animeModel);
    }

    /**
     * A page smaller than FireStoreHelper.ANIME_NUMBER_OF_ITEMS is taken as the last one. For
     * example, if the page size were 20 and 12 documents came back, paging stops. A full page of
     * 20 instead stores its 20th document as the next cursor.
     */
    private void updateLastVisible(Task<QuerySnapshot> task) {
        if (task.getResult() != null) {
            if (task.getResult().size() < FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                isLastItemReached = true;
            else
                this.lastVisible = task.getResult().getDocuments().get(task.getResult().size() - 1);
        }
    }

    /**
     * Converts a Firestore document into a model with the same tag filter used for Algolia hits.
     * Any exception during mapping is caught, so that document is skipped without stopping the
     * rest of the batch.
     */
    private void addObjectToItems(DocumentSnapshot documentSnapshot) {
        try {
            AnimeModel animeModel = documentSnapshot.toObject(AnimeModel.class);

            if (animeModel != null) {
                // The model's doc ref is built from the document ID by FireStoreHelper rather than
                // read from the document data.
                animeModel.setDocRef(FireStoreHelper.createAnimeDocRef(documentSnapshot.getId()));

                if (userId != null && SharedPrefHelper.getBooleanData(getContext(), SharedPrefHelper.HIDE_ECCHI_ANIME) && animeModel.getTags() != null) {
                    for (int i = 0; i < animeModel.getTags().size(); i++) {
                        if (animeModel.getTags().get(i).equals("ايتشي"))
                            return;
                    }
                }

                items.add(animeModel);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Hides both the spinner and the grid, then shows the error layout with its retry button.
     */
    public void showMessage(String message) {
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        errorImage.setImageResource(R.drawable.cancle_icon);
        errorText.setText(message);
        errorBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Also hides the load-more indicator that onLoadMore showed, so the same method ends both
     * first loads and later pages.
     */
    public void showResults(int newItemCount, int firstItemToInsertPosition) {

        if (loadMoreLayout.getVisibility() == View.VISIBLE)
            loadMoreLayout.setVisibility(View.GONE);
        // Only the newly appended range is announced, so items already on screen keep their
        // positions.
        adapter.notifyItemRangeInserted(firstItemToInsertPosition, newItemCount);
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    public void setQueryType(Context context, String queryType) {
        this.queryType = queryType;
        // Choosing the "all" list clears the shared static filter fields, so the filters chosen
        // earlier do not narrow this list.
        if (queryType.equals(AnimeListQueries.ALL)) {
            AnimeFilters.state = null;
            AnimeFilters.type = null;
            AnimeFilters.age = null;
        }
    }

    public void setShowSeasonTitle(boolean showSeasonTitle, String seasonName) {
        this.showSeasonTitle = showSeasonTitle;
        this.seasonName = seasonName;
        changeSeasonTitleState();
    }

    /**
     * It may run before onCreateView has looked up the text view. In that case it only stores
     * nothing new, and onCreateView applies the saved values later.
     */
    private void changeSeasonTitleState() {
        if (seasonNameTextView != null && getContext() != null) {
            if (showSeasonTitle) {
                seasonNameTextView.setText(seasonName);
                seasonNameTextView.setVisibility(View.VISIBLE);
            } else
                seasonNameTextView.setVisibility(View.GONE);
        }
    }

}
