/*
 * Shows a paged list of Firestore comments, or a single comment, along with whether the current
 * user liked each one. It also lets the user like, report, edit, delete or add comments.
 * prepareLoading resets paging state and picks the mode from the intent. loadComments and
 * loadMoreComments then fetch 20 documents at a time through getQuery and map them with
 * addObjectToItems. After that, loadUserLikes marks the comments the user liked and showResults
 * tells the adapter about the new range. firstItemToInsertPosition and newItemsCount must be set
 * before items are appended, or the notified range is wrong. When a loaded comment lacks user
 * data, a cloud function is called and an error view asks for a retry.
 */
package com.example.animewitcher.activites.comments;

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
import androidx.recyclerview.widget.LinearLayoutManager;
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
import com.example.animewitcher.replies.RepliesActivity;
import com.example.animewitcher.reviews.WrapContentLinearLayoutManager;
import com.example.animewitcher.reviews.models.LikeModel;
import com.example.animewitcher.utils.SharedPrefHelper;
import com.example.animewitcher.utils.StaticMethods;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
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
 * Reads its mode from intent extras: commentDocRef selects one comment, and commentsColRef selects
 * a paged list, with optional anime, episode, character and news ids passed along.
 */
public class CommentsActivity extends AppCompatActivity {

    /**
     * Backing list for the adapter; clearData empties it and addObjectToItems appends to it. Its
     * positions are the item indexes that every click callback receives.
     */
    private List<CommentModel> items = new ArrayList<>();

    private CommentsAdapter adapter;

    private WrapContentLinearLayoutManager layoutManager;

    private RelativeLayout errorLayout;

    private MaterialToolbar toolbar;

    /**
     * Sort choice compared against SharedPrefHelper.POSTS_NEW and POSTS_OLD, with any other value
     * sorting by likes. It is read from preferences in onCreate and saved whenever the filter
     * sheet changes it.
     */
    private String currentFilter;

    /**
     * Spinner shown during a full load and hidden again by the result, empty and error paths.
     */
    private ProgressBar lottieAnimationView;

    /**
     * Footer shown while a further page loads; showResults hides it.
     */
    private LinearLayout loadMoreLayout;

    private SwipeRefreshLayout swipeRefreshLayout;

    private RecyclerView recyclerView;

    private Button errorBtn;

    private ImageView errorImage;

    private TextView errorText;

    /**
     * Firestore collection path of the comments in list mode. It builds each item's docRef and is
     * forwarded when adding a comment.
     */
    private String commentsColRef;

    private String animeId;

    private String episodeId;

    private String characterId;

    private String newId;

    /**
     * Anime id linked to a news item; the add screen receives it under the animeId key.
     */
    private String NewLinkedAnimeId;

    private String animeName;

    private String episodeName;

    private String characterName;

    /**
     * Signed-in user id, or null when nobody is signed in. Null blocks liking and reporting and
     * skips the like queries.
     */
    private String userId;

    /**
     * Last document of the previous full page, which getQuery(true) starts after; clearData resets
     * it to null.
     */
    private DocumentSnapshot lastVisible;

    /**
     * Set when a page returns fewer than 20 documents, or in single-comment mode, so the scroll
     * listener stops requesting more.
     */
    private boolean isLastItemReached;

    /**
     * Start position of the last appended batch, passed to notifyItemRangeInserted. With 20 items
     * held and 13 new documents it is 20, and newItemsCount is 13.
     */
    private int firstItemToInsertPosition;

    private int newItemsCount;

