/*
 * Shows a paged list of replies from the Firestore collection whose path arrives as the "colRef"
 * intent extra, and lets the signed-in user post, edit, like, report and delete replies, with a
 * ban menu for two fixed user ids. Loading runs through clearData, showLoading and loadReplies,
 * then loadUserLikes for signed-in users, then showResults and activateScrolling; scrolling to the
 * end calls loadMoreReplies, which goes through the same chain. The pagination fields are shared
 * state that clearData resets before every fresh load. Posting runs in order: loadLastReplyTime,
 * checkUserNotBanned, then postReply.
 */
package com.example.animewitcher.activites;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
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
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.example.animewitcher.R;
import com.example.animewitcher.activites.user.UserProfileActivity;
import com.example.animewitcher.adapters.RepliesAdapter;
import com.example.animewitcher.models.ReplyModel;
import com.example.animewitcher.reviews.WrapContentLinearLayoutManager;
import com.example.animewitcher.reviews.models.LikeModel;
import com.example.animewitcher.utils.SharedPrefHelper;
import com.example.animewitcher.utils.StaticMethods;
import com.example.animewitcher.utils.WitcherDialog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.CollectionReference;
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
import java.util.Objects;

/**
 * Screen state lives in the fields below; the items list is the same list the adapter displays, so
 * every change to it must be followed by an adapter notify call.
 */
public class RepliesActivity extends AppCompatActivity {

    private ProgressBar lottieAnimationView,loadMoreProgressBar, postingProgress;
    private RelativeLayout errorLayout,replyLayout;
    private ImageView errorImage,post;
    private TextView errorText;
    private Button errorBtn;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * repliesColRef is the collection path every query and written reply uses; editDocRef is
     * non-null only while an edit is pending; userTagId holds the tagged user's id until the "@"
     * leaves the input; userId stays null for guests.
     */
    private String repliesColRef,userId,editDocRef,currentFilter,userTagId;
    /**
     * Filled by addObjectToItems in query order and handed by reference to RepliesAdapter in
     * initRecyclerView, so positions here match adapter positions.
     */
    private List<ReplyModel> items = new ArrayList<>();
    private RepliesAdapter adapter;
    private WrapContentLinearLayoutManager layoutManager;
    private RecyclerView.OnScrollListener onScrollListener;
    private EditText replyEditText;

