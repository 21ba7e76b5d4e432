/*
 * Shows a three-column grid of characters taken from an Algolia index named "characters", with
 * search, pull-to-refresh, a retry button and endless paging. Before the first query it reads a
 * Firestore service document for the app id, the browse key and an on/off flag, then builds the
 * client and index and keeps them in fields, so later searches go straight to the query. Each new
 * search clears items and resets pageNumber, and beginQuery builds a Query whose current page
 * loadAlgoliaData browses. Scrolling to the end raises pageNumber on that same Query and appends
 * the next page. items is handed to the adapter, and each change to it is followed by an adapter
 * notification.
 */
package com.example.animewitcher.characters;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.example.animewitcher.characters.models.CharacterModel;
import com.example.animewitcher.utils.FireStoreHelper;
import com.example.animewitcher.utils.StaticMethods;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CharactersFragment extends Fragment {

    /**
     * Loaded characters, passed to the adapter when it is built; click positions index straight
     * into it.
     */
    private List<CharacterModel> items = new ArrayList<>();

    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private CharactersAdapter adapter;

    private ProgressBar progressBar , loadMoreProgressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RelativeLayout errorLayout;
    private Button errorBtn;
    private TextView errorText;
    private ImageView errorImage;

    private EndlessRecyclerViewScrollListener scrollListener;

    //search
    private Client client;
    private Index index;
    private Query query;
    /**
     * Filled from the service document; a null browseApiKey is how search tells that the document
     * has not been read yet.
     */
    private String browseApiKey, appId;
    /**
     * Copied from the document's is_search_active field; while it is false, every search reads the
     * service document again instead of querying.
     */
    private Boolean isSearchActive;

    /**
     * Zero-based page of the current Algolia query; clearData resets it to 0, and so does an empty
     * page once items are already shown.
     */
    private int pageNumber = 0;
    /**
     * Text of the most recent search; refresh and retry rerun it, and it starts empty for the
     * first load.
     */
    private String lastSearch = "";


    public CharactersFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.characters_fragment, container, false);

        // Without a context the grid layout manager and adapter cannot be built, so the bare
        // layout is returned with nothing wired.
        if(getContext() == null)
            return rootView;

        loadMoreProgressBar = rootView.findViewById(R.id.load_more_progressBar);
        progressBar = rootView.findViewById(R.id.lottie_animation_view);
        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);

        initRecyclerView(rootView);

        initErrorLayout(rootView);


        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                clearData();
                showLoading();
                search(lastSearch);
                // The swipe indicator is turned off at once because the full-screen progress bar
                // from showLoading shows the reload instead.
                swipeRefreshLayout.setRefreshing(false);
            }
        });


        adapter.setOnItemClickListener(new CharactersAdapter.onItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent(getContext(), ViewCharacterActivity.class);
                // The document id and name at the tapped position are passed to the detail screen
                // as the "doc_id" and "name" extras.
                intent.putExtra("doc_id", items.get(position).getDocId());
                intent.putExtra("name", items.get(position).getName());
                startActivity(intent);
            }
        });

        // The listener is attached before the first search, but its onLoadMore uses query, which
        // beginQuery only creates after the service state is known.
        activateScrollListener();

        clearData();
        showLoading();
        search(lastSearch);

        return rootView;
    }



    private void initRecyclerView(View rootView)
    {
        recyclerView = rootView.findViewById(R.id.characters_recycler_view);
        // Three columns per row.
        layoutManager = new GridLayoutManager(getContext(), 3);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(null);
        recyclerView.setHasFixedSize(true);
        adapter = new CharactersAdapter(getContext(), items, 0);
        recyclerView.setAdapter(adapter);
    }

    private void initErrorLayout(View rootView)
    {
        errorLayout = rootView.findViewById(R.id.loading_error_layout);
        errorImage = rootView.findViewById(R.id.loading_error_image);
        errorText = rootView.findViewById(R.id.loading_error_message);
        errorBtn = rootView.findViewById(R.id.loading_error_btn);

        // Retry repeats the last search from page 0 with the full-screen loader.
        errorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearData();
                showLoading();
                search(lastSearch);
            }
        });
    }



    /**
     * Both paths end in beginQuery: checkServiceState calls it after building the client, and the
     * direct path uses the client that is already cached.
     */
    private void search(String searchQuery)
    {
        // items is emptied here as well as in clearData, so a new search never appends to earlier
        // hits.
        items.clear();

        if(browseApiKey == null || !isSearchActive)
        {
            checkServiceState(searchQuery);
        }
        else
        {
            beginQuery(searchQuery);
        }
    }


    private void activateScrollListener()
    {
        // Each end-of-list event asks for the next page of the same query. For example, after page
        // 0 has loaded, the first event sets the page to 1 and the second sets it to 2.
        scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, int bottomPosition, RecyclerView view) {

                loadMoreProgressBar.setVisibility(View.VISIBLE);

                pageNumber++;

                query.setPage(pageNumber);

                loadAlgoliaData();
            }
        };

        recyclerView.addOnScrollListener(scrollListener);
    }


    /**
     * Runs one browse on the current query and page and appends the hits to items. On an error it
     * shows toasts and leaves the list as it was, with the retry error layout when it is empty.
     */
    private void loadAlgoliaData() {
        index.browseAsync(query, new CompletionHandler() {
            @Override
            public void requestCompleted(JSONObject content, AlgoliaException error) {
                // The callback can arrive after the fragment is detached, and getString and
                // getContext need it attached.
                if (!isAdded()) return;
                JSONArray results = null;
                try {
                    if(error != null)
                    {
                        checkErrorType();
                        Toast.makeText(getContext(), error.getMessage().toString(), Toast.LENGTH_SHORT).show();

                        Log.e("Algolia Error", error.getMessage());
                        // The error replaces the grid only when nothing is shown yet, and then the
                        // retry button is added; with items already loaded, the grid stays and
                        // only the toasts report the error.
                        if(items.size() == 0)
                        {
                            showMessage(getString(R.string.error_in_loading));
                            errorBtn.setVisibility(View.VISIBLE);
                        }
                        loadMoreProgressBar.setVisibility(View.GONE);
                        return;
                    }

                    results = content.getJSONArray("hits");

                    // An empty page after earlier results marks the end of the list, so the
                    // load-more bar is hidden and the page counter goes back to 0; with no results
                    // at all, the no-data message is shown.
                    if (results.length() == 0)
                    {
                        if(items.size() > 0)
                        {
                            loadMoreProgressBar.setVisibility(View.GONE);
                            pageNumber = 0;
                        }
                        else
                            showMessage("لا يوجد بيانات!");

                        return;
                    }

                    // Hits that fail to parse are dropped one at a time inside addItemToList, so
                    // the loop carries on past them.
                    for (int i = 0 ; i < results.length(); i++)
                        addItemToList(results.getJSONObject(i));

                    // Refreshes the whole adapter, which covers both a first page and an appended
                    // page.
                    showResults();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getContext(), getString(R.string.error_in_showing_result), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Any missing or mistyped field throws inside the try and is caught, so the model is never
     * added and the caller sees no exception. docRef is built as "characters_list/" followed by
     * the hit's objectID.
     */
    private void addItemToList(JSONObject object) throws JSONException {
        CharacterModel model;
        try {
            model = new CharacterModel();

            model.setMain_picture(object.getString("main_picture"));
            model.setName(object.getString("name"));
            model.setDocRef("characters_list/" + object.getString("objectID"));
            model.setDocId(object.getString("objectID"));
            model.setLikes(object.getInt("likes"));

            items.add(model);
        } catch (Exception e) {}
    }

    private void beginQuery(String searchQuery) {
        // Only the four attributes that addItemToList reads are requested.
        query = new Query(searchQuery)
                .setAttributesToRetrieve("name", "main_picture", "likes" , "objectID");

        // pageNumber is 0 here after clearData, so a new search always starts at the first page.
        query.setPage(pageNumber);

        loadAlgoliaData();
    }


    /**
     * Runs on the first search, and again on any search made while the flag is off. On success it
     * caches the key, the app id and the flag, then starts the query.
     */
    private void checkServiceState(final String searchQuery) {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        db.document(FireStoreHelper.getSearchServiceDoc())
                .get()
                .addOnCompleteListener(task -> {
                    if (!isAdded()) return;
                    if (task.isSuccessful()) {
                        if (task.getResult() != null) {

                            browseApiKey = task.getResult().getString("browseApiKey");
                            isSearchActive = task.getResult().getBoolean("is_search_active");
                            appId = task.getResult().getString("app_id");

                            // The client is built only when the flag is on and an app id is
                            // present. Otherwise the document's error_message is shown if it has
                            // one, and if it has none the view is left as it is.
                            if (isSearchActive && appId != null) {
                                client = new Client(appId, browseApiKey);
                                index = client.getIndex("characters");
                                beginQuery(searchQuery);
                            } else  { // SHOW MESSAGE
                                if (task.getResult().getString("error_message") != null)
                                    showMessage(task.getResult().getString("error_message"));
                            }
                        } else showMessage(getString(R.string.error_in_loading));
                    } else {
                        showMessage(getString(R.string.error_in_loading));
                        // showMessage hides the retry button, so it is made visible again
                        // afterwards for a failed read.
                        errorBtn.setVisibility(View.VISIBLE);
                    }
                });
    }


    /**
     * Hides the loader and grid and shows the error layout with the cancel icon. The retry button
     * always starts hidden, and callers that offer retry show it after this call.
     */
    public void showMessage(String message)
    {
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);

        errorImage.setImageResource(R.drawable.cancle_icon);
        errorText.setText(message);
        errorBtn.setVisibility(View.GONE);
    }

    /**
     * Notifies the whole data set rather than a range, then swaps both progress bars for the grid.
     */
    public void showResults()
    {
        adapter.notifyDataSetChanged();

        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        loadMoreProgressBar.setVisibility(View.GONE);
    }


    /**
     * Puts the full-screen loader in place of both the grid and the error layout.
     */
    public void showLoading()
    {
        progressBar.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
    }


    /**
     * Chooses between the no-connection toast and the generic display-error toast, based on a
     * connectivity check.
     */
    private void checkErrorType()
    {
        if(!StaticMethods.checkConnection(getContext()))
            Toast.makeText(getContext(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(getContext(), getString(R.string.error_in_showing_result), Toast.LENGTH_SHORT).show();
    }


    /**
     * Resets the list and the page counter but leaves the service state and query cached, so the
     * next search skips the Firestore read while the flag is on.
     */
    private void clearData() {
        items.clear();
        pageNumber = 0;
        adapter.notifyDataSetChanged();
    }


    /**
     * Entry point for new search text from outside the fragment. The text is kept so that refresh
     * and retry repeat it.
     */
    public void setNewSearch(String newSearch)
    {
        lastSearch = newSearch;
        clearData();
        showLoading();
        search(lastSearch);
    }
}
