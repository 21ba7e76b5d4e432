/*
 * Shows a three-column grid of anime entries read from Firestore. The constructor's animeType
 * picks the source, and for the general list a queryType string, also persisted in shared
 * preferences, picks the query. resetList is the one entry point for loading: clearData empties
 * items and the paging state, showLoading hides the grid, and one of five loaders fills items. The
 * adapter reads items directly, and showResults or showMessage then switches the visible views.
 * The general list pages through an endless scroll listener: getQuery(false) builds the first
 * page, updateLastVisible records the cursor or marks the end, and getQuery(true) continues after
 * that cursor. Favourite, user and last-watched modes first read per-user reference documents,
 * then loadAnimeData fetches each referenced anime by id in parallel; related mode fetches by
 * mal_id, and none of these modes page, so they detach the scroll listener.
 */
package com.example.animewitcher.animelist;

import android.content.Context;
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

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.example.animewitcher.EndlessRecyclerViewScrollListener;
import com.example.animewitcher.R;
import com.example.animewitcher.activites.AnimeDetailsActivity;
import com.example.animewitcher.adapters.AnimeListAdapter;
import com.example.animewitcher.filters.AnimeFilters;
import com.example.animewitcher.models.AnimeModel;
import com.example.animewitcher.models.LastWatchedModel;
import com.example.animewitcher.user.fav_anime.FavAnimeModel;
import com.example.animewitcher.user.user_animes.UserAnimeModel;
import com.example.animewitcher.utils.FireStoreHelper;
import com.example.animewitcher.utils.SharedPrefHelper;
import com.example.animewitcher.utils.StaticMethods;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldPath;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.List;

public class AnimeListFragment extends Fragment {
    /**
     * The same list instance is handed to AnimeListAdapter in initRecyclerView, so every load
     * mutates it in place and then notifies the adapter; assigning a new list to this field would
     * leave the grid showing the old one.
     */
    private List<AnimeModel> items = new ArrayList<>();
    private AnimeListAdapter adapter;
    private GridLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private RelativeLayout errorLayout;
    private ImageView errorImage;
    private TextView errorText, seasonNameTextView;
    private ProgressBar lottieAnimationView, loadMoreProgressBar;
    /**
     * Created in onCreateView, and clearData calls resetState on it, so clearData, resetList and
     * updateItems must only run after the view has been created.
     */
    private EndlessRecyclerViewScrollListener scrollListener;
    /**
     * Set true by updateLastVisible when a page comes back shorter than ANIME_NUMBER_OF_ITEMS;
     * onLoadMore stops issuing queries once it is true, and clearData and the reference loaders
     * set it back to false.
     */
    private boolean isLastItemReached;
    /**
     * queryType selects the branch in getQuery and is read lazily from the "query_type" preference
     * when still null; userId is read in onCreateView, and addObjectToItems applies its tag filter
     * only when userId is non-null.
     */
    private String queryType, userId;
    /**
     * Paging cursor: the last document of the most recent full page, passed to startAfter by
     * getQuery(true); clearData resets it to null.
     */
    private DocumentSnapshot lastVisible;
    private Button errorBtn;
    /**
     * favItems, userAnimeItems and lastWatchedItems hold the per-user reference documents;
     * loadAnimeData uses the first non-empty one in this order. animeType is fixed per instance,
     * so only the matching loader ever fills one of them.
     */
    private List<FavAnimeModel> favItems = new ArrayList<>();
    private List<UserAnimeModel> userAnimeItems = new ArrayList<>();
    private List<LastWatchedModel> lastWatchedItems = new ArrayList<>();
    /**
     * Applied by changeSeasonTitleState; it is kept in a field so a value set before the view
     * exists is still applied when onCreateView runs.
     */
    private boolean showSeasonTitle = false;
    /**
     * The empty default falls to the default branch of resetList, which loads the paged general
     * list through loadData.
     */
    private String animeType = "";
    /**
     * Filled by copying the constructor's list with addAll, so later changes to the caller's list
     * do not reach this fragment; read only by loadRelatedAnimeData.
     */
    private List<String> mal_ids = new ArrayList<>();

    /**
     * Leaves animeType empty, so this instance shows the paged general list chosen by queryType.
     */
    public AnimeListFragment() {
    }

    /**
     * type is matched in resetList against "related_anime", "fav_anime", "user_anime" and
     * "last_watched_anime"; any other value loads the general list.
     */
    public AnimeListFragment(String type) {
        animeType = type;
    }

    /**
     * ids must not be null, since ArrayList.addAll throws NullPointerException on a null
     * collection; they are the mal_id values queried in related mode.
     */
    public AnimeListFragment(String type, List<String> ids) {
        animeType = type;
        mal_ids.addAll(ids);
    }

    /**
     * When false, neither onCreateView nor pull-to-refresh calls resetList, so items arrive only
     * through updateItems or an explicit resetList call; it must be set before the view is created
     * to affect the first load.
     */
    public boolean loadingActivated = true;


