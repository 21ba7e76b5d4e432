/*
 * Shows the comments under one Firestore parent, a page at a time, or one comment on its own, and
 * lets the user like, reply, report, edit, delete or close replies. prepareLoading clears the
 * state and picks a mode from intent extras: "commentDocRef" loads a single document, while
 * "commentsColRef" builds a sorted query and loads ten items, with later pages fetched after
 * lastVisible when the list is scrolled to the bottom. Each load records where new rows start and
 * how many there are, converts documents to CommentModel and appends them to items. If a user id
 * is stored, it then looks up that user's like on each new comment before showResults tells the
 * adapter about the inserted range. Likes and deletes update the local list without waiting for
 * the Firestore write.
 */
package com.dravinor.witcher.activites.social.comments;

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

import com.dravinor.witcher.R;
import com.dravinor.witcher.activites.AnimeDetailsActivity;
import com.dravinor.witcher.activites.ServersActivity;
import com.dravinor.witcher.activites.news.NewsListActivity;
import com.dravinor.witcher.activites.social.RepliesActivity;
import com.dravinor.witcher.activites.social.reviews.WrapContentLinearLayoutManager;
import com.dravinor.witcher.activites.social.reviews.models.LikeModel;
import com.dravinor.witcher.activites.user.UserProfileActivity;
import com.dravinor.witcher.adapters.CommentsAdapter;
import com.dravinor.witcher.characters.CharacterDetailsActivity;
import com.dravinor.witcher.models.CommentModel;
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
 * All fields are read and written from view listeners and from Task callbacks added without an
 * executor, which Play Services runs on the main thread, so they are never touched concurrently.
 */
public class CommentsActivity extends AppCompatActivity {

    /**
     * Lists comments with a simple pagination: when the user scrolls to the bottom of the list,
     * the next page is loaded with a {@link Query}, converted to {@link CommentModel} objects,
     * appended to the list and the RecyclerView is notified.
     */

    private static final int COMMENTS_PAGE_SIZE = 10;
    private RecyclerView recyclerView;
    private WrapContentLinearLayoutManager layoutManager;
    private CommentsAdapter adapter;

    /**
     * Null means no stored user. That blocks liking and reporting, sends the list menu to the
     * report sheet and skips the per-comment like lookup.
     */
    private String userId;
    /**
     * Passed to CommentsAdapter in initRecyclerView, and every change made to it here is followed
     * by an adapter notify call, so the two stay in step.
     */
    private List<CommentModel> items;
    /**
     * Set by the scroll listener before loadMoreComments starts and cleared first thing in its
     * callback, so only one page request runs at a time.
     */
    private boolean isLoadingMore = false;
    /**
     * Set when a page comes back shorter than COMMENTS_PAGE_SIZE, or after a single comment loads,
     * and it stops the scroll listener from asking for more.
     */
    private boolean isLastItemReached;

    /**
     * Paging cursor: the last document of the most recent full page. While it is null, getQuery
     * starts from the first page even when more items are requested.
     */
    private DocumentSnapshot lastVisible;
    /**
     * Only set in list mode. getQuery reads it, and addObjectToItems prefixes it to each document
     * id to form the comment's docRef.
     */
    private String commentsColRef;

    // number of items added to the comments list in the last load
    private int newItemsCount;
    // first item in the new added items is at this position
    private int firstItemToInsertPosition;


    private ImageView errorImage;
    private TextView errorText;
    private RelativeLayout errorLayout;
    private Button errorBtn;

    /**
     * Full-screen loading indicator. showLoading shows it, and showResults, noResult,
     * errorInLoading and noConnection all hide it.
     */
    private ProgressBar lottieAnimationView;
    private MaterialToolbar toolbar;
    private LinearLayout loadMoreLayout;
    /**
     * Holds one of SharedPrefHelper's posts listing values. getQuery and the filter sheet treat
     * any value other than POSTS_NEW or POSTS_OLD as sorting by likes.
     */
    private String currentFilter;

    /**
     * These parent-context values come from the intent in prepareLoading and are only forwarded to
     * AddCommentActivity by the toolbar's add item.
     */
    private String animeId, animeName;
    private String episodeId, episodeName;
    private String characterId, characterName;
    private String newId,NewLinkedAnimeId;

    private SwipeRefreshLayout swipeRefreshLayout;

