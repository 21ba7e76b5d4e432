/*
 * Shows a three-column grid of either anime entries or recent episodes taken from one Algolia
 * index, picked by the section type in the fragment arguments. onCreate reads the arguments and
 * the stored user id. onCreateView builds the adapter for that section type and then starts
 * loading. loadData checks its preconditions, then passes the index name, the attributes to
 * retrieve and a per-hit parser to loadAlgoliaData, which runs one asynchronous search on page 0.
 * Parsed hits go into the list the adapter already holds, and the completion callback refreshes
 * the adapter and shows either the grid or a message text.
 */
package com.dravinor.witcher.fragments.home_fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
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
import com.dravinor.witcher.activites.ServersActivity;
import com.dravinor.witcher.activites.social.comments.CommentsActivity;
import com.dravinor.witcher.adapters.AnimeListAdapter;
import com.dravinor.witcher.adapters.RecentListAdapter;
import com.dravinor.witcher.animelist.Details;
import com.dravinor.witcher.dialogs.EpisodeDetailsDialog;
import com.dravinor.witcher.models.AnimeModel;
import com.dravinor.witcher.models.RecentModel;
import com.dravinor.witcher.utils.FireStoreHelper;
import com.dravinor.witcher.utils.SharedPrefHelper;
import com.dravinor.witcher.utils.StaticMethods;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewMoreFragment extends Fragment {
    /**
     * Bundle keys written by newInstance and read back by onCreate and loadAnimeItems.
     */
    private static final String ARG_INDEX_NAME = "index_name";
    private static final String ARG_INDEX_SEARCH = "search_text";
    private static final String ARG_TITLE = "title";
    private static final String ARG_SECTION_TYPE = "section_type";

    private String indexName;
    private String title;
    private String sectionType;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView emptyText;
    /**
     * These lists are handed to the adapters by reference, so the loaders clear and refill them in
     * place and then call notifyDataSetChanged.
     */
    private final List<AnimeModel> animeItems = new ArrayList<>();
    private final List<RecentModel> recentItems = new ArrayList<>();
    private Client client;
    private Index index;
    private Query query;
    /**
     * Read once in onCreate; when null, the parsers skip tag filtering and watched-mark updates
     * are not sent.
     */
    private String userId;

    private AnimeListAdapter animeAdapter;
    private RecentListAdapter recentAdapter;

    /**
     * Arguments are stored in a Bundle so the framework can restore them when it recreates the
     * fragment; data loads only for the section types "anime" and "recent".
     */
    public static ViewMoreFragment newInstance(
            String indexName,
            String searchText,
            String title,
            String sectionType
    ) {
        ViewMoreFragment fragment = new ViewMoreFragment();
        Bundle args = new Bundle();
        args.putString(ARG_INDEX_NAME, indexName);
        args.putString(ARG_INDEX_SEARCH, searchText);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_SECTION_TYPE, sectionType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Public no-argument constructor used when the framework recreates the fragment; its state
     * comes from the arguments Bundle.
     */
    public ViewMoreFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, indexName and sectionType stay null and loadData shows the
        // incomplete-data message.
        if (getArguments() != null) {
            indexName = getArguments().getString(ARG_INDEX_NAME);
            title = getArguments().getString(ARG_TITLE);
            sectionType = getArguments().getString(ARG_SECTION_TYPE);
        }

        if (getContext() != null) {
            userId = SharedPrefHelper.getUserId(getContext());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_view_more, container, false);
        recyclerView = view.findViewById(R.id.recycler_view_more);
        progressBar = view.findViewById(R.id.progress_bar);
        emptyText = view.findViewById(R.id.empty_text);

        // The adapter must exist before loading starts, because the completion callbacks call
        // notifyDataSetChanged on it.
        setupRecycler();
        loadData();
        return view;
    }

    private void setupRecycler() {
        if (!isAdded() || getContext() == null) return;
        
        // Any other section type gets no layout manager or adapter; loadData's switch then shows
        // the unsupported-type message.
        if ("anime".equals(sectionType)) {
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
            animeAdapter = new AnimeListAdapter(getContext(), animeItems);
            recyclerView.setAdapter(animeAdapter);
            // Turns the hit's objectID into a document reference through FireStoreHelper and opens
            // the details screen with it.
            animeAdapter.setOnItemClickListener(position -> {
                Intent intent = new Intent(getActivity(), AnimeDetailsActivity.class);
                intent.putExtra("doc_ref", FireStoreHelper.createAnimeDocRef(animeItems.get(position).getDocId()));
                intent.putExtra("name", animeItems.get(position).getName());
                startActivity(intent);
            });
        } else if ("recent".equals(sectionType)) {
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
            recentAdapter = new RecentListAdapter(getContext(), recentItems);
            recyclerView.setAdapter(recentAdapter);
            recentAdapter.setOnItemClickListener(new RecentListAdapter.onItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    RecentModel item = recentItems.get(position);
                    // Items without a thumbnail URI do nothing on a short click, though a long
                    // click still opens the anime page.
                    if (item.getThumb_uri() != null) {
                        EpisodeDetailsDialog.show((AppCompatActivity) requireActivity(), item.getAnime_id(), item.getType(), item.getEpisode_id(), item.getThumb_uri(), item.getAnimeItem().getPoster_uri(), item.getEpisode_name(), item.getTitle(), true, true, item.isFiller(), item.getNote()).setOnClickListener(new EpisodeDetailsDialog.EpisodeDetailsDialogOnClickListener() {
                            @Override
                            public void onCommentsClicked() {
                                // When comments are closed only a toast is shown. Otherwise the
                                // comments collection path is built from the item's doc_ref; for
                                // example, doc_ref "anime_list/a1" and episode "e5" give
                                // "anime_list/a1/episodes/e5/comments".
                                if (item.isComments_closed()) {
                                    Toast.makeText(getContext(), "تم ايقاف التعليقات علي هذه الحلقة", Toast.LENGTH_SHORT).show();
                                } else {
                                    Intent i = new Intent(getContext(), CommentsActivity.class);
                                    i.putExtra("commentsColRef", item.getDoc_ref() + "/episodes/" + item.getEpisode_id() + "/comments");
                                    i.putExtra("animeId", item.getAnime_id());
                                    i.putExtra("anime_name", item.getAnimeItem().getName());
                                    i.putExtra("episode_name", item.getEpisode_name());
                                    i.putExtra("episode_id", item.getEpisode_id());
                                    startActivity(i);
                                }
                            }

                            @Override
                            public void onAnimePageClicked() {
                                Intent intent = new Intent(getActivity(), AnimeDetailsActivity.class);
                                intent.putExtra("doc_ref", FireStoreHelper.createAnimeDocRef(item.getAnime_id()));
                                intent.putExtra("name", item.getAnimeItem().getName());
                                startActivity(intent);
                            }

                            @Override
                            public void onWatchClicked() {
                                Intent i = new Intent(getActivity(), ServersActivity.class);
                                i.putExtra("anime_id", item.getAnime_id());
                                i.putExtra("anime_name", item.getAnimeItem().getName());
                                i.putExtra("episode_id", item.getEpisode_id());
                                i.putExtra("episode_name", item.getEpisode_name());
                                i.putExtra("anime_type", item.getType());
                                i.putExtra("poster", item.getAnimeItem().getPoster_uri());
                                i.putExtra("bunny_server", "");
                                startActivity(i);
                            }

                            @Override
                            public void onWatchedMarkClicked(boolean b) {
                                // Without a stored user id the watched state is not recorded; b is
                                // the new watched flag handed to FireStoreHelper.
                                if (userId != null)
                                    FireStoreHelper.updateEpisodesWatched(userId, item.getAnime_id(), item.getType(), item.getEpisode_id(), b);
                            }
                        });
                    }
                }

                @Override
                public void onLongItemClick(int position) {
                    RecentModel item = recentItems.get(position);
                    Intent intent = new Intent(getActivity(), AnimeDetailsActivity.class);
                    intent.putExtra("doc_ref", FireStoreHelper.createAnimeDocRef(item.getAnime_id()));
                    intent.putExtra("name", item.getAnimeItem().getName());
                    startActivity(intent);
                }

                // Taps on the episode name do nothing in this list.
                @Override
                public void onEpisodeNameClicked(int i) {
                }
            });
        }
    }

    private void loadData() {
        // Stops if the fragment is no longer attached, since the checks below need a context.
        if (!isAdded() || getContext() == null) return;
        
        if (indexName == null || sectionType == null) {
            showEmpty("بيانات القائمة غير مكتملة");
            return;
        }
        // The checks run in order, and each one stops loading with its own message in place of the
        // grid.
        if (!SharedPrefHelper.getBooleanData(getContext(), "is_search_active")) {
            showEmpty("البحث غير مفعل");
            return;
        }

        if (!StaticMethods.checkConnection(requireContext())) {
            showEmpty("لا يوجد اتصال بالانترنت");
            return;
        }

        // The spinner stays visible until the search callback or showEmpty hides it.
        progressBar.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);

        // The null check above guarantees a non-null sectionType for this String switch.
        switch (sectionType){
            case "anime":
                loadAnimeItems();
                break;
            case "recent":
                loadRecentItems();
                break;
            default:
                showEmpty("نوع القائمة غير مدعوم");
        }

    }

    private void loadAnimeItems() {
        // Cleared before the request so that a reload does not append to the previous results.
        animeItems.clear();
        String searchText = "";
        // A missing search text becomes an empty query, which matches all records of the index up
        // to the hit limit.
        if (getArguments() != null && getArguments().getString(ARG_INDEX_SEARCH) != null) {
            searchText = getArguments().getString(ARG_INDEX_SEARCH);
        }
        // Requests at most 200 hits in a single page. Each hit that survives parsing is appended,
        // and the done callback then refreshes the grid or shows the empty text.
        loadAlgoliaData(
                indexName,
                searchText,
                new String[]{"objectID", "name", "tags", "poster_uri", "order", "path", "type", "poster", "details","cover_uri","dubbed"},
                200,
                hit -> {
                    // A null model means the tag filter dropped the hit.
                    AnimeModel model = parseAnimeItem(hit);
                    if (model != null) animeItems.add(model);
                },
                () -> {
                    animeAdapter.notifyDataSetChanged();
                    handleEmpty(animeItems.isEmpty());
                }
        );
    }

    private void loadRecentItems() {
        recentItems.clear();
        // Recent items always use an empty query and ignore any search text in the arguments.
        loadAlgoliaData(
                indexName,
                "",
                new String[]{"name", "date", "doc_ref", "episode_id", "anime_id", "episode_name", "title", "poster_uri", "type", "tags", "thumb_uri", "comments_closed"},
                200,
                hit -> {
                    RecentModel model = parseRecentItem(hit);
                    if (model != null) recentItems.add(model);
                },
                () -> {
                    recentAdapter.notifyDataSetChanged();
                    handleEmpty(recentItems.isEmpty());
                }
        );
    }

    /**
     * Called once per hit. A JSONException thrown here aborts handling of the whole result in
     * loadAlgoliaData.
     */
    private interface AlgoliaItemParser {
        void parse(JSONObject hit) throws JSONException;
    }

    private void loadAlgoliaData(
            String indexName,
            String searchText,
            String[] attributesToRetrieve,
            int hitsPerPage,
            AlgoliaItemParser parser,
            Runnable onDone
    ) {
        if (!isAdded() || getContext() == null) return;
        
        // The app id and key are read from preferences on every load, and no request is made if
        // either one is null.
        String algoliaKey = SharedPrefHelper.getStringData(getContext(), "algolia_api_key");
        String algoliaAppId = SharedPrefHelper.getStringData(getContext(), "algolia_app_id");

        if (algoliaKey == null || algoliaAppId == null) {
            showEmpty("بيانات Algolia غير متوفرة");
            return;
        }

        // A new client, index and query are made on each load and kept in fields. Only page 0 is
        // requested, so hits beyond hitsPerPage are never fetched.
        client = new Client(algoliaAppId, algoliaKey);
        index = client.getIndex(indexName);
        query = new Query(searchText == null ? "" : searchText)
                .setAttributesToRetrieve(attributesToRetrieve)
                .setHitsPerPage(hitsPerPage);
        query.setPage(0);

        // The handler runs after the network call and may fire after the fragment has been
        // detached, so it checks isAdded before touching views.
        index.searchAsync(query, new CompletionHandler() {
            @Override
            public void requestCompleted(JSONObject content, AlgoliaException error) {
                if (!isAdded() || getContext() == null) return;
                
                progressBar.setVisibility(View.GONE);
                try {
                    // On a search error the lists stay empty and the error message replaces the
                    // grid.
                    if (error != null) {
                        showEmpty("حدث خطأ أثناء تحميل البيانات");
                        return;
                    }
                    JSONArray hits = content.getJSONArray("hits");
                    // A JSON error in any hit stops the loop, skips onDone and shows the
                    // read-error message; hits parsed before it stay in the list without an
                    // adapter refresh.
                    for (int i = 0; i < hits.length(); i++) {
                        parser.parse(hits.getJSONObject(i));
                    }
                    if (onDone != null) onDone.run();
                } catch (JSONException e) {
                    showEmpty("حدث خطأ في قراءة البيانات");
                }
            }
        });
    }

    /**
     * The name, type, poster_uri and objectID fields are required, and getString throws if one is
     * absent; optional fields are set only when present. The document path is "anime_list/" plus
     * objectID, so objectID "x9" gives "anime_list/x9".
     */
    private AnimeModel parseAnimeItem(JSONObject hit) throws JSONException {
        AnimeModel animeModel = new AnimeModel();
        animeModel.setPoster_uri(hit.getString("poster_uri"));
        animeModel.setName(hit.getString("name"));
        animeModel.setType(hit.getString("type"));
        animeModel.setDocId(hit.getString("objectID"));
        animeModel.setDocRef("anime_list/" + hit.getString("objectID"));
        if (hit.has("cover_uri"))
            animeModel.setCover_uri(hit.getString("cover_uri"));
        if (hit.has("poster")) {
            Map<String, Object> posterMap = new HashMap<>();
            // optString returns an empty string for a missing size instead of throwing.
            posterMap.put("large", hit.getJSONObject("poster").optString("large"));
            posterMap.put("medium", hit.getJSONObject("poster").optString("medium"));
            animeModel.setPoster(posterMap);
        }
        // isNull is true both for a missing year key and for a JSON null, so the year is set only
        // when an actual value is present.
        if (hit.has("details") && !hit.getJSONObject("details").isNull("year")) {
            Details details = new Details();
            details.setYear(hit.getJSONObject("details").getString("year"));
            animeModel.setDetails(details);
        }
        if (hit.has("dubbed"))
            animeModel.setDubbed(hit.getBoolean("dubbed"));
        // Filtering applies only for a stored user with the HIDE_ECCHI_ANIME preference on. A hit
        // whose tags array holds the fixed tag string returns null, and the caller drops it.
        if (userId != null && SharedPrefHelper.getBooleanData(getContext(), SharedPrefHelper.HIDE_ECCHI_ANIME)) {
            if (hit.has("tags")) {
                JSONArray tagsArray = hit.getJSONArray("tags");
                for (int j = 0; j < tagsArray.length(); j++) {
                    if ("ايتشي".equals(tagsArray.getString(j))) {
                        return null;
                    }
                }
            }
        }
        return animeModel;
    }

    /**
     * The episode_name, doc_ref, type, name, poster_uri and date fields are required and throw
     * when absent; episode_id and anime_id are optional.
     */
    private RecentModel parseRecentItem(JSONObject hit) throws JSONException {
        RecentModel recentModel = new RecentModel();
        recentModel.setEpisode_name(hit.getString("episode_name"));
        recentModel.setDoc_ref(hit.getString("doc_ref"));
        recentModel.setType(hit.getString("type"));
        if (hit.has("episode_id"))
            recentModel.setEpisode_id(hit.getString("episode_id"));
        if (hit.has("anime_id"))
            recentModel.setAnime_id(hit.getString("anime_id"));
        // Stores the long value of the "_seconds" field inside the date object.
        recentModel.setDate(hit.getJSONObject("date").getLong("_seconds"));
        // The nested anime item holds the show's name, type and poster, which the click handlers
        // later put into intents and the dialog.
        recentModel.getAnimeItem().setName(hit.getString("name"));
        recentModel.getAnimeItem().setType(hit.getString("type"));
        recentModel.getAnimeItem().setPoster_uri(hit.getString("poster_uri"));

        if (hit.has("thumb_uri"))
            recentModel.setThumb_uri(hit.getString("thumb_uri"));
        if (hit.has("title"))
            recentModel.setTitle(hit.getString("title"));
        if (hit.has("comments_closed"))
            recentModel.setComments_closed(hit.getBoolean("comments_closed"));

        // Uses the same preference-gated tag filter as parseAnimeItem.
        if (userId != null && SharedPrefHelper.getBooleanData(getContext(), SharedPrefHelper.HIDE_ECCHI_ANIME)) {
            if (hit.has("tags")) {
                JSONArray tagsArray = hit.getJSONArray("tags");
                for (int j = 0; j < tagsArray.length(); j++) {
                    if ("ايتشي".equals(tagsArray.getString(j))) return null;
                }
            }

        }
        return recentModel;
    }

    /**
     * Called only after a successful search. It shows either the grid or the empty text, and keeps
     * whatever message the text already holds.
     */
    private void handleEmpty(boolean empty) {
        progressBar.setVisibility(View.GONE);
        emptyText.setVisibility(empty ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    /**
     * Shared by every precondition and error path; it hides both the spinner and the grid.
     */
    private void showEmpty(String message) {
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        emptyText.setVisibility(View.VISIBLE);
        emptyText.setText(message);
    }
}
