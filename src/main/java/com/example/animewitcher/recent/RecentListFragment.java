/*
 * Loads recent episode entries from the Algolia index "recent" and shows them in a RecyclerView,
 * either as a 3-column grid or as a single-column list. onCreateView builds the views, then runs
 * the load sequence clearData, showLoading, search. search reads the on/off flag and the Algolia
 * credentials from SharedPrefHelper, beginQuery builds the query, and loadAlgoliaData parses each
 * hit through addItemToList into the shared items list. Swipe-to-refresh, the error button and
 * resetList all repeat that same three-step sequence. Item taps open EpisodeDetailsDialog or
 * AnimeDetailsActivity, and changeRecyclerListItem switches layouts by building a fresh adapter
 * over the same list and attaching the same tap handlers again.
 */
package com.example.animewitcher.recent;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.example.animewitcher.R;
import com.example.animewitcher.activites.AnimeDetailsActivity;
import com.example.animewitcher.activites.ServersActivity;
import com.example.animewitcher.activites.comments.CommentsActivity;
import com.example.animewitcher.dialogs.EpisodeDetailsDialog;
import com.example.animewitcher.models.RecentModel;
import com.example.animewitcher.utils.FireStoreHelper;
import com.example.animewitcher.utils.SharedPrefHelper;
import com.example.animewitcher.utils.StaticMethods;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every adapter created here shares the fragment's items list by reference, so parsed hits appear
 * on screen once notifyDataSetChanged runs.
 */
public class RecentListFragment extends Fragment {

    /**
     * Loading indicator shown while a query runs; showResults, showNoResult and showErrorLayout
     * each hide it.
     */
    private ProgressBar lottieAnimationView;
    private RecyclerView recyclerView;
    private RecentListAdapter adapter;
    /**
     * Backing list handed to every RecentListAdapter; it is cleared and refilled in place, never
     * replaced, so each adapter keeps seeing current data.
     */
    private List<RecentModel> items = new ArrayList<>();
    /**
     * client, index and query are rebuilt on every search call rather than reused.
     */
    private Client client;
    private Index index;
    private Query query;
    private RelativeLayout errorLayout;
    private Button errorBtn;
    private ImageView errorImage;
    private TextView errorText;
    /**
     * Read once in onCreateView and may be null; when it is null, the watched-episode write on
     * Watch and the tag filter in addItemToList are skipped.
     */
    private String userId;

    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public RecentListFragment() {

    }