    // position from which the user's likes are loaded
    private int commentsDataCounter = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);

        items = new ArrayList<>();

        // Left null when nothing is stored, which the rest of the class treats as signed out.
        if (SharedPrefHelper.getUserId(this) != null) {
            this.userId = SharedPrefHelper.getUserId(this);
        }

        // The toolbar must be found here before prepareLoading, because hideToolBarItems reads its
        // menu.
        initToolbar();

        lottieAnimationView = findViewById(R.id.lottie_animation_view);
        loadMoreLayout = findViewById(R.id.progress_bar_layout);
        recyclerView = findViewById(R.id.comments_recycler_view);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);


        // Creates the adapter, which has to exist before its item click listener is set below.
        initRecyclerView();

        // The error views must be bound before noConnection can run just below.
        initErrorLayout();

        // Restores the sort order saved by saveCurrentListing on an earlier visit.
        currentFilter = SharedPrefHelper.getPostsListingChoice(this, SharedPrefHelper.POSTS_LISTING_KEY);

        boolean connected = StaticMethods.checkConnection(this);
        // When offline, only the error layout is shown and no load starts. The listeners below are
        // still registered, so the retry button or a swipe can start loading later.
        if (!connected) {
            noConnection();
        }

            // Retry and swipe-to-refresh both go through prepareLoading, which clears the list and
            // reloads from the first page.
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

            adapter.setOnItemClickListener(new CommentsAdapter.onItemClickListener() {
                @Override
                public void onLikeClicked(int position) {
                    if (userId == null) {
                        Toast.makeText(CommentsActivity.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                    } else {
                        // A non-null LikeModel means the current user already likes this comment,
                        // so the click toggles it off.
                        if (items.get(position).getLikeModel() == null) {
                            addLikeToComment(position);
                        } else {
                            removeLikeFromComment(position);
                        }
                    }

                }

                @Override
                public void onRepliesClicked(int position) {
                    Intent i = new Intent(CommentsActivity.this, RepliesActivity.class);
                    // The replies collection sits under the comment document, for example a docRef
                    // ending in "/comments/c9" gives ".../comments/c9/replies".
                    i.putExtra("colRef", items.get(position).getDocRef() + "/replies");
                    i.putExtra("replies_closed", items.get(position).isReplies_closed());
                    startActivity(i);
                }

                @Override
                public void onListMenuClicked(int position) {
                    if (userId != null) {
                        // Only the author of the comment gets the edit, delete and close-replies
                        // sheet. Everyone else, including signed-out users, gets the report sheet.
                        if (items.get(position).getUser_id().equals(userId)) {
                            openBottomSheet(position);
                        } else {
                            openReportBottomSheet(position);
                        }
                    } else {
                        openReportBottomSheet(position);

                    }

                }

                @Override
                public void onProfileClicked(int position) {
                    Intent i = new Intent(CommentsActivity.this, UserProfileActivity.class);
                    if (userId != null) {
                        // The signed-in user's own profile opens as "same_user" without a user id.
                        // Any other profile, or any profile when signed out, opens as "visitor"
                        // with the author's id.
                        if (userId.equals(items.get(position).getUser_id())) {

                            i.putExtra("view_type", "same_user");

                        } else {
                            i.putExtra("view_type", "visitor");
                            i.putExtra("user_id", items.get(position).getUser_id());
                        }
                    } else {
                        i.putExtra("view_type", "visitor");
                        i.putExtra("user_id", items.get(position).getUser_id());
                    }

                    startActivity(i);
                }

                @Override
                public void onAnimeNameTagClicked(int position) {
                    // An anime id takes precedence over a character id. If the comment has
                    // neither, the tag click does nothing.
                    if (items.get(position).getAnime_id() != null) {
                        Intent i = new Intent(CommentsActivity.this, AnimeDetailsActivity.class);
                        i.putExtra("doc_ref", "anime_list/" + items.get(position).getAnime_id());
                        startActivity(i);
                    } else if (items.get(position).getCharacter_id() != null) {
                        Intent i = new Intent(CommentsActivity.this, CharacterDetailsActivity.class);
                        i.putExtra("doc_id", items.get(position).getCharacter_id());
                        i.putExtra("name", items.get(position).getCharacter_name());
                        startActivity(i);
                    }

                }

                @Override
                public void onEpisodeNameTagClicked(int position) {
                    Intent i = new Intent(CommentsActivity.this, ServersActivity.class);
                    // The servers and comments paths are both built from the comment's anime and
                    // episode ids under anime_list.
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
                    Intent i = new Intent(CommentsActivity.this, NewsListActivity.class);
                    startActivity(i);
                }

                @Override
                public void onLongListMenuClicked(int position) {
                    if (userId != null) {
                        // The long-press sheet opens only for these two fixed user ids. Every
                        // other user, and signed-out users, get no response.
                        if (userId.equals("8OIUSKrFl8HvlDW4UqCC") || userId.equals("Tzw8JRxBYyDFu9eYN5NY")) {
                            openAdminBottomSheet(position);
                        }
                    }

                }
            });

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Paging is only checked while scrolling down. canScrollVertically(1) turns
                    // false once the list can move no further down.
                    if (dy > 0) { // scrolling down
                        boolean reachedBottom = !recyclerView.canScrollVertically(1);
                        if (reachedBottom) {
                            if (!isLastItemReached && !isLoadingMore) {
                                // The flag is set before the request so that further scroll events
                                // during the request do not start a second page.
                                isLoadingMore = true;
                                loadMoreLayout.setVisibility(View.VISIBLE);
                                loadMoreComments();
                            }
                        }
                    }
                }
            });

            // The first load only starts when a connection was found above.
            if (connected) {
                prepareLoading();
            }


    }


    private void prepareLoading() {

        // Resets the paging state and empties the list first, so every path through here starts
        // from the first page.
        clearData();

        showLoading();

        // When both extras are present, single-comment mode wins.
        if (getIntent().getStringExtra("commentDocRef") != null) {
            // In single-comment mode the first two toolbar menu items are hidden.
            hideToolBarItems();
            loadOneComment(getIntent().getStringExtra("commentDocRef"));
        } else if (getIntent().getStringExtra("commentsColRef") != null) {

            commentsColRef = getIntent().getStringExtra("commentsColRef");

            // The parent ids are copied only when present. Fields set on an earlier call are not
            // cleared here.
            if(getIntent().getStringExtra("animeId") != null){
                animeId = getIntent().getStringExtra("animeId");
                animeName = getIntent().getStringExtra("anime_name");
            }
            if(getIntent().getStringExtra("episode_name") != null){
                episodeName = getIntent().getStringExtra("episode_name");
                episodeId = getIntent().getStringExtra("episode_id");
            }

            if(getIntent().getStringExtra("characterId") != null){
                characterId = getIntent().getStringExtra("characterId");
                characterName = getIntent().getStringExtra("characterName");
            }


            // A linked anime id is only read alongside a "new_id".
            if(getIntent().getStringExtra("new_id") != null){
                newId = getIntent().getStringExtra("new_id");
                if(getIntent().getStringExtra("linked_anime_id") != null){
                    NewLinkedAnimeId = getIntent().getStringExtra("linked_anime_id");
                }
            }

            // loadComments needs commentsColRef, which is set just above.
            loadComments();

        }


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is used for AddCommentActivity when adding and when editing, and a
        // successful result reloads the whole list.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                prepareLoading();
            }
        }
    }

    private void initRecyclerView() {
        layoutManager = new WrapContentLinearLayoutManager(
                this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        adapter = new CommentsAdapter(this, items);
        recyclerView.setAdapter(adapter);
    }

    private void openReportBottomSheet(int position) {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.setContentView(R.layout.review_report_bottom_sheet);
        bottomSheetDialog.setCancelable(true);
        bottomSheetDialog.setCanceledOnTouchOutside(true);
        bottomSheetDialog.setDismissWithAnimation(false);

        RelativeLayout spoiler = bottomSheetDialog.findViewById(R.id.spoiler_report);
        RelativeLayout offense = bottomSheetDialog.findViewById(R.id.offense_report);
        RelativeLayout spam = bottomSheetDialog.findViewById(R.id.spam_report);

        // requireNonNull throws if the sheet layout lacks one of these views. Each option requires
        // a stored user, then closes the sheet and shows a toast before the write below has
        // finished.
        Objects.requireNonNull(spoiler).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (userId == null) {
                    Toast.makeText(CommentsActivity.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                } else {
                    bottomSheetDialog.dismiss();
                    Toast.makeText(CommentsActivity.this, "تم الابلاغ", Toast.LENGTH_SHORT).show();
                    addReportToReview("spoiler", position);
                }

            }
        });

        Objects.requireNonNull(offense).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (userId == null) {
                    Toast.makeText(CommentsActivity.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                } else {
                    bottomSheetDialog.dismiss();
                    Toast.makeText(CommentsActivity.this, "تم الابلاغ", Toast.LENGTH_SHORT).show();
                    addReportToReview("offense", position);
                }


            }
        });

        Objects.requireNonNull(spam).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (userId == null) {
                    Toast.makeText(CommentsActivity.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                } else {
                    bottomSheetDialog.dismiss();
                    Toast.makeText(CommentsActivity.this, "تم الابلاغ", Toast.LENGTH_SHORT).show();
                    addReportToReview("spam", position);
                }

            }
        });

        bottomSheetDialog.show();
    }

    private void addReportToReview(String report, int position) {

        Map<String, Object> map = new HashMap<>();
        map.put("report", report);

        // The report document id is the reporter's user id, so each user has one report per
        // comment and a later report replaces the earlier reason through set.
        FirebaseFirestore.getInstance().document(items.get(position).getDocRef())
                .collection("reports").document(userId)
                .set(map)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            Toast.makeText(CommentsActivity.this, "تم الابلاغ", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }


    private void openBottomSheet(int position) {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.setContentView(R.layout.review_menu_list_bottom_sheet);
        bottomSheetDialog.setCancelable(true);
        bottomSheetDialog.setCanceledOnTouchOutside(true);
        bottomSheetDialog.setDismissWithAnimation(false);

        RelativeLayout edit = bottomSheetDialog.findViewById(R.id.bottom_sheet_edit);
        RelativeLayout delete = bottomSheetDialog.findViewById(R.id.bottom_sheet_delete);
        RelativeLayout stopComments = bottomSheetDialog.findViewById(R.id.bottom_sheet_stop_replies);

        // Edit passes the current text, docRef and spoiler flag, and uses request code 1 so that
        // onActivityResult reloads the list when the edit succeeds.
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(CommentsActivity.this, AddCommentActivity.class);
                i.putExtra("comment_text", items.get(position).getComment());
                i.putExtra("commentDocRef", items.get(position).getDocRef());
                i.putExtra("spoiler", items.get(position).isSpoiler());
                startActivityForResult(i, 1);
                bottomSheetDialog.dismiss();
            }
        });

        // Deletion runs only after the confirm dialog's confirm button is pressed.
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetDialog.dismiss();
                WitcherDialog witcherDialog = new WitcherDialog();
                witcherDialog.openConfirmDialog(CommentsActivity.this, "حذف",
                        "هل انت متأكد من حذف التعليق؟", "حذف").show();
                witcherDialog.setOnClickListener(new WitcherDialog.onClickListener() {
                    @Override
                    public void onConfirmClicked() {
                        deleteComment(position);
                    }

                    @Override
                    public void onCancelClicked() {
                    }
                });
            }
        });

        // Closing replies also asks for confirmation before calling stopReplies.
        stopComments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetDialog.dismiss();
                WitcherDialog witcherDialog = new WitcherDialog();
                witcherDialog.openConfirmDialog(CommentsActivity.this, "ايقاف",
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

    private void stopReplies(int position) {
        Map<String, Object> newMap = new HashMap<>();
        newMap.put("replies_closed", true);

        // update writes only the replies_closed field. The local model changes only after the
        // write succeeds, so the next replies click passes the closed flag.
        FirebaseFirestore.getInstance().document(items.get(position).getDocRef()).update(newMap)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            Toast.makeText(CommentsActivity.this, "تم الايقاف", Toast.LENGTH_SHORT).show();
                            items.get(position).setReplies_closed(true);
                        }
                    }
                });

    }

    private void openAdminBottomSheet(int position) {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.setContentView(R.layout.admin_comments_bottom_sheet);
        bottomSheetDialog.setCancelable(true);
        bottomSheetDialog.setCanceledOnTouchOutside(true);
        bottomSheetDialog.setDismissWithAnimation(false);

        RelativeLayout delete = bottomSheetDialog.findViewById(R.id.admin_bottom_sheet_delete);
        RelativeLayout pan = bottomSheetDialog.findViewById(R.id.admin_bottom_sheet_pan);
        // Reuses the same view id as the author's sheet for closing replies.
        RelativeLayout stopComments = bottomSheetDialog.findViewById(R.id.bottom_sheet_stop_replies);

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetDialog.dismiss();
                WitcherDialog witcherDialog = new WitcherDialog();
                witcherDialog.openConfirmDialog(CommentsActivity.this, "حذف",
                        "هل انت متأكد من حذف التعليق؟", "حذف").show();
                witcherDialog.setOnClickListener(new WitcherDialog.onClickListener() {
                    @Override
                    public void onConfirmClicked() {
                        deleteComment(position);
                    }

                    @Override
                    public void onCancelClicked() {
                    }
                });
            }
        });

        // Banning asks for confirmation before calling panUser.
        pan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetDialog.dismiss();
                bottomSheetDialog.dismiss();
                WitcherDialog witcherDialog = new WitcherDialog();
                witcherDialog.openConfirmDialog(CommentsActivity.this, "حظر!",
                        "هل انت متأكد من حظر المستخدم؟", "حظر").show();
                witcherDialog.setOnClickListener(new WitcherDialog.onClickListener() {
                    @Override
                    public void onConfirmClicked() {
                        panUser(position);
                    }

                    @Override
                    public void onCancelClicked() {
                    }
                });
            }
        });

        stopComments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetDialog.dismiss();
                WitcherDialog witcherDialog = new WitcherDialog();
                witcherDialog.openConfirmDialog(CommentsActivity.this, "ايقاف",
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

    private void panUser(int position) {

        Map<String, Object> newMap = new HashMap<>();
        newMap.put("banned", true);
        newMap.put("date", FieldValue.serverTimestamp());

        // Adds a new document with an automatic id under the author's settings collection, holding
        // the banned flag and a server timestamp. Only when that succeeds is the banned field also
        // set on the user document.
        FirebaseFirestore.getInstance().collection("users/" + items.get(position).getUser_id() + "/settings")
                .document().set(newMap)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            Toast.makeText(CommentsActivity.this, "تم الحظر!", Toast.LENGTH_SHORT).show();
                            FirebaseFirestore.getInstance().document("users/" + items.get(position).getUser_id())
                                    .update("banned", true);
                        }
                    }
                });

    }


    private void deleteComment(int position) {

        // The delete is sent without waiting for its result. The row is removed locally at once,
        // and positions after it shift down by one.
        FirebaseFirestore.getInstance().document(items.get(position).getDocRef()).delete();
        items.remove(position);
        adapter.notifyItemRemoved(position);
    }

    private void addLikeToComment(int position) {

        // An author cannot like their own comment, and the click is ignored without any message.
        if (items.get(position).getUser_id().equals(userId)) {
            return;
        }

        Map<String, Object> likeMap = new HashMap<>();
        likeMap.put("date", FieldValue.serverTimestamp());
        // The like document id is the user's id, so a user has at most one like per comment. It
        // stores only a server timestamp.
        FirebaseFirestore.getInstance().document(items.get(position).getDocRef())
                .collection("likes").document(userId).set(likeMap);

        // Local state changes before the write completes. For example, a comment at 4 likes shows
        // 5 and is marked as liked right away.
        items.get(position).setLikeModel(new LikeModel(userId));
        items.get(position).setLikes(items.get(position).getLikes() + 1);
        adapter.notifyItemChanged(position);


    }

    private void removeLikeFromComment(int position) {

        // Like adding, this is ignored for the comment's own author.
        if (items.get(position).getUser_id().equals(userId)) {
            return;
        }

        FirebaseFirestore.getInstance().document(items.get(position).getDocRef())
                .collection("likes").document(userId).delete();

        // Clearing the LikeModel makes the next click add a like again, and the count drops by one
        // locally, for example from 5 to 4.
        items.get(position).setLikeModel(null);
        items.get(position).setLikes(items.get(position).getLikes() - 1);
        adapter.notifyItemChanged(position);
    }

    private void loadMoreComments() {

        // Passing true makes the query continue after lastVisible.
        Query query = getQuery(true);

        query.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                // Cleared before checking for success, so a failed page does not block later
                // scroll-triggered loads.
                isLoadingMore = false;
                if (task.isSuccessful()) {

                    commentsDataCounter = items.size() - 1;

                    // The insert range is recorded before adding. For example, with 10 rows and a
                    // page of 10 documents, showResults inserts 10 rows starting at position 10.
                    updateNewItemsCount(task.getResult().size(), items.size());

                    if (task.getResult() != null) {
                        for (DocumentSnapshot documentSnapshot : task.getResult()) {
                            addObjectToItems(documentSnapshot, false);
                        }
                    }

                    // Moves the cursor to the end of this page, or marks the end when the page is
                    // short.
                    updateLastVisible(task);


                    // comments without user data trigger a server-side refresh of the collection
                    for (CommentModel commentModel : items) {
                        if (commentModel.getUser() == null) {
                            errorInLoading("جاري تحديث التعليقات , برجاء الانتظار بضع ثواني ثم اضغط اعادة المحاولة");
                            updateCommentsUserData();
                            // Unlike loadComments, the loop only breaks here, so the like lookup
                            // and showResults below still run after the error is shown.
                            break;
                        }
                    }


                    // Signed-out users skip the like lookup and the rows appear at once.
                    if (userId != null) {
                        loadUserLikes(commentsDataCounter);
                    } else {
                        showResults();
                    }

                } else if (task.getException() != null) {
                    // On failure only the footer is hidden. The list stays as it was, and a later
                    // scroll can try again.
                    loadMoreLayout.setVisibility(View.GONE);
                    StaticMethods.printError(task.getException().getMessage());
                }
            }
        });

    }

    private Query getQuery(boolean moreItems) {
        // Only documents with published set to true are listed.
        Query query = FirebaseFirestore.getInstance().collection(commentsColRef)
                .whereEqualTo("published", true);

        // POSTS_NEW sorts newest first, POSTS_OLD sorts oldest first, and every other value sorts
        // by likes from most to fewest.
        if (currentFilter.equals(SharedPrefHelper.POSTS_NEW)) {
            query = query.orderBy("date", Query.Direction.DESCENDING);
        } else if (currentFilter.equals(SharedPrefHelper.POSTS_OLD)) {
            query = query.orderBy("date", Query.Direction.ASCENDING);
        } else {
            query = query.orderBy("likes", Query.Direction.DESCENDING);
        }

        query = query.limit(COMMENTS_PAGE_SIZE);

        // The cursor is applied only for follow-up pages. A first load always starts from the top,
        // even if lastVisible were still set.
        if (moreItems) {
            if (lastVisible != null) {
                query = query.startAfter(lastVisible);
            }
        }

        return query;

    }


    private void loadOneComment(String commentDocRef) {

        FirebaseFirestore.getInstance().document(commentDocRef).get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {

                            if (task.getResult() != null) {
                                // The single comment is recorded as one new row at the current end
                                // of the list, which is position 0 after clearData.
                                updateNewItemsCount(1, items.size());
                                // Passing true marks the model to show its tags in single-comment
                                // mode.
                                addObjectToItems(task.getResult(), true);

                                // this prevents LoadMoreComments to be called
                                isLastItemReached = true;

                                // comments without user data trigger a server-side refresh of the collection
                                for (CommentModel commentModel : items) {
                                    if (commentModel.getUser() == null) {
                                        errorInLoading("جاري تحديث التعليقات , برجاء الانتظار بضع ثواني ثم اضغط اعادة المحاولة");
                                        updateCommentsUserData();
                                        return;
                                    }
                                }

                                // commentsDataCounter is 0 after clearData, so the like lookup
                                // covers the one loaded comment.
                                if (userId != null) {
                                    loadUserLikes(commentsDataCounter);
                                } else {
                                    showResults();
                                }

                            }

                            // A document that is missing or has no user_id ends in the
                            // empty-result view.
                            if (task.getResult() == null || task.getResult().get("user_id") == null) {
                                noResult();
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


    private void loadComments() {

        Query query = getQuery(false);

        query.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if (task.isSuccessful()) {

                    // An empty first page with nothing already listed shows the empty-result view
                    // instead of an empty list.
                    if (task.getResult().isEmpty() && items.isEmpty()) {
                        noResult();
                    } else {


                        if (task.getResult() != null) {
                            updateNewItemsCount(task.getResult().size(), items.size());

                            for (DocumentSnapshot documentSnapshot : task.getResult()) {
                                addObjectToItems(documentSnapshot, false);
                            }

                            updateLastVisible(task);

                            // comments without user data trigger a server-side refresh of the collection
                            for (CommentModel commentModel : items) {
                                if (commentModel.getUser() == null) {
                                    errorInLoading("جاري تحديث التعليقات , برجاء الانتظار بضع ثواني ثم اضغط اعادة المحاولة");
                                    updateCommentsUserData();
                                    // Returning here skips the like lookup and showResults, so the
                                    // list stays hidden behind the error until a retry or swipe
                                    // reloads it.
                                    return;
                                }
                            }

                            // commentsDataCounter is 0 after clearData, so likes are looked up for
                            // every loaded comment.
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

    private void updateCommentsUserData() {

        Map<String, Object> data = new HashMap<>();
        if (getIntent().getStringExtra("commentDocRef") != null) {
            String docRef = getIntent().getStringExtra("commentDocRef");
            // The collection path is cut from the document path at the first "/comments". For
            // example, "anime_list/a1/episodes/e1/comments/c9" becomes
            // "anime_list/a1/episodes/e1/comments". The ref must contain "/comments", or substring
            // throws.
            String newDocRef = docRef.substring(0, docRef.indexOf("/comments"));
            newDocRef += "/comments";
            data.put("colRef", newDocRef);
        } else if (getIntent().getStringExtra("commentsColRef") != null) {
            data.put("colRef", getIntent().getStringExtra("commentsColRef"));
        }

        data.put("push", true);
        // The callable's result is not awaited. The refreshed data only appears when the user
        // reloads with retry or swipe.
        FirebaseFunctions.getInstance().getHttpsCallable("update_all_comments").call(data);

    }

    /**
     * Stores the range that showResults later passes to notifyItemRangeInserted, and must be
     * called before the new models are added.
     */
    private void updateNewItemsCount(int count, int firstPosition) {
        newItemsCount = count;
        firstItemToInsertPosition = firstPosition;
    }

    private void updateLastVisible(@NonNull Task<QuerySnapshot> task) {

        if (task.getResult() == null) {
            return;
        }

        int size = task.getResult().size();

        // A short page means the end was reached. For example, a page of 10 moves lastVisible to
        // its tenth document, and a following page of 4 sets isLastItemReached and leaves the
        // cursor unchanged.
        if (size < COMMENTS_PAGE_SIZE) {
            isLastItemReached = true;
        } else {
            lastVisible = task.getResult().getDocuments().get(size - 1);
        }

    }

    private void noResult() {
        // The list view is left visible here, unlike in errorInLoading.
        errorLayout.setVisibility(View.VISIBLE);
        errorImage.setImageResource(R.drawable.error_icon);
        errorText.setText("لا يوجد تعليقات\n كن أول من يشارك رأيه.");
        lottieAnimationView.setVisibility(View.GONE);
        if(swipeRefreshLayout.isRefreshing()){
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    private void errorInLoading(String message) {
        errorLayout.setVisibility(View.VISIBLE);
        errorImage.setImageResource(R.drawable.cancle_icon);
        errorText.setText(message);
        // The list is made invisible, and only showResults makes it visible again.
        recyclerView.setVisibility(View.INVISIBLE);
        lottieAnimationView.setVisibility(View.GONE);
        if(swipeRefreshLayout.isRefreshing()){
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    private void noConnection() {
        errorLayout.setVisibility(View.VISIBLE);
        errorImage.setImageResource(R.drawable.wifi_of_icon);
        errorText.setText("لا يوجد اتصال بالانترنت");
        lottieAnimationView.setVisibility(View.GONE);
        if(swipeRefreshLayout.isRefreshing()){
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    private void loadUserLikes(int dataCounter) {

        List<Task> tasks = new ArrayList<>();

        // Sends one query per comment from dataCounter to the end, each filtered to the like
        // document whose id is the user's id, so each query returns at most one document.
        for (int i = dataCounter; i < items.size(); i++) {

            Task<QuerySnapshot> task = FirebaseFirestore.getInstance().document(items.get(i).getDocRef())
                    .collection("likes").whereEqualTo(FieldPath.documentId(), userId).get();
            tasks.add(task);
        }

        // whenAllSuccess returns results in the same order as the tasks, so result i belongs to
        // item dataCounter + i. For example, with dataCounter 10 and five new rows, result 2 maps
        // to item 12.
        Task<List<QuerySnapshot>> animeDataTasks = Tasks.whenAllSuccess(tasks.toArray(new Task[0]));

        animeDataTasks.addOnSuccessListener(querySnapshots -> {

            if (querySnapshots.size() > 0) {

                int localCounter = dataCounter;

                for (int resultIndex = 0; resultIndex < querySnapshots.size(); resultIndex++) {

                    for (DocumentSnapshot documentSnapshot : querySnapshots.get(resultIndex)) {

                        // Only like documents with a date timestamp are attached to the comment.
                        if (documentSnapshot.getTimestamp("date") != null) {
                            LikeModel likeModel = documentSnapshot.toObject(LikeModel.class);
                            items.get(localCounter).setLikeModel(likeModel);
                        }
                    }

                    localCounter++;

                }

                // showResults runs only when at least one result came back.
                showResults();

            }

        });

        // If any lookup fails, the rows are still shown, just without their like state.
        animeDataTasks.addOnFailureListener(e -> {
            StaticMethods.printError(e.getMessage());
            showResults();
        });
    }

    private void showResults() {

        // Stops the swipe spinner when this load was started by a pull-to-refresh.
        if(swipeRefreshLayout.isRefreshing()){
            swipeRefreshLayout.setRefreshing(false);
        }

        loadMoreLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        // Uses the range stored by updateNewItemsCount before the models were appended.
        adapter.notifyItemRangeInserted(firstItemToInsertPosition, newItemsCount);
        lottieAnimationView.setVisibility(View.GONE);

    }

    private void addObjectToItems(DocumentSnapshot documentSnapshot, boolean showTag) {
        CommentModel commentModel = documentSnapshot.toObject(CommentModel.class);
        // Documents that cannot be mapped to a CommentModel are not added to the list.
        if (commentModel != null) {
            // In single-comment mode the docRef comes straight from the intent. In list mode it is
            // the collection path plus the document id, for example "<colRef>/c9".
            if (getIntent().getStringExtra("commentDocRef") != null) {
                commentModel.setDocRef(getIntent().getStringExtra("commentDocRef"));
            } else if (getIntent().getStringExtra("commentsColRef") != null) {
                commentModel.setDocRef(commentsColRef + "/" + documentSnapshot.getId());
            }

            // The flag is true only for single-comment loads.
            commentModel.setShowTags(showTag);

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

    public void clearData() {
        isLoadingMore = false;
        // The adapter is only notified when there were rows to remove.
        if (items.size() > 0) {
            items.clear();
            adapter.notifyDataSetChanged();
        }
        // Resetting the cursor and the end flag makes the next query start again from the first
        // page.
        lastVisible = null;
        commentsDataCounter = 0;
        isLastItemReached = false;
        firstItemToInsertPosition = 0;
        newItemsCount = 0;

    }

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

                if (item.getItemId() == (R.id.menu_add)) {
                    Intent i = new Intent(CommentsActivity.this, AddCommentActivity.class);
                    // The add item forwards the collection path and any parent ids stored by
                    // prepareLoading, and its request code 1 triggers a reload on success.
                    i.putExtra("commentsColRef", commentsColRef);
                    if(animeId != null){
                        i.putExtra("animeId",animeId);
                        i.putExtra("anime_name", animeName);
                    }
                    if(episodeId != null){
                        i.putExtra("episode_name", episodeName);
                        i.putExtra("episode_id", episodeId);
                    }
                    if(characterId != null){
                        i.putExtra("characterId", characterId);
                        i.putExtra("characterName",characterName);
                    }
                    if(newId != null){
                        i.putExtra("newId", newId);
                        // For a "new_id" with a linked anime, the linked id is sent under the
                        // "animeId" key.
                        if (NewLinkedAnimeId != null){
                            i.putExtra("animeId", NewLinkedAnimeId);
                        }
                    }

                    startActivityForResult(i, 1);

                } else if (item.getItemId() == (R.id.menu_filter)) {
                    openFilterBottomSheet();
                }

                return false;
            }
        });


    }

    private void openFilterBottomSheet() {

        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.setContentView(R.layout.posts_filter_list);
        bottomSheetDialog.setCancelable(true);
        bottomSheetDialog.setCanceledOnTouchOutside(true);
        bottomSheetDialog.setDismissWithAnimation(false);

        RelativeLayout recent = bottomSheetDialog.findViewById(R.id.recent_reviews_filter);
        RelativeLayout old = bottomSheetDialog.findViewById(R.id.old_reviews_filter);
        RelativeLayout best = bottomSheetDialog.findViewById(R.id.best_reviews_filter);

        ImageView checkMark1 = bottomSheetDialog.findViewById(R.id.bottom_sheet_check_mark1);
        ImageView checkMark2 = bottomSheetDialog.findViewById(R.id.bottom_sheet_check_mark2);
        ImageView checkMark3 = bottomSheetDialog.findViewById(R.id.bottom_sheet_check_mark3);

        // A check mark is shown on the active sort, and any value other than POSTS_NEW or
        // POSTS_OLD checks the third row.
        if (currentFilter.equals(SharedPrefHelper.POSTS_NEW)) {
            checkMark1.setVisibility(View.VISIBLE);
        } else if (currentFilter.equals(SharedPrefHelper.POSTS_OLD)) {
            checkMark2.setVisibility(View.VISIBLE);
        } else {
            checkMark3.setVisibility(View.VISIBLE);
        }


        recent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetDialog.dismiss();
                // Choosing a sort clears the list and reloads the first page with the new order
                // directly through loadComments, then saves the choice.
                currentFilter = SharedPrefHelper.POSTS_NEW;
                clearData();
                showLoading();
                loadComments();
                saveCurrentListing();
            }
        });

        old.setOnClickListener(new View.OnClickListener() {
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

        best.setOnClickListener(new View.OnClickListener() {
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
        // The saved value is read back in onCreate, so the next visit opens with the same order.
        SharedPrefHelper.saveStringData(this, SharedPrefHelper.POSTS_LISTING_KEY, currentFilter);
    }

    private void hideToolBarItems() {
        // getItem throws unless the toolbar menu already holds at least two items, and the first
        // two are the ones hidden.
        MenuItem menuItem = toolbar.getMenu().getItem(0);
        MenuItem menuItem2 = toolbar.getMenu().getItem(1);
        menuItem.setVisible(false);
        menuItem2.setVisible(false);
        toolbar.invalidate();
    }
}
