/*
 * Finds anime that share tags with the current one by running a text search on an Algolia index,
 * and lists the hits vertically. newInstance stores the tags and the current document id as
 * arguments, and onCreate reads them back. onCreateView then builds the views and calls search,
 * which reads the Algolia credentials and the enable flag from shared preferences, joins the tags
 * into a query string and starts an asynchronous search. The callback turns each hit into an
 * AnimeModel in the shared items list and ends in showResults or showNoResult.
 */
package com.example.animewitcher.fragments;

import android.content.Intent;
import android.os.Bundle;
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
import com.example.animewitcher.R;
import com.example.animewitcher.activites.AnimeDetailsActivity;
import com.example.animewitcher.models.AnimeModel;
import com.example.animewitcher.similar.SimilarAnimeAdapter;
import com.example.animewitcher.utils.FireStoreHelper;
import com.example.animewitcher.utils.SharedPrefHelper;
import com.example.animewitcher.utils.StaticMethods;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimilarAnimeFragment extends Fragment {
    private ArrayList<String> tags;
    /**
     * Shared by reference with SimilarAnimeAdapter. search clears it before each query.
     */
    private List<AnimeModel> items = new ArrayList<>();

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView errorText;
    private SimilarAnimeAdapter adapter;
    /**
     * Document id of the anime being viewed, used to drop that anime from its own suggestions.
     */
    private String currentAnimeId;
    private Index index;
    private Query query;

    public SimilarAnimeFragment() {

    }


    /**
     * Builds a model from one hit. A missing required field, such as name or objectID, throws
     * JSONException to loadAlgoliaData. A hit carrying the checked tag returns before objectID is
     * read, so it is never added. This filter does not depend on any user setting.
     */
    private void addItemToList(JSONObject object) throws JSONException {
        AnimeModel model = new AnimeModel();
        model.setPoster_uri(object.getString("poster_uri"));
        // The poster object is optional; when present, both its large and medium URLs are
        // required.
        if (object.has("poster")) {
            Map<String, Object> map = new HashMap<>();
            map.put("large", object.getJSONObject("poster").getString("large"));
            map.put("medium", object.getJSONObject("poster").getString("medium"));
            model.setPoster(map);
        }
        model.setName(object.getString("name"));
        model.setType(object.getString("type"));
        List<String> tagList = new ArrayList<>();
        if (object.getJSONArray("tags") != null) {
            for (int i = 0; i < object.getJSONArray("tags").length(); i++) {
                tagList.add(object.getJSONArray("tags").getString(i));
            }
            model.setTags(tagList);
            if (model.getTags() != null) {
                for (int i = 0; i < model.getTags().size(); i++) {
                    if (model.getTags().get(i).equals("ايتشي")) {
                        return;
                    }
                }
            }
        }
        model.setDocId(object.getString("objectID"));
        model.setDocRef("anime_list/" + object.getString("objectID"));
        // The current anime is skipped. With 11 hits per page, a page that contains it yields at
        // most 10 suggestions.
        if (!model.getDocId().equals(currentAnimeId)) {
            items.add(model);
        }

    }


    private void beginQuery(String s) {
         // The attributes retrieved are the ones addItemToList reads, and only the first page of
         // 11 hits is requested.
         query = new Query(s)
                .setAttributesToRetrieve("objectID", "name", "poster_uri", "order", "path", "type", "poster", "tags")
                .setHitsPerPage(11);
        query.setPage(0);
        loadAlgoliaData();

    }

    /**
     * Only runs while the fragment is attached. The toast reports a missing connection when the
     * connectivity check fails, and a generic load error otherwise.
     */
    private void checkErrorType() {
        if(getActivity()!=null){
            if (!StaticMethods.checkConnection(getActivity())) {
                Toast.makeText(getActivity(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), "خطأ في تحميل البيانات برجاء  المحاولة لاحقا", Toast.LENGTH_SHORT).show();
            }
        }

    }

    private void loadAlgoliaData() {
        index.searchAsync(query, new CompletionHandler() {
            @Override
            public void requestCompleted(JSONObject content, AlgoliaException error) {
                JSONArray hits;
                try {
                    if (error != null) {
                        // A toast is shown here, and the error text replaces the progress bar.
                        checkErrorType();
                        showNoResult("خطأ في تحميل البيانات برجاء المحاولة لاحقا");
                        return;
                    }
                    // Reached only when there is no error, so content is expected to be non-null
                    // here.
                    hits = content.getJSONArray("hits");

                    if (hits.length() != 0) {
                        for (int i = 0; i < hits.length(); i++) {
                            addItemToList(hits.getJSONObject(i));
                        }
                        // Hits can all be filtered out by tag or by id, leaving items empty. In
                        // that case the no-data message is shown instead of an empty list.
                        if (items.size() != 0)
                            showResults();
                        else
                            showNoResult("لا يوجد بيانات!");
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

    public static SimilarAnimeFragment newInstance(ArrayList<String> tags, String docId) {
        SimilarAnimeFragment fragment = new SimilarAnimeFragment();
        Bundle args = new Bundle();
        args.putStringArrayList("tags", tags);
        args.putString("current_anime_id", docId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The tags are joined with spaces and then trimmed. For example, ["Action", "Drama"] gives "
     * Action Drama", which becomes "Action Drama" after the trim.
     */
    private void search() {
        String s = "";
        for (String t : tags) {
            s += " " + t;
        }
        items.clear();
        String api_key = SharedPrefHelper.getStringData(getContext(), "algolia_api_key");
        Boolean is_search_active = SharedPrefHelper.getBooleanData(getContext(), "is_search_active");
        String app_id = SharedPrefHelper.getStringData(getContext(), "algolia_app_id");
        // The search runs only when the service flag is on and both credentials are stored. A
        // disabled service gets a "service will return" message, while missing credentials get a
        // generic error.
        if (is_search_active && app_id != null && api_key != null) {
            Client client = new Client(app_id, api_key);
            index = client.getIndex("series_recommendations");
            beginQuery(s.trim());
        } else if (!is_search_active) {
            showNoResult("خطأ في تحميل البيانات! سوف تعود خدمة اقتراح الأنميات في أسرع وقت.");

        } else {
            showNoResult("خطأ في تحميل البيانات!");
        }

    }

    /**
     * Hides both the progress bar and the list, and shows the message in their place.
     */
    private void showNoResult(String s) {
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        errorText.setText(s);
        errorText.setVisibility(View.VISIBLE);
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_similar_anime, container, false);
        // Without a host activity, no views are bound and no search starts.
        if (getActivity() == null) {
            return view;
        }
        progressBar = view.findViewById(R.id.progress_bar);
        errorText = view.findViewById(R.id.error_text);
        recyclerView = view.findViewById(R.id.similar_anime_recycler_view);
        GridLayoutManager manager = new GridLayoutManager(getActivity(), 1);
        recyclerView.setLayoutManager(manager);
        recyclerView.setHasFixedSize(true);
        adapter = new SimilarAnimeAdapter(getActivity(), items);
        recyclerView.setAdapter(adapter);


        // Views and adapter must exist before search, because search can call showNoResult
        // synchronously and the async callback also touches them.
        showLoading();
        search();
        adapter.setOnItemClickListener(new SimilarAnimeAdapter.onItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent(getActivity(), AnimeDetailsActivity.class);
                // The details reference is rebuilt from docId through the helper, instead of using
                // the docRef string set in addItemToList.
                intent.putExtra("doc_ref", FireStoreHelper.createAnimeDocRef(items.get(position).getDocId()));
                intent.putExtra("name", items.get(position).getName());
                startActivity(intent);

            }
        });

        return view;
    }

    public void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    public void showResults() {
        // Called after the callback has filled items, so the adapter redraws with the complete
        // result.
        adapter.notifyDataSetChanged();
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }
}
