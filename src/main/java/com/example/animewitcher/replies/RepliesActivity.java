/*
 * Shows the replies stored in one Firestore collection and lets a signed-in user post, edit,
 * delete, like and tag replies. The collection path comes from the "colRef" intent extra. Replies
 * load 20 at a time in ascending date order. Each page is added to the shared items list, and
 * then, for a signed-in user, loadUserLikes marks the replies that user has liked before the
 * adapter is told about the new rows. Further pages come from a scroll listener that
 * activateScrolling adds after each page. clearData resets all paging state before any full
 * reload, whether it follows a refresh, a retry, a new post or an edit.
 */
package com.example.animewitcher.replies;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.example.animewitcher.R;
import com.example.animewitcher.activites.UserProfileActivity;
import com.example.animewitcher.reviews.WrapContentLinearLayoutManager;
import com.example.animewitcher.reviews.models.LikeModel;
import com.example.animewitcher.utils.SharedPrefHelper;
import com.example.animewitcher.utils.StaticMethods;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.firestore.DocumentReference;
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

public class RepliesActivity extends AppCompatActivity {

    /**
     * Full-screen spinner shown during a first-page load; loadMoreProgressBar is the smaller one
     * shown at the list's end while a further page loads.
     */
    private ProgressBar lottieAnimationView;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RepliesAdapter adapter;
    /**
     * Backing list handed to RepliesAdapter, so every add, remove or clear here must be followed
     * by a matching adapter notify call.
     */
    private List<ReplyModel> items = new ArrayList<>();
    private WrapContentLinearLayoutManager layoutManager;
    /**
     * Gate for the scroll listener: false while a further page is loading, so one scroll gesture
     * can't start several loads.
     */
    private boolean isScrolling = true;
    /**
     * Index in items from which loadUserLikes starts querying likes; 0 for a first page, and for
     * later pages the last row that was already shown.
     */
    private int commentsDataCounter  = 0;
    /**
     * Page size for both queries; a page smaller than this marks the end of the collection in
     * updateLastVisible.
     */
    private int commentsItemsToLoad = 20;
    /**
     * Query cursor: the last document of the previous full page, passed to startAfter for the next
     * one.
     */
    private DocumentSnapshot lastVisible;
    private RecyclerView.OnScrollListener onScrollListener;
    private ProgressBar loadMoreProgressBar;
    /**
     * Null when no user id is stored in preferences; posting and liking then show a sign-in toast
     * instead.
     */
    private String userId ;
    private boolean isLastItemReached ;
    /**
     * Firestore collection path every query, post and document path is built from; taken from the
     * "colRef" extra.
     */
    private String repliesColRef ;
    /**
     * Together with newItemsCount, the range passed to notifyItemRangeInserted once a page is
     * ready.
     */
    private int firstItemToInsertPosition;
    private int newItemsCount;
    private ImageView post ;
    private EditText replyEditText ;
    private ProgressBar postingProgress ;
    /**
     * Id of the user tagged in the reply being written; only one tag is allowed, and it is cleared
     * once no "@" is left in the text.
     */
    private String userTag ;
    /**
     * Path of the reply being edited; while set, postReply updates that document instead of adding
     * a new one.
     */
    private String editDocRef ;

