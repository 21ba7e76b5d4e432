/*
 * Shows a paged list of every comment one account posted anywhere in the app, read with a
 * Firestore collection-group query on "comments" filtered by user_id. Each full load fetches the
 * account's user document first, then clears the list and paging state, loads a page of 20,
 * fetches the signed-in visitor's likes for the new rows and finally tells the adapter which range
 * was inserted. Scrolling near the end fetches the next page after a stored cursor. Retry, swipe
 * refresh, filter changes and a successful edit all restart from the user fetch. The comment list
 * is shared with the adapter, so it is changed in place and each change is followed by an adapter
 * notification.
 */
package com.dravinor.witcher.activites.social.comments;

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
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dravinor.witcher.EndlessRecyclerViewScrollListener;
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
import com.dravinor.witcher.models.user_models.UserModel;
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
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The screen's state is ordered as follows: userModel must be set before any page is added,
 * because each row copies its name and picture. The cursor and counters below describe only the
 * current filter's pages, and clearData resets them.
 */
public class UserCommentsActivity extends AppCompatActivity {
    private MaterialToolbar toolbar;
    //variables
    private String visitorUserId,accountUserId;
    private UserModel userModel;
    /**
     * The same list instance is handed to the CommentsAdapter, so it is never replaced, only
     * cleared or appended to.
     */
    private List<CommentModel> items= new ArrayList<>();
    /**
     * Start index handed to loadUserLikes. It is 0 after clearData, and for a later page it is set
     * to items.size() - 1 just before that page is appended.
     */
    private int commentsDataCounter = 0;
    private RecyclerView recyclerView;
    private ProgressBar lottieAnimationView;
    private LinearLayout loadMoreLayout;
    private RelativeLayout errorLayout;
    private EndlessRecyclerViewScrollListener scrollListener;
    private ImageView errorImage;
    private WrapContentLinearLayoutManager layoutManager;
    private CommentsAdapter adapter;
    private Button errorBtn;
    private TextView errorText;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Set once a page returns fewer than 20 documents. From then on, onLoadMore stops asking for
     * pages until clearData resets it.
     */
    private boolean isLastItemReached;
    /**
     * Last document of the most recent full page, used as the startAfter cursor for the next page.
     */
    private DocumentSnapshot lastVisible;
    /**
     * Only "new" and "old" are matched by name. Any other value, such as "best", orders by likes.
     */
    private String currentFilter="new";
    /**
     * Captured before a page is appended so showResults can announce exactly that range. For
     * example, a list of 20 with a page of 15 inserts positions 20 to 34.
     */
    private int firstItemToInsertPosition,newItemsCount;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_comments);
        // Without a stored id the visitor counts as a guest, and the like and report handlers show
        // a sign-in toast.
        if(SharedPrefHelper.getUserId(this)!=null)
        {
            visitorUserId=SharedPrefHelper.getUserId(this);
        }
        if(getIntent().getStringExtra("account_user_id")!=null)
        {
           accountUserId=getIntent().getStringExtra("account_user_id");
        }
        initToolbar();
        /*
            Main Layout
         */
        lottieAnimationView = findViewById(R.id.lottie_animation_view);
        loadMoreLayout = findViewById(R.id.progress_bar_layout);
        recyclerView = findViewById(R.id.comments_recycler_view);
        swipeRefreshLayout=findViewById(R.id.swipe_refresh_layout);
        // The recycler view must be set up here, because the adapter it creates is used by the
        // click listener attached below.
        initRecyclerView();
        initErrorLayout();
        // When offline, only the no-connection screen is shown. The listeners below are still
        // attached, so the error button and swipe refresh load once the connection is back.
        boolean connected=StaticMethods.checkConnection(this);
        if(!connected)
        {
            noConnection();
        }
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
            // Every handler gets an adapter position and reads from items, so the position has to
            // match the list as it is right now.
            adapter.setOnItemClickListener(new CommentsAdapter.onItemClickListener() {
                @Override
                public void onLikeClicked(int position) {
                    // A guest only gets the sign-in toast. For a signed-in visitor, a null like
                    // model means the visitor has not liked the comment yet, so the tap toggles
                    // the like.
                    if (visitorUserId == null)
                        Toast.makeText(UserCommentsActivity.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                    else {
                        if (items.get(position).getLikeModel() == null) {
                            addLikeToComment(position);
                        } else
                            removeLikeFromComment(position);
                    }
                }
                @Override
                public void onRepliesClicked(int position) {
                    Intent repliesIntent = new Intent(UserCommentsActivity.this, RepliesActivity.class);
                    // The replies collection sits under the comment's reconstructed document path,
                    // as in "anime_list/<anime>/comments/<comment>/replies".
                    repliesIntent.putExtra("colRef", items.get(position).getDocRef() + "/replies");
                    repliesIntent.putExtra("replies_closed", items.get(position).isReplies_closed());
                    startActivity(repliesIntent);
                }

                @Override
                public void onListMenuClicked(int position) {
                    //if the user is owner of comments
                    if (items.get(position).getUser_id().equals(visitorUserId)) {
                        openBottomSheet(position);
                    } else {
                        openReportBottomSheet(position);
                    }
                }
                @Override
                public void onLongListMenuClicked(int position) {

                }
                @Override
                public void onProfileClicked(int position) {
                    Intent showProfileActivityIntent = new Intent(UserCommentsActivity.this, UserProfileActivity.class);
                    // Viewing your own comment's author opens the profile as "same_user" with no
                    // id. Any other author is passed by id as a visitor view.
                    if (visitorUserId != null && visitorUserId.equals(items.get(position).getUser_id())) {
                        showProfileActivityIntent.putExtra("view_type", "same_user");
                    } else {
                        showProfileActivityIntent.putExtra("view_type", "visitor");
                        showProfileActivityIntent.putExtra("user_id", items.get(position).getUser_id());
                    }
                    startActivity(showProfileActivityIntent);
                }
                @Override
                public void onAnimeNameTagClicked(int position) {
                    // An anime id wins over a character id. When neither is set, the tap does
                    // nothing.
                    if (items.get(position).getAnime_id() != null) {
                        Intent animeNameIntent = new Intent(UserCommentsActivity.this, AnimeDetailsActivity.class);
                        animeNameIntent.putExtra("doc_ref", "anime_list/" + items.get(position).getAnime_id());
                        startActivity(animeNameIntent);
                    } else if (items.get(position).getCharacter_id() != null) {
                            Intent characterActivityIntent = new Intent(UserCommentsActivity.this, CharacterDetailsActivity.class);
                            characterActivityIntent.putExtra("doc_id", items.get(position).getCharacter_id());
                            characterActivityIntent.putExtra("name", items.get(position).getCharacter_name());
                            startActivity(characterActivityIntent);
                    }

                }
                @Override
                public void onEpisodeNameTagClicked(int position) {
                    Intent serversIntent = new Intent(UserCommentsActivity.this, ServersActivity.class);
                    // The servers and comments paths are built from the comment's own anime and
                    // episode ids, pointing at that episode's subcollections.
                    serversIntent.putExtra("collection_ref", "anime_list/" + items.get(position).getAnime_id() + "/episodes/" + items.get(position).getEpisode_id() + "/servers");
                    serversIntent.putExtra("commentsColRef", "anime_list/" + items.get(position).getAnime_id() + "/episodes/" + items.get(position).getEpisode_id() + "/comments");
                    serversIntent.putExtra("anime_id", items.get(position).getAnime_id());
                    serversIntent.putExtra("anime_name", items.get(position).getAnime_id());
                    serversIntent.putExtra("episode_id", items.get(position).getEpisode_id());
                    serversIntent.putExtra("episode_name", items.get(position).getEpisode_name());
                    serversIntent.putExtra("bunny_server", "");
                    startActivity(serversIntent);
                }
                @Override
                public void onNewsNameTagClicked(int position) {
                        Intent newsIntent = new Intent(UserCommentsActivity.this, NewsListActivity.class);
                        startActivity(newsIntent);
                }
            });
            scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount, int lastVisibleItemPosition, RecyclerView view) {
                    // Pages stop once a short page has been seen. Otherwise the footer spinner is
                    // shown until showResults hides it.
                    if (!isLastItemReached) {
                        loadMoreLayout.setVisibility(View.VISIBLE);
                        loadMoreComments();
                    }
                }
            };
            recyclerView.addOnScrollListener(scrollListener);
            // Offline, nothing loads here. The error button or a swipe refresh starts the first
            // load later.
            if(connected)
                loadAccountUserData();
            // Menu item 0 is hidden and item 1 is shown. The toolbar's menu must hold at least two
            // items.
            hideToolBarItems(false,true);
    }

    /**
     * Every full reload runs through here so that userModel is fresh before rows are built from
     * it. On success with a parsed user it moves to prepareLoading. If the document does not parse
     * to a user, the load error is shown, and if the read fails, a generic message is shown.
     */
    private void loadAccountUserData() {
        showLoading();
        FirebaseFirestore.getInstance().document("users/"+accountUserId).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if(task.isSuccessful())
                {
                    if(task.getResult()!=null)
                    {
                        userModel=task.getResult().toObject(UserModel.class);
                        if(userModel!=null)
                            prepareLoading();
                        else
                            errorInLoading();
                    }
                }
                else {
                    showMessage("حدث خطأ ما.",R.drawable.error_icon);
                }
            }
        });
    }

    /**
     * Old rows and the cursor are dropped before the first page of the current filter is
     * requested. Without this, a new filter's page would be appended after the old rows.
     */
    private void prepareLoading() {
        clearData();
        showLoading();
        loadComments();
    }

    /**
     * Request code 1 comes only from the edit action in openBottomSheet. A successful edit reloads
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
        layoutManager = new WrapContentLinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // The list's size changes with each page, but fixed size only promises that the
        // RecyclerView's own bounds don't depend on its contents.
        recyclerView.setHasFixedSize(true);
        adapter = new CommentsAdapter(this, items);
        recyclerView.setAdapter(adapter);
    }

    private void openReportBottomSheet(int position)
    {
        // Each report option checks for sign-in before doing anything. Once signed in, it closes
        // the sheet, shows a confirmation toast and passes its type and the row position on.
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.setContentView(R.layout.review_report_bottom_sheet);
        bottomSheetDialog.setCancelable(true);
        bottomSheetDialog.setCanceledOnTouchOutside(true);
        bottomSheetDialog.setDismissWithAnimation(false);
        RelativeLayout spoilerReport =  bottomSheetDialog.findViewById(R.id.spoiler_report);
        RelativeLayout offenseReport = bottomSheetDialog.findViewById(R.id.offense_report);
        RelativeLayout spamReport = bottomSheetDialog.findViewById(R.id.spam_report);
        // requireNonNull throws at once if the sheet layout lacks one of the three report rows.
        Objects.requireNonNull(spoilerReport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(visitorUserId==null)
                    Toast.makeText(UserCommentsActivity.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                else
                {
                    bottomSheetDialog.dismiss();
                    Toast.makeText(UserCommentsActivity.this, "تم الابلاغ", Toast.LENGTH_SHORT).show();
                    addReportToReview("spoiler",position);
                }
            }
        });
        Objects.requireNonNull(offenseReport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(visitorUserId==null)
                    Toast.makeText(UserCommentsActivity.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                else
                {
                    bottomSheetDialog.dismiss();
                    Toast.makeText(UserCommentsActivity.this, "تم الابلاغ", Toast.LENGTH_SHORT).show();
                    addReportToReview("offense",position);
                }
            }
        });
        Objects.requireNonNull(spamReport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(visitorUserId==null)
                    Toast.makeText(UserCommentsActivity.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                else
                {
                    bottomSheetDialog.dismiss();
                    Toast.makeText(UserCommentsActivity.this, "تم الابلاغ", Toast.LENGTH_SHORT).show();
                    addReportToReview("spam",position);
                }
            }
        });
        bottomSheetDialog.show();
    }
    private void addReportToReview(String type, int position)
    {
    }
    /**
     * The owner's menu. Edit opens AddCommentActivity with the current text, spoiler flag and
     * document path. Delete goes through a confirmation dialog first.
     */
    private void openBottomSheet(int position) {
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.setContentView(R.layout.review_menu_list_bottom_sheet);
        bottomSheetDialog.setCancelable(true);
        bottomSheetDialog.setCanceledOnTouchOutside(true);
        bottomSheetDialog.setDismissWithAnimation(false);
        RelativeLayout editLayout = bottomSheetDialog.findViewById(R.id.bottom_sheet_edit);
        RelativeLayout deleteLayout = bottomSheetDialog.findViewById(R.id.bottom_sheet_delete);
        editLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent editReviewIntent = new Intent(UserCommentsActivity.this, AddCommentActivity.class);//send last comment text
                editReviewIntent.putExtra("comment_text", items.get(position).getComment());
                editReviewIntent.putExtra("commentDocRef", items.get(position).getDocRef());
                editReviewIntent.putExtra("spoiler", (items.get(position).isSpoiler()));
                // Request code 1 links this launch to the reload in onActivityResult.
                startActivityForResult(editReviewIntent, 1);
                bottomSheetDialog.dismiss();
            }
        });
        deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetDialog.dismiss();
                openDeleteDialog(position);//delete comment
            }
        });

        bottomSheetDialog.show();
    }
    /**
     * The confirm button dismisses the dialog and then deletes the row at the position captured
     * when the menu was opened.
     */
    private void openDeleteDialog(int position) {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog2);
        final TextView alertTitle = dialog.findViewById(R.id.alert_header);
        final TextView alertMessage = dialog.findViewById(R.id.alert_message);
        final TextView confirmBtn = dialog.findViewById(R.id.confirm_text);
        TextView cancelBtn = dialog.findViewById(R.id.cancel_text);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                deleteComment(position);
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();//Close Alert
            }
        });
        alertTitle.setText("حذف التعليق");
        alertMessage.setText("هل انت متأكد من الحذف؟");
        confirmBtn.setText("حذف");
        dialog.setCancelable(true);
        dialog.show();
    }
    /**
     * The remote delete is started without waiting for its result, and the row is removed from the
     * list and adapter right away.
     */
    private void deleteComment(int position) {
        FirebaseFirestore.getInstance().document(items.get(position).getDocRef()).delete();
        items.remove(position);
        adapter.notifyItemRemoved(position);
    }
    /**
     * The author cannot like their own comment. A like is stored as a document named by the
     * visitor's id under the comment's "likes" collection, with a server timestamp. The local
     * model and count are updated at once without waiting for the write.
     */
    private void addLikeToComment(int position) {
        if (items.get(position).getUser_id().equals(visitorUserId)) {
            return;
        }
        Map<String, Object> likeMap = new HashMap<>();
        likeMap.put("date", FieldValue.serverTimestamp());
        FirebaseFirestore.getInstance().document(items.get(position).getDocRef()).collection("likes").document(visitorUserId).set(likeMap);
        items.get(position).setLikeModel(new LikeModel(visitorUserId));
        items.get(position).setLikes(items.get(position).getLikes() + 1);
        adapter.notifyItemChanged(position);
    }

    /**
     * The visitor's like document is deleted and the local count drops by one, never below zero.
     * For example, 5 becomes 4, while 1 or 0 becomes 0.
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
     * Appends the next page after lastVisible using the current filter.
     */
    private void loadMoreComments() {
        getAllUserCommentsQuery(true).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if (task.isSuccessful()) {
                    // Set before the new page is appended, so the likes lookup starts at the last
                    // row already shown. With 20 rows it starts at index 19, and a page of 20
                    // makes it cover rows 19 to 39.
                    commentsDataCounter = items.size() - 1;
                    if (task.getResult() != null) {
                        updateNewItemsCount(task.getResult().size(), items.size());
                        for (DocumentSnapshot documentSnapshot : task.getResult()) {

                            addObjectToItems(documentSnapshot);
                        }
                    }
                    // Guests skip the likes lookup and the page is shown right away. Signed-in
                    // visitors see it only after loadUserLikes finishes.
                    if (visitorUserId != null) {
                        loadUserLikes(commentsDataCounter);
                    } else {
                        showResults();
                    }
                    // The cursor is updated after the rows are added. A page of fewer than 20 ends
                    // paging.
                    updateLastVisible(task);
                } else {
                    if (task.getException() != null)
                        StaticMethods.printError(task.getException().getMessage());
                }
            }
        });
    }

    private void updateNewItemsCount(int size, int position) {
        newItemsCount =size;
        firstItemToInsertPosition =position;
    }

    /**
     * Builds the collection-group query across every "comments" collection, filtered to the
     * account's user_id and limited to 20. "new" orders by date descending and "old" by date
     * ascending, while any other filter orders by likes descending. When loadMore is set, the
     * query continues after lastVisible, so lastVisible must come from a page of the same
     * ordering.
     */
    public Query getAllUserCommentsQuery(boolean loadMore) {
        if (loadMore) {
            if (currentFilter.equals("new")) {
                return FirebaseFirestore.getInstance().collectionGroup("comments").whereEqualTo("user_id", accountUserId).orderBy("date", Query.Direction.DESCENDING).limit(20).startAfter(lastVisible);
            } else if (currentFilter.equals("old")) {
                return FirebaseFirestore.getInstance().collectionGroup("comments").whereEqualTo("user_id", accountUserId).orderBy("date", Query.Direction.ASCENDING).limit(20).startAfter(lastVisible);
            } else {
                return FirebaseFirestore.getInstance().collectionGroup("comments").whereEqualTo("user_id", accountUserId).orderBy("likes", Query.Direction.DESCENDING).limit(20).startAfter(lastVisible);
            }
        } else {
            if (currentFilter.equals("new")) {
                return FirebaseFirestore.getInstance().collectionGroup("comments").whereEqualTo("user_id", accountUserId).orderBy("date", Query.Direction.DESCENDING).limit(20);
            } else if (currentFilter.equals("old")) {
                return FirebaseFirestore.getInstance().collectionGroup("comments").whereEqualTo("user_id", accountUserId).orderBy("date", Query.Direction.ASCENDING).limit(20);
            } else {
                return FirebaseFirestore.getInstance().collectionGroup("comments").whereEqualTo("user_id", accountUserId).orderBy("likes", Query.Direction.DESCENDING).limit(20);
            }

        }
    }

    /**
     * Loads the first page into the list that prepareLoading has just cleared. An empty result
     * with no rows shows the "no comments" message instead of an empty list.
     */
    private void loadComments() {
        getAllUserCommentsQuery(false).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if (task.isSuccessful()) {
                    if(task.getResult().size()==0 && items.size()==0)
                    {
                        showMessage("لا يوجد تعليقات",R.drawable.error_icon);
                    }
                    else {
                        if (task.getResult() != null) {
                            updateNewItemsCount(task.getResult().size(),items.size());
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
                    // A failed query is read as the owner having hidden their comments when their
                    // settings say so. Any other failure is logged and shows the generic load
                    // error.
                    if(!userModel.getSettings().isShow_comments_to_users())
                    {
                        showMessage("هذا العضو لا يسمح بعرض التعليقات الخاصة به.",R.drawable.comments_diabled_icon);
                    }
                    else {
                        if (task.getException() != null)
                            StaticMethods.printError(task.getException().getMessage());
                        errorInLoading();
                    }
                }
            }
        });
    }

    /**
     * A page shorter than the limit of 20 means no more pages, and the cursor is left as it was.
     * For a full page, the 20th document (index 19) becomes the cursor for the next query.
     */
    private void updateLastVisible(Task<QuerySnapshot> task) {
        if (task.getResult().size() < 20)
            isLastItemReached = true;
        else {
            try {
                lastVisible = task.getResult().getDocuments().get(task.getResult().size() - 1);
            } catch (Exception e) {
                StaticMethods.printError(e.getMessage());
            }
        }
    }

    /**
     * Replaces the spinner with the error layout showing the given text and icon, and stops any
     * swipe-refresh indicator so the user can pull again.
     */
    private void showMessage(String message,int image)
    {
        errorLayout.setVisibility(View.VISIBLE);
        errorImage.setImageResource(image);
        errorText.setText(message);
        lottieAnimationView.setVisibility(View.GONE);
        if(swipeRefreshLayout.isRefreshing())
            swipeRefreshLayout.setRefreshing(false);
    }
    /**
     * Same layout as showMessage, with the fixed load-error icon and text.
     */
    private void errorInLoading() {
        errorLayout.setVisibility(View.VISIBLE);
        errorImage.setImageResource(R.drawable.cancle_icon);
        errorText.setText("خطأ في تحميل البيانات");
        lottieAnimationView.setVisibility(View.GONE);
        if(swipeRefreshLayout.isRefreshing())
            swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Same layout as showMessage, with the no-connection icon and text.
     */
    private void noConnection() {
        errorLayout.setVisibility(View.VISIBLE);
        errorImage.setImageResource(R.drawable.wifi_of_icon);
        errorText.setText("لا يوجد اتصال بالانترنت");
        lottieAnimationView.setVisibility(View.GONE);
        if(swipeRefreshLayout.isRefreshing())
            swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Runs one likes query per item from start to the end of the list, matching the visitor id as
     * the document id. whenAllSuccess keeps the input order, so result i belongs to items[start +
     * i]. If any query fails, the error is printed and the page is shown without likes.
     */
    private void loadUserLikes(int start) {
        List<Task> tasks = new ArrayList<>();
        for (int i = start; i < items.size(); i++) {
            Task<QuerySnapshot> task = FirebaseFirestore.getInstance().document(items.get(i).getDocRef()).collection("likes").whereEqualTo(FieldPath.documentId(), visitorUserId).get();
            tasks.add(task);
        }
        Task<List<QuerySnapshot>> animeDataTasks = Tasks.whenAllSuccess(tasks.toArray(new Task[0]));
        animeDataTasks.addOnSuccessListener(querySnapshots -> {
            // c follows the items index for each result, moving on once per query whether or not
            // it returned a document.
            if (querySnapshots.size() > 0) {
                int c = start;
                for (int i = 0; i < querySnapshots.size(); i++) {
                    for (DocumentSnapshot documentSnapshot : querySnapshots.get(i)) {
                        // Only a like document with a date is applied to its row, so a row without
                        // one keeps whatever like model it already had.
                        if (documentSnapshot.getTimestamp("date") != null) {
                            LikeModel likeModel = documentSnapshot.toObject(LikeModel.class);
                            items.get(c).setLikeModel(likeModel);
                        }
                    }
                    c++;
                }
                showResults();
            }
        });
        // Any failed query fails the whole combined task, and the page is then shown without like
        // state.
        animeDataTasks.addOnFailureListener(e -> {
            StaticMethods.printError(e.getMessage());
            showResults();
        });
    }

    /**
     * Stops both spinners and the refresh indicator, then announces only the range recorded by
     * updateNewItemsCount instead of rebinding the whole list.
     */
    private void showResults() {
        if(swipeRefreshLayout.isRefreshing())
            swipeRefreshLayout.setRefreshing(false);
        loadMoreLayout.setVisibility(View.GONE);
        adapter.notifyItemRangeInserted(firstItemToInsertPosition,newItemsCount);
        lottieAnimationView.setVisibility(View.GONE);
    }

    /**
     * Each comment's Firestore path is rebuilt from its fields, because the collection-group query
     * returns comments from several parent collections. The checks run in order: new_id, then
     * episode_id, then character_id, with the anime comments path as the fallback. For example,
     * anime "a1", episode "e3" and id "c9" give "anime_list/a1/episodes/e3/comments/c9". The
     * author map is filled from userModel, since every row belongs to the viewed account.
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
            Map<String, Object> userMap = new HashMap<>();
            userMap.put("name", userModel.getUser_name());
            userMap.put("pic", userModel.getPic_uri());
            commentModel.setUser(userMap);
            // Tags are turned on so the row shows the anime, episode, character or news label that
            // its tag-click handlers act on.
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
    /**
     * Shows the main spinner and hides the error layout. Rows already in the list stay visible.
     */
    public void showLoading()
    {
        lottieAnimationView.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
    }
    /**
     * Resets every piece of paging state so the next loadComments starts a fresh first page. The
     * adapter is told only when there were rows to remove.
     */
    public void clearData()
    {
        if(items.size()>0) {
            items.clear();
            adapter.notifyDataSetChanged();
        }
        lastVisible=null;
        commentsDataCounter=0;
        isLastItemReached=false;
        firstItemToInsertPosition=0;
        newItemsCount=0;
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
        // The filter item opens the sort sheet. Returning false leaves the click unconsumed for
        // other handlers.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if(menuItem.getItemId()==R.id.menu_filter)
                {
                    openFilterBottomSheet();
                }
                return false;
            }
        });
    }
    /**
     * Each option stores its filter and then reloads from the user fetch, which clears the list.
     * The new ordering therefore never continues from the previous ordering's cursor.
     */
    private void openFilterBottomSheet() {
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.setContentView(R.layout.posts_filter_list);
        bottomSheetDialog.setCancelable(true);
        bottomSheetDialog.setCanceledOnTouchOutside(true);
        bottomSheetDialog.setDismissWithAnimation(false);
        RelativeLayout recentFilter = bottomSheetDialog.findViewById(R.id.recent_reviews_filter);
        RelativeLayout oldFilter = bottomSheetDialog.findViewById(R.id.old_reviews_filter);
        RelativeLayout bestFilter = bottomSheetDialog.findViewById(R.id.best_reviews_filter);
        recentFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetDialog.dismiss();
                currentFilter = "new";
                loadAccountUserData();
            }
        });
        oldFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetDialog.dismiss();
                currentFilter = "old";
                loadAccountUserData();

            }
        });
        bestFilter.setOnClickListener(new View.OnClickListener() {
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
     * Items are read by index, not id, so this depends on the order of the toolbar's menu
     * resource.
     */
    private void hideToolBarItems(boolean postsItem,boolean reviewsItem) {
        MenuItem item1=toolbar.getMenu().getItem(0);
        MenuItem item2=toolbar.getMenu().getItem(1);

        item1.setVisible(postsItem);
        item2.setVisible(reviewsItem);

        toolbar.invalidate();
    }
}
