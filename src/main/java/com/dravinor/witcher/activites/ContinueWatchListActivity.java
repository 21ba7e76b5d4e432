/*
 * Shows the user's continue-watching entries from a Firestore subcollection in a paged
 * RecyclerView, ordered by date_updated. reloadData clears the list and loadList fetches the first
 * 10 documents. When a page comes back full, updateLastVisible stores its last snapshot and
 * activateScrolling attaches a listener that fetches the next 10 after it once the bottom row is
 * visible. The items list is shared by the adapter, the click handlers and both fetch paths, so
 * adapter positions index into it directly. Taps open the servers screen and long presses open the
 * details screen. Delete actions remove one document or call a cloud function for all of them, and
 * showMessage swaps the list for the error layout.
 */
package com.dravinor.witcher.activites;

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

import com.dravinor.witcher.R;
import com.dravinor.witcher.adapters.ContinueWatchAdapter;
import com.dravinor.witcher.models.ContinueWatchModel;
import com.dravinor.witcher.utils.FireStoreHelper;
import com.dravinor.witcher.utils.SharedPrefHelper;
import com.dravinor.witcher.utils.StaticMethods;
import com.dravinor.witcher.utils.WitcherDialog;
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

public class ContinueWatchListActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    /**
     * Backing list owned by the activity and handed to the adapter by reference; each mutation
     * here is followed by a notify call so the adapter's view matches it.
     */
    private final List<ContinueWatchModel> items = new ArrayList<>();
    private ContinueWatchAdapter adapter;
    private ProgressBar progressBar;
    private ProgressBar loadMoreProgressBar;
    private RelativeLayout errorLayout;
    private ImageView errorImage;
    private Button errorBtn;
    private TextView errorText;
    private SwipeRefreshLayout swipeRefreshLayout;
    private String collectionRef;
    private MaterialToolbar toolbar;

    /**
     * Guards against overlapping page fetches: cleared when a next-page request starts and set
     * again when it completes, on success or failure.
     */
    private boolean isScrolling = true;
    /**
     * Pagination cursor: the last document of the most recent full page, passed to startAfter.
     */
    private DocumentSnapshot lastVisible;
    /**
     * Set once a page returns fewer than 10 documents; reloadData resets it so a fresh load can
     * page again.
     */
    private boolean isLastItemReached;
    /**
     * Shared with the scroll listener, which reads visible positions and item counts from it to
     * detect the bottom of the list.
     */
    private LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
    private String userId;
    /**
     * Sort direction for date_updated, flipped by the list menu action; both queries read it so
     * later pages keep the first page's order.
     */
    private Query.Direction query = Query.Direction.DESCENDING;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_continue_watch_list);

        recyclerView = findViewById(R.id.recycler_view);
        progressBar = findViewById(R.id.progress_bar);
        loadMoreProgressBar = findViewById(R.id.load_more_progressBar);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        errorLayout = findViewById(R.id.loading_error_layout);
        errorImage = findViewById(R.id.loading_error_image);
        errorText = findViewById(R.id.loading_error_message);
        errorBtn = findViewById(R.id.loading_error_btn);

        errorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadData();
            }
        });

        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);
        adapter = new ContinueWatchAdapter(this, items, 1);
        recyclerView.setAdapter(adapter);
        userId = SharedPrefHelper.getUserId(ContinueWatchListActivity.this);
        // Path of the user's subcollection, e.g. a user id of abc gives
        // users/abc/continue_watching; it is also the prefix of every item's doc_ref.
        collectionRef = "users/" + userId + "/continue_watching";

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadData();
            }
        });


        initToolbar();

        // Positions come from the adapter and index straight into items, so they hold only while
        // items matches what the adapter last rendered.
        adapter.setOnItemClickListener(new ContinueWatchAdapter.onItemClickListener() {
            @Override
            public void onItemClick(int position) {

                Intent i = new Intent(ContinueWatchListActivity.this, ServersActivity.class);
                i.putExtra("anime_id", items.get(position).getAnime_id());
                i.putExtra("anime_name", items.get(position).getAnime_name());
                i.putExtra("episode_id", items.get(position).getEpisode_id());
                i.putExtra("episode_name", items.get(position).getEpisode_name());
                i.putExtra("anime_type", items.get(position).getAnime_type());
                // The poster extra is added only when present, so the receiving screen finds it
                // absent rather than null.
                if (items.get(position).getPoster() != null)
                    i.putExtra("poster", items.get(position).getPoster());
                i.putExtra("bunny_server", "");
                startActivity(i);
            }

            @Override
            public void onLongItemClickListener(int position) {
                Intent intent = new Intent(ContinueWatchListActivity.this, AnimeDetailsActivity.class);
                // Builds the anime document reference from anime_id, which the loaders set to the
                // continue-watching document id.
                intent.putExtra("doc_ref", FireStoreHelper.createAnimeDocRef(items.get(position).getAnime_id()));
                intent.putExtra("name", items.get(position).getAnime_name());
                startActivity(intent);
            }

            @Override
            public void onDeleteItemClickListener(int position) {
                WitcherDialog witcherDialog = new WitcherDialog();
                witcherDialog.openConfirmDialog(ContinueWatchListActivity.this, "حذف؟",
                        "هل انت متأكد من الحذف؟",
                        "نعم", true,true,true)
                        .show();
                // deleteItem runs only from the confirm callback; cancelling leaves the entry
                // untouched.
                witcherDialog.setOnClickListener(new WitcherDialog.onClickListener() {
                    @Override
                    public void onConfirmClicked() {
                            deleteItem(position);
                    }

                    @Override
                    public void onCancelClicked() {

                    }
                });
            }
        });
        // Initial load, run after the adapter, listeners and toolbar are in place.
        reloadData();
    }

    /**
     * Starts the Firestore delete without waiting for its result and drops the row from items and
     * the adapter at once. When the last row goes, the no-data message replaces the list.
     */
    private void deleteItem(int position) {
        FirebaseFirestore.getInstance().document(items.get(position).getDoc_ref()).delete();
        items.remove(position);
        adapter.notifyItemRemoved(position);
        if (items.isEmpty())
            showMessage("لا يوجد بيانات!",R.drawable.error_icon_outline);
    }


    /**
     * Resets to the first page: empties the list, hides the list and error layout, shows the main
     * spinner and clears the end flag before loadList fetches again. Called from onCreate, the
     * retry button, pull-to-refresh and the sort toggle.
     */
    public void reloadData() {
        items.clear();
        adapter.notifyDataSetChanged();

        recyclerView.setVisibility(View.GONE);

        if (errorLayout != null)
            errorLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        loadMoreProgressBar.setVisibility(View.GONE);
        isLastItemReached = false;
        loadList();
    }

    /**
     * Fetches the first page of at most 10 documents ordered by date_updated in the current
     * direction.
     */
    private void loadList() {
        FirebaseFirestore.getInstance().collection(collectionRef)
                .orderBy("date_updated", query)
                .limit(10)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {

                            // An empty result shows the no-data message and returns before the
                            // list is made visible, so the error layout replaces the spinner.
                            if (task.getResult().size() == 0) {
                                showMessage("لا يوجد بيانات!",R.drawable.error_icon_outline)
                                ;
                                return;
                            }

                            if (task.getResult() != null) {
                                for (DocumentSnapshot documentSnapshot : task.getResult()) {
                                    ContinueWatchModel continueWatchModel = documentSnapshot.toObject(ContinueWatchModel.class);
                                    // anime_id is set to the document id and doc_ref to the full
                                    // document path that deleteItem later deletes; date holds
                                    // epoch seconds from the date_updated timestamp.
                                    continueWatchModel.setAnime_id(documentSnapshot.getId());
                                    continueWatchModel.setDoc_ref(collectionRef+"/"+documentSnapshot.getId());
                                    continueWatchModel.setDate(documentSnapshot.getTimestamp("date_updated").getSeconds());
                                    items.add(continueWatchModel);
                                }
                                progressBar.setVisibility(View.GONE);
                                loadMoreProgressBar.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.VISIBLE);
                                // Stops the pull-to-refresh indicator when this load came from a
                                // swipe.
                                swipeRefreshLayout.setRefreshing(false);
                                adapter.notifyDataSetChanged();

                                // Uses this page's size to decide whether more pages may exist
                                // and, if so, enables scroll-driven loading.
                                updateLastVisible(task);

                            }
                        } else {
                            if (task.getException() != null)
                                StaticMethods.printError(task.getException().getMessage());
                            // On failure the list stays hidden and the error layout shows, whose
                            // button calls reloadData.
                            showMessage("حدث خطأ!", R.drawable.error_icon_outline);
                        }

                    }
                });
    }


    private void initToolbar() {
        toolbar = findViewById(R.id.material_toolbar);
        toolbar.setTitle("اكمل المشاهدة");
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.list_action) {
                    // Flipping the direction and reloading restarts paging from the first page,
                    // since the stored cursor belongs to the old order.
                    query = query == Query.Direction.DESCENDING ? Query.Direction.ASCENDING : Query.Direction.DESCENDING;
                    reloadData();
                }if (item.getItemId() == R.id.delete_all_action) {
                    // Delete-all goes through the same confirm dialog as single deletes and acts
                    // only on confirm.
                    WitcherDialog witcherDialog = new WitcherDialog();
                    witcherDialog.openConfirmDialog(ContinueWatchListActivity.this, "حذف الكل",
                            "هل انت متأكد من حذف الكل؟",
                            "نعم", true,true,true)
                            .show();
                    witcherDialog.setOnClickListener(new WitcherDialog.onClickListener() {
                        @Override
                        public void onConfirmClicked() {
                            deleteAllItems();
                        }

                        @Override
                        public void onCancelClicked() {

                        }
                    });
                }
                return false;
            }
        });

    }

    /**
     * Asks the delete_continue_watching callable function, with the user id as its only argument,
     * to remove every entry; the result is only logged.
     */
    private void deleteAllItems() {
        FirebaseFunctions.getInstance().getHttpsCallable("delete_continue_watching")
                .call(Collections.singletonMap("userId", userId)).addOnSuccessListener(taskSnapshot -> {
            // The callable's returned data is read as a map and its message field cast to String
            // for logging.
            String result = (String) ((java.util.Map<String, Object>) taskSnapshot.getData()).get("message");
            Log.d("FirebaseFunction", "Success: " + result);
        })
        .addOnFailureListener(e -> {
            Log.e("FirebaseFunction", "Error calling function", e);
        });
        // The no-data message is shown right away, without waiting for the function call, and
        // items is not cleared here.
        showMessage("لا يوجد بيانات!",R.drawable.error_icon_outline);

    }


    // to check if this reached the end or not

    private void updateLastVisible(Task<QuerySnapshot> task) {


        // A page shorter than the limit of 10 marks the end: for example 7 documents sets
        // isLastItemReached and stores no cursor. A full page of 10 keeps its 10th snapshot as
        // lastVisible.
        if (task.getResult().size() < 10) {
            isLastItemReached = true;
        } else {
            try {
                lastVisible = task.getResult().getDocuments().get(task.getResult().size() - 1);
                // Scroll-driven pagination is attached only after a full first page.
                activateScrolling();
            }catch (Exception e){
                StaticMethods.printError(e.getMessage());
            }
        }
    }

    /**
     * Adds a scroll listener that requests the next page once the last row is on screen, using
     * lastVisible as the cursor.
     */
    private void activateScrolling() {
        RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();
                int visibleItemCount = linearLayoutManager.getChildCount();
                int totalItemCount = linearLayoutManager.getItemCount();

                // Bottom check: with first visible position 5, 5 visible children and 10 items, 5
                // + 5 == 10 triggers a load; isScrolling blocks a second request while one is in
                // flight.
                if (isScrolling && firstVisibleItem + visibleItemCount == totalItemCount) {
                    if (!isLastItemReached) {
                        loadMoreProgressBar.setVisibility(View.VISIBLE);
                        isScrolling = false;

                        // Same collection, ordering and page size as loadList, continued with
                        // startAfter just past the previous page's last document.
                        FirebaseFirestore.getInstance().collection(collectionRef)
                                .orderBy("date_updated", query)
                                .limit(10)
                                .startAfter(lastVisible)
                                .get()
                                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                    @Override
                                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                        if (task.isSuccessful()) {

                                            if (task.getResult() != null) {
                                                for (DocumentSnapshot documentSnapshot : task.getResult()) {
                                                    ContinueWatchModel continueWatchModel = documentSnapshot.toObject(ContinueWatchModel.class);
                                                    // Documents that map to a null model are skipped
                                                    // here.
                                                    if (continueWatchModel != null) {
                                                        continueWatchModel.setAnime_id(documentSnapshot.getId());
                                                        continueWatchModel.setDoc_ref(collectionRef+"/"+documentSnapshot.getId());
                                                        continueWatchModel.setDate(documentSnapshot.getTimestamp("date_updated").getSeconds());
                                                        items.add(continueWatchModel);
                                                    }
                                                }
                                            }
                                            loadMoreProgressBar.setVisibility(View.GONE);
                                            adapter.notifyDataSetChanged();


                                            // if this is the last item
                                            if (task.getResult().size() < 10) {
                                                isLastItemReached = true;
                                            } else {
                                                if (task.getResult().getDocuments().size() > 0)
                                                    lastVisible = task.getResult().getDocuments().get(task.getResult().size() - 1);
                                            }
                                            isScrolling = true;

                                        } else {
                                            if (task.getException() != null)
                                                StaticMethods.printError(task.getException().getMessage());
                                            loadMoreProgressBar.setVisibility(View.GONE);
                                            // On failure the cursor and end flag stay as they
                                            // were, so the next scroll to the bottom retries the
                                            // same page.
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


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.continue_watch_list_menu, menu);
        return true;
    }


    /**
     * Replaces the list with the error layout, stopping the swipe indicator and hiding the main
     * spinner. A null text or a res of 0 keeps whatever text or image the layout already shows.
     */
    private void showMessage(String message_text, int res) {
        if (swipeRefreshLayout.isRefreshing())
            swipeRefreshLayout.setRefreshing(false);

        if (message_text != null)
            errorText.setText(message_text);

        if (res != 0)
            errorImage.setImageResource(res);

        progressBar.setVisibility(View.INVISIBLE);
        errorLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }
}
