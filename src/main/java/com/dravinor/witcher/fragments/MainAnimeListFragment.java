/*
 * Shows a three-column grid of anime loaded either from paged Firestore queries or, when the
 * is_search_active preference is set, from paged Algolia browse requests built from the filter
 * fields. reload is the entry point for a fresh load: clearData resets the list and both paging
 * cursors, showLoading hides the grid, and checkLoadType picks the source. The endless scroll
 * listener then fetches further pages from the same source and appends them to items. Both paths
 * turn results into AnimeModel objects, drop items carrying a given tag when the hide preference
 * applies, and report the appended range through showResults. The filter dialogs and the public
 * setters write the filter fields, and createAlgoliaFacet turns those fields into one Algolia
 * filter string each time a query is built.
 */
package com.dravinor.witcher.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import com.dravinor.witcher.activites.AnimeDetailsActivity;
import com.dravinor.witcher.activites.search.SearchActivity;
import com.dravinor.witcher.adapters.AnimeListAdapter;
import com.dravinor.witcher.animelist.AnimeListQueries;
import com.dravinor.witcher.animelist.Details;
import com.dravinor.witcher.models.AnimeModel;
import com.dravinor.witcher.utils.FireStoreHelper;
import com.dravinor.witcher.utils.SharedPrefHelper;
import com.dravinor.witcher.utils.StaticMethods;
import com.dravinor.witcher.utils.chips.ChipCloud;
import com.dravinor.witcher.utils.chips.ChipListener;
import com.dravinor.witcher.utils.chips.FlowLayout;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainAnimeListFragment extends Fragment {
    /**
     * Backing list for the grid. Both loaders append to it and clearData clears it in place, so
     * the positions the item click listener receives index straight into it.
     */
    private List<AnimeModel> items = new ArrayList<>();
    private AnimeListAdapter adapter;
    private GridLayoutManager layoutManager;
    private ProgressBar progressBar;
    private LinearLayout loadMoreLayout;
    private RecyclerView recyclerView;
    private RelativeLayout errorLayout;
    private ImageView errorImage;
    private TextView errorText;
    private Button errorBtn;
    /**
     * Firestore paging cursor: the last document of the latest full page. It is null before the
     * first page and after clearData.
     */
    private DocumentSnapshot lastVisible;
    /**
     * Read once in onCreateView. The hidden-tag filtering in both converters runs only when this
     * is non-null.
     */
    private String userId;
    private TextView seasonNameTextView;
    /**
     * showSeasonTitle and seasonName may be set before the view exists. changeSeasonTitleState
     * applies them once seasonNameTextView is bound.
     */
    private boolean showSeasonTitle = false;
    private String seasonName;
    /**
     * Zero-based Algolia page. clearData resets it to 0, and each load-more raises it by one while
     * search is active.
     */
    private int algoliaPageNumber = 0;
    private Index index;
    private Query query;
    private EndlessRecyclerViewScrollListener scrollListener;
    /**
     * Set by updateLastVisible when a Firestore page comes back short. Once it is true, onLoadMore
     * does nothing until clearData resets it.
     */
    private boolean isLastItemReached;
    /**
     * When true the search-only menu is inflated. When false the menu that also holds the filter
     * action is inflated.
     */
    private boolean hideFilter = true;
    /**
     * Algolia filter expression rebuilt by createAlgoliaFacet. An empty string means no filtering.
     */
    private String currentFilter = "";

    /**
     * Filter values read by createAlgoliaFacet. A null value, or a null or empty list, leaves that
     * facet out of the filter. The dialogs and the public setters write these fields directly.
     */
    String state;
    String language;
    String type;
    String age;
    String season;
    String studio;
    List<String> genres = new ArrayList<>();
    List<String> years = new ArrayList<>();
    /**
     * Algolia index browsed while search is active. The value all_animation also makes the filter
     * action open the animation dialog.
     */
    private String indexName = "series_name_asc";

    public MainAnimeListFragment() {
        // Required empty public constructor
    }

    /**
     * Lets the host choose which menu is shown. The no-argument constructor keeps hideFilter true.
     */
    public MainAnimeListFragment(boolean hideFilter) {
        this.hideFilter = hideFilter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.anime_list_fragment2, container, false);
        // Without a context nothing is bound and no load starts, so the inflated view is returned
        // as is.
        if (getContext() == null) return view;

        userId = SharedPrefHelper.getStringData(getContext(), SharedPrefHelper.user_doc_id);
        progressBar = view.findViewById(R.id.progress_bar);
        loadMoreLayout = view.findViewById(R.id.progress_bar_layout);
        seasonNameTextView = view.findViewById(R.id.season_name_text_view);
        SwipeRefreshLayout pullToRefresh = view.findViewById(R.id.swipe_refresh_layout);
        // Applies any season title that setShowSeasonTitle stored before the view existed.
        changeSeasonTitleState();

        // Must run before the click and scroll listeners below, which use adapter and
        // layoutManager.
        initRecyclerView(view);
        initErrorLayout(view);

        adapter.setOnItemClickListener(new AnimeListAdapter.onItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Opens the details screen for the tapped entry, passing its name and its
                // Firestore document path.
                Intent intent = new Intent(getContext(), AnimeDetailsActivity.class);
                intent.putExtra("name", items.get(position).getName());
                intent.putExtra("doc_ref", items.get(position).getDocRef());
                startActivity(intent);
            }
        });

        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
                // The swipe indicator is turned off as soon as reload is started. The grid's own
                // progress bar shows the pending load instead.
                pullToRefresh.setRefreshing(false);
            }
        });

        // Fires when scrolling nears the end of the grid. It fetches the next page from the same
        // source reload chose and shows the load-more bar, which showResults hides again.
        scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, int lastVisibleItemPosition, RecyclerView recyclerView) {
                if (!isLastItemReached) {
                    loadMoreLayout.setVisibility(View.VISIBLE);
                    // The preference is read again here. If it changes between reload and
                    // scrolling, later pages come from the other source.
                    if (SharedPrefHelper.getBooleanData(getContext(), "is_search_active")) {
                        // The page is incremented before querying. Page 0 came from reload, so the
                        // first load-more asks for page 1.
                        algoliaPageNumber += 1;
                        beginQuery(algoliaPageNumber);
                    } else {

                        // Passes lastVisible as the cursor, so the request continues after the
                        // final document of the previous full page. The first argument is true
                        // here, while the first load passes false.
                        AnimeListQueries.getMainQuery(true, "all", lastVisible, getContext()).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                            @Override
                            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                if (task.isSuccessful()) {
                                    if (task.getResult() != null) {
                                        // Items are appended, so the insert range starts at the
                                        // old size. The count is the growth in size, which leaves
                                        // out documents that addObjectToItems dropped.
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
            }
        };

        // The listener is registered before reload runs. clearData calls
        // scrollListener.resetState, so reload must not run while scrollListener is still null.
        recyclerView.addOnScrollListener(scrollListener);
        reload();
        return view;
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

    private void initErrorLayout(View view) {
        errorLayout = view.findViewById(R.id.loading_error_layout);
        errorImage = view.findViewById(R.id.loading_error_image);
        errorText = view.findViewById(R.id.loading_error_message);
        errorBtn = view.findViewById(R.id.loading_error_btn);
        errorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reload();
            }
        });
    }

    /**
     * Fresh load using the current filters and source. It resets paging, hides the grid behind the
     * progress bar, then starts the first page.
     */
    public void reload() {
        clearData();
        showLoading();
        checkLoadType();
    }

    public void clearData() {
        // Cleared in place, and the adapter is notified only when rows were removed. This is the
        // same list instance that was handed to the adapter at construction.
        if (items.size() > 0) {
            items.clear();
            adapter.notifyDataSetChanged();
        }
        algoliaPageNumber = 0;
        isLastItemReached = false;
        lastVisible = null;
        // Resets the scroll listener's own page tracking so load-more can fire again for the new
        // list.
        scrollListener.resetState();
    }

    public void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
    }

    private void checkLoadType() {
        try {
            // requireContext throws when the fragment is detached. The catch below swallows that
            // and any other failure, leaving the progress bar on screen.
            boolean isSearchActive = SharedPrefHelper.getBooleanData(requireContext(), "is_search_active");

            if (isSearchActive) {
                // Search is active -> only hit Algolia
                searchWithAlgolia(indexName);

            } else {
                // No search -> only hit Firebase
                loadWithFirebase();
            }
        } catch (Exception e) {
            // silently ignore
        }
    }

    private void loadWithFirebase() {
        // First page, with a null cursor. Results fill items from position 0 because reload has
        // just cleared them.
        AnimeListQueries.getMainQuery(false, "all", null, getContext()).get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        // A result that arrives after the fragment has left its activity is
                        // dropped before any views or resources are touched.
                        if (!isAdded()) return;
                        if (task.isSuccessful()) {
                            // An empty first page shows the message panel with its retry button
                            // instead of an empty grid.
                            if (task.getResult().size() == 0)
                                showMessage("لا يوجد بيانات!");
                            else {
                                if (task.getResult() != null) {
                                    int firstItemToInsertPosition = items.size();

                                    for (DocumentSnapshot documentSnapshot : task.getResult()) {
                                        addObjectToItems(documentSnapshot);
                                    }
                                    // Records the cursor, or marks the end when the page is short,
                                    // before the grid is updated.
                                    updateLastVisible(task);
                                    showResults(items.size() - firstItemToInsertPosition, firstItemToInsertPosition);
                                }
                            }

                        } else {
                            if (task.getException() != null)
                                StaticMethods.printError(task.getException().getMessage());
                            // On failure the grid is replaced by the error panel even if the
                            // result was only late. The retry button calls reload.
                            showMessage(getResources().getString(R.string.error_in_loading));
                        }
                    }
                });
    }

    /**Constructs a new Algolia Query*/
    private void searchWithAlgolia(String indexName) {
        // Repeats the reset that reload already did. Both calls are idempotent, so running them
        // twice leaves the same state.
        clearData();
        showLoading();

        // The Algolia app id and key are read from preferences. A null key leaves index assigned
        // but starts no query, so the progress bar stays shown.
        String APP_ID = SharedPrefHelper.getStringData(getContext(), "algolia_app_id");
        String BROWSE_ONLY_API_KEY = SharedPrefHelper.getStringData(getContext(), "algolia_browse_api_key");
        Boolean isSearchActive = SharedPrefHelper.getBooleanData(getContext(), "is_search_active");


        //instantiate an Algolia client, using the stored browse-only API key
        Client client = new Client(APP_ID, BROWSE_ONLY_API_KEY);
        //get the instance of the index
        index = client.getIndex(indexName);

        //Create a query using the current page number
        if (BROWSE_ONLY_API_KEY != null && isSearchActive) {
            // clearData set algoliaPageNumber to 0 a few lines above, so this first request is
            // always for page 0.
            beginQuery(algoliaPageNumber);
        }
    }

    /**
     * currentFilter is rebuilt from the filter fields on every page. Changes made through the
     * setters or a dialog since the last page therefore apply to the next request.
     */
    private void beginQuery(int pageNumber) {
        createAlgoliaFacet();
        // Only these attributes come back. addItemToList reads name and objectID unconditionally
        // and the others only when present. With 100 hits per page, page n covers hits 100n
        // through 100n+99.
        query = new Query()
                .setAttributesToRetrieve("objectID", "name", "tags", "poster_uri", "order", "path", "type", "poster", "aniList_poster","details","dubbed")
                .setFilters(currentFilter)
                .setHitsPerPage(100);

        query.setPage(pageNumber);
        //Browse through the data using the created query

        loadAlgoliaData();
    }

    private void loadAlgoliaData() {
        // Runs the browse request asynchronously. The handler then does one of three things: shows
        // the error panel, shows the no-results message, or appends the hits.
        index.browseAsync(query, new CompletionHandler() {
            @Override
            public void requestCompleted(JSONObject content, AlgoliaException error) {
                try {
                    // An error replaces the grid with the message panel and its retry button, even
                    // when earlier pages are already shown.
                    if (error != null) {
                        showMessage("خطأ في التحميل!");
                        Log.e("algolia error", error.getMessage());
                        return;
                    }

                    //get the "hits" items form the JSON content
                    JSONArray hits = content.getJSONArray("hits");

                    // The no-results message appears only when nothing is shown at all. An empty
                    // later page falls through and inserts zero items.
                    if (hits.length() == 0 && items.size() == 0) {
                        showMessage("لا يوجد نتائج!");
                        return;
                    }
                    int firstItemToInsertPosition = items.size();
                    // A JSONException from any hit ends this loop. Control goes to the catch
                    // below, which prints the trace and shows a toast.
                    for (int i = 0; i < hits.length(); ++i) {
                        addItemToList(hits.getJSONObject(i));
                    }

                    // Example: with 100 items shown and a page of 100 hits where 3 carry the
                    // hidden tag, newItemsCount is 97, inserted starting at position 100.
                    int newItemsCount = items.size() - firstItemToInsertPosition;
                    showResults(newItemsCount, firstItemToInsertPosition);

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getContext(), getString(R.string.error_in_showing_result), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Turns one hit into an AnimeModel and appends it unless the hidden-tag rule drops it. name
     * and objectID are required, so a missing one throws JSONException to loadAlgoliaData.
     */
    private void addItemToList(JSONObject jsonObject) throws JSONException {
        AnimeModel item = new AnimeModel();

        if (jsonObject.has("poster_uri"))
            item.setPoster_uri(jsonObject.getString("poster_uri"));

        // A poster or aniList_poster object must contain both large and medium strings, otherwise
        // getString throws.
        if (jsonObject.has("poster")) {
            Map<String, Object> poster = new HashMap<>();
            poster.put("large", jsonObject.getJSONObject("poster").getString("large"));
            poster.put("medium", jsonObject.getJSONObject("poster").getString("medium"));
            item.setPoster(poster);
        }

        if (jsonObject.has("aniList_poster")) {
            Map<String, Object> poster = new HashMap<>();
            poster.put("large", jsonObject.getJSONObject("aniList_poster").getString("large"));
            poster.put("medium", jsonObject.getJSONObject("aniList_poster").getString("medium"));
            item.setAniList_poster(poster);
        }
        item.setName(jsonObject.getString("name"));

        // A missing type is only logged with the objectID. The item is still added.
        if (jsonObject.has("type")) item.setType(jsonObject.getString("type"));
        else Log.e("anime_id ", jsonObject.getString("objectID"));

        item.setDocId(jsonObject.getString("objectID"));
        // Document path under anime_list built from objectID. A tap passes it to the details
        // screen as doc_ref.
        item.setDocRef("anime_list/" + jsonObject.getString("objectID"));

        // isNull is true both for a missing year key and for a JSON null, so either case leaves
        // details unset instead of throwing.
        if (jsonObject.has("details") && !jsonObject.getJSONObject("details").isNull("year")) {
            Details details = new Details();
            details.setYear(jsonObject.getJSONObject("details").getString("year"));
            item.setDetails(details);
        }

        if (jsonObject.has("dubbed")) item.setDubbed(jsonObject.getBoolean("dubbed"));

        // The item is dropped when userId is known, the hide preference is on and any tag equals
        // the compared tag string; the return skips items.add. If the check throws
        // NullPointerException, the catch lets the item through.
        try {
            if (userId != null && SharedPrefHelper.getBooleanData(getContext(), SharedPrefHelper.HIDE_ECCHI_ANIME)) {
                if (jsonObject.has("tags")) {
                    JSONArray tags = jsonObject.getJSONArray("tags");
                    for (int i = 0; i < tags.length(); i++) {
                        if (tags.getString(i).equals("ايتشي"))
                            return;
                    }
                }
            }
        } catch (NullPointerException e) {
        }

        items.add(item);
    }

    /**
     * Firestore end-of-list rule: a page shorter than FireStoreHelper.ANIME_NUMBER_OF_ITEMS is the
     * last one, otherwise its final document becomes the cursor. A full final page leaves
     * isLastItemReached false, so one more request runs and its short or empty page sets the flag.
     */
    private void updateLastVisible(Task<QuerySnapshot> task) {
        if (task.getResult() != null) {
            if (task.getResult().size() < FireStoreHelper.ANIME_NUMBER_OF_ITEMS) {
                isLastItemReached = true;
            } else {
                lastVisible = task.getResult().getDocuments().get(task.getResult().size() - 1);
            }
        }
    }

    /**
     * Maps a document to AnimeModel and appends it with its document path. A document that fails
     * to map, or that throws anywhere in this method, is skipped without a message.
     */
    private void addObjectToItems(DocumentSnapshot documentSnapshot) {
        try {
            AnimeModel item = documentSnapshot.toObject(AnimeModel.class);
            if (item != null) {
                item.setDocRef(FireStoreHelper.createAnimeDocRef(documentSnapshot.getId()));

                // Same hidden-tag rule as addItemToList, applied to the mapped tags list.
                if (userId != null && SharedPrefHelper.getBooleanData(getContext(), SharedPrefHelper.HIDE_ECCHI_ANIME)) {
                    if (item.getTags() != null) {
                        for (int i = 0; i < item.getTags().size(); i++) {
                            if (item.getTags().get(i).equals("ايتشي"))
                                return;
                        }
                    }
                }
                items.add(item);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Replaces the grid with the message panel. Its button calls reload, so this doubles as the
     * retry screen.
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
     * Announces only the appended range to the adapter, so existing rows are not rebound. It also
     * hides both progress indicators and reveals the grid. A newItemCount of zero simply reveals
     * the grid.
     */
    public void showResults(int newItemCount, int firstItemToInsertPosition) {
        if (loadMoreLayout.getVisibility() == View.VISIBLE)
            loadMoreLayout.setVisibility(View.GONE);

        adapter.notifyItemRangeInserted(firstItemToInsertPosition, newItemCount);
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Can be called before or after the view exists. The text view is updated now if bound,
     * otherwise during onCreateView.
     */
    public void setShowSeasonTitle(boolean showSeasonTitle, String seasonName) {
        this.showSeasonTitle = showSeasonTitle;
        this.seasonName = seasonName;
        changeSeasonTitleState();
    }

    /**
     * Does nothing until seasonNameTextView is bound and the fragment has a context.
     */
    private void changeSeasonTitleState() {
        if (seasonNameTextView != null && getContext() != null) {
            if (showSeasonTitle) {
                seasonNameTextView.setText(this.seasonName);
                seasonNameTextView.setVisibility(View.VISIBLE);
            } else {
                seasonNameTextView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The provider is tied to the view lifecycle at RESUMED. Its items appear only while this
        // view is resumed, and the provider is removed when the view is destroyed.
        MenuHost menuHost = requireActivity();

        menuHost.addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                // Clears items that the activity or other providers added, so only this fragment's
                // menu is shown.
                menu.clear();
                if (hideFilter)
                    menuInflater.inflate(R.menu.search_menu, menu);
                else
                    menuInflater.inflate(R.menu.main_anime_list_menu, menu);
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.search_action) {
                    startActivity(new Intent(getContext(), SearchActivity.class));
                    return true;
                } else if (menuItem.getItemId() == R.id.filter_action) {
                    // The animation index gets the dialog that has a language group in place of
                    // state and age, and shorter lists.
                    if (indexName.equals("all_animation"))
                        openAnimationFilterDialog();
                    else
                        openFilterDialog();
                    return true;
                }
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }

    /**
     * Each chip change writes its field immediately. Cancel only dismisses, so new selections stay
     * and apply to the next query. Confirm rebuilds the filter and reloads.
     */
    private void openFilterDialog() {
        Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.filter_anime_dialog);

        ChipCloud chipCloudState = dialog.findViewById(R.id.filter_anime_tags1);
        ChipCloud chipCloudType = dialog.findViewById(R.id.filter_anime_tags2);
        ChipCloud chipCloudAge = dialog.findViewById(R.id.filter_anime_tags_age);
        ChipCloud chipCloudYear = dialog.findViewById(R.id.filter_anime_year);
        ChipCloud chipCloudGenre = dialog.findViewById(R.id.filter_anime_tags_genre);
        TextView yearText = dialog.findViewById(R.id.year_text);
        TextView genreText = dialog.findViewById(R.id.genre_text);

        // The genre and year chip groups fold open and shut when their titles are tapped.
        genreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (chipCloudGenre.getVisibility() == View.GONE)
                    chipCloudGenre.setVisibility(View.VISIBLE);
                else chipCloudGenre.setVisibility(View.GONE);
            }
        });
        yearText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (chipCloudYear.getVisibility() == View.GONE)
                    chipCloudYear.setVisibility(View.VISIBLE);
                else chipCloudYear.setVisibility(View.GONE);
            }
        });

        TextView confirmText = dialog.findViewById(R.id.confirm_text);
        TextView cancelText = dialog.findViewById(R.id.cancel_text);
        TextView removeFilterText = dialog.findViewById(R.id.cancel_filter);

        // Data arrays
        String[] animeStatus = {"لم يتم بثه بعد", "مستمر", "مكتمل"};
        String[] animeType = {"مسلسل", "اونا", "اوفا", "فيلم", "خاصة"};
        String[] ages = {"+17", "+13", "لجميع الأعمار"};
        // 68 year labels in descending order. Each label is one lower than the one before, so the
        // last is 67 below the first.
        String[] years = new String[68];
        int currentYear = 2028;
        for (int i = 0; i < years.length; i++) {
            years[i] = String.valueOf(currentYear--);
        }
        String[] allGenres = {"اكشن", "مغامرات", "دراما", "كوميدي", "خيال", "اعادة بعث",
                "عالم مختلف", "سينين", "شوجو", "شونين", "رعب", "غموض", "رومانسي", "خيال علمي",
                "شريحة من الحياة", "رياضي", "خارق للطبيعة", "تشويق", "ايتشي", "سيارات", "شياطين", "لعبة",
                "حريم", "تاريخي", "فنون قتالية", "ميكا", "عسكري", "موسيقي", "طعام", "بنات كيوت",
                "رياضات قتالية", "محاكاة ساخرة", "بوليسي", "نفسي", "اثارة شغب", "راحة نفسية",
                "تحول جنسي سحري", "جريمة منظمة", "العاب خطيرة", "تحقيق", "دموي", "ايدول", "اساطير",
                "سباق", "لعبة استراتيجية", "فنون بصرية", "سفر عبر الزمن", "نجاة", "ساموراي",
                "مدرسي", "مكان عمل", "فضاء", "قوة خارقة", "مصاصي دماء", "جوسي", "اطفال"};

        // Setup Chip Clouds
        setupChipCloud(chipCloudState, animeStatus, state, ChipCloud.Mode.SINGLE, new FilterCallback() {
            @Override
            public void onValueChanged(String value) {
                state = value;
            }
        });

        // Each single-select callback stores the chosen label, or null on deselection, into the
        // matching field.
        setupChipCloud(chipCloudType, animeType, type, ChipCloud.Mode.SINGLE, new FilterCallback() {
            @Override
            public void onValueChanged(String value) {
                type = value;
            }
        });

        setupChipCloud(chipCloudAge, ages, age, ChipCloud.Mode.SINGLE, new FilterCallback() {
            @Override
            public void onValueChanged(String value) {
                age = value;
            }
        });

        // MainAnimeListFragment.this.years is needed because the local years array shadows the
        // field here.
        setupMultiChipCloud(chipCloudYear, years, MainAnimeListFragment.this.years, new MultiFilterCallback() {
            @Override
            public void onValueChanged(List<String> values) {
                MainAnimeListFragment.this.years = values;
            }
        });

        setupMultiChipCloud(chipCloudGenre, allGenres, genres, new MultiFilterCallback() {
            @Override
            public void onValueChanged(List<String> values) {
                genres = values;
            }
        });

        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // beginQuery rebuilds currentFilter as well. The reload uses the new filters only
                // when search is active, since the Firestore query takes none of these fields.
                createAlgoliaFacet();
                reload();
            }
        });

        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        removeFilterText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Clears the filters this dialog sets, then reloads. setupMultiChipCloud and
                // createAlgoliaFacet both accept the null lists.
                state = null;
                type = null;
                age = null;
                genres = null;
                MainAnimeListFragment.this.years = null;
                currentFilter = "";
                reload();
            }
        });

        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Same flow as openFilterDialog, but the first chip group sets language and there is no age
     * group.
     */
    private void openAnimationFilterDialog() {
        Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.filter_animation_dialog);

        ChipCloud chipCloudState = dialog.findViewById(R.id.filter_anime_tags1);
        ChipCloud chipCloudType = dialog.findViewById(R.id.filter_anime_tags2);
        ChipCloud chipCloudYear = dialog.findViewById(R.id.filter_anime_year);
        ChipCloud chipCloudGenre = dialog.findViewById(R.id.filter_anime_tags_genre);
        TextView yearText = dialog.findViewById(R.id.year_text);
        TextView genreText = dialog.findViewById(R.id.genre_text);

        genreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (chipCloudGenre.getVisibility() == View.GONE)
                    chipCloudGenre.setVisibility(View.VISIBLE);
                else chipCloudGenre.setVisibility(View.GONE);
            }
        });
        yearText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (chipCloudYear.getVisibility() == View.GONE)
                    chipCloudYear.setVisibility(View.VISIBLE);
                else chipCloudYear.setVisibility(View.GONE);
            }
        });

        TextView confirmText = dialog.findViewById(R.id.confirm_text);
        TextView cancelText = dialog.findViewById(R.id.cancel_text);
        TextView removeFilterText = dialog.findViewById(R.id.cancel_filter);

        // Data arrays
        String[] arabicLanguage = {"مترجم", "مدبلج"};
        String[] animeType = {"مسلسل", "فيلم"};
        String[] years = new String[68];
        int currentYear = 2028;
        for (int i = 0; i < years.length; i++) {
            years[i] = String.valueOf(currentYear--);
        }
        String[] allGenres = {"اكشن", "مغامرات", "دراما", "كوميدي", "خيال", "رعب", "غموض",
                "رومانسي", "خيال علمي", "رياضي", "خارق للطبيعة", "تشويق", "تاريخي", "موسيقي"};

        // Setup Chip Clouds
        setupChipCloud(chipCloudState, arabicLanguage, language, ChipCloud.Mode.SINGLE, new FilterCallback() {
            @Override
            public void onValueChanged(String value) {
                language = value;
            }
        });

        setupChipCloud(chipCloudType, animeType, type, ChipCloud.Mode.SINGLE, new FilterCallback() {
            @Override
            public void onValueChanged(String value) {
                type = value;
            }
        });

        setupMultiChipCloud(chipCloudYear, years, MainAnimeListFragment.this.years, new MultiFilterCallback() {
            @Override
            public void onValueChanged(List<String> values) {
                MainAnimeListFragment.this.years = values;
            }
        });

        setupMultiChipCloud(chipCloudGenre, allGenres, genres, new MultiFilterCallback() {
            @Override
            public void onValueChanged(List<String> values) {
                genres = values;
            }
        });

        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                createAlgoliaFacet();
                reload();
            }
        });

        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        removeFilterText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Also clears state and age, which this dialog does not show.
                state = null;
                language = null;
                type = null;
                age = null;
                genres = null;
                MainAnimeListFragment.this.years = null;
                currentFilter = "";
                reload();
            }
        });

        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Single-select chip group bound to one filter field through callback. Selecting reports the
     * label and deselecting reports null.
     */
    private void setupChipCloud(ChipCloud chipCloud, String[] labels, String selectedValue,
                                ChipCloud.Mode mode, FilterCallback callback) {
        new ChipCloud.Configure()
                .chipCloud(chipCloud)
                .selectedColor(getResources().getColor(R.color.colorAccent))
                .selectedFontColor(getResources().getColor(R.color.black))
                .deselectedColor(getResources().getColor(R.color.chip_cloud_grey))
                .deselectedFontColor(getResources().getColor(R.color.black))
                .selectTransitionMS(0)
                .deselectTransitionMS(0)
                .labels(labels)
                .mode(mode)
                .allCaps(false)
                .gravity(FlowLayout.Gravity.LEFT)
                .textSize(getResources().getDimensionPixelSize(R.dimen.default_textsize))
                .verticalSpacing(getResources().getDimensionPixelSize(R.dimen.vertical_spacing))
                .minHorizontalSpacing(getResources().getDimensionPixelSize(R.dimen.min_horizontal_spacing))
                .chipListener(new ChipListener() {
                    @Override
                    public void chipSelected(int index) {
                        callback.onValueChanged(labels[index]);
                    }

                    @Override
                    public void chipDeselected(int index) {
                        callback.onValueChanged(null);
                    }
                })
                .build();

        // Set initial selection
        if (selectedValue != null) {
            // Restores the stored choice. A stored value that is not one of labels leaves no chip
            // selected.
            int selectedIndex = Arrays.asList(labels).indexOf(selectedValue);
            if (selectedIndex != -1) {
                chipCloud.setSelectedChip(selectedIndex);
            }
        }
    }

    /**
     * Multi-select chip group. currentValues starts as a copy of the stored selection, changes
     * with each chip event and is passed to callback. After the first change, the field therefore
     * holds this copy rather than the original list.
     */
    private void setupMultiChipCloud(ChipCloud chipCloud, String[] labels, List<String> selectedValues,
                                     MultiFilterCallback callback) {
        List<String> currentValues = selectedValues != null ? new ArrayList<>(selectedValues) : new ArrayList<>();

        new ChipCloud.Configure()
                .chipCloud(chipCloud)
                .selectedColor(getResources().getColor(R.color.colorAccent))
                .selectedFontColor(getResources().getColor(R.color.black))
                .deselectedColor(getResources().getColor(R.color.chip_cloud_grey))
                .deselectedFontColor(getResources().getColor(R.color.black))
                .selectTransitionMS(0)
                .deselectTransitionMS(0)
                .labels(labels)
                .mode(ChipCloud.Mode.MULTI)
                .allCaps(false)
                .gravity(FlowLayout.Gravity.LEFT)
                .textSize(getResources().getDimensionPixelSize(R.dimen.default_textsize))
                .verticalSpacing(getResources().getDimensionPixelSize(R.dimen.vertical_spacing))
                .minHorizontalSpacing(getResources().getDimensionPixelSize(R.dimen.min_horizontal_spacing))
                .chipListener(new ChipListener() {
                    @Override
                    public void chipSelected(int index) {
                        String value = labels[index];
                        // Guards against adding the same label twice.
                        if (!currentValues.contains(value)) {
                            currentValues.add(value);
                        }
                        callback.onValueChanged(currentValues);
                    }

                    @Override
                    public void chipDeselected(int index) {
                        // remove(Object) drops the matching label. A label that is not in the list
                        // leaves it unchanged.
                        currentValues.remove(labels[index]);
                        callback.onValueChanged(currentValues);
                    }
                })
                .build();

        // Set initial selections
        if (selectedValues != null) {
            // Re-selects the stored values found among labels. Others are ignored.
            for (String value : selectedValues) {
                int index = Arrays.asList(labels).indexOf(value);
                if (index != -1) {
                    chipCloud.setSelectedChip(index);
                }
            }
        }
    }

    /**
     * Each set single value becomes attribute:"value", years are ORed in one group and genres
     * ANDed in another, and all parts are joined with AND. Example: state S, years [A, B] and
     * genres [G] give details.state:"S" AND (details.year:"A" OR details.year:"B") AND (tags:"G").
     * With no fields set the result is an empty string.
     */
    private void createAlgoliaFacet() {
        List<String> facetFilters = new ArrayList<>();

        // Single select filters
        if (state != null) {
            facetFilters.add("details.state:\"" + state + "\"");
        }
        if (type != null) {
            facetFilters.add("type:\"" + type + "\"");
        }
        if (language != null) {
            facetFilters.add("language:\"" + language + "\"");
        }
        if (age != null) {
            facetFilters.add("details.age:\"" + age + "\"");
        }
        if (season != null) {
            facetFilters.add("details.season:\"" + season + "\"");
        }
        if (studio != null) {
            facetFilters.add("details.studio:\"" + studio + "\"");
        }

        // Handle multiple years if selected
        if (years != null && !years.isEmpty()) {
            // Create individual conditions for each year and join with OR
            List<String> yearFilters = new ArrayList<>();
            for (String year : years) {
                yearFilters.add("details.year:\"" + year + "\"");
            }
            // Within the group, any one of the chosen years matches.
            String yearFilterString = "(" + TextUtils.join(" OR ", yearFilters) + ")";
            facetFilters.add(yearFilterString);
        }

        // Handle multiple genres if selected
        if (genres != null && !genres.isEmpty()) {
            // Create individual conditions for each genre and join with AND
            List<String> genreFilters = new ArrayList<>();
            for (String genre : genres) {
                genreFilters.add("tags:\"" + genre + "\"");
            }
            // An item must carry every chosen genre tag to pass this group.
            String genreFilterString = "(" + TextUtils.join(" AND ", genreFilters) + ")";
            facetFilters.add(genreFilterString);
        }

        // Join all filters with AND
        currentFilter = TextUtils.join(" AND ", facetFilters);
    }

    // Callback interfaces
    private interface FilterCallback {
        /**
         * Receives the selected label, or null when the chip is deselected.
         */
        void onValueChanged(String value);
    }

    private interface MultiFilterCallback {
        /**
         * Receives the current selection. The same list instance is passed on every change.
         */
        void onValueChanged(List<String> values);
    }

    /**
     * The setters only write filter fields and start no load. The next beginQuery, usually through
     * reload, picks them up.
     */
    public void setType(String type) {
        this.type = type;
    }

    public void setGenres(List<String> genres) {
        this.genres = genres;
    }

    public void setSeason(String seasonName) {
        this.season = seasonName;
    }

    public void setStatus(String status) {
        this.state = status;
    }

    public void setStudio(String studio) {
        this.studio = studio;
    }

    /**
     * Clears type, state, age, years and genres. language, season, studio and currentFilter are
     * left as they are, though currentFilter is recomputed on the next query.
     */
    public void resetFilters() {
        type = null;
        state = null;
        age = null;
        years = null;
        genres = null;
    }

    /**
     * Takes effect on the next reload, when searchWithAlgolia fetches the index by this name.
     */
    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }
}