    /**
     * The recycler and error views are set up before clearData and showLoading run, because both
     * of those touch these views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.recent_list_fragment, container, false);

        // Without an attached activity the inflated view is returned as is: no data is loaded and
        // no listeners are set.
        if (getActivity() == null)
            return view;

        userId = SharedPrefHelper.getUserId(getActivity());
        lottieAnimationView = view.findViewById(R.id.lottie_animation_view);
        // The "recent_config" argument picks the layout: 0 gives a 3-column grid, and any other
        // value gives one column.
        if (getArguments() != null)
            initRecyclerView(view, getArguments().getInt("recent_config"));
        initErrorLayout(view);
        clearData();
        showLoading();
        search();

        adapter.setOnItemClickListener(new RecentListAdapter.onItemClickListener() {
            @Override
            public void onItemClick(final int position) {
                if (getActivity() == null)
                    return;
                // Items with a thumbnail are treated as episodes and open the episode dialog;
                // items without one go straight to the anime details page.
                if(items.get(position).getThumb_uri() != null) {
                    EpisodeDetailsDialog.show((AppCompatActivity) getActivity(),items.get(position).getAnime_id(), items.get(position).getEpisode_id(), items.get(position).getThumb_uri(), items.get(position).getEpisode_name(), true, true)
                            .setOnClickListener(new EpisodeDetailsDialog.onClickListener() {
                                @Override
                                public void onCommentsClicked() {
                                    // When comments are closed, a toast is shown and the comments
                                    // screen is not opened.
                                    if (items.get(position).isComments_closed()) {
                                        Toast.makeText(getContext(), "تم ايقاف التعليقات علي هذه الحلقة", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    Intent i = new Intent(getContext(), CommentsActivity.class);
                                    // The comments path is built as
                                    // "<doc_ref>/episodes/<episode_id>/comments" from the item's
                                    // own fields.
                                    i.putExtra("commentsColRef", items.get(position).getDoc_ref() + "/episodes/" + items.get(position).getEpisode_id() + "/comments");
                                    i.putExtra("animeId", items.get(position).getAnime_id());
                                    i.putExtra("anime_name", items.get(position).getAnime_id());
                                    i.putExtra("episode_name", items.get(position).getEpisode_name());
                                    i.putExtra("episode_id", items.get(position).getEpisode_id());
                                    startActivity(i);
                                }

                                @Override
                                public void onAnimePageClicked() {
                                    Intent intent = new Intent(getActivity(), AnimeDetailsActivity.class);
                                    // doc_ref is rebuilt from the anime id by FireStoreHelper, not
                                    // taken from the item's doc_ref field.
                                    intent.putExtra("doc_ref", FireStoreHelper.createAnimeDocRef(items.get(position).getAnime_id()));
                                    intent.putExtra("name", items.get(position).getAnimeItem().getName());
                                    startActivity(intent);
                                }

                                @Override
                                public void onWatchClicked() {
                                    Intent i = new Intent(getActivity(), ServersActivity.class);
                                    i.putExtra("anime_id", items.get(position).getAnime_id());
                                    i.putExtra("anime_name", items.get(position).getAnime_id());
                                    i.putExtra("episode_id", items.get(position).getEpisode_id());
                                    i.putExtra("episode_name", items.get(position).getEpisode_name());
                                    i.putExtra("bunny_server", "");
                                    startActivity(i);
                                    // The activity starts in every case, but the watched mark is
                                    // written only when a user id exists and the
                                    // SAVE_WATCHED_EPISODES preference is true.
                                    if (getActivity() != null && userId != null) {
                                        if (SharedPrefHelper.getBooleanData(getActivity(), SharedPrefHelper.SAVE_WATCHED_EPISODES))
                                            FireStoreHelper.updateEpisodesWatched(userId, items.get(position).getAnime_id(),items.get(position).getType(), items.get(position).getEpisode_id(), true);
                                    }
                                }

                                @Override
                                public void onWatchedMarkClicked(boolean isMark) {
                                    // Writes whatever mark state the dialog reports, without
                                    // checking the preference.
                                    FireStoreHelper.updateEpisodesWatched(userId, items.get(position).getAnime_id(),items.get(position).getType(), items.get(position).getEpisode_id(), isMark);
                                }

                            });
                }else {
                    Intent intent = new Intent(getActivity(), AnimeDetailsActivity.class);
                    intent.putExtra("doc_ref",FireStoreHelper.createAnimeDocRef(items.get(position).getAnime_id()));
                    intent.putExtra("name", items.get(position).getAnimeItem().getName());
                    startActivity(intent);
                }

            }

            // A long press always opens the anime details page, even for items that have a
            // thumbnail.
            @Override
            public void onLongItemClick(int position) {
                Intent intent = new Intent(getActivity(), AnimeDetailsActivity.class);
                intent.putExtra("doc_ref",FireStoreHelper.createAnimeDocRef(items.get(position).getAnime_id()));
                intent.putExtra("name", items.get(position).getAnimeItem().getName());
                startActivity(intent);
            }

            // Episode-name taps are ignored.
            @Override
            public void onEpisodeNameClicked(int position) {

            }
        });

        // Pull-to-refresh repeats the same clear, loading and search sequence as the first load.
        final SwipeRefreshLayout pullToRefresh = view.findViewById(R.id.swipe_refresh_layout);
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                clearData();
                showLoading();
                search();

                // The swipe spinner stops as soon as the asynchronous search has started; the
                // fragment's own loading indicator covers the wait for results.
                pullToRefresh.setRefreshing(false);
            }
        });
        return view;
    }

    /**
     * Requires adapter, recyclerView and the error views to be initialised, because every branch
     * ends in a method that uses them.
     */
    private void search(){
        // The "is_search_active" flag gates all loading: when it is false, the error layout
        // replaces the loading indicator and no request is sent.
        if (!SharedPrefHelper.getBooleanData(getContext(), "is_search_active")){
            showErrorLayout();
            return;
        }
        String searchApiKey = SharedPrefHelper.getStringData(getContext(), "algolia_api_key");
        String appId = SharedPrefHelper.getStringData(getContext(), "algolia_app_id");
        // Both the app id and the search key must be stored; otherwise no request is made.
        if (searchApiKey == null || appId == null)
            return;
        client = new Client(appId, searchApiKey);
        index = client.getIndex("recent");

        // An empty query string asks Algolia for records of the index without any text filter.
        beginQuery("");
    }

