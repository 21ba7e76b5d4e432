/*
 * Shows one page at a time of the replies stored in the Firestore collection whose path arrives as
 * the "colRef" intent extra, and lets a signed-in user post, edit, delete, like and report them. A
 * full load runs clearData, showLoading and loadReplies: the first page of 20 is appended to the
 * shared items list, loadUserLikes marks the replies this user liked, showResults notifies the
 * adapter, and activateScrolling installs the listener that pages on through loadMoreReplies.
 * Posting runs loadLastReplyTime, then checkUserNotBanned, then postReply, and a non-null
 * editDocRef turns the post into an update of an existing reply. The sort order is read from
 * SharedPreferences at start and written back whenever the user changes it.
 */
package com.dravinor.witcher.activites.social;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dravinor.witcher.R;
import com.dravinor.witcher.activites.social.reviews.WrapContentLinearLayoutManager;
import com.dravinor.witcher.activites.social.reviews.models.LikeModel;
import com.dravinor.witcher.activites.user.UserProfileActivity;
import com.dravinor.witcher.adapters.RepliesAdapter;
import com.dravinor.witcher.models.ReplyModel;
import com.dravinor.witcher.utils.SharedPrefHelper;
import com.dravinor.witcher.utils.StaticMethods;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.Timestamp;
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

public class RepliesActivity extends AppCompatActivity {

    /**
     * Full-list loading indicator; showLoading shows it, and showResults, errorInLoading, noResult
     * and noConnection hide it.
     */
    private ProgressBar lottieAnimationView;
    private ProgressBar loadMoreProgressBar;
    private RecyclerView recyclerView;
    private WrapContentLinearLayoutManager layoutManager;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * The same list object is handed to RepliesAdapter in initRecyclerView, so every append,
     * removal or edit here must be followed by a matching adapter notification, and positions
     * passed back by adapter callbacks index straight into this list.
     */
    private List<ReplyModel> items = new ArrayList<>();
    /**
     * Paging cursor: the last document of the previous full page, passed to startAfter by
     * getQuery(true); clearData resets it to null.
     */
    private DocumentSnapshot lastVisible;

    private RelativeLayout errorLayout;
    private ImageView errorImage;
    private TextView errorText;
    private Button errorBtn;

    private RepliesAdapter adapter;

    /**
     * Gate for the scroll listener: true while another page may be requested, set false when
     * loadMoreReplies starts and set true again by showResults or a failed page load.
     */
    private boolean isScrolling = true;
    /**
     * Set by updateLastVisible when a page comes back with fewer than 20 documents, which stops
     * further page requests until clearData resets it.
     */
    private boolean isLastItemReached;
    /**
     * Together with newItemsCount, the range showResults hands to notifyItemRangeInserted; for
     * example 20 items already shown and a new page of 20 gives position 20 and count 20.
     */
    private int firstItemToInsertPosition;
    private int newItemsCount;

    /**
     * Sort choice: REPLIES_NEW sorts newest first, REPLIES_OLD oldest first, and any other value
     * sorts by likes, as both getQuery and openFilterBottomSheet fall through to likes.
     */
    private String currentFilter;
    /**
     * Full document path of the reply being edited; while it is non-null the send button updates
     * that document instead of adding a new one.
     */
    private String editDocRef;

    private RecyclerView.OnScrollListener onScrollListener;

    private String userId;
    /**
     * Id of the single user tagged with "@" in the draft; the text watcher clears it as soon as
     * the draft no longer contains an '@'.
     */
    private String userTagId;

    /**
     * Index in items where loadUserLikes starts looking up the user's likes; 0 after clearData,
     * and set by loadMoreReplies before each later page.
     */
    private int commentsDataCounter = 0;

    /**
     * Firestore collection path that every query reads and writes, also used by addObjectToItems
     * as the prefix of each reply's document path.
     */
    private String repliesColRef;


    private ImageView post ;
    private ProgressBar postingProgress;
    private EditText replyEditText;
    private RelativeLayout replyLayout;
    private ImageView spoilerImage;
    private TextView counterText ;

