/*
 * Shows the signed-in user's notifications from the Firestore collection users/<id>/notifications,
 * newest "date" first, in pages of FireStoreHelper.NOTIF_NUMBER_ITEMS. loadNotifications fetches
 * the first page and the endless-scroll listener fetches later pages after the lastVisible cursor.
 * Both append to items, record the inserted range, move the cursor, then call showResults to
 * notify the adapter and reset the unseen counter. If any loaded item lacks user data, an error
 * message is shown and a Cloud Function is asked to rebuild the notifications instead. Startup,
 * pull-to-refresh and the retry button each run clearData, showLoading and loadNotifications in
 * that order, so paging state resets before the new query.
 */
package com.dravinor.witcher.user.notifications;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dravinor.witcher.EndlessRecyclerViewScrollListener;
import com.dravinor.witcher.R;
import com.dravinor.witcher.activites.social.comments.CommentsActivity;
import com.dravinor.witcher.activites.social.reviews.UserReviewsActivity;
import com.dravinor.witcher.activites.user.UserProfileActivity;
import com.dravinor.witcher.utils.FireStoreHelper;
import com.dravinor.witcher.utils.SharedPrefHelper;
import com.dravinor.witcher.utils.StaticMethods;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.functions.FirebaseFunctions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationsActivity extends AppCompatActivity  {

     private NotificationsAdapter adapter;
     /**
      * The same list object is handed to the adapter, so every change here must be followed by an
      * adapter notify call.
      */
     private List<NotificationModel> items = new ArrayList<>();
     /**
      * With firstItemToInsertPosition, this records the range of the latest appended page for
      * showResults: with 10 rows already shown and a page of 5, the range is position 10, count 5.
      */
     private int newItemsCount;
     private int firstItemToInsertPosition;
     private RecyclerView recyclerView;

     private GridLayoutManager layoutManager;
     private EndlessRecyclerViewScrollListener scrollListener;
     /**
      * Paging cursor for startAfter; it stays null until a full page has arrived.
      */
     private DocumentSnapshot lastVisible;
     private LinearLayout loadMoreLayout;
     /**
      * Set when a page shorter than the limit arrives; onLoadMore then makes no further requests.
      */
     private boolean isLastItemReached;
     private RelativeLayout errorLayout;
     private TextView errorText;
     private Button errorBtn;
     private ImageView errorImage;
     private ProgressBar lottieAnimationView;
     private String userId;
     /**
      * Built once in onCreate; also used as the prefix of each item's full document path.
      */
     private String collectionRef;
     private SwipeRefreshLayout swipeRefreshLayout;

     @Override
     protected void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          setContentView(R.layout.activity_notifications);
          initToolbar();
          lottieAnimationView = findViewById(R.id.lottie_animation_view);
          recyclerView = findViewById(R.id.recycler_view);
          // A span count of 1 gives a single-column list.
          layoutManager = new GridLayoutManager(this, 1);
          loadMoreLayout = findViewById(R.id.progress_bar_layout);
          recyclerView.setLayoutManager(layoutManager);
          recyclerView.setHasFixedSize(true);
          adapter = new NotificationsAdapter(this, items);
          swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
          recyclerView.setAdapter(adapter);

          userId = SharedPrefHelper.getStringData(this,SharedPrefHelper.user_doc_id);
          collectionRef = "users/" + userId + "/notifications";
          // Must run before any load, because showLoading, noResult and errorInLoading use the
          // views it looks up.
          initErrorLayout();

          adapter.setOnItemClickListener(new NotificationsAdapter.onItemClickListener() {
               @Override
               public void onItemClick(int position) {
                    // A review reference takes precedence over a comment reference; a notification
                    // with neither does nothing on tap and is not marked clicked.
                    if(items.get(position).getReview_doc_ref() != null) {
                        setNotifClicked(position);
                         Intent i = new Intent(NotificationsActivity.this, UserReviewsActivity.class);
                         i.putExtra("reviewDocRef", items.get(position).getReview_doc_ref());
                         startActivity(i);
                    } else if(items.get(position).getComment_doc_ref() != null){
                        setNotifClicked(position);
                        Intent i = new Intent(NotificationsActivity.this, CommentsActivity.class);
                        i.putExtra("commentDocRef", items.get(position).getComment_doc_ref());
                        startActivity(i);
                    }
               }

               @Override
               public void onUserImageClicked(int position) {
                   setNotifClicked(position);
                    Intent i = new Intent(NotificationsActivity.this, UserProfileActivity.class);
                    // The profile screen opens in "visitor" mode for the notification's user_id.
                    i.putExtra("view_type", "visitor");
                    i.putExtra("user_id", items.get(position).getUser_id());
                    startActivity(i);
               }

               // Only marks the notification clicked and opens nothing.
               @Override
               public void onDoneWatchingClicked(int position) {
                   setNotifClicked(position);
               }

               @Override
               public void onDeleteClicked(int position) {
                   // The Firestore delete is not awaited; the row is removed locally at once.
                   FirebaseFirestore.getInstance().document(items.get(position).getDocRef()).delete();
                   items.remove(position);
                   adapter.notifyItemRemoved(position);
               }
          });

          swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
               @Override
               public void onRefresh() {
                    // Same reset, loader, load sequence as startup, so a refresh always starts
                    // again from the first page.
                    clearData();
                    showLoading();
                    loadNotifications();
               }
          });

          scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
               @Override
               public void onLoadMore(int page, int totalItemsCount, int lastVisibleItemPosition, RecyclerView view) {
                    // Once the last page has been seen, scrolling to the end shows no loader and
                    // sends no query.
                    if (!isLastItemReached) {
                         loadMoreLayout.setVisibility(View.VISIBLE);

                         getQuery(true).get()
                                 .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                      @Override
                                      public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                           if (task.isSuccessful()) {
                                               // Recorded before appending, so items.size() is the
                                               // index of the first new row.
                                               updateNewItemsCount(task.getResult().size(), items.size());
                                               if (task.getResult() != null) {
                                                   for (DocumentSnapshot documentSnapshot : task.getResult()) {
                                                       addObjectToItems(documentSnapshot);
                                                   }
                                                   // The cursor moves before the user-data check, so
                                                   // the next load-more continues after this page even
                                                   // if it is not displayed.
                                                   updateLastVisible(task);
                                                   // Notifications without user data trigger a server-side refresh
                                                   for(NotificationModel notificationModel : items) {
                                                       if(notificationModel.getUser() == null) {
                                                           errorInLoading("جاري تحديث الاشعارات الخاصة بك , برجاء الانتظار بضع ثواني ثم اضغط اعادة المحاولة");
                                                           updateAllUserNotifications();
                                                           return;
                                                       }
                                                   }
                                                   showResults();
                                               }


                                           } else {
                                               if(task.getException() != null) {
                                                   StaticMethods.printError(task.getException().getMessage());
                                               }
                                           }
                                      }
                                 });
                    }
               }
          };
          recyclerView.addOnScrollListener(scrollListener);
         // First load uses the same reset, loader, load order as refresh and retry.
         clearData();
         showLoading();
         loadNotifications();
     }

    private void clearNotifCounter() {
        // Resets statistics.not_seen_notif on the user's own document to 0.
        FirebaseFirestore.getInstance().document("users/" + userId).update("statistics.not_seen_notif", 0);
    }

    private void setNotifClicked(int position) {
        // Writes the flag to Firestore and to the local model, then redraws only that row.
        FirebaseFirestore.getInstance().document(items.get(position).getDocRef()).update("clicked", true);
        items.get(position).setClicked(true);
        adapter.notifyItemChanged(position);
    }

    private void showLoading() {
         lottieAnimationView.setVisibility(View.VISIBLE);
         errorLayout.setVisibility(View.GONE);
     }


     private void updateNewItemsCount(int newItemsCount, int index) {
         this.newItemsCount = newItemsCount;
         this.firstItemToInsertPosition = index;
     }

     /**
      * Notifies only when there was something to clear. Resetting the cursor, end flag and insert
      * range makes the next getQuery(false) start from the top.
      */
     private void clearData() {
         if (items.size() > 0) {
             items.clear();
             adapter.notifyDataSetChanged();
         }
         lastVisible = null;
         isLastItemReached = false;
         firstItemToInsertPosition = 0;
         newItemsCount = 0;
     }

     private void loadNotifications() {
         getQuery(false).get()
                 .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                      @Override
                      public void onComplete(@NonNull Task<QuerySnapshot> task) {
                           if (task.isSuccessful()) {
                               // An empty first page shows the "no notifications" state instead of
                               // the list.
                               if (task.getResult().size() == 0) {
                                   noResult();
                               } else {
                                   updateNewItemsCount(task.getResult().size(), items.size());
                                   if (task.getResult() != null && task.getResult().size() > 0) {
                                       for (DocumentSnapshot documentSnapshot : task.getResult()) {
                                           addObjectToItems(documentSnapshot);
                                       }
                                       updateLastVisible(task);
                                       // Notifications without user data trigger a server-side refresh
                                       for(NotificationModel notificationModel : items) {
                                           if(notificationModel.getUser() == null) {
                                               errorInLoading("جاري تحديث الاشعارات الخاصة بك , برجاء الانتظار بضع ثواني ثم اضغط اعادة المحاولة");
                                               updateAllUserNotifications();
                                               return;
                                           }
                                       }
                                       showResults();
                                   }
                               }
                           } else {
                               Toast.makeText(NotificationsActivity.this, "ddddd", Toast.LENGTH_SHORT).show();
                               if(task.getException() != null) {
                                   StaticMethods.printError(task.getException().getMessage());
                               }
                               // Looks up the error views again and rebinds the retry button
                               // before showing the failure message.
                               initErrorLayout();
                               errorInLoading("خطأ في تحميل البيانات");
                           }
                      }
                 });
     }

    /**
     * INVISIBLE keeps the list's layout space while the error layout is shown; the loader and
     * refresh spinner are stopped too.
     */
    private void errorInLoading(String ss) {
         errorLayout.setVisibility(View.VISIBLE);
         errorImage.setImageResource(R.drawable.cancle_icon);
         errorText.setText(ss);
         recyclerView.setVisibility(View.INVISIBLE);
         lottieAnimationView.setVisibility(View.GONE);
         if(swipeRefreshLayout.isRefreshing()) swipeRefreshLayout.setRefreshing(false);
    }

    private void updateAllUserNotifications() {
        if(userId != null) {
            Map<String, Object> maps = new HashMap<>();
            maps.put("colRef","users/" + userId + "/notifications");
            maps.put("push", true);
            // The callable is sent the notifications path and a push flag; its result is not
            // awaited. The user reloads through the retry button.
            FirebaseFunctions.getInstance().getHttpsCallable("update_all_user_notifications").call(maps);
        }
    }

    /**
     * Both variants share the ordering and page size, so a load-more page starts right after the
     * previous page's last document.
     */
    private Query getQuery(boolean isLoadMore) {
         if(isLoadMore) {
              return FirebaseFirestore.getInstance()
                      .collection(collectionRef)
                      .orderBy("date", Query.Direction.DESCENDING)
                      .limit(FireStoreHelper.NOTIF_NUMBER_ITEMS).startAfter(lastVisible);
         } else {
             return FirebaseFirestore.getInstance()
                     .collection(collectionRef)
                     .orderBy("date", Query.Direction.DESCENDING)
                     .limit(FireStoreHelper.NOTIF_NUMBER_ITEMS);
         }
    }

     private void showResults() {
         // Notifies only the appended range recorded by updateNewItemsCount, not the whole list.
         adapter.notifyItemRangeInserted(firstItemToInsertPosition, newItemsCount);
         lottieAnimationView.setVisibility(View.GONE);
         recyclerView.setVisibility(View.VISIBLE);
         loadMoreLayout.setVisibility(View.GONE);
         if(swipeRefreshLayout.isRefreshing()) swipeRefreshLayout.setRefreshing(false);
         // Each successful display resets the user's unseen-notification counter.
         clearNotifCounter();
     }

     private void addObjectToItems(DocumentSnapshot documentSnapshot) {
          // toObject returns null for a missing document, and such snapshots are skipped. The
          // stored path is what later click and delete calls use.
          NotificationModel notificationModel = documentSnapshot.toObject(NotificationModel.class);
          if(notificationModel != null) {
              notificationModel.setDocRef(collectionRef + "/" + documentSnapshot.getId());
              items.add(notificationModel);
          }
     }

     private void initErrorLayout() {
         errorLayout = findViewById(R.id.loading_error_layout);
         errorImage = findViewById(R.id.loading_error_image);
         errorText = findViewById(R.id.loading_error_message);
         errorBtn = findViewById(R.id.loading_error_btn);

         // Retry reloads from the first page using the same sequence as refresh.
         errorBtn.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 clearData();
                 showLoading();
                 loadNotifications();
             }
         });
     }

     private void initToolbar() {
         com.google.android.material.appbar.MaterialToolbar toolbar = (com.google.android.material.appbar.MaterialToolbar)findViewById(R.id.material_toolbar);
         toolbar.setTitle("الاشعارات");
         toolbar.setNavigationOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 // The caller receives RESULT_OK when this screen is left through the toolbar.
                 setResult(Activity.RESULT_OK);
                 finish();
             }
         });
     }

     /**
      * Only a full page of 20 moves the cursor, to its last document. A shorter page marks the
      * end, so no further load-more requests are made.
      */
     private void updateLastVisible (Task<QuerySnapshot> task) {
         if (task.getResult() != null) {
              // With a limit of N, a page of exactly N sets lastVisible to its Nth document for
              // the next startAfter. A page of N-1 sets the end flag and leaves the cursor as it
              // was.
              if (task.getResult().size() < FireStoreHelper.NOTIF_NUMBER_ITEMS) {
                   isLastItemReached = true;
              } else {
                   lastVisible = task.getResult().getDocuments()
                           .get(task.getResult().size() -1);
              }
         }
     }

     private void noResult() {
         // Hides only the loader; the list's visibility and the refresh spinner are left as they
         // were.
         errorImage.setImageResource(R.drawable.error_icon);
         errorText.setText("لا يوجد اشعارات");
         errorLayout.setVisibility(View.VISIBLE);
         lottieAnimationView.setVisibility(View.GONE);
     }

    @Override
    public void onBackPressed() {
        // RESULT_OK is set before super.onBackPressed so the caller receives it when this screen
        // closes.
        setResult(Activity.RESULT_OK);
        super.onBackPressed();
        finish();
    }
}
