/*
 * Shows the published reviews of one anime, read from Firestore under anime_list/<id>/reviews, in
 * a paged list, and lets the signed-in user like, report, edit, delete or close replies on them.
 * The first page comes from loadReviews and later pages from loadMoreReviews when the list is
 * scrolled to the bottom. Both build their query through getQuery, append models to the shared
 * items list, move the paging cursor, then either fetch the user's likes for the new rows or go
 * straight to showResults. Every path that starts a fresh first load calls clearData first, so the
 * cursor, counters and list begin empty. Like, delete and close-replies actions change items
 * locally and tell the adapter which rows changed.
 */
package com.dravinor.witcher.activites.social.reviews;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dravinor.witcher.R;
import com.dravinor.witcher.activites.AnimeDetailsActivity;
import com.dravinor.witcher.activites.social.RepliesActivity;
import com.dravinor.witcher.activites.social.reviews.models.LikeModel;
import com.dravinor.witcher.activites.social.reviews.models.ReviewModel;
import com.dravinor.witcher.activites.user.UserProfileActivity;
import com.dravinor.witcher.utils.SharedPrefHelper;
import com.dravinor.witcher.utils.StaticMethods;
import com.dravinor.witcher.utils.WitcherDialog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldPath;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.functions.FirebaseFunctions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The sort choice is read from shared preferences at start and written back whenever the filter
 * sheet changes it, so the next launch reuses it.
 */
