/*
 * Shows the signed-in user's continue-watching entries from the Firestore collection
 * users/<userId>/continue_watching in a RecyclerView. Entries are sorted by date_updated and
 * fetched 20 at a time. The first page comes from loadList, and later pages come from a scroll
 * listener that starts after the lastVisible cursor. The shared items list, the lastVisible cursor
 * and two paging flags are reset by reloadData, which every refresh path goes through. Tapping an
 * entry opens its servers screen and a long press opens its details. Entries can be deleted one by
 * one through Firestore, or all at once through a callable Cloud Function.
 */
package com.example.animewitcher.activites;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.example.animewitcher.R;
import com.example.animewitcher.adapters.ContinueWatchAdapter;
import com.example.animewitcher.models.ContinueWatchModel;
import com.example.animewitcher.utils.FireStoreHelper;
import com.example.animewitcher.utils.SharedPrefHelper;
import com.example.animewitcher.utils.StaticMethods;
import com.example.animewitcher.utils.WitcherDialog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.functions.FirebaseFunctions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ContinueWatchListActivity extends AppCompatActivity {

    private String userId;
    /**
     * Built once in onCreate from userId. It serves both as the query path and as the prefix of
     * each item's doc_ref.
     */
    private String collectionRef;
    /**
     * Shared with the adapter, which is built over this same list. It is changed in place, and the
     * adapter is notified after each change.
     */
    private final List<ContinueWatchModel> items = new ArrayList<>();
    /**
     * Allows only one next-page request at a time. It goes false when a request starts and back to
     * true when it finishes, whether it succeeds or fails.
     */
    private boolean isScrolling = true;
    /**
     * Set once a page comes back with fewer than 20 documents, which stops further paging. Only
     * reloadData clears it.
     */
    private boolean isLastItemReached;
    /**
     * The scroll listener reads visible positions from this same manager, so it must stay the one
     * attached to recyclerView.
     */
    private LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
    private MaterialToolbar toolbar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar progressBar;
    private ProgressBar loadMoreProgressBar;
    private RecyclerView recyclerView;
    /**
     * Sort direction for date_updated. It starts newest-first, and the toolbar list action flips
     * it.
     */
    private Query.Direction query = Query.Direction.DESCENDING;
    /**
     * Paging cursor: the last document of the most recent full page. The next page starts after
     * it.
     */
    private DocumentSnapshot lastVisible;
    private ContinueWatchAdapter adapter;

    private RelativeLayout errorLayout;
    private Button errorBtn;
    private ImageView errorImage;
    private TextView errorText;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_continue_watch_list);
        //initiate views
        recyclerView = findViewById(R.id.recycler_view);
        progressBar = findViewById(R.id.progress_bar);
        loadMoreProgressBar = findViewById(R.id.load_more_progressBar);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        //errorview
        errorLayout = findViewById(R.id.loading_error_layout);
        errorImage = findViewById(R.id.loading_error_image);
        errorText = findViewById(R.id.loading_error_message);
        errorBtn = findViewById(R.id.loading_error_btn);
        // Retry from the error layout reruns the same full reload used by swipe refresh.
        errorBtn.setOnClickListener(v -> reloadData());
        //initiate recyclerview
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);
        adapter = new ContinueWatchAdapter(ContinueWatchListActivity.this, items, 0x01);
        recyclerView.setAdapter(adapter);
        //initiate class variables
        userId = SharedPrefHelper.getUserId(this);
        // For example, userId "u1" gives "users/u1/continue_watching". It must be set before
        // reloadData, because loadList reads it.
        collectionRef = "users/" + userId + "/continue_watching";
        //initiate data
        swipeRefreshLayout.setOnRefreshListener(this::reloadData);
        initToolbar();
        adapter.setOnItemClickListener(new ContinueWatchAdapter.onItemClickListener() {
            @Override
            public void onDeleteItemClickListener(int position) {
                WitcherDialog dialog = new WitcherDialog();
                // The dialog is shown first and its listener attached after. Confirming deletes
                // the position captured when the delete icon was tapped.
                dialog.openConfirmDialog(ContinueWatchListActivity.this,
                        "حذف؟", "هل انت متأكد من الحذف؟", "نعم",
                        true, true, true).show();
                dialog.setOnClickListener(new WitcherDialog.onClickListener() {
                    @Override
                    public void onCancelClicked() {

                    }

                    @Override
                    public void onConfirmClicked() {
                        deleteItem(position);
                    }
                });
            }

            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent(ContinueWatchListActivity.this, ServersActivity.class);
                intent.putExtra("anime_id", items.get(position).getAnime_id())
                        .putExtra("anime_name", items.get(position).getAnime_name())
                        .putExtra("episode_id", items.get(position).getEpisode_id())
                        .putExtra("episode_name", items.get(position).getEpisode_name())
                        .putExtra("anime_type", items.get(position).getAnime_type());
                // The poster extra is only added when one exists, so the receiving screen sees it
                // as absent rather than null.
                if (items.get(position).getPoster() != null) {
                    intent.putExtra("poster", items.get(position).getPoster());
                }
                // bunny_server is always passed as an empty string from this screen.
                intent.putExtra("bunny_server", "");
                startActivity(intent);
            }

            @Override
            public void onLongItemClickListener(int position) {
                Intent intent = new Intent(ContinueWatchListActivity.this, AnimeDetailsActivity.class);
                // The details screen gets an anime document reference built from anime_id. The
                // item's own doc_ref points at the continue-watching entry instead.
                intent.putExtra("doc_ref", FireStoreHelper.createAnimeDocRef(items.get(position).getAnime_id()));
                intent.putExtra("name", items.get(position).getAnime_name());
                startActivity(intent);
            }
        });
        // Runs last, after the adapter, listeners and collectionRef are all in place.
        reloadData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.continue_watch_list_menu, menu);
        return true;
    }

    private void initToolbar() {
        toolbar = findViewById(R.id.material_toolbar);
        toolbar.setTitle("اكمل المشاهدة");
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.list_action) {
                    // Flipping the direction makes the current cursor meaningless, so the list is
                    // reloaded from the first page instead of paged further.
                    query = query == Query.Direction.DESCENDING ? Query.Direction.ASCENDING : Query.Direction.DESCENDING;
                    reloadData();
                }
                if (item.getItemId() == R.id.delete_all_action) {
                    WitcherDialog dialog = new WitcherDialog();
                    dialog.openConfirmDialog(ContinueWatchListActivity.this,
                            "حذف الكل", "هل انت متأكد من حذف الكل؟", "نعم",
                            true, true, true).show();

                    dialog.setOnClickListener(new WitcherDialog.onClickListener() {
                        @Override
                        public void onCancelClicked() {

                        }

                        @Override
                        public void onConfirmClicked() {
                            deleteAllItems();
                        }
                    });
                }
                // Returning false for every item means the click is reported as not consumed.
                return false;
            }
        });
    }


    private void loadList() {
        // Fetches the first page: 20 documents in the current direction. Later pages are fetched
        // by the scroll listener.
        FirebaseFirestore.getInstance().collection(collectionRef)
                .orderBy("date_updated", query)
                .limit(20)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            // An empty first page shows the empty-state message and returns early,
                            // leaving lastVisible and the scroll listener untouched.
                            if (task.getResult().size() == 0) {
                                showMessage("لا يوجد بيانات!",
                                        R.drawable.error_icon_outline);
                                return;
                            }
                            if (task.getResult() != null) {
                                for (DocumentSnapshot snapshot : task.getResult()) {
                                    ContinueWatchModel model = snapshot.toObject(ContinueWatchModel.class);
                                    // The document id is used as the anime id. The full path is
                                    // kept so deleteItem can address this exact document.
                                    model.setAnime_id(snapshot.getId());
                                    model.setDoc_ref(collectionRef + "/" + snapshot.getId());
                                    // date_updated is stored on the model as epoch seconds taken
                                    // from the Firestore Timestamp.
                                    model.setDate(snapshot.getTimestamp("date_updated").getSeconds());
                                    items.add(model);
                                }
                                progressBar.setVisibility(View.GONE);
                                loadMoreProgressBar.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.VISIBLE);
                                swipeRefreshLayout.setRefreshing(false);
                                adapter.notifyDataSetChanged();
                                // Decides from this page's size whether more pages exist and sets
                                // the cursor.
                                updateLastVisible(task);
                            }
                        } else {
                            // On failure the exception message is logged, and the error layout
                            // replaces the list.
                            if (task.getException() != null) {
                                StaticMethods.printError(task.getException().getMessage());
                            }
                            showMessage("حدث خطأ!",
                                    R.drawable.error_icon_outline);
                        }
                    }
                });
    }

    private void activateScrolling() {
        // On every scroll it checks whether the last item is on screen and, if so, fetches the
        // next 20 documents after lastVisible.
        RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
                int visibleItemCount = linearLayoutManager.getChildCount();
                int totalItemCount = linearLayoutManager.getItemCount();
                // Example: first visible position 12 plus 8 visible children equals a total of 20,
                // so the bottom is reached. isScrolling blocks repeat requests while one is in
                // flight.
                if (isScrolling && (firstVisibleItemPosition + visibleItemCount == totalItemCount)) {
                    if (!isLastItemReached) {
                        loadMoreProgressBar.setVisibility(View.VISIBLE);
                        isScrolling = false;
                        FirebaseFirestore.getInstance().collection(collectionRef).orderBy("date_updated", query)
                                .limit(20).startAfter(lastVisible).get()
                                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                    @Override
                                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                        if (task.isSuccessful()) {
                                            if (task.getResult() != null) {
                                                for (DocumentSnapshot snapshot : task.getResult()) {
                                                    ContinueWatchModel model = snapshot.toObject(ContinueWatchModel.class);
                                                    // Documents that fail to map to a model are skipped
                                                    // rather than added.
                                                    if (model != null) {
                                                        model.setAnime_id(snapshot.getId());
                                                        model.setDoc_ref(collectionRef + "/" + snapshot.getId());
                                                        model.setDate(snapshot.getTimestamp("date_updated").getSeconds());
                                                        items.add(model);
                                                    }
                                                }
                                            }
                                            loadMoreProgressBar.setVisibility(View.GONE);
                                            adapter.notifyDataSetChanged();
                                            // A short page marks the end. A full page moves the
                                            // cursor to its last document, index 19 for 20
                                            // results.
                                            if (task.getResult().size() < 20) {
                                                isLastItemReached = true;
                                            } else {
                                                if (task.getResult().getDocuments().size() > 0) {
                                                    lastVisible = task.getResult().getDocuments().get(task.getResult().size() - 1);
                                                }
                                            }
                                            isScrolling = true;
                                        } else {
                                            // On failure only the flags and spinner are reset, so
                                            // a later scroll retries from the same cursor.
                                            loadMoreProgressBar.setVisibility(View.GONE);
                                            isScrolling = true;
                                        }
                                    }
                                });
                    }
                }
            }
        };
        // Adds a new listener on each call. The only caller is updateLastVisible, after a full
        // first page.
        recyclerView.addOnScrollListener(onScrollListener);
    }


    private void updateLastVisible(@NonNull Task<QuerySnapshot> task) {
        // Fewer than 20 first-page documents means everything is loaded, so no scroll listener is
        // attached. Exactly 20 sets the cursor to document 19 and enables paging.
        if (task.getResult().size() < 20) {
            isLastItemReached = true;
        } else {
            try {
                lastVisible = task.getResult().getDocuments().get(task.getResult().size() - 1);
                activateScrolling();
            } catch (Exception e) {
                StaticMethods.printError(e.getMessage());
            }
        }
    }

    private void showMessage(String text, int image) {
        // Stops the pull-to-refresh spinner so it does not keep turning over the message.
        if (swipeRefreshLayout.isRefreshing()) swipeRefreshLayout.setRefreshing(false);
        // A null text or a zero image keeps whatever the error view showed before.
        if (text != null) {
            errorText.setText(text);
        }
        if (image != 0) {
            errorImage.setImageResource(image);
        }
        // The loading spinner is made INVISIBLE here, whereas loadList uses GONE for it.
        progressBar.setVisibility(View.INVISIBLE);
        errorLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);

    }


    /**
     * Resets the list and UI to a loading state, then fetches the first page. onCreate, swipe
     * refresh, the retry button and the sort toggle all use it.
     */
    public void reloadData() {
        items.clear();
        adapter.notifyDataSetChanged();
        recyclerView.setVisibility(View.GONE);
        // Null-checked before hiding, so a previously shown message is cleared before the new
        // load.
        if (errorLayout != null) {
            errorLayout.setVisibility(View.GONE);
        }
        progressBar.setVisibility(View.VISIBLE);
        loadMoreProgressBar.setVisibility(View.GONE);
        // Reset so paging can resume. lastVisible is left as is and replaced when a full first
        // page arrives.
        isLastItemReached = false;
        loadList();
    }

    private void deleteAllItems() {
        // Calls the callable function delete_continue_watching with the userId. On success it logs
        // the "message" entry of the returned map, and failures are only logged.
        FirebaseFunctions.getInstance()
                .getHttpsCallable("delete_continue_watching")
                .call(Collections.singletonMap("userId", userId))
                .addOnSuccessListener(result -> {
                    Map<String, Object> response = (Map<String, Object>) result.getData();
                    Log.d("FirebaseFunction", "Success: " + (String) response.get("message"));
                })
                .addOnFailureListener(e -> Log.e("FirebaseFunction", "Error calling function", e));

        // The empty state is shown right away, without waiting for the function's result.
        showMessage("لا يوجد بيانات!",
                R.drawable.error_icon_outline);
    }

    private void deleteItem(int position) {
        // The Firestore delete is started without waiting for it. The local item is removed at
        // once, so position must still be a valid index into items.
        FirebaseFirestore.getInstance()
                .document(items.get(position).getDoc_ref())
                .delete();
        items.remove(position);
        adapter.notifyItemRemoved(position);
        // Removing the last remaining item switches to the same empty-state message as an empty
        // first page.
        if (items.isEmpty()) {
            showMessage("لا يوجد بيانات!",
                    R.drawable.error_icon_outline);
        }
    }
}
