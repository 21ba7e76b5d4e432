/*
 * Shows a three-column grid of anime read from Firestore, and opens a details screen when an entry
 * is tapped. resetList is the one entry point for the first load, pull-to-refresh and retry: it
 * clears the shared items list and the paging cursor, shows the spinner, then picks a loader by
 * animeType. The default loader reads page by page through getQuery, and an endless scroll
 * listener fetches each later page after lastVisible. The related, favourite, user and
 * last-watched loaders read a whole list once; the last three first read the user's own entries,
 * then fetch the matching anime documents through loadAnimeData. Each successful load ends in
 * showResults or showMessage, which switch the view between the grid, the spinner and the error
 * layout.
 */
package com.dravinor.witcher.animelist;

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

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dravinor.witcher.EndlessRecyclerViewScrollListener;
import com.dravinor.witcher.R;
import com.dravinor.witcher.activites.AnimeDetailsActivity;
import com.dravinor.witcher.adapters.AnimeListAdapter;
import com.dravinor.witcher.models.AnimeModel;
import com.dravinor.witcher.models.FavAnimeModel;
import com.dravinor.witcher.models.LastWatchedModel;
import com.dravinor.witcher.models.UserAnimeModel;
import com.dravinor.witcher.utils.FireStoreHelper;
import com.dravinor.witcher.utils.SharedPrefHelper;
import com.dravinor.witcher.utils.StaticMethods;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldPath;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.List;

/**
 * Which loader runs depends on animeType, set by the constructors, and for the paged and user
 * paths also on queryType, set through setQueryType or read back from preferences.
 */
public class AnimeListFragment extends Fragment {


    /**
     * Rows the grid shows. The adapter is built over this list, and every loader appends here and
     * then calls showResults or a notify method. Default Task listeners run on the main thread, so
     * these edits stay on the UI thread.
     */
    private List<AnimeModel> items = new ArrayList<>();
    /**
     * Holds the user's favourite entries, ordered newest first, until loadAnimeData turns them
     * into anime documents.
     */
    private List<FavAnimeModel> favItems = new ArrayList<>();
    /**
     * Holds the user's list entries of one status, filled by loadUserAnimeData before
     * loadAnimeData runs.
     */
    private List<UserAnimeModel> userAnimeItems = new ArrayList<>();
    /**
     * Holds the last-watched entries; each entry's Firestore document id is stored in it as the
     * anime document id.
     */
    private List<LastWatchedModel> lastWatchedItems = new ArrayList<>();
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private ProgressBar lottieAnimationView;
    private ProgressBar loadMoreProgressBar;
    /**
     * Paging cursor: the last raw document of the previous full page. Later-page queries start
     * after it, and clearData resets it to null.
     */
    private DocumentSnapshot lastVisible;
    private TextView seasonNameTextView;
    private EndlessRecyclerViewScrollListener scrollListener;
    private RelativeLayout errorLayout;
    private ImageView errorImage;
    private TextView errorText;
    private Button errorBtn;
    /**
     * The user document id read from preferences. Its only use here is as a non-null check that
     * enables the hide-tag filter in addObjectToItems.
     */
    private String userId;
    /**
     * Set once a page returns fewer documents than the page size. onLoadMore then stops issuing
     * queries until clearData resets it.
     */
    private boolean isLastItemReached;
    /**
     * Key for the getQuery switch. When null, getQuery reloads it from the "query_type" preference
     * that setQueryType writes.
     */
    private String queryType;
    private boolean showSeasonTitle = false;
    private AnimeListAdapter adapter;
    /**
     * An empty value falls to the default branch of resetList, so the paged loadData path runs.
     */
    private String animeType = "";
    /**
     * The ids used by loadRelatedAnimeData, one Firestore query per id.
     */
    private List<String> mal_ids = new ArrayList<>();

    /**
     * The framework re-creates fragments through this no-argument constructor. animeType then
     * stays empty and mal_ids stays empty.
     */
    public AnimeListFragment(){}
    public AnimeListFragment(String userType){
        this.animeType = userType;
    }
    /**
     * Copies the given ids into this fragment's own list, so later changes to the caller's list
     * object do not reach it.
     */
    public AnimeListFragment(String type,List<String> malIds){
        this.animeType = type;
        mal_ids.addAll(malIds);
    }


