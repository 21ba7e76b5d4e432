/*
 * Shows the comments of one Firestore collection, or a single comment document, in a paged list,
 * and lets the signed-in user like, edit or delete comments and open replies. Loading runs as a
 * chain of asynchronous Firestore callbacks. prepareLoading picks the mode from the Intent extras,
 * and loadUserComments puts the user's own comments first. loadComments or loadMoreComments then
 * append pages of 20 that skip those, loadUserData attaches each author's profile and
 * loadUserLikes the user's likes, before showResults refreshes the list and activateScrolling arms
 * paging. All steps share the items list, the adapter bound to it, commentsDataCounter and the
 * lastVisible cursor, and clearData runs before each reload; adding and editing go through
 * AddCommentActivity with request code 1, and a successful result reloads everything.
 */
package com.example.animewitcher.comments;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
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

import com.airbnb.lottie.LottieAnimationView;
import com.example.animewitcher.R;
import com.example.animewitcher.models.user_models.UserModel;
import com.example.animewitcher.reviews.WrapContentLinearLayoutManager;
import com.example.animewitcher.reviews.models.LikeModel;
import com.example.animewitcher.reviews.replies.RepliesActivity;
import com.example.animewitcher.user.UserProfileActivity;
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
import java.util.concurrent.atomic.AtomicInteger;