public class ReviewsActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private ReviewsAdapter adapter;
    /**
     * Full-screen progress indicator. showLoading shows it, and showResults, noResult,
     * errorInLoading and noConnection each hide it.
     */
    private ProgressBar lottieAnimationView;
    /**
     * Footer indicator. The scroll listener makes it visible while another page loads;
     * showResults, a failed page query and a failed likes lookup hide it.
     */
    private LinearLayout loadMoreLayout;
    /**
     * Stops a second page request from starting while one is pending. The scroll listener sets it,
     * and it is cleared as soon as the page query completes and also by clearData.
     */
    private boolean isLoadingMore = false;
    // for load more
    private boolean isLastItemReached;
    /**
     * Last document of the most recent full page, which getQuery passes to startAfter so the next
     * page continues after it. It is null after clearData, so a first load starts at the top.
     */
    private DocumentSnapshot lastVisible;
    /**
     * Backing list given to the adapter. Methods here change it and then notify the adapter of the
     * affected positions.
     */
    private List<ReviewModel> items = new ArrayList<>();
    /**
     * Index of the first row whose like state still has to be fetched. It is 0 after clearData, so
     * a first load checks every row; loadMoreReviews sets it to the old list size before appending
     * a page.
     */
    private int reviewsDataCounter = 0;
    /**
     * Page size for every query. A page that returns fewer documents than this marks the end of
     * the list; for example, 7 documents back means no further page is requested.
     */
    private static final int REVIEWS_PAGE_SIZE = 10;
    /**
     * Comes from the intent extra anime_id. It builds reviewsColRef and is passed to
     * AddReviewActivity when a new review is written.
     */
    private String animeId;
    // error layout
    private RelativeLayout errorLayout;
    private ImageView errorImage;
    private TextView errorText;
    private Button errorBtn;
    private SwipeRefreshLayout swipeRefreshLayout;
    private boolean replies_closed;
    // for filter
    private String currentFilter;
    /**
     * Null when no user is signed in. Liking and reporting then only show a toast, and the
     * own-review checks never match.
     */
    private String userId;
    /**
     * Firestore path of this anime's reviews collection. It is also sent to the
     * update_all_comments callable.
     */
    private String reviewsColRef;
    // for smooth load
    private WrapContentLinearLayoutManager layoutManager;
    /**
     * Range that showResults reports to the adapter as inserted: the start index and the number of
     * rows appended by the last load. updateNewItemsCount sets both, and clearData zeroes them.
     */
    private int firstItemToInsertPosition, newItemsCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anime_reviews);
        // get user id
        if (SharedPrefHelper.getUserId(this) != null) {
            this.userId = SharedPrefHelper.getUserId(this);
        }
        // get anime id
        this.animeId = getIntent().getStringExtra("anime_id");
        // get reviews collection reference
        this.reviewsColRef = "anime_list/" + animeId + "/reviews";
        // init toolbar
        initToolbar();
        // hook components
        this.lottieAnimationView = findViewById(R.id.lottie_animation_view);
        this.loadMoreLayout = findViewById(R.id.progress_bar_layout);
        this.recyclerView = findViewById(R.id.reviews_recycler);
        this.swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        // init adapter
        initRecyclerView();
        // init error layout
        initErrorLayout();
        // get current filter
        currentFilter = SharedPrefHelper.getPostsListingChoice(this, SharedPrefHelper.POSTS_LISTING_KEY);
        // adapter listener
        adapter.setOnItemClickListener(new ReviewsAdapter.onItemClickListener() {
            @Override
            public void onLikeClicked(int position) {
                // A signed-out user gets a toast and nothing is written. A null like model means
                // this user has not liked the row, so the tap adds a like; otherwise it removes
                // it.
                if (userId == null) {
                    Toast.makeText(ReviewsActivity.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (items.get(position).getLikeModel() == null) {
                    addLikeToReview(position);
                } else {
                    removeLikeFromReview(position);
                }
            }
            @Override
            public void onRepliesClicked(int position) {
                Intent i = new Intent(ReviewsActivity.this, RepliesActivity.class);
                // Replies live in a replies subcollection of the review document, and the review's
                // closed flag is passed along with that path.
                i.putExtra("colRef", items.get(position).getDocRef() + "/replies");
                i.putExtra("replies_closed", items.get(position).isReplies_closed());
                startActivity(i);
            }

            @Override
            public void onListMenuClicked(int position) {
                // if same user
                if (items.get(position).getUser_id().equals(userId)) {
                    openBottomSheet(position);
                } else {
                    openReportBottomSheet(position);
                }
            }
            @Override
            public void onLongListMenuClicked(int position) {

            }

            @Override
            public void onFilterClicked() {
            }

            @Override
            public void onProfileClicked(int position) {
                Intent i = new Intent(ReviewsActivity.this, UserProfileActivity.class);
                // The user's own profile opens with view_type same_user and no user_id extra;
                // anyone else's opens with visitor plus that author's id.
                if (userId != null && userId.equals(items.get(position).getUser_id())) {
                    i.putExtra("view_type", "same_user");
                } else {
                    i.putExtra("view_type", "visitor");
                    i.putExtra("user_id", items.get(position).getUser_id());
                }
                startActivity(i);
            }

            @Override
            public void onAnimeTagClicked(int position) {
                Intent i = new Intent(ReviewsActivity.this,AnimeDetailsActivity.class);
                // The anime id is sent both as the tail of the document path and as the name
                // extra.
                i.putExtra("doc_ref", "anime_list/" + items.get(position).getAnime_id());
                i.putExtra("name", items.get(position).getAnime_id());
                startActivity(i);
            }
        });

        // swipe refresh listener
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh rebuilds the list from the first page using the current filter.
                clearData();
                showLoading();
                loadReviews();
            }
        });

        // load more listener
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Upward scrolls and zero-distance callbacks (dy <= 0) never trigger paging.
                if (dy <= 0)
                    return;

                // canScrollVertically(1) is false when no content lies below. The two flags stop a
                // request past the final page or while another is still running.
                boolean reachedBottom = !recyclerView.canScrollVertically(1);
                if (reachedBottom && !isLastItemReached && !isLoadingMore) {
                    isLoadingMore = true;
                    loadMoreLayout.setVisibility(View.VISIBLE);
                    loadMoreReviews();
                }
            }
        });
        // check connection
        if (!StaticMethods.checkConnection(this)) {
            // no connection
            noConnection();
            // Without a connection the error layout is shown and no query runs. The retry button
            // or a swipe refresh can start loading later.
            return;
        }
        // clear last data
        clearData();
        showLoading();
        // Load the data using the query
        loadReviews();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is used both for adding and for editing a review. On an OK result the
        // list is reloaded from scratch so the change appears.
        if (resultCode == RESULT_OK && requestCode == 1) {
            clearData();
            showLoading();
            // Load the data using the query
            loadReviews();
        }
    }


    private void initRecyclerView() {
        layoutManager = new WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        adapter = new ReviewsAdapter(this, items);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Report sheet for reviews by other users. Each option needs a signed-in user, closes the
     * sheet, shows a confirmation toast without waiting for the write, then stores the report
     * kind.
     */
    private void openReportBottomSheet(int position) {
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.setContentView(R.layout.review_report_bottom_sheet);
        bottomSheetDialog.setCancelable(true);
        bottomSheetDialog.setCanceledOnTouchOutside(true);
        bottomSheetDialog.setDismissWithAnimation(false);
        RelativeLayout spoiler_report = bottomSheetDialog.findViewById(R.id.spoiler_report);
        RelativeLayout offense_report = bottomSheetDialog.findViewById(R.id.offense_report);
        RelativeLayout spam_report = bottomSheetDialog.findViewById(R.id.spam_report);

        Objects.requireNonNull(spoiler_report).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (userId == null) {
                    Toast.makeText(ReviewsActivity.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                    return;
                }
                bottomSheetDialog.dismiss();
                Toast.makeText(ReviewsActivity.this,"تم الابلاغ",Toast.LENGTH_SHORT).show();
                addReportToReview("spoiler",position);
            }
        });

        Objects.requireNonNull(offense_report).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (userId == null) {
                    Toast.makeText(ReviewsActivity.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                    return;
                }
                bottomSheetDialog.dismiss();
                Toast.makeText(ReviewsActivity.this,"تم الابلاغ",Toast.LENGTH_SHORT).show();
                addReportToReview("offense",position);
            }
        });

        Objects.requireNonNull(spam_report).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (userId == null) {
                    Toast.makeText(ReviewsActivity.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                    return;
                }
                bottomSheetDialog.dismiss();
                Toast.makeText(ReviewsActivity.this,"تم الابلاغ",Toast.LENGTH_SHORT).show();
                addReportToReview("spam",position);
            }
        });
        bottomSheetDialog.show();
    }

    /**
     * Keeps one report document per reporting user, keyed by userId under the review's reports
     * subcollection. Because set replaces it, a later report from the same user overwrites the
     * kind: reporting spam after spoiler leaves only spam. Callers check that userId is non-null.
     */
    private void addReportToReview(String report ,int position) {
        Map<String, Object> data = new HashMap<>();
        data.put("report", report);
        FirebaseFirestore.getInstance().document(items.get(position).getDocRef())
                .collection("reports")
                .document(userId)
                .set(data);
    }

    /**
     * Owner menu for the user's own review, with edit, delete and stop-replies actions.
     */
    private void openBottomSheet(int position) {
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.setContentView(R.layout.review_menu_list_bottom_sheet);
        bottomSheetDialog.setCancelable(true);
        bottomSheetDialog.setCanceledOnTouchOutside(true);
        bottomSheetDialog.setDismissWithAnimation(false);
        RelativeLayout edBtn =
                bottomSheetDialog.findViewById(R.id.bottom_sheet_edit);
        RelativeLayout deleteBtn =
                bottomSheetDialog.findViewById(R.id.bottom_sheet_delete);
        RelativeLayout stopRepliesBtn =
                bottomSheetDialog.findViewById(R.id.bottom_sheet_stop_replies);
        // edit listener
        edBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Edit reuses AddReviewActivity with the existing text and document path. Request
                // code 1 makes onActivityResult reload the list on success.
                Intent i = new Intent(ReviewsActivity.this,AddReviewActivity.class);
                i.putExtra("review_text", items.get(position).getReview_text());
                i.putExtra("review_doc_ref", items.get(position).getDocRef());
                i.putExtra("anime_id", items.get(position).getAnime_id());
                startActivityForResult(i,1);
                bottomSheetDialog.dismiss();
            }
        });
        // delete listener
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetDialog.dismiss();
                openDeleteDialog(position);
            }
        });
        // stop replies
        stopRepliesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetDialog.dismiss();
                // stopReplies runs only if the confirm button of this dialog is pressed; cancel
                // does nothing.
                WitcherDialog witcherDialog = new WitcherDialog();
                witcherDialog.openConfirmDialog(ReviewsActivity.this,"ايقاف",
                        "هل انت متأكد من ايقاف الردود؟", "ايقاف").show();
                witcherDialog.setOnClickListener(new WitcherDialog.onClickListener() {
                    @Override
                    public void onConfirmClicked() {
                        stopReplies(position);
                    }

                    @Override
                    public void onCancelClicked() {
                    }
                });
            }
        });
        bottomSheetDialog.show();
    }

    /**
     * Sets replies_closed to true on the review document. The local model changes only once the
     * update succeeds, so a failed write leaves the row as it was and shows no toast.
     */
    private void stopReplies(int position) {
        Map<String, Object> newMap = new HashMap<>();
        newMap.put("replies_closed", true);
        FirebaseFirestore.getInstance().document(items.get(position).getDocRef())
                .update(newMap)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            Toast.makeText(ReviewsActivity.this, "تم الايقاف", Toast.LENGTH_SHORT).show();
                            items.get(position).setReplies_closed(true);
                        }
                    }
                });
    }

    /**
     * Filter sheet that marks the active choice: the first mark for POSTS_NEW, the second for
     * POSTS_OLD, and the third for anything else. Each option sets the filter, reloads from the
     * first page, then saves the choice.
     */
    private void openFilterBottomSheet() {
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.setContentView(R.layout.posts_filter_list);
        bottomSheetDialog.setCancelable(true);
        bottomSheetDialog.setCanceledOnTouchOutside(true);
        bottomSheetDialog.setDismissWithAnimation(false);
        RelativeLayout recent_btn =
                bottomSheetDialog.findViewById(R.id.recent_reviews_filter);
        RelativeLayout old_btn =
                bottomSheetDialog.findViewById(R.id.old_reviews_filter);
        RelativeLayout best_btn =
                bottomSheetDialog.findViewById(R.id.best_reviews_filter);
        ImageView checkMark1 =
                bottomSheetDialog.findViewById(R.id.bottom_sheet_check_mark1);
        ImageView checkMark2 =
                bottomSheetDialog.findViewById(R.id.bottom_sheet_check_mark2);
        ImageView checkMark3 =
                bottomSheetDialog.findViewById(R.id.bottom_sheet_check_mark3);
        // currentFilter must be non-null here and in getQuery, because equals is called on it.
        if (currentFilter.equals(SharedPrefHelper.POSTS_NEW)) {
            checkMark1.setVisibility(View.VISIBLE);
        } else if (currentFilter.equals(SharedPrefHelper.POSTS_OLD)) {
            checkMark2.setVisibility(View.VISIBLE);
        } else  {
            checkMark3.setVisibility(View.VISIBLE);
        }
        recent_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetDialog.dismiss();
                currentFilter = SharedPrefHelper.POSTS_NEW;
                // clear last data
                clearData();
                showLoading();
                // Load the data using the query
                loadReviews();
                // Saving the choice makes the next onCreate start with this sort order.
                saveCurrentListing();
            }
        });
        old_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetDialog.dismiss();
                currentFilter = SharedPrefHelper.POSTS_OLD;
                // clear last data
                clearData();
                showLoading();
                // Load the data using the query
                loadReviews();
                saveCurrentListing();
            }
        });
        best_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetDialog.dismiss();
                currentFilter = SharedPrefHelper.POSTS_BEST;
                // clear last data
                clearData();
                showLoading();
                // Load the data using the query
                loadReviews();
                saveCurrentListing();
            }
        });

        bottomSheetDialog.show();
    }

    private void saveCurrentListing() {
        SharedPrefHelper.saveStringData(this,SharedPrefHelper.POSTS_LISTING_KEY,currentFilter);
    }

    /**
     * Two-button confirmation dialog with a custom layout. Confirm deletes the review; cancel, or
     * back when the dialog is cancelable, only closes it.
     */
    private void openDeleteDialog(int position) {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.alert_dialog2);
        TextView alertHeader = dialog.findViewById(R.id.alert_header);
        TextView alertMsg = dialog.findViewById(R.id.alert_message);
        TextView confirmText = dialog.findViewById(R.id.confirm_text);
        TextView cancelText = dialog.findViewById(R.id.cancel_text);

        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                deleteReview(position);
            }
        });

        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        alertHeader.setText("حذف المراجعة");
        alertMsg.setText("هل انت متأكد من الحذف؟");
        confirmText.setText("حذف");
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * The delete write is not awaited. The row is removed locally at once and the adapter is told
     * of that single removal, so the rows below shift up.
     */
    private void deleteReview(int position) {
        FirebaseFirestore.getInstance().document(items.get(position).getDocRef()).delete();
        // delete from adapter
        items.remove(position);
        adapter.notifyItemRemoved(position);
    }
    /**
     * Authors cannot like their own review, and the early return leaves both Firestore and the row
     * untouched. The like document is keyed by userId and holds a server timestamp, so repeated
     * likes by one user map to one document. The count changes locally without waiting for the
     * write: a review showing 4 likes shows 5.
     */
    private void addLikeToReview(int position) {
        if (items.get(position).getUser_id().equals(userId)) return;
        Map<String, Object> data = new HashMap<>();
        data.put("date", FieldValue.serverTimestamp());
        FirebaseFirestore.getInstance().document(items.get(position).getDocRef())
                .collection("likes")
                .document(userId)
                .set(data);
        // add to adapter
        items.get(position).setLikeModel(new LikeModel(userId));
        items.get(position).setLikes(items.get(position).getLikes() + 1);
        adapter.notifyItemChanged(position);
    }

    /**
     * Counterpart of addLikeToReview. It deletes this user's like document, lowers the local count
     * (for example from 5 to 4) and clears the like model, so the next tap adds a like again.
     */
    private void removeLikeFromReview(int position) {
        if (items.get(position).getUser_id().equals(userId)) return;
        FirebaseFirestore.getInstance().document(items.get(position).getDocRef())
                .collection("likes")
                .document(userId)
                .delete();
        // update adapter
        items.get(position).setLikeModel(null);
        items.get(position).setLikes(items.get(position).getLikes() - 1);
        adapter.notifyItemChanged(position);
    }

    private void loadMoreReviews() {
        getQuery(true)
                .get()
                .addOnCompleteListener(task -> {
                    // Cleared as soon as the query returns, whether or not it succeeded, so the
                    // next scroll to the bottom can request again.
                    isLoadingMore = false;
                    if (task.isSuccessful() && task.getResult() != null) {
                        // Before appending, both the likes start index and the insertion start are
                        // the old size. For example, with 10 rows and a page of 10 of which 2 are
                        // skipped, rows 10 to 17 are added, updateNewItemsCount(8, 10) runs, and
                        // likes are fetched for rows 10 to 17.
                        reviewsDataCounter = items.size();
                        int oldSize = items.size();
                        for (DocumentSnapshot documentSnapshot : task.getResult()) {
                            // Documents with no user_id and the signed-in user's own reviews are
                            // left out of later pages. They still count toward the page size that
                            // updateLastVisible checks.
                            if (documentSnapshot.getString("user_id") == null) {
                                continue;
                            }
                            if (userId != null && documentSnapshot.getString("user_id").equals(userId)) {
                                continue;
                            }
                            addObjectToItems(documentSnapshot);
                        }
                        int endOldSize = items.size();
                        int addedItems = endOldSize - oldSize;
                        updateNewItemsCount(addedItems, oldSize);
                        // update list end item
                        updateLastVisible(task);
                        // check user
                        for (ReviewModel reviewModel : items) {
                            if (reviewModel.getUser() == null) {
                                // updating data
                                errorInLoading("جاري تحديث المراجعات , برجاء الانتظار بضع ثواني ثم اضغط اعادة المحاولة");
                                updateCommentsUserData();
                                return;
                            }
                        }
                        if (userId != null) {
                            loadUserLikes(reviewsDataCounter);
                        } else {
                            showResults();
                        }
                    } else {
                        // On failure the footer is hidden and the list stays as it is. The cursor
                        // does not move, so the next scroll to the bottom requests the same page
                        // again.
                        loadMoreLayout.setVisibility(View.GONE);
                        if (task.getException() != null) {
                            StaticMethods.printError(task.getException().getMessage());
                        }
                    }
                });
    }

    /**
     * Calls the update_all_comments HTTPS callable with this collection path and push set to true.
     * The returned task is not observed; the user reloads with the retry button.
     */
    private void updateCommentsUserData() {
        Map<String, Object> data = new HashMap<>();
        data.put("colRef", reviewsColRef);
        data.put("push", true);
        FirebaseFunctions.getInstance()
                .getHttpsCallable("update_all_comments")
                .call(data);
    }

    /**
     * Every query keeps only published reviews and sorts by the filter: newest date first, oldest
     * date first, or most likes for POSTS_BEST and any other value. It then takes one page. Only a
     * later-page request with a cursor starts after lastVisible; a first load starts from the top.
     */
    private Query getQuery(boolean moreItems) {
        Query query = FirebaseFirestore.getInstance()
                .collection(reviewsColRef)
                .whereEqualTo("published", true);
        if (currentFilter.equals(SharedPrefHelper.POSTS_NEW)) {
            query = query.orderBy("date", Query.Direction.DESCENDING);
        } else if (currentFilter.equals(SharedPrefHelper.POSTS_OLD)) {
            query = query.orderBy("date", Query.Direction.ASCENDING);
        } else  {
            query = query.orderBy("likes", Query.Direction.DESCENDING);
        }

        query = query.limit(REVIEWS_PAGE_SIZE);
        // if loaded more
        if (moreItems && lastVisible != null) {
            query = query.startAfter(lastVisible);
        }
        return query;
    }

    private void loadReviews() {
        getQuery(false)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            // An empty first page shows the no-reviews message instead of the
                            // list.
                            if (task.getResult().size() == 0) {
                                // no result
                                noResult();
                                return;
                            }
                            // Insertion starts at the current list size, which is 0 after
                            // clearData, and counts every document returned.
                            updateNewItemsCount(task.getResult().size(), items.size());
                            if (task.getResult() != null) {
                                // Unlike later pages, no documents are skipped on the first page;
                                // the user's own reviews and documents without user_id are
                                // included.
                                for (DocumentSnapshot documentSnapshot : task.getResult()) {
                                    addObjectToItems(documentSnapshot);
                                }
                                // update list end item
                                updateLastVisible(task);
                                // check user
                                for (ReviewModel reviewModel : items) {
                                    if (reviewModel.getUser() == null) {
                                        // updating data
                                        errorInLoading("جاري تحديث المراجعات , برجاء الانتظار بضع ثواني ثم اضغط اعادة المحاولة");
                                        updateCommentsUserData();
                                        return;
                                    }
                                }
                                // Every caller of loadReviews runs clearData first, so
                                // reviewsDataCounter is 0 here and likes are looked up for every
                                // row.
                                if (userId != null) {
                                    loadUserLikes(reviewsDataCounter);
                                } else {
                                    showResults();
                                }
                            } else {
                                // Error in loading data
                                errorInLoading("خطأ في تحميل البيانات");
                            }
                        } else {
                            if (task.getException() != null) {
                                StaticMethods.printError(task.getException().getMessage());
                            }
                            // Error in loading data
                            errorInLoading("خطأ في تحميل البيانات");
                        }
                    }
                });
    }

    // update list end item
    private void updateLastVisible(Task<QuerySnapshot> task) {
        // A short page ends paging and leaves lastVisible where it was; a full page moves the
        // cursor to its last document. For example, 10 of 10 sets the cursor to the 10th document,
        // while 3 sets isLastItemReached.
        if (task.getResult() == null) return;
        int size = task.getResult().size();
        if (size < REVIEWS_PAGE_SIZE) {
            isLastItemReached = true;
        } else if (size > 0) {
            lastVisible = task.getResult().getDocuments().get(size - 1);
        }
    }

    /**
     * Empty state for a first page with no reviews. It hides the spinner and any refresh indicator
     * but leaves the list's visibility as it is.
     */
    private void noResult() {
        this.errorLayout.setVisibility(View.VISIBLE);
        this.errorImage.setImageResource(R.drawable.error_icon);
        this.errorText.setText("لا يوجد مراجعات\n كن أول من يشارك رأيه.");
        // hide progress bar
        this.lottieAnimationView.setVisibility(View.GONE);
        if (this.swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Shows the given message with an error icon and hides the full-screen spinner, the list and
     * any refresh indicator. The footer is left alone.
     */
    private void errorInLoading(String error) {
        this.errorLayout.setVisibility(View.VISIBLE);
        this.errorImage.setImageResource(R.drawable.cancle_icon);
        this.errorText.setText(error);
        // hide progress bar
        this.lottieAnimationView.setVisibility(View.GONE);
        this.recyclerView.setVisibility(View.GONE);
        if (this.swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Same layout as errorInLoading with a connection icon, but the list's visibility is not
     * changed.
     */
    private void noConnection() {
        this.errorLayout.setVisibility(View.VISIBLE);
        this.errorImage.setImageResource(R.drawable.wifi_of_icon);
        this.errorText.setText("لا يوجد اتصال بالانترنت");
        // hide progress bar
        this.lottieAnimationView.setVisibility(View.GONE);
        if (this.swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Runs one lookup per row from dataCounter to the end, on the likes subcollection filtered to
     * document id userId, so each result holds at most this user's like. Both callers check that
     * userId is non-null.
     */
    private void loadUserLikes(int dataCounter) {
        List<Task> tasks = new ArrayList<>();
        for (int i = dataCounter; i < items.size(); i++) {
            Task<QuerySnapshot> task =
                    FirebaseFirestore.getInstance().document(items.get(i).getDocRef()).collection("likes")
                            .whereEqualTo(FieldPath.documentId(), userId)
                            .get();
            tasks.add(task);
        }

        Task<List<QuerySnapshot>> animeDataTasks = Tasks.whenAllSuccess(tasks.toArray(new Task[0]));

        // Tasks.whenAllSuccess returns the results in the same order as the tasks, so result i
        // belongs to items[dataCounter + i]. For example, with dataCounter 10 the third result
        // updates items[12]. If any lookup fails, the failure listener shows a loading error.
        animeDataTasks.addOnFailureListener(e -> {
            loadMoreLayout.setVisibility(View.GONE);
            errorInLoading("خطأ في تحميل البيانات");
        });
        animeDataTasks.addOnSuccessListener(querySnapshots -> {
            if (querySnapshots.size() > 0) {
                int localCounter = dataCounter;
                for (int i = 0; i < querySnapshots.size(); i++) {
                    for (DocumentSnapshot documentSnapshot : querySnapshots.get(i)) {
                        // Only like documents that carry a date timestamp set a like model; rows
                        // without such a match are left unchanged.
                        if (documentSnapshot.getTimestamp("date") != null) {
                            LikeModel likeModel = documentSnapshot.toObject(LikeModel.class);
                            items.get(localCounter).setLikeModel(likeModel);
                        }
                    }
                    localCounter++;
                }
            }
            // Also runs when no snapshots came back, so the appended rows are still shown.
            showResults();
        });
    }

    /**
     * Ends every loading indicator, reveals the list, and announces the range stored by
     * updateNewItemsCount. For example, with 20 rows already shown and 5 appended, the adapter is
     * told of 5 insertions starting at 20.
     */
    private void showResults() {
        // hide loading
        if (this.swipeRefreshLayout.isRefreshing()) {
            this.swipeRefreshLayout.setRefreshing(false);
        }
        this.loadMoreLayout.setVisibility(View.GONE);
        this.recyclerView.setVisibility(View.VISIBLE);
        this.adapter.notifyItemRangeInserted(firstItemToInsertPosition, newItemsCount);
        this.lottieAnimationView.setVisibility(View.GONE);
    }

    /**
     * The first argument is the number of new rows and the second is the index where they start.
     */
    private void updateNewItemsCount(int size, int size1) {
        this.newItemsCount = size;
        this.firstItemToInsertPosition = size1;
    }

    /**
     * The document path is rebuilt from the review's own anime_id field and its document id; the
     * like, report, reply, edit and delete actions all use that path. The anime tag is hidden
     * because every row on this screen belongs to one anime. A document that maps to null is
     * skipped.
     */
    private void addObjectToItems(DocumentSnapshot documentSnapshot) {
        ReviewModel reviewModel = documentSnapshot.toObject(ReviewModel.class);
        if (reviewModel != null) {
            reviewModel.setDocRef("anime_list/" + documentSnapshot.getString("anime_id") + "/reviews/" + documentSnapshot.getId());
            reviewModel.setShowAnimeTag(false);
            items.add(reviewModel);
        }
    }

    private void initErrorLayout() {
        errorLayout = findViewById(R.id.loading_error_layout);
        errorImage = findViewById(R.id.loading_error_image);
        errorText = findViewById(R.id.loading_error_message);
        errorBtn = findViewById(R.id.loading_error_btn);
        // Retry reloads from the first page. This also applies after the message shown while
        // reviews are being refreshed on the server.
        errorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearData();
                showLoading();
                loadReviews();
            }
        });
    }

    /**
     * Shows the spinner and hides the error layout. It does not show the list again; showResults
     * does that.
     */
    public void showLoading() {
        lottieAnimationView.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
    }

    /**
     * Resets all paging state. The adapter is notified only when rows were actually removed, and
     * this must run before loadReviews so the cursor and counters start at zero.
     */
    public void clearData() {
        if (!items.isEmpty()) {
            items.clear();
            adapter.notifyDataSetChanged();
        }
        lastVisible = null;
        this.reviewsDataCounter = 0;
        this.isLastItemReached = false;
        this.isLoadingMore = false;
        this.firstItemToInsertPosition = 0;
        this.newItemsCount = 0;
    }

    /**
     * The navigation button finishes the activity. The add item opens AddReviewActivity with
     * request code 1 and the filter item opens the filter sheet; the handler returns false in
     * every case.
     */
    private void initToolbar() {
        MaterialToolbar toolbar = findViewById(R.id.material_toolbar);
        toolbar.setTitle("المراجعات");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.menu_add) {
                    Intent i = new Intent(ReviewsActivity.this,AddReviewActivity.class);
                    i.putExtra("anime_id", animeId);
                    startActivityForResult(i, 1);
                } else if (item.getItemId() == R.id.menu_filter) {
                    openFilterBottomSheet();
                }
                return false;
            }
        });
    }

    /**
     * Accessors for the activity-level flag. The replies-closed state of each review is kept on
     * its ReviewModel.
     */
    public boolean isReplies_closed() {
        return replies_closed;
    }

    public void setReplies_closed(boolean replies_closed) {
        this.replies_closed = replies_closed;
    }
}
