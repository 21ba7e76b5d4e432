/*
 * Shows the reviews written by one account, or one single review when the launching intent carries
 * a review document path, as a paged list backed by Cloud Firestore. In list mode the account's
 * profile is read first to check its privacy setting, then pages of reviews are fetched and
 * appended to items. After the account's reviews are fetched, the signed-in visitor's likes are
 * looked up for each item. In single-review mode the review's author profile is fetched first, and
 * then the likes. Every loading path ends in showResults, errorInLoading or showMessage, which
 * share one spinner and one error layout. Likes, reports, edits, deletes and the moderation menu
 * act on items by adapter position.
 */
package com.example.animewitcher.reviews;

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
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.example.animewitcher.EndlessRecyclerViewScrollListener;
import com.example.animewitcher.R;
import com.example.animewitcher.activites.AddReviewActivity;
import com.example.animewitcher.activites.AnimeDetailsActivity;
import com.example.animewitcher.activites.RepliesActivity;
import com.example.animewitcher.activites.user.UserProfileActivity;
import com.example.animewitcher.models.user_models.UserModel;
import com.example.animewitcher.reviews.models.LikeModel;
import com.example.animewitcher.reviews.models.ReviewModel;
import com.example.animewitcher.utils.SharedPrefHelper;
import com.example.animewitcher.utils.StaticMethods;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldPath;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

public class UserReviewsActivity extends AppCompatActivity {

    /**
     * visitorUserId is the signed-in user read from shared preferences and stays null for guests,
     * which disables likes and reports; accountUserId is the owner of the reviews being listed,
     * taken from the intent.
     */
    private String visitorUserId, accountUserId;
    private RecyclerView recyclerView;
    private ProgressBar lottieAnimationView;
    private LinearLayout loadMoreLayout;
    private RelativeLayout errorLayout;
    private ImageView errorImage;
    private TextView errorText;
    private Button errorBtn;
    private ReviewsAdapter adapter;
    /**
     * Holds the loaded reviews in display order; the adapter is built over this list and every
     * click handler indexes it by adapter position.
     */
    private List<ReviewModel> items = new ArrayList<>();
    /**
     * Query cursor for the next page; null after clearData, and only moved when a page comes back
     * full.
     */
    private DocumentSnapshot lastVisible;
    /**
     * firstItemToInsertPosition and newItemsCount describe the block that showResults announces to
     * the adapter; reviewsDataCounter is the item index from which the per-item user and like
     * lookups start.
     */
    private int newItemsCount, firstItemToInsertPosition, reviewsDataCounter = 0;
    /**
     * Set once a short page arrives or in single-review mode, and it stops the scroll listener
     * from requesting more pages.
     */
    private boolean isLastItemReached;
    private SwipeRefreshLayout swipeRefreshLayout;
    private MaterialToolbar toolbar;
    /**
     * Passed to ReviewsQueries to choose the ordering; the filter sheet sets it to "new", "old" or
     * "best".
     */
    private String currentFilter = "new";
    /**
     * Profile of accountUserId, filled by loadAccountUserData and copied into each review's user
     * map by addObjectToItems; it stays null in single-review mode.
     */
    private UserModel userModel;
    private GridLayoutManager layoutManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view must be set before any findViewById below, and initRecyclerView must
        // run before the adapter listener is attached, because it creates the adapter.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reviews);


        if (SharedPrefHelper.getUserId(this) != null) {
            visitorUserId = SharedPrefHelper.getUserId(this);
        }
        if (getIntent().getStringExtra("reviews_user_id") != null) {
            accountUserId = getIntent().getStringExtra("reviews_user_id");
        }