    /**
     * Inflates the layout, wires the grid, error views, click, refresh and scroll handling, and
     * starts the first load when a connection is present and loadingActivated is true.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.anime_list_fragment, container, false);

        // Without a context the bare inflated view is returned, and none of the views, listeners
        // or loading below are set up.
        if (getContext() == null) return view;
        userId = SharedPrefHelper.getStringData(getContext(), SharedPrefHelper.user_doc_id);
        lottieAnimationView = view.findViewById(R.id.lottie_animation_view);
        loadMoreProgressBar = view.findViewById(R.id.load_more_progressBar);
        seasonNameTextView = view.findViewById(R.id.season_name_text_view);
        SwipeRefreshLayout pullToRefresh = view.findViewById(R.id.swipe_refresh_layout);

        // Applies showSeasonTitle now that the text view exists; a setShowSeasonTitle call made
        // before this point only stored the flag.
        changeSeasonTitleState();

        // initRecyclerView must come first, because the click listener below needs adapter and the
        // scroll listener needs layoutManager; initErrorLayout must come before resetList, since
        // showLoading and showMessage touch errorLayout.
        initRecyclerView(view);
        initErrorLayout(view);

        // on item click
        adapter.setOnItemClickListener(new AnimeListAdapter.onItemClickListener() {
            @Override
            public void onItemClick(int position) {
                //send doc_ref to details activity
                Intent intent = new Intent(getContext(), AnimeDetailsActivity.class);
                // position indexes items directly, which stays valid only because every change to
                // items is followed by an adapter notification.
                intent.putExtra("name", items.get(position).getName());
                intent.putExtra("doc_ref", items.get(position).getDocRef());
                startActivity(intent);
            }
        });

        pullToRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // With loading turned off a pull does nothing but stop the spinner,
                        // leaving content that came from updateItems in place.
                        if (loadingActivated) {
                            resetList();
                        }
                        // The swipe spinner is stopped at once; progress for the reload is shown
                        // through lottieAnimationView by showLoading in resetList.
                        pullToRefresh.setRefreshing(false);
                    }
                }
        );

        // onLoadMore fetches the next page with getQuery(true), which continues after lastVisible,
        // and appends the mapped documents to the end of items.
        scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, int view, RecyclerView recyclerView) {
                // Once the end has been reached no further query is sent.
                if (!isLastItemReached) {
                    loadMoreProgressBar.setVisibility(View.VISIBLE);
                    getQuery(true).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            if (task.isSuccessful()) {
                                loadMoreProgressBar.setVisibility(View.GONE);
                                if (task.getResult() != null) {
                                    // Example: items holds 24 entries and the page returns 24
                                    // documents, 2 of which the tag filter drops; lastInserted is
                                    // 24 and the range insert covers positions 24 to 45, that is
                                    // 22 items.
                                    int lastInserted = items.size();
                                    for (DocumentSnapshot doc : task.getResult()) {
                                        addObjectToItems(doc);
                                    }
                                    // Called after the loop, and it judges the end from the raw
                                    // result size, so documents dropped by the filter do not end
                                    // paging early.
                                    updateLastVisible(task);
                                    // hidden items are skipped, so count only what was really added
                                    adapter.notifyItemRangeInserted(lastInserted, items.size() - lastInserted);
                                }
                            } else {
                                if (task.getException() != null)
                                    StaticMethods.printError(task.getException().getMessage());
                            }
                        }
                    });
                }
            }
        };
        // The listener is attached for every mode. The special modes then remove it in resetList,
        // before their load starts.
        recyclerView.addOnScrollListener(scrollListener);
        // check network connection
        if (!StaticMethods.checkConnection(getContext())) {
            // With no connection only the error layout is shown and nothing is loaded; its retry
            // button calls resetList.
            errorLayout.setVisibility(View.VISIBLE);
        } else if (loadingActivated) {
            resetList();
        }
        return view;
    }


    /**
     * Maps one document to an AnimeModel, stores its reference in the main collection built from
     * the document id, and appends it to items unless the tag filter drops it. Any exception while
     * mapping drops that one document and the caller's loop goes on with the next.
     */
    private void addObjectToItems(DocumentSnapshot doc) {
        try {
            AnimeModel animeModel = doc.toObject(AnimeModel.class);
            if (animeModel != null) {
                // The reference is rebuilt from the main collection and the document id, so it is
                // the path later passed to AnimeDetailsActivity as "doc_ref".
                animeModel.setDocRef(FireStoreHelper
                        .createDocRef(FireStoreHelper.MAIN_COLLECTION, doc.getId()));
                // The filter applies only when a user id is stored and the HIDE_ECCHI_ANIME
                // preference is true.
                if (userId != null) {
                    if (SharedPrefHelper.getBooleanData(getContext(), SharedPrefHelper.HIDE_ECCHI_ANIME)) {
                        if (animeModel.getTags() != null) {
                            for (int j = 0; j < animeModel.getTags().size(); j++) {
                                // Compares each tag with a fixed string; a match returns before
                                // items.add, so the document is skipped and the caller's count of
                                // added items is lower than the page size.
                                if (animeModel.getTags().get(j).equals("\u0627\u064a\u062a\u0634\u064a")) {
                                    return;
                                }
                            }
                        }
                    }
                }
                items.add(animeModel);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Favourites mode: clears the lists, shows a fixed message for a user who is not logged in,
     * otherwise reads the user's favourites newest first and passes them to loadAnimeData.
     */
    private void loadFavAnimeData() {
        items.clear();
        favItems.clear();
        isLastItemReached = false;
        // The favourites collection path is built from the stored user document id, so the query
        // is only sent for a logged-in user.
        if (!SharedPrefHelper.getBooleanData(getContext(), SharedPrefHelper.logged_in)) {
            showMessage("\u0642\u0627\u0626\u0645\u0629 \u0627\u0644\u0645\u0641\u0636\u0644\u0629 \u0641\u0627\u0631\u063a\u0629!");
            return;
        }

        FirebaseFirestore
                .getInstance()
                .collection(FireStoreHelper.getFavAnimeColRef
                        (SharedPrefHelper.getStringData(getContext(), SharedPrefHelper.user_doc_id)))
                .orderBy("date", Query.Direction.DESCENDING)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            if (task.getResult() != null) {
                                for (QueryDocumentSnapshot doc : task.getResult()) {
                                    FavAnimeModel favAnimeModel = doc.toObject(FavAnimeModel.class);
                                    if (favAnimeModel != null) {
                                        favItems.add(favAnimeModel);
                                    }
                                }
                                // The empty check uses the query result size; a non-empty result
                                // goes to loadAnimeData, which reads favItems.
                                if (task.getResult().size() == 0) {
                                    showMessage("\u0642\u0627\u0626\u0645\u0629 \u0627\u0644\u0645\u0641\u0636\u0644\u0629 \u0641\u0627\u0631\u063a\u0629!");
                                } else {
                                    loadAnimeData();
                                }
                            }
                        } else {
                            if (task.getException() != null) {
                                StaticMethods.printError(task.getException().getMessage());
                            }
                        }
                    }
                });
    }

    /**
     * Resolves reference documents into anime entries. It sends one query per reference, matching
     * the document id in the main collection, and combines them with Tasks.whenAllSuccess, whose
     * result list follows the order of the tasks. The grid therefore keeps the order of the
     * references, for example newest first for favourites and last watched. Documents are added
     * directly, without the tag filter of addObjectToItems.
     */
    private void loadAnimeData() {
        List<Task<QuerySnapshot>> tasks = new ArrayList<>();
        if (favItems.size() > 0) {
            for (int i = 0; i < favItems.size(); i++) {
                Task<QuerySnapshot> task = FirebaseFirestore
                        .getInstance()
                        .collection(FireStoreHelper.MAIN_COLLECTION)
                        .whereEqualTo(FieldPath.documentId(), favItems.get(i).getAnime_doc_id().replace("anime_list/", ""))
                        .get();

                tasks.add(task);
            }

        } else if (userAnimeItems.size() > 0) {
            for (int i = 0; i < userAnimeItems.size(); i++) {
                Task<QuerySnapshot> task = FirebaseFirestore
                        .getInstance()
                        .collection(FireStoreHelper.MAIN_COLLECTION)
                        .whereEqualTo(FieldPath.documentId(), userAnimeItems.get(i).getDoc_ref().replace("anime_list/", ""))
                        .get();

                tasks.add(task);
            }
        } else if (lastWatchedItems.size() > 0) {
            for (int i = 0; i < lastWatchedItems.size(); i++) {
                Task<QuerySnapshot> task = FirebaseFirestore
                        .getInstance()
                        .collection(FireStoreHelper.MAIN_COLLECTION)
                        .whereEqualTo(FieldPath.documentId(), lastWatchedItems.get(i).getAnimeDocId())
                        .get();
                tasks.add(task);
            }
        }

        // whenAllSuccess succeeds only if every lookup succeeds; the listener below handles
        // success only.
        Task<List<QuerySnapshot>> whenAllSuccess = Tasks.whenAllSuccess(tasks.toArray(new Task[0]));
        if (whenAllSuccess != null) {
            whenAllSuccess.addOnSuccessListener(new OnSuccessListener<List<QuerySnapshot>>() {
                @Override
                public void onSuccess(List<QuerySnapshot> querySnapshots) {
                    // There is one snapshot per lookup, and each holds at most one document, since
                    // it matches on a document id.
                    if (querySnapshots.size() > 0) {
                        for (int i = 0; i < querySnapshots.size(); i++) {
                            for (DocumentSnapshot doc : querySnapshots.get(i)) {
                                AnimeModel animeModel = doc.toObject(AnimeModel.class);
                                if (animeModel != null) {
                                    // place doc ref in model
                                    animeModel.setDocRef(FireStoreHelper.createDocRef(FireStoreHelper.MAIN_COLLECTION, doc.getId()));
                                    items.add(animeModel);
                                }
                            }
                        }
                        // One full notify after all lookups, instead of one per entry.
                        showResults();
                    }
                }
            });
        }
    }

    /**
     * Last-watched mode: reads at most ANIME_NUMBER_OF_ITEMS of the user's last-watched entries,
     * newest first, then resolves them through loadAnimeData.
     */
    private void loadLastWatchedAnime() {
        items.clear();
        lastWatchedItems.clear();
        isLastItemReached = false;
        if (!SharedPrefHelper.getBooleanData(getContext(), SharedPrefHelper.logged_in)) {
            showMessage("\u0627\u0644\u0642\u0627\u0626\u0645\u0629 \u0641\u0627\u0631\u063a\u0629!");
            return;
        }

        FirebaseFirestore
                .getInstance()
                .collection(FireStoreHelper.getUserLastWatchedColRef
                        (SharedPrefHelper.getStringData(getContext(), SharedPrefHelper.user_doc_id)))
                .orderBy("date", Query.Direction.DESCENDING)
                .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            if (task.getResult() != null) {
                                for (QueryDocumentSnapshot doc : task.getResult()) {
                                    LastWatchedModel lastWatchedModel = doc.toObject(LastWatchedModel.class);
                                    if (lastWatchedModel != null) {
                                        // The entry's own document id is used as the anime
                                        // document id, so last-watched entries are keyed by the
                                        // anime they point to.
                                        lastWatchedModel.setAnimeDocId(doc.getId());
                                        lastWatchedItems.add(lastWatchedModel);
                                    }
                                }
                                if (task.getResult().size() == 0) {
                                    showMessage("\u0627\u0644\u0642\u0627\u0626\u0645\u0629 \u0641\u0627\u0631\u063a\u0629!");
                                } else {
                                    loadAnimeData();
                                }
                            }
                        } else {
                            if (task.getException() != null) {
                                StaticMethods.printError(task.getException().getMessage());
                            }
                        }
                    }
                });
    }


    /**
     * User-list mode: gets its query from getQuery(false), so queryType must be one of the
     * user_anime_* values for the query to read the user's own collection filtered by status.
     */
    private void loadUserAnimeData() {
        items.clear();
        userAnimeItems.clear();
        isLastItemReached = false;
        if (!SharedPrefHelper.getBooleanData(getContext(), SharedPrefHelper.logged_in)) {
            showMessage("\u0627\u0644\u0642\u0627\u0626\u0645\u0629 \u0641\u0627\u0631\u063a\u0629!");
            return;
        }
        getQuery(false).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                // The callback can arrive after the fragment has been detached; returning here
                // avoids getString below, which needs an attached fragment.
                if (!isAdded()) return;
                if (task.isSuccessful()) {
                    if (task.getResult() != null) {
                        for (QueryDocumentSnapshot doc : task.getResult()) {
                            UserAnimeModel userAnimeModel = doc.toObject(UserAnimeModel.class);
                            if (userAnimeModel != null) {
                                userAnimeItems.add(userAnimeModel);
                            }
                        }
                        // Entries that fail to map are skipped, but the empty check uses the raw
                        // result size.
                        if (task.getResult().size() == 0) {
                            showMessage("\u0627\u0644\u0642\u0627\u0626\u0645\u0629 \u0641\u0627\u0631\u063a\u0629!");
                        } else {
                            loadAnimeData();
                        }
                    }
                } else {
                    if (task.getException() != null) {
                        StaticMethods.printError(task.getException().getMessage());
                        // Unlike the favourites and last-watched loaders, a failure here also
                        // shows an error message in the grid's place.
                        showMessage(getString(R.string.error_in_loading));
                    }
                }
            }
        });
    }

    /**
     * Related mode: queries the main collection once per mal_id and sends each match through
     * addObjectToItems, so the tag filter applies. With an empty mal_ids the combined list is
     * empty and neither showResults nor showMessage runs.
     */
    private void loadRelatedAnimeData() {
        // resetList also removes the listener before calling this; removing one that is not
        // attached has no effect in RecyclerView.
        recyclerView.removeOnScrollListener(scrollListener);
        List<Task<QuerySnapshot>> tasks = new ArrayList<>();
        for (int i = 0; i < mal_ids.size(); i++) {
            Task<QuerySnapshot> task = FirebaseFirestore
                    .getInstance()
                    .collection(FireStoreHelper.MAIN_COLLECTION)
                    .whereEqualTo("mal_id", mal_ids.get(i))
                    .get();
            tasks.add(task);
        }
        Task<List<QuerySnapshot>> whenAllSuccess = Tasks.whenAllSuccess(tasks.toArray(new Task[0]));
        if (whenAllSuccess != null) {
            whenAllSuccess.addOnSuccessListener(new OnSuccessListener<List<QuerySnapshot>>() {
                @Override
                public void onSuccess(List<QuerySnapshot> querySnapshots) {
                    if (querySnapshots.size() > 0) {
                        try {
                            for (int i = 0; i < querySnapshots.size(); i++) {
                                for (DocumentSnapshot doc : querySnapshots.get(i)) {
                                    addObjectToItems(doc);
                                }
                            }
                            showResults();
                        } catch (Exception e) {
                            // Shows a fixed error text instead of the grid if mapping or showing
                            // the results throws.
                            showMessage("\u062e\u0637\u0623 \u0641\u064a \u062a\u062d\u0645\u064a\u0644 \u0627\u0644\u0628\u064a\u0627\u0646\u0627\u062a");
                        }
                    }
                }
            });
        }
    }

    /**
     * First page of the general list: runs getQuery(false), appends the mapped documents, sets the
     * paging cursor and shows the grid, or shows a fixed message when the page is empty.
     */
    private void loadData() {
        getQuery(false).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                // Returns if the fragment was detached meanwhile, since getResources in the
                // failure branch needs an attached fragment.
                if (!isAdded()) return;
                if (task.isSuccessful()) {
                    if (task.getResult().size() == 0) {
                        showMessage("\u0644\u0627 \u064a\u0648\u062c\u062f \u0628\u064a\u0627\u0646\u0627\u062a!");
                    } else if (task.getResult() != null) {
                        for (QueryDocumentSnapshot doc : task.getResult()) {
                            addObjectToItems(doc);
                        }
                        // Must run before any onLoadMore, since getQuery(true) needs lastVisible
                        // from this first page.
                        updateLastVisible(task);
                        showResults();
                    }
                } else {
                    if (task.getException() != null) {
                        StaticMethods.printError(task.getException().getMessage());
                    }
                    showMessage(getResources().getString(R.string.error_in_loading));
                }
            }
        });
    }

    /**
     * Builds the Firestore query for the current queryType. With fromLoadMore it adds
     * startAfter(lastVisible) to continue after the previous page; otherwise it returns the first
     * page. Filter values come from the static AnimeFilters fields at each call, so both pages of
     * a list use whatever values are set at that moment. Most cases are limited to
     * ANIME_NUMBER_OF_ITEMS, the size updateLastVisible compares against.
     */
    public Query getQuery(boolean fromLoadMore) {
        Query firestoreQuery = null;
        // Falls back to the persisted value so a fragment whose queryType was never set still
        // follows the last choice made through setQueryType.
        if (queryType == null && getContext() != null)
            queryType = SharedPrefHelper.getStringData(getContext(), "query_type");
        if (fromLoadMore) {
            // queryType must be non-null here; a switch on a null String throws
            // NullPointerException.
            switch (queryType) {
                case "all_date_desc":
                    firestoreQuery = FirebaseFirestore
                            .getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .orderBy("date_created", Query.Direction.DESCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastVisible);
                    break;
                case "all_most_viewed":
                    // whereIn matches documents whose details.state equals either of the two fixed
                    // values, ordered by views, highest first.
                    List<String> states = new ArrayList<>();
                    states.add("\u0645\u0643\u062a\u0645\u0644");
                    states.add("\u0645\u0633\u062a\u0645\u0631");
                    firestoreQuery = FirebaseFirestore
                            .getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereIn("details.state", states)
                            .orderBy("views", Query.Direction.DESCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastVisible);
                    break;
                case "all_type":
                    firestoreQuery = FirebaseFirestore
                            .getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("type", AnimeFilters.type)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastVisible);
                    break;
                // The four ranking cases that follow differ only in the fixed type literal they
                // match; each orders by details.mal_rank ascending.
                case "series_ranking_mal":
                    firestoreQuery = FirebaseFirestore
                            .getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("type", "\u0645\u0633\u0644\u0633\u0644")
                            .orderBy("details.mal_rank", Query.Direction.ASCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastVisible);
                    break;
                case "movies_ranking_mal":
                    firestoreQuery = FirebaseFirestore
                            .getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("type", "\u0641\u064a\u0644\u0645")
                            .orderBy("details.mal_rank", Query.Direction.ASCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastVisible);
                    break;
                case "ova_ranking_mal":
                    firestoreQuery = FirebaseFirestore
                            .getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("type", "\u0627\u0648\u0641\u0627")
                            .orderBy("details.mal_rank", Query.Direction.ASCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastVisible);
                    break;
                case "ona_ranking_mal":
                    firestoreQuery = FirebaseFirestore
                            .getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("type", "\u0627\u0648\u0646\u0627")
                            .orderBy("details.mal_rank", Query.Direction.ASCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastVisible);
                    break;
                case "all_age":
                    firestoreQuery = FirebaseFirestore
                            .getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.age", AnimeFilters.age)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastVisible);
                    break;
                // The combined filter cases add one equality clause per filter named in the case
                // string, plus whereArrayContains on tags when "genre" is part of it.
                case "all_state_type":
                    firestoreQuery = FirebaseFirestore
                            .getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.state", AnimeFilters.state)
                            .whereEqualTo("type", AnimeFilters.type)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastVisible);
                    break;
                case "all_state_age":
                    firestoreQuery = FirebaseFirestore
                            .getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.state", AnimeFilters.state)
                            .whereEqualTo("details.age", AnimeFilters.age)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastVisible);
                    break;
                case "all_type_age":
                    firestoreQuery = FirebaseFirestore
                            .getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("type", AnimeFilters.type)
                            .whereEqualTo("details.age", AnimeFilters.age)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastVisible);
                    break;
                case "all_state_type_age":
                    firestoreQuery = FirebaseFirestore
                            .getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.state", AnimeFilters.state)
                            .whereEqualTo("type", AnimeFilters.type)
                            .whereEqualTo("details.age", AnimeFilters.age)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastVisible);
                    break;
                case "all_state":
                    firestoreQuery = FirebaseFirestore
                            .getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.state", AnimeFilters.state)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastVisible);
                    break;
                case "all_genre":
                    firestoreQuery = FirebaseFirestore
                            .getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereArrayContains("tags", AnimeFilters.genre)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastVisible);
                    break;
                case "all_state_genre":
                    firestoreQuery = FirebaseFirestore
                            .getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.state", AnimeFilters.state)
                            .whereArrayContains("tags", AnimeFilters.genre)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastVisible);
                    break;
                case "all_type_genre":
                    firestoreQuery = FirebaseFirestore
                            .getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("type", AnimeFilters.type)
                            .whereArrayContains("tags", AnimeFilters.genre)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastVisible);
                    break;
                case "all_age_genre":
                    firestoreQuery = FirebaseFirestore
                            .getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.age", AnimeFilters.age)
                            .whereArrayContains("tags", AnimeFilters.genre)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastVisible);
                    break;
                case "all_state_type_genre":
                    firestoreQuery = FirebaseFirestore
                            .getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.state", AnimeFilters.state)
                            .whereEqualTo("type", AnimeFilters.type)
                            .whereArrayContains("tags", AnimeFilters.genre)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastVisible);
                    break;
                case "all_state_age_genre":
                    firestoreQuery = FirebaseFirestore
                            .getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.state", AnimeFilters.state)
                            .whereEqualTo("details.age", AnimeFilters.age)
                            .whereArrayContains("tags", AnimeFilters.genre)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastVisible);
                    break;
                case "all_type_age_genre":
                    firestoreQuery = FirebaseFirestore
                            .getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("type", AnimeFilters.type)
                            .whereEqualTo("details.age", AnimeFilters.age)
                            .whereArrayContains("tags", AnimeFilters.genre)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastVisible);
                    break;
                case "all_state_type_age_genre":
                    firestoreQuery = FirebaseFirestore
                            .getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.state", AnimeFilters.state)
                            .whereEqualTo("type", AnimeFilters.type)
                            .whereEqualTo("details.age", AnimeFilters.age)
                            .whereArrayContains("tags", AnimeFilters.genre)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastVisible);
                    break;
                case "all":
                    firestoreQuery = FirebaseFirestore.getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastVisible);
                    break;
                case "all_ranking_mal":
                    firestoreQuery = FirebaseFirestore
                            .getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .orderBy("details.mal_rank", Query.Direction.ASCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastVisible);
                    break;
                // Matches one fixed state literal and orders by details.mal_rank ascending.
                case "continuing_ranking_mal":
                    firestoreQuery = FirebaseFirestore
                            .getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.state", "\u0645\u0633\u062a\u0645\u0631")
                            .orderBy("details.mal_rank", Query.Direction.ASCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastVisible);
                    break;
                case "upcoming":
                    firestoreQuery = FirebaseFirestore
                            .getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.state", "\u0644\u0645 \u064a\u062a\u0645 \u0628\u062b\u0647 \u0628\u0639\u062f")
                            .orderBy("views", Query.Direction.DESCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastVisible);
                    break;
                case "all_ranking_witcher":
                    firestoreQuery = FirebaseFirestore
                            .getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .orderBy("average_rate", Query.Direction.DESCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastVisible);
                    break;
                // details.studio is matched as an array containing AnimeFilters.studio.
                case "all_studio":
                    firestoreQuery = FirebaseFirestore
                            .getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereArrayContains("details.studio", AnimeFilters.studio)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastVisible);
                    break;
                case "all_season":
                    firestoreQuery = FirebaseFirestore
                            .getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.season", AnimeFilters.season)
                            .orderBy("views", Query.Direction.DESCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastVisible);
                    break;
                // The current season name is read from preferences at each call, so a change to it
                // between pages changes the filter.
                case "current_season":
                    firestoreQuery = FirebaseFirestore
                            .getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.season", SharedPrefHelper.getCurrentSeasonName(getContext()))
                            .orderBy("views", Query.Direction.DESCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastVisible);
                    break;
                // The user_anime_* cases return the same query in both branches, with no limit or
                // cursor; user_anime mode removes the scroll listener, so only the first-load
                // branch is used there.
                case "user_anime_completed":
                    firestoreQuery = getUserAnimeQuery("completed");
                    break;
                case "user_anime_watching":
                    firestoreQuery = getUserAnimeQuery("watching");
                    break;
                case "user_anime_on_Hold":
                    firestoreQuery = getUserAnimeQuery("on_Hold");
                    break;
                case "user_anime_no_watching":
                    firestoreQuery = getUserAnimeQuery("no_watching");
                    break;
                case "user_anime_pin":
                    firestoreQuery = getUserAnimeQuery("pin");
                    break;
                // The load-more query for last watched orders by date, newest first, and continues
                // after lastVisible.
                case "user_last_watched":
                    firestoreQuery = FirebaseFirestore
                            .getInstance()
                            .collection(FireStoreHelper.getUserLastWatchedColRef(SharedPrefHelper.getStringData(getContext(), SharedPrefHelper.user_doc_id)))
                            .orderBy("date", Query.Direction.DESCENDING)
                            .startAfter(lastVisible);
                    break;

                // Unknown values page through the whole main collection without a filter.
                default:
                    firestoreQuery = FirebaseFirestore
                            .getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .startAfter(lastVisible);
                    break;
            }

        } else {
            // First-page branch: the same filters as above without startAfter, so it does not
            // depend on lastVisible being set.
            switch (queryType) {
                case "all_date_desc":
                    firestoreQuery = FirebaseFirestore
                            .getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .orderBy("date_created", Query.Direction.DESCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "all_most_viewed":
                    List<String> states = new ArrayList<>();
                    states.add("\u0645\u0643\u062a\u0645\u0644");
                    states.add("\u0645\u0633\u062a\u0645\u0631");
                    firestoreQuery = FirebaseFirestore
                            .getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereIn("details.state", states)
                            .orderBy("views", Query.Direction.DESCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "all_type":
                    firestoreQuery = FirebaseFirestore
                            .getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("type", AnimeFilters.type)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "series_ranking_mal":
                    firestoreQuery = FirebaseFirestore
                            .getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("type", "\u0645\u0633\u0644\u0633\u0644")
                            .orderBy("details.mal_rank", Query.Direction.ASCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "movies_ranking_mal":
                    firestoreQuery = FirebaseFirestore
                            .getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("type", "\u0641\u064a\u0644\u0645")
                            .orderBy("details.mal_rank", Query.Direction.ASCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "ova_ranking_mal":
                    firestoreQuery = FirebaseFirestore
                            .getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("type", "\u0627\u0648\u0641\u0627")
                            .orderBy("details.mal_rank", Query.Direction.ASCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "ona_ranking_mal":
                    firestoreQuery = FirebaseFirestore
                            .getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("type", "\u0627\u0648\u0646\u0627")
                            .orderBy("details.mal_rank", Query.Direction.ASCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "all_age":
                    firestoreQuery = FirebaseFirestore
                            .getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.age", AnimeFilters.age)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "all_state_type":
                    firestoreQuery = FirebaseFirestore
                            .getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.state", AnimeFilters.state)
                            .whereEqualTo("type", AnimeFilters.type)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "all_state_age":
                    firestoreQuery = FirebaseFirestore
                            .getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.state", AnimeFilters.state)
                            .whereEqualTo("details.age", AnimeFilters.age)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "all_type_age":
                    firestoreQuery = FirebaseFirestore
                            .getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("type", AnimeFilters.type)
                            .whereEqualTo("details.age", AnimeFilters.age)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "all_state_type_age":
                    firestoreQuery = FirebaseFirestore
                            .getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.state", AnimeFilters.state)
                            .whereEqualTo("type", AnimeFilters.type)
                            .whereEqualTo("details.age", AnimeFilters.age)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "all_state_genre":
                    firestoreQuery = FirebaseFirestore
                            .getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.state", AnimeFilters.state)
                            .whereArrayContains("tags", AnimeFilters.genre)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "all_type_genre":
                    firestoreQuery = FirebaseFirestore
                            .getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("type", AnimeFilters.type)
                            .whereArrayContains("tags", AnimeFilters.genre)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "all_age_genre":
                    firestoreQuery = FirebaseFirestore
                            .getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.age", AnimeFilters.age)
                            .whereArrayContains("tags", AnimeFilters.genre)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "all_state_type_genre":
                    firestoreQuery = FirebaseFirestore
                            .getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.state", AnimeFilters.state)
                            .whereEqualTo("type", AnimeFilters.type)
                            .whereArrayContains("tags", AnimeFilters.genre)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "all_state_age_genre":
                    firestoreQuery = FirebaseFirestore
                            .getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.state", AnimeFilters.state)
                            .whereEqualTo("details.age", AnimeFilters.age)
                            .whereArrayContains("tags", AnimeFilters.genre)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "all_type_age_genre":
                    firestoreQuery = FirebaseFirestore
                            .getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("type", AnimeFilters.type)
                            .whereEqualTo("details.age", AnimeFilters.age)
                            .whereArrayContains("tags", AnimeFilters.genre)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "all_state_type_age_genre":
                    firestoreQuery = FirebaseFirestore
                            .getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.state", AnimeFilters.state)
                            .whereEqualTo("type", AnimeFilters.type)
                            .whereEqualTo("details.age", AnimeFilters.age)
                            .whereArrayContains("tags", AnimeFilters.genre)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "all_ranking_mal":
                    firestoreQuery = FirebaseFirestore
                            .getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .orderBy("details.mal_rank", Query.Direction.ASCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "continuing_ranking_mal":
                    firestoreQuery = FirebaseFirestore
                            .getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.state", "\u0645\u0633\u062a\u0645\u0631")
                            .orderBy("details.mal_rank", Query.Direction.ASCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "upcoming":
                    firestoreQuery = FirebaseFirestore
                            .getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.state", "\u0644\u0645 \u064a\u062a\u0645 \u0628\u062b\u0647 \u0628\u0639\u062f")
                            .orderBy("views", Query.Direction.DESCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "all_ranking_witcher":
                    firestoreQuery = FirebaseFirestore
                            .getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .orderBy("average_rate", Query.Direction.DESCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "all_season":
                    firestoreQuery = FirebaseFirestore
                            .getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.season", AnimeFilters.season)
                            .orderBy("views", Query.Direction.DESCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "all_studio":
                    firestoreQuery = FirebaseFirestore
                            .getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereArrayContains("details.studio", AnimeFilters.studio)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "current_season":
                    firestoreQuery = FirebaseFirestore
                            .getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.season", SharedPrefHelper.getCurrentSeasonName(getContext()))
                            .orderBy("views", Query.Direction.DESCENDING)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "user_anime_completed":
                    firestoreQuery = getUserAnimeQuery("completed");
                    break;
                case "user_anime_watching":
                    firestoreQuery = getUserAnimeQuery("watching");
                    break;
                case "user_anime_on_Hold":
                    firestoreQuery = getUserAnimeQuery("on_Hold");
                    break;
                case "user_anime_no_watching":
                    firestoreQuery = getUserAnimeQuery("no_watching");
                    break;
                case "user_anime_pin":
                    firestoreQuery = getUserAnimeQuery("pin");
                    break;
                case "user_last_watched":
                    firestoreQuery = FirebaseFirestore
                            .getInstance()
                            .collection(FireStoreHelper.getUserLastWatchedColRef(SharedPrefHelper.getStringData(getContext(), SharedPrefHelper.user_doc_id)))
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "all_state":
                    firestoreQuery = FirebaseFirestore
                            .getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereEqualTo("details.state", AnimeFilters.state)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "all_genre":
                    firestoreQuery = FirebaseFirestore
                            .getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .whereArrayContains("tags", AnimeFilters.genre)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "all":
                    firestoreQuery = FirebaseFirestore
                            .getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                default:
                    firestoreQuery = FirebaseFirestore
                            .getInstance()
                            .collection(FireStoreHelper.MAIN_COLLECTION)
                            .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
            }

        }
        if (firestoreQuery == null) {
            firestoreQuery = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION)
                    .limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                    .startAfter(lastVisible);
        }
        return firestoreQuery;
    }

    /**
     * Queries the user's own anime collection for entries whose "type" field equals the given
     * status, such as "watching" or "pin"; the collection is located through the stored user
     * document id.
     */
    private Query getUserAnimeQuery(String type) {
        return FirebaseFirestore
                .getInstance()
                .collection(FireStoreHelper.getUserAnimeColRef(SharedPrefHelper.getStringData(getContext(), SharedPrefHelper.user_doc_id)))
                .whereEqualTo("type", type);
    }

    /**
     * Marks the end of the list or advances the cursor. Example with a page size of N: a page of N
     * documents moves lastVisible to its last document, while a page of N-1 sets
     * isLastItemReached. When the total is an exact multiple of N, the last full page is followed
     * by one more query that returns 0 documents and then marks the end.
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
     * Resets items and the paging state without notifying the adapter; callers either hide the
     * grid through showLoading until a later showResults rebinds it, or call showResults right
     * away as updateItems does.
     */
    public void clearData() {
        if (items.size() > 0)
            items.clear();
        isLastItemReached = false;
        lastVisible = null;
        // Restarts the scroll listener's own counters so the first scroll after a reset is treated
        // as a fresh list.
        scrollListener.resetState();
    }

    /**
     * Binds the error views and wires the retry button to resetList. showMessage hides the button,
     * and nothing in this class makes it visible again.
     */
    private void initErrorLayout(View view) {
        errorLayout = view.findViewById(R.id.loading_error_layout);
        errorImage = view.findViewById(R.id.loading_error_image);
        errorText = view.findViewById(R.id.loading_error_message);
        errorBtn = view.findViewById(R.id.loading_error_btn);
        errorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetList();
            }
        });
    }

    /**
     * Clears the list and loads it by animeType: the first load in onCreateView, pull-to-refresh
     * and retry all come here.
     */
    public void resetList() {
        // Clears before loading so entries and the cursor from the previous list don't mix into
        // the new one.
        clearData();
        showLoading();
        switch (animeType) {
            case "related_anime":
                // The reference and related modes load in one go and do not page, so the listener
                // is detached before their load starts.
                recyclerView.removeOnScrollListener(scrollListener);
                loadRelatedAnimeData();
                break;
            case "fav_anime":
                recyclerView.removeOnScrollListener(scrollListener);
                loadFavAnimeData();
                break;
            case "user_anime":
                recyclerView.removeOnScrollListener(scrollListener);
                loadUserAnimeData();
                break;
            case "last_watched_anime":
                recyclerView.removeOnScrollListener(scrollListener);
                loadLastWatchedAnime();
                break;
            default:
                // Only the general list keeps the scroll listener attached for paging.
                loadData();
                break;
        }
    }

    /**
     * Sets up a three-column grid; the adapter receives the items list itself, which is why the
     * loaders mutate it in place.
     */
    private void initRecyclerView(View view) {
        recyclerView = view.findViewById(R.id.anime_list_recycler_view);
        layoutManager = new GridLayoutManager(getContext(), 3);
        adapter = new AnimeListAdapter(getContext(), items);

        recyclerView.setLayoutManager(layoutManager);
        // Declares that adapter changes don't alter the RecyclerView's own size, so inserts and
        // bulk changes don't trigger a relayout of the view's bounds.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Shows only the loading indicator, hiding both the grid and any earlier error.
     */
    public void showLoading() {
        lottieAnimationView.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
    }

    /**
     * Rebinds the whole grid from items, then swaps the loading indicator for the grid; used after
     * bulk loads, while onLoadMore notifies just the inserted range.
     */
    public void showResults() {
        adapter.notifyDataSetChanged();
        lottieAnimationView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Replaces the grid with the error layout carrying the given text and a fixed icon; the retry
     * button stays hidden.
     */
    public void showMessage(String message) {
        lottieAnimationView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        errorImage.setImageResource(R.drawable.cancle_icon);
        errorText.setText(message);
        errorBtn.setVisibility(View.GONE);
    }

    public String getQueryType() {
        return queryType;
    }

    /**
     * Stores the query type and persists it under "query_type", so getQuery can read it later when
     * the field is still null. queryType must be non-null for the equals call.
     */
    public void setQueryType(Context context, String queryType) {
        this.queryType = queryType;
        // Choosing AnimeListQueries.ALL clears the state, type and age filters; genre, studio and
        // season keep their values.
        if (queryType.equals(AnimeListQueries.ALL)) {
            AnimeFilters.state = null;
            AnimeFilters.type = null;
            AnimeFilters.age = null;
        }
        SharedPrefHelper.saveStringData(context, "query_type", queryType);
    }

    /**
     * Can be called before the view exists: the flag is stored, and onCreateView applies it
     * through changeSeasonTitleState.
     */
    public void setShowSeasonTitle(boolean state) {
        showSeasonTitle = state;
        changeSeasonTitleState();
    }

    /**
     * Shows the current season name from preferences when the flag is set and hides the text
     * otherwise; it does nothing while the view or context is missing.
     */
    private void changeSeasonTitleState() {
        if (seasonNameTextView != null && getContext() != null) {
            if (showSeasonTitle) {
                seasonNameTextView.setText(SharedPrefHelper.getCurrentSeasonName(getContext()));
                seasonNameTextView.setVisibility(View.VISIBLE);
            } else
                seasonNameTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the grid's contents with a list supplied by the caller. The scroll listener is
     * removed first so paging can't append Firestore pages onto these items; clearData resets the
     * cursor, and the new entries are copied into items before a full rebind.
     */
    public void updateItems(List<AnimeModel> newItems) {
        recyclerView.removeOnScrollListener(scrollListener);
        clearData();
        items.addAll(newItems);
        showResults();
    }
}