    /**
     * Spoiler flag for the next post; reset to false and the icon restored after each successful
     * post or edit.
     */
    private boolean isSpoiler = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reviews_comment);
        // userId stays null for a signed-out user; posting, liking and reporting all check it and
        // show a sign-in toast instead.
        if (SharedPrefHelper.getUserId(this)!=null){
            userId = SharedPrefHelper.getUserId(this);
        }
        if (getIntent().getStringExtra("colRef")!=null){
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
        spoilerImage = findViewById(R.id.spoiler_image);
        counterText = findViewById(R.id.text_counter);

        // When replies are closed the whole input row is hidden, so nothing can be posted from
        // this screen.
        if (getIntent().getBooleanExtra("replies_closed",false)){
            replyLayout.setVisibility(View.GONE);
        }

        // The adapter and error views must exist before the loading and listener code below, which
        // calls clearData, the error helpers and adapter.setOnItemClickListener.
        initRecyclerView();
        initErrorLayout();

        // Without a connection only the error layout is shown; the error button or a swipe refresh
        // retries the full load later.
        if (!StaticMethods.checkConnection(this)) {
            noConnection();
        } else {
            clearData();
            showLoading();
            loadReplies();
        }

        // Checks run in this order: signed in, trimmed text at most 500 characters, then not
        // empty. For example 501 characters shows the limit toast, and a draft of only spaces
        // trims to "" and shows the empty-text toast.
        post.setOnClickListener((View view)->{
            if (userId!=null){
                String editTextContent = replyEditText.getText().toString().trim();
                if (editTextContent.length() > 500){
                    Toast.makeText(this,"الحد الأعلي للحروف 500 حرفا",Toast.LENGTH_SHORT).show();
                }else {
                    if (editTextContent.equals("")){
                        Toast.makeText(this,"يجب ادخال نص!", Toast.LENGTH_SHORT).show();
                    }else {
                        loadLastReplyTime(editTextContent);
                    }
                }
            }else {
                Toast.makeText(RepliesActivity.this,"يجب تسجيل الدخول",Toast.LENGTH_SHORT).show();
            }
        });


        // A swipe refresh and the error button below both restart from the first page with the
        // same three calls used at start.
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
            public void onClick(View view) {
                clearData();
                showLoading();
                loadReplies();
            }
        });

        adapter.setOnItemClickListener(new RepliesAdapter.onItemClickListener() {
            @Override
            public void onReplyClicked(int position) {
                // Tapping someone else's reply appends "@name " to the draft and records their id;
                // only one tag is allowed, so a second tap while userTagId is set just shows a
                // toast. A signed-out user's null userId never equals the reply's user_id, so
                // tagging still happens.
                if (!items.get(position).getUser_id().equals(userId)){
                    if (userTagId!=null){
                        Toast.makeText(RepliesActivity.this,"لا يمكن اضافة اكثر من تاج",Toast.LENGTH_SHORT).show();
                    }else {
                        replyEditText.setText(replyEditText.getText().toString().concat("@" + items.get(position).getUser().get("name")+" "));
                        replyEditText.setSelection(replyEditText.getText().length());
                        userTagId = items.get(position).getUser_id();
                    }
                }
            }

            @Override
            public void onProfileClicked(int position) {
                // Opens the profile screen in its own-profile mode when the reply is the current
                // user's, otherwise in visitor mode with the reply author's id.
                Intent i = new Intent(RepliesActivity.this, UserProfileActivity.class);
                if (userId != null && userId.equals(items.get(position).getUser_id())){
                    i.putExtra("view_type","same_user");
                }else {
                    i.putExtra("view_type","visitor");
                    i.putExtra("user_id" , items.get(position).getUser_id());
                }
                startActivity(i);
            }

            @Override
            public void onOptionsClicked(int position) {
                // The user's own reply opens the edit and delete sheet, any other reply opens the
                // report sheet; when signed out, equals is false, so the report sheet opens and
                // its options ask the user to sign in.
                if (items.get(position).getUser_id().equals(userId)){
                    openEditReply(position);
                }else {
                    openReportReply(position);
                }
            }

            @Override
            public void onLikeClicked(int position) {
                if (userId!=null) {
                    // Whether a LikeModel is attached decides the toggle: none adds a like, one
                    // present removes it.
                    if (items.get(position).getLikeModel() == null) {
                        addLikeToReply(position);
                    } else {
                        removeLikeFromReply(position);
                    }
                }else {
                    Toast.makeText(RepliesActivity.this,"يجب تسجيل الدخول",Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onLongItemClicked(int position) {
               // A long press opens the edit sheet only for the signed-in user's own reply and
               // does nothing otherwise.
               if (userId!=null) {
                   if (items.get(position).getUser_id().equals(userId)) {
                       openEditReply(position);
                   }
               }
            }
        });

        replyEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Deleting every '@' drops the stored tag, so postReply will not write user_tag
                // for it.
                if (!charSequence.toString().contains("@")) {
                    userTagId = null;
                }
                // The counter shows the raw, untrimmed length, so "  hi  " reads 6/500 while the
                // 500 check on send uses the trimmed length 2.
                counterText.setText(charSequence.length()+"/500");
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        spoilerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles isSpoiler and swaps the icon to match; postReply reads the flag when
                // sending.
                if (isSpoiler){
                    spoilerImage.setImageResource(R.drawable.fire_icon);
                    isSpoiler = false;
                }else {
                    spoilerImage.setImageResource(R.drawable.fire_icon_color_accent);
                    isSpoiler = true;
                }
            }
        });

        // Swipe refresh is switched off while the finger is on the text box, so dragging inside it
        // cannot start a reload, and switched back on at UP or CANCEL; returning false lets the
        // EditText still handle the touch.
        replyEditText.setOnTouchListener((v, event) -> {
            swipeRefreshLayout.setEnabled(false);
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                swipeRefreshLayout.setEnabled(true);
            }
            return false;
        });
    }

    /**
     * Throttles new replies: the send icon becomes a spinner, then a collection-group query over
     * every "replies" collection fetches this user's single most recent reply by date. Edits skip
     * the throttle and go straight to the ban check.
     */
    private void loadLastReplyTime(String editTextContent) {
        showProgressBar();
        if (editDocRef!=null){
            checkUserNotBanned(editTextContent);
            return;
        }
        FirebaseFirestore.getInstance().collectionGroup("replies").whereEqualTo("user_id",userId)
                .orderBy("date", Query.Direction.DESCENDING).limit(1).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if (task.isSuccessful()){
                    // No earlier reply means no wait. With one reply, posting is refused only when
                    // StaticMethods.getTimeAgo of its date equals that exact fixed string; a
                    // missing date makes requireNonNull throw, and the catch lets the post
                    // continue.
                    if (task.getResult().size() == 1){
                        try {
                            long millisecond = Objects.requireNonNull(task.getResult().getDocuments().get(0).getTimestamp("date")).toDate().getTime();
                            if (StaticMethods.getTimeAgo(millisecond).equals("منذ لحظات")) {
                                Toast.makeText(RepliesActivity.this, "انتظر قليلا حتي يمكنك الرد مرة اخري", Toast.LENGTH_SHORT).show();
                                hideProgressBar();
                            }else {
                                checkUserNotBanned(editTextContent);
                            }
                        }catch (Exception e){
                            checkUserNotBanned(editTextContent);

                        }
                    }else {
                        checkUserNotBanned(editTextContent);
                    }
                }else {
                    // If the throttle query itself fails, the send button comes back and an error
                    // toast is shown instead of posting.
                    if(task.getException()!=null) {
                        Log.e("firestore ", task.getException().getMessage());
                    }
                    showError();
                    hideProgressBar();
                }
            }
        });
    }

    /**
     * Reads users/{userId}: a banned flag of exactly true stops the post, and otherwise the
     * account's registration_date must be at least one week old before postReply runs.
     */
    private void checkUserNotBanned(String  editTextContent) {
        FirebaseFirestore.getInstance().collection("users")
                .document(userId).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()){
                    if (task.getResult()!=null){
                        if(Boolean.TRUE.equals(task.getResult().getBoolean("banned"))){
                            Toast.makeText(RepliesActivity.this,"تم حظرك من التعليق!",Toast.LENGTH_SHORT).show();
                            hideProgressBar();
                        }else {
                            Timestamp createdAt = task.getResult().getTimestamp("registration_date");
                            if (createdAt!=null){
                                // For example, an account created 3 days ago gives about
                                // 259,200,000 ms, below WEEK_IN_MILLIS of 604,800,000, so the post
                                // is refused with a long toast.
                                long passedTime = System.currentTimeMillis() - createdAt.toDate().getTime();
                                // An account with no "registration_date" skips this age check entirely.
                                if (passedTime < DateUtils.WEEK_IN_MILLIS){
                                    hideProgressBar();
                                    Toast.makeText(RepliesActivity.this,"يجب أن يمر على إنشاء حسابك 7 أيام قبل أن تتمكن من كتابة الردود.",Toast.LENGTH_LONG).show();
                                    return;
                                }
                            }
                            postReply(editTextContent);
                        }
                    }
                }else {
                    hideProgressBar();
                    showError();
                }
            }
        });
    }

    private void showError() {
        Toast.makeText(this,"خطأ في النشر",Toast.LENGTH_SHORT).show();
    }

    /**
     * Bottom sheet with three report reasons; each option dismisses the sheet, shows a toast and
     * writes the matching reason string through addReportToReply. requireNonNull throws if the
     * layout lacks one of the three views.
     */
    private void openReportReply(int position) {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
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
                if (userId!=null) {
                    bottomSheetDialog.dismiss();
                    Toast.makeText(RepliesActivity.this, "تم الابلاغ", Toast.LENGTH_SHORT).show();
                    addReportToReply("spoiler", position);
                }else {
                    Toast.makeText(RepliesActivity.this,"يجب تسجيل الدخول",Toast.LENGTH_SHORT).show();
                }
            }
        });

        Objects.requireNonNull(offense).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (userId!=null) {
                    bottomSheetDialog.dismiss();
                    Toast.makeText(RepliesActivity.this, "تم الابلاغ", Toast.LENGTH_SHORT).show();
                    addReportToReply("offense", position);
                }else {
                    Toast.makeText(RepliesActivity.this,"يجب تسجيل الدخول",Toast.LENGTH_SHORT).show();
                }
            }
        });

        Objects.requireNonNull(spam).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (userId!=null) {
                    bottomSheetDialog.dismiss();
                    Toast.makeText(RepliesActivity.this, "تم الابلاغ", Toast.LENGTH_SHORT).show();
                    addReportToReply("spam", position);
                }else {
                    Toast.makeText(RepliesActivity.this,"يجب تسجيل الدخول",Toast.LENGTH_SHORT).show();
                }
            }
        });

        bottomSheetDialog.show();
    }

    /**
     * Writes {report: reason} to reports/{userId} under the reply. Because the document id is the
     * reporter's id and set replaces it, one user keeps at most one report per reply and a second
     * report overwrites the reason.
     */
    private void addReportToReply(String report, int position) {
        Map<String,Object> map = new HashMap<>();
        map.put("report",report);
        if (userId!=null) {
            FirebaseFirestore.getInstance().document(items.get(position).getDocRef())
                    .collection("reports").document(userId).set(map).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()) {
                        Toast.makeText(RepliesActivity.this, "تم الابلاغ", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Calls the "update_all_comments" callable function with the collection path and push set to
     * true and does not wait for its result. It runs when a loaded reply has no user map, and the
     * user is asked to retry after a few seconds.
     */
    private void updateCommentsUserData() {
        Map<String , Object> data = new HashMap<>();
        data.put("colRef",repliesColRef);
        data.put("push",true);
        FirebaseFunctions.getInstance().getHttpsCallable("update_all_comments")
                .call(data);
    }

    /**
     * Optimistic unlike: the likes/{userId} delete is not awaited, the local count drops by one at
     * once and the row is rebound. Replies written by the current user return early, so their like
     * state never changes here.
     */
    private void removeLikeFromReply(int position) {
        if (items.get(position).getUser_id().equals(userId)){
            return;
        }
        FirebaseFirestore.getInstance().document(items.get(position).getDocRef())
                .collection("likes").document(userId).delete();
        items.get(position).setLikeModel(null);
        items.get(position).setLikes(items.get(position).getLikes()-1);
        adapter.notifyItemChanged(position);
    }

    /**
     * Optimistic like keyed by the user's id, so repeated taps cannot create duplicate like
     * documents. The date is a server timestamp, and loadUserLikes later counts only like
     * documents whose date is set.
     */
    private void addLikeToReply(int position) {
        if (items.get(position).getUser_id().equals(userId)){
            return;
        }
        Map<String,Object> likeMap = new HashMap<>();
        likeMap.put("date", FieldValue.serverTimestamp());
        FirebaseFirestore.getInstance().document(items.get(position).getDocRef())
                .collection("likes").document(userId).set(likeMap);


        items.get(position).setLikeModel(new LikeModel(userId));
        items.get(position).setLikes(items.get(position).getLikes()+1);
        adapter.notifyItemChanged(position);
    }

    /**
     * Own-reply menu. Edit copies the reply text into the draft and stores its path in editDocRef,
     * so the next send updates that document; delete hands the same position on to the confirm
     * dialog.
     */
    private void openEditReply(int position) {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.setContentView(R.layout.review_menu_list_bottom_sheet);
        bottomSheetDialog.setCancelable(true);
        bottomSheetDialog.setCanceledOnTouchOutside(true);
        bottomSheetDialog.setDismissWithAnimation(false);

        RelativeLayout edit = bottomSheetDialog.findViewById(R.id.bottom_sheet_edit);
        RelativeLayout delete = bottomSheetDialog.findViewById(R.id.bottom_sheet_delete);

        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
     * Confirmation dialog; only the confirm text goes on to deleteReply, while cancel or
     * dismissing the dialog leaves the reply untouched.
     */
    private void openDeleteDialog(int position) {
        Dialog dialog = new Dialog(this);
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

        headerText.setText("حذف الرد");
        messageText.setText("هل انت متأكد من الحذف؟");
        confirmText.setText("حذف");

        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Removes the reply from the list and the adapter at once without waiting for the Firestore
     * delete, so position must still point at the same reply as when the menu opened.
     */
    private void deleteReply(int position) {
        FirebaseFirestore.getInstance().document(items.get(position).getDocRef()).delete();
        items.remove(position);
        adapter.notifyItemRemoved(position);
    }

    private void postReply(String editTextContent) {
        showProgressBar();

        // The spoiler key is written only when set; a Firestore update changes only the keys it is
        // given, so editing a spoiler reply with the flag off leaves the stored spoiler value as
        // it was.
        Map<String ,Object> map = new HashMap<>();
        if (isSpoiler){
            map.put("spoiler",isSpoiler);
        }
        // Edit path: updates only comment (plus spoiler if set) on the stored document, then
        // clears edit mode and reloads the list from the first page.
        if (editDocRef!=null){
            map.put("comment",editTextContent);
            FirebaseFirestore.getInstance().document(editDocRef).update(map).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()){
                        hideProgressBar();
                        // Clearing the draft also clears userTagId, because the text watcher fires
                        // on the now empty, '@'-free text.
                        replyEditText.setText("");
                        editDocRef = null;
                        clearData();
                        showLoading();
                        loadReplies();
                        isSpoiler = false;
                        spoilerImage.setImageResource(R.drawable.fire_icon);
                    }else {
                        hideProgressBar();
                        Toast.makeText(RepliesActivity.this,"خطأ في تعديل الرد",Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            // New reply: comment, likes starting at 0, the author's id and, if one is tagged,
            // user_tag are added as a new document with a generated id, and the list then reloads
            // from page one so the new reply appears in the current sort order.
            map.put("comment",editTextContent);
            map.put("likes",0);
            map.put("user_id",userId);
            if (userTagId!=null) {
                map.put("user_tag",userTagId);
            }
            FirebaseFirestore.getInstance().collection(repliesColRef).add(map).addOnCompleteListener(new OnCompleteListener<DocumentReference>() {
                @Override
                public void onComplete(@NonNull Task<DocumentReference> task) {
                    if (task.isSuccessful()) {
                        hideProgressBar();
                        replyEditText.setText("");
                        clearData();
                        showLoading();
                        loadReplies();
                        isSpoiler = false;
                        spoilerImage.setImageResource(R.drawable.fire_icon);
                    } else {
                        hideProgressBar();
                        Toast.makeText(RepliesActivity.this, "خطأ في نشر الرد", Toast.LENGTH_SHORT).show();
                    }
                }

            });


        }

    }

    /**
     * The spinner and the send icon are always switched as a pair, so exactly one of them is
     * visible.
     */
    private void hideProgressBar() {
        postingProgress.setVisibility(View.INVISIBLE);
        post.setVisibility(View.VISIBLE);
    }

    private void showProgressBar() {
        postingProgress.setVisibility(View.VISIBLE);
        post.setVisibility(View.INVISIBLE);
    }

    /**
     * Records how many rows a page added and where they start, before those rows are appended, for
     * showResults to announce later.
     */
    private void updateNewItemsCount(int newItems, int firstItem) {
        newItemsCount = newItems;
        firstItemToInsertPosition = firstItem;
    }

    /**
     * First-page load. An empty result shows the no-replies layout. Otherwise the page is appended
     * and the cursor updated; if any reply lacks its user map the list is not shown, the error
     * layout is shown and the update function is called. Signed-in users then go through
     * loadUserLikes before anything is displayed.
     */
    private void loadReplies() {
        getQuery(false).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if (task.isSuccessful()) {
                    if (task.getResult().size() == 0) {
                        noResult();
                    } else {
                        if (task.getResult() != null) {
                            updateNewItemsCount(task.getResult().size(), items.size());
                            for (DocumentSnapshot documentSnapshot : task.getResult()) {
                                addObjectToItems(documentSnapshot);
                            }
                            updateLastVisible(task);
                            for (ReplyModel replyModel : items) {
                                if (replyModel.getUser() == null) {
                                    errorInLoading("جاري تحديث الردود , برجاء الانتظار بضع ثواني ثم اضغط اعادة المحاولة");
                                    updateCommentsUserData();
                                    return;
                                }
                            }
                            if (userId != null) {
                                loadUserLikes(commentsDataCounter);
                            } else {
                                showResults();
                                activateScrolling();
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

    /**
     * Builds one of three orderings (date descending, date ascending, likes descending) limited to
     * 20; moreItems adds startAfter(lastVisible), so it must only be true after a full page has
     * set the cursor.
     */
    private Query getQuery(boolean moreItems) {

        if (moreItems) {

            if (currentFilter.equals(SharedPrefHelper.REPLIES_NEW)) {
                return FirebaseFirestore.getInstance().collection(repliesColRef).orderBy("date", Query.Direction.DESCENDING).limit(20).startAfter(lastVisible);

            } else if (currentFilter.equals(SharedPrefHelper.REPLIES_OLD)) {
                return FirebaseFirestore.getInstance().collection(repliesColRef).orderBy("date", Query.Direction.ASCENDING).limit(20).startAfter(lastVisible);
            } else {
                return FirebaseFirestore.getInstance().collection(repliesColRef).orderBy("likes", Query.Direction.DESCENDING).limit(20).startAfter(lastVisible);
            }

        } else {

            if (currentFilter.equals(SharedPrefHelper.REPLIES_NEW)) {
                return FirebaseFirestore.getInstance().collection(repliesColRef).orderBy("date", Query.Direction.DESCENDING).limit(20);

            } else if (currentFilter.equals(SharedPrefHelper.REPLIES_OLD)) {
                return FirebaseFirestore.getInstance().collection(repliesColRef).orderBy("date", Query.Direction.ASCENDING).limit(20);
            } else {
                return FirebaseFirestore.getInstance().collection(repliesColRef).orderBy("likes", Query.Direction.DESCENDING).limit(20);
            }
        }

    }

    /**
     * Starts one query per reply from dataCounter to the end, each looking for a like document
     * whose id is the user's id, so each returns at most one document. whenAllSuccess yields
     * results in task order, so the j-th result belongs to items[dataCounter + j]; for example
     * with dataCounter 0 and 20 replies, a hit in result 5 marks items[5] as liked.
     */
    private void loadUserLikes(int dataCounter) {

        List<Task> tasks = new ArrayList<>();

        for (int i = dataCounter; i < items.size(); i++) {
            Task<QuerySnapshot> task = FirebaseFirestore.getInstance().document(items.get(i).getDocRef())
                    .collection("likes").whereEqualTo(FieldPath.documentId() , userId).get();

            tasks.add(task);
        }

        Task<List<QuerySnapshot>> animeDataTasks = Tasks.whenAllSuccess(tasks.toArray(new Task[0]));
        
        animeDataTasks.addOnSuccessListener((List<QuerySnapshot> querySnapshots)->{
            if (querySnapshots.size() > 0) {
                int localCounter = dataCounter;
            
                for (int j = 0; j < querySnapshots.size(); j++) {

                    for (DocumentSnapshot documentSnapshot : querySnapshots.get(j)) {
                        // Only a like document with a date is attached, which matches the server
                        // timestamp that addLikeToReply writes.
                        if (documentSnapshot.getTimestamp("date")!=null) {
                            LikeModel likeModel = documentSnapshot.toObject(LikeModel.class);
                            items.get(localCounter).setLikeModel(likeModel);
                        }
                    }

                    localCounter++;
                }

                showResults();
                activateScrolling();
            }
        });

        // If any single lookup fails the whole batch fails, and the page is shown without like
        // marks rather than not at all.
        animeDataTasks.addOnFailureListener(e -> {
            StaticMethods.printError(e.getMessage());
            showResults();
            activateScrolling();
        });

    }

    /**
     * Stops any refresh spinner, reopens the paging gate and announces the recorded inserted
     * range; the range must have been set by updateNewItemsCount for this same page before the
     * rows were appended.
     */
    private void showResults() {
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
        recyclerView.setVisibility(View.VISIBLE);
        loadMoreProgressBar.setVisibility(View.GONE);
        isScrolling = true;
        adapter.notifyItemRangeInserted(firstItemToInsertPosition,newItemsCount);
        lottieAnimationView.setVisibility(View.GONE);
    }

    /**
     * Registers a listener that asks for the next page when the list is scrolled to its end;
     * clearData removes the listener stored here.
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

                // The load fires once the last item is on screen. isScrolling stays false until
                // showResults or a failed request sets it back, so one page request runs at a
                // time. isLastItemReached stops further requests after a short page.
                if (isScrolling && firstVisibleItem + visibleItemCount == totalItemCount && !isLastItemReached) {
                    loadMoreProgressBar.setVisibility(View.VISIBLE);
                    isScrolling = false;
                    loadMoreReplies();
                }

            }
        };
        recyclerView.addOnScrollListener(onScrollListener);
    }

    /**
     * Next-page load. commentsDataCounter is set to items.size() - 1 before the new rows are
     * appended; for example with 20 rows it becomes 19, so loadUserLikes looks up items 19 through
     * 39, while the insert range starts at 20.
     */
    private void loadMoreReplies() {
        getQuery(true).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if (task.isSuccessful()) {

                    commentsDataCounter = items.size() - 1;
                    updateNewItemsCount(task.getResult().size(), items.size());

                    if (task.getResult() != null) {
                        for (DocumentSnapshot documentSnapshot : task.getResult()) {
                            addObjectToItems(documentSnapshot);
                        }
                    }
                    updateLastVisible(task);
                    for (ReplyModel replyModel : items) {
                        if (replyModel.getUser() == null) {
                            errorInLoading("جاري تحديث الردود , برجاء الانتظار بضع ثواني ثم اضغط اعادة المحاولة");
                            updateCommentsUserData();
                            return;
                        }
                    }
                    if (userId != null) {
                        loadUserLikes(commentsDataCounter);
                    } else {
                        showResults();
                        activateScrolling();
                    }

                } else {
                    // On failure the spinner is hidden and isScrolling reopened, so scrolling to
                    // the end again retries the same cursor.
                    loadMoreProgressBar.setVisibility(View.GONE);
                    isScrolling = true;
                    if (task.getException() != null) {
                        StaticMethods.printError(task.getException().getMessage());
                    }
                }
            }
        });
    }

    /**
     * Shows the given message with the cancel icon and hides the list, but leaves items as they
     * are; the error button runs a fresh full load.
     */
    private void errorInLoading(String s) {
        errorLayout.setVisibility(View.VISIBLE);
        errorImage.setImageResource(R.drawable.cancle_icon);
        errorText.setText(s);
        recyclerView.setVisibility(View.INVISIBLE);
        lottieAnimationView.setVisibility(View.GONE);
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * A page shorter than 20 marks the end and leaves the cursor unchanged; a full page moves the
     * cursor to its last document, for example index 19 of a 20-document page.
     */
    private void updateLastVisible(Task<QuerySnapshot> task) {
        if (task.getResult().size() < 20) {
            isLastItemReached = true;
        } else {
            try{
                lastVisible = task.getResult().getDocuments().get(task.getResult().size()-1);
            }
            catch (Exception e){
                StaticMethods.printError(e.getMessage());
            }
        }
    }

    /**
     * Documents that fail to map are skipped. The stored path is collection path, '/', document
     * id, which document() later uses for likes, reports, edits and deletes.
     */
    private void addObjectToItems(DocumentSnapshot documentSnapshot) {
        ReplyModel replyModel = documentSnapshot.toObject(ReplyModel.class);
        if (replyModel!=null) {
            replyModel.setDocRef(repliesColRef+"/"+documentSnapshot.getId());
            items.add(replyModel);
        }
    }

    /**
     * Empty-state layout for a first page with no documents; the list itself is not touched.
     */
    private void noResult() {
        errorLayout.setVisibility(View.VISIBLE);
        errorImage.setImageResource(R.drawable.error_icon);
        errorText.setText("لا يوجد ردود");
        lottieAnimationView.setVisibility(View.GONE);
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    private void showLoading() {
        lottieAnimationView.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
    }

    /**
     * Resets every piece of paging state to page one and removes the scroll listener, so an old
     * listener cannot request a page against the new state. notifyDataSetChanged runs only when
     * there was something to clear.
     */
    private void clearData() {
        if (items.size() > 0) {
            items.clear();
            adapter.notifyDataSetChanged();
        }
        lastVisible = null;
        commentsDataCounter = 0;
        isLastItemReached = false;
        firstItemToInsertPosition = 0;
        newItemsCount = 0;
        if (onScrollListener!=null){
            recyclerView.removeOnScrollListener(onScrollListener);
        }

    }

    /**
     * Shows the offline message with its own icon and stops any refresh spinner; no data is
     * loaded.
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

    private void initErrorLayout() {
        errorLayout = findViewById(R.id.loading_error_layout);
        errorImage = findViewById(R.id.loading_error_image);
        errorText = findViewById(R.id.loading_error_message);
        errorBtn = findViewById(R.id.loading_error_btn);
    }

    /**
     * The adapter is built on the same items list this activity mutates, which is why every change
     * here is followed by a notify call.
     */
    private void initRecyclerView() {
        layoutManager = new WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        adapter = new RepliesAdapter(RepliesActivity.this, items);
        recyclerView.setAdapter(adapter);
    }


    /**
     * The navigation icon closes the screen, and the filter menu item opens the sort sheet;
     * returning false does not mark the menu click as handled.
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
                if (item.getItemId() == R.id.menu_filter) {
                    openFilterBottomSheet();
                }
                return false;
            }
        });
    }

    /**
     * Sort sheet: the check mark shows the current choice with the same fallback to likes as
     * getQuery. Picking an option sets currentFilter, reloads from the first page and saves the
     * choice.
     */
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

        if (currentFilter.equals(SharedPrefHelper.REPLIES_NEW)) {
            checkMark1.setVisibility(View.VISIBLE);
        } else if (currentFilter.equals(SharedPrefHelper.REPLIES_OLD)) {
            checkMark2.setVisibility(View.VISIBLE);
        } else {
            checkMark3.setVisibility(View.VISIBLE);
        }

        recent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetDialog.dismiss();
                currentFilter = SharedPrefHelper.REPLIES_NEW;
                clearData();
                showLoading();
                loadReplies();
                saveCurrentListing();
            }
        });

        old.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetDialog.dismiss();
                currentFilter = SharedPrefHelper.REPLIES_OLD;
                clearData();
                showLoading();
                loadReplies();
                saveCurrentListing();
            }
        });

        best.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
     * Stores the choice under the same key onCreate reads, so the next opening of this screen uses
     * the same order.
     */
    private void saveCurrentListing() {
        SharedPrefHelper.saveStringData(this, SharedPrefHelper.REPLIES_LISTING_KEY, currentFilter);
    }

}
