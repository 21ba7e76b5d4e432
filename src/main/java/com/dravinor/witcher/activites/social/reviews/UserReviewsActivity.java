/*
 * Shows one account's anime reviews as a paged list, or a single review, loaded from Firestore.
 * The signed-in visitor can like, report, edit or delete reviews, and two fixed ids also get
 * delete and ban actions. Intent extras pick the mode at start: with "reviewDocRef" it loads that
 * one document; otherwise it loads the account's user document first and then the reviews query,
 * so each row can carry that user's name and picture. Each load appends to the shared items list
 * and records where the new rows start and how many there are. For a signed-in visitor it then
 * queries the likes subcollections to mark reviews already liked, before telling the adapter about
 * the inserted range; refresh, retry, filter changes and a successful edit all clear state and
 * start over.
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
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dravinor.witcher.EndlessRecyclerViewScrollListener;
import com.dravinor.witcher.R;
import com.dravinor.witcher.activites.AnimeDetailsActivity;
import com.dravinor.witcher.activites.social.RepliesActivity;
import com.dravinor.witcher.activites.social.reviews.models.LikeModel;
import com.dravinor.witcher.activites.social.reviews.models.ReviewModel;
import com.dravinor.witcher.activites.user.UserProfileActivity;
import com.dravinor.witcher.models.user_models.UserModel;
import com.dravinor.witcher.utils.FireStoreHelper;
import com.dravinor.witcher.utils.SharedPrefHelper;
import com.dravinor.witcher.utils.StaticMethods;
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
     * This list instance is handed to the adapter in initRecyclerView, so every add, remove or
     * clear here must be followed by the matching adapter notify call or the list and the screen
     * fall out of step.
     */
    private List<ReviewModel> items = new ArrayList<>();
    private RecyclerView recyclerView;
    /**
     * Spinner shown while the first page loads; showResults and each of the message screens hide
     * it.
     */
    private ProgressBar lottieAnimationView;
    private ReviewsAdapter adapter;
    private GridLayoutManager layoutManager;
    /**
     * Account whose reviews are listed, taken from the "reviews_user_id" extra; it stays null when
     * that extra is absent.
     */
    private String accountUserId;
    /**
     * Signed-in user read from shared preferences; null means a guest, which skips the like
     * lookups and blocks liking and reporting.
     */
    private String visitorUserId;
    /**
     * Last document of the latest full page, used as the start cursor by loadMoreReviews; it stays
     * null until a full page arrives and clearData resets it.
     */
    private DocumentSnapshot lastVisible;
    /**
     * Index in items from which loadUserLikes starts checking likes; it is 0 for a first page and
     * is moved by loadMoreReviews.
     */
    private int reviewsDataCounter = 0;
    /**
     * Set once a page returns fewer rows than the page size, or in single-review mode, so the
     * scroll listener stops asking for more.
     */
    private boolean isLastItemReached;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout loadMoreLayout;
    private RelativeLayout errorLayout;
    private ImageView errorImage;
    private TextView errorText;
    private Button errorBtn;
    private UserModel userModel;
    /**
     * Together with newItemsCount, this is the range showResults reports to the adapter as
     * inserted; both are set through updateNewItemsCount before the new rows are appended.
     */
    private int firstItemToInsertPosition;
    private int newItemsCount;
    /**
     * Sort key passed to ReviewsQueries; the filter sheet sets it to "new", "old" or "best", and
     * clearData leaves it alone, so a refresh keeps the chosen order.
     */
    private String currentFilter = "new";
    private MaterialToolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reviews);

        // Both ids are read only here, once per creation of the activity.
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

        // initRecyclerView creates the adapter, so it must run before setOnItemClickListener
        // below.
        initRecyclerView();
        // The error views must be found before showLoading or any message method touches them.
        initErrorLayout();

        adapter.setOnItemClickListener(new ReviewsAdapter.onItemClickListener() {
            @Override
            public void onLikeClicked(int position) {
                // Guests get a sign-in prompt instead of any write.
                if (visitorUserId == null) {
                    Toast.makeText(UserReviewsActivity.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                } else {
                    // A non-null LikeModel means the visitor already liked this review, so the
                    // same button toggles between adding and removing the like.
                    if (items.get(position).getLikeModel() == null) {
                        addLikeToReview(position);
                    } else {
                        removeLikeFromReview(position);
                    }
                }
            }

            @Override
            public void onRepliesClicked(int position) {
                Intent intent = new Intent(UserReviewsActivity.this, RepliesActivity.class);
                // Replies live in a subcollection under the review path that addObjectToItems
                // builds.
                intent.putExtra("colRef", items.get(position).getDocRef() + "/replies");
                intent.putExtra("replies_closed", items.get(position).isReplies_closed());
                startActivity(intent);
            }

            @Override
            public void onListMenuClicked(int position) {
                // A guest's null id never equals the author id, so guests get the report sheet,
                // which itself asks them to sign in.
                if (items.get(position).getUser_id().equals(visitorUserId)) {
                    // user viewing the review is the owner
                    openBottomSheet(position);
                } else {
                    // user is not the owner
                    openReportBottomSheet(position);
                }
            }

            @Override
            public void onFilterClicked() {
            }

            @Override
            public void onProfileClicked(int position) {
                Intent intent = new Intent(UserReviewsActivity.this, UserProfileActivity.class);
                // Opening your own review author shows your own profile view, with no user id
                // extra; anyone else's opens the visitor view for that id.
                if (visitorUserId != null && visitorUserId.equals(items.get(position).getUser_id())) {
                    intent.putExtra("view_type", "same_user");
                } else {
                    intent.putExtra("view_type", "visitor");
                    intent.putExtra("user_id", items.get(position).getUser_id());
                }
                startActivity(intent);
            }

            @Override
            public void onAnimeTagClicked(int position) {
                Intent intent = new Intent(UserReviewsActivity.this, AnimeDetailsActivity.class);
                // The anime id serves both as the document id under anime_list and as the "name"
                // extra.
                intent.putExtra("doc_ref", "anime_list/" + items.get(position).getAnime_id());
                intent.putExtra("name", items.get(position).getAnime_id());
                startActivity(intent);
            }

            @Override
            public void onLongListMenuClicked(int position) {
                // Only the two fixed visitor ids in this check get the admin sheet; a long press
                // from anyone else does nothing.
                if (visitorUserId != null && (visitorUserId.equals("8OIUSKrFl8HvlDW4UqCC") || visitorUserId.equals("Tzw8JRxBYyDFu9eYN5NY"))) {
                    openAdminBottomSheet(position);
                }
            }
        });

        // Refresh repeats the startup branch but without the connection check, so a failed request
        // ends in the error screen instead of the no-connection screen.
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

        // With no connection only the message is shown; in that case the scroll listener is never
        // attached, and a later refresh still uses the listener set above.
        if (!StaticMethods.checkConnection(UserReviewsActivity.this)) {
            noConnection();
        } else {
            showLoading();

            if (getIntent().getStringExtra("reviewDocRef") != null) {
                // The arguments are visibility flags: single-review mode hides both toolbar items,
                // while list mode below shows only the second.
                hideToolBarItems(false, false);
                loadOneReview();
            } else {
                hideToolBarItems(false, true);
                loadAccountUserData();
                // initialize scroll listener
                EndlessRecyclerViewScrollListener scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
                    @Override
                    public void onLoadMore(int page, int totalItemsCount, int lastVisibleItemPosition, RecyclerView view) {
                        // Once a short page has marked the end, further scrolling does nothing.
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
     * Both admin actions dismiss the sheet first and then open a confirmation dialog; nothing is
     * written until that dialog is confirmed.
     */
    private void openAdminBottomSheet(final int position) {
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(UserReviewsActivity.this);
        bottomSheetDialog.setContentView(R.layout.admin_comments_bottom_sheet);
        bottomSheetDialog.setCancelable(true);
        bottomSheetDialog.setCanceledOnTouchOutside(true);
        bottomSheetDialog.setDismissWithAnimation(false);

        RelativeLayout delete = bottomSheetDialog.findViewById(R.id.admin_bottom_sheet_delete);
        RelativeLayout pan = bottomSheetDialog.findViewById(R.id.admin_bottom_sheet_pan);

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetDialog.dismiss();
                openDeleteDialog(position);
            }
        });

        pan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetDialog.dismiss();
                openPanDialog(position);
            }
        });

        bottomSheetDialog.show();
    }

    /**
     * Only the confirm button reaches panUser; cancel, back or an outside touch just close the
     * dialog.
     */
    private void openPanDialog(final int position) {
        Dialog dialog = new Dialog(UserReviewsActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog2);
        TextView headerText = dialog.findViewById(R.id.alert_header);
        TextView messageText = dialog.findViewById(R.id.alert_message);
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

        headerText.setText("حظر المستخدم!");
        messageText.setText("هل انت متأكد من الحظر؟");
        confirmText.setText("حظر");
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Sets banned to true on the review author's user document; the review list is left unchanged,
     * and the toast appears only when the update succeeds.
     */
    private void panUser(int position) {
        Map<String, Object> newMap = new HashMap<>();
        newMap.put("banned", true);

        FirebaseFirestore.getInstance().document("users/" + items.get(position).getUser_id()).update(newMap)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            Toast.makeText(UserReviewsActivity.this, "تم الحظر!", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * The account's profile is fetched before any review so addObjectToItems can stamp its name
     * and picture on every row; only after success does prepareLoading start the reviews query.
     */
    private void loadAccountUserData() {
        FirebaseFirestore.getInstance().document("users/" + accountUserId).get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            if (task.getResult() != null) {
                                userModel = task.getResult().toObject(UserModel.class);
                                prepareLoading();
                            }
                        } else {
                            showMessage("حدث خطأ ما.", R.drawable.error_icon);
                        }
                    }
                });
    }

    /**
     * Shared by the empty and error states; it hides the spinner and stops any pull-to-refresh
     * animation so the screen does not stay in a loading state.
     */
    private void showMessage(String error, int imageId) {
        errorLayout.setVisibility(View.VISIBLE);
        errorImage.setImageResource(imageId);
        errorText.setText(error);
        lottieAnimationView.setVisibility(View.GONE);
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * The filter sheet reaches this point without an earlier clearData, so clearing here is what
     * keeps a new sort order from appending to the old rows.
     */
    private void prepareLoading() {
        clearData();
        showLoading();
        loadUserReviews();
    }

    private void initRecyclerView() {
        // A one-column grid behaves as a plain vertical list, and the scroll listener works off
        // this layout manager.
        layoutManager = new GridLayoutManager(UserReviewsActivity.this, 1);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        adapter = new ReviewsAdapter(UserReviewsActivity.this, items);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Request code 1 comes only from the edit action in openBottomSheet; on RESULT_OK the screen
     * reloads in whichever mode it was opened.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                clearData();
                showLoading();
                if (getIntent().getStringExtra("reviewDocRef") != null) {
                    loadOneReview();
                } else {
                    loadAccountUserData();
                }
            }
        }
    }

    /**
     * Each of the three reasons checks for sign-in again because the sheet can be opened by a
     * guest.
     */
    private void openReportBottomSheet(final int position) {
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(UserReviewsActivity.this);
        bottomSheetDialog.setContentView(R.layout.review_report_bottom_sheet);
        bottomSheetDialog.setCancelable(true);
        bottomSheetDialog.setCanceledOnTouchOutside(true);
        bottomSheetDialog.setDismissWithAnimation(false);

        RelativeLayout spoiler = bottomSheetDialog.findViewById(R.id.spoiler_report);
        RelativeLayout offense = bottomSheetDialog.findViewById(R.id.offense_report);
        RelativeLayout spam = bottomSheetDialog.findViewById(R.id.spam_report);

        Objects.requireNonNull(spoiler).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (visitorUserId == null) {
                    Toast.makeText(UserReviewsActivity.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                } else {
                    bottomSheetDialog.dismiss();
                    // The confirmation toast is shown before the write is sent and does not depend
                    // on its result.
                    Toast.makeText(UserReviewsActivity.this, "تم الابلاغ", Toast.LENGTH_SHORT).show();
                    addReportToReview("spoiler", position);
                }
            }
        });

        Objects.requireNonNull(offense).setOnClickListener(new View.OnClickListener() {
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

        Objects.requireNonNull(spam).setOnClickListener(new View.OnClickListener() {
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
     * The report document is keyed by the visitor id, so each visitor keeps at most one report per
     * review and a later reason replaces the earlier one; callers must ensure visitorUserId is not
     * null.
     */
    private void addReportToReview(String report, final int position) {
        Map<String, Object> map = new HashMap<>();
        map.put("report", report);
        FirebaseFirestore.getInstance().document(items.get(position).getDocRef()).collection("reports")
                .document(visitorUserId).set(map);
    }

    /**
     * Owner-only sheet; edit passes the text, review path and anime id to AddReviewActivity under
     * request code 1, so a saved edit triggers the reload in onActivityResult.
     */
    private void openBottomSheet(final int position) {
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(UserReviewsActivity.this);
        bottomSheetDialog.setContentView(R.layout.review_menu_list_bottom_sheet);
        bottomSheetDialog.setCancelable(true);
        bottomSheetDialog.setCanceledOnTouchOutside(true);
        bottomSheetDialog.setDismissWithAnimation(false);

        RelativeLayout edit = bottomSheetDialog.findViewById(R.id.bottom_sheet_edit);
        RelativeLayout delete = bottomSheetDialog.findViewById(R.id.bottom_sheet_delete);

        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(UserReviewsActivity.this, AddReviewActivity.class);
                intent.putExtra("review_text", items.get(position).getReview_text());
                intent.putExtra("review_doc_ref",items.get(position).getDocRef());
                intent.putExtra("anime_id",items.get(position).getAnime_id());
                startActivityForResult(intent, 1);
                bottomSheetDialog.dismiss();
            }
        });

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetDialog.dismiss();
                openDeleteDialog(position);
            }
        });

        bottomSheetDialog.show();
    }

    /**
     * Used by both the owner sheet and the admin sheet; deleteReview runs only after confirm.
     */
    private void openDeleteDialog(final int position) {
        Dialog dialog = new Dialog(UserReviewsActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog2);
        TextView headerText = dialog.findViewById(R.id.alert_header);
        TextView messageText = dialog.findViewById(R.id.alert_message);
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

        headerText.setText("حذف المراجعة");
        messageText.setText("هل انت متأكد من الحذف؟");
        confirmText.setText("حذف");
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * The Firestore delete is sent without waiting, and the row is removed locally at once. The
     * position was captured when the menu opened, so it must still point at the same review.
     */
    private void deleteReview(final int position) {
        FirebaseFirestore.getInstance().document(items.get(position).getDocRef()).delete();
        items.remove(position);
        adapter.notifyItemRemoved(position);
    }

    /**
     * Liking your own review is ignored. The like document is keyed by the visitor id with a
     * server timestamp, and the local model and count change right away without waiting for the
     * write.
     */
    private void addLikeToReview(final int position) {
        if (items.get(position).getUser_id().equals(visitorUserId)) {
            return;
        }

        Map<String, Object> likeMap = new HashMap<>();
        likeMap.put("date", FieldValue.serverTimestamp());

        FirebaseFirestore.getInstance().document(items.get(position).getDocRef()).collection("likes")
                .document(visitorUserId).set(likeMap);

        // A local LikeModel marks the review as liked, so the next tap on the button goes to
        // removeLikeFromReview.
        items.get(position).setLikeModel(new LikeModel(visitorUserId));
        items.get(position).setLikes(items.get(position).getLikes() + 1);
        adapter.notifyItemChanged(position);
    }

    /**
     * Mirrors addLikeToReview: it deletes the visitor's like document and lowers the shown count
     * at once, for example from 5 to 4.
     */
    private void removeLikeFromReview(final int position) {
        if (items.get(position).getUser_id().equals(visitorUserId)) {
            return;
        }

        FirebaseFirestore.getInstance().document(items.get(position).getDocRef()).collection("likes").document(visitorUserId).delete();

        items.get(position).setLikeModel(null);
        items.get(position).setLikes(items.get(position).getLikes() - 1);
        adapter.notifyItemChanged(position);
    }

    /**
     * For example, a first page of 10 on an empty list stores (10, 0), and a second page of 10
     * after that stores (10, 10), which showResults turns into an insert of rows 10 to 19.
     */
    private void updateNewItemsCount(int newItemsCount, int firstItemToInsertPosition) {
        this.newItemsCount = newItemsCount;
        this.firstItemToInsertPosition = firstItemToInsertPosition;
    }

    /**
     * First page only: the cursor is null and the flag is false; later pages go through
     * loadMoreReviews.
     */
    private void loadUserReviews() {
        // get user reviews from firebase
        ReviewsQueries.getAllUserReviewsQuery(accountUserId, null, false, currentFilter).get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            // An empty first page shows the no-reviews message and stops before
                            // any like lookup or adapter insert.
                            if (task.getResult().size() == 0) {
                                showMessage("لا يوجد مراجعات.", R.drawable.error_icon);
                                return;
                            }

                            if (task.getResult() != null) {
                                // a variable to know the first item in new data to insert its location
                                updateNewItemsCount(task.getResult().size(), items.size());
                                for (DocumentSnapshot snapshot : task.getResult()) {
                                    // convert the snapshot to model object
                                    addObjectToItems(snapshot);
                                }
                                // This runs after the rows are added, and decides whether the
                                // scroll listener may ask for another page.
                                updateLastVisible(task);

                                // reviewsDataCounter is 0 after clearData, so likes are checked
                                // from the first row.
                                if (visitorUserId != null) {
                                    loadUserLikes(reviewsDataCounter);
                                } else {
                                    showResults();
                                }
                            }
                        } else {
                            // A failed query is read as the account hiding its reviews when the
                            // loaded profile's settings say so; any other failure gets the generic
                            // error screen.
                            if (!userModel.getSettings().isShow_reviews_to_users()) {
                                showMessage("هذا العضو لا يسمح بعرض المراجعات الخاصة به.", R.drawable.comments_diabled_icon);
                                return;
                            }
                            if (task.getException() != null) {
                                StaticMethods.printError(task.getException().getMessage());
                            }
                            errorInLoading();
                        }
                    }
                });
    }

    /**
     * The document path comes from the "reviewDocRef" extra. The userModel field is not loaded in
     * this mode, so the author is fetched afterwards by loadUserData.
     */
    private void loadOneReview() {
        FirebaseFirestore.getInstance().document(getIntent().getStringExtra("reviewDocRef")).get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            if (task.getResult() != null && task.getResult().exists()) {
                                updateNewItemsCount(1, items.size());
                                // convert the snapshot to model object
                                addObjectToItems(task.getResult());
                                // no more data to load
                                isLastItemReached = true;
                                loadUserData(reviewsDataCounter);
                            }
                            // A missing document, or one without a user_id field, shows the
                            // no-data message.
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
     * Continues from lastVisible with the flag set to true, using the same filter as the first
     * page.
     */
    private void loadMoreReviews() {
        // get user reviews from firebase
        ReviewsQueries.getAllUserReviewsQuery(accountUserId, lastVisible, true, currentFilter).get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            if (task.getResult() != null) {
                                // The like check starts one row before the first new row, so the
                                // last review already shown is checked again. For example, with 10
                                // rows the counter becomes 9 and a page of 10 gives lookups for
                                // rows 9 to 19.
                                reviewsDataCounter = items.size() - 1;
                                // a variable to know the first item in new data to insert its location
                                updateNewItemsCount(task.getResult().size(), items.size());

                                for (DocumentSnapshot snapshot : task.getResult()) {
                                    // convert the snapshot to model object
                                    addObjectToItems(snapshot);
                                }
                            }
                            // This runs even for an empty page; showResults then inserts a range
                            // of zero rows and hides the load-more bar.
                            if (visitorUserId != null) {
                                loadUserLikes(reviewsDataCounter);
                            } else {
                                showResults();
                            }
                            // A page shorter than the page size sets isLastItemReached here,
                            // ending further paging.
                            updateLastVisible(task);
                        } else {
                            // A failed page is only logged; the rows already shown stay as they
                            // are.
                            if (task.getException() != null) {
                                StaticMethods.printError(task.getException().getMessage());
                            }
                        }
                    }
                });
    }

    /**
     * For example, if the page size were 10, a result of 7 marks the end, while exactly 10 stores
     * the tenth document as the next cursor. A page that is exactly the last full one still stores
     * a cursor, and the following empty page then ends paging.
     */
    private void updateLastVisible(Task<QuerySnapshot> task) {
        if (task.getResult().size() < FireStoreHelper.REVIEWS_NUMBER_OF_ITEMS) {
            isLastItemReached = true;
        } else {
            // Any exception while reading the last document is only logged, and the previous
            // cursor is kept.
            try {
                lastVisible = task.getResult().getDocuments().get(task.getResult().size() - 1);
            } catch (Exception e) {
                StaticMethods.printError(e.getMessage());
            }
        }
    }

    /**
     * Generic load failure; the retry button in this layout reloads through initErrorLayout's
     * listener.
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

    /**
     * Shown only at startup when the connection check fails.
     */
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
     * Used only in single-review mode: it reads the author of the first row and attaches that
     * profile, then continues to like lookups or straight to showResults.
     */
    private void loadUserData(final int dataCounter) {
        FirebaseFirestore.getInstance().collection("users").document(items.get(0).getUser_id()).get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            // This local variable leaves the userModel field untouched.
                            UserModel userModel = task.getResult().toObject(UserModel.class);
                            items.get(0).setUserModel(userModel);
                            if (visitorUserId != null) {
                                loadUserLikes(reviewsDataCounter);
                            } else {
                                showResults();
                            }
                        } else {
                            errorInLoading();
                        }
                    }
                });
    }

    /**
     * Runs one query per row from dataCounter to the end, each filtering that review's likes by
     * the visitor id as the document id, so each query returns zero or one document.
     * Tasks.whenAllSuccess gives results in the order of the tasks, so result i belongs to row
     * dataCounter + i; for example, with dataCounter 9, result 0 marks row 9.
     */
    private void loadUserLikes(final int dataCounter) {
        final AtomicInteger localCounter = new AtomicInteger(dataCounter);
        // A list to combine Task's into it
        List<Task> tasks = new ArrayList<>();
        for (int i = dataCounter; i < items.size(); i++) {
            Task<QuerySnapshot> task = FirebaseFirestore.getInstance().document(items.get(i).getDocRef()).collection("likes")
                    .whereEqualTo(FieldPath.documentId(), visitorUserId)
                    .get();
            tasks.add(task);
        }
        // Pass the list to the whenAllSuccess method, the tasks should run fully asynchronously
        Task<List<QuerySnapshot>> animeDataTasks = Tasks.whenAllSuccess(tasks.toArray(new Task[0]));
        // If any lookup fails, the rows are still shown, only without like marks.
        animeDataTasks.addOnFailureListener(e -> showResults());
        animeDataTasks.addOnSuccessListener(querySnapshots -> {
            if (querySnapshots.size() > 0) {
                for (int i = 0; i < querySnapshots.size(); i++) {
                    for (DocumentSnapshot snapshot : querySnapshots.get(i)) {
                        if (snapshot != null) {
                            // convert the snapshot to model object
                            LikeModel likeModel = snapshot.toObject(LikeModel.class);
                            items.get(localCounter.get()).setLikeModel(likeModel);
                        }
                    }
                    // The counter advances once per query result, even when it is empty, so later
                    // results stay aligned with their rows.
                    localCounter.getAndIncrement();
                }
                showResults();
            }
        });
    }

    /**
     * Announces only the range recorded by updateNewItemsCount, so existing rows are not rebound;
     * it also hides the spinner, the load-more bar and any refresh animation.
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
     * Builds the Firestore path from the anime_id field and the document id, the path that likes,
     * replies, reports, edit and delete all use. A snapshot that maps to null is skipped.
     */
    private void addObjectToItems(DocumentSnapshot snapshot) {
        ReviewModel reviewModel = snapshot.toObject(ReviewModel.class);
        if (reviewModel != null) {
            reviewModel.setDocRef("anime_list/" + snapshot.getString("anime_id") + "/reviews/" + snapshot.getId());
            // Only list mode has a loaded profile, so every review there is stamped with the
            // account owner's name and picture.
            if (userModel != null) {
                Map<String, Object> userMap = new HashMap<>();
                userMap.put("name", userModel.getUser_name());
                userMap.put("pic", userModel.getPic_uri());
                reviewModel.setUser(userMap);
            }
            reviewModel.setShowAnimeTag(true);
            items.add(reviewModel);
        }
    }

    /**
     * The retry button repeats the startup branch for the current mode after clearing state.
     */
    private void initErrorLayout() {
        errorLayout = findViewById(R.id.loading_error_layout);
        errorImage = findViewById(R.id.loading_error_image);
        errorText = findViewById(R.id.loading_error_message);
        errorBtn = findViewById(R.id.loading_error_btn);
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
     * Also hides any earlier error or message so the spinner is the only state shown.
     */
    public void showLoading() {
        lottieAnimationView.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
    }

    /**
     * The adapter is notified only when there were rows. All paging state is reset, so the next
     * load starts at row 0 with no cursor and no end flag.
     */
    public void clearData() {
        // clear previous data from list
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
     * Back navigation closes the activity, and the filter menu item opens the sort sheet.
     */
    private void initToolbar() {
        toolbar = findViewById(R.id.material_toolbar);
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
                if (item.getItemId() == R.id.menu_filter) {
                    openFilterBottomSheet();
                }
                return false;
            }
        });

    }

    /**
     * Each option sets currentFilter and then reloads through loadAccountUserData, which refetches
     * the profile and clears the list in prepareLoading before the first page of the new order
     * arrives.
     */
    private void openFilterBottomSheet() {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(UserReviewsActivity.this);
        bottomSheetDialog.setContentView(R.layout.posts_filter_list);
        bottomSheetDialog.setCancelable(true);
        bottomSheetDialog.setCanceledOnTouchOutside(true);
        bottomSheetDialog.setDismissWithAnimation(false);

        RelativeLayout recent = bottomSheetDialog.findViewById(R.id.recent_reviews_filter);
        RelativeLayout old = bottomSheetDialog.findViewById(R.id.old_reviews_filter);
        RelativeLayout best = bottomSheetDialog.findViewById(R.id.best_reviews_filter);

        recent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetDialog.dismiss();
                currentFilter = "new";
                loadAccountUserData();
            }
        });

        old.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetDialog.dismiss();
                currentFilter = "old";
                loadAccountUserData();
            }
        });

        best.setOnClickListener(new View.OnClickListener() {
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
     * The booleans are visibility values, so true shows an item. Items are taken by position, with
     * index 0 treated as the filter icon and index 1 as the add icon.
     */
    private void hideToolBarItems(boolean filter, boolean add) {
        MenuItem filterIcon = toolbar.getMenu().getItem(0);
        MenuItem addIcon = toolbar.getMenu().getItem(1);
        filterIcon.setVisible(filter);
        addIcon.setVisible(add);
        toolbar.invalidate();
    }
}