    // error layout
    private RelativeLayout errorLayout;
    private ImageView errorImage;
    private TextView errorText;
    private Button errorBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reviews_comment);

        // The id is read once here, so signing in or out while this screen is open isn't picked
        // up.
        if (SharedPrefHelper.getUserId(this)!=null){
            userId = SharedPrefHelper.getUserId(this);
        }


        if (getIntent().getStringExtra("colRef")!=null){
            repliesColRef = getIntent().getStringExtra("colRef") ;
        }

        initToolbar();
        // set views
        lottieAnimationView = findViewById(R.id.lottie_animation_view);
        loadMoreProgressBar = findViewById(R.id.load_more_progressBar);
        recyclerView = findViewById(R.id.reviews_recycler);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        post = findViewById(R.id.send_icon);
        replyEditText = findViewById(R.id.reply_editText);
        postingProgress = findViewById(R.id.posting_reply_progress);


        initRecyclerView();
        initErrorLayout();

        // Without a connection only the error layout is shown; the retry button below runs the
        // same clear, show, load sequence.
        if(!StaticMethods.checkConnection(this)){
            noConnection();
        }else{
            clearData();
            showLoading();
            loadReplies();
        }

        post.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (userId == null){
                    Toast.makeText(RepliesActivity.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                    return;
                }

                String replyText = replyEditText.getText().toString().trim();

                if (!replyText.equals("")){
                    postReply(replyText);
                }else{
                    Toast.makeText(RepliesActivity.this, "يجب ادخال نص!", Toast.LENGTH_SHORT).show();
                }

            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                clearData();
                showLoading();
                loadReplies();
            }
        });


        // error btn
        errorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearData();
                showLoading();
                loadReplies();
            }
        });

        // Item callbacks all index into items, so positions must match the adapter's current rows.
        adapter.setOnItemClickListener(new RepliesAdapter.onItemClickListener() {
            @Override
            public void onLongItemClicked(int position) {
                // Only the author of a reply gets the edit and delete menu on a long press.
                if (items.get(position).getUser_id().equals(userId)){
                    openEditReply(position);
                }
            }

            @Override
            public void onLikeClicked(int position) {
                if (userId == null){
                    Toast.makeText(RepliesActivity.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                    return;
                }

                // A non-null LikeModel means the current user has liked this reply, so the click
                // toggles it.
                if (items.get(position).getLikeModel()==null){
                    addLikeToReply(position);
                }else{
                    removeLikeFromReply(position);
                }
            }

            @Override
            public void onReplyClicked(int position) {
                // Users can't tag themselves, so tapping reply on one's own reply does nothing.
                if (items.get(position).getUser_id().equals(userId)){
                    return;
                }

                if (userTag!=null){
                    Toast.makeText(RepliesActivity.this, "لا يمكن اضافة اكثر من تاج", Toast.LENGTH_SHORT).show();
                }else{
                    // Appends "@name " to the current text and moves the cursor to the end so
                    // typing continues after the tag.
                    replyEditText.setText(replyEditText.getText().toString().concat("@"+items.get(position).getUser().get("name")+" "));
                    replyEditText.setSelection(replyEditText.getText().length());
                    userTag = items.get(position).getUser_id();

                }
            }

            @Override
            public void onProfileClicked(int position) {

                Intent i = new Intent(RepliesActivity.this, UserProfileActivity.class);

                // Own profile opens in "same_user" mode without an id; anyone else's opens as
                // "visitor" with their user_id.
                if (userId!=null&&userId.equals(items.get(position).getUser_id())){
                    i.putExtra("view_type", "same_user");
                }else{
                    i.putExtra("view_type", "visitor");
                    i.putExtra("user_id", items.get(position).getUser_id());
                }
                startActivity(i);
            }
        });

        replyEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Deleting the "@" removes the tag. Clearing the field after a post does the same,
                // because setText("") also fires this callback.
                if (!s.toString().contains("@")){
                    userTag = null;
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Calls the "update_all_comments" Cloud Function with this collection path and push set to
     * true; the result isn't awaited, and the user is asked to retry once it has had time to run.
     */
    private void updateCommentsUserData() {
        // update user data
        Map<String, Object> data = new HashMap<>();
        data.put("colRef",repliesColRef );
        data.put("push",true );

        FirebaseFunctions.getInstance()
                .getHttpsCallable("update_all_comments")
                .call(data);
    }

    /**
     * Deletes the like document keyed by the user's id and updates the row at once, without
     * waiting for Firestore. Likes on one's own reply are ignored.
     */
    private void removeLikeFromReply(int position) {
        if(items.get(position).getUser_id().equals(userId)){
            return;
        }

        FirebaseFirestore.getInstance()
                .document(items.get(position).getDocRef())
                .collection("likes")
                .document(userId)
                .delete();

        items.get(position).setLikeModel(null);
        items.get(position).setLikes(items.get(position).getLikes()-1);
        adapter.notifyItemChanged(position);
    }

    /**
     * Writes a like document whose id is the user's id and whose "date" is the server time. The
     * row is marked liked and its count raised by one before the write completes.
     */
    private void addLikeToReply(int position){

        if(items.get(position).getUser_id().equals(userId)){
            return;
        }

        Map<String , Object> likeMap = new HashMap<>();
        // loadUserLikes only counts a like document whose "date" timestamp is set, so this field
        // is what marks the like.
        likeMap.put("date", FieldValue.serverTimestamp());

        FirebaseFirestore.getInstance()
                .document(items.get(position).getDocRef())
                .collection("likes")
                .document(userId)
                .set(likeMap);

        items.get(position).setLikeModel(new LikeModel(userId));
        items.get(position).setLikes(items.get(position).getLikes()+1);
        adapter.notifyItemChanged(position);

    }

    /**
     * Bottom sheet with edit and delete options for one of the user's own replies; position is
     * captured by both click handlers.
     */
    private void openEditReply(int position) {
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.setContentView(R.layout.review_menu_list_bottom_sheet);
        bottomSheetDialog.setCancelable(true);
        bottomSheetDialog.setCanceledOnTouchOutside(true);
        bottomSheetDialog.setDismissWithAnimation(false);

        RelativeLayout edit = bottomSheetDialog.findViewById(R.id.bottom_sheet_edit);
        RelativeLayout delete = bottomSheetDialog.findViewById(R.id.bottom_sheet_delete);

        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Edit only loads the text into the input and records the document path; the
                // change is saved when the user taps post.
                replyEditText.setText(items.get(position).getComment());
                editDocRef = items.get(position).getDocRef();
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
     * Confirmation dialog; the reply is deleted only when the confirm text is tapped.
     */
    private void openDeleteDialog(int position) {
        final Dialog dialog = new Dialog(this);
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
                deleteReply(position);
            }
        });

        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // set data
        headerText.setText("حذف الرد");
        messageText.setText("هل انت متأكد من الحذف؟");
        confirmText.setText("حذف");

        dialog.setCancelable(true);

        dialog.show();
    }

    /**
     * Removes the document without waiting for the result and drops the row from the list right
     * away.
     */
    private void deleteReply(int position) {
        FirebaseFirestore.getInstance()
                .document(items.get(position).getDocRef())
                .delete();

        items.remove(position);
        adapter.notifyItemRemoved(position);
    }

    /**
     * Hides the send icon behind a progress spinner until the write finishes, so the same text
     * can't be sent twice.
     */
    private void postReply(String replyText) {

        postingProgress.setVisibility(View.VISIBLE);
        post.setVisibility(View.INVISIBLE);
        Map<String , Object> map = new HashMap<>();

        // Edit mode changes only the "comment" field. Date, likes and user data stay as they were.
        if (editDocRef!=null){
            map.put("comment", replyText);
            FirebaseFirestore.getInstance()
                    .document(editDocRef)
                    .update(map).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()){
                        postingProgress.setVisibility(View.INVISIBLE);
                        post.setVisibility(View.VISIBLE);
                        replyEditText.setText("");
                        // Edit mode ends only on success; after a failure editDocRef stays set, so
                        // tapping post again retries the same edit.
                        editDocRef=null;

                        // The list reloads from the first page rather than patching the one row.
                        clearData();
                        showLoading();
                        loadReplies();
                    }else{
                        postingProgress.setVisibility(View.INVISIBLE);
                        post.setVisibility(View.VISIBLE);
                        Toast.makeText(RepliesActivity.this, "خطأ في تعديل الرد", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }else{
            map.put("comment", replyText);
            // The date is set by the server, which is also the field both queries sort on.
            map.put("date", FieldValue.serverTimestamp());
            map.put("likes", 0);
            map.put("user_id", userId);

            // user data 
            Map<String , Object> userMap = new HashMap<>();
            if (SharedPrefHelper.getStringData(this, "user_name")!=null){
                userMap.put("name", SharedPrefHelper.getStringData(this, "user_name"));
            }

            if (SharedPrefHelper.getStringData(this, "pic_uri")!=null){
                userMap.put("pic", SharedPrefHelper.getStringData(this, "pic_uri"));
            }else{
                userMap.put("user.pic", null);
            }

            map.put("user", userMap);

            // The tag field is written only when a user was tagged.
            if (userTag!=null){
                map.put("user_tag", userTag);
            }

            // add doc
            FirebaseFirestore.getInstance().collection(repliesColRef).add(map)
                    .addOnCompleteListener(new OnCompleteListener<DocumentReference>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentReference> task) {
                            if (task.isSuccessful()){
                                postingProgress.setVisibility(View.INVISIBLE);
                                post.setVisibility(View.VISIBLE);
                                replyEditText.setText("");

                                // After a successful add the whole list reloads from the first
                                // page.
                                clearData();
                                showLoading();
                                loadReplies();
                            }else{
                                postingProgress.setVisibility(View.INVISIBLE);
                                post.setVisibility(View.VISIBLE);
                                Toast.makeText(RepliesActivity.this, "خطأ في نشر الرد", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

        }

    }

    /**
     * Records how many rows the coming page adds and where they start. It must run before the page
     * is appended, while size1 is still the old item count.
     */
    private void updateNewItemsCount(int size, int size1) {
        newItemsCount = size;
        firstItemToInsertPosition = size1;
    }

    /**
     * Loads the first page. Three things can follow: an empty result shows the no-replies layout,
     * a reply without a user map starts the data update, and otherwise rows are shown, after likes
     * are loaded when signed in.
     */
    private void loadReplies() {
        FirebaseFirestore.getInstance()
                .collection(repliesColRef)
                .orderBy("date", Query.Direction.ASCENDING)
                .limit(commentsItemsToLoad)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()){
                            if (task.getResult().size() == 0){
                                noResult();
                            }else{
                                if (task.getResult()!=null){
                                    // For example, after clearData items is empty, so a page of 20
                                    // is later inserted at position 0 with count 20.
                                    updateNewItemsCount(task.getResult().size() , items.size());
                                    for (DocumentSnapshot documentSnapshot: task.getResult()){
                                        addObjectToItems(documentSnapshot);
                                    }

                                    updateLastVisible(task);

                                    // check for user data
                                    for (ReplyModel replyModel : items) {
                                        if (replyModel.getUser() == null){
                                            errorInLoading("جاري تحديث الردود , برجاء الانتظار بضع ثواني ثم اضغط اعادة المحاولة");
                                            updateCommentsUserData();
                                            return;
                                        }
                                    }

                                    if (userId != null){
                                        // commentsDataCounter is 0 here after clearData, so likes
                                        // are fetched for every loaded row.
                                        loadUserLikes(commentsDataCounter);
                                    }else{
                                        showResults();
                                        activateScrolling();
                                    }

                                }else{
                                    errorInLoading("خطأ في تحميل البيانات");
                                }
                            }

                        }else{
                            if (task.getException()!=null){
                                StaticMethods.printError(task.getException().getMessage());
                            }

                            errorInLoading("خطأ في تحميل البيانات");
                        }
                    }
                });
    }

    /**
     * Runs one query per row from dataCounter to the list's end, each looking for a like document
     * whose id is the user's id. whenAllSuccess returns the results in the same order as the
     * tasks, so result j belongs to row dataCounter + j.
     */
    private void loadUserLikes(int dataCounter) {


        List<Task> tasks = new ArrayList<>();
        for (int i = dataCounter; i < items.size(); i++) {
            Task<QuerySnapshot> task= FirebaseFirestore.getInstance()
                    .document(items.get(i).getDocRef())
                    .collection("likes")
                    .whereEqualTo(FieldPath.documentId(), userId)
                    .get();
            tasks.add(task);
        }

        // Any single query failing fails the whole set, and the failure listener shows the error
        // layout.
        Task<List<QuerySnapshot>> animeDataTasks = Tasks.whenAllSuccess(tasks.toArray(new Task[0]));
        animeDataTasks.addOnSuccessListener(querySnapshots -> {
            if (querySnapshots.size() > 0){

                int localCounter = dataCounter;

                for (int j = 0; j <querySnapshots.size() ; j++) {
                    List<DocumentSnapshot> animeDataDoc = querySnapshots.get(j).getDocuments();
                    for (DocumentSnapshot documentSnapshot : animeDataDoc) {
                        // A like document only counts when its "date" timestamp is set.
                        if (documentSnapshot.getTimestamp("date") != null) {
                            LikeModel likeModel = documentSnapshot.toObject(LikeModel.class);
                            items.get(localCounter).setLikeModel(likeModel);
                        }
                    }
                    // The counter moves on for every result, including empty ones, so it stays in
                    // step with the row indexes.
                    localCounter++;
                }

                showResults();
                activateScrolling();
            }
        });
        animeDataTasks.addOnFailureListener(e -> {
            StaticMethods.printError(e.getMessage());
            errorInLoading("خطأ في تحميل البيانات");
        });
    }

    /**
     * Ends any refresh spinner, shows the list and announces the new rows with the range set by
     * updateNewItemsCount. It also opens the isScrolling gate again.
     */
    private void showResults() {

        if(swipeRefreshLayout.isRefreshing()){
            swipeRefreshLayout.setRefreshing(false);
        }

        recyclerView.setVisibility(View.VISIBLE);
        loadMoreProgressBar.setVisibility(View.GONE);
        isScrolling = true;
        adapter.notifyItemRangeInserted(firstItemToInsertPosition, newItemsCount);
        lottieAnimationView.setVisibility(View.GONE);
    }

    /**
     * Adds a fresh scroll listener after each page. The listener asks for the next page once the
     * last row is visible.
     */
    private void activateScrolling() {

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

                // The last row is on screen when firstVisibleItem + visibleItemCount equals
                // totalItemCount. For example, with the first visible row at 15, 5 rows visible
                // and 20 in total, the next page is requested. isScrolling is set false before the
                // request so further scroll events can't start a second one; showResults or a
                // failed request sets it true again.
                if (isScrolling &&
                        (firstVisibleItem+visibleItemCount == totalItemCount) &&
                        !isLastItemReached) {

                    loadMoreProgressBar.setVisibility(View.VISIBLE);
                    isScrolling = false;
                    loadMoreComments();
                }
            }
        };

        recyclerView.addOnScrollListener(onScrollListener);

    }

    /**
     * Loads the page after lastVisible, in the same date order as loadReplies. A failed load logs
     * the error and hides the spinner, so the next scroll to the end tries again.
     */
    private void loadMoreComments() {
        FirebaseFirestore.getInstance()
                .collection(repliesColRef)
                .orderBy("date", Query.Direction.ASCENDING)
                .limit(commentsItemsToLoad)
                .startAfter(lastVisible)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if(task.isSuccessful()){

                            // get first item position for data load
                            commentsDataCounter = items.size() -1 ;
                            // Runs before the new rows are appended, so the insert range starts at
                            // the old size.
                            updateNewItemsCount(task.getResult().size() , items.size());

                            if (task.getResult()!=null){
                                for (DocumentSnapshot documentSnapshot: task.getResult()){
                                    addObjectToItems(documentSnapshot);
                                }
                            }

                            // A short or empty page sets isLastItemReached, which stops the
                            // listener from asking for more.
                            updateLastVisible(task);

                            // check for user data
                            for (ReplyModel replyModel : items) {
                                if (replyModel.getUser() == null){
                                    errorInLoading("جاري تحديث الردود , برجاء الانتظار بضع ثواني ثم اضغط اعادة المحاولة");
                                    updateCommentsUserData();
                                    return;
                                }
                            }

                            if (userId!= null){
                                loadUserLikes(commentsDataCounter);
                            }else {
                                showResults();
                                activateScrolling();
                            }

                        }else if (task.getException() != null){
                            loadMoreProgressBar.setVisibility(View.GONE);
                            isScrolling = true;
                            StaticMethods.printError(task.getException().getMessage());
                        }
                    }
                });
    }

    /**
     * Shows the error layout with the given message over a hidden list; the retry button then
     * reloads from scratch.
     */
    private void errorInLoading(String message) {
        errorLayout.setVisibility(View.VISIBLE);
        errorImage.setImageResource(R.drawable.cancle_icon);
        errorText.setText(message);
        recyclerView.setVisibility(View.INVISIBLE);
        lottieAnimationView.setVisibility(View.GONE);

        if(swipeRefreshLayout.isRefreshing()){
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Only a full page moves the cursor. For example, with a limit of 20, a page of 13 marks the
     * end and leaves lastVisible unchanged, while a page of 20 moves lastVisible to its 20th
     * document.
     */
    private void updateLastVisible(Task<QuerySnapshot> task) {
        if (task.getResult().size() < commentsItemsToLoad){
            isLastItemReached = true;
        }else{
            try{
                lastVisible = task.getResult().getDocuments().get(task.getResult().size()-1);
            }catch (Exception e){
                StaticMethods.printError(e.getMessage());
            }
        }
    }

    /**
     * Rows that fail to map are skipped. Each kept row stores its full document path, collection
     * path plus "/" plus document id, which the like, edit and delete actions use.
     */
    private void addObjectToItems(DocumentSnapshot documentSnapshot) {
        ReplyModel replyModel = documentSnapshot.toObject(ReplyModel.class);
        if (replyModel != null) {
            replyModel.setDocRef(repliesColRef + "/" + documentSnapshot.getId());
            items.add(replyModel);
        }
    }

    /**
     * Shown when the first page comes back empty; the list isn't hidden here, since it has no rows
     * anyway.
     */
    private void noResult() {
        errorLayout.setVisibility(View.VISIBLE);
        errorImage.setImageResource(R.drawable.error_icon);
        errorText.setText("لا يوجد ردود");
        lottieAnimationView.setVisibility(View.GONE);

        if(swipeRefreshLayout.isRefreshing()){
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    private void showLoading() {
        lottieAnimationView.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
    }

    /**
     * Resets the paging state so the next loadReplies starts from the first document. Any item
     * already cleared triggers a full adapter refresh.
     */
    private void clearData() {

        if (items.size() > 0 ){
            items.clear();
            adapter.notifyDataSetChanged();
        }


        lastVisible= null;
        commentsDataCounter =0;
        isLastItemReached =false;
        firstItemToInsertPosition=0;
        newItemsCount=0;
        // The listener is removed so it can't fire a further-page load while the first page is
        // being reloaded.
        if (onScrollListener!=null){
            recyclerView.removeOnScrollListener(onScrollListener);
        }
    }

    /**
     * Same layout as errorInLoading, with a no-connection icon and text.
     */
    private void noConnection() {
        errorLayout.setVisibility(View.VISIBLE);
        errorImage.setImageResource(R.drawable.wifi_of_icon);
        errorText.setText("لا يوجد اتصال بالانترنت");
        lottieAnimationView.setVisibility(View.GONE);

        if(swipeRefreshLayout.isRefreshing()){
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    private void initErrorLayout() {
        errorLayout = findViewById(R.id.loading_error_layout);
        errorImage = findViewById(R.id.loading_error_image);
        errorText = findViewById(R.id.loading_error_message);
        errorBtn = findViewById(R.id.loading_error_btn);
    }

    /**
     * The list is built over the shared items list, so the adapter always sees the rows this class
     * adds or removes.
     */
    private void initRecyclerView() {
        layoutManager = new WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        adapter = new RepliesAdapter(this, items);
        recyclerView.setAdapter(adapter);
    }

    /**
     * The navigation icon finishes the activity, returning to the previous screen.
     */
    private void initToolbar() {
        MaterialToolbar toolbar = findViewById(R.id.material_toolbar);
        toolbar.setTitle("الردود");

        // back btn
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


}
