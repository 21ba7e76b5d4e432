/*
 * Shows a three-column grid of recently added episodes, loaded from either the Firestore "recent"
 * collection or an Algolia index, depending on the stored "is_search_active" flag. Firestore mode
 * reads ten documents at a time, ordered by date descending, and the scroll listener fetches later
 * pages until a short or empty page arrives. Algolia mode makes one request for up to 500 hits and
 * does no paging. Both loaders append RecentModel objects to the shared items list and then call
 * showResults. Refresh, the error button and resetList all rerun the same clearData, showLoading
 * and checkLoadType sequence that onCreateView uses.
 */
package com.dravinor.witcher.fragments;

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
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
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
import com.dravinor.witcher.activites.AnimeDetailsActivity;
import com.dravinor.witcher.activites.ServersActivity;
import com.dravinor.witcher.activites.social.comments.CommentsActivity;
import com.dravinor.witcher.adapters.RecentListAdapter;
import com.dravinor.witcher.dialogs.EpisodeDetailsDialog;
import com.dravinor.witcher.models.RecentModel;
import com.dravinor.witcher.utils.FireStoreHelper;
import com.dravinor.witcher.utils.SharedPrefHelper;
import com.dravinor.witcher.utils.StaticMethods;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecentListFragment extends Fragment {
    /**
     * The adapter holds this same list object, so it must only be changed in place (add or clear)
     * and never reassigned, or the grid would stop seeing updates.
     */
    private List<RecentModel> items;
    /**
     * Static, so the values are shared by every instance; they are reloaded from preferences only
     * when "show_ads" is true and otherwise keep their earlier values.
     */
    public static int counter;
    public static int counter2;

    // required Algolia stuff
    private Query query;
    /**
     * Rebuilt by checkLoadType on every Algolia load, together with index.
     */
    private Client client;
    private Index index;

    /**
     * Firestore paging cursor: the last document of the most recent full page of ten, passed to
     * startAfter. clearData does not reset it, but the next full first page overwrites it.
     */
    private DocumentSnapshot lastVisible;
    private RecentListAdapter adapter;
    /**
     * Set once a page returns fewer than ten documents or none; while it is true, onLoadMore does
     * nothing.
     */
    private boolean isLastItemReached;
    /**
     * Read from preferences in onCreateView and may be null; it gates watched-episode tracking and
     * the tag filter in addItemToList.
     */
    private String userId;
    private GridLayoutManager layoutManager;

    // view stuff
    private RecyclerView recyclerView;
    /**
     * A ProgressBar shown as the full-screen loading indicator while the first page loads.
     */
    private ProgressBar lottieAnimationView;
    /**
     * Shown only while a further Firestore page is being fetched.
     */
    private LinearLayout loadMoreLayout;
    private RelativeLayout errorLayout;
    private ImageView errorImage;
    private TextView errorText;
    private Button errorBtn;

    /**
     * The list is created once per fragment instance, so it exists before onCreateView hands it to
     * the adapter.
     */
    public RecentListFragment() {
        items = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recent_list_fragment, container, false);
        // Without an activity, the view is returned with no listeners, adapter or data wired up.
        if (getActivity() == null) return view;

        userId = SharedPrefHelper.getUserId(getActivity());
        lottieAnimationView = view.findViewById(R.id.lottie_animation_view);
        loadMoreLayout = view.findViewById(R.id.progress_bar_layout);

        initRecyclerView(view);
        initErrorLayout(view);
        // This runs after initRecyclerView and initErrorLayout because clearData notifies the
        // adapter and showLoading changes the error and list views; calling them earlier would
        // touch null fields.
        clearData();
        showLoading();
        checkLoadType();

        // The two counters are copied from preferences only when ads are enabled.
        if (getContext() != null && SharedPrefHelper.getBooleanData(getContext(), "show_ads")) {
            counter = SharedPrefHelper.getIntData(getContext(), getResources().getString(R.string.counter));
            counter2 = SharedPrefHelper.getIntData(getContext(), getResources().getString(R.string.counter2));
        }

        adapter.setOnItemClickListener(new RecentListAdapter.onItemClickListener() {
            @Override
            public void onItemClick(int position) {
                if (getActivity() == null) return;
                // Only items with a thumbnail open the episode dialog; the rest go straight to the
                // anime details screen.
                if (items.get(position).getThumb_uri() != null) {
                    // The dialog callbacks capture position and read items when they fire, so they
                    // act on whatever item is at that index at click time.
                    EpisodeDetailsDialog.show((AppCompatActivity) getActivity(), items.get(position).getAnime_id(),
                            items.get(position).getType(), items.get(position).getEpisode_id(),
                            items.get(position).getThumb_uri(), items.get(position).getAnimeItem().getPoster_uri(),
                            items.get(position).getEpisode_name(), items.get(position).getTitle(), true, true,
                            items.get(position).isFiller(), items.get(position).getNote())
                            .setOnClickListener(new EpisodeDetailsDialog.EpisodeDetailsDialogOnClickListener() {
                                @Override
                                public void onCommentsClicked() {
                                    // When comments are closed, a toast is shown and the comments
                                    // screen is not opened.
                                    if (items.get(position).isComments_closed()) {
                                        Toast.makeText(getContext(), "تم ايقاف التعليقات علي هذه الحلقة", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    Intent i = new Intent(getContext(), CommentsActivity.class);
                                    // The path is built from the item's doc_ref, for example
                                    // doc_ref "anime/42" with episode_id "7" gives
                                    // "anime/42/episodes/7/comments".
                                    i.putExtra("commentsColRef", items.get(position).getDoc_ref() + "/episodes/" + items.get(position).getEpisode_id() + "/comments");
                                    i.putExtra("animeId", items.get(position).getAnime_id());
                                    i.putExtra("anime_name", items.get(position).getAnimeItem().getName());
                                    i.putExtra("episode_name", items.get(position).getEpisode_name());
                                    i.putExtra("episode_id", items.get(position).getEpisode_id());
                                    startActivity(i);
                                }

                                @Override
                                public void onAnimePageClicked() {
                                    Intent intent = new Intent(getActivity(), AnimeDetailsActivity.class);
                                    intent.putExtra("doc_ref", FireStoreHelper.createAnimeDocRef(items.get(position).getAnime_id()));
                                    intent.putExtra("name", items.get(position).getAnimeItem().getName());
                                    startActivity(intent);

                                }

                                @Override
                                public void onWatchClicked() {
                                    Intent i = new Intent(getActivity(), ServersActivity.class);
                                    i.putExtra("anime_id", items.get(position).getAnime_id());
                                    i.putExtra("anime_name", items.get(position).getAnimeItem().getName());
                                    i.putExtra("episode_id", items.get(position).getEpisode_id());
                                    i.putExtra("episode_name", items.get(position).getEpisode_name());
                                    i.putExtra("anime_type", items.get(position).getType());
                                    // An empty bunny_server extra is always passed from this
                                    // screen.
                                    i.putExtra("bunny_server", "");

                                    // The episode is recorded as watched only when an activity
                                    // exists, the user id is known and the SAVE_WATCHED_EPISODES
                                    // preference is on; the server screen opens either way.
                                    if (getActivity() != null && userId != null && SharedPrefHelper.getBooleanData(getActivity(), SharedPrefHelper.SAVE_WATCHED_EPISODES)) {
                                        FireStoreHelper.updateEpisodesWatched(userId, items.get(position).getAnime_id(), items.get(position).getType(), items.get(position).getEpisode_id(), true);
                                    }
                                    startActivity(i);
                                }

                                @Override
                                public void onWatchedMarkClicked(boolean isWatched) {
                                    // Passes the dialog's watched flag to
                                    // FireStoreHelper.updateEpisodesWatched without checking the
                                    // SAVE_WATCHED_EPISODES preference.
                                    FireStoreHelper.updateEpisodesWatched(userId, items.get(position).getAnime_id(), items.get(position).getType(), items.get(position).getEpisode_id(), isWatched);
                                }
                            });
                } else {
                    Intent intent = new Intent(getActivity(), AnimeDetailsActivity.class);
                    intent.putExtra("doc_ref", FireStoreHelper.createAnimeDocRef(items.get(position).getAnime_id()));
                    intent.putExtra("name", items.get(position).getAnimeItem().getName());
                    startActivity(intent);
                }
            }

            @Override
            public void onLongItemClick(int position) {
                // A long press opens the anime details screen whether or not the item has a
                // thumbnail.
                Intent intent = new Intent(getActivity(), AnimeDetailsActivity.class);
                intent.putExtra("doc_ref", FireStoreHelper.createAnimeDocRef(items.get(position).getAnime_id()));
                intent.putExtra("name", items.get(position).getAnimeItem().getName());
                startActivity(intent);
            }

            @Override
            public void onEpisodeNameClicked(int position) {

            }
        });

        SwipeRefreshLayout pullToRefresh = view.findViewById(R.id.swipe_refresh_layout);
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh discards the current items and reloads from the first page using
                // whichever source is active.
                clearData();
                showLoading();
                checkLoadType();
                // The swipe spinner is stopped at once; the loading view stands in for it until
                // the reload finishes.
                pullToRefresh.setRefreshing(false);
            }
        });
        // This override ignores its page and count arguments; paging depends only on lastVisible
        // and isLastItemReached.
        EndlessRecyclerViewScrollListener scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, int lastVisibleItemPosition, RecyclerView view) {
                // Algolia mode already received all its hits in one request, so scrolling loads
                // nothing more.
                if (SharedPrefHelper.getBooleanData(getContext(), "is_search_active")) return;
                if (!isLastItemReached) {
                    loadMoreLayout.setVisibility(View.VISIBLE);
                    // The ordering and limit must match loadWithFirebase so that
                    // startAfter(lastVisible) continues the same sequence without gaps or repeats.
                    FirebaseFirestore.getInstance().collection("recent").
                            orderBy("date", com.google.firebase.firestore.Query.Direction.DESCENDING)
                            .limit(10).startAfter(lastVisible)
                            .get().addOnCompleteListener(
                            new OnCompleteListener<QuerySnapshot>() {
                                @Override
                                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                    if (task.isSuccessful()) {
                                        // An empty next page ends paging and keeps the items
                                        // already shown.
                                        if (task.getResult().size() == 0) {
                                            isLastItemReached = true;
                                            loadMoreLayout.setVisibility(View.GONE);
                                            return;
                                        }
                                        if (task.getResult() != null) {
                                            for (DocumentSnapshot documentSnapshot : task.getResult()) {
                                                addObjectToItems(documentSnapshot);
                                            }
                                            // Moves the cursor forward, or marks the end if this
                                            // page held fewer than ten documents.
                                            updateLastVisible(task);
                                            showResults();
                                        }
                                    } else {
                                        if (task.getException() != null) {
                                            StaticMethods.printError(task.getException().getMessage());
                                        }
                                        // When a page fails, the error layout is shown and the
                                        // items already loaded stay in the list.
                                        showErrorLayout("لا يوجد بيانات");

                                    }
                                }
                            }
                    );
                }
            }
        };
        recyclerView.addOnScrollListener(scrollListener);

        return view;
    }

    /**
     * Chooses the data source from the "is_search_active" preference. If Algolia is selected but
     * the app id or key is missing, no request is made and the loading view stays on screen.
     */
    public void checkLoadType() {
        boolean isAlgoliaSearchActive = SharedPrefHelper.getBooleanData(getContext(), "is_search_active");
        if (isAlgoliaSearchActive) {
            String algoliaApiKey = SharedPrefHelper.getStringData(getContext(), "algolia_api_key");
            String algoliaAppId = SharedPrefHelper.getStringData(getContext(), "algolia_app_id");
            if (algoliaApiKey != null && algoliaAppId != null) {
                client = new Client(algoliaAppId, algoliaApiKey);
                index = client.getIndex("recent");
                // An empty search string asks the index for its hits with no text filter.
                beginQuery("");
            }
        } else {
            loadWithFirebase();
        }

    }

    /**
     * Loads the first Firestore page of ten documents; onLoadMore continues from the cursor this
     * call sets.
     */
    private void loadWithFirebase() {
        FirebaseFirestore.getInstance().collection("recent").
                orderBy("date", com.google.firebase.firestore.Query.Direction.DESCENDING)
                .limit(10)
                .get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if (task.isSuccessful()) {
                    // An empty first page shows the no-results layout rather than an empty grid.
                    if (task.getResult().size() == 0) {
                        showNoResult();
                        return;
                    }
                    if (task.getResult() != null) {
                        for (DocumentSnapshot documentSnapshot : task.getResult()) {
                            addObjectToItems(documentSnapshot);
                        }
                        updateLastVisible(task);
                        showResults();
                    }
                } else {
                    if (task.getException() != null) {
                        StaticMethods.printError(task.getException().getMessage());
                    }
                    showErrorLayout("لا يوجد بيانات");

                }
            }
        });
    }

    /**
     * With 7 documents, isLastItemReached becomes true and the cursor is left unchanged. With 10,
     * the cursor becomes document index 9. If the data ends on a full page, one more fetch returns
     * nothing and the size check in onLoadMore stops paging.
     */
    private void updateLastVisible(Task<QuerySnapshot> task) {
        if (task.getResult().size() < 10) {
            isLastItemReached = true;
        } else {
            try {
                lastVisible = task.getResult().getDocuments().get(task.getResult().size() - 1);
            } catch (Exception e) {
                StaticMethods.printError(e.getMessage());
            }
        }
    }

    /**
     * Limits the hit fields to those that addItemToList reads, and asks for page 0 with 500 hits.
     * No later page is ever requested, so at most 500 items appear.
     */
    private void beginQuery(String searchText) {
        query = new Query(searchText)
                .setAttributesToRetrieve(
                        "name", "date", "doc_ref", "episode_id",
                        "anime_id", "episode_name", "title",
                        "poster_uri", "type", "tags","thumb_uri", "comments_closed")
                .setHitsPerPage(500);
        query.setPage(0);

        loadAlgoliaData();
    }

    /**
     * An error is passed to checkErrorType and zero hits show the no-results layout. Otherwise
     * every hit goes through addItemToList, which may drop it, before showResults runs. If every
     * hit is dropped, an empty grid is shown.
     */
    private void loadAlgoliaData() {
        // Query index
        index.searchAsync(query, new CompletionHandler() {
            public void requestCompleted(JSONObject content, AlgoliaException error) {
                try {
                    if (error != null) {
                        checkErrorType();
                        return;
                    }
                    JSONArray hits = content.getJSONArray("hits");
                    if (hits.length() == 0) {
                        showNoResult();
                        return;
                    }
                    for (int i = 0; i < hits.length(); ++i) {
                        JSONObject jsonObject = hits.getJSONObject(i);
                        addItemToList(jsonObject, i);

                    }
                    showResults();
                } catch (JSONException e) {
                    // After a malformed response, the loading view stays visible because neither
                    // showResults nor an error layout is called.
                    Toast.makeText(getContext(), "ddddd", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Maps a Firestore document into a RecentModel and appends it. Each document needs a date
     * timestamp, since getSeconds is called on it directly. Title and note are not set here.
     */
    private void addObjectToItems(DocumentSnapshot documentSnapshot) {
        RecentModel recentModel = new RecentModel();
        recentModel.setEpisode_name(documentSnapshot.getString("episode_name"));
        recentModel.setDoc_ref(documentSnapshot.getString("doc_ref"));
        recentModel.setType(documentSnapshot.getString("type"));
        recentModel.setEpisode_id(documentSnapshot.getString("episode_id"));
        recentModel.setAnime_id(documentSnapshot.getString("anime_id"));
        recentModel.setDate(documentSnapshot.getTimestamp("date").getSeconds());

        // Missing thumb_uri or comments_closed fields leave the model's defaults, and a missing
        // thumbnail later sends a tap to the details screen.
        if (documentSnapshot.getString("thumb_uri") != null)
            recentModel.setThumb_uri(documentSnapshot.getString("thumb_uri"));

        if (documentSnapshot.getBoolean("comments_closed") != null)
            recentModel.setComments_closed(documentSnapshot.getBoolean("comments_closed"));

        // The type field is written to both the episode model and its nested anime item.
        recentModel.getAnimeItem().setName(documentSnapshot.getString("name"));
        recentModel.getAnimeItem().setType(documentSnapshot.getString("type"));
        recentModel.getAnimeItem().setPoster_uri(documentSnapshot.getString("poster_uri"));
        items.add(recentModel);

    }

    /**
     * Maps an Algolia hit into a RecentModel. The outer catch means any missing required field
     * (episode_name, doc_ref, type, date, name, poster_uri) drops the hit without notice. The
     * index argument is not used.
     */
    private void addItemToList(JSONObject jsonObject, int i) throws JSONException {
        try {
            RecentModel recentModel = new RecentModel();
            recentModel.setEpisode_name(jsonObject.getString("episode_name"));
            recentModel.setDoc_ref(jsonObject.getString("doc_ref"));
            recentModel.setType(jsonObject.getString("type"));
            // A missing episode_id throws before either id is set, so both stay unset. If
            // episode_id is present but anime_id is missing, only episode_id is set.
            try {
                if (jsonObject.getString("episode_id") != null) {
                    recentModel.setEpisode_id(jsonObject.getString("episode_id"));
                    recentModel.setAnime_id(jsonObject.getString("anime_id"));
                }
            } catch (Exception e) {

            }
            // In the hit, date is expected as an object holding a "_seconds" number rather than a
            // plain value.
            recentModel.setDate(jsonObject.getJSONObject("date").getLong("_seconds"));
            recentModel.getAnimeItem().setName(jsonObject.getString("name"));
            recentModel.getAnimeItem().setType(jsonObject.getString("type"));
            recentModel.getAnimeItem().setPoster_uri(jsonObject.getString("poster_uri"));
            try {
                if (jsonObject.has("thumb_uri"))
                    recentModel.setThumb_uri(jsonObject.getString("thumb_uri"));
                if (jsonObject.has("title"))
                    recentModel.setTitle(jsonObject.getString("title"));
                if (jsonObject.has("comments_closed"))
                    recentModel.setComments_closed(jsonObject.getBoolean("comments_closed"));
            } catch (Exception e) {

            }
            // When a user id exists and the HIDE_ECCHI_ANIME preference is on, a hit whose tags
            // array contains the fixed tag string returns before items.add, so it is left out of
            // the list.
            try {
                if (userId != null) {
                    if (SharedPrefHelper.getBooleanData(getContext(), SharedPrefHelper.HIDE_ECCHI_ANIME)) {
                        if (jsonObject.has("tags")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("tags");
                            for (int y=0; y<jsonArray.length(); y++) {
                                if (jsonArray.getString(y).equals("ايتشي")) return;
                            }
                        }
                    }
                }
            } catch (NullPointerException ignored) {
            }
            items.add(recentModel);
        } catch (Exception e) {

        }
    }

    /**
     * Hides the list and loader and shows the error layout with the cancel icon and a visible
     * retry button.
     */
    private void showNoResult() {
        lottieAnimationView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        errorImage.setImageResource(R.drawable.cancle_icon);
        errorText.setText("لا يوجد حلقات جديدة");
        errorBtn.setVisibility(View.VISIBLE);
    }

    /**
     * With no connection, only a toast appears and the loading view stays. With a connection, the
     * error layout is shown with an update message.
     */
    private void checkErrorType() {
        if (getActivity() == null) return;
        if (!StaticMethods.checkConnection(getActivity())) {
            Toast.makeText(getActivity(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
        } else {
            showErrorLayout("جاري تحديث قائمة اخر التحديثات \n وسوف تعود للعمل مجددا في خلال ساعة!");
        }
    }

    /**
     * Notifies the adapter for the whole data set because the loaders append items without
     * tracking their positions.
     */
    public void showResults() {
        adapter.notifyDataSetChanged();
        loadMoreLayout.setVisibility(View.GONE);
        lottieAnimationView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    private void initRecyclerView(View view) {
        recyclerView = view.findViewById(R.id.recent_list_recycler_view);
        layoutManager = new GridLayoutManager(getActivity(), 3);
        recyclerView.setLayoutManager(layoutManager);
        // The grid uses three columns.
        recyclerView.setHasFixedSize(true);
        // The adapter receives the fragment's own items list, which is why loaders only need to
        // append and then notify.
        adapter = new RecentListAdapter(getActivity(), items);
        recyclerView.setAdapter(adapter);
    }

    private void initErrorLayout(View view) {
        errorLayout = view.findViewById(R.id.loading_error_layout);
        errorImage = view.findViewById(R.id.loading_error_image);
        errorText = view.findViewById(R.id.loading_error_message);
        errorBtn = view.findViewById(R.id.loading_error_btn);
        // Retry clears the list and reloads from the first page with the currently selected
        // source.
        errorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearData();
                showLoading();
                checkLoadType();
            }
        });
    }

    /**
     * Leaves the list's visibility unchanged. After showLoading only the error is visible, while
     * during paging the loaded items stay on screen.
     */
    private void showErrorLayout(String message) {
        lottieAnimationView.setVisibility(View.GONE);
        errorImage.setImageResource(R.drawable.error_icon);
        errorText.setText(message);
        errorLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Requires initRecyclerView and initErrorLayout to have run, since it changes those views.
     */
    public void showLoading() {
        lottieAnimationView.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
    }

    /**
     * Resets the list and the end flag but not lastVisible. The adapter check covers the case
     * where onCreateView returned before building the views; scheduleLayoutAnimation replays the
     * grid's layout animation.
     */
    public void clearData() {
        items.clear();
        isLastItemReached = false;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            recyclerView.scheduleLayoutAnimation();
        }
    }

    /**
     * Public reload entry point using the same sequence as refresh. It needs the views built,
     * because showLoading changes them.
     */
    public void resetList() {
        clearData();
        showLoading();
        checkLoadType();
    }
}
