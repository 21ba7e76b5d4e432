/*
 * Shows a three-column grid of characters fetched from the Algolia "characters" index, one page at
 * a time. onCreateView wires the views and starts the first fetch. search reads the API key and
 * app id from shared preferences, beginQuery builds the Query, Client and Index, and
 * loadAlgoliaData browses the page held in pageNumber. Each response appends its hits to items,
 * the list given to the adapter, and showResults refreshes the grid. Later pages reuse the same
 * query and index, so beginQuery must have run before onLoadMore fires.
 */
package com.dravinor.witcher.characters;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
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
import com.dravinor.witcher.activites.SearchCharactersActivity;
import com.dravinor.witcher.characters.models.CharacterModel;
import com.dravinor.witcher.utils.SharedPrefHelper;
import com.dravinor.witcher.utils.StaticMethods;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CharactersFragment extends Fragment {

    private ProgressBar progressBar;
    private Client client;
    private GridLayoutManager layoutManager;
    private CharactersAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Characters in load order. The adapter was built with this list, so it is cleared and
     * appended in place and never reassigned, and click positions index straight into it.
     */
    private List<CharacterModel> items = new ArrayList<>();
    private String searchApiKey;
    private String appId;
    private ProgressBar loadMoreProgressBar;
    /**
     * Built by beginQuery and reused by onLoadMore, which changes only its page.
     */
    private Query query;
    /**
     * Zero-based page for the next browse. clearData resets it to 0, and so does an empty later
     * page.
     */
    private int pageNumber = 0;
    private Index index;
    private Boolean isSearchActive;
    private RelativeLayout errorLayout;
    private ImageView errorImage;
    private TextView errorText;
    private Button errorBtn;
    private EndlessRecyclerViewScrollListener scrollListener;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.characters_fragment, container, false);
        // Without a context the preferences and the grid can't be set up, so the bare layout is
        // returned and nothing is loaded.
        if (getContext() == null) {
            return view;
        }
        loadMoreProgressBar = view.findViewById(R.id.load_more_progressBar);
        progressBar = view.findViewById(R.id.lottie_animation_view);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        initRecyclerView(view);
        initErrorLayout(view);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Starts over from page zero. Items are emptied before the loader shows and the
                // search runs, and the refresh spinner is stopped right away rather than when the
                // fetch returns.
                clearData();
                showLoading();
                search("");

                swipeRefreshLayout.setRefreshing(false);
            }
        });

        adapter.setOnItemClickListener(new CharactersAdapter.onItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent i = new Intent(getContext(), CharacterDetailsActivity.class);
                // position indexes items directly, so items must match what the adapter shows.
                i.putExtra("doc_id", items.get(position).getDocId());
                i.putExtra("name", items.get(position).getName());
                startActivity(i);

            }

        });

        // The listener is attached before the first search. Its onLoadMore uses query and index,
        // which beginQuery sets.
        activateScrollListener();
        clearData();
        showLoading();
        search("");
        return view;
    }

    private void activateScrollListener() {
        scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, int lastVisibleItemPosition, RecyclerView view) {
                loadMoreProgressBar.setVisibility(View.VISIBLE);
                // Each call asks for the next page of the same query. For example, after page 0
                // has loaded, the next call sets page 1 and browses again.
                pageNumber++;
                query.setPage(pageNumber);
                loadAlgoliaData();
            }
        };
        // Adds the scroll listener to RecyclerView
        recyclerView.addOnScrollListener(scrollListener);
    }

    /**
     * Empties items, reads the saved key and app id, and starts a query for the given text. Only
     * the key is checked; with no key the error layout is shown.
     */
    private void search(String search) {
        items.clear();

        searchApiKey = SharedPrefHelper.getStringData(getContext(), "algolia_api_key");
        appId = SharedPrefHelper.getStringData(getContext(), "algolia_app_id");
        if (searchApiKey != null) {

            beginQuery(search);
        } else {
            showMessage("حدث خطأ");
        }

    }

    private void beginQuery(String search) {
        // Only these four attributes come back, and addItemToList reads exactly these, using
        // objectID as the document id.
        query = new Query(search).setAttributesToRetrieve("name", "main_picture", "likes", "objectID");

        query.setPage(pageNumber);
        // A new Client and Index are made on every search. Pages after the first reuse them
        // through the index field.
        client = new Client(appId, searchApiKey);
        index = client.getIndex("characters");

        loadAlgoliaData();
    }

    private void loadAlgoliaData() {

        index.browseAsync(query, new CompletionHandler() {
            @Override
            public void requestCompleted(JSONObject content, AlgoliaException error) {
                // The reply can arrive after the fragment has been detached, when getString and
                // getContext have no host, so the result is dropped.
                if (!isAdded()) return;
                try {
                    if (error != null) {
                        // checkErrorType shows its own toast, so a failure shows two: the
                        // connection or result message, then the raw error text.
                        checkErrorType();
                        Toast.makeText(getContext(), error.getMessage().toString(), Toast.LENGTH_SHORT).show();
                        Log.e("Algolia Error", error.getMessage());
                        // A failed first search shows the error layout; a failed later page only
                        // hides its spinner.
                        if (items.isEmpty()) {
                            showMessage(getString(R.string.error_in_loading));
                        }
                        loadMoreProgressBar.setVisibility(View.GONE);
                    } else {
                        JSONArray hits = content.getJSONArray("hits");
                        // An empty page after results ends the list: the spinner hides and
                        // pageNumber goes back to 0. If nothing was loaded, the no-data message
                        // shows instead.
                        if (hits.length() == 0) {
                            if (items.size() > 0) {
                                loadMoreProgressBar.setVisibility(View.GONE);
                                pageNumber = 0;
                            } else {
                                showMessage("لا يوجد بيانات!");

                            }

                            return;

                        }
                        // Hits are appended after the existing items, so page 1's hits follow page
                        // 0's.
                        for (int i = 0; i < hits.length(); i++) {
                            addItemToList(hits.getJSONObject(i));
                        }
                        showResults();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getContext(), getString(R.string.error_in_showing_result), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Maps one hit onto a CharacterModel and appends it. docRef is the objectID prefixed with
     * characters_list/, so objectID abc gives characters_list/abc. A missing or wrongly typed
     * field throws inside the try, and that hit is skipped without adding a partial model.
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
     * The toast depends on connectivity: no connection gives the no-internet text, otherwise the
     * generic result error.
     */
    private void checkErrorType() {
        if (!StaticMethods.checkConnection(getContext())) {
            Toast.makeText(getContext(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), getString(R.string.error_in_showing_result), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Refreshes the whole grid, since appended hits are not reported as a range, then swaps the
     * loader for the grid.
     */
    public void showResults() {
        adapter.notifyDataSetChanged();
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        loadMoreProgressBar.setVisibility(View.GONE);
    }

    /**
     * Replaces the grid with the error layout showing s. The retry button is hidden in this state.
     */
    public void showMessage(String s) {

        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        errorImage.setImageResource(R.drawable.cancle_icon);
        errorText.setText(s);
        errorBtn.setVisibility(View.GONE);

    }

    public void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);

    }

    /**
     * Empties items and returns to page zero before a fresh search.
     */
    private void clearData() {
        items.clear();
        pageNumber = 0;
        adapter.notifyDataSetChanged();
    }

    private void initErrorLayout(View view) {
        errorLayout = view.findViewById(R.id.loading_error_layout);
        errorImage = view.findViewById(R.id.loading_error_image);
        errorText = view.findViewById(R.id.loading_error_message);
        errorBtn = view.findViewById(R.id.loading_error_btn);

        // Retry repeats the full restart: clear, show the loader, and search from page zero.
        errorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearData();
                showLoading();
                search("");

            }
        });
    }

    private void initRecyclerView(View view) {
        recyclerView = view.findViewById(R.id.characters_recycler_view);
        // Three columns per row.
        layoutManager = new GridLayoutManager(getContext(), 3);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new CharactersAdapter(getContext(), items, 0);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MenuHost menuHost = requireActivity();
        // The provider is bound to the view lifecycle and is active only while RESUMED, so it is
        // removed when the view is destroyed.
        menuHost.addMenuProvider(new MenuProvider() {
                                                 @Override
                                                 public void onCreateMenu(@NonNull Menu menu, MenuInflater menuInflater) {
                                                     // Add menu items here
                                                     menu.clear();
                                                     // The menu was cleared just before, so only
                                                     // search_menu's items remain.
                                                     menuInflater.inflate(R.menu.search_menu, menu);

                                                 }

                                                 @Override
                                                 public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                                                     // Handle the menu selection
                                                     if (menuItem.getItemId() == R.id.search_action) {
                                                         // Search opens a separate activity and leaves this
                                                         // fragment's query unchanged.
                                                         startActivity(new Intent(getContext(), SearchCharactersActivity.class));

                                                         return true;
                                                     }

                                                     // Returning false leaves other items to other
                                                     // providers.
                                                     return false;
                                                 }

                                             },
                getViewLifecycleOwner(), Lifecycle.State.RESUMED);

    }


}
