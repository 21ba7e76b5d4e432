/*
 * Shows a grid of recently added episodes, filled either from the Firestore collection "recent",
 * newest first in pages of 10, or from the Algolia index "recent" in one request of up to 500
 * hits. The shared preference "is_search_active" picks the source each time a load starts. Every
 * reload runs the same three steps: clearData resets the list and paging state, showLoading shows
 * the spinner, and checkLoadType starts the async fetch. Fetch callbacks append to the shared
 * items list and then switch the view to the list, the error panel or the empty panel. Tapping an
 * item opens the anime page, or an episode dialog that leads to server selection.
 */
package com.example.animewitcher.fragments;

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
import com.example.animewitcher.EndlessRecyclerViewScrollListener;
import com.example.animewitcher.R;
import com.example.animewitcher.activites.AnimeDetailsActivity;
import com.example.animewitcher.activites.ServersActivity;
import com.example.animewitcher.adapters.RecentListAdapter;
import com.example.animewitcher.dialogs.EpisodeDetailsDialog;
import com.example.animewitcher.models.RecentModel;
import com.example.animewitcher.utils.FireStoreHelper;
import com.example.animewitcher.utils.SharedPrefHelper;
import com.example.animewitcher.utils.StaticMethods;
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

/**
 * Items, the paging cursor and the end flag are shared between the initial load, scroll paging and
 * every reload path, so they must be reset together through clearData.
 */
public class RecentListFragment extends Fragment {

