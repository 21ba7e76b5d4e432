/*
 * Shows a three-column grid of the series scheduled for one weekday, picked from a chip group,
 * with paging and pull-to-refresh. Each load first searches the Algolia "series" index filtered on
 * show_time; missing credentials, a search error or an unparseable response switch to the
 * Firestore anime_list collection with the same filter until the next refresh. The item list, page
 * cursors, loading flags and a request generation counter are shared by all loads; refresh()
 * resets them and bumps the generation so that late callbacks are ignored. Later pages come from
 * the scroll listener or from finishLoading when the grid does not fill the screen.
 */
package com.dravinor.witcher.show_times;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.algolia.search.saas.Client;
import com.algolia.search.saas.Index;
import com.algolia.search.saas.Query;
import com.dravinor.witcher.R;
import com.dravinor.witcher.activites.AnimeDetailsActivity;
import com.dravinor.witcher.adapters.AnimeListAdapter;
import com.dravinor.witcher.models.AnimeModel;
import com.dravinor.witcher.utils.SharedPrefHelper;
import com.google.android.material.chip.ChipGroup;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShowsTimeFragment extends Fragment {

    private static final String TAG = "ShowsTime";
    /**
     * Used as both the Algolia hits-per-page and the Firestore limit; a Firestore page shorter
     * than this counts as the last one.
     */
    private static final int PAGE_SIZE = 12;

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView emptyText;
    private AnimeListAdapter adapter;

    /**
     * The same list instance is handed to the adapter, so every change here must be followed by a
     * notify call on the adapter.
     */
    private final List<AnimeModel> items = new ArrayList<>();

    /**
     * Holds the Arabic weekday name, compared exactly against the show_time field in both
     * backends.
     */
    private String selectedDay;

    private FirebaseFirestore firestore;

    /**
     * Zero-based Algolia page to request next; it advances only after a page that is not the last.
     */
    private int algoliaPage = 0;
    /**
     * Firestore cursor: the last document of the most recent non-empty page, used with startAfter.
     */
    private DocumentSnapshot lastVisibleDocument;

    /**
     * Set by every load path before its request and cleared in finishLoading or on Firestore
     * failure; the scroll and refresh handlers check it so requests do not overlap.
     */
    private boolean isLoading = false;
    private boolean isLastPage = false;
    /**
     * Once true, every later page in this refresh goes to Firestore; only refresh() sets it back.
     */
    private boolean useFirestoreFallback = false;
    /**
     * Advanced by refresh(); results of loads started under an older value are dropped.
     */
    private int requestGeneration = 0;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.shows_time_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        firestore = FirebaseFirestore.getInstance();

        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        recyclerView = view.findViewById(R.id.recycler_view);
        progressBar = view.findViewById(R.id.progress_bar);
        emptyText = view.findViewById(R.id.empty_text);

        // initDays runs last because it ends with refresh(), which needs the adapter and all views
        // assigned above.
        initRecyclerView();
        initRefresh();
        initPagination();
        initDays(view);
    }

    private void initRecyclerView() {
        GridLayoutManager layoutManager = new GridLayoutManager(requireContext(), 3);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new AnimeListAdapter(requireContext(), items);
        recyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(new AnimeListAdapter.onItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // A position outside the current list, e.g. after a refresh has cleared it, is
                // ignored.
                if (position < 0 || position >= items.size()) return;

                AnimeModel anime = items.get(position);

                Intent intent = new Intent(requireContext(), AnimeDetailsActivity.class);
                // Same path format as the docRef set on each loaded model.
                intent.putExtra("doc_ref", "anime_list/" + anime.getDocId());
                startActivity(intent);
            }
        });
    }

    private void initRefresh() {
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // A pull during a load is dismissed at once instead of restarting it.
            if (isLoading) {
                swipeRefreshLayout.setRefreshing(false);
                return;
            }

            refresh();
        });
    }

    private void initPagination() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Only downward scrolls can trigger paging.
                if (dy <= 0 || isLoading || isLastPage) return;

                RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();

                if (!(manager instanceof GridLayoutManager)) return;

                GridLayoutManager grid = (GridLayoutManager) manager;

                int total = grid.getItemCount();
                int lastVisible = grid.findLastVisibleItemPosition();

                // Triggers when the last visible item is among the final four; with 12 items, a
                // lastVisible of 8 or more loads the next page.
                if (total > 0 && lastVisible >= total - 4) {
                    loadNextPage();
                }
            }
        });
    }

    private void initDays(View view) {
        ChipGroup chipGroup = view.findViewById(R.id.days_chip_group);
        selectedDay = getTodayArabic();

        chipGroup.setOnCheckedStateChangeListener((group, checkedIds) -> {
            // An empty selection keeps the previous day and loads nothing.
            if (checkedIds.isEmpty()) return;

            int checkedId = checkedIds.get(0);

            String day = null;

            if (checkedId == R.id.saturday_chip) day = "السبت";
            else if (checkedId == R.id.sunday_chip) day = "الأحد";
            else if (checkedId == R.id.monday_chip) day = "الإثنين";
            else if (checkedId == R.id.tuesday_chip) day = "الثلاثاء";
            else if (checkedId == R.id.wednesday_chip) day = "الأربعاء";
            else if (checkedId == R.id.thursday_chip) day = "الخميس";
            else if (checkedId == R.id.friday_chip) day = "الجمعة";

            // Re-checking the current day does nothing, so if the programmatic check below fires
            // this listener it returns here, and the refresh() at the end of this method is the
            // single initial load.
            if (day == null || day.equals(selectedDay)) return;

            selectedDay = day;
            refresh();
        });

        // Any other value falls back to the Saturday chip, matching the default of getTodayArabic.
        if ("الأحد".equals(selectedDay)) chipGroup.check(R.id.sunday_chip);
        else if ("الإثنين".equals(selectedDay)) chipGroup.check(R.id.monday_chip);
        else if ("الثلاثاء".equals(selectedDay)) chipGroup.check(R.id.tuesday_chip);
        else if ("الأربعاء".equals(selectedDay)) chipGroup.check(R.id.wednesday_chip);
        else if ("الخميس".equals(selectedDay)) chipGroup.check(R.id.thursday_chip);
        else if ("الجمعة".equals(selectedDay)) chipGroup.check(R.id.friday_chip);
        else chipGroup.check(R.id.saturday_chip);

        refresh();
    }

    private void refresh() {
        requestGeneration++;
        // Cleared so loadFirstPage is not blocked by a still-running request; that request's
        // result is then dropped by the generation check.
        isLoading = false;
        algoliaPage = 0;
        lastVisibleDocument = null;
        isLastPage = false;
        useFirestoreFallback = false;

        items.clear();
        adapter.notifyDataSetChanged();

        loadFirstPage();
    }

    private void loadFirstPage() {
        // Only refresh() calls this, and it has just cleared isLoading.
        if (isLoading) return;

        // Sets isLoading and hides the grid behind the progress bar unless the swipe spinner is
        // already showing.
        showLoading();

        if (useFirestoreFallback) {
            loadFromFirestore(true);
        } else {
            loadFromAlgolia(true);
        }
    }

    private void loadNextPage() {
        if (isLoading || isLastPage) return;

        // Later pages skip showLoading, so the grid stays visible with no progress bar.
        isLoading = true;

        if (useFirestoreFallback) {
            loadFromFirestore(false);
        } else {
            loadFromAlgolia(false);
        }
    }

    private void loadFromAlgolia(boolean firstPage) {
        isLoading = true;

        // Credentials are read from shared preferences on every page request.
        String searchApiKey = SharedPrefHelper.getStringData(requireContext(), "algolia_api_key");
        String appId = SharedPrefHelper.getStringData(requireContext(), "algolia_app_id");

        // Without stored Algolia credentials the schedule is read from Firestore instead
        if (searchApiKey == null || searchApiKey.isEmpty()
                || appId == null || appId.isEmpty()) {
            switchToFirestore();
            return;
        }

        Client client = new Client(appId, searchApiKey);
        Index index = client.getIndex("series");

        Query query = new Query();
        query.setHitsPerPage(PAGE_SIZE);
        query.setPage(algoliaPage);
        // The day is quoted so the filter treats the whole value as one string, giving
        // show_time:"<day>".
        query.setFilters("show_time:\"" + selectedDay + "\"");

        // Captured so the callback can tell whether a refresh happened while the search was
        // running.
        final int generation = requestGeneration;

        index.searchAsync(query, (jsonObject, e) -> {
            // The result can arrive after the fragment is detached or its view is destroyed.
            if (!isAdded() || getView() == null || generation != requestGeneration) return;

            if (e != null || jsonObject == null) {
                Log.e(TAG, "Algolia failed", e);
                switchToFirestore();
                return;
            }

            try {
                JSONArray hits = jsonObject.getJSONArray("hits");

                int oldSize = items.size();

                for (int i = 0; i < hits.length(); i++) {
                    JSONObject object = hits.getJSONObject(i);

                    // The field is removed before mapping so Gson never fills it into AnimeModel.
                    object.remove("nextEpTimeInSec");

                    // The Algolia objectID serves as the Firestore document id; hits without one
                    // are skipped.
                    String animeId = object.optString("objectID", "");
                    if (animeId.isEmpty()) continue;

                    Gson gson = new Gson();
                    AnimeModel model = gson.fromJson(object.toString(), AnimeModel.class);

                    if (model == null) continue;

                    model.setDocId(animeId);
                    model.setDocRef("anime_list/" + animeId);

                    // containsAnime scans the whole list, so each hit costs time linear in the
                    // items loaded so far.
                    if (!containsAnime(animeId)) {
                        items.add(model);
                    }
                }

                // Example: with nbPages 3, page 0 and page 1 are not last and advance the cursor,
                // page 2 is last; with nbPages 0 (no hits) page 0 is last because 0 >= -1.
                int nbPages = jsonObject.optInt("nbPages", 1);

                isLastPage = algoliaPage >= nbPages - 1;

                if (!isLastPage) {
                    algoliaPage++;
                }

                notifyInserted(oldSize);
                finishLoading();

            } catch (Exception exception) {
                Log.e(TAG, "Algolia parse error", exception);
                switchToFirestore();
            }
        });
    }

    private void switchToFirestore() {
        if (!isAdded()) return;

        // Example: if Algolia page 0 loaded and page 1 fails, the list is cleared and Firestore
        // starts again from its first page.
        useFirestoreFallback = true;
        lastVisibleDocument = null;
        isLastPage = false;

        items.clear();
        adapter.notifyDataSetChanged();

        loadFromFirestore(true);
    }

    private void loadFromFirestore(boolean firstPage) {
        isLoading = true;

        final int generation = requestGeneration;

        // Fully qualified because the Algolia Query class is the imported one.
        com.google.firebase.firestore.Query query = firestore.collection("anime_list")
                .whereEqualTo("show_time", selectedDay)
                .limit(PAGE_SIZE);

        // A null cursor on a later page restarts from the top; duplicates are then filtered by
        // containsAnime.
        if (!firstPage && lastVisibleDocument != null) {
            query = query.startAfter(lastVisibleDocument);
        }

        query.get()
                .addOnSuccessListener(querySnapshot -> {
                    if (!isAdded() || getView() == null || generation != requestGeneration) return;

                    List<DocumentSnapshot> documents = querySnapshot.getDocuments();

                    if (!documents.isEmpty()) {
                        // The cursor only moves on a non-empty page, so an empty result keeps the
                        // previous position.
                        lastVisibleDocument = documents.get(documents.size() - 1);
                    }

                    // Example: 12 documents mean more may follow, possibly an empty page; 5
                    // documents end paging.
                    isLastPage = documents.size() < PAGE_SIZE;

                    int oldSize = items.size();

                    for (DocumentSnapshot document : documents) {
                        AnimeModel model = document.toObject(AnimeModel.class);

                        if (model == null) continue;

                        model.setDocId(document.getId());
                        model.setDocRef("anime_list/" + document.getId());

                        if (!containsAnime(document.getId())) {
                            items.add(model);
                        }
                    }

                    notifyInserted(oldSize);
                    finishLoading();
                })
                .addOnFailureListener(e -> {
                    // Logged before the staleness check, so failures of abandoned requests still
                    // show in the log.
                    Log.e(TAG, "Firestore failed", e);

                    if (!isAdded() || getView() == null || generation != requestGeneration) return;

                    isLoading = false;
                    stopLoading();

                    // The error replaces the grid only when nothing has loaded; otherwise existing
                    // items stay and isLastPage is unchanged, so a later scroll tries again.
                    if (items.isEmpty()) {
                        emptyText.setText("حدث خطأ أثناء تحميل جدول العرض");
                        emptyText.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Example: oldSize 12 with 10 new items inserts range 12 to 21; 0 new items sends nothing;
     * oldSize 0 rebinds everything.
     */
    private void notifyInserted(int oldSize) {
        int addedCount = items.size() - oldSize;

        if (oldSize == 0) {
            adapter.notifyDataSetChanged();
        } else if (addedCount > 0) {
            adapter.notifyItemRangeInserted(oldSize, addedCount);
        }
    }

    private boolean containsAnime(String animeId) {
        if (animeId == null) return false;

        for (AnimeModel anime : items) {
            if (animeId.equals(anime.getDocId())) {
                return true;
            }
        }

        return false;
    }

    private void finishLoading() {
        // Guards against a view destroyed while a response was being handled.
        if (!isAdded() || getView() == null) return;

        isLoading = false;
        stopLoading();

        if (items.isEmpty()) {
            emptyText.setText("لا توجد أنميات في هذا اليوم");
            emptyText.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            loadNextPageIfNeeded();
        }
    }

    // Loads another page when the current items do not fill the screen
    private void loadNextPageIfNeeded() {
        // Posted so the check runs after the grid has laid out the new items; e.g. 12 items in
        // four rows on a tall screen cannot scroll down, so the next page loads, repeating until
        // the grid scrolls or the last page arrives.
        recyclerView.post(() -> {
            if (!isAdded()) return;

            if (!isLoading && !isLastPage && !recyclerView.canScrollVertically(1)) {
                loadNextPage();
            }
        });
    }

    private void showLoading() {
        isLoading = true;
        emptyText.setVisibility(View.GONE);

        // During pull-to-refresh the swipe spinner is the only loading indicator.
        if (!swipeRefreshLayout.isRefreshing()) {
            progressBar.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    private void stopLoading() {
        progressBar.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);
    }

    private String getTodayArabic() {
        // Locale.ENGLISH keeps the day names matching the cases below whatever the device
        // language; the date uses the default time zone.
        String today = new SimpleDateFormat("EEEE", Locale.ENGLISH).format(new Date());

        switch (today) {
            case "Sunday":
                return "الأحد";
            case "Monday":
                return "الإثنين";
            case "Tuesday":
                return "الثلاثاء";
            case "Wednesday":
                return "الأربعاء";
            case "Thursday":
                return "الخميس";
            case "Friday":
                return "الجمعة";
            case "Saturday":
            // Any unmatched name falls back to the Saturday value.
            default:
                return "السبت";
        }
    }

    @Override
    public void onDestroyView() {
        if (recyclerView != null) {
            // Detaching the adapter before nulling the fields lets the RecyclerView release its
            // views; pending callbacks see a null getView() and return early.
            recyclerView.setAdapter(null);
        }

        recyclerView = null;
        swipeRefreshLayout = null;
        progressBar = null;
        emptyText = null;
        adapter = null;

        super.onDestroyView();
    }
}
