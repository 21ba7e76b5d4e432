/*
 * Shows the signed-in user's notifications from the Firestore collection users/{id}/notifications,
 * newest first, 20 at a time. loadNotifications fetches the first page. When the list is scrolled
 * near its end, the scroll listener fetches later pages, starting after lastVisible. After each
 * page arrives, the new documents are added to items, the last-page flag and cursor are updated,
 * and the new range is inserted into the adapter. If any loaded item has no user, the screen shows
 * an error instead and calls a Cloud Function that updates the user's notifications. Pull to
 * refresh and the error screen's retry button both call clearData, showLoading and
 * loadNotifications, in that order.
 */
package com.example.animewitcher.user.notifications;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.example.animewitcher.EndlessRecyclerViewScrollListener;
import com.example.animewitcher.R;
import com.example.animewitcher.activites.CommentsActivity;
import com.example.animewitcher.activites.user.UserProfileActivity;
import com.example.animewitcher.reviews.UserReviewsActivity;
import com.example.animewitcher.utils.SharedPrefHelper;
import com.example.animewitcher.utils.StaticMethods;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.functions.FirebaseFunctions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationsActivity extends AppCompatActivity {
    private RecyclerView recyclerView;
    private NotificationsAdapter adapter;
    private GridLayoutManager layoutManager;
    private EndlessRecyclerViewScrollListener scrollListener;
    /**
     * The last document of the most recent full page; it serves as the cursor for the next page's
     * startAfter.
     */
    private DocumentSnapshot lastVisible = null;
    private LinearLayout loadMoreLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Set once a page comes back with fewer than 20 documents; onLoadMore then stops querying
     * until clearData resets it.
     */
    private boolean isLastItemReached = false;
    private ProgressBar lottieAnimationView;
    private RelativeLayout errorLayout;
    private ImageView errorImage;
    private TextView errorText;
    private Button errorBtn;
    private List<NotificationModel> items = new ArrayList<>();
    /**
     * These two record where a page's new rows begin and how many there are, so showResults can
     * notify exactly that range.
     */
    private int firstItemToInsertPosition = 0;
    private int newItemsCount = 0;
    private String collectionRef;
    private String userId;

    private void addObjectToItems(DocumentSnapshot object) {

        NotificationModel objectModel = object.toObject(NotificationModel.class);
        if (objectModel != null) {
            // Stores the full document path so later updates and deletes can address this
            // notification directly.
            objectModel.setDocRef(collectionRef + "/" +object.getId());
            items.add(objectModel);
        }
    }


    private void clearData() {
        // The adapter is notified only when there was something to remove. The pagination fields
        // are reset in every case, so the next load starts from the first page.
        if (items.size() > 0) {
            items.clear();
            adapter.notifyDataSetChanged();
        }

        lastVisible = null;
        isLastItemReached = false;
        firstItemToInsertPosition = 0;
        newItemsCount = 0;
    }

    private void clearNotifCounter() {
        // Sets the user's unseen-notification counter to zero. The write is sent without waiting
        // for its result, and this runs on every successful page load.
        FirebaseFirestore.getInstance().document("users/" + userId).
                update("statistics.not_seen_notif", 0);
    }

    private void errorInLoading(String reason) {
        errorLayout.setVisibility(View.VISIBLE);
        errorImage.setImageResource(R.drawable.cancle_icon);
        errorText.setText(reason);
        recyclerView.setVisibility(View.INVISIBLE);
        lottieAnimationView.setVisibility(View.GONE);
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Both queries sort by date descending with a page size of 20. With justGetLastVisible true,
     * the query resumes after lastVisible, so it relies on a cursor saved by updateLastVisible
     * from an earlier full page.
     */
    private Query getQuery(boolean justGetLastVisible) {
        Query query;
        if (justGetLastVisible) {
            query = FirebaseFirestore.getInstance().collection(collectionRef)
                    .orderBy("date", Query.Direction.DESCENDING)
                    .limit(20)
                    .startAfter(lastVisible);

        } else {
            query = FirebaseFirestore.getInstance().collection(collectionRef)
                    .orderBy("date", Query.Direction.DESCENDING)
                    .limit(20);
        }
        return query;
    }

    private void initErrorLayout() {
        errorLayout = findViewById(R.id.loading_error_layout);
        errorImage = findViewById(R.id.loading_error_image);
        errorText = findViewById(R.id.loading_error_message);
        errorBtn = findViewById(R.id.loading_error_btn);
        errorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry clears the old items and cursor first, so the reloaded first page is not
                // appended to stale rows.
                clearData();
                showLoading();
                loadNotifications();
            }
        });
    }

    private void initToolbar() {
        MaterialToolbar materialToolbar = findViewById(R.id.material_toolbar);
        materialToolbar.setTitle("الاشعارات");
        materialToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // RESULT_OK is returned to the calling activity whether the screen is closed from
                // the toolbar or with back.
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    private void loadNotifications() {
        Query firstNotifications = getQuery(false);
        firstNotifications.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if (task.isSuccessful()) {

                    // An empty first page shows the "no notifications" state. The recycler is not
                    // made visible and the counter is not cleared.
                    if (task.getResult().size() == 0) {
                        noResult();
                    } else {
                        // The start position is taken before the documents are added. For example,
                        // with 0 items and 20 results, the rows 0 to 19 are inserted.
                        updateNewItemsCount(task.getResult().size(), items.size());
                        if (task.getResult() != null && task.getResult().size() > 0) {
                            for (DocumentSnapshot object : task.getResult()) {
                                addObjectToItems(object);
                            }
                            updateLastVisible(task);
                            // All items are checked, not only the new page. The first one without
                            // a user triggers the update function and returns before showResults,
                            // so the added rows are never inserted into the adapter until a retry
                            // reloads them.
                            for (NotificationModel model : items) {
                                if (model.getUser() == null) {
                                    errorInLoading("جاري تحديث الاشعارات الخاصة بك , برجاء الانتظار بضع ثواني ثم اضغط اعادة المحاولة");
                                    updateAllUserNotifications();
                                    return;
                                }
                            }
                            showResults();
                        }

                    }
                } else {
                    Toast.makeText(NotificationsActivity.this, "ddddd", Toast.LENGTH_SHORT).show();
                    if (task.getException() != null) {
                        StaticMethods.printError(task.getException().getMessage());
                    }
                    errorInLoading("حدث خطأ, برجاء اعادة المحاولة");
                }
            }
        });
    }

    /**
     * Unlike errorInLoading, this does not stop the swipe-refresh spinner.
     */
    private void noResult() {
        errorImage.setImageResource(R.drawable.error_icon);
        errorText.setText("لا يوجد اشعارات");
        errorLayout.setVisibility(View.VISIBLE);
        lottieAnimationView.setVisibility(View.GONE);
    }

    /**
     * The Firestore write is not awaited; the local model and the row are updated right away, so
     * the UI shows the item as clicked even if the write fails.
     */
    private void setNotifClicked(int position) {
        FirebaseFirestore.getInstance().document(items.get(position).getDocRef()).
                update("clicked", true);
        items.get(position).setClicked(true);
        adapter.notifyItemChanged(position);
    }

    private void showLoading() {
        lottieAnimationView.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
    }

    private void showResults() {
        // Inserts only the range recorded by updateNewItemsCount. For example, with 20 existing
        // items and a second page of 20, rows 20 to 39 are inserted.
        adapter.notifyItemRangeInserted(firstItemToInsertPosition, newItemsCount);
        lottieAnimationView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        loadMoreLayout.setVisibility(View.GONE);
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
        clearNotifCounter();
    }

    private void updateAllUserNotifications() {
        // Skipped when no user id is stored. The callable gets the notifications collection path
        // and push=true, and its result is not awaited; the user is asked to retry once it has
        // run.
        if (userId != null) {
            FirebaseFunctions mFunctions = FirebaseFunctions.getInstance();
            Map<String, Object> data = new HashMap<>();
            data.put("colRef", "users/" + userId + "/notifications");
            data.put("push", true);
            mFunctions.getHttpsCallable("update_all_user_notifications").call(data);
        }
    }

    private void updateLastVisible(Task<QuerySnapshot> task) {
        if (task.getResult() != null) {
            // A short page means no more data, so the cursor is left as it was. For example, 7
            // results set isLastItemReached, while 20 results save document 19 as lastVisible.
            if (task.getResult().size() < 20) {
                isLastItemReached = true;
            } else
                lastVisible = task.getResult().getDocuments().get(task.getResult().size() - 1);
        }
    }

    private void updateNewItemsCount(int count, int startLength) {
        newItemsCount = count;
        firstItemToInsertPosition = startLength;
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed so the caller receives it when the activity
        // finishes.
        setResult(RESULT_OK);
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        initToolbar();
        lottieAnimationView = findViewById(R.id.lottie_animation_view);
        recyclerView = findViewById(R.id.recycler_view);
        layoutManager = new GridLayoutManager(this, 1);
        loadMoreLayout = findViewById(R.id.progress_bar_layout);
        recyclerView.setLayoutManager(layoutManager);
        // A one-column grid, so the notifications appear as a single vertical list.
        recyclerView.setHasFixedSize(true);
        adapter = new NotificationsAdapter(this, items);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        recyclerView.setAdapter(adapter);
        userId = SharedPrefHelper.getStringData(this, SharedPrefHelper.user_doc_id);
        // The collection path comes from the user document id saved in shared preferences;
        // getQuery, addObjectToItems and clearNotifCounter all depend on it.
        collectionRef = "users/" + userId + "/notifications";
        initErrorLayout();

        adapter.setOnItemClickListener(new NotificationsAdapter.onItemClickListener() {
            @Override
            public void onDeleteClicked(int position) {
                // The remote delete is not awaited; the row is removed locally at once, and the
                // later positions shift down by one.
                FirebaseFirestore.getInstance().document(items.get(position).getDocRef()).delete();
                items.remove(position);
                adapter.notifyItemRemoved(position);
            }

            @Override
            public void onDoneWatchingClicked(int position) {
                setNotifClicked(position);

            }

            @Override
            public void onItemClick(int postion) {
                // A review reference takes precedence over a comment reference. If the item has
                // neither, the tap does nothing, and the item is not marked as clicked.
                if (items.get(postion).getReview_doc_ref() != null) {
                    setNotifClicked(postion);
                    Intent intent = new Intent(NotificationsActivity.this, UserReviewsActivity.class);
                    intent.putExtra("reviewDocRef", items.get(postion).getReview_doc_ref());
                    startActivity(intent);
                } else if (items.get(postion).getComment_doc_ref() != null) {
                    setNotifClicked(postion);
                    Intent intent = new Intent(NotificationsActivity.this, CommentsActivity.class);
                    intent.putExtra("commentDocRef", items.get(postion).getComment_doc_ref());
                    startActivity(intent);
                }
            }

            @Override
            public void onUserImageClicked(int position) {
                setNotifClicked(position);
                Intent intent = new Intent(NotificationsActivity.this, UserProfileActivity.class);
                intent.putExtra("view_type", "visitor");
                intent.putExtra("user_id", items.get(position).getUser_id());
                startActivity(intent);
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                clearData();
                showLoading();
                loadNotifications();
            }
        });

        scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, int firstVisibleItem, RecyclerView view) {
                // Each page fetch shows the load-more bar; showResults hides it, but only on a
                // successful page where every item has a user.
                if (!isLastItemReached) {
                    loadMoreLayout.setVisibility(View.VISIBLE);
                    Query query = getQuery(true);
                    query.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            if (task.isSuccessful()) {
                                // This uses the same position bookkeeping as the first page: the
                                // start is the current item count, and the count is the size of
                                // the page.
                                updateNewItemsCount(task.getResult().size(), items.size());
                                if (task.getResult() != null) {
                                    for (DocumentSnapshot object : task.getResult()) {
                                        addObjectToItems(object);
                                    }
                                    updateLastVisible(task);
                                    for (NotificationModel model : items) {
                                        if (model.getUser() == null) {
                                            errorInLoading("جاري تحديث الاشعارات الخاصة بك , برجاء الانتظار بضع ثواني ثم اضغط اعادة المحاولة");
                                            updateAllUserNotifications();
                                            return;
                                        }
                                    }
                                    showResults();
                                }
                            } else {
                                if (task.getException() != null) {
                                    StaticMethods.printError(task.getException().getMessage());
                                }
                            }
                        }
                    });
                }
            }
        };
        recyclerView.addOnScrollListener(scrollListener);
        // The initial load goes through the same clear, loading and fetch steps as refresh and
        // retry.
        clearData();
        showLoading();
        loadNotifications();
    }
}
