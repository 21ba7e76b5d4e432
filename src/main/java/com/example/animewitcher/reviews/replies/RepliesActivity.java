/*
 * Shows the replies stored in one Firestore collection, whose path arrives through the intent, and
 * lets a signed-in user post, edit, delete, like and tag replies. Loading runs as a chain. A
 * date-ordered page of up to 20 reply documents is appended to the shared list. One user lookup
 * per new row then fills in author data. When a user is signed in, one like lookup per row marks
 * that user's likes, and only then is the list shown and the scroll listener attached. Scrolling
 * to the bottom repeats the chain after the last document cursor, while posting, editing and
 * reloading clear the list and restart from the first page.
 */
package com.example.animewitcher.reviews.replies;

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

import com.airbnb.lottie.LottieAnimationView;
import com.example.animewitcher.R;
import com.example.animewitcher.models.user_models.UserModel;
import com.example.animewitcher.reviews.WrapContentLinearLayoutManager;
import com.example.animewitcher.reviews.models.LikeModel;
import com.example.animewitcher.user.UserProfileActivity;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class RepliesActivity extends AppCompatActivity
{
    private LottieAnimationView lottieAnimationView;
    /**
     * loadMoreProgressBar sits under the list while a further page loads; postingProgress takes
     * the place of the send icon while a write runs.
     */
    private ProgressBar loadMoreProgressBar,postingProgress;
    private RelativeLayout errorLayout;
    private ImageView errorImage,post;
    private TextView errorText;
    private Button errorBtn;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private EditText replyEditText;

    /**
     * The rows the adapter shows, shared with it by reference, so each change must be followed by
     * a notify call; docRef, author model and like model are filled into each row in stages.
     */
    private List<ReplyModel> items = new ArrayList<>();
    private RepliesAdapter adapter;
    /**
     * Last document of the latest full page, used as the startAfter cursor for the next page; null
     * after a reset.
     */
    private DocumentSnapshot lastVisible;
    private WrapContentLinearLayoutManager layoutManager;

    /**
     * Paging gate: true when a new page may be requested, set false when one starts and back to
     * true in showResults, so fast scrolling cannot start two page loads at once.
     */
    private boolean isScrolling = true;
    /**
     * Set when a page returns fewer than 20 documents, which stops page requests until clearData.
     */
    private boolean isLastItemReached;

    /**
     * Index in items where the latest batch's lookups begin, so earlier rows are not fetched
     * again. With loadMoreComments, 20 rows give 19; after 20 more rows the list holds 40 and
     * lookups cover indices 19 to 39.
     */
    private int commentsDataCounter = 0;
    /**
     * Page size for the first query and every later page.
     */
    private int commentsItemsToLoad = 20;
    /**
     * Kept so the old listener can be removed before a new one is added or a reload starts.
     */
    private RecyclerView.OnScrollListener onScrollListener;
    /**
     * userId null means nobody is signed in; a non-null editDocRef makes the next send update that
     * reply instead of adding one; userTag holds the user id of the single tagged author.
     */
    private String userId,repliesColRef,editDocRef,userTag;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reviews_comment);

        // Left null when no id is stored; posting, liking and tagging-related checks rely on that.
        if (SharedPrefHelper.getUserId(this) != null)
            userId = SharedPrefHelper.getUserId(this);

        // Firestore collection path of the replies; every query, new reply and row docRef is built
        // from it.
        if (getIntent().getStringExtra("colRef") != null)
            repliesColRef = getIntent().getStringExtra("colRef");

        initToolbar();
        lottieAnimationView = findViewById(R.id.lottie_animation_view);
        loadMoreProgressBar = findViewById(R.id.load_more_progressBar);
        recyclerView = findViewById(R.id.reviews_recycler);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        post = findViewById(R.id.send_icon);
        replyEditText = findViewById(R.id.reply_editText);
        postingProgress = findViewById(R.id.posting_reply_progress);

        // The adapter is created here and must exist before its click listener is set below; the
        // error views likewise before errorBtn is used.
        initRecyclerView();
        initErrorLayout();

        // Offline, the first load is skipped.
        if (!StaticMethods.checkConnection(this))
        {
            noConnection();
        }
        else
        {
            // Resets paging state so the first load starts from page one.
            clearData();
            showLoading();
            loadReplies();
        }


        post.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Posting needs a signed-in user; otherwise only a toast is shown.
                if (userId == null)
                    Toast.makeText(RepliesActivity.this,"يجب تسجيل الدخول",Toast.LENGTH_SHORT).show();
                else
                {
                    String text = replyEditText.getText().toString().trim();

                    // Blank or whitespace-only text is refused; the trimmed text is what gets
                    // stored.
                    if (!text.equals(""))
                        postReply(text);
                    else
                        Toast.makeText(RepliesActivity.this,"يجب ادخال نص!",Toast.LENGTH_SHORT).show();
                }
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // A swipe reloads from page one; showResults or one of the error views stops the
                // refresh spinner.
                clearData();
                showLoading();
                loadReplies();
            }
        });

        errorBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Retry does not check the connection first; a failed query lands in
                // errorInLoading again.
                clearData();
                showLoading();
                loadReplies();
            }
        });

        adapter.setOnItemClickListener(new RepliesAdapter.onItemClickListener()
        {
            @Override
            public void onLongItemClicked(int position)
            {
                // Only the author of a reply gets the edit and delete menu.
                if(items.get(position).getUser_id().equals(userId))
                    openEditReply(position);
            }

            @Override
            public void onLikeClicked(int position)
            {
                if (userId == null)
                    Toast.makeText(RepliesActivity.this,"يجب تسجيل الدخول",Toast.LENGTH_SHORT).show();
                else
                {
                    // A non-null like model means this user already liked the reply, so the tap
                    // removes the like.
                    if (items.get(position).getLikeModel() == null)
                        addLikeToReply(position);
                    else
                        removeLikeFromReply(position);
                }
            }

            @Override
            public void onReplyClicked(int position)
            {
                // Tagging works only on another user's reply whose author data has loaded, since
                // the name comes from that model.
                if(!items.get(position).getUser_id().equals(userId) && items.get(position).getUserModel() != null)
                {
                    // One tag per reply: a second tap is refused until the tag is cleared by
                    // removing every '@' from the text.
                    if (userTag != null)
                        Toast.makeText(RepliesActivity.this,"لا يمكن اضافة اكثر من تاج",Toast.LENGTH_SHORT).show();
                    else
                    {
                        String s = replyEditText.getText().toString();

                        // Appends "@name " to what is typed, so "nice" becomes "nice@name ".
                        s = s.concat("@" + items.get(position).getUserModel().getUser_name() + " ");
                        replyEditText.setText(s);
                        // Moves the cursor to the end of the text.
                        replyEditText.setSelection(replyEditText.getText().length());

                        // The author's id, not the name, is kept and later sent as user_tag with a
                        // new reply.
                        userTag = items.get(position).getUser_id();
                    }
                }
            }

            @Override
            public void onProfileClicked(int position)
            {
                Intent i = new Intent(RepliesActivity.this, UserProfileActivity.class);

                // Own profile opens as same_user without an id; any other author, or any author
                // while signed out, opens as visitor with that author's id.
                if (userId != null && userId.equals(items.get(position).getUser_id()))
                    i.putExtra("view_type","same_user");
                else
                {
                    i.putExtra("view_type","visitor");
                    i.putExtra("user_id",items.get(position).getUser_id());
                }

                startActivity(i);
            }
        });

        replyEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Clears the tag once no '@' is left; this also fires when the box is emptied with
                // setText("") after a post, which is how the tag gets reset.
                if (!s.toString().contains("@"))
                    userTag = null;
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });
    }

    private void removeLikeFromReply(int position)
    {
        // Users cannot like or unlike their own replies.
        if(items.get(position).getUser_id().equals(userId))
            return;

        // The like document id is the user id, so each user holds at most one like per reply; the
        // delete is not awaited and the row changes locally at once.
        FirebaseFirestore.getInstance()
                .document(items.get(position).getDocRef())
                .collection("likes")
                .document(userId)
                .delete();

        items.get(position).setLikeModel(null);
        // Only the likes subcollection is written here; the shown count is adjusted locally.
        items.get(position).setLikes(items.get(position).getLikes() - 1);
        adapter.notifyItemChanged(position);
    }

    private void addLikeToReply(int position)
    {
        if(items.get(position).getUser_id().equals(userId))
            return;

        Map<String, Object> likeMap = new HashMap<>();
        // Server timestamp; loadUserLikes later accepts a like document only when its date is set.
        likeMap.put("date",FieldValue.serverTimestamp());

        // set overwrites any existing like by this user, so repeated taps cannot add a second one.
        FirebaseFirestore.getInstance()
                .document(items.get(position).getDocRef())
                .collection("likes")
                .document(userId)
                .set(likeMap);

        // Local state changes before the write finishes, so the row updates immediately.
        items.get(position).setLikeModel(new LikeModel(userId));
        items.get(position).setLikes(items.get(position).getLikes() + 1);
        adapter.notifyItemChanged(position);
    }

    /**
     * The position is captured when the menu opens and used later by both edit and delete.
     */
    private void openEditReply(int position)
    {
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.setContentView(R.layout.review_menu_list_bottom_sheet);
        bottomSheetDialog.setCancelable(true);
        bottomSheetDialog.setCanceledOnTouchOutside(true);
        bottomSheetDialog.setDismissWithAnimation(false);

        RelativeLayout edit = bottomSheetDialog.findViewById(R.id.bottom_sheet_edit);
        RelativeLayout delete = bottomSheetDialog.findViewById(R.id.bottom_sheet_delete);

        edit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Edit only fills the box and enters edit mode; the change is saved when send is
                // tapped, through postReply.
                replyEditText.setText(items.get(position).getComment());
                editDocRef = items.get(position).getDocRef();
                bottomSheetDialog.dismiss();
            }
        });

        delete.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                bottomSheetDialog.dismiss();
                // Delete goes through a confirmation dialog first.
                openDeleteDialog(position);
            }
        });

        bottomSheetDialog.show();
    }

    private void openDeleteDialog(int position)
    {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog2);

        TextView headerText = dialog.findViewById(R.id.alert_header);
        TextView messageText= dialog.findViewById(R.id.alert_message);
        TextView confirmText= dialog.findViewById(R.id.confirm_text);
        TextView cancelText= dialog.findViewById(R.id.cancel_text);

        confirmText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                deleteReply(position);
            }
        });

        cancelText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });

        // Header, message and confirm label are set here because the dialog layout is generic.
        headerText.setText("حذف الرد");
        messageText.setText("هل انت متأكد من الحذف؟");
        confirmText.setText("حذف");

        dialog.setCancelable(true);
        dialog.show();
    }

    private void deleteReply(int position)
    {
        // The delete is not awaited; the row leaves the list and the adapter at once, shifting
        // later rows down one index.
        FirebaseFirestore.getInstance().document(items.get(position).getDocRef()).delete();
        items.remove(position);
        adapter.notifyItemRemoved(position);
    }

    private void postReply(String text)
    {
        // Hides send while the write runs so it cannot be tapped twice.
        postingProgress.setVisibility(View.VISIBLE);
        post.setVisibility(View.INVISIBLE);

        Map<String, Object> map = new HashMap<>();

        // Edit mode: only the comment field changes; date, likes, author and tag stay as stored.
        if (editDocRef != null)
        {
            map.put("comment",text);

            FirebaseFirestore.getInstance().document(editDocRef).update(map).addOnCompleteListener(new OnCompleteListener<Void>()
            {
                @Override
                public void onComplete(@NonNull Task<Void> task)
                {
                    // On success leaves edit mode and reloads from page one so the edited text
                    // appears.
                    if (task.isSuccessful())
                    {
                        postingProgress.setVisibility(View.INVISIBLE);
                        post.setVisibility(View.VISIBLE);
                        replyEditText.setText("");
                        editDocRef = null;
                        clearData();
                        showLoading();
                        loadReplies();
                    }
                    else
                    {
                        // On failure editDocRef is kept, so the next send retries the same edit.
                        postingProgress.setVisibility(View.INVISIBLE);
                        post.setVisibility(View.VISIBLE);
                        Toast.makeText(RepliesActivity.this,"خطأ في تعديل الرد",Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        else
        {
            // Fields of a new reply: likes starts at 0 and the date is filled in by the server.
            map.put("comment",text);
            map.put("date",FieldValue.serverTimestamp());
            map.put("likes",0);
            map.put("user_id",userId);

            // user_tag is written only when a tag was picked.
            if(userTag != null)
                map.put("user_tag",userTag);

            // add creates a document with a generated id in the replies collection.
            FirebaseFirestore.getInstance().collection(repliesColRef).add(map).addOnCompleteListener(new OnCompleteListener<DocumentReference>()
            {
                @Override
                public void onComplete(@NonNull Task<DocumentReference> task)
                {
                    if (task.isSuccessful())
                    {
                        postingProgress.setVisibility(View.INVISIBLE);
                        post.setVisibility(View.VISIBLE);
                        // Emptying the box also clears userTag through the text watcher.
                        replyEditText.setText("");
                        clearData();
                        showLoading();
                        loadReplies();
                    }
                    else
                    {
                        postingProgress.setVisibility(View.INVISIBLE);
                        post.setVisibility(View.VISIBLE);
                        Toast.makeText(RepliesActivity.this,"خطأ في نشر الرد",Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    // -- Start of loading logic --
    private void loadReplies()
    {
        // First page: oldest replies first, at most 20.
        FirebaseFirestore.getInstance().collection(repliesColRef)
                .orderBy("date", Query.Direction.ASCENDING)
                .limit(commentsItemsToLoad)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>()
                {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task)
                    {
                        if (task.isSuccessful())
                        {
                            // An empty collection shows the no-replies view instead of the list.
                            if(task.getResult().size() == 0)
                                noResult();
                            else
                            {
                                if (task.getResult() != null)
                                {
                                    // Each parsed reply is appended; documents that give no model
                                    // are skipped by addObjectToItems.
                                    for (DocumentSnapshot documentSnapshot : task.getResult())
                                        addObjectToItems(documentSnapshot);

                                    updateLastVisible(task);
                                    // commentsDataCounter is 0 after clearData, so authors are
                                    // fetched for every row.
                                    loadUserData(commentsDataCounter);
                                }
                                else
                                    errorInLoading();
                            }
                        }
                        else
                        {
                            // A failed query logs its message and shows the error view.
                            if (task.getException() != null)
                                StaticMethods.printError(task.getException().getMessage());

                            errorInLoading();
                        }
                    }
                });
    }

    private void loadUserData(int dataCounter)
    {
        // Row index that advances in step with the results; results are matched to rows by
        // position, not by id.
        final AtomicInteger localCounter = new AtomicInteger(dataCounter);
        List<Task> tasks = new ArrayList<>();

        // One query per row from dataCounter to the end, selecting the user document whose id
        // equals the author id; 20 rows from index 0 give 20 queries.
        for(int i = localCounter.get(); i < items.size(); i++)
        {
            Task<QuerySnapshot> task = FirebaseFirestore.getInstance().collection("users")
                    .whereEqualTo(FieldPath.documentId(), items.get(i).getUser_id())
                    .get();

            tasks.add(task);
        }

        // whenAllSuccess returns the results in the order the tasks were passed, which is row
        // order; if any query fails this success listener does not run.
        Task<List<QuerySnapshot>> animeDataTasks = Tasks.whenAllSuccess(tasks.toArray(new Task[]{}));
        animeDataTasks.addOnSuccessListener(querySnapshots ->
        {
            // With no tasks the result list is empty and nothing below runs.
            if(querySnapshots.size() > 0)
            {
                // Any exception while mapping users to rows, such as a document that cannot become
                // a UserModel, shows the error view.
                try
                {
                    for(int i = 0;i<querySnapshots.size(); i++)
                    {
                        // Each query matches at most one user; when none matches, the row keeps no
                        // author model.
                        for(DocumentSnapshot documentSnapshot: querySnapshots.get(i))
                        {
                            UserModel userModel = documentSnapshot.toObject(UserModel.class);
                            items.get(localCounter.get()).setUserModel(userModel);
                        }

                        // Moves to the next row once per query, whether or not a user matched.
                        localCounter.getAndIncrement();
                    }

                    // Signed-in users get their likes loaded next and see the list only after
                    // that; signed-out users see it now.
                    if (userId != null)
                        loadUserLikes(commentsDataCounter);
                    else
                    {
                        showResults();
                        activateScrolling();
                    }
                }
                catch (Exception e)
                {
                    if (e.getMessage() != null)
                        StaticMethods.printError(e.getMessage());

                    errorInLoading();
                }
            }

        });
    }

    private void loadUserLikes(int dataCounter)
    {
        // Mirrors loadUserData: one query per row from dataCounter, selecting the like document
        // whose id is the signed-in user's id.
        List<Task> tasks = new ArrayList<>();

        for(int i = dataCounter; i < items.size(); i++)
        {
            Task<QuerySnapshot> task = FirebaseFirestore.getInstance().document(items.get(i).getDocRef())
                    .collection("likes")
                    .whereEqualTo(FieldPath.documentId(), userId)
                    .get();

            tasks.add(task);
        }

        Task<List<QuerySnapshot>> animeDataTasks = Tasks.whenAllSuccess(tasks.toArray(new Task[]{}));
        animeDataTasks.addOnSuccessListener(querySnapshots ->
        {
            if(querySnapshots.size() > 0)
            {
                // Row paired with result i; with dataCounter 19, result 0 goes to row 19.
                int localCounter = dataCounter;

                for(int i = 0;i<querySnapshots.size(); i++)
                {
                    for(DocumentSnapshot documentSnapshot: querySnapshots.get(i))
                    {
                        // Only a like document with a date counts; one without leaves the row
                        // unliked.
                        if (documentSnapshot.getTimestamp("date") != null)
                        {
                            LikeModel likeModel = documentSnapshot.toObject(LikeModel.class);
                            items.get(localCounter).setLikeModel(likeModel);
                        }
                    }

                    // Advances to the next row whether or not a like was found.
                    localCounter++;
                }

                // The load chain ends here for signed-in users.
                showResults();
                activateScrolling();
            }
        });
    }

    private void showResults()
    {
        // Stops the swipe spinner when this load came from a refresh.
        if (swipeRefreshLayout.isRefreshing())
            swipeRefreshLayout.setRefreshing(false);

        loadMoreProgressBar.setVisibility(View.GONE);
        // Opens the paging gate for the next page.
        isScrolling = true;

        // Full refresh, since rows were added and earlier rows received author and like data.
        adapter.notifyDataSetChanged();
        lottieAnimationView.setVisibility(View.GONE);
        // Rows are oldest first, so this scrolls to the newest reply; with 25 rows it goes to
        // index 24.
        recyclerView.smoothScrollToPosition(items.size() - 1);
    }

    private void activateScrolling()
    {
        // Removes the previous listener so only one ever triggers paging.
        if (onScrollListener != null)
            recyclerView.removeOnScrollListener(onScrollListener);

        onScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The list end is visible when first visible index plus visible count equals total
                // rows: first 14, 6 visible and 20 rows give 20 == 20.
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();

                // Needs the gate open and more pages left; closing the gate here stops further
                // scroll events from starting another load.
                if (isScrolling && (firstVisibleItemPosition + visibleItemCount == totalItemCount) && !isLastItemReached)
                {
                    loadMoreProgressBar.setVisibility(View.VISIBLE);
                    isScrolling = false;
                    loadMoreComments();
                }
            }
        };

        recyclerView.addOnScrollListener(onScrollListener);
    }

    private void loadMoreComments()
    {
        // Same query as the first page, continued after the cursor.
        FirebaseFirestore.getInstance().collection(repliesColRef)
                .orderBy("date", Query.Direction.ASCENDING)
                .limit(commentsItemsToLoad)
                .startAfter(lastVisible)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            // Set before new rows are appended, to the index of the last old row,
                            // so this batch's lookups start there.
                            commentsDataCounter = items.size() - 1;

                            if (task.getResult() != null)
                            {
                                // New rows are appended after the existing ones.
                                for (DocumentSnapshot documentSnapshot : task.getResult())
                                    addObjectToItems(documentSnapshot);
                            }

                            // The author lookups and the cursor update both read this same page's
                            // result.
                            loadUserData(commentsDataCounter);
                            updateLastVisible(task);
                        } else {
                            // A failed page is only logged; isScrolling stays false, so paging
                            // waits for a reload.
                            if (task.getException() != null)
                                StaticMethods.printError(task.getException().getMessage());
                        }
                    }
                });
    }

    private void errorInLoading()
    {
        // Shows the error view with a cancel image over the list; the retry button starts a fresh
        // load.
        errorLayout.setVisibility(View.VISIBLE);
        errorImage.setImageResource(R.drawable.cancle_icon);
        errorText.setText("خطأ في تحميل البيانات");
        lottieAnimationView.setVisibility(View.GONE);

        if (swipeRefreshLayout.isRefreshing())
            swipeRefreshLayout.setRefreshing(false);
    }

    private void updateLastVisible(Task<QuerySnapshot> task) {
        // Fewer than 20 documents marks the last page and leaves the cursor unchanged; exactly 20
        // means more may follow.
        if (task.getResult().size() < 20)
            isLastItemReached = true;
        else
        {
            try
            {
                // The last document of this page becomes the startAfter cursor.
                lastVisible = task.getResult().getDocuments().get(task.getResult().size() - 1);
            } catch (Exception e) {
                StaticMethods.printError(e.getMessage());
            }
        }
    }

    private void addObjectToItems(DocumentSnapshot documentSnapshot)
    {
        // toObject gives null when the snapshot holds no data; such a document is skipped.
        ReplyModel replyModel = documentSnapshot.toObject(ReplyModel.class);

        if (replyModel != null)
        {
            // Full document path, collection path plus "/" plus id, so like and delete calls can
            // pass it straight to document().
            replyModel.setDocRef(repliesColRef + "/" + documentSnapshot.getId());
            items.add(replyModel);
        }
    }

    private void noResult()
    {
        // Shown when the first page is empty; it reuses the error layout with another image and
        // text.
        errorLayout.setVisibility(View.VISIBLE);
        errorImage.setImageResource(R.drawable.error_icon);
        errorText.setText("لا يوجد ردود");
        lottieAnimationView.setVisibility(View.GONE);

        if (swipeRefreshLayout.isRefreshing())
            swipeRefreshLayout.setRefreshing(false);
    }

    private void showLoading()
    {
        // The loading animation stays until showResults or an error view hides it.
        lottieAnimationView.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
    }

    private void clearData()
    {
        // Resets list and paging state so the next load starts at page one; the adapter is
        // refreshed later by showResults.
        if (items.size() > 0)
            items.clear();

        lastVisible = null;
        commentsDataCounter = 0;
        isLastItemReached = false;

        // Removing the scroll listener keeps paging from firing during a reload; activateScrolling
        // adds a new one after results show.
        if (onScrollListener != null)
            recyclerView.removeOnScrollListener(onScrollListener);
    }
    // -- End of loading logic --

    private void noConnection()
    {
        // Shown on start when offline; a swipe or the retry button starts loading.
        errorLayout.setVisibility(View.VISIBLE);
        errorImage.setImageResource(R.drawable.wifi_of_icon);
        errorText.setText("لا يوجد اتصال بالانترنت");
        lottieAnimationView.setVisibility(View.GONE);

        if (swipeRefreshLayout.isRefreshing())
            swipeRefreshLayout.setRefreshing(false);
    }

    private void initErrorLayout()
    {
        // Must run before errorBtn gets its click listener in onCreate.
        errorLayout = findViewById(R.id.loading_error_layout);
        errorImage = findViewById(R.id.loading_error_image);
        errorText = findViewById(R.id.loading_error_message);
        errorBtn = findViewById(R.id.loading_error_btn);
    }

    private void initRecyclerView()
    {
        // Vertical list from top to bottom, so the oldest reply sits at the top.
        layoutManager = new WrapContentLinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        // The adapter receives the same list object, so changes to items show once a notify call
        // follows.
        adapter = new RepliesAdapter(this,items);
        recyclerView.setAdapter(adapter);
    }

    private void initToolbar()
    {
        MaterialToolbar toolbar = findViewById(R.id.material_toolbar);
        toolbar.setTitle("الردود");
        // Back navigation closes the screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }
}