  /**
   * The same list object is handed to every adapter this fragment builds, and callbacks append to
   * it before calling notifyDataSetChanged through showResults.
   */
  private List<RecentModel> items = new ArrayList<>();
  private RecentListAdapter adapter;
  /**
   * Firestore paging cursor holding the last document of the latest full page; it is null after
   * clearData and is read by startAfter when scrolling loads more.
   */
  private DocumentSnapshot lastVisible;
  private ProgressBar lottieAnimationView;
  private RecyclerView recyclerView;
  private LinearLayout loadMoreLayout;
  private GridLayoutManager layoutManager;
  private RelativeLayout errorLayout;
  private ImageView errorImage;
  private TextView errorText;
  private Button errorBtn;
  /**
   * These are static, so they are shared by every instance and readable from other classes; they
   * are refreshed from preferences only when "show_ads" is true and otherwise keep their previous
   * values.
   */
  public static int counter, counter2;
  private String userId;
  /**
   * Set to true once a page comes back with fewer than 10 documents or with none; it stops scroll
   * paging until clearData clears it.
   */
  private boolean isLastItemReached;
  /**
   * These three are created only in Algolia mode, and loadAlgoliaData needs index and query to
   * have been set by checkLoadType and beginQuery first.
   */
  private Client client;
  private Index index;
  private Query query;

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.recent_list_fragment, container, false);

    // With no attached activity, the bare inflated view is returned and none of the setup below
    // runs, so the view fields stay unset.
    if (getActivity() == null) return v;

    // This may be null; watched-episode writes and the tag filter in addItemToList check it before
    // running.
    userId = SharedPrefHelper.getUserId(getActivity());

    lottieAnimationView = v.findViewById(R.id.lottie_animation_view);
    loadMoreLayout = v.findViewById(R.id.progress_bar_layout);

    // These must come before clearData and showLoading, which use adapter, recyclerView and
    // errorLayout.
    initRecyclerView(v);
    initErrorLayout(v);

    // Clear data before load
    clearData();

    showLoading();

    // This only starts an async fetch; the list appears later, from the Firestore or Algolia
    // callback.
    checkLoadType();

    if (getContext() != null) {
      if (SharedPrefHelper.getBooleanData(getContext(), "show_ads")) {
        counter = SharedPrefHelper.getIntData(getContext(), getResources().getString(R.string.counter));
        counter2 = SharedPrefHelper.getIntData(getContext(), getResources().getString(R.string.counter2));
      }
    }

    // Each callback reads items.get(position) when it fires, so it uses whatever the list holds at
    // that moment.
    adapter.setOnItemClickListener(
        new RecentListAdapter.onItemClickListener() {
          @Override
          public void onLongItemClick(int position) {
            Intent intent = new Intent(getActivity(), AnimeDetailsActivity.class);
            intent.putExtra("doc_ref", FireStoreHelper.createAnimeDocRef(items.get(position).getAnime_id()));
            intent.putExtra("name", items.get(position).getAnimeItem().getName());
            startActivity(intent);
          }

          @Override
          public void onItemClick(int position) {

            if (getActivity() == null) return;

            // Items without a thumbnail URI go straight to the anime page; items with one first
            // show the episode dialog.
            if (items.get(position).getThumb_uri() == null) {
              Intent intent = new Intent(getActivity(), AnimeDetailsActivity.class);
              intent.putExtra("doc_ref", FireStoreHelper.createAnimeDocRef(items.get(position).getAnime_id()));
              intent.putExtra("name", items.get(position).getAnimeItem().getName());
              startActivity(intent);
            } else {

              EpisodeDetailsDialog.show((AppCompatActivity) getActivity(), items.get(position).getAnime_id(),
                      items.get(position).getType(), items.get(position).getEpisode_id(),items.get(position).getThumb_uri(),
                      items.get(position).getAnimeItem().getPoster_uri(), items.get(position).getEpisode_name(),
                      items.get(position).getTitle(), true, true, items.get(position).isFiller()).setOnClickListener(new EpisodeDetailsDialog.EpisodeDetailsDialogOnClickListener() {
                @Override
                public void onWatchClicked() {
                  Intent intent = new Intent(getActivity(), ServersActivity.class);
                  intent.putExtra("anime_id", items.get(position).getAnime_id());
                  intent.putExtra("anime_name", items.get(position).getAnime_id());
                  intent.putExtra("episode_id", items.get(position).getEpisode_id());
                  intent.putExtra("episode_name", items.get(position).getEpisode_name());
                  intent.putExtra("anime_type", items.get(position).getType());
                  intent.putExtra("bunny_server","");

                  // The episode is marked watched only when a user id exists and the save-watched
                  // setting is on; the write is issued before the server screen starts.
                  if (getActivity() != null && userId != null && SharedPrefHelper.getBooleanData(getActivity(), SharedPrefHelper.SAVE_WATCHED_EPISODES)) {
                    FireStoreHelper.updateEpisodesWatched(userId, items.get(position).getAnime_id(), items.get(position).getType(), items.get(position).getEpisode_id(), true);
                  }

                  startActivity(intent);
                }

                @Override
                public void onAnimePageClicked() {
                  Intent intent = new Intent(getActivity(), AnimeDetailsActivity.class);
                  intent.putExtra("doc_ref", FireStoreHelper.createAnimeDocRef(items.get(position).getAnime_id()));
                  intent.putExtra("name", items.get(position).getAnimeItem().getName());
                  startActivity(intent);
                }

                @Override
                public void onWatchedMarkClicked(boolean isWatched) {
                  // Writes the state of the dialog's watched mark for this episode, true or false.
                  FireStoreHelper.updateEpisodesWatched(userId, items.get(position).getAnime_id(), items.get(position).getType(), items.get(position).getEpisode_id(), isWatched);
                }
              });
            }
          }

          @Override
          public void onEpisodeNameClicked(int position) {}
        });

    final SwipeRefreshLayout pullToRefresh = v.findViewById(R.id.swipe_refresh_layout);
    pullToRefresh.setOnRefreshListener(
            new SwipeRefreshLayout.OnRefreshListener() {
              @Override
              public void onRefresh() {
                // Clear data before load
                clearData();
                // Reload data
                showLoading();
                checkLoadType();
                // The swipe indicator is hidden at once, right after the async load starts;
                // showLoading's spinner shows progress instead.
                pullToRefresh.setRefreshing(false);
              }
            });

    // Scroll paging only: onLoadMore asks Firestore for the next 10 documents after lastVisible.
    RecyclerView.OnScrollListener scrollListener =
            new EndlessRecyclerViewScrollListener(layoutManager) {
              @Override
              public void onLoadMore(int page, int totalItemsCount, int visibleItemCount, RecyclerView view) {
                // In Algolia mode the whole result set arrives in one request, so scrolling
                // triggers nothing.
                if (SharedPrefHelper.getBooleanData(getContext(), "is_search_active"))
                  return;
                if (!isLastItemReached) {
                  loadMoreLayout.setVisibility(View.VISIBLE);
                  // The query matches loadWithFirebase but adds startAfter(lastVisible). For
                  // example, if the first page held documents 1 to 10, lastVisible is document 10
                  // and this call returns 11 to 20.
                  FirebaseFirestore.getInstance()
                          .collection("recent")
                          .orderBy(
                                  "date", com.google.firebase.firestore.Query.Direction.DESCENDING)
                          .limit(10L)
                          .startAfter(lastVisible)
                          .get()
                          .addOnCompleteListener(
                                  new OnCompleteListener<QuerySnapshot>() {
                                    @Override
                                    public void onComplete(Task<QuerySnapshot> task) {
                                      if (task.isSuccessful()) {

                                        // Check result
                                        if (task.getResult().size() == 0) {
                                          isLastItemReached = true;
                                          loadMoreLayout.setVisibility(View.GONE);
                                          return;
                                        }

                                        if (task.getResult() != null) {
                                          for (DocumentSnapshot d : task.getResult()) {
                                            addObjectToItems(d);
                                          }
                                          // This must run after the loop so the cursor moves to
                                          // the last document just added.
                                          updateLastVisible(task);
                                          showResults();
                                        }

                                      } else {
                                        if (task.getException() != null) {
                                          StaticMethods.printError(task.getException().getMessage());
                                        }
                                        // On a failed request the error panel is shown with an
                                        // Arabic message.
                                        showErrorLayout("لا يوجد بيانات");
                                      }
                                    }
                                  });
                }
              }
            };

    recyclerView.addOnScrollListener(scrollListener);

    return v;
  }

  /**
   * Loading state: only the spinner is visible, and the list and error panel are hidden.
   */
  public void showLoading() {
    lottieAnimationView.setVisibility(View.VISIBLE);
    errorLayout.setVisibility(View.GONE);
    recyclerView.setVisibility(View.GONE);
  }

  /**
   * The flag is read on every call, so a change to the preference takes effect on the next reload.
   */
  public void checkLoadType() {

    if (SharedPrefHelper.getBooleanData(getContext(), "is_search_active")) {
      // Init Algolia
      String apiKey = SharedPrefHelper.getStringData(getContext(), "algolia_api_key");
      String appId = SharedPrefHelper.getStringData(getContext(), "algolia_app_id");

      // When either Algolia key is missing from preferences, nothing is fetched and the spinner
      // set by showLoading stays visible.
      if (apiKey == null || appId == null) return;

      // A new client and index are built on every Algolia reload.
      client = new Client(appId, apiKey);
      index = client.getIndex("recent");

      // Request query
      beginQuery("");
    } else {
      loadWithFirebase();
    }
  }

  /**
   * Resets paging so the next Firestore load starts again from the newest documents, and notifies
   * the adapter so old rows disappear at once.
   */
  public void clearData() {
    items.clear();
    isLastItemReached = false;
    lastVisible = null;
    // The adapter null check lets this run safely before initRecyclerView has built the adapter.
    if (adapter != null) {
      adapter.notifyDataSetChanged();
      recyclerView.scheduleLayoutAnimation();
    }
  }

  /**
   * Switches between the three-column grid with type view 0 and a one-column list with type view 1
   * by building a new layout manager and a new adapter over the same items. It returns the new
   * type view, or 0 if anything in the block throws.
   */
  public int changeRecyclerListItem() {
    try {

      // Type 0, the grid, switches to one column and type 1; any other value switches back to
      // three columns and type 0.
      if (adapter.getTypeView() == 0) {
        GridLayoutManager manager = new GridLayoutManager(getActivity(), 1);
        recyclerView.setLayoutManager(manager);
        adapter = new RecentListAdapter(getActivity(), items);
        adapter.setTypeView(1);
      } else {
        GridLayoutManager manager = new GridLayoutManager(getActivity(), 3);
        recyclerView.setLayoutManager(manager);
        adapter = new RecentListAdapter(getActivity(), items);
        adapter.setTypeView(0);
      }

      // Handle events
      adapter.setOnItemClickListener(
              new RecentListAdapter.onItemClickListener() {
                @Override
                public void onLongItemClick(int position) {
                  Intent intent = new Intent(getActivity(), AnimeDetailsActivity.class);
                  intent.putExtra("doc_ref", FireStoreHelper.createAnimeDocRef(items.get(position).getAnime_id()));
                  intent.putExtra("name", items.get(position).getAnimeItem().getName());
                  startActivity(intent);
                }

                @Override
                public void onItemClick(int position) {

                  if (getActivity() == null) return;

                  // As in onCreateView, a missing thumbnail URI sends the tap straight to the
                  // anime page.
                  if (items.get(position).getThumb_uri() == null) {
                    Intent intent = new Intent(getActivity(), AnimeDetailsActivity.class);
                    intent.putExtra("doc_ref", FireStoreHelper.createAnimeDocRef(items.get(position).getAnime_id()));
                    intent.putExtra("name", items.get(position).getAnimeItem().getName());
                    startActivity(intent);
                  } else {

                    EpisodeDetailsDialog.show((AppCompatActivity) getActivity(), items.get(position).getAnime_id(),
                            items.get(position).getType(), items.get(position).getEpisode_id(),items.get(position).getThumb_uri(),
                            items.get(position).getEpisode_name(),
                            items.get(position).getTitle(), true, true, items.get(position).isFiller()).setOnClickListener(new EpisodeDetailsDialog.EpisodeDetailsDialogOnClickListener() {
                      @Override
                      public void onWatchClicked() {
                        Intent intent = new Intent(getActivity(), ServersActivity.class);
                        intent.putExtra("anime_id", items.get(position).getAnime_id());
                        intent.putExtra("anime_name", items.get(position).getAnime_id());
                        intent.putExtra("episode_id", items.get(position).getEpisode_id());
                        intent.putExtra("episode_name", items.get(position).getEpisode_name());
                        intent.putExtra("anime_type", items.get(position).getType());
                        intent.putExtra("bunny_server","");
                        startActivity(intent);

                        // Marks the episode watched only when a user id exists and the
                        // save-watched setting is on.
                        if (getActivity() != null && userId != null && SharedPrefHelper.getBooleanData(getActivity(), SharedPrefHelper.SAVE_WATCHED_EPISODES)) {
                          FireStoreHelper.updateEpisodesWatched(userId, items.get(position).getAnime_id(), items.get(position).getType(), items.get(position).getEpisode_id(), true);
                        }

                      }

                      @Override
                      public void onAnimePageClicked() {
                        Intent intent = new Intent(getActivity(), AnimeDetailsActivity.class);
                        intent.putExtra("doc_ref", FireStoreHelper.createAnimeDocRef(items.get(position).getAnime_id()));
                        intent.putExtra("name", items.get(position).getAnimeItem().getName());
                        startActivity(intent);
                      }

                      @Override
                      public void onWatchedMarkClicked(boolean isWatched) {
                        FireStoreHelper.updateEpisodesWatched(userId, items.get(position).getAnime_id(), items.get(position).getType(), items.get(position).getEpisode_id(), isWatched);
                      }
                    });
                  }
                }

                @Override
                public void onEpisodeNameClicked(int position) {}
              });

      recyclerView.setAdapter(adapter);

      // This returns 1 after switching to the single column and 0 after switching back to the
      // grid.
      return adapter.getTypeView();

    } catch (Exception e) {
    }

    return 0;
  }

  /**
   * Public entry for a full reload, using the same order as swipe refresh and the error button.
   */
  public void resetList() {
    // Clear data before load
    clearData();
    // Reload data
    showLoading();
    checkLoadType();
  }

  /**
   * The layoutManager field keeps this three-column manager, which onCreateView passes to the
   * scroll listener.
   */
  private void initRecyclerView(View v) {

    recyclerView = v.findViewById(R.id.recent_list_recycler_view);
    layoutManager = new GridLayoutManager(getActivity(), 3);
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setHasFixedSize(true);

    // get RecyclerView adapter.
    adapter = new RecentListAdapter(getActivity(), items);
    // Type view 0 goes with the three-column manager created above.
    adapter.setTypeView(0);
    recyclerView.setAdapter(adapter);
  }

  private void initErrorLayout(View v) {
    errorLayout = v.findViewById(R.id.loading_error_layout);
    errorImage = v.findViewById(R.id.loading_error_image);
    errorText = v.findViewById(R.id.loading_error_message);
    errorBtn = v.findViewById(R.id.loading_error_btn);

    // Retry runs the full reload sequence, so it also resets paging state.
    errorBtn.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // Clear data before load
            clearData();
            // Show loading
            showLoading();
            // Reload data
            checkLoadType();
          }
        });
  }

  /**
   * Refreshes the adapter after items were appended and hides both the footer and the main
   * spinners.
   */
  public void showResults() {
    adapter.notifyDataSetChanged();
    loadMoreLayout.setVisibility(View.GONE);
    lottieAnimationView.setVisibility(View.GONE);
    recyclerView.setVisibility(View.VISIBLE);
  }

  /**
   * The retry button's visibility is left as it is; only showNoResult sets it.
   */
  private void showErrorLayout(String message) {
    lottieAnimationView.setVisibility(View.GONE);
    errorImage.setImageResource(R.drawable.error_icon);
    errorText.setText(message);
    errorLayout.setVisibility(View.VISIBLE);
  }

  /**
   * Pages hold at most 10 documents. For example, 7 results set isLastItemReached and leave
   * lastVisible unchanged, while 10 results set lastVisible to the document at index 9; when
   * exactly 10 remain, the next request returns 0 and the empty-page branch ends paging.
   */
  private void updateLastVisible(Task<QuerySnapshot> task) {
    // Check if last item reached to limit items default 10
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
   * Empty state, distinct from the error state: it uses the cancel icon, an Arabic message and a
   * visible retry button.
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
   * Maps one Firestore document to a RecentModel; name, type and poster go into the nested anime
   * item. Every document needs a "date" timestamp, because getSeconds is called on it directly.
   */
  private void addObjectToItems(DocumentSnapshot d) {

    RecentModel recentModel = new RecentModel();
    recentModel.setEpisode_name(d.getString("episode_name"));

    recentModel.setDoc_ref(d.getString("doc_ref"));
    recentModel.setType(d.getString("type"));

    String episodeId = d.getString("episode_id");
    String animeId = d.getString("anime_id");

    recentModel.setEpisode_id(episodeId);
    recentModel.setAnime_id(animeId);
    recentModel.setDate(d.getTimestamp("date").getSeconds());

    // Optional fields are set only when present, so models keep their defaults otherwise; whether
    // thumb_uri is present decides what a tap does.
    if (d.getString("thumb_uri") != null)
      recentModel.setThumb_uri(d.getString("thumb_uri"));

    if (d.getBoolean("comments_closed") != null)
      recentModel.setComments_closed(d.getBoolean("comments_closed"));

    recentModel.getAnimeItem().setName(d.getString("name"));
    recentModel.getAnimeItem().setType(d.getString("type"));
    recentModel.getAnimeItem().setPoster_uri(d.getString("poster_uri"));

    items.add(recentModel);
  }

  /**
   * First page only: the 10 newest documents by date; later pages come from the scroll listener.
   */
  private void loadWithFirebase() {
    FirebaseFirestore.getInstance()
        .collection("recent")
        .orderBy("date", com.google.firebase.firestore.Query.Direction.DESCENDING)
        .limit(10L)
        .get()
        .addOnCompleteListener(
            new OnCompleteListener<QuerySnapshot>() {
              @Override
              public void onComplete(Task<QuerySnapshot> task) {
                if (task.isSuccessful()) {

                  // Check result
                  if (task.getResult().size() == 0) {
                    showNoResult();
                    return;
                  }

                  if (task.getResult() != null) {
                    for (DocumentSnapshot d : task.getResult()) {
                      addObjectToItems(d);
                    }
                    // This sets the cursor or the end flag for the scroll listener's next request.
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

  /** Algolia search */
  private void addItemToList(JSONObject hit) throws JSONException {

    RecentModel item = new RecentModel();
    item.setEpisode_name(hit.getString("episode_name"));
    item.setDoc_ref(hit.getString("doc_ref"));
    item.setType(hit.getString("type"));

    // The ids are optional together: if episode_id is missing, neither id is set; if episode_id is
    // present but anime_id is missing, only episode_id is set before the exception is swallowed.
    try {
      if (hit.getString("episode_id") != null) {
        item.setEpisode_id(hit.getString("episode_id"));
        item.setAnime_id(hit.getString("anime_id"));
      }
    } catch (Exception ignored) {
    }

    // In the hit JSON the date is a nested object whose "_seconds" field holds the epoch seconds.
    item.setDate(hit.getJSONObject("date").getLong("_seconds"));
    item.getAnimeItem().setName(hit.getString("name"));
    item.getAnimeItem().setType(hit.getString("type"));
    item.getAnimeItem().setPoster_uri(hit.getString("poster_uri"));

    // One failing optional field skips the checks after it in this block.
    try {

      if (hit.has("thumb_uri"))
        item.setThumb_uri(hit.getString("thumb_uri"));

      if (hit.has("title"))
        item.setTitle(hit.getString("title"));

      if (hit.has("comments_closed"))
        item.setComments_closed(hit.getBoolean("comments_closed"));

    } catch (Exception ignored) {}

    // skip ecchi-tagged items when hiding them is enabled
    try {
      // Runs only when a user id exists and the hide preference is on; a hit carrying the matching
      // tag returns early and is never added.
      if (userId != null &&
          SharedPrefHelper.getBooleanData(getContext(), SharedPrefHelper.HIDE_ECCHI_ANIME)) {
        if (hit.has("tags")) {
          JSONArray tags = hit.getJSONArray("tags");

          for (int i = 0; i < tags.length(); i++) {
            if (tags.getString(i).equals("ايتشي")) {
              return;
            }
          }
        }
      }
    } catch (NullPointerException ignored) {}

    items.add(item);
  }

  /**
   * Builds a query limited to the listed attributes, with 500 hits per page, and requests only
   * page 0, so one search adds at most 500 items. With the empty string passed by checkLoadType,
   * it matches every record in the index.
   */
  private void beginQuery(String query) {

    this.query =
            new Query(query)
                    .setAttributesToRetrieve(
                            "name",
                            "date",
                            "doc_ref",
                            "episode_id",
                            "anime_id",
                            "episode_name",
                            "title",
                            "poster_uri",
                            "type",
                            "tags",
                            "thumb_uri")
                    .setHitsPerPage(500);

    // Page 0 is set explicitly so each new query starts from the first page.
    this.query.setPage(0);

    loadAlgoliaData();
  }

  private void loadAlgoliaData() {

    // The result arrives in the completion handler; this call returns without waiting for it.
    index.searchAsync(
            query,
            new CompletionHandler() {
              @Override
              public void requestCompleted(JSONObject content, AlgoliaException error) {
                try {

                  // Search Error
                  if (error != null) {
                    // Search failures go to checkErrorType, which chooses between a toast and the
                    // error panel.
                    checkErrorType();
                    return;
                  }

                  JSONArray hits = content.getJSONArray("hits");

                  // If no result
                  if (hits.length() == 0) {
                    showNoResult();
                    return;
                  }

                  // Add items to the list
                  for (int i = 0; i < hits.length(); i++) {
                    // Hits filtered out by addItemToList are skipped, so the list can end up
                    // shorter than the hit count.
                    addItemToList(hits.getJSONObject(i));
                  }

                  showResults();

                } catch (JSONException jsonException) {
                  jsonException.printStackTrace();
                }
              }
            });
  }

  /**
   * With no connection, only a short toast is shown and the spinner remains visible; otherwise the
   * error panel shows an Arabic message about the list being updated.
   */
  private void checkErrorType() {
    if (getActivity() == null) return;
    if (!StaticMethods.checkConnection(getActivity())) {
      Toast.makeText(getActivity(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
    } else {
      showErrorLayout("جاري تحديث قائمة اخر التحديثات \n" + " وسوف تعود للعمل مجددا في خلال ساعة!");
    }
  }
}
