/*
 * Shows every comment that one account has written anywhere in the app, read from Firestore with a
 * collection-group query on "comments" filtered by user_id, and lets the viewer like, edit, delete
 * or report a comment, or open the anime, episode, character or news page it belongs to.
 * loadAccountUserData first fetches the account's user document and checks its show-comments
 * setting against the viewer; prepareLoading then resets the paging state and loadComments fetches
 * the first page of 20. addObjectToItems appends each page to items and rebuilds each comment's
 * document path from its fields. If a viewer is logged in, loadUserLikes marks which new comments
 * they liked before showResults tells the adapter about the inserted range. Scrolling calls
 * loadMoreComments, which continues after lastVisible until a short page sets isLastItemReached,
 * and refresh, retry, the filter sheet and a successful edit all restart from loadAccountUserData.
 */
package com.example.animewitcher.activites.comments;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.example.animewitcher.EndlessRecyclerViewScrollListener;
import com.example.animewitcher.R;
import com.example.animewitcher.activites.AnimeDetailsActivity;
import com.example.animewitcher.activites.ServersActivity;
import com.example.animewitcher.activites.UserProfileActivity;
import com.example.animewitcher.activites.news.NewsListActivity;
import com.example.animewitcher.characters.ViewCharacterActivity;
import com.example.animewitcher.models.CommentModel;
import com.example.animewitcher.models.user_models.UserModel;
import com.example.animewitcher.replies.RepliesActivity;
import com.example.animewitcher.reviews.WrapContentLinearLayoutManager;
import com.example.animewitcher.reviews.models.LikeModel;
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
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class UserCommentsActivity extends AppCompatActivity {
    /**
     * The same list instance is handed to CommentsAdapter in initRecyclerView, so every add,
     * remove or field change here must be followed by a matching adapter notify call.
     */
    private List<CommentModel> items = new ArrayList<>();
    private CommentsAdapter adapter;
    private WrapContentLinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private ImageView errorImage;
    private TextView errorText;
    private RelativeLayout errorLayout;
    private Button errorBtn;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar lottieAnimationView;
    private LinearLayout loadMoreLayout;
    /**
     * Set by updateLastVisible once a page comes back with fewer than 20 documents, checked by
     * onLoadMore, and reset by clearData.
     */
    private boolean isLastItemReached;
    /**
     * Paging cursor: the last document of the previous full page, used by startAfter in
     * getAllUserCommentsQuery. It is null after clearData.
     */
    private DocumentSnapshot lastVisible;
    /**
     * Index in items from which loadUserLikes starts checking likes. It is 0 for the first page,
     * and loadMoreComments sets it to items.size() - 1 before appending, so with 20 items loaded
     * it becomes 19.
     */
    private int commentsDataCounter = 0;
    /**
     * Range that showResults passes to notifyItemRangeInserted. With 20 items shown and a second
     * page of 20 arriving, these become 20 and 20.
     */
    private int firstItemToInsertPosition, newItemsCount;
    /**
     * Profile of the account whose comments are listed. addObjectToItems reads its name and
     * picture, so it must be loaded before any page of comments is processed.
     */
    private UserModel userModel;
    /**
     * Stays null when shared preferences hold no user id. Liking, reporting and the owner menu all
     * branch on this.
     */
    private String visitorUserId;
    private EndlessRecyclerViewScrollListener scrollListener;
    private String accountUserId;
    /**
     * "new" and "old" sort by date; any other value sorts by likes.
     */
    private String currentFilter = "new";
    private MaterialToolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_comments);
        // Reads the viewer's id from shared preferences. A viewer who is not logged in leaves the
        // field null.
        if (SharedPrefHelper.getUserId(UserCommentsActivity.this) != null) {
            visitorUserId = SharedPrefHelper.getUserId(UserCommentsActivity.this);
        }
        if (getIntent().getStringExtra("account_user_id") != null) {
            accountUserId = getIntent().getStringExtra("account_user_id");
        }

        // The toolbar is set up first because hideToolBarItems at the end of onCreate reads its
        // menu.
        initToolbar();
        lottieAnimationView = findViewById(R.id.lottie_animation_view);
        loadMoreLayout = findViewById(R.id.progress_bar_layout);
        recyclerView = findViewById(R.id.comments_recycler_view);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        // Must run before the adapter listener is attached and before the scroll listener is
        // built, since both use adapter and layoutManager.
        initRecyclerView();
        initErrorLayout();
        // When offline, only the no-connection layout is shown. The listeners are still registered
        // below, so the error button or pull-to-refresh can retry later, and the first load at the
        // end runs only when connected.
        boolean connected = StaticMethods.checkConnection(UserCommentsActivity.this);
        if (!connected) {
            noConnection();
        }
            // Retry restarts the whole chain, including the profile fetch and privacy check, not
            // just the comments query.
            errorBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadAccountUserData();
                }
            });
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    loadAccountUserData();
                }
            });
            // Every callback receives an adapter position and indexes items directly.
            adapter.setOnItemClickListener(new CommentsAdapter.onItemClickListener() {
                @Override
                public void onLikeClicked(int position) {
                    if (visitorUserId == null)
                        Toast.makeText(UserCommentsActivity.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                    else {//بسبب التحقق داخل الfunction نفسها
                        // A non-null LikeModel means the viewer has liked this comment.
                        // loadUserLikes or addLikeToComment sets it, so a click toggles between
                        // adding and removing the like.
                        if (items.get(position).getLikeModel() == null) {
                            //تسجيل اعجاب
                            addLikeToComment(position);
                        } else {
                            //الغاء اعجاب
                            removeLikeFromComment(position);
                        }

                    }

                }

                @Override
                public void onRepliesClicked(int position) {
                    // The replies collection path is the comment's document path, built in
                    // addObjectToItems, plus "/replies".
                    Intent i = new Intent(UserCommentsActivity.this, RepliesActivity.class);
                    i.putExtra("colRef", items.get(position).getDocRef() + "/replies");
                    startActivity(i);
                }

                @Override
                public void onListMenuClicked(int position) {
                    // The comment's owner, or the fixed user id compared here, gets the
                    // edit/delete sheet. Everyone else, including a viewer who is not logged in
                    // (equals(null) is false), gets the report sheet.
                    if (items.get(position).getUser_id().equals(visitorUserId) || "8OIUSKrFl8HvlDW4UqCC".equals(visitorUserId)) {
                        openBottomSheet(position);
                    } else {
                        //بلاغ المستخدم
                        openReportBottomSheet(position);
                    }
                }

                @Override
                public void onProfileClicked(int position) {
                    Intent i = new Intent(UserCommentsActivity.this, UserProfileActivity.class);
                    // Opening your own profile sends "same_user" with no id. Any other case,
                    // including no logged-in viewer, sends "visitor" plus the comment author's id.
                    if (visitorUserId != null){
                        if (visitorUserId.equals(items.get(position).getUser_id())){
                            i.putExtra("view_type", "same_user");
                        }else {
                            i.putExtra("view_type", "visitor");
                            i.putExtra("user_id", items.get(position).getUser_id());
                        }
                    }else {
                        i.putExtra("view_type", "visitor");
                        i.putExtra("user_id", items.get(position).getUser_id());
                    }
                    startActivity(i);
                }

                @Override
                public void onAnimeNameTagClicked(int position) {
                    // An anime id takes precedence over a character id. When neither is set, the
                    // click does nothing.
                    if (items.get(position).getAnime_id() != null) {
                        Intent i = new Intent(UserCommentsActivity.this, AnimeDetailsActivity.class);
                        i.putExtra("doc_ref", "anime_list/" + items.get(position).getAnime_id());
                        startActivity(i);
                    } else if (items.get(position).getCharacter_id() != null) {
                        Intent i = new Intent(UserCommentsActivity.this, ViewCharacterActivity.class);
                        i.putExtra("doc_id", items.get(position).getCharacter_id());
                        i.putExtra("name", items.get(position).getCharacter_name());
                        startActivity(i);
                    }
                }

                @Override
                public void onEpisodeNameTagClicked(int position) {
                    // Builds the episode's servers and comments subcollection paths from the
                    // comment's anime and episode ids.
                    Intent i = new Intent(UserCommentsActivity.this, ServersActivity.class);
                    i.putExtra("collection_ref", "anime_list/" + items.get(position).getAnime_id() + "/episodes/" + items.get(position).getEpisode_id() + "/servers");
                    i.putExtra("commentsColRef", "anime_list/" + items.get(position).getAnime_id() + "/episodes/" + items.get(position).getEpisode_id() + "/comments");
                    i.putExtra("anime_id", items.get(position).getAnime_id());
                    i.putExtra("anime_name", items.get(position).getAnime_id());
                    i.putExtra("episode_id", items.get(position).getEpisode_id());
                    i.putExtra("episode_name", items.get(position).getEpisode_name());
                    i.putExtra("bunny_server", "");
                    startActivity(i);
                }

                @Override
                public void onNewsNameTagClicked(int position) {
                    // Opens the news list screen; the clicked position is not used.
                    Intent i = new Intent(UserCommentsActivity.this, NewsListActivity.class);
                    startActivity(i);
                }
            });

            // onLoadMore fires as the list nears its end. The footer progress shown here is hidden
            // again in showResults.
            scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount, int lastVisibleItemPosition, RecyclerView view) {
                    if (!isLastItemReached) {
                        loadMoreLayout.setVisibility(View.VISIBLE);
                        loadMoreComments();
                    }
                }
            };
            recyclerView.addOnScrollListener(scrollListener);
            if (connected) {
                loadAccountUserData();
            }
            // Hides menu item 0 and shows item 1. This requires the toolbar menu to hold at least
            // two items, or getItem throws.
            hideToolBarItems(false, true);
    }

    /**
     * Fetches users/{accountUserId} and chooses between three outcomes. With no document or a
     * failed read it shows an error. If show_comments_to_users is false, it shows a message unless
     * the viewer is the account owner or the fixed id. Otherwise it loads comments. Because &&
     * binds tighter than ||, a null viewer always gets the message when the setting is off.
     */
    private void loadAccountUserData() {
        showLoading();
        FirebaseFirestore.getInstance().document("users/" + accountUserId).get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        if (task.isSuccessful() && task.getResult() != null) {
                            // toObject returns null when the document does not exist, which is
                            // handled as a loading error.
                            userModel = task.getResult().toObject(UserModel.class);
                            if (userModel == null) {
                                errorInLoading();
                            } else if (!userModel.getSettings().isShow_comments_to_users() && (visitorUserId == null || !visitorUserId.equals(accountUserId) && !visitorUserId.equals("8OIUSKrFl8HvlDW4UqCC"))) {
                                showMessage("هذا العضو لا يسمح بعرض التعليقات الخاصة به.", R.drawable.comments_diabled_icon);
                            } else {
                                prepareLoading();
                            }
                        } else {
                            errorInLoading();
                        }
                    }
                });
    }

    /**
     * Clears first so items is empty and the insert range starts at 0 before the first page
     * arrives.
     */
    private void prepareLoading() {
        clearData();
        showLoading();
        loadComments();
    }

    /**
     * Request code 1 comes only from the edit option in openBottomSheet. A successful edit reloads
     * everything so the changed text appears.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                loadAccountUserData();
            }
        }
    }

    private void initRecyclerView() {
        layoutManager = new WrapContentLinearLayoutManager(UserCommentsActivity.this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // Item changes do not alter the RecyclerView's own size, so it can skip re-measuring
        // itself when items are inserted or removed.
        recyclerView.setHasFixedSize(true);
        adapter = new CommentsAdapter(UserCommentsActivity.this, items);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Each of the three options needs a logged-in viewer. It then dismisses the sheet, shows a
     * toast and passes its reason key ("spoiler", "offense" or "spam") with the position to
     * addReportToReview.
     */
    private void openReportBottomSheet(int position) {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(UserCommentsActivity.this);
        bottomSheetDialog.setContentView(R.layout.review_report_bottom_sheet);
        bottomSheetDialog.setCancelable(true);
        bottomSheetDialog.setCanceledOnTouchOutside(true);
        bottomSheetDialog.setDismissWithAnimation(false);

        RelativeLayout spoiler = bottomSheetDialog.findViewById(R.id.spoiler_report);
        RelativeLayout offense = bottomSheetDialog.findViewById(R.id.offense_report);
        RelativeLayout spam = bottomSheetDialog.findViewById(R.id.spam_report);

        // requireNonNull throws if the inflated layout lacks the option's view id.
        Objects.requireNonNull(spoiler).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (visitorUserId == null) {
                    Toast.makeText(UserCommentsActivity.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                } else {
                    bottomSheetDialog.dismiss();
                    Toast.makeText(UserCommentsActivity.this, "تم الابلاغ", Toast.LENGTH_SHORT).show();
                    addReportToReview("spoiler", position);
                }
            }
        });

        Objects.requireNonNull(offense).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (visitorUserId == null) {
                    Toast.makeText(UserCommentsActivity.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                } else {
                    bottomSheetDialog.dismiss();
                    Toast.makeText(UserCommentsActivity.this, "تم الابلاغ", Toast.LENGTH_SHORT).show();
                    addReportToReview("offense", position);
                }
            }
        });

        Objects.requireNonNull(spam).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (visitorUserId == null) {
                    Toast.makeText(UserCommentsActivity.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                } else {
                    bottomSheetDialog.dismiss();
                    Toast.makeText(UserCommentsActivity.this, "تم الابلاغ", Toast.LENGTH_SHORT).show();
                    addReportToReview("spam", position);
                }
            }
        });
        bottomSheetDialog.show();

    }

    private void addReportToReview(String report, int position) {
    }

    /**
     * Owner menu. Edit launches AddCommentActivity with the text, document path and spoiler flag
     * under request code 1, and delete goes through a confirmation dialog first.
     */
    private void openBottomSheet(int position) {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(UserCommentsActivity.this);
        bottomSheetDialog.setContentView(R.layout.review_menu_list_bottom_sheet);
        bottomSheetDialog.setCancelable(true);
        bottomSheetDialog.setCanceledOnTouchOutside(true);
        bottomSheetDialog.setDismissWithAnimation(false);

        RelativeLayout edit = bottomSheetDialog.findViewById(R.id.bottom_sheet_edit);
        RelativeLayout delete = bottomSheetDialog.findViewById(R.id.bottom_sheet_delete);

        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(UserCommentsActivity.this, AddCommentActivity.class);
                i.putExtra("comment_text", items.get(position).getComment());
                i.putExtra("commentDocRef", items.get(position).getDocRef());
                i.putExtra("spoiler", items.get(position).isSpoiler());
                startActivityForResult(i, 1);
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

    private void openDeleteDialog(int position) {
        Dialog dialog = new Dialog(UserCommentsActivity.this);
        // Feature id 1 is Window.FEATURE_NO_TITLE. It has to be requested before setContentView.
        dialog.requestWindowFeature(1);
        dialog.setContentView(R.layout.alert_dialog2);

        TextView headerText = dialog.findViewById(R.id.alert_header);
        TextView messageText = dialog.findViewById(R.id.alert_message);
        TextView confirmText = dialog.findViewById(R.id.confirm_text);
        TextView cancelText = dialog.findViewById(R.id.cancel_text);

        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                deleteComment(position);
            }
        });
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        headerText.setText("حذف التعليق");
        messageText.setText("هل انت متأكد من الحذف؟");
        confirmText.setText("حذف");

        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Starts the Firestore delete without waiting for its result and removes the row locally at
     * once. The position must still be valid when the dialog is confirmed.
     */
    private void deleteComment(int position) {
        FirebaseFirestore.getInstance().document(items.get(position).getDocRef()).delete();
        items.remove(position);
        adapter.notifyItemRemoved(position);
    }

    /**
     * Returns early on the viewer's own comment. Otherwise it writes likes/{visitorUserId} with a
     * server timestamp. Keying the like by the viewer's id means a second like overwrites rather
     * than duplicates. The count is bumped locally, for example 4 to 5, without rereading the
     * document.
     */
    private void addLikeToComment(int position) {
        if (items.get(position).getUser_id().equals(visitorUserId)) {
            return;
        }
        Map<String, Object> likeMap = new HashMap<>();
        likeMap.put("date", FieldValue.serverTimestamp());
        FirebaseFirestore.getInstance().document(items.get(position).getDocRef()).collection("likes")
                .document(visitorUserId).set(likeMap);

        items.get(position).setLikeModel(new LikeModel(visitorUserId));
        items.get(position).setLikes(items.get(position).getLikes() + 1);
        adapter.notifyItemChanged(position);
    }

    /**
     * Also ignores the viewer's own comment. After deleting likes/{visitorUserId}, the local count
     * is lowered but never below zero: 5 becomes 4, while 1 or 0 becomes 0.
     */
    private void removeLikeFromComment(int position) {
        if (items.get(position).getUser_id().equals(visitorUserId)) {
            return;
        }
        FirebaseFirestore.getInstance().document(items.get(position).getDocRef()).collection("likes").document(visitorUserId).delete();

        items.get(position).setLikeModel(null);
        if (items.get(position).getLikes() >= 2)
            items.get(position).setLikes(items.get(position).getLikes() - 1);
        else
            items.get(position).setLikes(0);
        adapter.notifyItemChanged(position);

    }

    /**
     * Fetches the next page of 20 after lastVisible using the current filter. On failure it only
     * logs, so the footer progress stays visible.
     */
    private void loadMoreComments() {
        getAllUserCommentsQuery(true).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if (task.isSuccessful()) {
                    // Set before new documents are appended, so loadUserLikes begins its scan at
                    // this index.
                    commentsDataCounter = items.size() - 1;
                    if (task.getResult() != null) {
                        // Record the insert range before appending: new rows start at the old
                        // size.
                        updateNewItemsCount(task.getResult().size(), items.size());

                        for (DocumentSnapshot documentSnapshot : task.getResult()) {
                            addObjectToItems(documentSnapshot);
                        }
                    }
                    if (visitorUserId != null) {
                        loadUserLikes(commentsDataCounter);
                    } else {
                        showResults();
                    }
                    // Must run after each page so the next onLoadMore continues from this page's
                    // last document or stops.
                    updateLastVisible(task);
                } else {
                    if (task.getException() != null) {
                        StaticMethods.printError(task.getException().getMessage());
                    }
                }
            }
        });
    }

    private void updateNewItemsCount(int size, int firstPosition) {
        newItemsCount = size;
        firstItemToInsertPosition = firstPosition;
    }

    /**
     * Six query variants: the filter picks the sort field and direction, and moreItems adds
     * startAfter(lastVisible), so it needs a non-null cursor. The collection group spans every
     * subcollection named "comments", whether under anime, episodes, characters or news. The limit
     * of 20 pairs with the size check in updateLastVisible.
     */
    public Query getAllUserCommentsQuery(boolean moreItems) {
        if (moreItems) {
            if (currentFilter.equals("new")) {
                return FirebaseFirestore.getInstance().collectionGroup("comments")
                        .whereEqualTo("user_id", accountUserId).orderBy("date", Query.Direction.DESCENDING).limit(20).startAfter(lastVisible);
            } else if (currentFilter.equals("old")) {
                return FirebaseFirestore.getInstance().collectionGroup("comments")
                        .whereEqualTo("user_id", accountUserId).orderBy("date", Query.Direction.ASCENDING).limit(20).startAfter(lastVisible);
            } else {
                return FirebaseFirestore.getInstance().collectionGroup("comments")
                        .whereEqualTo("user_id", accountUserId).orderBy("likes", Query.Direction.DESCENDING).limit(20).startAfter(lastVisible);
            }
        } else {
            if (currentFilter.equals("new")) {
                return FirebaseFirestore.getInstance().collectionGroup("comments")
                        .whereEqualTo("user_id", accountUserId).orderBy("date", Query.Direction.DESCENDING).limit(20);
            } else if (currentFilter.equals("old")) {
                return FirebaseFirestore.getInstance().collectionGroup("comments")
                        .whereEqualTo("user_id", accountUserId).orderBy("date", Query.Direction.ASCENDING).limit(20);
            } else {
                return FirebaseFirestore.getInstance().collectionGroup("comments")
                        .whereEqualTo("user_id", accountUserId).orderBy("likes", Query.Direction.DESCENDING).limit(20);
            }
        }
    }


    /**
     * First-page load after prepareLoading. An empty result with an empty list shows the "no
     * comments" message instead of an empty list. A failed query logs its error and shows the
     * error layout.
     */
    private void loadComments() {
        getAllUserCommentsQuery(false).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if (task.isSuccessful()) {
                    // items was cleared in prepareLoading, so in this flow the check depends only
                    // on the query result size.
                    if (task.getResult().size() == 0 && items.size() == 0) {
                        showMessage("لا يوجد تعليقات", R.drawable.error_icon);
                    } else {
                        if (task.getResult() != null) {
                            updateNewItemsCount(task.getResult().size(), items.size());

                            for (DocumentSnapshot documentSnapshot : task.getResult()) {
                                addObjectToItems(documentSnapshot);
                            }
                            updateLastVisible(task);
                            if (visitorUserId != null) {
                                loadUserLikes(commentsDataCounter);
                            } else {
                                showResults();
                            }
                        } else {
                            errorInLoading();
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
     * A page shorter than 20 means nothing more to load. A full page stores its last document as
     * the cursor, for example document 19 of 20. When the last full page is also the final one,
     * the next load returns 0 documents and sets the flag then.
     */
    private void updateLastVisible(Task<QuerySnapshot> task) {
        if (task.getResult().size() < 20) {
            isLastItemReached = true;
        } else {
            try {
                lastVisible = task.getResult().getDocuments().get(task.getResult().size() - 1);
            } catch (Exception e) {
                StaticMethods.printError(e.getMessage());
            }
        }
    }

    /**
     * Used for non-error states such as a hidden or empty comment list. It replaces the spinner
     * with an image and text and stops any pull-to-refresh.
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

    private void errorInLoading() {
        errorLayout.setVisibility(View.VISIBLE);
        errorImage.setImageResource(R.drawable.cancle_icon);
        errorText.setText("خطأ في تحميل البيانات");
        lottieAnimationView.setVisibility(View.GONE);
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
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
     * Runs one query per item from dataCounter to the end. Each query filters that comment's likes
     * subcollection by document id equal to the viewer's id, so each returns at most one document.
     * whenAllSuccess returns results in task order, which is what lets the j-th result map to
     * index dataCounter + j.
     */
    private void loadUserLikes(int dataCounter) {
        List<Task> tasks = new ArrayList<>();
        for (int i = dataCounter; i < items.size(); i++) {
            Task<QuerySnapshot> task = FirebaseFirestore.getInstance().document(items.get(i).getDocRef())
                    .collection("likes").whereEqualTo(FieldPath.documentId(), visitorUserId).get();
            tasks.add(task);
        }
        Task<List<QuerySnapshot>> animeDataTasks = Tasks.whenAllSuccess(tasks.toArray(new Task[0]));
        animeDataTasks.addOnSuccessListener(querySnapshots -> {
            if (querySnapshots.size() > 0) {
                // each result belongs to the item at the same offset from dataCounter
                int localCounter = dataCounter;
                for (int j = 0; j < querySnapshots.size(); j++) {

                    for (DocumentSnapshot documentSnapshot : querySnapshots.get(j)) {
                        // Only a like document carrying a "date" timestamp counts as a like.
                        if (documentSnapshot.getTimestamp("date") != null) {
                            LikeModel likeModel = documentSnapshot.toObject(LikeModel.class);
                            items.get(localCounter).setLikeModel(likeModel);
                        }
                    }
                    localCounter++;
                }
                showResults();
            }
        });
        // If any single query fails, the whole batch fails. The page is still shown, just without
        // like state.
        animeDataTasks.addOnFailureListener(e -> {
            StaticMethods.printError(e.getMessage());
            showResults();
        });
    }

    /**
     * Stops refresh, hides the footer and main spinner, then announces the recorded range. The
     * first page of 20 gives notifyItemRangeInserted(0, 20).
     */
    private void showResults() {
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
        loadMoreLayout.setVisibility(View.GONE);
        adapter.notifyItemRangeInserted(firstItemToInsertPosition, newItemsCount);
        lottieAnimationView.setVisibility(View.GONE);
    }

    /**
     * Skips documents that cannot map to CommentModel. The collection-group result carries no
     * parent path here, so the path is rebuilt from fields in priority order: new_id, then
     * episode_id, then character_id, else a plain anime comment. For example, anime_id "a1",
     * episode_id "e3" and id "c9" give anime_list/a1/episodes/e3/comments/c9.
     */
    private void addObjectToItems(DocumentSnapshot documentSnapshot) {
        CommentModel commentModel = documentSnapshot.toObject(CommentModel.class);
        if (commentModel != null) {

            if (documentSnapshot.getString("new_id") != null) {
                commentModel.setDocRef("news/" + documentSnapshot.getString("new_id") + "/comments/" + documentSnapshot.getId());
            } else if (documentSnapshot.getString("episode_id") != null) {
                commentModel.setDocRef("anime_list/" + documentSnapshot.getString("anime_id") + "/episodes/" + documentSnapshot.getString("episode_id") + "/comments/" + documentSnapshot.getId());
            } else if (documentSnapshot.getString("character_id") != null) {
                commentModel.setDocRef("characters_list/" + documentSnapshot.getString("character_id") + "/comments/" + documentSnapshot.getId());
            } else {
                commentModel.setDocRef("anime_list/" + documentSnapshot.getString("anime_id") + "/comments/" + documentSnapshot.getId());
            }

            // All listed comments belong to the account, so the author name and picture come from
            // the already loaded userModel rather than per-comment reads.
            Map<String, Object> userMap = new HashMap<>();
            userMap.put("name", userModel.getUser_name());
            userMap.put("pic", userModel.getPic_uri());
            commentModel.setUser(userMap);
            commentModel.setShowTags(true);
            items.add(commentModel);
        }
    }


    private void initErrorLayout() {
        errorLayout = findViewById(R.id.loading_error_layout);
        errorImage = findViewById(R.id.loading_error_image);
        errorText = findViewById(R.id.loading_error_message);
        errorBtn = findViewById(R.id.loading_error_btn);
    }

    public void showLoading() {
        lottieAnimationView.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
    }

    /**
     * Resets all paging state. notifyDataSetChanged is only called when there were rows to drop.
     */
    public void clearData() {
        if (items.size() > 0) {
            items.clear();
            adapter.notifyDataSetChanged();
        }
        lastVisible = null;
        commentsDataCounter = 0;
        isLastItemReached = false;
        firstItemToInsertPosition = 0;
        newItemsCount = 0;
    }

    /**
     * The navigation icon closes the screen, and menu_filter opens the sort sheet. Returning false
     * leaves the click unconsumed.
     */
    private void initToolbar() {
        toolbar = findViewById(R.id.material_toolbar);
        toolbar.setTitle("التعليقات");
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
     * Each option sets currentFilter and reloads from the profile fetch. This reruns the privacy
     * check and replaces the list rather than appending to it.
     */
    private void openFilterBottomSheet() {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(UserCommentsActivity.this);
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
     * Visibility is applied by index, so it depends on the menu's item order.
     */
    private void hideToolBarItems(boolean firstVisible, boolean secondVisible) {
        MenuItem firstItem=toolbar.getMenu().getItem(0);
        MenuItem secondItem=toolbar.getMenu().getItem(1);
        firstItem.setVisible(firstVisible);
        secondItem.setVisible(secondVisible);
        toolbar.invalidate();
    }
}
