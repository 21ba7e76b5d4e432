/*
 * Shows a paginated Firestore list of comments for an anime, episode, character or news item, or a
 * single comment when opened with a comment document path, and handles liking, reporting, editing,
 * deleting, closing replies and banning from that list. prepareLoading resets the shared state and
 * picks single-comment or collection mode from the launching intent. loadComments and
 * loadMoreComments fetch pages of 20 into the items list that backs the adapter. For a signed-in
 * user, loadUserLikes then fetches that user's like for each new comment before showResults tells
 * the adapter which range was inserted. Paging depends on lastVisible, isLastItemReached and the
 * insertion range, so every reload must go through clearData first.
 */
package com.example.animewitcher.activites;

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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.example.animewitcher.EndlessRecyclerViewScrollListener;
import com.example.animewitcher.R;
import com.example.animewitcher.activites.news.NewsListActivity;
import com.example.animewitcher.activites.user.UserProfileActivity;
import com.example.animewitcher.adapters.CommentsAdapter;
import com.example.animewitcher.characters.ViewCharacterActivity;
import com.example.animewitcher.models.CommentModel;
import com.example.animewitcher.reviews.WrapContentLinearLayoutManager;
import com.example.animewitcher.reviews.models.LikeModel;
import com.example.animewitcher.utils.SharedPrefHelper;
import com.example.animewitcher.utils.StaticMethods;
import com.example.animewitcher.utils.WitcherDialog;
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

public class CommentsActivity extends AppCompatActivity {

    /**
     * Read from SharedPrefHelper in onCreate and left null for visitors; a null value blocks
     * liking and reporting, always routes the list menu to the report sheet, and skips the like
     * lookup in loadUserLikes.
     */
    private String userId;

    /**
     * Firestore collection path of the comments, copied from the "commentsColRef" extra in
     * prepareLoading; getQuery queries it and the add menu forwards it, so it stays null in
     * single-comment mode.
     */
    private String commentsColRef;
    /**
     * These context ids and names are copied from intent extras in prepareLoading and only
     * forwarded to AddCommentActivity when a new comment is composed.
     */
    private String animeId, animeName;
    private String episodeId, episodeName;
    private String characterId, characterName;
    private String newId;
    private String NewLinkedAnimeId;

    private RecyclerView recyclerView;
    private ProgressBar lottieAnimationView;

    private CommentsAdapter adapter;
    private WrapContentLinearLayoutManager layoutManager;
    /**
     * The same list instance is handed to CommentsAdapter, so every change here must be followed
     * by the matching adapter notify call.
     */
    private List<CommentModel> items = new ArrayList<>();
    /**
     * Last document of the previous full page; getQuery(true) passes it to startAfter, so it must
     * be non-null before a load-more query runs.
     */
    private DocumentSnapshot lastVisible;

    /**
     * Index in items from which loadUserLikes starts its per-comment like queries; reset to 0 by
     * clearData so a fresh load checks every comment.
     */
    private int commentsDataCounter = 0;
    /**
     * Start position and count of the latest appended batch, recorded before appending so
     * showResults can call notifyItemRangeInserted for exactly that range.
     */
    private int firstItemToInsertPosition;
    private int newItemsCount;

    /**
     * Set when a page returns fewer than 20 documents or in single-comment mode; the scroll
     * listener then stops requesting more pages.
     */
    private boolean isLastItemReached;

    /**
     * One of the SharedPrefHelper listing constants; it selects the sort order in getQuery and
     * marks the active choice in the filter sheet.
     */
    private String currentFilter;

    private RelativeLayout errorLayout;
    private ImageView errorImage;
    private TextView errorText;
    private Button errorBtn;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout loadMoreLayout;
    private MaterialToolbar toolbar;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is used both for adding a comment from the toolbar and for editing from
        // the owner sheet, so a successful return from either reloads the whole list.
        if (resultCode == RESULT_OK && requestCode == 1) {
            prepareLoading();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);

        // Left null when no user id is stored, which puts the screen in visitor mode.
        if (SharedPrefHelper.getUserId(this) != null)
            userId = SharedPrefHelper.getUserId(this);

        initToolbar();

        lottieAnimationView = findViewById(R.id.lottie_animation_view);
        loadMoreLayout = findViewById(R.id.progress_bar_layout);
        recyclerView = findViewById(R.id.comments_recycler_view);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        initRecyclerView();
        initErrorLayout();
        // The listing choice is restored before any query runs, because getQuery reads
        // currentFilter without a null check.
        currentFilter = SharedPrefHelper.getPostsListingChoice(this, SharedPrefHelper.POSTS_LISTING_KEY);

            // Retry and pull-to-refresh both go through prepareLoading, which clears the list
            // before reloading.
            errorBtn.setOnClickListener(v -> prepareLoading());

            swipeRefreshLayout.setOnRefreshListener(this::prepareLoading);