    private void beginQuery(String SearchText){
        // The retrieved attributes are the ones addItemToList reads. With 500 hits per page and
        // page 0, at most 500 entries arrive in one request, and no further page is fetched.
        query = new Query(SearchText)
                .setAttributesToRetrieve("name", "date", "doc_ref", "episode_id", "anime_id", "episode_name","poster_uri", "type", "tags", "thumb_uri", "comments_closed")
                .setHitsPerPage(500);
        query.setPage(0);
        loadAlgoliaData();
    }

    private void loadAlgoliaData() {
        // The callback runs once the Algolia request finishes; a non-null error only produces a
        // toast through checkErrorType.
        index.searchAsync(query, new CompletionHandler() {
            @Override
            public void requestCompleted(JSONObject content, AlgoliaException error) {
                try {
                    if (error != null){
                        checkErrorType();
                            return;
                    }
                    JSONArray response = content.getJSONArray("hits");
                    // An empty hits array switches to the no-result layout with its retry button.
                    if (response.length() == 0){
                        showNoResult();
                        return;
                    }
                    // Each hit is parsed and appended, then the adapter is refreshed. A
                    // JSONException on one hit leaves the loop, because the catch is outside it,
                    // so hits added before that point stay in the list.
                    for (int i = 0; i < response.length(); i++) {
                        addItemToList(response.getJSONObject(i));
                        showResults();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Maps one hit onto a RecentModel. episode_name, doc_ref, type, date._seconds, name and
     * poster_uri are required: if one is missing, JSONException propagates and the hit is skipped.
     * episode_id and anime_id are optional: if getString throws, the exception is swallowed and
     * both stay unset, and anime_id is read only after episode_id succeeds.
     */
    private void addItemToList(JSONObject jsonObject) throws JSONException {
        RecentModel recentModel = new RecentModel();
        recentModel.setEpisode_name(jsonObject.getString("episode_name"));
        recentModel.setDoc_ref(jsonObject.getString("doc_ref"));
        recentModel.setType(jsonObject.getString("type"));
        try {
            if(jsonObject.getString("episode_id") != null){
                recentModel.setEpisode_id(jsonObject.getString("episode_id"));
                recentModel.setAnime_id(jsonObject.getString("anime_id"));
            }
        }catch (Exception ignored){ }
        // The date is stored as the "_seconds" field of the nested "date" object.
        recentModel.setDate(jsonObject.getJSONObject("date").getLong("_seconds"));
        recentModel.getAnimeItem().setName(jsonObject.getString("name"));
        recentModel.getAnimeItem().setType(jsonObject.getString("type"));
        recentModel.getAnimeItem().setPoster_uri(jsonObject.getString("poster_uri"));
        // Whether thumb_uri is set later decides between the episode dialog and the anime page
        // when the item is tapped.
        try {
            if(jsonObject.has("thumb_uri"))
                recentModel.setThumb_uri(jsonObject.getString("thumb_uri"));
            if(jsonObject.has("comments_closed"))
                recentModel.setComments_closed(jsonObject.getBoolean("comments_closed"));
        }catch (Exception ignored){ }
        try {
        // When a user id exists and HIDE_ECCHI_ANIME is on, a hit whose tags contain that tag
        // literal returns early and is never added.
        if (userId != null && SharedPrefHelper.getBooleanData(getContext(), SharedPrefHelper.HIDE_ECCHI_ANIME) && jsonObject.has("tags")) {
            JSONArray tags = jsonObject.getJSONArray("tags");
            for (int i = 0; i < tags.length(); i++) {
                if (tags.getString(i).equals("ايتشي")) {
                    return;
                }
            }
        }
        }catch (NullPointerException ignored){
        }
        // Reached only by hits that passed the tag filter.
        items.add(recentModel);
    }

    /**
     * Unlike showErrorLayout, this also hides the recycler and shows the retry button.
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
     * Chooses the toast by connectivity: the no-internet string when offline, a generic
     * load-failure message otherwise.
     */
    private void checkErrorType() {
        if (getActivity() == null)
            return;
        if (!StaticMethods.checkConnection(getActivity())) {
            Toast.makeText(getActivity(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), "خطأ في تحميل البيانات برجاء المحاولة لاحقا", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called once per parsed hit, so the adapter is notified once per appended item.
     */
    public void showResults() {
        adapter.notifyDataSetChanged();
        lottieAnimationView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the layout manager from typeView (0 gives 3 columns, anything else gives 1) and
     * passes the same typeView to the adapter.
     */
    private void initRecyclerView(View view, int typeView) {
        recyclerView = view.findViewById(R.id.recent_list_recycler_view);
        GridLayoutManager gridLayoutManager;
        if (typeView == 0)
            gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        else
            gridLayoutManager = new GridLayoutManager(getActivity(), 1);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setHasFixedSize(true);
        adapter = new RecentListAdapter(getActivity(), items);
        adapter.setTypeView(typeView);
        recyclerView.setAdapter(adapter);
    }
    /**
     * The error button retries with the same clear, loading and search order as the first load.
     */
    private void initErrorLayout(View view) {
        errorLayout = view.findViewById(R.id.loading_error_layout);
        errorImage = view.findViewById(R.id.loading_error_image);
        errorText = view.findViewById(R.id.loading_error_message);
        errorBtn = view.findViewById(R.id.loading_error_btn);

        errorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearData();
                showLoading();
                search();
            }
        });
    }

    /**
     * Leaves the recycler's visibility and the button's visibility as they were; only the loading
     * indicator, image, text and layout change.
     */
    private void showErrorLayout() {
        lottieAnimationView.setVisibility(View.GONE);
        errorImage.setImageResource(R.drawable.error_icon);
        errorText.setText("لا يوجد بيانات");
        errorLayout.setVisibility(View.VISIBLE);
    }


    /**
     * Hides both the recycler and the error layout, so only the loading indicator is visible until
     * a result method runs.
     */
    public void showLoading() {
        lottieAnimationView.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
    }

    /**
     * Empties the shared list and notifies the adapter before a reload, so old entries are gone
     * before new hits are appended; adapter and recyclerView must already exist.
     */
    public void clearData() {
        items.clear();
        adapter.notifyDataSetChanged();
        recyclerView.scheduleLayoutAnimation();    }

    /**
     * Public entry point so a caller can reload the list with the same sequence used on creation.
     */
    public void resetList() {
        clearData();
        showLoading();
        search();
    }

    /**
     * Toggles the layout and returns the new type: a 0 (3-column grid) adapter becomes a
     * single-column adapter and 1 is returned, and any other type becomes the grid and 0 is
     * returned. A new adapter is built over the same items list, so the click listener has to be
     * attached again.
     */
    public int changeRecyclerListItem() {
        try {
            GridLayoutManager gridLayoutManager;
            if (adapter.getTypeView() == 0) {
                gridLayoutManager = new GridLayoutManager(getActivity(), 1);
                recyclerView.setLayoutManager(gridLayoutManager);
                adapter = new RecentListAdapter(getActivity(), items);
                adapter.setTypeView(1);
            } else {
                gridLayoutManager = new GridLayoutManager(getActivity(), 3);
                recyclerView.setLayoutManager(gridLayoutManager);
                adapter = new RecentListAdapter(getActivity(), items);
                adapter.setTypeView(0);
            }
        // Repeats the tap handling from onCreateView exactly, because the previous listener
        // belonged to the replaced adapter.
        adapter.setOnItemClickListener(new RecentListAdapter.onItemClickListener() {
                @Override
                public void onItemClick(final int position) {
                    if (getActivity() == null)
                        return;
                    if(items.get(position).getThumb_uri() != null) {
                        EpisodeDetailsDialog.show((AppCompatActivity) getActivity(),items.get(position).getAnime_id(), items.get(position).getEpisode_id(), items.get(position).getThumb_uri(), items.get(position).getEpisode_name(), true, true)
                                .setOnClickListener(new EpisodeDetailsDialog.onClickListener() {
                                    @Override
                                    public void onCommentsClicked() {
                                        if (items.get(position).isComments_closed()) {
                                            Toast.makeText(getContext(), "تم ايقاف التعليقات علي هذه الحلقة", Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        Intent i = new Intent(getContext(), CommentsActivity.class);
                                        i.putExtra("commentsColRef", items.get(position).getDoc_ref() + "/episodes/" + items.get(position).getEpisode_id() + "/comments");
                                        i.putExtra("animeId", items.get(position).getAnime_id());
                                        i.putExtra("anime_name", items.get(position).getAnime_id());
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
                                        i.putExtra("anime_name", items.get(position).getAnime_id());
                                        i.putExtra("episode_id", items.get(position).getEpisode_id());
                                        i.putExtra("episode_name", items.get(position).getEpisode_name());
                                        i.putExtra("bunny_server", "");
                                        startActivity(i);
                                        if (getActivity() != null && userId != null) {
                                            if (SharedPrefHelper.getBooleanData(getActivity(), SharedPrefHelper.SAVE_WATCHED_EPISODES))
                                                FireStoreHelper.updateEpisodesWatched(userId, items.get(position).getAnime_id(),items.get(position).getType(), items.get(position).getEpisode_id(), true);
                                        }
                                    }

                                    @Override
                                    public void onWatchedMarkClicked(boolean isMark) {
                                        FireStoreHelper.updateEpisodesWatched(userId, items.get(position).getAnime_id(),items.get(position).getType(), items.get(position).getEpisode_id(), isMark);
                                    }

                                });
                    }else {
                        Intent intent = new Intent(getActivity(), AnimeDetailsActivity.class);
                        intent.putExtra("doc_ref",FireStoreHelper.createAnimeDocRef(items.get(position).getAnime_id()));
                        intent.putExtra("name", items.get(position).getAnimeItem().getName());
                        startActivity(intent);
                    }
                }
                @Override
                public void onLongItemClick(int position) {
                    Intent intent = new Intent(getActivity(), AnimeDetailsActivity.class);
                    intent.putExtra("doc_ref",FireStoreHelper.createAnimeDocRef(items.get(position).getAnime_id()));
                    intent.putExtra("name", items.get(position).getAnimeItem().getName());
                    startActivity(intent);
                }

                @Override
                public void onEpisodeNameClicked(int position) {

                }
            });
            // Attaching the new adapter makes the recycler rebind every item with the new item
            // type.
            recyclerView.setAdapter(adapter);
            return adapter.getTypeView();

        } catch (Exception e) {
            // Any exception during the switch returns 0, the grid type value, even if the layout
            // did not change.
            return 0;
        }

    }
}