    /**
     * isScrolling gates the load-more trigger: it becomes false when a page request starts and
     * true again in showResults, so only one page request is in flight. isLastItemReached stops
     * paging once a page comes back with fewer than 20 replies.
     */
    private boolean isScrolling = true,isLastItemReached;
    /**
     * commentsDataCounter is the first index that loadUserLikes checks; newItemsCount and
     * firstItemToInsertPosition describe the range that showResults passes to
     * notifyItemRangeInserted.
     */
    private int commentsDataCounter = 0, newItemsCount, firstItemToInsertPosition;
    /**
     * Last document of the most recent full page, used as the startAfter cursor by getQuery(true);
     * null after clearData.
     */
    private DocumentSnapshot lastVisible;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reviews_comment);
        // userId is only set when a saved id exists, so a null userId marks a guest throughout the
        // screen.
        if (SharedPrefHelper.getUserId(this) != null){
            userId = SharedPrefHelper.getUserId(this);
        }

        if (getIntent().getStringExtra("colRef") != null){
            repliesColRef = getIntent().getStringExtra("colRef");
        }

        initToolbar();
        currentFilter = SharedPrefHelper.getRepliesListingChoice(this,SharedPrefHelper.REPLIES_LISTING_KEY);
        lottieAnimationView = findViewById(R.id.lottie_animation_view);
        loadMoreProgressBar = findViewById(R.id.load_more_progressBar);
        recyclerView = findViewById(R.id.reviews_recycler);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        post = findViewById(R.id.send_icon);
        replyEditText = findViewById(R.id.reply_editText);
        postingProgress = findViewById(R.id.posting_reply_progress);
        replyLayout = findViewById(R.id.reply_editText_layout);

        // When the caller passes replies_closed, the input bar is hidden, which leaves no way to
        // start a post from this screen.
        if (getIntent().getBooleanExtra("replies_closed",false)){
            replyLayout.setVisibility(View.GONE);
        }

        initRecyclerView();
        initErrorLayout();

        // Without a connection the first page is never requested; the error button and swipe
        // refresh run the same clear, show loading and load sequence later.
        if (!StaticMethods.checkConnection(this)) {
            noConnection();
        } else {
            clearData();
            showLoading();
            loadReplies();
        }

        post.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guests are stopped here before any network call; text is trimmed so input made
                // only of spaces counts as empty.
                if (userId == null){
                    Toast.makeText(RepliesActivity.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                    return;
                }

                String replyText = replyEditText.getText().toString().trim();
                if (replyText.equals("")){
                    Toast.makeText(RepliesActivity.this, "يجب ادخال نص!", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Starts the post chain; the rate check inside is skipped when an edit is pending.
                loadLastReplyTime(replyText);
            }
        });

        // Refresh and retry both restart from page one, and clearData drops the old scroll
        // listener before activateScrolling adds a new one.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                clearData();
                showLoading();
                loadReplies();
            }
        });

        errorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearData();
                showLoading();
                loadReplies();
            }
        });

        adapter.setOnItemClickListener(new RepliesAdapter.onItemClickListener() {
            @Override
            public void onOptionsClicked(int position) {
                // Owners get the edit and delete menu and everyone else gets the report menu; for
                // a guest, equals(null) is false, so the report menu opens and its handlers reject
                // the guest.
                if (items.get(position).getUser_id().equals(userId)){
                    openEditReply(position);
                }else{
                    openReportReply(position);
                }
            }

            /*
            * this method works whether or not you are user
            * */
            @Override
            public void onProfileClicked(int position) {
                Intent intent = new Intent(RepliesActivity.this,UserProfileActivity.class);

                // Your own profile opens in same_user mode without an id; any other profile is
                // opened as a visitor with the reply's user_id.
                if(userId != null && userId.equals(items.get(position).getUser_id())){
                    intent.putExtra("view_type","same_user");
                }else{
                    intent.putExtra("view_type","visitor");
                    intent.putExtra("user_id",items.get(position).getUser_id());
                }

                startActivity(intent);

            }

            /*
            * this method works only when you are user
            * */
            @Override
            public void onLikeClicked(int position) {
                if (userId == null){
                    Toast.makeText(RepliesActivity.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                    return;
                }

                // A non-null like model means this user already liked the reply, so the click
                // toggles between adding and removing the like.
                if (items.get(position).getLikeModel() == null){
                    addLikeToReply(position);
                }else{
                    removeLikeFromReply(position);
                }
            }

            @Override
            public void onReplyClicked(int position) {
                // Tagging yourself is ignored, and only one tag is allowed while userTagId is set.
                if (items.get(position).getUser_id().equals(userId)){
                    return;
                }

                if (userTagId != null){
                    Toast.makeText(RepliesActivity.this, "لا يمكن اضافة اكثر من تاج", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Appends "@name " from the reply's user map, moves the cursor to the end, and
                // records the id that postReply sends as user_tag.
                replyEditText.setText(replyEditText.getText().toString().
                        concat("@" + items.get(position).getUser().get("name") + " "));
                replyEditText.setSelection(replyEditText.getText().length());
                userTagId = items.get(position).getUser_id();
            }

            /*
             * a long click on your own reply opens the edit and delete menu,
             * admin users get the admin menu on other users' replies
             * */
            @Override
            public void onLongItemClicked(int position) {
                if (userId != null){
                    if (items.get(position).getUser_id().equals(userId)){
                        openEditReply(position);
                    }else if(userId.equals("8OIUSKrFl8HvlDW4UqCC") || userId.equals("Tzw8JRxBYyDFu9eYN5NY")){
                        openAdminBottomSheet(position);
                    }
                }
            }
        });

        replyEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Deleting every "@" from the input drops the tag, so a reply with no visible
                // mention is posted without user_tag.
                if (!s.toString().contains("@")){
                    userTagId = null;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    /**
     * Lets the user pick one of three sort orders; the check mark shows the current one, and
     * anything other than new or old is shown as best.
     */
    private void openFilterBottomSheet(){
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.setContentView(R.layout.posts_filter_list);
        bottomSheetDialog.setCancelable(true);
        bottomSheetDialog.setCanceledOnTouchOutside(true);
        bottomSheetDialog.setDismissWithAnimation(false);

        RelativeLayout recentFilterLayout = bottomSheetDialog.findViewById(R.id.recent_reviews_filter);
        RelativeLayout oldFilterLayout = bottomSheetDialog.findViewById(R.id.old_reviews_filter);
        RelativeLayout bestFilterLayout = bottomSheetDialog.findViewById(R.id.best_reviews_filter);

        ImageView checkMark1 = bottomSheetDialog.findViewById(R.id.bottom_sheet_check_mark1);
        ImageView checkMark2 = bottomSheetDialog.findViewById(R.id.bottom_sheet_check_mark2);
        ImageView checkMark3 = bottomSheetDialog.findViewById(R.id.bottom_sheet_check_mark3);

        if (currentFilter.equals(SharedPrefHelper.REPLIES_NEW)){
            checkMark1.setVisibility(View.VISIBLE);
        }else if(currentFilter.equals(SharedPrefHelper.REPLIES_OLD)) {
            checkMark2.setVisibility(View.VISIBLE);
        }else{
            checkMark3.setVisibility(View.VISIBLE);
        }

        // Each option sets currentFilter before reloading, because getQuery reads it to choose the
        // ordering, and then saves the choice so the next visit opens with it.
        recentFilterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetDialog.dismiss();
                currentFilter = SharedPrefHelper.REPLIES_NEW;
                clearData();
                showLoading();
                loadReplies();
                saveCurrentListing();
            }
        });

        oldFilterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetDialog.dismiss();
                currentFilter = SharedPrefHelper.REPLIES_OLD;
                clearData();
                showLoading();
                loadReplies();
                saveCurrentListing();
            }
        });

        bestFilterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetDialog.dismiss();
                currentFilter = SharedPrefHelper.REPLIES_BEST;
                clearData();
                showLoading();
                loadReplies();
                saveCurrentListing();
            }
        });

        bottomSheetDialog.show();
    }

    /**
     * Admin menu: delete goes through the same confirm dialog as the owner's delete, and ban asks
     * for confirmation before panUser writes the flag; the stop replies row is hidden here.
     */
    private void openAdminBottomSheet(int pos){
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.setContentView(R.layout.admin_comments_bottom_sheet);
        bottomSheetDialog.setCancelable(true);
        bottomSheetDialog.setCanceledOnTouchOutside(true);
        bottomSheetDialog.setDismissWithAnimation(false);

        RelativeLayout deleteLayout = bottomSheetDialog.findViewById(R.id.admin_bottom_sheet_delete),
                panLayout = bottomSheetDialog.findViewById(R.id.admin_bottom_sheet_pan),
                stopRepliesLayout = bottomSheetDialog.findViewById(R.id.bottom_sheet_stop_replies);

        deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetDialog.dismiss();
                openDeleteDialog(pos);
            }
        });

        panLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetDialog.dismiss();

                WitcherDialog dialog = new WitcherDialog();
                dialog.openConfirmDialog(RepliesActivity.this,"حظر المستخدم!","هل انت متأكد من الحظر؟","حظر").show();
                dialog.setOnClickListener(new WitcherDialog.onClickListener() {
                    @Override
                    public void onConfirmClicked() {
                        panUser(pos);
                    }

                    @Override
                    public void onCancelClicked() {

                    }
                });

            }
        });

        stopRepliesLayout.setVisibility(View.GONE);
        stopRepliesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetDialog.dismiss();
            }
        });

        bottomSheetDialog.show();
    }

    /**
     * Edit puts the reply text into the input and records its document path in editDocRef; the
     * next send then updates that document instead of adding a new one.
     */
    private void openEditReply(int pos){
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.setContentView(R.layout.review_menu_list_bottom_sheet);
        bottomSheetDialog.setCancelable(true);
        bottomSheetDialog.setCanceledOnTouchOutside(true);
        bottomSheetDialog.setDismissWithAnimation(false);

        RelativeLayout editLayout = bottomSheetDialog.findViewById(R.id.bottom_sheet_edit);
        RelativeLayout deleteLayout = bottomSheetDialog.findViewById(R.id.bottom_sheet_delete);

        editLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replyEditText.setText(items.get(pos).getComment());
                editDocRef = items.get(pos).getDocRef();
                bottomSheetDialog.dismiss();
            }
        });

        deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetDialog.dismiss();
                openDeleteDialog(pos);
            }
        });

        bottomSheetDialog.show();
    }

    /**
     * Each report row checks sign-in again, shows a confirmation toast at once, and writes the
     * report with the chosen type.
     */
    private void openReportReply(int pos){
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.setContentView(R.layout.review_report_bottom_sheet);
        bottomSheetDialog.setCancelable(true);
        bottomSheetDialog.setCanceledOnTouchOutside(true);
        bottomSheetDialog.setDismissWithAnimation(false);

        RelativeLayout spoilerLayout = bottomSheetDialog.findViewById(R.id.spoiler_report),
                offenseLayout = bottomSheetDialog.findViewById(R.id.offense_report),
                spamLayout = bottomSheetDialog.findViewById(R.id.spam_report);

        Objects.requireNonNull(spoilerLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (userId == null){
                    Toast.makeText(RepliesActivity.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                    return;
                }
                bottomSheetDialog.dismiss();
                Toast.makeText(RepliesActivity.this, "تم الابلاغ", Toast.LENGTH_SHORT).show();
                addReportToReply("spoiler",pos);
            }
        });

        Objects.requireNonNull(offenseLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (userId == null){
                    Toast.makeText(RepliesActivity.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                    return;
                }
                bottomSheetDialog.dismiss();
                Toast.makeText(RepliesActivity.this, "تم الابلاغ", Toast.LENGTH_SHORT).show();
                addReportToReply("offense",pos);
            }
        });

        Objects.requireNonNull(spamLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (userId == null){
                    Toast.makeText(RepliesActivity.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                    return;
                }
                bottomSheetDialog.dismiss();
                Toast.makeText(RepliesActivity.this, "تم الابلاغ", Toast.LENGTH_SHORT).show();
                addReportToReply("spam",pos);
            }
        });

        bottomSheetDialog.show();
    }

    /**
     * Builds a plain dialog from alert_dialog2; only the confirm button calls deleteReply, while
     * cancel or a back press just closes it.
     */
    private void openDeleteDialog(int pos){
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog2);

        TextView headerText = dialog.findViewById(R.id.alert_header);
        TextView messageText = dialog.findViewById(R.id.alert_message);
        TextView confirmText = dialog.findViewById(R.id.confirm_text);
        TextView cancelText = dialog.findViewById(R.id.cancel_text);

        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                deleteReply(pos);
            }
        });

        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        headerText.setText("حذف الرد");
        messageText.setText("هل انت متأكد من الحذف؟");
        confirmText.setText("حذف");

        dialog.setCancelable(true);
        dialog.show();
    }


    /**
     * The navigation button closes the screen and the filter menu item opens the sort sheet;
     * returning false lets other menu handling run too.
     */
    private void initToolbar() {
        MaterialToolbar toolbar = findViewById(R.id.material_toolbar);
        toolbar.setTitle("الردود");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.menu_filter){
                    openFilterBottomSheet();
                }
                return false;
            }
        });

    }

    private void initErrorLayout() {
        errorLayout = findViewById(R.id.loading_error_layout);
        errorImage = findViewById(R.id.loading_error_image);
        errorText = findViewById(R.id.loading_error_message);
        errorBtn = findViewById(R.id.loading_error_btn);
    }

    /**
     * The adapter is bound to the items field itself, so later inserts into items only need the
     * matching notify calls.
     */
    private void initRecyclerView() {
        layoutManager = new WrapContentLinearLayoutManager(this,WrapContentLinearLayoutManager.VERTICAL,false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        adapter = new RepliesAdapter(this,items);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Resets all pagination state so the next load starts from page one: the cursor, the like
     * start index, the end flag and the insert range. Removing the old scroll listener keeps each
     * reload from stacking another load-more trigger.
     */
    private void clearData(){
        // The notify call is skipped when the list is already empty.
        if (items.size() > 0){
            items.clear();
            adapter.notifyDataSetChanged();
        }
        lastVisible = null;
        commentsDataCounter = 0;
        isLastItemReached = false;
        firstItemToInsertPosition = 0;
        newItemsCount = 0;

        if (onScrollListener != null){
            recyclerView.removeOnScrollListener(onScrollListener);
        }
    }

    private void showLoading(){
        lottieAnimationView.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
    }

    /**
     * Ends every successful load: it clears the refresh spinner and re-enables paging, then
     * announces only the new range. Example: with 20 replies already shown and a page of 20 more,
     * it inserts positions 20 to 39.
     */
    private void showResults(){
        if (swipeRefreshLayout.isRefreshing()){
            swipeRefreshLayout.setRefreshing(false);
        }
        recyclerView.setVisibility(View.VISIBLE);
        loadMoreProgressBar.setVisibility(View.GONE);
        isScrolling = true;
        adapter.notifyItemRangeInserted(firstItemToInsertPosition,newItemsCount);

        lottieAnimationView.setVisibility(View.GONE);
    }

    /**
     * Used only when the first page comes back empty; the list itself is left as it is.
     */
    private void noResult(){
        errorLayout.setVisibility(View.VISIBLE);
        errorImage.setImageResource(R.drawable.error_icon);
        errorText.setText("لا يوجد ردود");

        lottieAnimationView.setVisibility(View.GONE);

        if (swipeRefreshLayout.isRefreshing()){
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    private void noConnection(){
        errorLayout.setVisibility(View.VISIBLE);
        errorImage.setImageResource(R.drawable.wifi_of_icon);
        errorText.setText("لا يوجد اتصال بالانترنت");

        lottieAnimationView.setVisibility(View.GONE);

        if (swipeRefreshLayout.isRefreshing()){
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Hides the list and shows the message; the error button then reloads from scratch.
     */
    private void errorInLoading(String message){
        errorLayout.setVisibility(View.VISIBLE);
        errorImage.setImageResource(R.drawable.cancle_icon);
        errorText.setText(message);

        recyclerView.setVisibility(View.INVISIBLE);
        lottieAnimationView.setVisibility(View.GONE);

        if (swipeRefreshLayout.isRefreshing()){
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Stores the full document path as collection path plus document id; likes, reports, edits and
     * deletes all address the reply through this path. Snapshots that fail to map are skipped.
     */
    private void addObjectToItems(DocumentSnapshot documentSnapshot) {
        ReplyModel item = documentSnapshot.toObject(ReplyModel.class);
        if (item != null){
            item.setDocRef(repliesColRef + "/" + documentSnapshot.getId());
            items.add(item);
        }
    }

    /**
     * A page shorter than the 20-document limit marks the end and leaves the cursor unchanged. A
     * full page moves the cursor to its last document, so a collection of exactly 40 replies needs
     * a third, empty request before paging stops.
     */
    private void updateLastVisible(Task<QuerySnapshot> task){
        if (task.getResult().size() < 20){
            isLastItemReached = true;
        }else{
            try {
                lastVisible = task.getResult().getDocuments().get(task.getResult().size() - 1);
            }catch (Exception e){
                StaticMethods.printError(e.getMessage());
            }
        }
    }

    private void updateNewItemsCount(int newItemsCount,int firstItemToInsertPosition){
        this.newItemsCount = newItemsCount;
        this.firstItemToInsertPosition = firstItemToInsertPosition;
    }

    /**
     * Asks the callable function update_all_comments to rebuild user data for this collection
     * without waiting for its result; the user retries by hand through the error button.
     */
    private void updateCommentsUserData(){
        Map<String,Object> body = new HashMap<>();
        body.put("colRef",repliesColRef);
        body.put("push",true);

        FirebaseFunctions.getInstance().getHttpsCallable("update_all_comments").call(body);
    }

    /**
     * Reads the users document of the current user and posts only when its banned field is
     * true-free: a missing field, null or false all allow posting. This is the same field panUser
     * sets.
     */
    private void checkUserNotBanned(String reply){
        FirebaseFirestore.getInstance().collection("users").document(userId)
                .get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()){
                    if (task.getResult() != null){
                        boolean banned = Boolean.TRUE.equals(task.getResult().getBoolean("banned"));

                        if (banned){
                            Toast.makeText(RepliesActivity.this, "تم حظرك من التعليق!", Toast.LENGTH_SHORT).show();
                            hideProgressBar();
                        }else{
                            postReply(reply);
                        }
                    }
                }else{
                    hideProgressBar();
                    showError();
                }
            }
        });
    }

    /**
     * Fetches the next 20 replies after lastVisible and appends them at the end of items.
     */
    private void loadMoreReplies() {
        Query query = getQuery(true);

        query.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if (task.isSuccessful()) {
                    // Set before the new replies are added, so loadUserLikes starts at the last
                    // reply already shown. Example: with 20 shown it starts at index 19, checks
                    // that one again and then the 20 new ones.
                    commentsDataCounter = items.size() - 1;

                    // The insert range starts at the old size, so showResults notifies only the
                    // appended rows.
                    updateNewItemsCount(task.getResult().size(), items.size());

                    if (task.getResult() != null) {
                        for (DocumentSnapshot documentSnapshot : task.getResult()) {
                            addObjectToItems(documentSnapshot);
                        }
                    }

                    updateLastVisible(task);

                    /*
                     * replies without user data ask the server to refresh the user data of all replies
                     * */
                    for (ReplyModel m : items) {
                        if (m.getUser() == null) {
                            String message = "جاري تحديث الردود , برجاء الانتظار بضع ثواني ثم اضغط اعادة المحاولة";
                            errorInLoading(message);
                            updateCommentsUserData();
                            return;
                        }
                    }

                    // load user likes if user is not guest then show results and activate scrolling
                    if (userId != null) {
                        loadUserLikes(commentsDataCounter);
                    } else {
                        showResults();
                        activateScrolling();
                    }
                } else {
                    if (task.getException() != null){
                        StaticMethods.printError(task.getException().getMessage());
                    }
                }
            }
        });
    }

    /**
     * Loads the first page in the current sort order; callers run clearData first, so
     * commentsDataCounter is 0 and likes are checked for every reply.
     */
    private void loadReplies(){
        Query query = getQuery(false);

        query.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if (task.isSuccessful()){
                    // An empty first page shows the no-replies state and leaves paging off, since
                    // activateScrolling is never reached.
                    if (task.getResult().size() == 0){
                        noResult();
                        return;
                    }

                    if (task.getResult() != null){
                        updateNewItemsCount(task.getResult().size(),items.size());

                        for (DocumentSnapshot documentSnapshot : task.getResult()){
                            addObjectToItems(documentSnapshot);
                        }

                        updateLastVisible(task);

                        /*
                         * replies without user data ask the server to refresh the user data of all replies
                         * */
                        for (ReplyModel m : items){
                            if (m.getUser() == null) {
                                String message = "جاري تحديث الردود , برجاء الانتظار بضع ثواني ثم اضغط اعادة المحاولة";
                                errorInLoading(message);
                                updateCommentsUserData();
                                return;
                            }
                        }

                        // load user likes if user is not guest then show results and activate scrolling
                        if (userId != null) {
                            loadUserLikes(commentsDataCounter);
                        } else {
                            showResults();
                            activateScrolling();
                        }

                    }else{
                        errorInLoading("خطأ في تحميل البيانات");
                    }
                }else{
                    if (task.getException() != null){
                        StaticMethods.printError(task.getException().getMessage());
                    }
                    errorInLoading("خطأ في تحميل البيانات");
                }
            }
        });
    }

    /**
     * Runs one query per reply from index i to the end, each asking for a like document whose id
     * is the current user's id. whenAllSuccess returns the results in task order, so index walks
     * forward from i in step with items.
     */
    private void loadUserLikes(int i) {
        List<Task<QuerySnapshot>> list = new ArrayList<>();
        int counter = i;

        for (; counter < items.size(); counter++) {
            Task<QuerySnapshot> task = FirebaseFirestore.getInstance()
                    .document(items.get(counter).getDocRef()).
                    collection("likes")
                    .whereEqualTo(FieldPath.documentId(), userId)
                    .get();

            list.add(task);
        }

        Tasks.whenAllSuccess(list).addOnSuccessListener(new OnSuccessListener<List<Object>>() {
            @Override
            public void onSuccess(List<Object> objects) {
                int index = i;
                if (objects.size() > 0){
                    for (int i = 0; i < objects.size(); i++){
                        QuerySnapshot result = (QuerySnapshot) objects.get(i);
                        for (DocumentSnapshot documentSnapshot : result) {
                            // Only a like document that has a date timestamp counts, and it is
                            // stored on the reply so onLikeClicked knows to remove it next time.
                            if (documentSnapshot.getTimestamp("date") != null) {
                                LikeModel model = documentSnapshot.toObject(LikeModel.class);
                                items.get(index).setLikeModel(model);
                            }
                        }

                        index += 1;
                    }

                    showResults();
                    activateScrolling();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                StaticMethods.printError(e.getMessage());
                errorInLoading("خطأ في تحميل البيانات");
            }
        });
    }

    /**
     * Triggers the next page when the last visible row is the last item. Example: with first
     * visible 12, 8 visible rows and 20 total, 12 + 8 = 20, so loading starts, provided no request
     * is running and the end has not been reached.
     */
    private void activateScrolling(){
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

                if (isScrolling && (firstVisibleItem + visibleItemCount == totalItemCount) && !isLastItemReached) {
                    loadMoreProgressBar.setVisibility(View.VISIBLE);
                    isScrolling = false;
                    loadMoreReplies();
                }
            }
        };

        recyclerView.addOnScrollListener(onScrollListener);
    }

    /**
     * Like changes are optimistic: the write is not awaited, and the count and like model change
     * locally at once. Liking your own reply does nothing.
     */
    private void addLikeToReply(int position){
        if (items.get(position).getUser_id().equals(userId)){
            return;
        }

        Map<String,Object> likeModel = new HashMap<>();
        // The like document is keyed by the user's id, so repeat likes overwrite one document
        // instead of adding more; its server timestamp is the date field that loadUserLikes
        // checks.
        likeModel.put("date", FieldValue.serverTimestamp());

        FirebaseFirestore.getInstance().document(items.get(position).getDocRef())
                .collection("likes").document(userId)
                .set(likeModel);

        items.get(position).setLikeModel(new LikeModel(userId));
        items.get(position).setLikes(items.get(position).getLikes() + 1);
        adapter.notifyItemChanged(position);
    }

    /**
     * Mirror of addLikeToReply: it deletes the user's like document without waiting and lowers the
     * shown count by one.
     */
    private void removeLikeFromReply(int position){
        if (items.get(position).getUser_id().equals(userId)){
            return;
        }

        FirebaseFirestore.getInstance().document(items.get(position).getDocRef())
                .collection("likes").document(userId)
                .delete();

        items.get(position).setLikeModel(null);
        items.get(position).setLikes(items.get(position).getLikes() - 1);
        adapter.notifyItemChanged(position);
    }

    /**
     * The report document is keyed by the reporter's id, so a second report from the same user
     * replaces the first report's type.
     */
    private void addReportToReply(String reportType,int position){
        Map<String,Object> reportModel = new HashMap<>();
        reportModel.put("report",reportType);

        if (userId != null){
            FirebaseFirestore.getInstance().document(items.get(position).getDocRef())
                    .collection("reports").document(userId).set(reportModel)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()){
                                Toast.makeText(RepliesActivity.this, "تم الابلاغ", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        }
    }

    /**
     * The reply leaves the list straight away without waiting for the delete to finish.
     */
    private void deleteReply(int position){
        FirebaseFirestore.getInstance().document(items.get(position).getDocRef())
                .delete();

        items.remove(position);
        adapter.notifyItemRemoved(position);
    }

    /**
     * Sets banned to true on the poster's users document; checkUserNotBanned reads this flag
     * before each later post by that user.
     */
    private void panUser(int position){
        Map<String,Object> body = new HashMap<>();
        body.put("banned",true);

        FirebaseFirestore.getInstance().document("users/" + items.get(position).getUser_id())
                .update(body)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()){
                            Toast.makeText(RepliesActivity.this, "تم الحظر!", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Pages hold 20 replies, ordered by date, newest or oldest first, or by likes. Load-more uses
     * the same ordering plus startAfter(lastVisible), so changing the filter needs clearData and a
     * fresh first page before paging goes on.
     */
    private Query getQuery(boolean loadMore){
        Query query;
        CollectionReference colRef = FirebaseFirestore.getInstance().collection(repliesColRef);

        if (loadMore){
            if (currentFilter.equals(SharedPrefHelper.REPLIES_NEW)){
                query = colRef.orderBy("date", Query.Direction.DESCENDING).limit(20)
                        .startAfter(lastVisible);
            }else if (currentFilter.equals(SharedPrefHelper.REPLIES_OLD)){
                query = colRef.orderBy("date", Query.Direction.ASCENDING).limit(20)
                        .startAfter(lastVisible);
            }else{
                query = colRef.orderBy("likes", Query.Direction.DESCENDING).limit(20)
                        .startAfter(lastVisible);
            }
        }else{
            if (currentFilter.equals(SharedPrefHelper.REPLIES_NEW)){
                query = colRef.orderBy("date", Query.Direction.DESCENDING).limit(20);
            }else if(currentFilter.equals(SharedPrefHelper.REPLIES_OLD)) {
                query = colRef.orderBy("date", Query.Direction.ASCENDING).limit(20);
            }else{
                query = colRef.orderBy("likes", Query.Direction.DESCENDING).limit(20);
            }
        }

        return query;
    }

    /**
     * The send icon is hidden first so a second tap cannot start another post. Edits skip the rate
     * check and go straight to the ban check.
     */
    private void loadLastReplyTime(String reply){
        showProgressBar();

        if (editDocRef != null){
            checkUserNotBanned(reply);
            return;
        }

        // Finds this user's newest reply across every replies collection, so the wait applies to
        // all threads, not just this one.
        FirebaseFirestore.getInstance().collectionGroup("replies")
                .whereEqualTo("user_id",userId)
                .orderBy("date", Query.Direction.DESCENDING)
                .limit(1)
                .get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()){
                            boolean done = true;
                            // The post is blocked only when StaticMethods.getTimeAgo returns the
                            // exact label compared here for the last reply's date; no earlier
                            // reply, or a date that cannot be read, lets the post go ahead.
                            if (task.getResult().size() == 1){
                                try{
                                    Timestamp timestamp = task.getResult().getDocuments().get(0)
                                            .getTimestamp("date");
                                    long date = Objects.requireNonNull(timestamp).toDate().getTime();
                                    String diff = StaticMethods.getTimeAgo(date);

                                    if (diff.equals("منذ لحظات")){
                                        Toast.makeText(RepliesActivity.this, "انتظر قليلا حتي يمكنك الرد مرة اخري", Toast.LENGTH_SHORT).show();
                                        hideProgressBar();
                                        done = false;
                                    }
                                }catch (Exception e){
                                    /*
                                    * last reply has no readable date, allow posting
                                    * */
                                }
                            }

                            if (done){
                                checkUserNotBanned(reply);
                            }
                        }else{
                            if (task.getException() != null){
                                Log.e("firestore ",task.getException().getMessage());
                            }
                            // A failed lookup stops the post and brings the send icon back, so the
                            // user can tap send again.
                            showError();
                            hideProgressBar();
                        }
                    }
                });
    }

    /**
     * Either updates the comment field of the document in editDocRef, or adds a new reply with
     * zero likes, the user's id, a user map built from saved preferences, and the tag if one is
     * set.
     */
    private void postReply(String reply){
        showProgressBar();
        Map<String,Object> map = new HashMap<>();

        if (editDocRef != null){
            map.put("comment",reply);

            FirebaseFirestore.getInstance().document(editDocRef).update(map).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()){
                        hideProgressBar();
                        replyEditText.setText("");
                        // editDocRef is cleared only after a successful update, so a failed edit
                        // stays pending and the next send tries the update again.
                        editDocRef = null;
                        // After success the whole list reloads from page one, so the changed or
                        // new reply appears in the current sort order.
                        clearData();
                        showLoading();
                        loadReplies();
                    }else{
                        hideProgressBar();
                        Toast.makeText(RepliesActivity.this, "خطأ في تعديل الرد", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }else{
            map.put("comment",reply);
            map.put("likes",0);
            map.put("user_id",userId);

            Map<String,String> userMap = new HashMap<>();
            // The name and picture come from locally saved preferences, not from the users
            // document, so they show the values saved on this device.
            if (SharedPrefHelper.getStringData(this,"user_name") != null){
                userMap.put("name",SharedPrefHelper.getStringData(this,"user_name"));
            }

            if (SharedPrefHelper.getStringData(this,"pic_uri") != null){
                userMap.put("pic",SharedPrefHelper.getStringData(this,"pic_uri"));
            }else{
                userMap.put("user.pic",null);
            }

            map.put("user",userMap);

            // userTagId is not cleared here, but onTextChanged resets it when the input is
            // emptied, since the empty text has no "@".
            if (userTagId != null){
                map.put("user_tag",userTagId);
            }

            FirebaseFirestore.getInstance().collection(repliesColRef).add(map).addOnCompleteListener(new OnCompleteListener<DocumentReference>() {
                @Override
                public void onComplete(@NonNull Task<DocumentReference> task) {
                    if (task.isSuccessful()){
                        hideProgressBar();
                        replyEditText.setText("");
                        clearData();
                        showLoading();
                        loadReplies();
                    }else{
                        hideProgressBar();
                        Toast.makeText(RepliesActivity.this, "خطأ في نشر الرد", Toast.LENGTH_SHORT).show();
                    }
                }
            });

        }
    }

    /**
     * Saves under the same key that onCreate reads, so the chosen order is kept for later visits.
     */
    private void saveCurrentListing(){
        SharedPrefHelper.saveStringData(this,SharedPrefHelper.REPLIES_LISTING_KEY,currentFilter);
    }

    /**
     * Swaps the send icon for the spinner; every branch of the post chain that ends calls
     * hideProgressBar to swap them back.
     */
    private void showProgressBar(){
        postingProgress.setVisibility(View.VISIBLE);
        post.setVisibility(View.INVISIBLE);
    }

    private void hideProgressBar(){
        postingProgress.setVisibility(View.INVISIBLE);
        post.setVisibility(View.VISIBLE);
    }

    /**
     * Shown when the rate lookup or the ban lookup fails, as opposed to the separate messages for
     * a failed add or update.
     */
    private void showError(){
        Toast.makeText(this, "خطأ في النشر", Toast.LENGTH_SHORT).show();
    }


}
