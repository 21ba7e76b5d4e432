/*
 * Shows one user's comments from every "comments" subcollection in the database as a paged,
 * filterable list, with likes, edit, delete, report and ban actions. onCreate wires the views and
 * listeners, then loadAccountUserData reads the owner's profile and, if that user allows it or is
 * the visitor, prepareLoading clears the list and loadComments fetches the first page of 20.
 * Scrolling triggers loadMoreComments with the same query started after lastVisible. Each page is
 * appended to items, which the adapter shares, then loadUserLikes marks the comments the visitor
 * liked before showResults tells the adapter which range was inserted. Likes, deletions and edits
 * update items locally and write to Firestore without waiting for the result.
 */
package com.example.animewitcher.activites;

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
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.example.animewitcher.EndlessRecyclerViewScrollListener;
import com.example.animewitcher.R;
import com.example.animewitcher.activites.news.NewsListActivity;
import com.example.animewitcher.activites.user.UserProfileActivity;
import com.example.animewitcher.adapters.CommentsAdapter;
import com.example.animewitcher.characters.ViewCharacterActivity;
import com.example.animewitcher.models.CommentModel;
import com.example.animewitcher.models.user_models.UserModel;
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

    private RecyclerView recyclerView;
    private WrapContentLinearLayoutManager layoutManager;
    private CommentsAdapter adapter;
    /**
     * Same list instance is handed to CommentsAdapter, so it must be changed in place
     * (clear/add/remove) and never reassigned, or the adapter would keep drawing the old list.
     */
    private List<CommentModel> items = new ArrayList<>();
    /**
     * Index in items from which loadUserLikes starts matching like queries to comments; 0 for the
     * first page, reset by clearData.
     */
    private int commentsDataCounter = 0;
    /**
     * Together with newItemsCount, the insertion range recorded before a page is appended and
     * passed to notifyItemRangeInserted in showResults.
     */
    private int firstItemToInsertPosition;
    private int newItemsCount;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Id of the user whose comments are listed; every query is filtered by it.
     */
    private String accountUserId;
    /**
     * Id of the signed-in viewer, null when nobody is signed in; it gates likes, reports, menus
     * and the like lookup.
     */
    private String visitorUserId;
    private LinearLayout loadMoreLayout;
    private RelativeLayout errorLayout;
    private ProgressBar lottieAnimationView;
    private Button errorBtn;
    private ImageView errorImage;
    private TextView errorText;
    private MaterialToolbar toolbar;
    /**
     * Last document of the previous full page, used as the startAfter cursor for the next page.
     */
    private DocumentSnapshot lastVisible;
    /**
     * Set once a page returns fewer than 20 documents, so onLoadMore stops requesting further
     * pages.
     */
    private boolean isLastItemReached;
    private EndlessRecyclerViewScrollListener scrollListener;
    /**
     * Profile of the account user; addObjectToItems copies its name and picture into every
     * comment, so it must be loaded before any comment page is processed.
     */
    private UserModel userModel;
    /**
     * Sort mode for getAllUserCommentsQuery: "new" and "old" sort by date, anything else by likes.
     */
    private String currentFilter = "new";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_comments);

        //Get visitor id
        if (SharedPrefHelper.getUserId(this) != null)
            visitorUserId = SharedPrefHelper.getUserId(this);

        //Get user account id
        if (getIntent().getStringExtra("account_user_id") != null) {
            // Stays null when the extra is missing; the profile read and the comment queries would
            // then use a null id.
            accountUserId = getIntent().getStringExtra("account_user_id");
        }

        // The toolbar must exist before hideToolBarItems runs further down.
        initToolbar();

        //Find views
        lottieAnimationView = findViewById(R.id.lottie_animation_view);
        loadMoreLayout = findViewById(R.id.progress_bar_layout);
        recyclerView = findViewById(R.id.comments_recycler_view);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);

        // Creates layoutManager and adapter, so it has to come before the adapter listener and the
        // scroll listener below use them.
        initRecyclerView();
        // Looks up errorBtn, which is given its listener right after this call.
        initErrorLayout();

        //when the error button clicked
        errorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A retry reruns the whole chain, profile read included, not just the comment
                // query.
                loadAccountUserData();
            }
        });

        //when the layout refreshed
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh restarts from the profile read; prepareLoading then clears items
                // so the list is rebuilt from the first page.
                loadAccountUserData();
            }
        });

        // Every callback receives an adapter position and reads the matching CommentModel from
        // items.
        adapter.setOnItemClickListener(new CommentsAdapter.onItemClickListener() {
            @Override
            public void onEpisodeNameTagClicked(int position) {

                Intent intent = new Intent(UserCommentsActivity.this, ServersActivity.class);
                // Both paths are built from the comment's anime and episode ids, pointing at that
                // episode's servers and comments subcollections.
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
            public void onAnimeNameTagClicked(int position) {
                // Anime id takes precedence; a comment with neither an anime id nor a character id
                // does nothing here.
                if (items.get(position).getAnime_id() != null) {
                    Intent intent = new Intent(UserCommentsActivity.this, AnimeDetailsActivity.class);
                    intent.putExtra("doc_ref", "anime_list/" + items.get(position).getAnime_id());
                    startActivity(intent);
                } else if (items.get(position).getCharacter_id() != null) {
                    Intent intent = new Intent(UserCommentsActivity.this, ViewCharacterActivity.class);
                    intent.putExtra("doc_id", items.get(position).getCharacter_id());
                    intent.putExtra("name", items.get(position).getCharacter_name());
                    startActivity(intent);
                }
            }

            @Override
            public void onNewsNameTagClicked(int position) {
                // Opens the news list itself; the clicked comment's position is not used.
                Intent intent = new Intent(UserCommentsActivity.this, NewsListActivity.class);

                startActivity(intent);

            }

            @Override
            public void onProfileClicked(int position) {

                Intent intent = new Intent(UserCommentsActivity.this, UserProfileActivity.class);
                // The viewer's own comments open the profile as "same_user" without an id; any
                // other author, or any author when nobody is signed in, opens as "visitor" with
                // that author's id.
                if (visitorUserId != null) {
                    if (visitorUserId.equals(items.get(position).getUser_id())) {
                        intent.putExtra("view_type", "same_user");
                    } else {
                        intent.putExtra("view_type", "visitor");
                        intent.putExtra("user_id", items.get(position).getUser_id());
                    }
                } else {
                    intent.putExtra("view_type", "visitor");
                    intent.putExtra("user_id", items.get(position).getUser_id());
                }

                startActivity(intent);

            }

            @Override
            public void onRepliesClicked(int position) {

                Intent intent = new Intent(UserCommentsActivity.this, RepliesActivity.class);
                // The docRef set in addObjectToItems is the parent of the replies subcollection.
                intent.putExtra("colRef", items.get(position).getDocRef() + "/replies");
                startActivity(intent);
            }

            @Override
            public void onListMenuClicked(int position) {
                // The comment's author, or the visitor whose id matches the fixed id here, gets
                // the edit/delete sheet; everyone else gets the report sheet.
                if (items.get(position).getUser_id().equals(visitorUserId) ||
                        (visitorUserId != null && visitorUserId.equals("8OIUSKrFl8HvlDW4UqCC")))
                    openBottomSheet(position);
                else
                    openReportBottomSheet(position);

            }

            @Override
            public void onLongListMenuClicked(int position) {
                // A long press does something only for the two fixed visitor ids; others get no
                // menu.
                if (visitorUserId != null && (visitorUserId.equals("8OIUSKrFl8HvlDW4UqCC") || visitorUserId.equals("Tzw8JRxBYyDFu9eYN5NY"))) {
                    openAdminBottomSheet(position);
                }
            }

            @Override
            public void onLikeClicked(int position) {
                if (visitorUserId == null) {
                    Toast.makeText(UserCommentsActivity.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                    return;
                }

                // A null likeModel means loadUserLikes found no like by this visitor, so a click
                // toggles between adding and removing.
                if (items.get(position).getLikeModel() == null) {
                    //user did not like the comment yet so save like to database.
                    addLikeToComment(position);

                } else {
                    //user liked before so remove the like
                    removeLikeFromComment(position);
                }
            }
        });


        //Set recycler view pagination
        scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, int visibleItemCount, RecyclerView rv) {
                // After the last short page the listener keeps firing, but no more requests are
                // made.
                if (!isLastItemReached) {
                    loadMoreLayout.setVisibility(View.VISIBLE);
                    loadMoreComments();
                }
            }
        };
        recyclerView.addOnScrollListener(scrollListener);
        // Hides menu item 0 and shows item 1; getItem throws if the toolbar menu has fewer than
        // two items.
        hideToolBarItems(false, true);

        //check internet
        if (!StaticMethods.checkConnection(this)) {
            // Listeners are already attached, so the error button or a pull-to-refresh can still
            // retry once the connection is back.
            noConnection();
            return;
        }

        loadAccountUserData();
    }

    /**
     * The menu items are reached by index, so the order of items in the toolbar menu matters: 0 is
     * the one hidden by default, 1 is the filter.
     */
    private void hideToolBarItems(boolean show, boolean filter) {
        MenuItem loginItem = toolbar.getMenu().getItem(0);
        MenuItem filterItem = toolbar.getMenu().getItem(1);
        loginItem.setVisible(show);
        filterItem.setVisible(filter);
        toolbar.invalidate();
    }

    private void initErrorLayout() {
        errorLayout = findViewById(R.id.loading_error_layout);
        errorImage = findViewById(R.id.loading_error_image);
        errorText = findViewById(R.id.loading_error_message);
        errorBtn = findViewById(R.id.loading_error_btn);
    }

    private void initRecyclerView() {
        //Set the recycler view
        layoutManager = new WrapContentLinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // The list's own size does not change with its content, which lets RecyclerView skip a
        // layout pass on item inserts.
        recyclerView.setHasFixedSize(true);

        adapter = new CommentsAdapter(this, items);
        recyclerView.setAdapter(adapter);

    }

    private void initToolbar() {
        toolbar = findViewById(R.id.material_toolbar);
        toolbar.setTitle("التعليقات");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Returning false for every item, the filter included, reports the click as not
                // consumed.
                if (item.getItemId() == R.id.menu_filter) {
                    openFilterBottomSheet();

                }
                return false;
            }
        });

    }

    /**
     * Each option dismisses the sheet, stores the sort mode and reloads from the profile, so
     * paging starts again from the first page of the new order.
     */
    private void openFilterBottomSheet() {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.setContentView(R.layout.posts_filter_list);
        bottomSheetDialog.setCancelable(true);
        bottomSheetDialog.setCanceledOnTouchOutside(true);
        bottomSheetDialog.setDismissWithAnimation(false);

        RelativeLayout recentLayout = bottomSheetDialog.findViewById(R.id.recent_reviews_filter);
        RelativeLayout oldLayout = bottomSheetDialog.findViewById(R.id.old_reviews_filter);
        RelativeLayout bestLayout = bottomSheetDialog.findViewById(R.id.best_reviews_filter);

        recentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetDialog.dismiss();
                currentFilter = "new";
                loadAccountUserData();
            }
        });
        oldLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetDialog.dismiss();
                currentFilter = "old";
                loadAccountUserData();
            }
        });
        bestLayout.setOnClickListener(new View.OnClickListener() {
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
     * Entry point of every full load; the result decides between the error view, the "comments
     * hidden" message and prepareLoading.
     */
    private void loadAccountUserData() {
        showLoading();

        FirebaseFirestore.getInstance().document("users/" + accountUserId)
                .get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {

                        // A failed read, or one with no snapshot, shows the generic loading error.
                        if (task.isSuccessful() && task.getResult() != null) {

                            // toObject gives null when the user document does not exist, which
                            // takes the error branch below.
                            userModel = task.getResult().toObject(UserModel.class);

                            if (userModel == null) {
                                errorInLoading();
                            } else if (userModel.getSettings().isShow_comments_to_users() || (visitorUserId != null && visitorUserId.equals(accountUserId))) {

                                // Allowed when the owner's settings permit showing comments, or
                                // when the visitor is the owner, whatever the setting.
                                prepareLoading();

                            } else {

                                // Owner has turned off showing comments to others; the list stays
                                // unloaded.
                                showMessage("هذا العضو لا يسمح بعرض التعليقات الخاصة به.", R.drawable.comments_diabled_icon);

                            }

                        } else {
                            errorInLoading();
                        }

                    }

                });


    }

    /**
     * Clearing first resets the paging cursor and counters, so loadComments builds its query
     * without startAfter on an empty list.
     */
    private void prepareLoading() {
        clearData();
        showLoading();
        loadComments();
    }

    private void openBottomSheet(final int position) {
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.setContentView(R.layout.review_menu_list_bottom_sheet);
        bottomSheetDialog.setCancelable(true);
        bottomSheetDialog.setCanceledOnTouchOutside(true);
        bottomSheetDialog.setDismissWithAnimation(false);


        RelativeLayout editLayout = bottomSheetDialog.findViewById(R.id.bottom_sheet_edit);
        RelativeLayout deleteLayout = bottomSheetDialog.findViewById(R.id.bottom_sheet_delete);

        editLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserCommentsActivity.this, AddCommentActivity.class);
                intent.putExtra("comment_text", items.get(position).getComment());
                intent.putExtra("commentDocRef", items.get(position).getDocRef());
                intent.putExtra("spoiler", items.get(position).isSpoiler());
                // Request code 1 is matched in onActivityResult, which reloads the list after a
                // successful edit.
                startActivityForResult(intent, 1);
                bottomSheetDialog.dismiss();
            }
        });
        deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetDialog.dismiss();
                // The sheet is dismissed before the confirmation dialog opens, so only one is on
                // screen.
                openDeleteDialog(position);
            }
        });
        bottomSheetDialog.show();
    }

    /**
     * Nothing is deleted until the confirm button is pressed; cancelling only closes the dialog.
     */
    private void openDeleteDialog(final int position) {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog2);

        TextView header = dialog.findViewById(R.id.alert_header);
        TextView message = dialog.findViewById(R.id.alert_message);
        TextView confirmBtn = dialog.findViewById(R.id.confirm_text);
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
                dialog.dismiss();
            }
        });

        header.setText("حذف التعليق");
        message.setText("هل انت متأكد من الحذف؟");
        confirmBtn.setText("حذف");

        dialog.setCancelable(true);
        dialog.show();

    }

    /**
     * Offers deletion of the comment and a ban of its author; both go through a confirmation
     * dialog first.
     */
    private void openAdminBottomSheet(final int position) {
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.setContentView(R.layout.admin_comments_bottom_sheet);
        bottomSheetDialog.setCancelable(true);
        bottomSheetDialog.setCanceledOnTouchOutside(true);
        bottomSheetDialog.setDismissWithAnimation(false);


        RelativeLayout deleteLayout = bottomSheetDialog.findViewById(R.id.admin_bottom_sheet_delete);
        RelativeLayout panLayout = bottomSheetDialog.findViewById(R.id.admin_bottom_sheet_pan);

        deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetDialog.dismiss();
                openDeleteDialog(position);

            }
        });
        panLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetDialog.dismiss();
                openPanDialog(position);

            }
        });

        bottomSheetDialog.show();
    }

    private void openPanDialog(final int position) {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog2);

        TextView header = dialog.findViewById(R.id.alert_header);
        TextView message = dialog.findViewById(R.id.alert_message);
        TextView confirmBtn = dialog.findViewById(R.id.confirm_text);
        TextView cancelBtn = dialog.findViewById(R.id.cancel_text);

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                panUser(position);
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        header.setText("حظر المستخدم!");
        message.setText("هل انت متأكد من الحظر؟");
        confirmBtn.setText("حظر");

        dialog.setCancelable(true);
        dialog.show();

    }

    /**
     * Sets the "banned" field on the author's user document; the toast appears only if the update
     * succeeds, and a failure is silent.
     */
    private void panUser(int position) {
        Map<String, Object> map = new HashMap<>();
        map.put("banned", true);
        FirebaseFirestore.getInstance().document("users/" + items.get(position).getUser_id())
                .update(map)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            Toast.makeText(UserCommentsActivity.this, "تم الحظر!", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * The local row is removed right away without waiting for the Firestore delete, so the list
     * changes even if the delete later fails.
     */
    private void deleteComment(int position) {

        FirebaseFirestore.getInstance().document(items.get(position).getDocRef())
                .delete();

        items.remove(position);
        // Only the removed row is animated; later rows shift up one position, which the
        // position-based callbacks rely on.
        adapter.notifyItemRemoved(position);
    }

    private void openReportBottomSheet(final int position) {
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);

        bottomSheetDialog.setContentView(R.layout.review_report_bottom_sheet);
        bottomSheetDialog.setCancelable(true);
        bottomSheetDialog.setCanceledOnTouchOutside(true);
        bottomSheetDialog.setDismissWithAnimation(false);

        RelativeLayout spoiler = bottomSheetDialog.findViewById(R.id.spoiler_report);
        RelativeLayout offense = bottomSheetDialog.findViewById(R.id.offense_report);
        RelativeLayout spam = bottomSheetDialog.findViewById(R.id.spam_report);

        // requireNonNull throws if the sheet layout lacks this view, instead of failing later on a
        // null listener.
        Objects.requireNonNull(spoiler).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Without a signed-in visitor the sheet stays open and only the login toast is
                // shown.
                if (visitorUserId != null) {

                    bottomSheetDialog.dismiss();
                    Toast.makeText(UserCommentsActivity.this, "تم الابلاغ", Toast.LENGTH_SHORT).show();
                    addReportToReview("spoiler", position);

                } else {
                    Toast.makeText(UserCommentsActivity.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                }
            }
        });

        Objects.requireNonNull(offense).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (visitorUserId != null) {

                    bottomSheetDialog.dismiss();
                    Toast.makeText(UserCommentsActivity.this, "تم الابلاغ", Toast.LENGTH_SHORT).show();
                    addReportToReview("offense", position);

                } else {
                    Toast.makeText(UserCommentsActivity.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                }
            }
        });

        Objects.requireNonNull(spam).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (visitorUserId != null) {

                    bottomSheetDialog.dismiss();
                    Toast.makeText(UserCommentsActivity.this, "تم الابلاغ", Toast.LENGTH_SHORT).show();
                    addReportToReview("spam", position);

                } else {
                    Toast.makeText(UserCommentsActivity.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
                }
            }
        });

        bottomSheetDialog.show();


    }

    private void addReportToReview(String report_reason, int position) {
    }

    /**
     * First-page fetch; an empty result only counts as "no comments" while items is also empty.
     */
    private void loadComments() {

        getAllUserCommentsQuery(false)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {

                        if (task.isSuccessful()) {

                            if (task.getResult().size() == 0 && items.size() == 0) {

                                showMessage("لا يوجد تعليقات", R.drawable.error_icon);

                            } else {
                                if (task.getResult() != null) {

                                    // The insertion range is recorded before the loop, while
                                    // items.size() still points at the first new row.
                                    updateNewItemsCount(task.getResult().size(), items.size());

                                    for (DocumentSnapshot document : task.getResult()) {
                                        addObjectToItems(document);
                                    }

                                    // Decides from the page size whether more pages exist and
                                    // stores the cursor for the next request.
                                    updateLastVisible(task);
                                    // Signed-out viewers skip the like lookup, and showResults is
                                    // called directly.
                                    if (visitorUserId != null) {
                                        loadUserLikes(commentsDataCounter);
                                    } else
                                        showResults();

                                } else {

                                    errorInLoading();
                                }
                            }


                        } else {


                            if (task.getException() != null)
                                StaticMethods.printError(task.getException().getMessage());
                            errorInLoading();

                        }
                    }
                });

    }

    /**
     * Appends the next page using the lastVisible cursor; failures are only logged and leave the
     * list as it was.
     */
    private void loadMoreComments() {

        getAllUserCommentsQuery(true)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            // Set before the new documents are appended, so it points at the
                            // previous last row; the like lookup therefore covers that row again
                            // plus every new one.
                            commentsDataCounter = items.size() - 1;
                            if (task.getResult() != null) {

                                // Records the start (current size) and count of the new page
                                // before appending, for showResults.
                                updateNewItemsCount(task.getResult().size(), items.size());

                                for (DocumentSnapshot document : task.getResult()) {
                                    addObjectToItems(document);
                                }

                            }
                            if (visitorUserId != null) {
                                loadUserLikes(commentsDataCounter);
                            } else
                                showResults();

                            // Runs after the like lookup has started but before its result
                            // arrives; the cursor does not depend on the likes.
                            updateLastVisible(task);
                        } else {

                            if (task.getException() != null)
                                StaticMethods.printError(task.getException().getMessage());

                        }
                    }
                });
    }

    /**
     * Issues one query per comment, from fromPosition to the end, for a like document whose id
     * equals the visitor id, and attaches any result to the matching comment.
     */
    private void loadUserLikes(int fromPosition) {

        List<Task<QuerySnapshot>> tasks = new ArrayList<>();

        for (int i = fromPosition; i < items.size(); i++) {
            // Filtering the likes subcollection by document id gives zero or one match per
            // comment.
            tasks.add(FirebaseFirestore.getInstance().document(items.get(i).getDocRef()).collection("likes").whereEqualTo(FieldPath.documentId(), visitorUserId).get());
        }

        // whenAllSuccess returns results in the order the tasks were added, which keeps result j
        // aligned with items[fromPosition + j].
        Tasks.whenAllSuccess((tasks.toArray(new Task[0])))
                .addOnSuccessListener(list -> {
                    // Example: fromPosition 19 with 21 results assigns them to items 19 through
                    // 39.
                    int count = fromPosition;
                    if (list.size() > 0) {

                        for (int j = 0; j < list.size(); j++) {

                            for (DocumentSnapshot document : (QuerySnapshot) list.get(j)) {
                                // Documents without a "date" timestamp are ignored, so the comment
                                // stays unliked.
                                if (document.getTimestamp("date") != null) {
                                    LikeModel model = document.toObject(LikeModel.class);
                                    // count advances once per query result, not per document, so
                                    // the alignment holds whether a query returned a like or not.
                                    items.get(count).setLikeModel(model);

                                }
                            }
                            count++;
                        }

                        showResults();

                    }
                })
                .addOnFailureListener(e -> {
                    // If any like query fails, the page is still shown, just without like marks.
                    StaticMethods.printError(e.getMessage());
                    showResults();
                });
    }

    /**
     * Turns a snapshot into a CommentModel, rebuilds the path of its own document, and appends it
     * to items; documents that fail to map are dropped.
     */
    private void addObjectToItems(DocumentSnapshot document) {
        CommentModel model = document.toObject(CommentModel.class);


        if (model != null) {

            // The path is chosen by which parent id is present, checked in this order: news,
            // episode, character, then plain anime. Example: anime_id "a1", episode_id "e3", id
            // "c9" gives anime_list/a1/episodes/e3/comments/c9.
            if (document.getString("new_id") != null) {
                model.setDocRef("news/" + document.getString("new_id") + "/comments/" + document.getId());
            } else if (document.getString("episode_id") != null) {
                model.setDocRef("anime_list/" + document.getString("anime_id") + "/episodes/" + document.getString("episode_id") + "/comments/" + document.getId());
            } else if (document.getString("character_id") != null) {
                model.setDocRef("characters_list/" + document.getString("character_id") + "/comments/" + document.getId());
            } else {
                model.setDocRef("anime_list/" + document.getString("anime_id") + "/comments/" + document.getId());
            }


            // Every comment here belongs to the account user, so the author name and picture come
            // from the loaded userModel instead of the comment document.
            Map<String, Object> userMap = new HashMap<>();
            userMap.put("name", userModel.getUser_name());
            userMap.put("pic", userModel.getPic_uri());
            model.setUser(userMap);

            // Shows the tags naming what each comment is about, since this list mixes comments
            // from different places.
            model.setShowTags(true);

            items.add(model);
        }
    }


    /**
     * A page shorter than the limit of 20 marks the end; otherwise its last document becomes the
     * cursor. Example: 45 comments give pages of 20, 20 and 5, and the third sets
     * isLastItemReached.
     */
    private void updateLastVisible(Task<QuerySnapshot> task) {
        //check if the last result reached.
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
     * Shows the spinner and hides the error view; the list itself is left untouched.
     */
    public void showLoading() {
        lottieAnimationView.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
    }

    /**
     * The error views below all hide the spinner and stop any active refresh animation, so the
     * screen is not left loading.
     */
    private void noConnection() {
        errorLayout.setVisibility(View.VISIBLE);
        errorImage.setImageResource(R.drawable.wifi_of_icon);
        errorText.setText("لا يوجد اتصال بالانترنت");
        lottieAnimationView.setVisibility(View.GONE);
        if (swipeRefreshLayout.isRefreshing())
            swipeRefreshLayout.setRefreshing(false);

    }

    private void errorInLoading() {
        errorLayout.setVisibility(View.VISIBLE);
        errorImage.setImageResource(R.drawable.cancle_icon);
        errorText.setText("خطأ في تحميل البيانات");
        lottieAnimationView.setVisibility(View.GONE);
        if (swipeRefreshLayout.isRefreshing())
            swipeRefreshLayout.setRefreshing(false);

    }

    private void showMessage(String message, int img) {
        errorLayout.setVisibility(View.VISIBLE);
        errorImage.setImageResource(img);
        errorText.setText(message);
        lottieAnimationView.setVisibility(View.GONE);

        if (swipeRefreshLayout.isRefreshing())
            swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Notifies only the range recorded by updateNewItemsCount. Example: 20 rows present and 15
     * fetched gives an insertion at 20 with count 15.
     */
    private void showResults() {
        if (swipeRefreshLayout.isRefreshing())
            swipeRefreshLayout.setRefreshing(false);

        loadMoreLayout.setVisibility(View.GONE);
        adapter.notifyItemRangeInserted(firstItemToInsertPosition, newItemsCount);
        lottieAnimationView.setVisibility(View.GONE);

    }

    /**
     * Must be called before the new documents are added, because firstItemPosition is expected to
     * be the current size.
     */
    private void updateNewItemsCount(int itemsCount, int firstItemPosition) {

        newItemsCount = itemsCount;
        firstItemToInsertPosition = firstItemPosition;

    }


    /**
     * Also resets the cursor and the end flag, so the next query starts from the first page again.
     */
    public void clearData() {
        //clear the loaded items and reset paging state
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
     * Queries the "comments" collection group for documents whose user_id equals the account user
     * id, 20 per page. "new" sorts by date descending, "old" by date ascending, anything else by
     * likes descending; when loading more, results start after lastVisible.
     */
    public Query getAllUserCommentsQuery(boolean isLoadMore) {

        Query query;
        if (isLoadMore) {

            if (currentFilter.equals("new")) {
                query = FirebaseFirestore.getInstance().collectionGroup("comments").whereEqualTo("user_id", accountUserId)
                        .orderBy("date", Query.Direction.DESCENDING)
                        .limit(20)
                        .startAfter(lastVisible);
            } else if (currentFilter.equals("old")) {
                query = FirebaseFirestore.getInstance().collectionGroup("comments").whereEqualTo("user_id", accountUserId)
                        .orderBy("date", Query.Direction.ASCENDING)
                        .limit(20)
                        .startAfter(lastVisible);
            } else {
                query = FirebaseFirestore.getInstance().collectionGroup("comments").whereEqualTo("user_id", accountUserId)
                        .orderBy("likes", Query.Direction.DESCENDING)
                        .limit(20)
                        .startAfter(lastVisible);
            }

        } else {
            if (currentFilter.equals("new")) {
                query = FirebaseFirestore.getInstance().collectionGroup("comments").whereEqualTo("user_id", accountUserId)
                        .orderBy("date", Query.Direction.DESCENDING)
                        .limit(20);
            } else if (currentFilter.equals("old")) {
                query = FirebaseFirestore.getInstance().collectionGroup("comments").whereEqualTo("user_id", accountUserId)
                        .orderBy("date", Query.Direction.ASCENDING)
                        .limit(20);
            } else {
                query = FirebaseFirestore.getInstance().collectionGroup("comments").whereEqualTo("user_id", accountUserId)
                        .orderBy("likes", Query.Direction.DESCENDING)
                        .limit(20);
            }
        }

        return query;
    }

    /**
     * An author never has a like of their own here, so clicks on their own comments are ignored.
     */
    private void removeLikeFromComment(int position) {
        //the commenter has no like on his own comment to remove.
        if (items.get(position).getUser_id().equals(visitorUserId)) {
            return;
        }

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // The Firestore delete is not awaited; the local state below changes at once.
        db.document(items.get(position).getDocRef())
                .collection("likes").document(visitorUserId)
                .delete();

        //update the local data
        items.get(position).setLikeModel(null);
        // The local count is floored at zero: 5 likes become 4, while 1 or 0 becomes 0.
        if (items.get(position).getLikes() >= 2) {
            items.get(position).setLikes(items.get(position).getLikes() - 1);
        } else {
            items.get(position).setLikes(0);
        }
        adapter.notifyItemChanged(position);

    }

    /**
     * Writes a like document keyed by the visitor id under the comment and updates the row at
     * once, without waiting for the write.
     */
    private void addLikeToComment(int position) {
        //check if the user is the commenter. so cant like the comment.
        if (items.get(position).getUser_id().equals(visitorUserId)) {
            // Authors cannot like their own comments, and the click is ignored.
            return;
        }

        final Map<String, Object> map = new HashMap<>();
        // The server sets the time; the "date" field is what loadUserLikes later checks to treat
        // the document as a like.
        map.put("date", FieldValue.serverTimestamp());

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // Using the visitor id as the document id means repeated likes overwrite the same document
        // rather than adding more.
        db.document(items.get(position).getDocRef()).collection("likes").document(visitorUserId).set(map);


        //update the local data.
        items.get(position).setLikeModel(new LikeModel(visitorUserId));
        items.get(position).setLikes(items.get(position).getLikes() + 1);
        adapter.notifyItemChanged(position);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful edit started from openBottomSheet (request code 1) reloads the whole
        // list from the profile.
        if (resultCode == RESULT_OK && requestCode == 1) {
            loadAccountUserData();
        }

    }
}