    //this counter is to indicate where we stand inside our list to get likes for users correctly
    //and without this counter if we want to know how many new items user needs to know if he have a like before
    //or he doesn't we gonna waste almost all of our reads.
    private int commentsDataCounter = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);
        // userId stays null for a signed-out user, which every like and report path checks.
        if (SharedPrefHelper.getUserId(this) != null) {
            userId = SharedPrefHelper.getUserId(this);
        }
        initToolbar();
        lottieAnimationView = findViewById(R.id.lottie_animation_view);
        loadMoreLayout = findViewById(R.id.progress_bar_layout);
        recyclerView = findViewById(R.id.comments_recycler_view);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        initRecyclerView();
        initErrorLayout();
        currentFilter = SharedPrefHelper.getPostsListingChoice(this, SharedPrefHelper.POSTS_LISTING_KEY);
        // Listeners are always set up; the first load runs only when a connection exists at start.
        boolean connected = StaticMethods.checkConnection(this);
        if (!connected) {
            noConnection();
        }
            errorBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    prepareLoading();
                }
            });
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    prepareLoading();
                }
            });
            // Each callback receives an adapter position and uses it directly as an index into
            // items.
            adapter.setOnItemClickListener(new CommentsAdapter.onItemClickListener() {
                @Override
                public void onLikeClicked(int item) {
                    // A null likeModel means the current user has not liked this comment, so the
                    // tap adds a like; otherwise it removes one.
                    if (userId == null) {
                        Toast.makeText(CommentsActivity.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                    } else if (items.get(item).getLikeModel() == null) {
                        addLikeToComment(item);
                    } else {
                        removeLikeFromComment(item);
                    }
                }

                @Override
                public void onRepliesClicked(int item) {
                    Intent i = new Intent(CommentsActivity.this, RepliesActivity.class);
                    // Replies live in a subcollection under the comment's own document path.
                    i.putExtra("colRef", items.get(item).getDocRef() + "/replies");
                    startActivity(i);
                }

                @Override
                public void onListMenuClicked(int item) {
                    if (userId != null) {
                        // The comment's author, or the one fixed user id, gets the edit and delete
                        // sheet. Everyone else, signed-out users included, gets the report sheet.
                        if (items.get(item).getUser_id().equals(userId) || userId.equals("8OIUSKrFl8HvlDW4UqCC")) {
                            openBottomSheet(item);
                        } else {
                            openReportBottomSheet(item);
                        }
                    } else {
                        openReportBottomSheet(item);
                    }
                }

                @Override
                public void onProfileClicked(int item) {
                    Intent i = new Intent(CommentsActivity.this, UserProfileActivity.class);
                    // A signed-out user or a different user opens the profile as a visitor with
                    // the author's id, while the author opens their own profile.
                    if (userId == null || !userId.equals(items.get(item).getUser_id())) {
                        i.putExtra("view_type", "visitor");
                        i.putExtra("user_id", items.get(item).getUser_id());
                    } else {
                        i.putExtra("view_type", "same_user");
                    }
                    startActivity(i);
                }

                @Override
                public void onAnimeNameTagClicked(int item) {
                    // The anime id takes priority over the character id, and with neither set the
                    // tap does nothing.
                    if (items.get(item).getAnime_id() != null) {
                        Intent i = new Intent(CommentsActivity.this, AnimeDetailsActivity.class);
                        i.putExtra("doc_ref", "anime_list/" + items.get(item).getAnime_id());
                        startActivity(i);
                    } else if (items.get(item).getCharacter_id() != null) {
                        Intent i = new Intent(CommentsActivity.this, ViewCharacterActivity.class);
                        i.putExtra("doc_id", items.get(item).getCharacter_id());
                        i.putExtra("name", items.get(item).getCharacter_name());
                        startActivity(i);
                    }
                }

                @Override
                public void onEpisodeNameTagClicked(int item) {
                    Intent i = new Intent(CommentsActivity.this, ServersActivity.class);
                    // Both paths come from the comment's anime and episode ids, for example
                    // anime_list/A/episodes/E/servers and anime_list/A/episodes/E/comments.
                    i.putExtra("collection_ref", "anime_list/" + items.get(item).getAnime_id()
                            + "/episodes/" + items.get(item).getEpisode_id() + "/servers");

                    i.putExtra("commentsColRef", "anime_list/" + items.get(item).getAnime_id()
                            + "/episodes/" + items.get(item).getEpisode_id() + "/comments");

                    i.putExtra("anime_id", items.get(item).getAnime_id());
                    i.putExtra("anime_name", items.get(item).getAnime_id());
                    i.putExtra("episode_id", items.get(item).getEpisode_id());
                    i.putExtra("episode_name", items.get(item).getEpisode_name());
                    i.putExtra("bunny_server", "");

                    startActivity(i);
                }

                @Override
                public void onNewsNameTagClicked(int item) {
                    // Opens the news list without passing which news item the comment belongs to.
                    Intent i = new Intent(CommentsActivity.this, NewsListActivity.class);
                    startActivity(i);
                }
            });
            EndlessRecyclerViewScrollListener scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount, int lastVisibleItemPosition, RecyclerView view) {
                    // Skips paging once the last page is known; showResults hides the load-more
                    // footer again.
                    if (!isLastItemReached) {
                        loadMoreLayout.setVisibility(View.VISIBLE);
                        loadMoreComments();
                    }
                }
            };
            recyclerView.addOnScrollListener(scrollListener);
            if (connected) {
                prepareLoading();
            }
    }

    /**
     * Resets state, shows the spinner and starts either the single-comment load or the first list
     * page. The extras are copied into fields so the add-comment menu can forward them. If neither
     * commentDocRef nor commentsColRef is present, no load starts.
     */
    private void prepareLoading() {
        clearData();
        showLoading();
        // commentDocRef takes priority when both extras are present, and in that mode the first
        // two toolbar menu items are hidden.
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
            // The linked anime id is read only when a news id is present.
            if (getIntent().getStringExtra("new_id") != null){
                newId = getIntent().getStringExtra("new_id");
                if (getIntent().getStringExtra("linked_anime_id") != null){
                    NewLinkedAnimeId = getIntent().getStringExtra("linked_anime_id");
                }
            }
            loadComments();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the add and the edit screens use request code 1, so a successful return from either
        // reloads everything from the first page.
        if (resultCode == RESULT_OK && requestCode == 1) {
            prepareLoading();
        }
    }

    private void initRecyclerView() {
        layoutManager = new WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        // Every change to items below is followed by a notify call on this adapter so positions
        // stay in step.
        adapter = new CommentsAdapter(this, items);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Report options for a comment the user did not write. Each option requires sign-in, then
     * dismisses the sheet and calls addReportToReview with its reason. A toast appears at once and
     * again when the write succeeds.
     */
    private void openReportBottomSheet(int item) {
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.setContentView(R.layout.review_report_bottom_sheet);
        bottomSheetDialog.setCancelable(true);
        bottomSheetDialog.setCanceledOnTouchOutside(true);
        bottomSheetDialog.setDismissWithAnimation(false);
        RelativeLayout spoilerReport = bottomSheetDialog.findViewById(R.id.spoiler_report);
        RelativeLayout offenseReport = bottomSheetDialog.findViewById(R.id.offense_report);
        RelativeLayout spamReport = bottomSheetDialog.findViewById(R.id.spam_report);
        // requireNonNull fails at once if the sheet layout lacks one of the three rows.
        Objects.requireNonNull(spoilerReport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (userId == null) {
                    Toast.makeText(CommentsActivity.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                } else {
                    bottomSheetDialog.dismiss();
                    Toast.makeText(CommentsActivity.this, "تم الابلاغ", Toast.LENGTH_SHORT).show();
                    addReportToReview("spoiler", item);
                }
            }
        });
        Objects.requireNonNull(offenseReport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (userId == null) {
                    Toast.makeText(CommentsActivity.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                } else {
                    bottomSheetDialog.dismiss();
                    Toast.makeText(CommentsActivity.this, "تم الابلاغ", Toast.LENGTH_SHORT).show();
                    addReportToReview("offense", item);
                }
            }
        });
        Objects.requireNonNull(spamReport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (userId == null) {
                    Toast.makeText(CommentsActivity.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                } else {
                    bottomSheetDialog.dismiss();
                    Toast.makeText(CommentsActivity.this, "تم الابلاغ", Toast.LENGTH_SHORT).show();
                    addReportToReview("spam", item);
                }
            }
        });
        bottomSheetDialog.show();
    }

    /**
     * Stores one report per user per comment, using userId as the document id. Reporting the same
     * comment again overwrites the earlier reason. Every caller checks first that userId is not
     * null.
     */
    private void addReportToReview(String report, int position) {
        Map<String, Object> map = new HashMap<>();
        map.put("report", report);
        FirebaseFirestore.getInstance().document(items.get(position).getDocRef())
                .collection("reports").document(userId).set(map)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            Toast.makeText(CommentsActivity.this, "تم الابلاغ", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }


    /**
     * Owner menu: edit opens AddCommentActivity prefilled with the text, doc path and spoiler flag
     * under request code 1, so a saved edit reloads the list through onActivityResult. Delete goes
     * through a confirmation dialog first.
     */
    private void openBottomSheet(int item) {
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.setContentView(R.layout.review_menu_list_bottom_sheet);
        bottomSheetDialog.setCancelable(true);
        bottomSheetDialog.setCanceledOnTouchOutside(true);
        bottomSheetDialog.setDismissWithAnimation(false);
        RelativeLayout editReview = bottomSheetDialog.findViewById(R.id.bottom_sheet_edit);
        RelativeLayout deleteReview = bottomSheetDialog.findViewById(R.id.bottom_sheet_delete);
        editReview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(CommentsActivity.this, AddCommentActivity.class);
                i.putExtra("comment_text", items.get(item).getComment());
                i.putExtra("commentDocRef", items.get(item).getDocRef());
                i.putExtra("spoiler", items.get(item).isSpoiler());
                startActivityForResult(i, 1);
                bottomSheetDialog.dismiss();
            }
        });
        deleteReview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetDialog.dismiss();
                openDeleteDialog(item);
            }
        });
        bottomSheetDialog.show();
    }

    /**
     * Confirmation dialog in which only the confirm button deletes; cancel or a back press just
     * closes it.
     */
    private void openDeleteDialog(int item) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog2);
        TextView dialogHeader = dialog.findViewById(R.id.alert_header);
        TextView dialogAlertMessage = dialog.findViewById(R.id.alert_message);
        TextView confirmBtn = dialog.findViewById(R.id.confirm_text);
        TextView cancelBtn = dialog.findViewById(R.id.cancel_text);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                deleteComment(item);
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialogHeader.setText("حذف التعليق");
        dialogAlertMessage.setText("هل انت متأكد من الحذف؟");
        confirmBtn.setText("حذف");
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Issues the Firestore delete and removes the item locally without waiting for the delete to
     * finish. item must still be a valid index into items.
     */
    private void deleteComment(int item) {
        FirebaseFirestore.getInstance().document(items.get(item).getDocRef()).delete();
        items.remove(item);
        adapter.notifyItemRemoved(item);
    }

    /**
     * Writes likes/{userId} with a server timestamp, which loadUserLikes later reads as a like
     * because it has a date. The like model and count change locally at once, so 4 likes shows 5
     * before the write completes.
     */
    private void addLikeToComment(int item) {
        if (items.get(item).getUser_id().equals(userId)) {
            //users can't like their own comments
        } else {
            Map<String, Object> map = new HashMap<>();
            map.put("date", FieldValue.serverTimestamp());
            FirebaseFirestore.getInstance().document(items.get(item).getDocRef())
                    .collection("likes").document(userId).set(map);
            items.get(item).setLikeModel(new LikeModel(userId));
            items.get(item).setLikes(items.get(item).getLikes() + 1);
            adapter.notifyItemChanged(item);
        }
    }

    /**
     * Mirror of addLikeToComment: deletes likes/{userId}, clears the like model and lowers the
     * shown count by one, for example 5 to 4.
     */
    private void removeLikeFromComment(int item) {
        if (items.get(item).getUser_id().equals(userId)) {
            //users can't unlike their own comments
        } else {
            FirebaseFirestore.getInstance().document(items.get(item).getDocRef())
                    .collection("likes").document(userId).delete();
            items.get(item).setLikeModel(null);
            items.get(item).setLikes(items.get(item).getLikes() - 1);
            adapter.notifyItemChanged(item);
        }
    }

    /**
     * Fetches the next page after lastVisible. commentsDataCounter is set to the last old index
     * before appending. With 20 items held, the like queries therefore start at index 19 and cover
     * that item plus the new ones. A failed fetch is only logged.
     */
    private void loadMoreComments() {
        getQuery(true).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if (task.isSuccessful()) {
                    commentsDataCounter = items.size() - 1;
                    // Must run before the loop appends, so firstItemToInsertPosition is the old
                    // list size.
                    updateNewItemsCount(task.getResult().size(), items.size());
                    if (task.getResult() != null) {
                        for (DocumentSnapshot documentSnapshot : task.getResult()) {
                            addObjectToItems(documentSnapshot,false);
                        }
                    }
                    updateLastVisible(task);
                    // Checks every held item, not just the new ones; one comment without embedded
                    // user data triggers the server-side update.
                    for (CommentModel commentModel : items){
                        if (commentModel.getUser() == null){
                            errorInLoading("جاري تحديث التعليقات , برجاء الانتظار بضع ثواني ثم اضغط اعادة المحاولة");
                            updateCommentsUserData();
                            break;
                        }
                    }
                    if (userId != null) {
                        loadUserLikes(commentsDataCounter);
                    } else {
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

    /**
     * Builds the comments query, 20 per page: newest first, oldest first, or most liked for any
     * other filter. With isNext it starts after lastVisible, so a previous full page must have set
     * that document.
     */
    private Query getQuery(boolean isNext) {
        if (isNext) {
            if (currentFilter.equals(SharedPrefHelper.POSTS_NEW)) {
                return FirebaseFirestore.getInstance().collection(commentsColRef)
                        .orderBy("date", Query.Direction.DESCENDING)
                        .limit(20L).startAfter(lastVisible);
            } else if (currentFilter.equals(SharedPrefHelper.POSTS_OLD)) {
                return FirebaseFirestore.getInstance().collection(commentsColRef)
                        .orderBy("date", Query.Direction.ASCENDING)
                        .limit(20L).startAfter(lastVisible);
            } else {
                return FirebaseFirestore.getInstance().collection(commentsColRef)
                        .orderBy("likes", Query.Direction.DESCENDING)
                        .limit(20L).startAfter(lastVisible);
            }
        } else {
            if (currentFilter.equals(SharedPrefHelper.POSTS_NEW)) {
                return FirebaseFirestore.getInstance().collection(commentsColRef)
                        .orderBy("date", Query.Direction.DESCENDING)
                        .limit(20L);
            } else if (currentFilter.equals(SharedPrefHelper.POSTS_OLD)) {
                return FirebaseFirestore.getInstance().collection(commentsColRef)
                        .orderBy("date", Query.Direction.ASCENDING)
                        .limit(20L);
            } else {
                return FirebaseFirestore.getInstance().collection(commentsColRef)
                        .orderBy("likes", Query.Direction.DESCENDING)
                        .limit(20L);
            }
        }
    }

    /**
     * Loads one comment by path, shown with its tags and with paging switched off. A missing
     * document yields no item because toObject returns null. That case, or a document without
     * user_id, ends in noResult.
     */
    private void loadOneComment(String docRef) {
        FirebaseFirestore.getInstance().document(docRef).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    if (task.getResult() != null) {
                        // Recorded before the add, so after clearData showResults inserts at
                        // position 0 with a count of 1.
                        updateNewItemsCount(1, items.size());
                        addObjectToItems(task.getResult(),true);
                        isLastItemReached = true;
                        for (CommentModel commentModel : items){
                            if (commentModel.getUser() == null){
                                errorInLoading("جاري تحديث التعليقات , برجاء الانتظار بضع ثواني ثم اضغط اعادة المحاولة");
                                updateCommentsUserData();
                                return;
                            }
                        }
                        if (userId != null) {
                            loadUserLikes(commentsDataCounter);
                        } else {
                            showResults();
                        }
                    }
                    if (task.getResult() == null) {
                        noResult();
                    } else {
                        if (task.getResult().get("user_id") == null) {
                            noResult();
                        }
                    }
                } else {
                    if (task.getException() != null) {
                        StaticMethods.printError(task.getException().getMessage());
                    }
                    errorInLoading("خطأ في تحميل البيانات");
                }
            }
        });
    }


    /**
     * Loads the first page. An empty result with an empty list shows the no-comments view.
     * Otherwise items are appended, paging state is updated and likes load from
     * commentsDataCounter, which clearData set to 0.
     */
    private void loadComments() {
        getQuery(false).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if (task.isSuccessful()) {
                    if (task.getResult().size() == 0 && items.size() == 0) {
                        noResult();
                    } else {
                        if (task.getResult() != null) {
                            updateNewItemsCount(task.getResult().size(), items.size());
                            for (DocumentSnapshot documentSnapshot : task.getResult()) {
                                addObjectToItems(documentSnapshot,false);
                            }
                            updateLastVisible(task);
                            // Returns at the first comment lacking user data, and the error view
                            // asks for a retry while the cloud function fills the data in.
                            for (CommentModel commentModel : items){
                                if (commentModel.getUser() == null){
                                    errorInLoading("جاري تحديث التعليقات , برجاء الانتظار بضع ثواني ثم اضغط اعادة المحاولة");
                                    updateCommentsUserData();
                                    return;
                                }
                            }
                            if (userId != null) {
                                loadUserLikes(commentsDataCounter);
                            } else {
                                showResults();
                            }
                        } else {
                            errorInLoading("خطأ في تحميل البيانات");
                        }
                    }
                } else {
                    if (task.getException() != null) {
                        StaticMethods.printError(task.getException().getMessage());
                    }
                    errorInLoading("خطأ في تحميل البيانات");
                }
            }
        });
    }

    //we are going to use this method every time we have a comment without user data
    private void updateCommentsUserData(){
        // Calls the update_all_comments callable function for the whole comments collection and
        // does not wait for its result. In single-comment mode the collection path is cut from the
        // document path, so anime_list/A/comments/C becomes anime_list/A/comments. That path must
        // contain /comments, because otherwise indexOf returns -1 and substring throws.
        Map<String,Object> data = new HashMap<>();
        if (getIntent().getStringExtra("commentDocRef") != null) {
            String docRef = getIntent().getStringExtra("commentDocRef");
            String newDocRef = docRef.substring(0, docRef.indexOf("/comments"));
            newDocRef = newDocRef + "/comments";
            data.put("colRef" , newDocRef);
        }else if (getIntent().getStringExtra("commentsColRef") != null){
            data.put("colRef" , getIntent().getStringExtra("commentsColRef"));
        }
        data.put("push",true);
        FirebaseFunctions.getInstance().getHttpsCallable("update_all_comments").call(data);
    }

    /**
     * Records where the next batch starts and how many documents it holds, for showResults.
     */
    private void updateNewItemsCount(int size, int itemsSize) {
        newItemsCount = size;
        firstItemToInsertPosition = itemsSize;
    }

    /**
     * A page shorter than 20 means no more data, so 13 results set isLastItemReached. A full page
     * stores its twentieth document for the next startAfter. If the page after that comes back
     * empty, it is marked last as well.
     */
    private void updateLastVisible(Task<QuerySnapshot> task) {
        if (task.getResult().size() < 20) {
            isLastItemReached = true;
        } else {
            try {
                lastVisible = task.getResult().getDocuments().get(task.getResult().size() - 1);
            }catch (Exception e){
                StaticMethods.printError(e.getMessage());
            }
        }
    }

    /**
     * Empty-state view; unlike errorInLoading, it leaves the list visibility unchanged.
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
     * Hides the list and shows the message with the failure icon. It serves both load errors and
     * the pending user-data update.
     */
    private void errorInLoading(String errorMsg) {
        errorLayout.setVisibility(View.VISIBLE);
        errorImage.setImageResource(R.drawable.cancle_icon);
        errorText.setText(errorMsg);
        recyclerView.setVisibility(View.INVISIBLE);
        lottieAnimationView.setVisibility(View.GONE);
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Shown from onCreate when offline, after which the retry button or a swipe calls
     * prepareLoading.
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
     * Queries likes/{userId} under each comment from position to the end, one query per item. With
     * position 20 and 40 items, that sends 20 queries whose results apply to indexes 20 through
     * 39.
     */
    private void loadUserLikes(int position) {
        List<Task> tasks = new ArrayList<>();
        for (int i = position; i < items.size(); i++) {
            Task<QuerySnapshot> task = FirebaseFirestore.getInstance().document(items.get(i).getDocRef())
                    .collection("likes").whereEqualTo(FieldPath.documentId(), userId).get();
            tasks.add(task);
        }
        // whenAllSuccess keeps results in the order of the tasks, which lets index walk the list
        // in step with them. If any single query fails, the failure listener prints the error and
        // shows the page without likes.
        Task<List<QuerySnapshot>> animeDataTasks = Tasks.whenAllSuccess(tasks.toArray(new Task[0]));
        animeDataTasks.addOnSuccessListener(new OnSuccessListener<List<QuerySnapshot>>() {
            @Override
            public void onSuccess(List<QuerySnapshot> querySnapshots) {
                // Results are applied and the page shown only when at least one query ran.
                if (querySnapshots.size() > 0) {
                    int index = position;
                    for (int i = 0; i < querySnapshots.size(); i++) {
                        for (DocumentSnapshot documentSnapshot : querySnapshots.get(i)) {
                            // Only a like document carrying a date timestamp, as addLikeToComment
                            // writes, marks the comment as liked.
                            if (documentSnapshot.getTimestamp("date") != null) {
                                LikeModel likeModel = documentSnapshot.toObject(LikeModel.class);
                                items.get(index).setLikeModel(likeModel);
                            }
                        }
                        // Advances once per query, even when the query returned nothing, so index
                        // always matches the item that query was built for.
                        index++;
                    }
                    showResults();
                }
            }
        });
        animeDataTasks.addOnFailureListener(e -> {
            StaticMethods.printError(e.getMessage());
            showResults();
        });
    }

    //called when all tasks are done and the required data, like user likes, is prepared.
    private void showResults() {
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
        loadMoreLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        // Notifies only the last appended batch, so updateNewItemsCount must have run before that
        // batch was added.
        adapter.notifyItemRangeInserted(firstItemToInsertPosition, newItemsCount);
        lottieAnimationView.setVisibility(View.GONE);
    }

    /**
     * Maps a snapshot to CommentModel and gives it the Firestore path later used for likes,
     * reports, replies and deletes. That path is the intent's commentDocRef in single mode, or
     * commentsColRef plus the document id otherwise. Snapshots that map to null are skipped.
     */
    private void addObjectToItems(DocumentSnapshot documentSnapshot, boolean show_tags) {
        CommentModel item = documentSnapshot.toObject(CommentModel.class);
        if (item != null) {
            if (getIntent().getStringExtra("commentDocRef") != null) {
                item.setDocRef(getIntent().getStringExtra("commentDocRef"));
            } else if (getIntent().getStringExtra("commentsColRef") != null) {
                item.setDocRef(commentsColRef + "/" + documentSnapshot.getId());
            }
            // show_tags is true only for the single-comment view.
            item.setShowTags(show_tags);
            items.add(item);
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
     * Resets the list and all paging and batch state, so the next load starts from the first page
     * at index 0. The adapter is notified only if something was actually removed.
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
     * Navigation finishes the activity. The add entry forwards the context fields to
     * AddCommentActivity under request code 1, so a saved comment reloads the list.
     */
    private void initToolbar() {
        toolbar = findViewById(R.id.material_toolbar);
        toolbar.setTitle("التعليقات");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        toolbar.setOnMenuItemClickListener(new androidx.appcompat.widget.Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.menu_add) {
                    Intent i = new Intent(CommentsActivity.this, AddCommentActivity.class);
                    i.putExtra("commentsColRef", commentsColRef);
                    if (animeId != null) {
                        i.putExtra("animeId", animeId);
                        i.putExtra("anime_name", animeName);
                    }
                    if (episodeId != null) {
                        i.putExtra("episode_name", episodeName);
                        i.putExtra("episode_id", episodeId);
                    }
                    if (characterId != null){
                        i.putExtra("characterId",characterId);
                        i.putExtra("characterName",characterName);
                    }
                    // News comments send the id as newId, and the linked anime id, if any, goes
                    // under the animeId key, replacing any anime id put above.
                    if (newId != null){
                        i.putExtra("newId",newId);
                        if (NewLinkedAnimeId != null){
                            i.putExtra("animeId",NewLinkedAnimeId);
                        }
                    }
                    startActivityForResult(i, 1);
                } else if (item.getItemId() == R.id.menu_filter) {
                    openFilterBottomSheet();
                }
                return false;
            }
        });
    }

    /**
     * Marks the current sort with a check. On a new choice it resets the data, loads the first
     * page in the new order and saves the choice so the screen opens with it next time.
     */
    private void openFilterBottomSheet() {
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.setContentView(R.layout.posts_filter_list);
        bottomSheetDialog.setCancelable(true);
        bottomSheetDialog.setCanceledOnTouchOutside(true);
        bottomSheetDialog.setDismissWithAnimation(false);
        RelativeLayout newReviews = bottomSheetDialog.findViewById(R.id.recent_reviews_filter);
        RelativeLayout oldReviews = bottomSheetDialog.findViewById(R.id.old_reviews_filter);
        RelativeLayout bestReviews = bottomSheetDialog.findViewById(R.id.best_reviews_filter);
        ImageView checkMark1 = bottomSheetDialog.findViewById(R.id.bottom_sheet_check_mark1);
        ImageView checkMark2 = bottomSheetDialog.findViewById(R.id.bottom_sheet_check_mark2);
        ImageView checkMark3 = bottomSheetDialog.findViewById(R.id.bottom_sheet_check_mark3);
        if (currentFilter.equals(SharedPrefHelper.POSTS_NEW)) {
            checkMark1.setVisibility(View.VISIBLE);
        } else if (currentFilter.equals(SharedPrefHelper.POSTS_OLD)) {
            checkMark2.setVisibility(View.VISIBLE);
        } else {
            checkMark3.setVisibility(View.VISIBLE);
        }
        newReviews.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetDialog.dismiss();
                currentFilter = SharedPrefHelper.POSTS_NEW;
                clearData();
                showLoading();
                loadComments();
                saveCurrentListing();
            }
        });
        oldReviews.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetDialog.dismiss();
                currentFilter = SharedPrefHelper.POSTS_OLD;
                clearData();
                showLoading();
                loadComments();
                saveCurrentListing();
            }
        });
        bestReviews.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetDialog.dismiss();
                currentFilter = SharedPrefHelper.POSTS_BEST;
                clearData();
                showLoading();
                loadComments();
                saveCurrentListing();
            }
        });
        bottomSheetDialog.show();
    }

    private void saveCurrentListing() {
        SharedPrefHelper.saveStringData(this, SharedPrefHelper.POSTS_LISTING_KEY, currentFilter);
    }

    /**
     * Hides the first two toolbar menu items; the menu must already hold at least two items, or
     * getItem throws.
     */
    private void hideToolBarItems() {
        MenuItem item1 = toolbar.getMenu().getItem(0);
        MenuItem item2 = toolbar.getMenu().getItem(1);
        item1.setVisible(false);
        item2.setVisible(false);
        toolbar.invalidate();
    }

}