        initToolbar();
        lottieAnimationView = findViewById(R.id.lottie_animation_view);
        loadMoreLayout = findViewById(R.id.progress_bar_layout);
        recyclerView = findViewById(R.id.reviews_recycler);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);

        initRecyclerView();
        initErrorLayout();

        // All item actions arrive here with an adapter position that indexes items directly.
        adapter.setOnItemClickListener(new ReviewsAdapter.onItemClickListener() {
            @Override
            public void onRepliesClicked(int position) {
                Intent intent = new Intent(UserReviewsActivity.this, RepliesActivity.class);
                // Replies live in a subcollection of the review document, so the path is the
                // review's docRef with "/replies" appended.
                intent.putExtra("colRef", items.get(position).getDocRef() + "/replies");
                startActivity(intent);
            }

            @Override
            public void onLikeClicked(int position) {

                // Guests get a short toast and nothing is written.
                if (visitorUserId == null) {
                    Toast.makeText(UserReviewsActivity.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                    return;
                }

                // A non-null like model means the visitor already liked this review, so the click
                // toggles between adding and removing the like.
                if (items.get(position).getLikeModel() == null) {
                    addLikeToReview(position);
                } else {
                    removeLikeFromReview(position);
                }

            }

            @Override
            public void onListMenuClicked(int position) {
                // The owner of the review gets the edit and delete sheet, and everyone else gets
                // the report sheet. A null visitorUserId never equals the author id, so guests
                // always get the report sheet.
                if (items.get(position).getUser_id().equals(visitorUserId)) {
                    openBottomSheet(position);
                } else {
                    openReportBottomSheet(position);
                }
            }

            @Override
            public void onProfileClicked(int position) {
                Intent intent = new Intent(UserReviewsActivity.this, UserProfileActivity.class);
                // Opening one's own profile uses the same_user view type without an id; any other
                // profile passes the author's id.
                if (visitorUserId != null && visitorUserId.equals(items.get(position).getUser_id())) {
                    intent.putExtra("view_type", "same_user");
                } else {
                    intent.putExtra("view_type", "visitor");
                    intent.putExtra("user_id", items.get(position).getUser_id());
                }
                startActivity(intent);
            }

            @Override
            public void onLongListMenuClicked(int position) {
                // only the admin accounts get the moderation menu
                if (visitorUserId != null && (visitorUserId.equals("8OIUSKrFl8HvlDW4UqCC") || visitorUserId.equals("Tzw8JRxBYyDFu9eYN5NY"))) {
                    openAdminBottomSheet(position);
                }
            }

            @Override
            public void onAnimeTagClicked(int position) {
                Intent intent = new Intent(UserReviewsActivity.this, AnimeDetailsActivity.class);
                // The anime document path and the name extra are both built from the review's
                // anime_id.
                intent.putExtra("doc_ref", "anime_list/" + items.get(position).getAnime_id());
                intent.putExtra("name", items.get(position).getAnime_id());
                startActivity(intent);
            }

            @Override
            public void onFilterClicked() {

            }
        });

        // A pull to refresh resets paging and reloads from the same source that the screen was
        // opened with.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                clearData();
                showLoading();
                if (getIntent().getStringExtra("reviewDocRef") != null) {
                    loadOneReview();
                } else {
                    loadAccountUserData();
                }
            }
        });

        // Without a connection no query is started and the error layout shows the offline state;
        // the retry button or a swipe starts loading later.
        if (!StaticMethods.checkConnection(UserReviewsActivity.this)) {
            noConnection();
        } else {

            showLoading();
            if (getIntent().getStringExtra("reviewDocRef") != null) {
                // In single-review mode both toolbar items are hidden and no scroll listener is
                // added, since there is only one item to show.
                hideToolBarItems(false, false);
                loadOneReview();
            } else {
                hideToolBarItems(false, true);
                loadAccountUserData();
                // Infinite scroll is wired only in list mode; each time the listener reports the
                // end of the list, the next page is requested unless the last page was already
                // reached.
                EndlessRecyclerViewScrollListener scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
                    @Override
                    public void onLoadMore(int page, int totalItemsCount, int visibleItemCount, RecyclerView view) {
                        if (!isLastItemReached) {
                            loadMoreLayout.setVisibility(View.VISIBLE);
                            loadMoreReviews();
                        }
                    }
                };

                recyclerView.addOnScrollListener(scrollListener);

            }
        }
    }

    /**
     * Each option stores a new ordering and reloads through loadAccountUserData, which repeats the
     * privacy check and then clears the list before fetching the first page in that ordering.
     */
    private void openFilterBottomSheet() {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.setContentView(R.layout.posts_filter_list);
        bottomSheetDialog.setCancelable(true);
        bottomSheetDialog.setCanceledOnTouchOutside(true);
        bottomSheetDialog.setDismissWithAnimation(false);

        RelativeLayout newReviews = bottomSheetDialog.findViewById(R.id.recent_reviews_filter);
        RelativeLayout oldReviews = bottomSheetDialog.findViewById(R.id.old_reviews_filter);
        RelativeLayout bestReviews = bottomSheetDialog.findViewById(R.id.best_reviews_filter);

        newReviews.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetDialog.dismiss();
                currentFilter = "new";
                loadAccountUserData();
            }
        });
        oldReviews.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetDialog.dismiss();
                currentFilter = "old";
                loadAccountUserData();
            }
        });
        bestReviews.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetDialog.dismiss();
                currentFilter = "best";
                loadAccountUserData();
            }
        });

        bottomSheetDialog.show();
    }

    /**
     * Reads the account's user document and decides what to show: a missing profile gives a
     * no-data message, and a profile whose settings hide reviews gives a blocked message unless
     * the visitor is that same account. Otherwise prepareLoading starts the first page.
     */
    private void loadAccountUserData() {

        FirebaseFirestore
                .getInstance()
                .document("users/" + accountUserId)
                .get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {

                        if (task.isSuccessful() && task.getResult() != null) {

                            // Kept in the field so that addObjectToItems can attach this account's
                            // name and picture to every review it builds.
                            userModel = task.getResult().toObject(UserModel.class);

                            if (userModel == null) {
                                showMessage("لا يوجد بيانات.", R.drawable.error_icon);
                            } else if (!userModel.getSettings().isShow_reviews_to_users()
                                    && (visitorUserId == null || !visitorUserId.equals(accountUserId))) {
                                showMessage("هذا العضو لا يسمح بعرض المراجعات الخاصة به.", R.drawable.comments_diabled_icon);
                            } else {
                                prepareLoading();
                            }

                        }

                    }
                });

    }

    /**
     * Owner menu. Edit starts AddReviewActivity for result with request code 1, passing the
     * current text, document path and anime id, and onActivityResult reloads the list when that
     * activity returns RESULT_OK.
     */
    private void openBottomSheet(int position) {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.setContentView(R.layout.review_menu_list_bottom_sheet);
        bottomSheetDialog.setCancelable(true);
        bottomSheetDialog.setCanceledOnTouchOutside(true);
        bottomSheetDialog.setDismissWithAnimation(false);

        RelativeLayout editBtn = bottomSheetDialog.findViewById(R.id.bottom_sheet_edit);
        RelativeLayout deleteBtn = bottomSheetDialog.findViewById(R.id.bottom_sheet_delete);

        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(UserReviewsActivity.this, AddReviewActivity.class);
                intent.putExtra("review_text", items.get(position).getReview_text());
                intent.putExtra("review_doc_ref", items.get(position).getDocRef());
                intent.putExtra("anime_id", items.get(position).getAnime_id());
                startActivityForResult(intent, 1);

                bottomSheetDialog.dismiss();

            }
        });
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetDialog.dismiss();
                openDeleteDialog(position);
            }
        });


        bottomSheetDialog.show();
    }

    /**
     * Confirmation dialog shared by the owner and admin delete actions; the review is only deleted
     * when the confirm text is tapped.
     */
    private void openDeleteDialog(final int position) {

        final Dialog dialog = new Dialog(UserReviewsActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog2);
        TextView header = dialog.findViewById(R.id.alert_header);
        TextView message = dialog.findViewById(R.id.alert_message);
        TextView confirmText = dialog.findViewById(R.id.confirm_text);
        TextView cancelText = dialog.findViewById(R.id.cancel_text);

        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                deleteReview(position);

            }
        });
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        header.setText("حذف المراجعة");
        message.setText("هل انت متأكد من الحذف؟");
        confirmText.setText("حذف");
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Report options are shown to anyone who does not own the review, but each option checks
     * sign-in again because a report document is keyed by the visitor's id.
     */
    private void openReportBottomSheet(final int position) {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.setContentView(R.layout.review_report_bottom_sheet);
        bottomSheetDialog.setCancelable(true);
        bottomSheetDialog.setCanceledOnTouchOutside(true);
        bottomSheetDialog.setDismissWithAnimation(false);

        RelativeLayout spoilerReportButton = bottomSheetDialog.findViewById(R.id.spoiler_report);
        RelativeLayout offenseReportButton = bottomSheetDialog.findViewById(R.id.offense_report);
        RelativeLayout spamReportButton = bottomSheetDialog.findViewById(R.id.spam_report);


        Objects.requireNonNull(spoilerReportButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (visitorUserId == null) {
                    Toast.makeText(UserReviewsActivity.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                } else {
                    bottomSheetDialog.dismiss();
                    Toast.makeText(UserReviewsActivity.this, "تم الابلاغ", Toast.LENGTH_SHORT).show();
                    addReportToReview("spoiler", position);
                }

            }
        });
        Objects.requireNonNull(offenseReportButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (visitorUserId == null) {
                    Toast.makeText(UserReviewsActivity.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                } else {
                    bottomSheetDialog.dismiss();
                    Toast.makeText(UserReviewsActivity.this, "تم الابلاغ", Toast.LENGTH_SHORT).show();
                    addReportToReview("offense", position);
                }
            }
        });
        Objects.requireNonNull(spamReportButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (visitorUserId == null) {
                    Toast.makeText(UserReviewsActivity.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                } else {
                    bottomSheetDialog.dismiss();
                    Toast.makeText(UserReviewsActivity.this, "تم الابلاغ", Toast.LENGTH_SHORT).show();
                    addReportToReview("spam", position);
                }

            }
        });


        bottomSheetDialog.show();

    }

    /**
     * Writes the report under the review's reports subcollection with the visitor's id as the
     * document id, so a second report by the same user on the same review replaces the earlier
     * type instead of adding a new one.
     */
    private void addReportToReview(String type, final int position) {

        Map<String, Object> report = new HashMap<>();
        report.put("report", type);

        FirebaseFirestore
                .getInstance()
                .document(items.get(position).getDocRef())
                .collection("reports")
                .document(visitorUserId)
                .set(report);
    }

    /**
     * The author cannot like their own review. The like document id is the visitor's id, so one
     * user holds at most one like per review, with a server-side timestamp.
     */
    private void addLikeToReview(final int position) {

        if (items.get(position).getUser_id().equals(visitorUserId)) {
            return;
        }

        Map<String, Object> likeMap = new HashMap<>();
        likeMap.put("date", FieldValue.serverTimestamp());

        FirebaseFirestore
                .getInstance()
                .document(items.get(position).getDocRef())
                .collection("likes")
                .document(visitorUserId)
                .set(likeMap);

        // The local model and count are updated straight away without waiting for the write; for
        // example a review at 4 likes shows 5 and a filled like state at once.
        items.get(position).setLikeModel(new LikeModel(visitorUserId));
        items.get(position).setLikes(items.get(position).getLikes() + 1);
        adapter.notifyItemChanged(position);

    }

    /**
     * Mirror of addLikeToReview: deleting the visitor's like document and lowering the local count
     * by one, for example from 5 to 4, again without waiting for the delete to finish.
     */
    private void removeLikeFromReview(final int position) {

        if (items.get(position).getUser_id().equals(visitorUserId)) {
            return;
        }
        FirebaseFirestore
                .getInstance()
                .document(items.get(position).getDocRef())
                .collection("likes")
                .document(visitorUserId)
                .delete();

        items.get(position).setLikeModel(null);
        items.get(position).setLikes(items.get(position).getLikes() - 1);
        adapter.notifyItemChanged(position);

    }

    /**
     * The delete request is sent and the item leaves the list at once; later positions shift down
     * by one, so any open sheet or dialog must not reuse an old position after this.
     */
    private void deleteReview(final int position) {

        FirebaseFirestore
                .getInstance()
                .document(items.get(position).getDocRef())
                .delete();

        items.remove(position);
        adapter.notifyItemRemoved(position);

    }

    /**
     * Assumes the toolbar menu holds at least two items, with the filter action at index 0 and the
     * second action at index 1; true shows an item and false hides it.
     */
    private void hideToolBarItems(boolean filter, boolean all) {
        MenuItem filterItem = toolbar.getMenu().getItem(0);
        MenuItem allItem = toolbar.getMenu().getItem(1);

        filterItem.setVisible(filter);
        allItem.setVisible(all);
        toolbar.invalidate();
    }

    private void initToolbar() {
        toolbar = findViewById(R.id.material_toolbar);
        toolbar.setTitle("المراجعات");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                // Only the filter item has an action here; returning false leaves the click
                // unconsumed.
                if (menuItem.getItemId() == R.id.menu_filter) {
                    openFilterBottomSheet();
                }

                return false;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 comes from the edit action in openBottomSheet; after a successful edit
        // the data is reloaded in whichever mode the screen is in.
        if (resultCode == RESULT_OK && requestCode == 1) {
            clearData();
            showLoading();
            if (getIntent().getStringExtra("reviewDocRef") != null) {
                loadOneReview();
            } else {
                loadAccountUserData();
            }
        }
    }

    /**
     * Fetches the first page for accountUserId with no cursor. An empty result shows a no-reviews
     * message and stops. Otherwise the page is appended from position items.size(), which is 0
     * after prepareLoading, and for a signed-in visitor the likes are looked up from index 0
     * before results are shown.
     */
    private void loadUserReviews() {

        ReviewsQueries.getAllUserReviewsQuery(accountUserId, null, false, currentFilter).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {

                if (task.isSuccessful()) {

                    if (task.getResult().size() == 0) {
                        showMessage("لا يوجد مراجعات.", R.drawable.error_icon);
                        return;
                    }

                    if (task.getResult() != null) {

                        // The insert range is recorded before items grows, so the old size becomes
                        // the first inserted position; with 0 items and 20 documents, positions 0
                        // through 19 are announced.
                        updateNewItemsCount(task.getResult().size(), items.size());

                        for (DocumentSnapshot doc : task.getResult()) {
                            addObjectToItems(doc);
                        }
                        updateLastVisible(task);
                        if (visitorUserId != null) {
                            loadUserLikes(reviewsDataCounter);
                        } else {
                            showResults();
                        }

                    }

                } else {
                    if (task.getException() != null) {
                        StaticMethods.printError(task.getException().getMessage());
                    }
                    errorInLoading();
                }

            }
        });
    }

    /**
     * Fetches the page after lastVisible and appends it. With 20 items already shown,
     * reviewsDataCounter becomes 19 and the range is recorded as 20 items starting at position 20;
     * the like lookup then runs from index 19 to the end of the list.
     */
    private void loadMoreReviews() {

        ReviewsQueries.getAllUserReviewsQuery(accountUserId, lastVisible, true, currentFilter).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if (task.isSuccessful()) {
                    if (task.getResult() != null) {
                        reviewsDataCounter = items.size() - 1;
                        updateNewItemsCount(task.getResult().size(), items.size());
                        for (DocumentSnapshot doc : task.getResult()) {
                            addObjectToItems(doc);
                        }
                    }
                    if (visitorUserId != null) {
                        loadUserLikes(reviewsDataCounter);
                    } else {
                        showResults();
                    }
                    // The cursor is only advanced here, after the likes pass has been started, and
                    // the page size decides whether any further page is requested.
                    updateLastVisible(task);
                } else {
                    if (task.getException() != null) {
                        StaticMethods.printError(task.getException().getMessage());
                    }
                }
            }
        });
    }

    /**
     * Single-review mode reads the document at the intent's reviewDocRef. The one review is
     * appended and paging is closed, and the author's profile is then fetched by loadUserData
     * because userModel is never filled in this mode.
     */
    private void loadOneReview() {

        FirebaseFirestore.getInstance().document(getIntent().getStringExtra("reviewDocRef"))
                .get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {

                        if (task.isSuccessful()) {

                            if (task.getResult() != null) {
                                int firstPosition = items.size();
                                addObjectToItems(task.getResult());
                                // The inserted count is the list growth, which is 1 if the
                                // document mapped to a review and 0 if toObject returned null.
                                updateNewItemsCount(items.size() - firstPosition, firstPosition);
                                isLastItemReached = true;
                                loadUserData(reviewsDataCounter);
                            }
                            // A document without a user_id field, or no result at all, is reported
                            // as no data.
                            if (task.getResult() == null || task.getResult().get("user_id") == null) {
                                showMessage("لا يوجد بيانات.", R.drawable.error_icon);
                            }
                        } else {
                            if (task.getException() != null) {
                                StaticMethods.printError(task.getException().getMessage());
                            }
                            errorInLoading();
                        }


                    }
                });

    }

    /**
     * Starts one query per item from startIndex to the end of items, each matching the users
     * collection by document id against the item's author. Tasks.whenAllSuccess returns the
     * results in the order of the tasks, so the j-th result belongs to item startIndex + j.
     */
    private void loadUserData(int startIndex) {

        AtomicInteger counter = new AtomicInteger(startIndex);
        List<Task<QuerySnapshot>> tasks = new ArrayList<>();

        for (int i = counter.get(); i < items.size(); i += 1) {
            Task<QuerySnapshot> task1 = FirebaseFirestore.getInstance().collection("users")
                    .whereEqualTo(FieldPath.documentId(), items.get(i).getUser_id())
                    .get();
            tasks.add(task1);
        }

        Tasks.whenAllSuccess(tasks.toArray(new Task[0])).addOnSuccessListener(o -> {

            if (o.size() > 0) {

                try {
                    for (int j = 0; j < o.size(); j += 1) {
                        for (DocumentSnapshot doc2 : (QuerySnapshot) o.get(j)) {
                            UserModel userModel = doc2.toObject(UserModel.class);
                            // A document-id match returns at most one user, so this sets the
                            // item's user model at most once per result.
                            items.get(counter.get()).setUserModel(userModel);
                        }
                        // The counter advances once per result even when no user matched, which
                        // keeps result j aligned with item startIndex + j.
                        counter.getAndIncrement();
                    }
                    if (visitorUserId != null) {
                        loadUserLikes(reviewsDataCounter);
                    } else {
                        showResults();
                    }
                } catch (Exception e) {
                    if (e.getMessage() != null) {
                        StaticMethods.printError(e.getMessage());
                    }
                    // Any exception while mapping users switches to the error layout instead of
                    // showing a partial list.
                    errorInLoading();
                }


            }
        }).addOnFailureListener(e -> errorInLoading());

    }

    /**
     * Same fan-out as loadUserData, but each query looks in the review's likes subcollection for a
     * document whose id is the visitor's id; a hit marks that item as liked, which onLikeClicked
     * then reads.
     */
    private void loadUserLikes(int startIndex) {

        AtomicInteger counter = new AtomicInteger(startIndex);
        List<Task<QuerySnapshot>> tasks = new ArrayList<>();

        for (int i = startIndex; i < items.size(); i += 1) {
            Task<QuerySnapshot> task1 = FirebaseFirestore.getInstance()
                    .document(items.get(i).getDocRef())
                    .collection("likes")
                    .whereEqualTo(FieldPath.documentId(), visitorUserId)
                    .get();
            tasks.add(task1);
        }

        Tasks.whenAllSuccess(tasks.toArray(new Task[0])).addOnSuccessListener(o -> {

            if (o.size() > 0) {
                for (int j = 0; j < o.size(); j += 1) {
                    for (DocumentSnapshot doc2 : (QuerySnapshot) o.get(j)) {
                        if (doc2 != null) {
                            LikeModel likeModel = doc2.toObject(LikeModel.class);
                            // The counter is shared with the outer loop, so this writes to the
                            // item that matches result j; items whose query is empty keep their
                            // current like model.
                            items.get(counter.get()).setLikeModel(likeModel);
                        }
                    }
                    counter.getAndIncrement();
                }

                showResults();
            }
        }).addOnFailureListener(e -> showResults());
    }

    /**
     * Completes a load by announcing the recorded range to the adapter and hiding both the
     * full-screen spinner and the bottom load-more bar.
     */
    private void showResults() {
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
        adapter.notifyItemRangeInserted(firstItemToInsertPosition, newItemsCount);
        lottieAnimationView.setVisibility(View.GONE);
        loadMoreLayout.setVisibility(View.GONE);
    }


    /**
     * Stores the block size and start position that showResults will announce; callers pass the
     * start before appending to items.
     */
    private void updateNewItemsCount(int newSize, int first) {
        newItemsCount = newSize;
        firstItemToInsertPosition = first;
    }

    /**
     * A page with fewer than 20 documents is taken as the last one: 7 results set
     * isLastItemReached, while 20 results store the 20th snapshot as the cursor for the next
     * query.
     */
    private void updateLastVisible(Task<QuerySnapshot> task) {
        if (task.getResult().size() < 20) {
            isLastItemReached = true;
        } else {
            try {
                lastVisible = task.getResult()
                        .getDocuments()
                        .get(task.getResult().size() - 1);
            } catch (Exception e) {
                StaticMethods.printError(e.getMessage());
            }
        }
    }

    /**
     * Turns a review snapshot into a ReviewModel and builds its full path from the anime_id field
     * and the document id. For example, anime_id "X" and id "r1" give "anime_list/X/reviews/r1".
     * Snapshots that map to null are skipped.
     */
    private void addObjectToItems(DocumentSnapshot doc) {
        ReviewModel review = doc.toObject(ReviewModel.class);
        if (review != null) {
            review.setDocRef("anime_list/" + doc.getString("anime_id") + "/reviews/" + doc.getId());
            // In list mode every review belongs to the account in userModel, so its name and
            // picture are copied in rather than fetched once per review.
            if (userModel != null) {
                Map<String, Object> userMap = new HashMap<>();
                userMap.put("name", userModel.getUser_name());
                userMap.put("pic", userModel.getPic_uri());
                review.setUser(userMap);
            }
            // Reviews here can come from many anime, so each one shows its anime tag, which
            // onAnimeTagClicked uses to open that anime.
            review.setShowAnimeTag(true);
            items.add(review);
        }
    }

    /**
     * Paging state is reset before the first-page query so that positions and the cursor start
     * from zero.
     */
    private void prepareLoading() {
        clearData();
        showLoading();
        loadUserReviews();
    }

    /**
     * Empties the list and resets the cursor, counters and last-page flag. The adapter is only
     * told about the change when there were items, and the other fields are reset in both cases.
     */
    public void clearData() {
        if (items.size() > 0) {
            items.clear();
            adapter.notifyDataSetChanged();
        }
        lastVisible = null;
        reviewsDataCounter = 0;
        isLastItemReached = false;
        firstItemToInsertPosition = 0;
        newItemsCount = 0;
    }

    /**
     * Shows the spinner and hides any earlier error or message before a new load starts.
     */
    public void showLoading() {
        lottieAnimationView.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
    }

    private void initErrorLayout() {
        errorLayout = findViewById(R.id.loading_error_layout);
        errorImage = findViewById(R.id.loading_error_image);
        errorText = findViewById(R.id.loading_error_message);
        errorBtn = findViewById(R.id.loading_error_btn);
        // Retry uses the same mode check as refresh: one review if reviewDocRef was given,
        // otherwise the account's list.
        errorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearData();
                showLoading();
                if (getIntent().getStringExtra("reviewDocRef") != null) {
                    loadOneReview();
                } else {
                    loadAccountUserData();
                }
            }
        });
    }

    /**
     * Error, offline and message states all reuse the same layout, which differs only in the image
     * and the text, and each also stops the spinner and any refresh in progress.
     */
    private void errorInLoading() {
        errorLayout.setVisibility(View.VISIBLE);
        errorImage.setImageResource(R.drawable.cancle_icon);
        errorText.setText("خطأ في تحميل البيانات");
        lottieAnimationView.setVisibility(View.GONE);
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    private void initRecyclerView() {
        // A one-column grid, which lays items out as a single vertical list; the endless scroll
        // listener in onCreate is built on this manager.
        layoutManager = new GridLayoutManager(this, 1);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        adapter = new ReviewsAdapter(this, items);
        recyclerView.setAdapter(adapter);
    }

    private void noConnection() {
        errorLayout.setVisibility(View.VISIBLE);
        errorImage.setImageResource(R.drawable.wifi_of_icon);
        errorText.setText("لا يوجد اتصال بالانترنت");
        lottieAnimationView.setVisibility(View.GONE);
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Moderation menu opened by a long press from the two admin ids. Delete reuses the owner's
     * confirmation dialog, and the other action asks for confirmation before panUser runs.
     */
    private void openAdminBottomSheet(final int position) {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.setContentView(R.layout.admin_comments_bottom_sheet);
        bottomSheetDialog.setCancelable(true);
        bottomSheetDialog.setCanceledOnTouchOutside(true);
        bottomSheetDialog.setDismissWithAnimation(false);

        RelativeLayout deleteBtn = bottomSheetDialog.findViewById(R.id.admin_bottom_sheet_delete);
        RelativeLayout panBtn = bottomSheetDialog.findViewById(R.id.admin_bottom_sheet_pan);


        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetDialog.dismiss();
                openDeleteDialog(position);
            }
        });
        panBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetDialog.dismiss();
                openPanDialog(position);
            }
        });


        bottomSheetDialog.show();
    }

    private void openPanDialog(final int position) {

        final Dialog dialog = new Dialog(UserReviewsActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog2);
        TextView header = dialog.findViewById(R.id.alert_header);
        TextView message = dialog.findViewById(R.id.alert_message);
        TextView confirmText = dialog.findViewById(R.id.confirm_text);
        TextView cancelText = dialog.findViewById(R.id.cancel_text);

        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                panUser(position);

            }
        });
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        header.setText("حظر المستخدم!");
        message.setText("هل انت متأكد من الحظر؟");
        confirmText.setText("حظر");
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Sets banned to true on the author's user document, and shows a toast only after the update
     * succeeds.
     */
    private void panUser(int position) {
        Map<String, Object> update = new HashMap<>();
        update.put("banned", true);
        FirebaseFirestore.getInstance()
                .document("users/" + items.get(position).getUser_id())
                .update(update)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            Toast.makeText(UserReviewsActivity.this, "تم الحظر!", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Shows an informational state, such as no data, no reviews or reviews hidden by the owner, in
     * the error layout with the given icon and text, and stops both loading indicators.
     */
    private void showMessage(String s, int id) {
        errorLayout.setVisibility(View.VISIBLE);
        errorImage.setImageResource(id);
        errorText.setText(s);
        lottieAnimationView.setVisibility(View.GONE);
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

}
