/*
 * Shows a one-column list of anime found by a text search on the current anime's tags, excluding
 * the current anime itself. The tags and current id come in through the argument bundle.
 * onCreateView binds the views and the shared items list to the adapter. loadDataIfNeeded starts
 * at most one search at a time, reading search credentials from shared preferences. The
 * asynchronous callback turns each hit into an AnimeModel in that same list, then shows either the
 * list or a message. loadDataIfNeeded must come after onCreateView, since showLoading touches the
 * list view without a null check.
 */
package com.dravinor.witcher.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.algolia.search.saas.AlgoliaException;
import com.algolia.search.saas.Client;
import com.algolia.search.saas.CompletionHandler;
import com.algolia.search.saas.Index;
import com.algolia.search.saas.Query;
import com.dravinor.witcher.R;
import com.dravinor.witcher.activites.AnimeDetailsActivity;
import com.dravinor.witcher.models.AnimeModel;
import com.dravinor.witcher.similar.SimilarAnimeAdapter;
import com.dravinor.witcher.utils.FireStoreHelper;
import com.dravinor.witcher.utils.SharedPrefHelper;
import com.dravinor.witcher.utils.StaticMethods;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimilarAnimeFragment extends Fragment {

    /**
     * Read from the arguments; search iterates it, so it must be non-null by the time a load is
     * requested.
     */
    private ArrayList<String> tags;
    private String currentAnimeId;
    private ProgressBar progressBar;
    private TextView errorText;
    private RecyclerView recyclerView;
    private SimilarAnimeAdapter adapter;
    /**
     * The adapter holds this same list instance, so filling it and calling notifyDataSetChanged is
     * enough to refresh the grid; the click handler also indexes into it.
     */
    private List<AnimeModel> items = new ArrayList<>();
    private Index index;
    private Query query;
    /**
     * Set when a load starts and cleared only by a search error, so repeated calls do not start
     * duplicate searches.
     */
    private boolean dataLoaded = false;


    /**
     * Values go through the argument bundle so onCreate can read them back, including after the
     * system recreates the fragment.
     */
    public static SimilarAnimeFragment newInstance(ArrayList<String> tags, String currentAnimeId) {
        SimilarAnimeFragment fragment = new SimilarAnimeFragment();
        Bundle args = new Bundle();
        args.putStringArrayList("tags", tags);
        args.putString("current_anime_id", currentAnimeId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            tags = getArguments().getStringArrayList("tags");
            currentAnimeId = getArguments().getString("current_anime_id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_similar_anime, container, false);

        // Without an activity the view is returned unbound and the view and adapter fields stay
        // unset.
        if (getActivity() == null) {
            return view;
        }

        progressBar = view.findViewById(R.id.progress_bar);
        errorText = view.findViewById(R.id.error_text);
        recyclerView = view.findViewById(R.id.similar_anime_recycler_view);

        // A span count of 1 lays the grid out as a single column.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(),
                1);
        recyclerView.setLayoutManager(gridLayoutManager);

        adapter = new SimilarAnimeAdapter(getActivity(), items);

        recyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(new SimilarAnimeAdapter.onItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The details screen receives a document reference built from the clicked item's
                // docId, plus its name.
                Intent intent = new Intent(getActivity(), AnimeDetailsActivity.class);
                intent.putExtra("doc_ref", FireStoreHelper.createAnimeDocRef
                        (items.get(position).getDocId()));
                intent.putExtra("name", items.get(position).getName());
                startActivity(intent);
            }
        });

        return view;
    }

    public void loadDataIfNeeded() {
        try {
            if (dataLoaded) {
                return;
            }
            // The flag is set before searching, so later calls return early unless this search
            // ends in an error, which clears it again.
            dataLoaded = true;
            showLoading();

            search();
        } catch (Exception e) {
            Log.e("error", Objects.requireNonNull(e.getMessage()));
        }
    }

    public void showLoading() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        recyclerView.setVisibility(View.GONE);
    }

    private void search() {
        // Tags are joined with leading spaces, e.g. ["a", "b"] gives " a b", which beginQuery
        // receives trimmed as "a b".
        String searchText = "";
        for (String tag : tags) {
            searchText += " " + tag;
        }

        // Cleared before the asynchronous search so results from an earlier load do not pile up;
        // the adapter is only notified once new results arrive.
        items.clear();

        String searchApiKey = SharedPrefHelper.getStringData
                (getContext(), "algolia_api_key");

        Boolean isSearchActive = SharedPrefHelper.getBooleanData
                (getContext(), "is_search_active");

        String appId = SharedPrefHelper.getStringData
                (getContext(), "algolia_app_id");

        // A search runs only when the service flag is on and both credentials exist; a disabled
        // flag and missing credentials each get their own message.
        if (isSearchActive && appId != null && searchApiKey != null) {
            Client client = new Client(appId, searchApiKey);

            index = client.getIndex("series_similar");

            beginQuery(searchText.trim());
        } else if (!isSearchActive) {
            showNoResult("خطأ في تحميل البيانات! سوف تعود خدمة اقتراح الأنميات في أسرع وقت.");
        } else {
            showNoResult("خطأ في تحميل البيانات!");
        }
    }

    private void beginQuery(String searchText) {
        // Only the first page of 11 hits is fetched, limited to the attributes that addItemToList
        // reads.
        query = new Query(searchText)
                .setAttributesToRetrieve("objectID", "name", "poster_uri", "order",
                        "path", "type", "poster", "tags")
                .setHitsPerPage(11);

        query.setPage(0);

        loadAlgoliaData();
    }

    private void loadAlgoliaData() {

        index.searchAsync(query, new CompletionHandler() {
            @Override
            public void requestCompleted(JSONObject content,
                                         AlgoliaException error) {
                try {
                    if (error != null) {

                        // A search error shows the load error and allows a later retry; a toast
                        // is raised too when there is no connection.
                        checkErrorType();
                        showNoResult("خطأ في تحميل البيانات برجاء المحاولة لاحقا");
                        dataLoaded = false;

                        return;
                    }

                    // A hit missing a required field throws JSONException here or in
                    // addItemToList, and the catch below shows the load error for the whole
                    // response.
                    JSONArray hits = content.getJSONArray("hits");
                    if (hits.length() == 0) {
                        showNoResult("لا يوجد بيانات!");
                        return;
                    }

                    for (int i = 0; i < hits.length(); i++) {
                        addItemToList(hits.getJSONObject(i));
                    }

                    // Hits can all be filtered out as the current anime or by the excluded tag, so
                    // the list may still be empty after a non-empty response.
                    if (items.size() != 0) {
                        showResults();
                    } else {
                        showNoResult("لا يوجد بيانات!");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showNoResult("خطأ في تحميل البيانات برجاء المحاولة لاحقا");
                }
            }
        });
    }

    /**
     * Maps one hit to an AnimeModel and appends it unless it is the current anime or carries the
     * excluded tag; poster_uri, name, type, tags and objectID are required keys.
     */
    private void addItemToList(JSONObject jsonObject) throws JSONException {
        AnimeModel animeModel = new AnimeModel();

        animeModel.setPoster_uri(jsonObject.getString("poster_uri"));

        // The poster object is optional, but when present it must contain both large and medium.
        if (jsonObject.has("poster")) {
            Map<String, Object> poster = new HashMap<>();
            poster.put("large", jsonObject.getJSONObject("poster").getString("large"));
            poster.put("medium", jsonObject.getJSONObject("poster").getString("medium"));
            animeModel.setPoster(poster);
        }


        animeModel.setName(jsonObject.getString("name"));
        animeModel.setType(jsonObject.getString("type"));

        List<String> tags = new ArrayList<>();
        if (jsonObject.getJSONArray("tags") != null) {
            for (int i = 0; i < jsonObject.getJSONArray("tags").length(); i++) {
                tags.add(jsonObject.getJSONArray("tags").getString(i));
            }

            animeModel.setTags(tags);
            // Skip entries carrying the excluded tag
            if (animeModel.getTags() != null) {
                for (int i = 0; i < animeModel.getTags().size(); i++) {
                    if (animeModel.getTags().get(i).equals("ايتشي")) {
                        return;
                    }
                }
            }
        }

        animeModel.setDocId(jsonObject.getString("objectID"));

        // The document reference path is the anime_list collection followed by the objectID.
        animeModel.setDocRef("anime_list/" + jsonObject.getString("objectID"));

        // The current anime is dropped by comparing objectID with the id from the arguments.
        if (!animeModel.getDocId().equals(currentAnimeId)) {
            items.add(animeModel);
        }
    }

    /**
     * Hides both the progress bar and the list, and shows the given message in their place.
     */
    private void showNoResult(String error) {
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        errorText.setText(error);
        errorText.setVisibility(View.VISIBLE);
    }

    /**
     * Only adds a toast when the connectivity check fails; the message on screen is set by the
     * caller either way.
     */
    private void checkErrorType() {
        if (getActivity() == null) {
            return;
        }

        if (!StaticMethods.checkConnection(getActivity())) {
            Toast.makeText(getActivity(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Refreshes the adapter from the filled items list before making the list visible.
     */
    public void showResults() {
        adapter.notifyDataSetChanged();
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

}