public class CommentsActivity extends AppCompatActivity {
    private MaterialToolbar toolbar;
    private LottieAnimationView lottieAnimationView;
    private ProgressBar loadMoreProgressBar;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RelativeLayout errorLayout;
    private ImageView errorImage;
    private TextView errorText;
    private Button errorBtn;
    /**
     * userId stays null when no id is stored, and the like, report, profile and ownership checks
     * all compare against it.
     */
    private String commentsColRef,animeId,animeName,episodeName,episodeId,userId;
    /**
     * The same list instance is handed to the adapter, so loaders add to it and then notify the
     * adapter rather than replacing it.
     */
    private List<CommentModel> items = new ArrayList<>();
    private CommentsAdapter adapter;
    private WrapContentLinearLayoutManager layoutManager;
    /**
     * Last document of the most recent full page; getQuery(true) starts the next page after it,
     * and clearData resets it to null.
     */
    private DocumentSnapshot lastVisible;
    /**
     * isScrolling blocks a second page request while one is in flight and is set back by
     * showResults or a failed page load; isLastItemReached stops paging once a page returns fewer
     * than 20 documents or a single comment is shown.
     */
    private boolean isScrolling = true,isLastItemReached;
    private RecyclerView.OnScrollListener onScrollListener;
    /**
     * Index in items from which loadUserData and loadUserLikes query profiles and likes; it is 0
     * after clearData, so the first load covers every item, own comments included.
     */
    private int commentsDataCounter = 0;
    /**
     * Sort order for page queries: "new" is date descending, "old" date ascending, and any other
     * value, here "best", likes descending.
     */
    private String currentFilter = "new";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);
        
        // The id is read once, so liking, reporting and pinning own comments follow the account
        // stored when the activity was created.
        if (SharedPrefHelper.getUserId(this) != null){
            userId = SharedPrefHelper.getUserId(this);
        }
        initToolbar();
        lottieAnimationView = findViewById(R.id.lottie_animation_view);
        loadMoreProgressBar = findViewById(R.id.load_more_progressBar);
        recyclerView = findViewById(R.id.comments_recycler_view);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        // Must run before setOnItemClickListener below, because it creates the adapter.
        initRecyclerView();
        // Assigns errorBtn, which the next line uses.
        initErrorLayout();

        // Retry from the error screen, like pull-to-refresh, restarts the whole load from the
        // Intent extras.
        errorBtn.setOnClickListener(v -> prepareLoading());

        swipeRefreshLayout.setOnRefreshListener(this::prepareLoading);

        adapter.setOnItemClickListener(new CommentsAdapter.onItemClickListener() {
            @Override
            public void onLikeClicked(int position) {
                // Liking needs a stored user id because the like document is named after it.
                if (userId == null){
                    Toast.makeText(CommentsActivity.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                    return;
                }
                // A non-null LikeModel means the current user already liked this comment, so the
                // click removes the like instead.
                if (items.get(position).getLikeModel()==null){
                    addLikeToComment(position);
                }else {
                    removeLikeFromComment(position);
                }
            }

            @Override
            public void onRepliesClicked(int position) {
                Intent i = new Intent(CommentsActivity.this,RepliesActivity.class);
                // Replies live in a "replies" subcollection of the comment document, so its path
                // plus "/replies" is the collection RepliesActivity receives.
                i.putExtra("colRef",(items.get(position).getDocRef()+"/replies"));
                startActivity(i);

            }

            @Override
            public void onListMenuClicked(int position) {
                // Own comments get the edit and delete sheet, all others the report sheet; when
                // userId is null, equals is false and the report sheet opens.
                if (items.get(position).getUser_id().equals(userId)){
                    openBottomSheet(position);
                }else {
                    openReportBottomSheet(position);
                }

            }

            @Override
            public void onProfileClicked(int position) {
                Intent i = new Intent(CommentsActivity.this, UserProfileActivity.class);
                // Opening one's own profile passes only "same_user"; a visitor view also passes
                // the author's id.
                if (userId != null && userId.equals(items.get(position).getUser_id())){
                    i.putExtra("view_type","same_user");
                }else {
                    i.putExtra("view_type","visitor");
                    i.putExtra("user_id",items.get(position).getUser_id());
                }
                startActivity(i);
            }
        });

        // When offline, the method returns before the first load. Retry or refresh loads later.
        if (!StaticMethods.checkConnection(this)) {
            noConnection();
            return;
        }

        prepareLoading();

    }

    /**
     * Runs for the first load, retry, refresh and after a successful add or edit. A
     * "commentDocRef" extra takes priority and shows just that comment with the toolbar items
     * hidden; otherwise "commentsColRef" selects list mode. With neither extra no request is made
     * and the loading animation stays on screen.
     */
    private void prepareLoading() {
        // Clearing before loading keeps a reload from appending to old items or paging from an old
        // cursor.
        clearData();
        showLoading();
        if (getIntent().getStringExtra("commentDocRef") != null){
            hideToolBarItems();
            loadOneComment(getIntent().getStringExtra("commentDocRef"));
        }else if (getIntent().getStringExtra("commentsColRef") != null){
            commentsColRef = getIntent().getStringExtra("commentsColRef");
            animeId = getIntent().getStringExtra("animeId");
            animeName = getIntent().getStringExtra("anime_name");
            // Episode fields are set only when an episode name was passed; the toolbar's add
            // action forwards them unchanged.
            if (getIntent().getStringExtra("episode_name")!=null){
                episodeName = getIntent().getStringExtra("episode_name");
                episodeId = getIntent().getStringExtra("episode_id");
            }
            loadUserComments();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 serves both adding and editing, so either saved change reloads the list
        // from scratch.
        if (resultCode == RESULT_OK && requestCode == 1){
            prepareLoading();
        }
    }

    private void initRecyclerView() {
        layoutManager = new WrapContentLinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        adapter = new CommentsAdapter(this,items);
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
        // Each report option first requires a signed-in user, then closes the sheet, shows a toast
        // and passes its own reason string with the position.
        spoiler.setOnClickListener(v -> {
            if (userId == null){
                Toast.makeText(this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                return;
            }
            bottomSheetDialog.dismiss();
            Toast.makeText(this, "تم الابلاغ", Toast.LENGTH_SHORT).show();
            addReportToReview("spoiler",position);
        });
        offense.setOnClickListener(v -> {
            if (userId == null){
                Toast.makeText(this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                return;
            }
            bottomSheetDialog.dismiss();
            Toast.makeText(this, "تم الابلاغ", Toast.LENGTH_SHORT).show();
            addReportToReview("offense",position);
        });
        spam.setOnClickListener(v -> {
            if (userId == null){
                Toast.makeText(this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                return;
            }
            bottomSheetDialog.dismiss();
            Toast.makeText(this, "تم الابلاغ", Toast.LENGTH_SHORT).show();
            addReportToReview("spam",position);
        });
        bottomSheetDialog.show();
    }

    private void addReportToReview(String report,int position) {

    }


    private void openBottomSheet(int position) {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.setContentView(R.layout.review_menu_list_bottom_sheet);
        bottomSheetDialog.setCancelable(true);
        bottomSheetDialog.setCanceledOnTouchOutside(true);
        bottomSheetDialog.setDismissWithAnimation(false);
        RelativeLayout edit = bottomSheetDialog.findViewById(R.id.bottom_sheet_edit);
        RelativeLayout delete = bottomSheetDialog.findViewById(R.id.bottom_sheet_delete);
        // Editing hands the current text and the document path to AddCommentActivity; the result
        // returns through onActivityResult with request code 1.
        edit.setOnClickListener(v -> {
            Intent i = new Intent(CommentsActivity.this,AddCommentActivity.class);
            i.putExtra("comment_text",items.get(position).getComment());
            i.putExtra("commentDocRef",items.get(position).getDocRef());
            startActivityForResult(i,1);
            bottomSheetDialog.dismiss();
        });
        delete.setOnClickListener(v -> {
            bottomSheetDialog.dismiss();
            // The sheet closes before the confirmation dialog opens, and the position captured
            // when the menu was clicked is passed on.
            openDeleteDialog(position);
        });
        bottomSheetDialog.show();
    }

    private void openDeleteDialog(int position) {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog2);
        TextView headerText,messageText,confirmText,cancelText;
        headerText =dialog.findViewById(R.id.alert_header);
        messageText = dialog.findViewById(R.id.alert_message);
        confirmText = dialog.findViewById(R.id.confirm_text);
        cancelText = dialog.findViewById(R.id.cancel_text);
        // Deletion happens only on confirm; cancel or back leaves the comment in place.
        confirmText.setOnClickListener(v -> {
            dialog.dismiss();
            deleteComment(position);
        });
        cancelText.setOnClickListener(v -> dialog.dismiss());
        headerText.setText("حذف التعليق");
        messageText.setText("هل انت متأكد من الحذف؟");
        confirmText.setText("حذف");
        dialog.setCancelable(true);
        dialog.show();
    }

    private void deleteComment(int position) {
        // The delete is sent without waiting for its result and the row is removed locally at
        // once; notifyItemRemoved shifts later rows up by one.
        FirebaseFirestore.getInstance().document(items.get(position).getDocRef()).delete();
        items.remove(position);
        adapter.notifyItemRemoved(position);
    }

    private void addLikeToComment(int position) {
        // The author's own comment cannot be liked, so the method returns before any write.
        if (items.get(position).getUser_id().equals(userId)){
            //user can't like the comment
            return;
        }
        Map<String,Object> likeMap = new HashMap<>();
        // The like is a document named after userId in the comment's "likes" subcollection,
        // holding only the server time; because set reuses that id, a repeated like overwrites
        // rather than adds a second document.
        likeMap.put("date", FieldValue.serverTimestamp());
        FirebaseFirestore.getInstance().document(items.get(position).getDocRef()).collection("likes").document(userId).set(likeMap);
        // The local model changes without waiting for the write: the LikeModel marks the comment
        // as liked for the next toggle, and the count rises by one, e.g. 4 becomes 5.
        items.get(position).setLikeModel(new LikeModel(userId));
        items.get(position).setLikes(items.get(position).getLikes()+1);
        adapter.notifyItemChanged(position);
    }

    private void removeLikeFromComment(int position) {
        // Same own-comment rule as in addLikeToComment.
        if (items.get(position).getUser_id().equals(userId)){
            //user can't like the comment
            return;
        }
        // Deleting likes/{userId} undoes the like; locally the LikeModel is cleared and the count
        // drops by one, e.g. 5 to 4, again without waiting for Firestore.
        FirebaseFirestore.getInstance().document(items.get(position).getDocRef()).collection("likes").document(userId).delete();
        items.get(position).setLikeModel(null);
        items.get(position).setLikes(items.get(position).getLikes()-1);
        adapter.notifyItemChanged(position);
    }


    private void activateScrolling() {
        // Loads the next page once the last row is on screen, tested as first visible position
        // plus visible child count equal to the item count. E.g. first 15 with 5 visible and 20
        // items gives 20 == 20, so loading starts; first 14 gives 19 and does not.
        onScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                // isScrolling is cleared before the request so later scroll events cannot start a
                // second page load.
                if (isScrolling && firstVisibleItem + visibleItemCount == totalItemCount && !isLastItemReached) {
                    loadMoreProgressBar.setVisibility(View.VISIBLE);
                    isScrolling = false;
                    loadMoreComments();
                }
            }
        };
        recyclerView.addOnScrollListener(onScrollListener);
    }

    private void loadMoreComments() {
        // Fetches the page after lastVisible under the current filter; as in loadComments, the
        // user's own comments are dropped because they already sit at the top.
        getQuery(true).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if (task.isSuccessful()) {
                    commentsDataCounter = items.size()-1;
                    if (task.getResult() != null) {
                        for (DocumentSnapshot documentSnapshot : task.getResult()) {
                            if (!documentSnapshot.getString("user_id").equals(userId)){
                                addObjectToItems(documentSnapshot);
                            }
                        }
                    }
                    // Profiles and likes are fetched from commentsDataCounter onward; the cursor
                    // then advances, and a page under 20 ends paging.
                    loadUserData(commentsDataCounter);
                    updateLastVisible(task);
                }else {
                    if (task.getException() != null)
                        StaticMethods.printError(task.getException().getMessage());
                    // On failure the spinner hides and isScrolling is reset, so the next scroll to
                    // the end retries the same page.
                    loadMoreProgressBar.setVisibility(View.GONE);
                    isScrolling = true;
                }
            }
        });

    }

    /**
     * Builds the query for commentsColRef under currentFilter, 20 documents at a time; moreItems
     * adds startAfter(lastVisible) so the page continues after the last one loaded.
     */
    private Query getQuery(boolean moreItems) {
        if (moreItems){
            if (currentFilter.equals("new")){
                return FirebaseFirestore.getInstance().collection(commentsColRef)
                        .orderBy("date", Query.Direction.DESCENDING)
                        .limit(20)
                        .startAfter(lastVisible);
            }else if (currentFilter.equals("old")){
                return FirebaseFirestore.getInstance().collection(commentsColRef)
                        .orderBy("date", Query.Direction.ASCENDING)
                        .limit(20)
                        .startAfter(lastVisible);
            }else {
                return FirebaseFirestore.getInstance().collection(commentsColRef)
                        .orderBy("likes",Query.Direction.DESCENDING)
                        .limit(20)
                        .startAfter(lastVisible);
            }
        }else {
            if (currentFilter.equals("new")){
                return FirebaseFirestore.getInstance().collection(commentsColRef)
                        .orderBy("date", Query.Direction.DESCENDING)
                        .limit(20);
            }else if (currentFilter.equals("old")){
                return FirebaseFirestore.getInstance().collection(commentsColRef)
                        .orderBy("date", Query.Direction.ASCENDING)
                        .limit(20);
            }else {
                return FirebaseFirestore.getInstance().collection(commentsColRef)
                        .orderBy("likes",Query.Direction.DESCENDING)
                        .limit(20);
            }
        }
    }

    /**
     * Loads the single comment at the given path and sets isLastItemReached so scrolling never
     * pages. A missing document gives a snapshot without fields: toObject yields null, nothing is
     * added, and the absent "user_id" shows the empty screen.
     */
    private void loadOneComment(String commentDocRef) {
        FirebaseFirestore.getInstance().document(commentDocRef)
                .get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()){
                    if (task.getResult() != null){
                        addObjectToItems(task.getResult());
                        isLastItemReached = true;
                        loadUserData(commentsDataCounter);
                    }
                    if (task.getResult() == null || task.getResult().get("user_id") == null){
                        noResult();
                    }
                }else {
                    if (task.getException() != null)
                        StaticMethods.printError(task.getException().getMessage());
                    errorInLoading();
                }
            }
        });
    }

    /**
     * Fetches the user's own comments, newest first, so they head the list before loadComments
     * appends the filtered page; the filter never changes their order.
     */
    private void loadUserComments() {
        FirebaseFirestore.getInstance().collection(commentsColRef).whereEqualTo("user_id",userId)
                .orderBy("date",Query.Direction.DESCENDING)
                .get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if (task.isSuccessful()) {
                    if (task.getResult() != null) {
                        for (DocumentSnapshot documentSnapshot : task.getResult()) {
                            addObjectToItems(documentSnapshot);
                        }
                        loadComments();
                    }else {
                        errorInLoading();
                    }
                }else {
                    if (task.getException() != null)
                        StaticMethods.printError(task.getException().getMessage());
                    errorInLoading();
                }
            }
        });
    }


    /**
     * First page under the current filter. The empty screen shows only when both this page and the
     * user's own comments are empty. Otherwise own comments are skipped here, the cursor is set,
     * and profiles are fetched from commentsDataCounter, which is 0, so the own comments get
     * theirs too.
     */
    private void loadComments() {
        getQuery(false).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if (task.isSuccessful()) {
                        if (task.getResult().size() == 0 && items.size() == 0){
                            noResult();
                            return;
                        }
                        if (task.getResult() != null){
                            for (DocumentSnapshot documentSnapshot : task.getResult()) {
                                if (!documentSnapshot.getString("user_id").equals(userId)){
                                    addObjectToItems(documentSnapshot);
                                }
                            }
                            updateLastVisible(task);
                            loadUserData(commentsDataCounter);
                        }else {
                            errorInLoading();
                        }
                }else {
                    if (task.getException() != null)
                        StaticMethods.printError(task.getException().getMessage());
                    errorInLoading();
                }
            }
        });
    }

    /**
     * Fewer than 20 documents means the collection is exhausted, e.g. 13 marks the last page and
     * leaves lastVisible unchanged; a full page of 20 stores its 20th document as the next cursor.
     */
    private void updateLastVisible(Task<QuerySnapshot> task) {
        if (task.getResult().size() < 20) {isLastItemReached = true;}
        else{
            try {
                lastVisible = task.getResult().getDocuments().get(task.getResult().size() - 1);} catch (Exception e) {
                StaticMethods.printError(e.getMessage());}
        }
    }

    /**
     * Empty state: shows the error layout with the empty-result icon and text, hides the loading
     * animation and ends any pull-to-refresh; errorInLoading and noConnection below differ only in
     * icon and text.
     */
    private void noResult() {
        errorLayout.setVisibility(View.VISIBLE);
        errorImage.setImageResource(R.drawable.error_icon);
        errorText.setText("لا يوجد تعليقات");
        lottieAnimationView.setVisibility(View.GONE);
        if (swipeRefreshLayout.isRefreshing()) swipeRefreshLayout.setRefreshing(false);

    }

    private void errorInLoading() {
        errorLayout.setVisibility(View.VISIBLE);
        errorImage.setImageResource(R.drawable.cancle_icon);
        errorText.setText("خطأ في تحميل البيانات");
        lottieAnimationView.setVisibility(View.GONE);
        if (swipeRefreshLayout.isRefreshing()) swipeRefreshLayout.setRefreshing(false);
    }

    private void noConnection() {
        errorLayout.setVisibility(View.VISIBLE);
        errorImage.setImageResource(R.drawable.wifi_of_icon);
        errorText.setText("لا يوجد اتصال بالانترنت");
        lottieAnimationView.setVisibility(View.GONE);
        if (swipeRefreshLayout.isRefreshing()) swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Attaches author profiles to items from mCounter to the end, with one "users" query by
     * document id per item. Tasks.whenAllSuccess fails as a whole if any query fails, and
     * otherwise returns the results in the order the tasks were given.
     */
    private void loadUserData(int mCounter) {
        AtomicInteger localCounter = new AtomicInteger(mCounter);
        List<Task> tasks = new ArrayList<>();
        for (int i = localCounter.get(); i < items.size(); i++) {
            Task<QuerySnapshot> task = FirebaseFirestore.getInstance().collection("users")
                    .whereEqualTo(FieldPath.documentId(), items.get(i).getUser_id())
                    .get();
            tasks.add(task);
        }
        Task<List<QuerySnapshot>> animeDataTasks = Tasks.whenAllSuccess(tasks.toArray(new Task[0]));
        animeDataTasks.addOnFailureListener(e -> {
            if (e.getMessage() != null) StaticMethods.printError(e.getMessage());
            loadMoreProgressBar.setVisibility(View.GONE);
            errorInLoading();
        });
        animeDataTasks.addOnSuccessListener(querySnapshots -> {
            // With no items from mCounter on, no queries run, the combined result is empty and
            // this branch is skipped.
            if (querySnapshots.size() > 0) {
                try {
                    // Result i belongs to item mCounter + i, because localCounter advances once
                    // per query even when no user document was found, so a missing profile leaves
                    // that item unset without shifting later ones. E.g. mCounter 20 with five new
                    // items maps results 0 to 4 onto items 20 to 24.
                    for (int i = 0; i < querySnapshots.size(); i++) {
                        for (DocumentSnapshot documentSnapshot : querySnapshots.get(i)) {
                            UserModel userModel = documentSnapshot.toObject(UserModel.class);
                            items.get(localCounter.get()).setUserModel(userModel);
                        }
                        localCounter.getAndIncrement();
                    }
                    // Signed-in users need their likes before display; logged-out users go
                    // straight to the list and paging.
                    if (userId != null) loadUserLikes(commentsDataCounter);
                    else {
                        showResults();
                        activateScrolling();
                    }
                } catch (Exception e) {
                    if (e.getMessage() != null) StaticMethods.printError(e.getMessage());
                    errorInLoading();
                }
            }

        });
    }

    /**
     * Follows the same pattern as loadUserData, but for likes: for each comment from dataCounter
     * it queries the "likes" subcollection for a document whose id is userId, so each result holds
     * at most one document.
     */
    private void loadUserLikes(int dataCounter) {
        List<Task> tasks = new ArrayList<>();
        for (int i = dataCounter; i < items.size(); i++) {
            Task<QuerySnapshot> task = FirebaseFirestore.getInstance().document(items.get(i).getDocRef())
                    .collection("likes").whereEqualTo(FieldPath.documentId(), userId)
                    .get();
            tasks.add(task);
        }
        Task<List<QuerySnapshot>> animeDataTasks = Tasks.whenAllSuccess(tasks.toArray(new Task[0]));
        animeDataTasks.addOnFailureListener(e -> {
            if (e.getMessage() != null) StaticMethods.printError(e.getMessage());
            loadMoreProgressBar.setVisibility(View.GONE);
            errorInLoading();
        });
        animeDataTasks.addOnSuccessListener(querySnapshots -> {
            if (querySnapshots.size() > 0) {
                int localCounter = dataCounter;
                // Result i maps to item dataCounter + i; a like document with a "date" timestamp
                // becomes that item's LikeModel, and items without one are left unchanged.
                for (int i = 0; i < querySnapshots.size(); i++) {
                    for (DocumentSnapshot documentSnapshot : querySnapshots.get(i)) {
                        if (documentSnapshot.getTimestamp("date") != null){
                            LikeModel likeModel = documentSnapshot.toObject(LikeModel.class);
                            items.get(localCounter).setLikeModel(likeModel);
                        }
                    }
                    localCounter++;
                }
                // The list refreshes and paging is armed only after both profiles and likes have
                // arrived.
                showResults();
                activateScrolling();
            }
        });
    }

    /**
     * Ends every loading indicator, reopens paging through isScrolling, and redraws the whole list
     * because items were both appended and filled in place.
     */
    private void showResults() {
        if (swipeRefreshLayout.isRefreshing()) swipeRefreshLayout.setRefreshing(false);
        loadMoreProgressBar.setVisibility(View.GONE);
        isScrolling = true;
        adapter.notifyDataSetChanged();
        lottieAnimationView.setVisibility(View.GONE);
    }

    /**
     * Converts a document to a CommentModel and records its path for later like, delete, edit and
     * replies calls. Single mode uses the "commentDocRef" extra as is; otherwise the path is
     * commentsColRef + "/" + document id, e.g. "c" and "d" give "c/d". A null conversion is
     * skipped.
     */
    private void addObjectToItems(DocumentSnapshot documentSnapshot) {
        CommentModel commentModel = documentSnapshot.toObject(CommentModel.class);
        if (commentModel != null) {
            if (getIntent().getStringExtra("commentDocRef") != null) {
                commentModel.setDocRef(getIntent().getStringExtra("commentDocRef"));
            } else if (getIntent().getStringExtra("commentsColRef") != null){
                commentModel.setDocRef(commentsColRef+"/"+documentSnapshot.getId());
            }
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
     * Resets list and paging state before a reload; removing the stored scroll listener keeps it
     * from paging against the cleared cursor.
     */
    public void clearData() {
        if (items.size() > 0) items.clear();
        lastVisible = null;
        commentsDataCounter = 0;
        isLastItemReached = false;
        if (onScrollListener != null){
            recyclerView.removeOnScrollListener(onScrollListener);
        }
    }

    private void initToolbar() {
        toolbar = findViewById(R.id.material_toolbar);
        toolbar.setTitle("التعليقات");
        toolbar.setNavigationOnClickListener(v -> finish());
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The add action opens AddCommentActivity with the collection and the anime and
                // episode extras under request code 1, and the filter action opens the sort sheet.
                if (item.getItemId() == R.id.menu_add){
                    Intent i = new Intent(CommentsActivity.this,AddCommentActivity.class);
                    i.putExtra("commentsColRef", commentsColRef);
                    i.putExtra("animeId",animeId);
                    i.putExtra("anime_name",animeName);
                    if (episodeName != null){
                        i.putExtra("episode_name", episodeName);
                        i.putExtra("episode_id", episodeId);
                    }
                    startActivityForResult(i, 1);
                }
                else if (item.getItemId() == R.id.menu_filter)
                    openFilterBottomSheet();

                return false;
            }
        });
    }

    private void openFilterBottomSheet() {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.setContentView(R.layout.reviews_filter_list);
        bottomSheetDialog.setCancelable(true);
        bottomSheetDialog.setCanceledOnTouchOutside(true);
        bottomSheetDialog.setDismissWithAnimation(false);
        RelativeLayout recent = bottomSheetDialog.findViewById(R.id.recent_reviews_filter);
        RelativeLayout old = bottomSheetDialog.findViewById(R.id.old_reviews_filter);
        RelativeLayout best = bottomSheetDialog.findViewById(R.id.best_reviews_filter);
        // Each choice sets currentFilter and reloads through loadUserComments rather than
        // prepareLoading, so commentsColRef and the other extras stay as read before.
        recent.setOnClickListener(v -> {
            bottomSheetDialog.dismiss();
            currentFilter = "new";
            clearData();
            showLoading();
            loadUserComments();
        });
        old.setOnClickListener(v -> {
            bottomSheetDialog.dismiss();
            currentFilter = "old";
            clearData();
            showLoading();
            loadUserComments();
        });
        best.setOnClickListener(v -> {
            bottomSheetDialog.dismiss();
            currentFilter = "best";
            clearData();
            showLoading();
            loadUserComments();
        });
        bottomSheetDialog.show();

    }

    /**
     * Single-comment mode hides the first two toolbar menu items by position, not by id, so the
     * menu must already hold at least two items.
     */
    private void hideToolBarItems() {
        MenuItem menuItem = toolbar.getMenu().getItem(0);
        MenuItem menuItem2 = toolbar.getMenu().getItem(1);
        menuItem.setVisible(false);
        menuItem2.setVisible(false);
        toolbar.invalidate();
    }
}