    /**
     * Public switch read on first load and on pull-to-refresh. When false, both skip resetList,
     * and the grid stays as it is until updateItems or a retry fills it.
     */
    public boolean loadingActivated = true;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.anime_list_fragment, container, false);

        // Without a context none of the views or listeners below are set up. Any later call that
        // touches them would then find null fields.
        if(getContext() == null)
            return view;

        // Read once per view creation, so a login or logout after that is not seen until the view
        // is built again.
        userId = SharedPrefHelper.getStringData(getContext(), SharedPrefHelper.user_doc_id);
        lottieAnimationView = view.findViewById(R.id.lottie_animation_view);
        loadMoreProgressBar = view.findViewById(R.id.load_more_progressBar);
        seasonNameTextView = view.findViewById(R.id.season_name_text_view);
        SwipeRefreshLayout pullToRefresh = view.findViewById(R.id.swipe_refresh_layout);
        // Applies a setShowSeasonTitle call made before the view existed; at that point
        // changeSeasonTitleState returned early because seasonNameTextView was null.
        changeSeasonTitleState();

        // initRecyclerView must run first: it creates the adapter that the click listener below is
        // attached to.
        initRecyclerView(view);
        initErrorLayout(view);

        //on items clicked
        adapter.setOnItemClickListener(new AnimeListAdapter.onItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The adapter position indexes straight into items, so items must match what the
                // adapter last showed.
                Intent intent = new Intent(getContext(), AnimeDetailsActivity.class);
                intent.putExtra("name", items.get(position).getName());
                intent.putExtra("doc_ref", items.get(position).getDocRef());
                startActivity(intent);
            }
        });


        //refresh contents
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refresh spinner is stopped at once; the loaders show progress through their
                // own spinner instead.
                if(loadingActivated) {
                    resetList();
                }
                pullToRefresh.setRefreshing(false);
            }
        });


        //endless scrolling
        scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(final int page, int totalItemsCount, int lastVisibleItemPosition, RecyclerView view) {
                // Triggered only when new data needs to be appended to the list
                // Add whatever code is needed to append new items to the bottom of the list
                if (!isLastItemReached) {
                    loadMoreProgressBar.setVisibility(View.VISIBLE);
                    getQuery(true).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(Task<QuerySnapshot> task) {

                            if (task.isSuccessful()) {
                                loadMoreProgressBar.setVisibility(View.GONE);
                                if (task.getResult() != null) {
                                    // The count comes from the list size, not the snapshot size,
                                    // because addObjectToItems can skip documents. Example: 30
                                    // items, a page of 30 with 2 hidden, gives an insert at 30 of
                                    // 28 rows.
                                    int firstItemToInsertPosition = items.size();
                                    //add data
                                    for (DocumentSnapshot documentSnapshot : task.getResult()) {
                                        addObjectToItems(documentSnapshot);
                                    }
                                    // Uses the raw snapshot, so hidden documents still count
                                    // toward the full-page test and still move the cursor.
                                    updateLastVisible(task);
                                    adapter.notifyItemRangeInserted(firstItemToInsertPosition, items.size() - firstItemToInsertPosition);
                                }
                            } else {
                                // A failed page is only logged; the items already shown stay in
                                // place.
                                if (task.getException() != null)
                                    StaticMethods.printError(task.getException().getMessage());
                            }
                        }
                    });
                }
            }
        };

        // Adds the scroll listener to RecyclerView
        recyclerView.addOnScrollListener(scrollListener);

        // check for internet connection
        if (!StaticMethods.checkConnection(getContext())) {
            errorLayout.setVisibility(View.VISIBLE);
        } else {
            // Skipped when loadingActivated is false, leaving an empty grid for a caller to fill
            // through updateItems.
            if(loadingActivated){
                resetList();
            }
        }
        return view;
    }

    /**
     * Builds the grid from mal_ids, with no paging. Each id may match zero or more documents in
     * the main collection, and each match is filtered through addObjectToItems.
     */
    private void loadRelatedAnimeData(){
        recyclerView.removeOnScrollListener(scrollListener);
        List<Task<QuerySnapshot>> tasks = new ArrayList<>();
        for(int i=0;i < mal_ids.size();i++){
            // All queries are started at once. Their results come back in the same order as
            // mal_ids, not in the order they finish.
            Task<QuerySnapshot> task = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).whereEqualTo("mal_id",mal_ids.get(i)).get();
            tasks.add(task);
        }
        // whenAllSuccess succeeds only if every query succeeds. Its result list keeps task order,
        // and if any query fails the success listener below never runs.
        Task<List<QuerySnapshot>> animeDataTasks = Tasks.whenAllSuccess(tasks.toArray(new Task[0]));
        if (animeDataTasks != null) {

            animeDataTasks.addOnSuccessListener(querySnapshots -> {
                // With no ids the combined list is empty and this branch is skipped.
                if (querySnapshots.size()  >  0) {
                    // addObjectToItems already catches its own errors, so this catch mainly covers
                    // showResults and list access.
                    try {
                        for (int i = 0;i < querySnapshots.size();i++) {
                            for (DocumentSnapshot documentSnapshot : querySnapshots.get(i)){
                                addObjectToItems(documentSnapshot);
                            }
                        }
                        showResults();
                    } catch (Exception e) {
                        showMessage("خطأ في تحميل البيانات");
                    }
                }
            });
        }
    }



    /**
     * Sets up the three-column grid with one adapter over items. It must run before anything that
     * calls notify on the adapter.
     */
    private void initRecyclerView(View view) {

        recyclerView = view.findViewById(R.id.anime_list_recycler_view);
        layoutManager = new GridLayoutManager(getContext(), 3);
        adapter = new AnimeListAdapter(getContext(), items);
        recyclerView.setLayoutManager(layoutManager);
        // Tells RecyclerView its size does not depend on adapter contents, so item changes do not
        // trigger a layout of the whole view.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
    }

    private void initErrorLayout(View view) {
        errorLayout = view.findViewById(R.id.loading_error_layout);
        errorImage = view.findViewById(R.id.loading_error_image);
        errorText = view.findViewById(R.id.loading_error_message);
        errorBtn = view.findViewById(R.id.loading_error_btn);


        // Retry is reachable only through the offline path, because showMessage hides this button.
        errorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Retry reloads by animeType, as the first load does.
                resetList();

            }
        });
    }

    /**
     * Public, so a host can force a reload. scrollListener must already exist, which onCreateView
     * ensures before any load.
     */
    public void resetList(){
        clearData();
        showLoading();
        // Java throws NullPointerException on a switch over a null String, so animeType must be
        // non-null; its default "" is safe.
        switch (animeType) {
            case "related_anime":
                // Serves the first load, pull-to-refresh and retry. Non-paged types detach the
                // endless listener, and every other type goes through the paged loadData.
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
            // The paged path keeps the scroll listener attached. Once a non-paged case or
            // updateItems removes it, only a new onCreateView adds it again.
            default:
                loadData();
                break;
        }
    }

    /**
     * Resets all paging state together: rows, end flag, cursor and the listener's own counters.
     * The adapter is not notified here; showLoading hides the list until showResults calls
     * notifyDataSetChanged.
     */
    public void clearData() {
        if (items.size() > 0)
            items.clear();
        isLastItemReached = false;
        lastVisible = null;
        // Needed so that a fresh first page after a reset can again trigger onLoadMore from the
        // scroll listener.
        scrollListener.resetState();
    }

    /**
     * Hides both the list and any earlier error, so a retry or refresh does not leave the old
     * message on screen.
     */
    public void showLoading() {
        lottieAnimationView.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
    }

    /**
     * First page of the paged path. Later pages come from onLoadMore through the same getQuery,
     * passed true.
     */
    private void loadData() {
        getQuery(false).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(Task<QuerySnapshot> task) {
                // getResources below needs the fragment to be attached. This check stops a late
                // callback from running after the fragment has left its host.
                if (!isAdded()) return;
                if (task.isSuccessful()) {
                    // An empty first page shows a fixed no-data message instead of an empty grid.
                    if(task.getResult().size() == 0) {
                        showMessage("لا يوجد بيانات!");
                    }else  {
                        if (task.getResult() != null) {
                            //add data
                            for (DocumentSnapshot documentSnapshot : task.getResult()) {
                                addObjectToItems(documentSnapshot);
                            }
                            // Sets the cursor or the end flag before the grid shows, so a scroll
                            // right after showResults reads the correct state. If every document
                            // is hidden, the grid is shown empty rather than with the message.
                            updateLastVisible(task);
                            showResults();

                        }
                    }
                } else {
                    if (task.getException() != null)
                        StaticMethods.printError(task.getException().getMessage());
                    showMessage(getResources().getString(R.string.error_in_loading));
                }
            }
        });
    }

    /**
     * Loads the user's favourites newest first, then their anime documents. There is no paging, so
     * the whole favourites collection is read in one query.
     */
    private void loadFavAnimeData() {
        items.clear();
        favItems.clear();
        isLastItemReached = false;

        // A logged-out user gets the empty-favourites message, and no Firestore call is made.
        if (!SharedPrefHelper.getBooleanData(getContext(), SharedPrefHelper.logged_in)) {
            showMessage("قائمة المفضلة فارغة!");
        } else {
            //load user data from firestore
            FirebaseFirestore.getInstance().collection(FireStoreHelper.getFavAnimeColRef(SharedPrefHelper.getStringData(getContext(), SharedPrefHelper.user_doc_id))).orderBy("date", Query.Direction.DESCENDING)
                    .get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                @Override
                public void onComplete(Task<QuerySnapshot> task) {
                    if (task.isSuccessful()) {
                        if (task.getResult() != null) {
                            //add data
                            for (DocumentSnapshot documentSnapshot : task.getResult()) {
                                // Entries that cannot map to FavAnimeModel are skipped, so
                                // favItems can be shorter than the snapshot.
                                FavAnimeModel favAnimeModel = documentSnapshot.toObject(FavAnimeModel.class);
                                if (favAnimeModel != null)
                                    favItems.add(favAnimeModel);
                            }

                            // Tests the raw snapshot size. If every entry failed to map,
                            // loadAnimeData would run with an empty favItems and pick another list
                            // or none.
                            if(task.getResult().size()==0) {
                                showMessage("قائمة المفضلة فارغة!");
                            }else {
                                loadAnimeData();
                            }
                        }

                    } else {
                        // A failed read is only logged; the screen keeps whatever showLoading
                        // left.
                        if (task.getException() != null)
                            StaticMethods.printError(task.getException().getMessage());
                    }
                }
            });

        }

    }

    /**
     * Loads the newest last-watched entries, at most one page of them, then their anime documents
     * through loadAnimeData.
     */
    private void loadLastWatchedAnime(){
        items.clear();
        lastWatchedItems.clear();
        isLastItemReached = false;

        if (!SharedPrefHelper.getBooleanData(getContext(), SharedPrefHelper.logged_in)) {
            showMessage("القائمة فارغة!");
        } else {
            //load user data from firestore
            FirebaseFirestore.getInstance().collection(FireStoreHelper.getUserLastWatchedColRef(SharedPrefHelper.getStringData(getContext(), SharedPrefHelper.user_doc_id)))
                    .orderBy("date", Query.Direction.DESCENDING).limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                    .get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                @Override
                public void onComplete(Task<QuerySnapshot> task) {
                    if (task.isSuccessful()) {
                        if (task.getResult() != null) {
                            //add data
                            for (DocumentSnapshot documentSnapshot : task.getResult()) {
                                LastWatchedModel lastWatchedModel = documentSnapshot.toObject(LastWatchedModel.class);
                                if(lastWatchedModel !=null) {
                                    // The last-watched document id doubles as the anime document
                                    // id; loadAnimeData later queries the main collection by it.
                                    lastWatchedModel.setAnimeDocId(documentSnapshot.getId());
                                    lastWatchedItems.add(lastWatchedModel);
                                }
                            }

                            if(task.getResult().size()==0) {
                                showMessage("القائمة فارغة!");
                            }else {
                                loadAnimeData();
                            }
                        }

                    } else {
                        if (task.getException() != null)
                            StaticMethods.printError(task.getException().getMessage());
                    }
                }
            });

        }
    }

    /**
     * Loads one status list of the user's anime. It relies on queryType being a user_anime_*
     * value, so getQuery returns the user collection query rather than the main collection.
     */
    private void loadUserAnimeData() {
        items.clear();
        userAnimeItems.clear();
        isLastItemReached = false;

        if (!SharedPrefHelper.getBooleanData(getContext(), SharedPrefHelper.logged_in)) {
            showMessage("القائمة فارغة!");
        } else {
            //load user data from firestore
            getQuery(false).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                @Override
                public void onComplete(Task<QuerySnapshot> task) {
                    // Guards the getString call below against a callback that arrives after the
                    // fragment has been detached.
                    if (!isAdded()) return;
                    if (task.isSuccessful()) {
                        if (task.getResult() != null) {
                            //add data
                            for (DocumentSnapshot documentSnapshot : task.getResult()) {
                                UserAnimeModel userAnimeModel = documentSnapshot.toObject(UserAnimeModel.class);
                                if (userAnimeModel != null)
                                    userAnimeItems.add(userAnimeModel);
                            }

                            if (task.getResult().size() == 0) {
                                showMessage("القائمة فارغة!");
                            } else {
                                loadAnimeData();
                            }
                        }

                    } else {
                        // The error message is shown only when the task carries an exception;
                        // otherwise the failure leaves the screen unchanged.
                        if (task.getException() != null) {
                            StaticMethods.printError(task.getException().getMessage());
                            showMessage(getString(R.string.error_in_loading));
                        }
                    }
                }
            });

        }

    }

    /**
     * Turns whichever side list has entries into full anime documents. There is one document-id
     * query per entry, and the results are merged in the entries' order.
     */
    private void loadAnimeData() {
        //load the anime documents from firestore
        List<Task<QuerySnapshot>> tasks = new ArrayList<>();
        // Priority is favourites, then user list, then last-watched. Each loader clears only its
        // own side list, so the first non-empty one wins.
        if(favItems.size()>0) {
            for (int i = 0; i < favItems.size(); i++) {
                // Stored references carry a collection prefix that is removed to get the bare
                // document id, e.g. "anime_list/abc" becomes "abc".
                Task<QuerySnapshot> task = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).whereEqualTo(FieldPath.documentId(), favItems.get(i).getAnime_doc_id().replace("anime_list/", "")).get();
                tasks.add(task);
            }
        } else if (userAnimeItems.size()>0) {
            for (int i = 0; i < userAnimeItems.size(); i++) {
                Task<QuerySnapshot> task = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).whereEqualTo(FieldPath.documentId(), userAnimeItems.get(i).getDoc_ref().replace("anime_list/", "")).get();
                tasks.add(task);
            }
        } else if (lastWatchedItems.size()>0) {
            for (int i = 0; i < lastWatchedItems.size(); i++) {
                Task<QuerySnapshot> task = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).whereEqualTo(FieldPath.documentId(), lastWatchedItems.get(i).getAnimeDocId()).get();
                tasks.add(task);
            }
        }

        // Keeps the side list's order, e.g. favourites newest first. Any single failed lookup
        // means the grid is never shown.
        Task<List<QuerySnapshot>> animeDataTasks = Tasks.whenAllSuccess(tasks.toArray(new Task[0]));
        if (animeDataTasks != null) {

            animeDataTasks.addOnSuccessListener(querySnapshots -> {
                if (querySnapshots.size() > 0) {
                    for (int i = 0; i < querySnapshots.size(); i++) {
                        for (DocumentSnapshot documentSnapshot : querySnapshots.get(i)){
                            // Unlike addObjectToItems, this path applies no tag filter and catches
                            // no mapping errors.
                            AnimeModel animeModel = documentSnapshot.toObject(AnimeModel.class);
                            if (animeModel != null) {
                                // The docRef passed to the details screen is rebuilt from the main
                                // collection and the found document id.
                                animeModel.setDocRef(FireStoreHelper.createDocRef(FireStoreHelper.MAIN_COLLECTION, documentSnapshot.getId()));
                                items.add(animeModel);
                            }
                        }
                    }

                    showResults();
                }
            });
        }

    }

    /**
     * Decides whether another page exists from the raw page size. With a page size of 20, 20
     * documents move the cursor to the 20th, while 12 documents set isLastItemReached and leave
     * the cursor as it was.
     */
    private void updateLastVisible(Task<QuerySnapshot> task) {
        if (task.getResult() != null) {
            if (task.getResult().size() < FireStoreHelper.ANIME_NUMBER_OF_ITEMS)
                isLastItemReached = true;
            else
                lastVisible = task.getResult().getDocuments().get(task.getResult().size() - 1);
        }
    }

    /**
     * Maps one main-collection document into items, sets its docRef, and drops it when the
     * hide-tag preference applies.
     */
    private void addObjectToItems(DocumentSnapshot documentSnapshot) {
        // Any exception while mapping or filtering is swallowed, so a bad document is skipped
        // without a message.
        try {
            AnimeModel animeModel = documentSnapshot.toObject(AnimeModel.class);

            if (animeModel != null) {
                animeModel.setDocRef(FireStoreHelper.createDocRef(FireStoreHelper.MAIN_COLLECTION, documentSnapshot.getId()));

                //check if user dont want to display ecchi anime
                if (userId != null && SharedPrefHelper.getBooleanData(getContext(), SharedPrefHelper.HIDE_ECCHI_ANIME) && animeModel.getTags() != null) {
                    // The filter applies only when a user id exists, the HIDE_ECCHI_ANIME
                    // preference is on and the document has tags; one matching tag skips the whole
                    // anime.
                    for (int i = 0; i < animeModel.getTags().size(); i++) {
                        if (animeModel.getTags().get(i).equals("ايتشي"))
                            return;
                    }
                }

                // Appends without notifying the adapter; the caller notifies once for the whole
                // batch.
                items.add(animeModel);
            }
        } catch (Exception e) {

        }
    }

    /**
     * The terminal state for empty or failed loads. The spinner and list hide, and the error
     * layout shows the cancel icon and the given text.
     */
    public void showMessage(String message) {
        lottieAnimationView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        errorImage.setImageResource(R.drawable.cancle_icon);
        errorText.setText(message);
        // No retry button here; pull-to-refresh is the way to reload after this message.
        errorBtn.setVisibility(View.GONE);
    }

    /**
     * Replaces the rows with a list supplied by the caller and stops endless paging for good on
     * this view. It needs the view to exist, because clearData uses scrollListener.
     */
    public void updateItems(List<AnimeModel> mItems){
        recyclerView.removeOnScrollListener(scrollListener);
        clearData();
        items.addAll(mItems);
        showResults();
    }

    /**
     * Refreshes all rows at once and swaps the spinner for the list. It does not touch the error
     * layout, which showLoading has already hidden.
     */
    public void showResults() {
        adapter.notifyDataSetChanged();
        lottieAnimationView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * queryType must be non-null here. Saving it under "query_type" lets getQuery recover it if
     * the field is null later.
     */
    public void setQueryType(Context context, String queryType) {
        this.queryType = queryType;
        if (queryType.equals(AnimeListQueries.ALL))
            SharedPrefHelper.saveStringData(context, "query_type", queryType);
        else
            SharedPrefHelper.saveStringData(context, "query_type", queryType);
    }

    public String getQueryType() {
        return queryType;
    }

    /**
     * Builds the Firestore query for queryType. With loadMore it adds startAfter(lastVisible), so
     * each later page resumes after the previous page's last document under the same order and
     * filter.
     */
    public Query getQuery(boolean loadMore) {

        // Falls back to the saved preference only while the field is unset and a context exists,
        // and then caches it in the field.
        if (queryType == null && getContext() != null)
            queryType = SharedPrefHelper.getStringData(getContext(), "query_type");

        Query query = null;

        if (loadMore) {


            // A queryType that is still null throws NullPointerException here. This switch has no
            // default, so an unknown value leaves query null for the fallback below.
            switch (queryType) {
                case "all":
                    // Unordered: pages follow Firestore's default document-id order, which
                    // startAfter continues.
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS).startAfter(lastVisible);
                    break;
                // These cases build the same unordered, unfiltered page of the main collection,
                // the same query as "all".
                case "all_genre":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS).startAfter(lastVisible);
                    break;
                case "all_state":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS).startAfter(lastVisible);
                    break;
                case "all_studio":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS).startAfter(lastVisible);
                    break;
                case "all_date_desc":
                    // Newest first by date_created.
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).orderBy("date_created", Query.Direction.DESCENDING).limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS).startAfter(lastVisible);
                    break;
                case "current_season":
                    // Limits to the season name returned by SharedPrefHelper, most viewed first;
                    // each call reads the current preference.
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).whereEqualTo("details.season", SharedPrefHelper.getCurrentSeasonName(getContext())).orderBy("views", Query.Direction.DESCENDING).limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS).startAfter(lastVisible);
                    break;
                case "all_type":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS).startAfter(lastVisible);
                    break;
                case "all_season":
                    // Every anime, most viewed first.
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).orderBy("views", Query.Direction.DESCENDING).limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS).startAfter(lastVisible);
                    break;
                case "all_most_viewed":
                    // whereIn matches either of the two listed state values, and the results are
                    // then ordered by views, highest first.
                    List<String> statMostViewedList = new ArrayList<>();
                    statMostViewedList.add("مكتمل");
                    statMostViewedList.add("مستمر");
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).whereIn("details.state", statMostViewedList).orderBy("views", Query.Direction.DESCENDING).limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS).startAfter(lastVisible);
                    break;
                case "all_state_type":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS).startAfter(lastVisible);
                    break;
                case "all_state_age":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS).startAfter(lastVisible);
                    break;
                case "all_type_age":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS).startAfter(lastVisible);
                    break;
                case "all_age":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS).startAfter(lastVisible);
                    break;
                case "all_type_genre":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS).startAfter(lastVisible);
                    break;
                case "all_state_genre":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS).startAfter(lastVisible);
                    break;
                case "all_state_type_age":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS).startAfter(lastVisible);
                    break;
                case "all_age_genre":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS).startAfter(lastVisible);
                    break;
                case "all_type_age_genre":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS).startAfter(lastVisible);
                    break;
                case "all_state_age_genre":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS).startAfter(lastVisible);
                    break;
                case "all_state_type_genre":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS).startAfter(lastVisible);
                    break;
                case "all_state_type_age_genre":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS).startAfter(lastVisible);
                    break;
                case "all_ranking_mal":
                    // Ascending rank puts rank 1 first.
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).orderBy("details.mal_rank", Query.Direction.ASCENDING).limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS).startAfter(lastVisible);
                    break;
                case "continuing_ranking_mal":
                    // The same rank ordering, restricted to one state value.
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).whereEqualTo("details.state", "مستمر").orderBy("details.mal_rank", Query.Direction.ASCENDING).limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS).startAfter(lastVisible);
                    break;
                case "series_ranking_mal":
                    // The type cases differ only in the type literal they compare against.
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).whereEqualTo("type", "مسلسل").orderBy("details.mal_rank", Query.Direction.ASCENDING).limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS).startAfter(lastVisible);
                    break;
                case "movies_ranking_mal":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).whereEqualTo("type", "فيلم").orderBy("details.mal_rank", Query.Direction.ASCENDING).limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS).startAfter(lastVisible);
                    break;
                case "ova_ranking_mal":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).whereEqualTo("type", "اوفا").orderBy("details.mal_rank", Query.Direction.ASCENDING).limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS).startAfter(lastVisible);
                    break;
                case "ona_ranking_mal":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).whereEqualTo("type", "اونا").orderBy("details.mal_rank", Query.Direction.ASCENDING).limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS).startAfter(lastVisible);
                    break;
                case "all_ranking_witcher":
                    // Highest average_rate first.
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).orderBy("average_rate", Query.Direction.DESCENDING).limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS).startAfter(lastVisible);
                    break;
                // The user-list cases return the same unpaged query for both branches. Their whole
                // list is read in one call, and the load-more query reads it again from the start.
                case "user_anime_completed":
                    query = getUserAnimeQuery("completed");
                    break;
                case "user_anime_watching":
                    query = getUserAnimeQuery("watching");
                    break;
                case "user_anime_pin":
                    query = getUserAnimeQuery("pin");
                    break;
                case "user_anime_on_Hold":
                    query = getUserAnimeQuery("on_Hold");
                    break;
                case "user_anime_no_watching":
                    query = getUserAnimeQuery("no_watching");
                    break;
                case "user_last_watched":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.getUserLastWatchedColRef(SharedPrefHelper.getStringData(getContext(), SharedPrefHelper.user_doc_id))).orderBy("date", Query.Direction.DESCENDING).startAfter(lastVisible);
                    break;
                case "upcoming":
                    // Filters by one state value, most viewed first.
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).whereEqualTo("details.state", "لم يتم بثه بعد").orderBy("views", Query.Direction.DESCENDING).limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS).startAfter(lastVisible);
                    break;
            }

        } else {

            // First page: the same queries without a cursor, so lastVisible is not read.
            switch (queryType) {
                case "all":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "all_genre":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "all_state":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "all_studio":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "all_date_desc":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).orderBy("date_created", Query.Direction.DESCENDING).limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "current_season":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).whereEqualTo("details.season", SharedPrefHelper.getCurrentSeasonName(getContext())).orderBy("views", Query.Direction.DESCENDING).limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "all_type":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "all_season":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).orderBy("views", Query.Direction.DESCENDING).limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "all_most_viewed":
                    List<String> statMostViewedList = new ArrayList<>();
                    statMostViewedList.add("مكتمل");
                    statMostViewedList.add("مستمر");
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).whereIn("details.state", statMostViewedList).orderBy("views", Query.Direction.DESCENDING).limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "all_state_type":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "all_state_age":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "all_type_age":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "all_age":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "all_type_genre":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "all_state_genre":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "all_state_type_age":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "all_age_genre":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "all_type_age_genre":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "all_state_age_genre":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "all_state_type_genre":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "all_state_type_age_genre":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "all_ranking_mal":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).orderBy("details.mal_rank", Query.Direction.ASCENDING).limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "continuing_ranking_mal":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).whereEqualTo("details.state", "مستمر").orderBy("details.mal_rank", Query.Direction.ASCENDING).limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "series_ranking_mal":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).whereEqualTo("type", "مسلسل").orderBy("details.mal_rank", Query.Direction.ASCENDING).limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "movies_ranking_mal":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).whereEqualTo("type", "فيلم").orderBy("details.mal_rank", Query.Direction.ASCENDING).limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "ova_ranking_mal":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).whereEqualTo("type", "اوفا").orderBy("details.mal_rank", Query.Direction.ASCENDING).limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "ona_ranking_mal":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).whereEqualTo("type", "اونا").orderBy("details.mal_rank", Query.Direction.ASCENDING).limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "all_ranking_witcher":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).orderBy("average_rate", Query.Direction.DESCENDING).limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "user_anime_completed":
                    query = getUserAnimeQuery("completed");
                    break;
                case "user_anime_watching":
                    query = getUserAnimeQuery("watching");
                    break;
                case "user_anime_pin":
                    query = getUserAnimeQuery("pin");
                    break;
                case "user_anime_on_Hold":
                    query = getUserAnimeQuery("on_Hold");
                    break;
                case "user_anime_no_watching":
                    query = getUserAnimeQuery("no_watching");
                    break;
                case "user_last_watched":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.getUserLastWatchedColRef(SharedPrefHelper.getStringData(getContext(), SharedPrefHelper.user_doc_id))).limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS).limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                case "upcoming":
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).whereEqualTo("details.state", "لم يتم بثه بعد").orderBy("views", Query.Direction.DESCENDING).limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
                // Unlike the load-more switch, unknown types here still get a plain first page of
                // the main collection.
                default:
                    query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS);
                    break;
            }
        }

        // Reached only from the load-more branch, because every first-page case, including the
        // default, assigns a query.
        if (query == null)
            query = FirebaseFirestore.getInstance().collection(FireStoreHelper.MAIN_COLLECTION).limit(FireStoreHelper.ANIME_NUMBER_OF_ITEMS).startAfter(lastVisible);

        return query;

    }

    /**
     * Reads the current user's anime collection filtered by the status in type. It has no order or
     * limit, so the result holds every entry of that status.
     */
    private Query getUserAnimeQuery(String type) {
        Query query;

        query = FirebaseFirestore.getInstance().collection(FireStoreHelper.getUserAnimeColRef(SharedPrefHelper.getStringData(getContext(), SharedPrefHelper.user_doc_id)))
                .whereEqualTo("type", type);
        return query;
    }

    /**
     * May be called before or after the view exists. changeSeasonTitleState applies the value now
     * if it can, and onCreateView applies it otherwise.
     */
    public void setShowSeasonTitle(boolean showSeasonTitle) {
        this.showSeasonTitle = showSeasonTitle;
        changeSeasonTitleState();
    }

    /**
     * Returns early while the view or context is missing; the flag is kept and applied when
     * onCreateView calls this again.
     */
    private void changeSeasonTitleState() {
        if (seasonNameTextView == null || getContext() == null)
            return;

        if (showSeasonTitle) {
            seasonNameTextView.setText(SharedPrefHelper.getCurrentSeasonName(getContext()));
            seasonNameTextView.setVisibility(View.VISIBLE);
        } else
            seasonNameTextView.setVisibility(View.GONE);
    }

}
