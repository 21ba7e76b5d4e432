/*
 * Lists one anime's episodes from Firestore and lets the user mark episodes watched, open one,
 * switch the order or layout, and report an episode. Loading runs as a chain: onCreate and
 * reloadData call loadEpisodesWatched, which always passes on to loadEpisodesSummary. That method
 * builds the whole list from one summary document, or falls back to loadEpisodes for a paged
 * query. Only the paged path installs the scroll listener that fetches later pages through
 * getQuery and the lastVisible cursor. The shared items list backs the adapter, and each change to
 * watched state, layout or order is written into it before the adapter is notified.
 */
package com.example.animewitcher.activites;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.example.animewitcher.R;
import com.example.animewitcher.adapters.EpisodesAdapter;
import com.example.animewitcher.dialogs.EpisodeDetailsDialog;
import com.example.animewitcher.models.EpisodeModel;
import com.example.animewitcher.utils.FireStoreHelper;
import com.example.animewitcher.utils.SharedPrefHelper;
import com.example.animewitcher.utils.StaticMethods;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import dev.shreyaspatil.MaterialDialog.AbstractDialog;
import dev.shreyaspatil.MaterialDialog.MaterialDialog;
import dev.shreyaspatil.MaterialDialog.interfaces.DialogInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EpisodesActivity extends AppCompatActivity {


    private MaterialToolbar toolbar;
    private RecyclerView recyclerView;
    private RelativeLayout errorLayout;
    private ProgressBar progressBar,loadMoreProgressBar;
    private ImageView errorImage;
    private Button errorBtn;
    private TextView errorText;
    private EpisodesAdapter adapter;
    /**
     * queryType picks the query built by getQuery, and currentQueryType is what the order toggle
     * compares against; both start from the same stored listing choice. A null or empty userId
     * means loadEpisodesWatched skips the user's watched data.
     */
    private String queryType, currentQueryType,userId , animeDocId , lastEpisodeWatchedId ,
            animeName ,animeType;

    /**
     * Filled only by addEpisodes, so it holds ids only after a summary load. It is forwarded to
     * ServersActivity as "all_ids" when non-empty.
     */
    private ArrayList<String> idsArray;
    /**
     * positionToJump is the index in items of the last watched episode and stays 0 when none is
     * found, so the jump button then scrolls to the top. clickedEpisodePosition remembers the
     * tapped row, because the dialog callbacks carry no position.
     */
    private int positionToJump , clickedEpisodePosition;
    private String collectionRef;
    /**
     * This same list instance is handed to the adapter, so every load, reverse and watched change
     * edits it in place and then notifies the adapter.
     */
    private final List<EpisodeModel> items = new ArrayList<>();
    /**
     * Acts as an in-flight guard for paging. It is false while a next-page query runs, so repeated
     * onScrolled calls at the bottom do not start duplicate requests.
     */
    private boolean isScrolling = true;
    /**
     * The last document of the most recent full page, used as the startAfter cursor for the next
     * page.
     */
    private DocumentSnapshot lastVisible;
    /**
     * Set once a page comes back shorter than the page limit, which stops further page requests;
     * reloadData clears it.
     */
    private boolean isLastItemReached;
    /**
     * Counts single "mark watched" taps in this activity instance. It is never reset, so the
     * bulk-mark prompt in checkWatchStatus appears at most once.
     */
    private int episodesWatchedCounter = 0;
    private FloatingActionButton jumpToPositionButton;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Both managers are created once and swapped by toggleLayout: the three-column grid is used
     * for layoutType 1, the linear list otherwise.
     */
    private GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
    private LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
    private int layoutType;
    /**
     * Document ids read from the user's episodes_watched document. It stays null when the user is
     * not logged in or the document or field is missing, and then no item is marked watched.
     */
    private List<String> episodesWatched;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_episodes2);

        //initializing views
        recyclerView = findViewById(R.id.anime_episodes_recycler_view);
        progressBar = findViewById(R.id.progress_bar);
        loadMoreProgressBar = findViewById(R.id.load_more_progressBar);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        jumpToPositionButton = findViewById(R.id.jump_to_position_button);
        // Read before the layout manager is chosen below, so the list opens in the stored layout.
        layoutType = SharedPrefHelper.getIntData(this,"layoutType");

        //initializing error layout views
        errorLayout = findViewById(R.id.loading_error_layout);
        errorImage = findViewById(R.id.loading_error_image);
        errorText = findViewById(R.id.loading_error_message);
        errorBtn = findViewById(R.id.loading_error_btn);

        errorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reloadData();
            }
        });

        // setting the layout manager for the recycler view

        recyclerView.setLayoutManager((layoutType == 1) ? gridLayoutManager : linearLayoutManager);
        recyclerView.setHasFixedSize(true);
        adapter = new EpisodesAdapter(this,items);
        recyclerView.setAdapter(adapter);

        // getting data from intent
        if (getIntent().getStringExtra("collection_ref") != null){
            collectionRef = getIntent().getStringExtra("collection_ref");
            animeDocId = getIntent().getStringExtra("anime_doc_id");
            animeName = getIntent().getStringExtra("anime_name");
            animeType = getIntent().getStringExtra("anime_type");
        }

        //setting the on refresh listener
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadData();
            }
        });
        // Runs after the intent extras are read because it sets the toolbar title from animeName.
        initToolbar();

        //getting data from shared preferences
        userId = SharedPrefHelper.getStringData(this,SharedPrefHelper.user_doc_id);
        queryType = SharedPrefHelper.getListChoice(this,SharedPrefHelper.LISTING_CHOICE_KEY);
        currentQueryType = SharedPrefHelper.getListChoice(this,SharedPrefHelper.LISTING_CHOICE_KEY);

        adapter.setOnItemClickListener(new EpisodesAdapter.onItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Stored so that episodeDialogOnClickListener can find the same item when the user
                // acts in the dialog.
                clickedEpisodePosition = position;
                EpisodeDetailsDialog.show(EpisodesActivity.this,animeDocId,animeType,
                        items.get(position).getDoc_id(),items.get(position).getThumb_uri(),items.get(position).getName(),
                        items.get(position).getTitle_translated2(), items.get(position).isWatched(),false
                        ,items.get(position).isFiller()).setOnClickListener(episodeDialogOnClickListener);
            }


            @Override
            public void onItemMenuClick(int position, View itemMenuButtonView) {
            initEpisodeMenu(position,itemMenuButtonView);
            }

            @Override
            public void onWatchedClick(int position) {
                checkWatchStatus(position);
            }

            @Override
            public void onFillerClicked() {
                showFillerDialog();
            }
        });

        // Starts the loading chain only after the adapter and its listeners are in place, so
        // loaded items render and respond at once.
        loadEpisodesWatched();
        // positionToJump is computed only in loadEpisodesSummary. After a paged load this scrolls
        // to whatever value it last held.
        jumpToPositionButton.setOnClickListener(view -> {
            Toast.makeText(this,"الذهاب لاخر حلقة تم مشاهدتها",Toast.LENGTH_SHORT).show();
            recyclerView.smoothScrollToPosition(positionToJump);
        });
    }

    /**
     * Registers a paging listener on the list. It is called from updateLastVisible whenever the
     * first paged load returns a full page.
     */
    private void activateScrolling(){
        RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // reading the positions from the active layout manager
                int firstNumberPosition;
                int childCounter;
                int totalItemCount;

                // The layout type chooses which manager to read, matching the one installed on the
                // list by onCreate or toggleLayout.
                if (layoutType == 0){
                    firstNumberPosition = linearLayoutManager.findFirstVisibleItemPosition();
                    childCounter = linearLayoutManager.getChildCount();
                    totalItemCount = linearLayoutManager.getItemCount();
                }else {
                    firstNumberPosition = gridLayoutManager.findFirstVisibleItemPosition();
                    childCounter = gridLayoutManager.getChildCount();
                    totalItemCount = gridLayoutManager.getItemCount();
                }

                // The bottom is reached when the first visible position plus the visible child
                // count equals the item count. For example, first visible 40 with 10 children and
                // 50 items gives 50 == 50 and triggers a load.
                if (isScrolling && (firstNumberPosition + childCounter == totalItemCount)) {
                    if (!isLastItemReached) {
                        loadMoreProgressBar.setVisibility(View.VISIBLE);
                        // Cleared before the asynchronous query so scroll events during the
                        // request cannot start another one.
                        isScrolling = false;
                        getQuery(true).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                            @Override
                            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                if (task.isSuccessful()) {
                                    if (task.getResult() != null) {
                                        for (DocumentSnapshot documentSnapshot : task.getResult()) {
                                            EpisodeModel episodeModel = documentSnapshot.toObject(EpisodeModel.class);
                                            if (episodeModel != null){
                                                // Builds the same "collection/docId" reference form
                                                // that addEpisodes and loadEpisodes use, which
                                                // uploadErrorData later sends.
                                                episodeModel.setDocRef(collectionRef + "/" +documentSnapshot.getId());
                                                episodeModel.setType(layoutType);

                                                // Linear scan of the watched ids for each fetched
                                                // document; any match marks the episode watched.
                                                if (episodesWatched != null){
                                                    for (String ep :episodesWatched){
                                                        if (ep.equals(documentSnapshot.getId())){
                                                            episodeModel.setWatched(true);
                                                        }
                                                    }
                                                }
                                                items.add(episodeModel);
                                            }
                                        }
                                    }
                                    loadMoreProgressBar.setVisibility(View.GONE);
                                    adapter.notifyDataSetChanged();
                                    // checking if the items reached its end
                                    if (task.getResult().size() < FireStoreHelper.EPISODES_NUMBER_OF_ITEMS) {
                                        isLastItemReached = true;
                                    } else {
                                        if (task.getResult().getDocuments().size() > 0) {
                                            lastVisible = task.getResult().getDocuments().get(task.getResult().size() - 1);
                                        }
                                    }
                                    // Re-armed after success so the next time the bottom is
                                    // reached another page can load.
                                    isScrolling = true;
                                } else {
                                    // On failure the spinner is hidden and the guard re-armed, so
                                    // scrolling to the bottom again retries the same cursor.
                                    loadMoreProgressBar.setVisibility(View.GONE);
                                    isScrolling = true;
                                }
                            }
                        });
                    }
                }
            }
        };
        recyclerView.addOnScrollListener(onScrollListener);
    }
    /**
     * Builds the episodes query for the current order; passing true continues after lastVisible,
     * false starts from the first page.
     */
    public Query getQuery(boolean isWithLastItem) {
        Query query = null;

        if (isWithLastItem) {
            switch (queryType) {
                // Ascending uses no orderBy, so Firestore's default ordering by document id
                // applies. Descending orders explicitly by the "doc_id" field.
                case "episodes_listing_ascending":
                    query = FirebaseFirestore.getInstance().collection(collectionRef)
                            .limit(FireStoreHelper.EPISODES_NUMBER_OF_ITEMS).startAfter(lastVisible);
                    break;
                case "episodes_listing_descending":
                    query = FirebaseFirestore.getInstance().collection(collectionRef).orderBy("doc_id", Query.Direction.DESCENDING)
                            .limit(FireStoreHelper.EPISODES_NUMBER_OF_ITEMS).startAfter(lastVisible);
                    break;
            }
            // load normal
        } else {
            switch (queryType) {
                case "episodes_listing_ascending":
                    query = FirebaseFirestore.getInstance().collection(collectionRef)
                            .limit(FireStoreHelper.EPISODES_NUMBER_OF_ITEMS);
                    break;
                case "episodes_listing_descending":
                    query = FirebaseFirestore.getInstance().collection(collectionRef).orderBy("doc_id", Query.Direction.DESCENDING)
                            .limit(FireStoreHelper.EPISODES_NUMBER_OF_ITEMS);
                    break;
            }
        }
        return query;
    }

    // inflating the toolbar menu and setting the layout toggle icon
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The toggle icon is chosen from the stored layout type, so it matches the layout applied
        // in onCreate.
        getMenuInflater().inflate(R.menu.episodes_menu,menu);
        MenuItem toggleLayoutItem = menu.findItem(R.id.toggle_layout);
        if (toggleLayoutItem != null){
            toggleLayoutItem.setIcon(SharedPrefHelper.getIntData(this,"layoutType")
            == 1 ? R.drawable.recent_list_type2_icon : R.drawable.recent_list_type1_icon);
        }

        return true;
    }

    private void loadEpisodesWatched() {
        // Targets users/{userId}/episodes_watched/{animeDocId}, the same document the bulk mark
        // and unmark dialogs write to.
        String docPath = "users/"+userId+"/episodes_watched/"+animeDocId;
        if (userId != null && !userId.equals("")) {
            FirebaseFirestore.getInstance().document(docPath)
                    .get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    if (task.isSuccessful()) {
                        if (task.getResult() != null) {
                            // The episodes_watched field is cast to a list of ids; a missing field
                            // yields null, which leaves every episode unwatched.
                            episodesWatched = (List<String>) task.getResult().get("episodes_watched");
                            // Overwritten only when the field is present, so a reload without it
                            // keeps the previously loaded id.
                            if (task.getResult().getString("last_episode_watched_id") != null) {
                                lastEpisodeWatchedId = task.getResult().getString("last_episode_watched_id");
                            }
                            // Every branch continues to loadEpisodesSummary, so the list still
                            // loads when the watched data cannot be read.
                            loadEpisodesSummary();
                        }else {
                            loadEpisodesSummary();
                    }
                    }else {
                        loadEpisodesSummary();
                    }
                }
            });
        }else {
            loadEpisodesSummary();
        }
    }

    private void loadEpisodesSummary(){
        // Reads the single document anime_list/{animeDocId}/episodes_summery/summery, which holds
        // every episode of the anime in one array.
        FirebaseFirestore.getInstance().collection("anime_list/" + animeDocId + "/episodes_summery")
                .document("summery").get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            if (task.getResult().exists()) {
                                try {
                                    addEpisodes(task);
                                    // The array order is used as is for ascending and reversed for
                                    // descending, because this path does not go through getQuery.
                                    if (queryType.equals(SharedPrefHelper.LISTING_CHOICE_DESCENDING)) {
                                        Collections.reverse(items);
                                    }
                                    // Finds the index of the last watched episode after any
                                    // reversal, so the jump target matches the displayed order.
                                    // For example, if that id sits at index 12, positionToJump
                                    // becomes 12.
                                    for (EpisodeModel episode : items) {
                                        //searching for the episode to jump to
                                        if (episode.getDoc_id().equals(lastEpisodeWatchedId)) {
                                            positionToJump = items.indexOf(episode);
                                        }
                                    }
                                    showResults();
                                } catch (Exception e) {
                                    // Any failure while building from the summary, such as a
                                    // missing "episodes" or "name" field, discards the partial
                                    // list and falls back to paged loading.
                                    items.clear();
                                    loadEpisodes();
                                }
                            } else {
                                // With no summary document, the episodes come from the paged
                                // collection query instead.
                                loadEpisodes();
                            }
                        } else {
                            loadEpisodes();
                        }
                    }
                });
    }

    private void addEpisodes(@NonNull Task<DocumentSnapshot> task) {
        List<Map<String, Object>> firestoreEpisodesList = new ArrayList<>();
        // Copies the "episodes" array; if the field is missing, addAll(null) throws and
        // loadEpisodesSummary falls back to paged loading.
        firestoreEpisodesList.addAll((List<Map<String, Object>>) task.getResult().get("episodes"));
        // Recreated on each call. It keeps the array's original order, because the reversal in
        // loadEpisodesSummary applies only to items.
        idsArray = new ArrayList<>();
        for (Map<String, Object> episode : firestoreEpisodesList) {
            EpisodeModel episodeModel = new EpisodeModel();
            // A "cover" extra, when given, replaces each episode's own thumbnail.
            if (getIntent().getStringExtra("cover") != null){
                episodeModel.setThumb_uri(getIntent().getStringExtra("cover"));
            }else {
                episodeModel.setThumb_uri(episode.get("thumb_uri").toString());
            }
            episodeModel.setName(episode.get("name").toString());
            episodeModel.setDoc_id(episode.get("doc_id").toString());
            idsArray.add( episode.get("doc_id").toString());
            episodeModel.setDocRef(collectionRef +"/"+episode.get("doc_id").toString());
            // The filler flag is optional and is set only when present; the cast expects a Boolean
            // value.
            if (episode.get("filler") != null) {
                episodeModel.setFiller((boolean) episode.get("filler"));
            }
            // A single translated title is wrapped in a map under the key "ar" before being set on
            // the model.
            if (episode.get("title_translated") != null){
                HashMap translatedTitles = new HashMap<>();
                translatedTitles.put("ar",episode.get("title_translated"));
                episodeModel.setTitle_translated(translatedTitles);
            }
            if (episodesWatched != null) {
                for (String ep : episodesWatched) {
                    if (ep.equals(episodeModel.getDoc_id())) {
                        episodeModel.setWatched(true);
                    }
                }
            }

            // Each item carries the current layout type so the adapter can render it for the
            // active layout.
            episodeModel.setType(layoutType);
            items.add(episodeModel);
        }
    }

    /**
     * Loads the first page of episodes from the collection, used when no usable summary document
     * exists.
     */
    private void loadEpisodes() {
        getQuery(false).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if (task.isSuccessful()) {
                    if (task.getResult() != null) {
                        // An empty result shows the no-data error and returns before showResults,
                        // so the list stays hidden.
                        if (task.getResult().size() == 0){
                            showErrorLayout("لا يوجد بيانات!", R.drawable.icon_close);
                            return;
                        }
                        for (DocumentSnapshot documentSnapshot : task.getResult()) {
                            EpisodeModel episodeModel = documentSnapshot.toObject(EpisodeModel.class);
                            if (episodeModel != null){
                                // The document id is copied onto the model so later lookups, such
                                // as the jump search and dialog actions, can use getDoc_id.
                                episodeModel.setDoc_id(documentSnapshot.getId());
                                episodeModel.setDocRef(collectionRef+"/"+documentSnapshot.getId());
                                if (episodesWatched != null) {
                                    for (String ep : episodesWatched) {
                                        try {
                                            if (ep.equals(documentSnapshot.getId())) {
                                                episodeModel.setWatched(true);
                                            }
                                        }catch (Exception ignored){}
                                        }
                                }
                                episodeModel.setType(layoutType);
                                items.add(episodeModel);
                            }
                        }
                        // Updated before showResults so paging is set up when the list appears.
                        updateLastVisible(task);
                        showResults();
                    }

                } else {
                    // A failed query logs the exception message and replaces the list with the
                    // loading-error layout.
                    StaticMethods.printError(task.getException().getMessage());
                    showErrorLayout(getString(R.string.error_in_loading),R.drawable.cancle_icon);
                }
            }
        });
    }

    /**
     * Sets the paging state after the first page. For example, if the limit were 20, a 20-document
     * result stores the twentieth document as the cursor and adds the scroll listener, while a
     * 7-document result marks the end and adds no listener.
     */
    private void updateLastVisible(@NonNull Task<QuerySnapshot> task) {
        if (task.getResult().size() < FireStoreHelper.EPISODES_NUMBER_OF_ITEMS) {
            isLastItemReached = true;
        } else {
            try {
                lastVisible = task.getResult().getDocuments().get(task.getResult().size() - 1);
                // This is the only place the scroll listener is added, so summary loads and short
                // first pages never page.
                activateScrolling();
            } catch (Exception ex) {
                StaticMethods.printError(ex.getMessage());
            }
        }
    }

    private void initToolbar() {

        toolbar = findViewById(R.id.material_toolbar);
        toolbar.setTitle(animeName);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The navigation icon closes the screen.
                finish();
            }
        });

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                // Switches between descending and ascending, updating queryType, currentQueryType
                // and the stored choice together before reloading.
                if (menuItem.getItemId() == R.id.list_action) {
                    // trocar para ascendente

                    if (currentQueryType.equals(SharedPrefHelper.LISTING_CHOICE_DESCENDING)) {
                        setQueryType(SharedPrefHelper.LISTING_CHOICE_ASCENDING);
                        currentQueryType = SharedPrefHelper.LISTING_CHOICE_ASCENDING;
                        SharedPrefHelper.saveStringData(EpisodesActivity.this, SharedPrefHelper.LISTING_CHOICE_KEY, SharedPrefHelper.LISTING_CHOICE_ASCENDING);

                    } else { // trocar para descendante
                        setQueryType(SharedPrefHelper.LISTING_CHOICE_DESCENDING);
                        currentQueryType = SharedPrefHelper.LISTING_CHOICE_DESCENDING;
                        SharedPrefHelper.saveStringData(EpisodesActivity.this, SharedPrefHelper.LISTING_CHOICE_KEY, SharedPrefHelper.LISTING_CHOICE_DESCENDING);
                    }
                    // A reload is needed because the existing items were fetched or arranged in
                    // the previous order.
                    reloadData();
                }
                //mostrar trocar layout
                if (menuItem.getItemId() == R.id.toggle_layout) {
                    toggleLayout(menuItem);
                }
                if (menuItem.getItemId() == R.id.all_episodes_watched_action) {
                    // Bulk actions need a user document path, so they stop here with a toast when
                    // no user id is stored.
                    if (userId == null) {
                        Toast.makeText(EpisodesActivity.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    showAddEpisodesToWatchedDialog();
                } else if (menuItem.getItemId() == R.id.all_episodes_not_watched_action){
                    if (userId == null) {
                        Toast.makeText(EpisodesActivity.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    showRemoveAllEpisodesDialog();
                }
                // Returns false for every item, including the ones handled above.
                return false;
            }
        });

    }

    private void toggleLayout(@NonNull MenuItem menuItem) {

        // Flips between 0 (linear) and 1 (grid) and saves the choice so later launches and
        // onCreateOptionsMenu use it.
        layoutType = (layoutType == 0) ? 1 : 0;
        SharedPrefHelper.saveIntData(this, "layoutType", layoutType);
        // updater layout type data
        for (int i = 0; i < items.size(); i++) {
            // Updates the type on every item so the adapter renders rows that match the new layout
            // manager.
            items.get(i).setType(layoutType);
        }
        menuItem.setIcon((layoutType == 1) ? R.drawable.recent_list_type2_icon : R.drawable.recent_list_type1_icon);
        recyclerView.setLayoutManager((layoutType == 1) ? gridLayoutManager : linearLayoutManager);
        adapter.notifyDataSetChanged();
    }

    public void setQueryType(String choice) {
       queryType = choice;
    }

    /**
     * Shows the loaded list, stopping a pull-to-refresh spinner if one is running.
     */
    private void showResults() {
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }

        // The jump button appears only when more than 20 items are loaded; it is not hidden again
        // here.
        if (items.size() > 20){
            jumpToPositionButton.setVisibility(View.VISIBLE);
        }
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();
    }
    /**
     * Clears the list and restarts the full loading chain, used by pull-to-refresh, the error
     * retry button and the order toggle.
     */
    public void reloadData() {
        items.clear();
        adapter.notifyDataSetChanged();
        recyclerView.setVisibility(View.GONE);

        if (errorLayout != null){
            errorLayout.setVisibility(View.GONE);
        }
        progressBar.setVisibility(View.VISIBLE);
        loadMoreProgressBar.setVisibility(View.GONE);
        // Reset so the paging listener can request pages again after the reload; lastVisible is
        // replaced when the next full page arrives.
        isLastItemReached = false;
        loadEpisodesWatched();

    }

    /**
     * Handles actions from the episode details dialog, always acting on the item at
     * clickedEpisodePosition.
     */
    private EpisodeDetailsDialog.EpisodeDetailsDialogOnClickListener episodeDialogOnClickListener = new EpisodeDetailsDialog.EpisodeDetailsDialogOnClickListener() {
        @Override
        public void onWatchedMarkClicked(boolean isWatched) {
            items.get(clickedEpisodePosition).setWatched(isWatched);
            // Updates the local item first, then writes the change through FireStoreHelper and
            // redraws only that row.
            FireStoreHelper.updateEpisodesWatched(userId, animeDocId, null, items.get(clickedEpisodePosition).getDoc_id(), isWatched);
            adapter.notifyItemChanged(clickedEpisodePosition);
        }

        @Override
        public void onWatchClicked() {
            Intent intent = new Intent(EpisodesActivity.this, ServersActivity.class);
            intent.putExtra("anime_id", animeDocId);
            intent.putExtra("anime_name", animeName);
            // The poster is forwarded only when this screen received one.
            if (getIntent().getStringExtra("poster") != null){
                intent.putExtra("poster",getIntent().getStringExtra("poster"));
            }
            intent.putExtra("episode_id", items.get(clickedEpisodePosition).getDoc_id());
            intent.putExtra("episode_name", items.get(clickedEpisodePosition).getName());
            intent.putExtra("bunny_server", items.get(clickedEpisodePosition).getBunny_video_id());
            intent.putExtra("comments_closed",items.get(clickedEpisodePosition).isComments_closed());
            intent.putExtra("anime_type",animeType);
            // The full id list, present only after a summary load, is passed so the next screen
            // knows every episode of the anime.
            if (idsArray != null && idsArray.size() > 0){
                intent.putStringArrayListExtra("all_ids",idsArray);
            }
            startActivity(intent);
            // Watching also marks the episode watched, but only for a stored user id with the
            // save-watched setting turned on.
            if (userId != null) {
                if (SharedPrefHelper.getBooleanData(EpisodesActivity.this, SharedPrefHelper.SAVE_WATCHED_EPISODES)) {
                    FireStoreHelper.updateEpisodesWatched(userId, animeDocId,
                            null, items.get(clickedEpisodePosition).getDoc_id(), true);
                    items.get(clickedEpisodePosition).setWatched(true);
                    adapter.notifyItemChanged(clickedEpisodePosition);

                }
            }
        }
        @Override
        public void onAnimePageClicked() {
            Intent animeDetailsIntent = new Intent(EpisodesActivity.this, AnimeDetailsActivity.class);
            // Opens the anime's details screen using a document reference built from animeDocId.
            animeDetailsIntent.putExtra("doc_ref", FireStoreHelper.createAnimeDocRef(animeDocId));
            animeDetailsIntent.putExtra("name", animeName);
            startActivity(animeDetailsIntent);
        }
    };

    /**
     * Toggles the watched state of one row; this check uses the stored logged_in flag rather than
     * userId.
     */
    private void checkWatchStatus(int position) {
        if (!SharedPrefHelper.getBooleanData(this, SharedPrefHelper.logged_in)) {
            Toast.makeText(this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!items.get(position).isWatched()) {
            // Only marking increments the counter. On exactly the fifth mark the bulk prompt
            // opens, and the tapped episode is still marked.
            episodesWatchedCounter++;
            if (episodesWatchedCounter == 5) {
                showAddEpisodesToWatchedDialog();
            }
            items.get(position).setWatched(true);
            FireStoreHelper.updateEpisodesWatched(userId, animeDocId, null, items.get(position).getDoc_id(), true);
        } else {
            items.get(position).setWatched(false);
            FireStoreHelper.updateEpisodesWatched(userId, animeDocId, null, items.get(position).getDoc_id(), false);
        }
        adapter.notifyItemChanged(position);
    }

    /**
     * Changes only the loaded items in memory; the matching Firestore writes are done by the
     * dialog callers.
     */
    public void refreshAllItemsWatchedStatus(boolean isWatched){
        for (int  i = 0 ; i <items.size();i++){
            items.get(i).setWatched(isWatched);
        }
        adapter.notifyDataSetChanged();
    }
    /**
     * Asks whether to mark every episode watched. Confirming sets all_eps_watched to true on the
     * user's watched document for this anime and then marks every loaded item.
     */
    public void showAddEpisodesToWatchedDialog(){
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog2);

        // معرف العناصر
        TextView alertHeader = dialog.findViewById(R.id.alert_header);
        TextView alertMessage = dialog.findViewById(R.id.alert_message);
        TextView confirmText = dialog.findViewById(R.id.confirm_text);
        TextView cancelText = dialog.findViewById(R.id.cancel_text);

        alertHeader.setText("التأشير علي الكل");
        alertMessage.setText("هل تريد التأشير علي جميع الحلقات بتم مشاهدتها؟");

        // Not cancelable, so the dialog closes only through the confirm or cancel text.
        dialog.setCancelable(false);
        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Map<String, Object> map = new HashMap<>();
                map.put("all_eps_watched",true);
                String docPath = "users/"+userId+"/episodes_watched";
                FirebaseFirestore.getInstance().collection(docPath).document(animeDocId).update(map);
                refreshAllItemsWatchedStatus(true);
            }
        });
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // The dialog is skipped when the activity is finishing, since its window may no longer be
        // usable.
        if (!isFinishing()){
            dialog.show();
        }

    }


    /**
     * Asks whether to clear all watched marks. Confirming deletes the episodes_watched field with
     * FieldValue.delete, leaving the document's other fields, and unmarks every loaded item.
     */
    private void showRemoveAllEpisodesDialog(){
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog2);

        // معرف العناصر
        TextView alertHeader = dialog.findViewById(R.id.alert_header);
        TextView alertMessage = dialog.findViewById(R.id.alert_message);
        TextView confirmText = dialog.findViewById(R.id.confirm_text);
        TextView cancelText = dialog.findViewById(R.id.cancel_text);

        alertHeader.setText("حلقات الانمي");
        alertMessage.setText("هل تريد الغاء التأشير علي جميع الحلقات بتم مشاهدتها؟");

        dialog.setCancelable(false);
        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Map<String, Object> map = new HashMap<>();
                map.put("episodes_watched", FieldValue.delete());
                String docPath = "users/"+userId+"/episodes_watched";
                FirebaseFirestore.getInstance().collection(docPath).document(animeDocId).update(map);
                refreshAllItemsWatchedStatus(false);
            }
        });
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        if (!isFinishing()){
            dialog.show();
        }

    }
    // SHOW FILLER DIALOG IF USER CLICKED ON FILLER LABEL
    private void showFillerDialog() {

        // Uses the single-button alert layout, whose confirm text becomes a close button.
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog);

        // معرف العناصر
        TextView alertHeader = dialog.findViewById(R.id.alert_header);
        TextView alertMessage = dialog.findViewById(R.id.alert_message);
        TextView confirmText = dialog.findViewById(R.id.confirm_text);

        alertHeader.setText("ما هو الفلر؟");
        alertMessage.setText("هي الحلقات الخارجة عن محتوى القصة الأصلي ولا علاقة لها بسير الأحداث؛ وإنما هي حلقات ضعيفة الجودة غالباً مقارنة بالحلقات المقتبسة من المحتوى الأصلي، وهي من صنع كتاب الأستديو المنتج للعمل وليس الكاتب الأصلي للمانجا.");
        confirmText.setText("اغلاق");

        dialog.setCancelable(false);
        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        if (!isFinishing()){
            dialog.show();
        }
    }
    /**
     * Shows the per-episode popup menu; only the report entry is handled, and other items return
     * false.
     */
    private void initEpisodeMenu(int position, View view){
        PopupMenu popupMenu = new PopupMenu(this,view);
        popupMenu.inflate(R.menu.episode_popup_menu);
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.report_episode_item){
                    showReportDialog(position);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Asks for confirmation before reporting. The success toast is shown right after the write is
     * started, without waiting for its result.
     */
    private void showReportDialog(int position) {
        new MaterialDialog.Builder(this)
                .setTitle(getString(R.string.report_title_dialog))
                .setMessage(getString(R.string.report_dialog_message))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.dialog_send), R.drawable.icon_send, new AbstractDialog.OnClickListener() {
                    @Override
                    public void onClick(@NonNull DialogInterface dialogInterface, int which) {
                        uploadErrorData(position);
                        Toast.makeText(EpisodesActivity.this,
                                getString(R.string.dialog_report_done),
                                Toast.LENGTH_SHORT).show();
                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.dialog_cancel), R.drawable.icon_close, new AbstractDialog.OnClickListener() {
                    @Override
                    public void onClick(@NonNull DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                })
                .build().show();
    }

    private void uploadErrorData(int position){
        Map<String,Object> data = new HashMap<>();
        // Stores the episode's document reference in an auto-id document in the errors collection.
        data.put("episode_ref",items.get(position).getDocRef());
        FirebaseFirestore.getInstance().collection(FireStoreHelper.getEpisodesErrorCollection()).add(data);
    }
    /**
     * Replaces the list with the error layout. A null message or an image of 0 keeps the text or
     * image already shown.
     */
    private void showErrorLayout(String message,int image){
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
        if (message != null){
            errorText.setText(message);
        }

        if (image != 0){
            errorImage.setImageResource(image);
        }

        progressBar.setVisibility(View.INVISIBLE);
        errorLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }
}