            adapter.setOnItemClickListener(new CommentsAdapter.onItemClickListener() {
                @Override
                public void onAnimeNameTagClicked(int position) {
                    // The name tag opens the anime when the comment has an anime id, otherwise the
                    // character when it has a character id; with neither, the tap does nothing.
                    if (items.get(position).getAnime_id() != null) {
                        Intent intent = new Intent(CommentsActivity.this, AnimeDetailsActivity.class);
                        intent.putExtra("doc_ref", "anime_list/" + items.get(position).getAnime_id());
                        startActivity(intent);
                    } else if (items.get(position).getCharacter_id() != null) {
                        Intent intent = new Intent(CommentsActivity.this, ViewCharacterActivity.class);
                        intent.putExtra("doc_id", items.get(position).getCharacter_id());
                        intent.putExtra("name", items.get(position).getCharacter_name());
                        startActivity(intent);
                    }
                }

                @Override
                public void onEpisodeNameTagClicked(int position) {
                    Intent intent = new Intent(CommentsActivity.this, ServersActivity.class);
                    // Both paths are built from the comment's own anime and episode ids, so the
                    // servers screen and its comments point to that episode regardless of this
                    // screen's collection.
                    intent.putExtra("collection_ref", "anime_list/" + items.get(position).getAnime_id() + "/episodes/" + items.get(position).getEpisode_id() + "/servers");
                    intent.putExtra("commentsColRef", "anime_list/" + items.get(position).getAnime_id() + "/episodes/" + items.get(position).getEpisode_id() + "/comments");
                    intent.putExtra("anime_id", items.get(position).getAnime_id());
                    intent.putExtra("anime_name", items.get(position).getAnime_id());
                    intent.putExtra("episode_id", items.get(position).getEpisode_id());
                    intent.putExtra("episode_name", items.get(position).getEpisode_name());
                    intent.putExtra("bunny_server", "");
                    startActivity(intent);
                }

                @Override
                public void onLikeClicked(int position) {
                    if (userId == null) {
                        Toast.makeText(CommentsActivity.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                    } else {
                        // A null like model means the current user has not liked this comment, so
                        // the tap toggles between adding and removing the like.
                        if (items.get(position).getLikeModel() == null)
                            addLikeToComment(position);
                        else removeLikeFromComment(position);
                    }
                }

                @Override
                public void onListMenuClicked(int position) {
                    // Only the comment's author gets the edit, delete and close-replies sheet;
                    // other signed-in users and visitors get the report sheet.
                    if (userId != null)
                        if (items.get(position).getUser_id().equals(userId))
                            openBottomSheet(position);
                        else
                            openReportBottomSheet(position);
                    else
                        openReportBottomSheet(position);
                }

                @Override
                public void onLongListMenuClicked(int position) {
                    // A long press opens the moderation sheet only for two fixed user ids; for
                    // everyone else it does nothing.
                    if (userId != null)
                        if (userId.equals("8OIUSKrFl8HvlDW4UqCC") || userId.equals("Tzw8JRxBYyDFu9eYN5NY"))
                            openAdminBottomSheet(position);
                }

                @Override
                public void onNewsNameTagClicked(int position) {
                    Intent intent = new Intent(CommentsActivity.this, NewsListActivity.class);
                    startActivity(intent);
                }

                @Override
                public void onProfileClicked(int position) {
                    Intent intent = new Intent(CommentsActivity.this, UserProfileActivity.class);
                    if (userId != null && userId.equals(items.get(position).getUser_id())) {
                        intent.putExtra("view_type", "same_user");
                    } else {
                        intent.putExtra("view_type", "visitor");
                        intent.putExtra("user_id", items.get(position).getUser_id());
                    }
                    startActivity(intent);
                }

                @Override
                public void onRepliesClicked(int position) {
                    Intent intent = new Intent(CommentsActivity.this, RepliesActivity.class);
                    intent.putExtra("colRef", items.get(position).getDocRef() + "/replies");
                    intent.putExtra("replies_closed", items.get(position).isReplies_closed());
                    startActivity(intent);
                }
            });

            // Loads the next page when the list scrolls near its end; the flag check keeps it from
            // querying past the last page or in single-comment mode.
            final EndlessRecyclerViewScrollListener scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemCount, int firstVisibleItemPosition, RecyclerView view) {
                    if (!isLastItemReached) {
                        loadMoreLayout.setVisibility(View.VISIBLE);
                        loadMoreComments();
                    }
                }
            };

            recyclerView.addOnScrollListener(scrollListener);

        // With no connection, no query is made and the error layout offers a retry that calls
        // prepareLoading.
        if (StaticMethods.checkConnection(CommentsActivity.this)) {
            prepareLoading();

        } else {
            //There is no internet
            noConnection();
        }
    }

    /**
     * Sets up the toolbar: back finishes the screen, the add item opens the comment editor with
     * the current context ids, and the filter item opens the sort sheet.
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
                if (item.getItemId() == R.id.menu_add) {
                    Intent intent = new Intent(CommentsActivity.this, AddCommentActivity.class);
                    intent.putExtra("commentsColRef", commentsColRef);
                    if (animeId != null) {
                        intent.putExtra("animeId", animeId);
                        intent.putExtra("anime_name", animeName);
                    }
                    if (episodeId != null) {
                        intent.putExtra("episode_name", episodeName);
                        intent.putExtra("episode_id", episodeId);
                    }
                    if (characterId != null) {
                        intent.putExtra("characterId", characterId);
                        intent.putExtra("characterName", characterName);
                    }
                    // For a news item, the linked anime id goes under the same "animeId" key as an
                    // anime context.
                    if (newId != null) {
                        intent.putExtra("newId", newId);
                        if (NewLinkedAnimeId != null) {
                            intent.putExtra("animeId", NewLinkedAnimeId);
                        }
                    }
                    // Request code 1 makes onActivityResult reload the list after a comment is
                    // posted.
                    startActivityForResult(intent, 1);
                } else if (item.getItemId() == R.id.menu_filter) {
                    openFilterBottomSheet();
                }
                return false;
            }
        });
    }

    /**
     * Hides the first two toolbar menu items (add and filter by the handler above) in
     * single-comment mode, where neither applies; this needs the menu to already hold at least two
     * items.
     */
    private void hideToolBarItems() {
        MenuItem item1 = toolbar.getMenu().getItem(0);
        MenuItem item2 = toolbar.getMenu().getItem(1);

        item1.setVisible(false);
        item2.setVisible(false);

        toolbar.invalidate();
    }

    private void initErrorLayout() {
        errorLayout = findViewById(R.id.loading_error_layout);
        errorImage = findViewById(R.id.loading_error_image);
        errorText = findViewById(R.id.loading_error_message);
        errorBtn = findViewById(R.id.loading_error_btn);
    }

    /**
     * The adapter is bound to the shared items list, so later appends and removals only need
     * notify calls, not a new adapter.
     */
    private void initRecyclerView() {
        layoutManager = new WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        adapter = new CommentsAdapter(this, items);

        recyclerView.setAdapter(adapter);
    }

    public void showLoading() {
        lottieAnimationView.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
    }

    /**
     * Reveals the list and announces only the latest batch as inserted; for example, with 20 items
     * already shown and 20 more appended, it notifies positions 20 to 39.
     */
    private void showResults() {
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
        loadMoreLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        adapter.notifyItemRangeInserted(firstItemToInsertPosition, newItemsCount);
        lottieAnimationView.setVisibility(View.GONE);
    }

    /**
     * Error state for a missing connection, which also stops an ongoing pull-to-refresh indicator.
     */
    private void noConnection() {
        //No Internet Connection Error
        errorLayout.setVisibility(View.VISIBLE);
        errorImage.setImageResource(R.drawable.wifi_of_icon);
        errorText.setText("لا يوجد اتصال بالانترنت");
        lottieAnimationView.setVisibility(View.GONE);
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Empty state, used when the first page returns nothing.
     */
    private void noResult() {
        errorLayout.setVisibility(View.VISIBLE);
        errorImage.setImageResource(R.drawable.error_icon);
        errorText.setText("لا يوجد تعليقات");
        lottieAnimationView.setVisibility(View.GONE);
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Shows the message in the error layout and hides the list; also used as a wait notice while
     * comment user data is being refreshed.
     */
    private void errorInLoading(String message) {
        errorLayout.setVisibility(View.VISIBLE);
        errorImage.setImageResource(R.drawable.cancle_icon);
        errorText.setText(message);
        recyclerView.setVisibility(View.INVISIBLE);
        lottieAnimationView.setVisibility(View.GONE);
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * First-page load: appends the documents, sets the paging cursor, then either starts a
     * user-data refresh, fetches the user's likes, or shows results straight away.
     */
    private void loadComments() {
        getQuery(false).get().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // The empty state is used only when both the result and the list are empty, so an
                // empty page after earlier data does not blank the screen.
                if (task.getResult().size() == 0 && items.size() == 0) {
                    noResult();
                    return;
                }

                if (task.getResult() != null) {
                    // The insertion start is the list size before appending; on a fresh load that
                    // is 0, so 20 documents give the range 0 to 19.
                    updateNewItemsCount(task.getResult().size(), items.size());

                    for (DocumentSnapshot documentSnapshot : task.getResult()) {
                        addObjectToItems(documentSnapshot, false);
                    }
                    updateLastVisible(task);

                    // If any comment lacks its embedded user data, the cloud function is asked to
                    // refresh the collection and the screen waits for a manual retry instead of
                    // showing incomplete rows.
                    for (CommentModel commentModel : items) {
                        if (commentModel.getUser() == null) {
                            //Update users data for comments
                            errorInLoading("جاري تحديث التعليقات , برجاء الانتظار بضع ثواني ثم اضغط اعادة المحاولة");
                            updateCommentsUserData();
                            return;
                        }
                    }

                    // commentsDataCounter is 0 after clearData, so the like lookup covers every
                    // comment in the first page.
                    if (userId != null)
                        loadUserLikes(commentsDataCounter);
                    else showResults();

                } else {
                    errorInLoading("خطأ في تحميل البيانات");
                }
            } else {
                //Task isn't successful
                if (task.getException() != null)
                    StaticMethods.printError(task.getException().getMessage());
                errorInLoading("خطأ في تحميل البيانات");
            }
        });
    }

    /**
     * Single-comment mode: loads one document by path, marks its tags as visible, and disables
     * paging by setting isLastItemReached.
     */
    private void loadOneComment(String docRef) {
        FirebaseFirestore.getInstance()
                .document(docRef).get().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                if (task.getResult() != null) {
                    updateNewItemsCount(1, items.size());
                    addObjectToItems(task.getResult(), true);
                    isLastItemReached = true;

                    for (CommentModel commentModel : items) {
                        if (commentModel.getUser() == null) {
                            //Update users data for comments
                            errorInLoading("جاري تحديث التعليقات , برجاء الانتظار بضع ثواني ثم اضغط اعادة المحاولة");
                            updateCommentsUserData();
                            return;
                        }
                    }
                    if (userId != null)
                        loadUserLikes(commentsDataCounter);
                    else showResults();
                }
                // Runs even after the branch above, so a missing document, or one without a
                // user_id field, ends in the empty state.
                if (task.getResult() == null || task.getResult().get("user_id") == null)
                    noResult();
            } else {
                //Task isn't successful
                if (task.getException() != null)
                    StaticMethods.printError(task.getException().getMessage());
                errorInLoading("خطأ في تحميل البيانات");
            }
        });
    }

    /**
     * Next-page load that starts after lastVisible and appends to the existing list; on failure it
     * only logs the error.
     */
    private void loadMoreComments() {
        getQuery(true).get().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // The like lookup starts at the index of the item that was last before this page,
                // and loadUserLikes pairs results with items from that same index.
                commentsDataCounter = items.size() - 1;
                // Records the old list size as the insertion start; with 20 items shown and 15 new
                // documents, showResults notifies positions 20 to 34.
                updateNewItemsCount(task.getResult().size(), items.size());
                if (task.getResult() != null) {
                    for (DocumentSnapshot documentSnapshot : task.getResult()) {
                        addObjectToItems(documentSnapshot, false);
                    }
                }
                // A page shorter than 20 ends paging; otherwise its last document becomes the next
                // cursor.
                updateLastVisible(task);

                for (CommentModel commentModel : items) {
                    if (commentModel.getUser() == null) {
                        //Update users data for comments
                        errorInLoading("جاري تحديث التعليقات , برجاء الانتظار بضع ثواني ثم اضغط اعادة المحاولة");
                        updateCommentsUserData();
                        break;
                    }
                }

                // Unlike the first-page load, this path goes on to the like lookup or showResults
                // even after a user-data refresh was requested.
                if (userId != null) //visitors don't have user likes
                    loadUserLikes(commentsDataCounter);
                else showResults();

            } else {
                //Task isn't successful
                if (task.getException() != null)
                    StaticMethods.printError(task.getException().getMessage());
            }
        });
    }

    /**
     * Maps a snapshot to a CommentModel and sets its document path, which later reads and writes
     * (likes, reports, delete, replies) all use; a snapshot that maps to null is skipped.
     */
    private void addObjectToItems(DocumentSnapshot documentSnapshot, boolean showTags) {
        CommentModel commentModel = documentSnapshot.toObject(CommentModel.class);
        if (commentModel != null) {
            // In single-comment mode the path is the extra itself; otherwise it is the collection
            // path plus the document id, for example "col/path" and id "abc" give "col/path/abc".
            if (getIntent().getStringExtra("commentDocRef") != null) {
                commentModel.setDocRef(getIntent().getStringExtra("commentDocRef"));
            } else if (getIntent().getStringExtra("commentsColRef") != null) {
                commentModel.setDocRef(commentsColRef + "/" + documentSnapshot.getId());
            }
            commentModel.setShowTags(showTags);
            items.add(commentModel);
        }
    }

    /**
     * Runs one query per comment from currentDataCounter to the end, each looking for a like
     * document whose id equals userId in that comment's likes subcollection.
     */
    private void loadUserLikes(int currentDataCounter) {
        List<Task<QuerySnapshot>> tasks = new ArrayList<>();

        for (int j = currentDataCounter; j < items.size(); j++) {
            tasks.add(FirebaseFirestore.getInstance()
                    .document(items.get(j).getDocRef())
                    .collection("likes")
                    .whereEqualTo(FieldPath.documentId(), userId).get());
        }

        // whenAllSuccess returns results in the order the tasks were added, so result k belongs to
        // items[currentDataCounter + k]; for example, with a counter of 19 and 40 items, 21
        // queries run and result 0 maps to items[19].
        Tasks.whenAllSuccess(tasks.toArray(new Task[0])).addOnSuccessListener(results -> {
            int i = currentDataCounter;
            if (results.size() > 0) {
                for (int k = 0; k < results.size(); k++) {
                    for (DocumentSnapshot documentSnapshot : (QuerySnapshot) results.get(k)) {
                        // Only like documents with a date field count as a like.
                        if (documentSnapshot.getTimestamp("date") != null) {
                            LikeModel likeModel = documentSnapshot.toObject(LikeModel.class);
                            items.get(i).setLikeModel(likeModel);
                        }
                    }
                    i++;
                }
                showResults();
            }
        }).addOnFailureListener(e -> {
            StaticMethods.printError(e.getMessage());
            showResults();
        });
    }

    /**
     * Asks the "update_all_comments" callable function to refresh the comments collection; the
     * call is not awaited, so the user retries once it has finished.
     */
    private void updateCommentsUserData() {
        Map<String, Object> map = new HashMap<>();
        if (getIntent().getStringExtra("commentDocRef") != null) {
            String commentRef = getIntent().getStringExtra("commentDocRef");
            // In single-comment mode the collection path is cut from the document path at
            // "/comments"; for example "a/b/comments/x" gives "a/b/comments".
            map.put("colRef", commentRef.substring(0, commentRef.indexOf("/comments")) + "/comments");
        } else if (getIntent().getStringExtra("commentsColRef") != null) {
            map.put("colRef", getIntent().getStringExtra("commentsColRef"));
        }
        map.put("push", true);
        FirebaseFunctions.getInstance()
                .getHttpsCallable("update_all_comments")
                .call(map);
    }

    /**
     * Pages hold 20 documents, so a shorter page means the end; a full page may still be the last,
     * in which case the next load-more returns empty and sets the flag then.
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
     * The parameter order is count first, then start position, which is the reverse of the field
     * order.
     */
    private void updateNewItemsCount(int newItemsCount, int firstItemToInsertPosition) {
        this.newItemsCount = newItemsCount;
        this.firstItemToInsertPosition = firstItemToInsertPosition;
    }

    /**
     * Builds the published-comments query for the current sort, newest first, oldest first, or by
     * likes for POSTS_BEST and any other value; with loadMore it continues after lastVisible.
     */
    private Query getQuery(boolean loadMore) {
        Boolean published = true;
        if (loadMore) {
            if (currentFilter.equals(SharedPrefHelper.POSTS_NEW)) {
                return FirebaseFirestore.getInstance()
                        .collection(commentsColRef)
                        .whereEqualTo("published", published)
                        .orderBy("date", Query.Direction.DESCENDING)
                        .limit(20)
                        .startAfter(lastVisible);
            } else if (currentFilter.equals(SharedPrefHelper.POSTS_OLD)) {
                return FirebaseFirestore.getInstance()
                        .collection(commentsColRef)
                        .whereEqualTo("published", published)
                        .orderBy("date", Query.Direction.ASCENDING)
                        .limit(20)
                        .startAfter(lastVisible);
            } else {
                return FirebaseFirestore.getInstance()
                        .collection(commentsColRef)
                        .whereEqualTo("published", published)
                        .orderBy("likes", Query.Direction.DESCENDING)
                        .limit(20)
                        .startAfter(lastVisible);
            }
        } else {
            if (currentFilter.equals(SharedPrefHelper.POSTS_NEW)) {
                return FirebaseFirestore.getInstance()
                        .collection(commentsColRef)
                        .whereEqualTo("published", published)
                        .orderBy("date", Query.Direction.DESCENDING)
                        .limit(20);
            } else if (currentFilter.equals(SharedPrefHelper.POSTS_OLD)) {
                return FirebaseFirestore.getInstance()
                        .collection(commentsColRef)
                        .whereEqualTo("published", published)
                        .orderBy("date", Query.Direction.ASCENDING)
                        .limit(20);
            } else {
                return FirebaseFirestore.getInstance()
                        .collection(commentsColRef)
                        .whereEqualTo("published", published)
                        .orderBy("likes", Query.Direction.DESCENDING)
                        .limit(20);
            }
        }
    }

    /**
     * Sort picker: the active choice gets a check mark, and picking one clears the list, reloads
     * from the first page with the new order, and stores the choice.
     */
    private void openFilterBottomSheet() {
        BottomSheetDialog bottomSheetDialog;
        bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.setContentView(R.layout.posts_filter_list);
        bottomSheetDialog.setCancelable(true);
        bottomSheetDialog.setCanceledOnTouchOutside(true);
        bottomSheetDialog.setDismissWithAnimation(false);


        RelativeLayout filter1 = bottomSheetDialog.findViewById(R.id.recent_reviews_filter);
        RelativeLayout filter2 = bottomSheetDialog.findViewById(R.id.old_reviews_filter);
        RelativeLayout filter3 = bottomSheetDialog.findViewById(R.id.best_reviews_filter);
        ImageView checkIcon1 = bottomSheetDialog.findViewById(R.id.bottom_sheet_check_mark1);
        ImageView checkIcon2 = bottomSheetDialog.findViewById(R.id.bottom_sheet_check_mark2);
        ImageView checkIcon3 = bottomSheetDialog.findViewById(R.id.bottom_sheet_check_mark3);

        //Show the check mark according to the current filter choice
        if (currentFilter.equals(SharedPrefHelper.POSTS_NEW))
            checkIcon1.setVisibility(View.VISIBLE);
        else if (currentFilter.equals(SharedPrefHelper.POSTS_OLD))
            checkIcon2.setVisibility(View.VISIBLE);
        else checkIcon3.setVisibility(View.VISIBLE);

        filter1.setOnClickListener(v -> {
            bottomSheetDialog.dismiss();
            currentFilter = SharedPrefHelper.POSTS_NEW;
            // clearData has to run before loadComments so the insertion range, cursor and like
            // counter start from zero for the new order.
            clearData();
            showLoading();
            loadComments();
            saveCurrentListing();
        });

        filter2.setOnClickListener(v -> {
            bottomSheetDialog.dismiss();
            currentFilter = SharedPrefHelper.POSTS_OLD;
            clearData();
            showLoading();
            loadComments();
            saveCurrentListing();
        });

        filter3.setOnClickListener(v -> {
            bottomSheetDialog.dismiss();
            currentFilter = SharedPrefHelper.POSTS_BEST;
            clearData();
            showLoading();
            loadComments();
            saveCurrentListing();
        });

        bottomSheetDialog.show();
    }

    /**
     * Owner menu for the comment at position: edit opens the editor with the current text, path
     * and spoiler flag, while delete and closing replies each ask for confirmation first.
     */
    private void openBottomSheet(int position) {
        BottomSheetDialog bottomSheetDialog;
        bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.setContentView(R.layout.review_menu_list_bottom_sheet);
        bottomSheetDialog.setCancelable(true);
        bottomSheetDialog.setCanceledOnTouchOutside(true);
        bottomSheetDialog.setDismissWithAnimation(false);

        RelativeLayout editBtn = bottomSheetDialog.findViewById(R.id.bottom_sheet_edit);
        RelativeLayout deleteBtn = bottomSheetDialog.findViewById(R.id.bottom_sheet_delete);
        RelativeLayout stopReplies = bottomSheetDialog.findViewById(R.id.bottom_sheet_stop_replies);

        editBtn.setOnClickListener(v -> {
            Intent intent = new Intent(CommentsActivity.this, AddCommentActivity.class);
            intent.putExtra("comment_text", items.get(position).getComment());
            intent.putExtra("commentDocRef", items.get(position).getDocRef());
            intent.putExtra("spoiler", items.get(position).isSpoiler());
            // Request code 1 makes onActivityResult reload the list after a successful edit.
            startActivityForResult(intent, 1);
            bottomSheetDialog.dismiss();
        });

        deleteBtn.setOnClickListener(v -> {
            bottomSheetDialog.dismiss();
            WitcherDialog witcherDialog = new WitcherDialog();
            witcherDialog.openConfirmDialog(this, "حذف", "هل انت متأكد من حذف التعليق؟", "حذف").show();
            witcherDialog.setOnClickListener(new WitcherDialog.onClickListener() {
                @Override
                public void onConfirmClicked() {
                    deleteComment(position);
                }

                @Override
                public void onCancelClicked() {
                    //no code here
                }
            });
        });

        stopReplies.setOnClickListener(v -> {
            bottomSheetDialog.dismiss();
            WitcherDialog witcherDialog = new WitcherDialog();
            witcherDialog.openConfirmDialog(this, "ايقاف", "هل انت متأكد من ايقاف الردود؟", "ايقاف").show();
            witcherDialog.setOnClickListener(new WitcherDialog.onClickListener() {
                @Override
                public void onConfirmClicked() {
                    stopReplies(position);
                }

                @Override
                public void onCancelClicked() {
                    //no code here
                }
            });
        });

        bottomSheetDialog.show();

    }

    /**
     * Moderation menu with delete, ban and close-replies actions, each behind a confirmation
     * dialog.
     */
    private void openAdminBottomSheet(int position) {
        BottomSheetDialog bottomSheetDialog;
        bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.setContentView(R.layout.admin_comments_bottom_sheet);
        bottomSheetDialog.setCancelable(true);
        bottomSheetDialog.setCanceledOnTouchOutside(true);
        bottomSheetDialog.setDismissWithAnimation(false);

        RelativeLayout deleteBtn = bottomSheetDialog.findViewById(R.id.admin_bottom_sheet_delete);
        RelativeLayout panUserBtn = bottomSheetDialog.findViewById(R.id.admin_bottom_sheet_pan);
        RelativeLayout stopReplies = bottomSheetDialog.findViewById(R.id.bottom_sheet_stop_replies);

        deleteBtn.setOnClickListener(v -> {
            bottomSheetDialog.dismiss();
            WitcherDialog witcherDialog = new WitcherDialog();
            witcherDialog.openConfirmDialog(this, "حذف", "هل انت متأكد من حذف التعليق؟", "حذف").show();
            witcherDialog.setOnClickListener(new WitcherDialog.onClickListener() {
                @Override
                public void onConfirmClicked() {
                    deleteComment(position);
                }

                @Override
                public void onCancelClicked() {
                    //no code here
                }
            });
        });

        panUserBtn.setOnClickListener(v -> {
            bottomSheetDialog.dismiss();
            // Get conformation from admin
            bottomSheetDialog.dismiss();
            WitcherDialog witcherDialog = new WitcherDialog();
            witcherDialog.openConfirmDialog(this, "حظر!", "هل انت متأكد من حظر المستخدم؟", "حظر").show();
            witcherDialog.setOnClickListener(new WitcherDialog.onClickListener() {
                @Override
                public void onConfirmClicked() {
                    panUser(position);
                }

                @Override
                public void onCancelClicked() {
                    //no code here
                }
            });
        });

        stopReplies.setOnClickListener(v -> {
            bottomSheetDialog.dismiss();
            WitcherDialog witcherDialog = new WitcherDialog();
            witcherDialog.openConfirmDialog(this, "ايقاف", "هل انت متأكد من ايقاف الردود؟", "ايقاف").show();
            witcherDialog.setOnClickListener(new WitcherDialog.onClickListener() {
                @Override
                public void onConfirmClicked() {
                    stopReplies(position);
                }

                @Override
                public void onCancelClicked() {
                    //no code here
                }
            });
        });

        bottomSheetDialog.show();

    }

    /**
     * Report menu; each reason needs a signed-in user and writes a report under the comment, keyed
     * by the reporter's id.
     */
    private void openReportBottomSheet(int position) {
        BottomSheetDialog bottomSheetDialog;
        bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.setContentView(R.layout.review_report_bottom_sheet);
        bottomSheetDialog.setCancelable(true);
        bottomSheetDialog.setCanceledOnTouchOutside(true);
        bottomSheetDialog.setDismissWithAnimation(false);

        RelativeLayout spoilerReport = bottomSheetDialog.findViewById(R.id.spoiler_report);
        RelativeLayout offenseReport = bottomSheetDialog.findViewById(R.id.offense_report);
        RelativeLayout spamReport = bottomSheetDialog.findViewById(R.id.spam_report);

        Objects.requireNonNull(spoilerReport).setOnClickListener(v -> {
            if (userId == null) {
                Toast.makeText(CommentsActivity.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
            } else {
                bottomSheetDialog.dismiss();
                Toast.makeText(CommentsActivity.this, "تم الابلاغ", Toast.LENGTH_SHORT).show();
                addReportToReview("spoiler", position);
            }
        });

        Objects.requireNonNull(offenseReport).setOnClickListener(v -> {
            if (userId == null) {
                Toast.makeText(CommentsActivity.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
            } else {
                bottomSheetDialog.dismiss();
                Toast.makeText(CommentsActivity.this, "تم الابلاغ", Toast.LENGTH_SHORT).show();
                addReportToReview("offense", position);
            }
        });

        Objects.requireNonNull(spamReport).setOnClickListener(v -> {
            if (userId == null) {
                Toast.makeText(CommentsActivity.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
            } else {
                bottomSheetDialog.dismiss();
                Toast.makeText(CommentsActivity.this, "تم الابلاغ", Toast.LENGTH_SHORT).show();
                addReportToReview("spam", position);
            }
        });

        bottomSheetDialog.show();
    }

    /**
     * Removes the row at once without waiting for the Firestore delete to finish, so a failed
     * delete only shows up after a reload.
     */
    private void deleteComment(int position) {
        FirebaseFirestore.getInstance().document(items.get(position).getDocRef()).delete();
        items.remove(position);
        adapter.notifyItemRemoved(position);
    }

    /**
     * Sets replies_closed on the comment document and, after success only, on the local model, so
     * the replies screen gets the flag on the next tap.
     */
    private void stopReplies(int position) {
        Map<String, Object> map = new HashMap<>();
        map.put("replies_closed", true);
        FirebaseFirestore.getInstance()
                .document(items.get(position).getDocRef())
                .update(map).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    Toast.makeText(CommentsActivity.this, "تم الايقاف", Toast.LENGTH_SHORT).show();
                    items.get(position).setReplies_closed(true);
                }
            }
        });
    }

    /**
     * Ban writes a new auto-id document with the banned flag and a server timestamp to the user's
     * settings subcollection, then after success sets banned on the user document itself.
     */
    private void panUser(int position) {
        Map<String, Object> panModel = new HashMap<>();
        panModel.put("banned", true);
        panModel.put("date", FieldValue.serverTimestamp());
        FirebaseFirestore.getInstance()
                .collection("users/" + items.get(position).getUser_id() + "/settings")
                .document()
                .set(panModel).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    Toast.makeText(CommentsActivity.this, "تم الحظر!", Toast.LENGTH_SHORT).show();
                    // The position is read again inside the callback, so the user id comes from
                    // whatever item sits at that index when the write finishes.
                    FirebaseFirestore.getInstance().document("users/" + items.get(position).getUser_id()).update("banned", true);
                }
            }
        });
    }

    /**
     * Users cannot like their own comments; otherwise the like document keyed by userId is written
     * and the local count and like model are updated right away without waiting for the write.
     */
    private void addLikeToComment(int position) {
        if (items.get(position).getUser_id().equals(userId)) {
            return;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("date", FieldValue.serverTimestamp());
        // Using userId as the document id means a repeated like overwrites the same document
        // instead of adding another.
        FirebaseFirestore.getInstance().document(items.get(position).getDocRef()).collection("likes").document(userId).set(map);
        items.get(position).setLikeModel(new LikeModel(userId));
        items.get(position).setLikes(items.get(position).getLikes() + 1);
        adapter.notifyItemChanged(position);
    }

    /**
     * Mirror of addLikeToComment: deletes the like document keyed by userId and decrements the
     * local count without waiting for the delete.
     */
    private void removeLikeFromComment(int position) {
        if (items.get(position).getUser_id().equals(userId)) {
            return;
        }
        FirebaseFirestore.getInstance().document(items.get(position).getDocRef()).collection("likes").document(userId).delete();
        items.get(position).setLikeModel(null);
        items.get(position).setLikes(items.get(position).getLikes() - 1);
        adapter.notifyItemChanged(position);
    }

    /**
     * The report document id is the reporter's id, so a later report by the same user on the same
     * comment replaces the earlier reason.
     */
    private void addReportToReview(String report, int position) {
        Map<String, Object> map = new HashMap<>();
        map.put("report", report);
        FirebaseFirestore.getInstance()
                .document(items.get(position).getDocRef())
                .collection("reports")
                .document(userId).set(map).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                Toast.makeText(CommentsActivity.this, "تم الابلاغ", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Central reload: clears state, shows the loader, then picks single-comment mode when a
     * comment path is given, otherwise collection mode using the context extras.
     */
    private void prepareLoading() {
        clearData();
        showLoading();

        // The comment path takes priority over the collection path when both extras are present.
        if (getIntent().getStringExtra("commentDocRef") != null) {
            hideToolBarItems();
            loadOneComment(getIntent().getStringExtra("commentDocRef"));
        } else if (getIntent().getStringExtra("commentsColRef") != null) {
            commentsColRef = getIntent().getStringExtra("commentsColRef");
            if (getIntent().getStringExtra("animeId") != null) {
                animeId = getIntent().getStringExtra("animeId");
                animeName = getIntent().getStringExtra("anime_name");
            }
            if (getIntent().getStringExtra("episode_name") != null) {
                episodeName = getIntent().getStringExtra("episode_name");
                episodeId = getIntent().getStringExtra("episode_id");
            }
            if (getIntent().getStringExtra("characterId") != null) {
                characterId = getIntent().getStringExtra("characterId");
                characterName = getIntent().getStringExtra("characterName");
            }
            if (getIntent().getStringExtra("new_id") != null) {
                newId = getIntent().getStringExtra("new_id");
                if (getIntent().getStringExtra("linked_anime_id") != null) {
                    NewLinkedAnimeId = getIntent().getStringExtra("linked_anime_id");
                }
            }
            loadComments();
        }
    }

    /**
     * Empties the shared list, notifies the adapter, and resets the cursor, paging flag, like
     * counter and insertion range, all of which the next first-page load relies on.
     */
    public void clearData() {
        if (items.size() > 0)
            items.clear();
        adapter.notifyDataSetChanged();
        lastVisible = null;
        commentsDataCounter = 0;
        isLastItemReached = false;
        firstItemToInsertPosition = 0;
        newItemsCount = 0;
    }

    /**
     * Persists the sort choice under the same key that onCreate reads, so the next visit opens
     * with it.
     */
    private void saveCurrentListing() {
        SharedPrefHelper.saveStringData(this, SharedPrefHelper.POSTS_LISTING_KEY, currentFilter);
    }
}
