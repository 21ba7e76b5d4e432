/*
 * Shows a scrolling list of news items and loads them from one of two sources. If the
 * shared-preference flag is_search_active is set, one large page of hits comes from the "news"
 * search index. Otherwise the list is paged from the Firestore "news" collection, newest
 * date_created first, using a lastVisible cursor. Every load appends to the items list that the
 * adapter also holds, then calls showResults to refresh the view. Startup, swipe-refresh and the
 * retry button all run clearData, showLoading and checkLoadType in that order, so each reload
 * starts from an empty list and a fresh cursor. Dialogs here can also delete a news document or
 * write one notification document for each matching user.
 */
package com.example.animewitcher.activites.news;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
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

import com.algolia.search.saas.AlgoliaException;
import com.algolia.search.saas.Client;
import com.algolia.search.saas.CompletionHandler;
import com.algolia.search.saas.Index;
import com.algolia.search.saas.Query;
import com.example.animewitcher.EndlessRecyclerViewScrollListener;
import com.example.animewitcher.R;
import com.example.animewitcher.activites.AnimeDetailsActivity;
import com.example.animewitcher.models.news.NewsModel;
import com.example.animewitcher.utils.FireStoreHelper;
import com.example.animewitcher.utils.SharedPrefHelper;
import com.example.animewitcher.utils.StaticMethods;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.WriteBatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsListActivity extends AppCompatActivity {

    /**
     * Search query, built once in beginQuery and reused; its page is reset to 0 before every
     * search.
     */
    private Query query;
    private Client client;
    /**
     * Search index handle, recreated by each searchWithAlgolia call before loadAlgoliaData uses
     * it.
     */
    private Index index;
    /**
     * Set once a Firestore page comes back short, which stops onLoadMore from paging further;
     * clearData clears it.
     */
    private boolean isLastItemReached;
    /**
     * Last document of the most recent full Firestore page; getQuery(true) passes it to startAfter
     * so the next page continues from there.
     */
    private DocumentSnapshot lastVisible;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * The adapter receives this same list instance, so adding or removing items here changes what
     * it shows once it is notified.
     */
    private final List<NewsModel> items = new ArrayList<>();
    private ProgressBar progressBar;
    private LinearLayout loadMoreLayout;
    private RelativeLayout errorLayout;
    private ImageView errorImage;
    private TextView errorText;
    private Button errorBtn;
    private NewsListAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private int firstItemToInsertPosition;
    private int newItemsCount;
    private String collectionRef;
    /**
     * Cursor passed to startAfter when loadUsersForNotif is called with afterLastVisible true.
     */
    private DocumentSnapshot usersLastVisible;
    private String userId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_list);

        // Reads the stored user document id from shared preferences.
        userId = SharedPrefHelper.getStringData(this,SharedPrefHelper.user_doc_id);

        collectionRef="news";

        initToolbar();
        recyclerView = findViewById(R.id.news_recycler_view);
        progressBar = findViewById(R.id.progress_bar);
        swipeRefreshLayout =findViewById(R.id.swipe_refresh_layout);
        loadMoreLayout =findViewById(R.id.progress_bar_layout);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        // Type 0 makes the adapter inflate the full-size row layout rather than the small one.
        adapter = new NewsListAdapter(this, items, 0);
        recyclerView.setAdapter(adapter);


            adapter.setOnItemClickListener(new NewsListAdapter.onItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    // Rows without a news_link ignore the tap instead of opening the browser.
                    if (items.get(position).getNews_link()!=null) {
                        openBrowser(items.get(position).getNews_link());
                    }
                }

                @Override
                public void onAnimeLinkClicked(int position) {
                    Intent intent = new Intent(NewsListActivity.this, AnimeDetailsActivity.class);
                    // The details screen receives a document path, e.g. anime_id "abc" becomes
                    // "anime_list/abc".
                    intent.putExtra("doc_ref", "anime_list/" + items.get(position).getAnime_id());
                    startActivity(intent);

                }
            });





        errorLayout = findViewById(R.id.loading_error_layout);
        errorImage = findViewById(R.id.loading_error_image);
        errorText = findViewById(R.id.loading_error_message);
        errorBtn = findViewById(R.id.loading_error_btn);
        // clearData runs before the reload so the retried results replace the old rows rather than
        // being appended to them.
        errorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearData();
                showLoading();
                checkLoadType();
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                clearData();
                showLoading();
                checkLoadType();
            }
        });

        // Runs when the list nears its end; paging happens only in Firestore mode, because search
        // mode fetches all of its hits in one request.
        EndlessRecyclerViewScrollListener scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, int view, RecyclerView recyclerView) {

                if (!isLastItemReached && !SharedPrefHelper.getBooleanData(NewsListActivity.this, "is_search_active")) {
                    // Shows the footer spinner, which showResults or showErrorLayout hides again.
                    loadMoreLayout.setVisibility(View.VISIBLE);
                    loadMoreNews();
                }
            }
        };

        recyclerView.addOnScrollListener(scrollListener);

        // Initial load, using the same reset-then-load sequence as refresh and retry.
        clearData();
        showLoading();
        checkLoadType();
    }

    /**
     * Resets paging so the next load counts as a fresh first page. The adapter is notified of the
     * cleared list here; showResults refreshes it again after the reload.
     */
    public void clearData() {
        if (items.size() > 0) {
            items.clear();
        }
        adapter.notifyDataSetChanged();
        lastVisible = null;
        isLastItemReached = false;
        firstItemToInsertPosition = 0;
        newItemsCount = 0;
    }


    /**
     * Both branches use the same ordering and page size, so the pages line up. The load-more
     * branch only adds startAfter(lastVisible), so it should be used only after a full page has
     * set lastVisible.
     */
    public com.google.firebase.firestore.Query getQuery(boolean isLoadMore) {
        com.google.firebase.firestore.Query query;
        if (isLoadMore)//load more data
        {
            query = FirebaseFirestore.getInstance().collection(collectionRef)
                    .orderBy("date_created", com.google.firebase.firestore.Query.Direction.DESCENDING)
                    .limit(FireStoreHelper.NEWS_NUMBER_OF_ITEMS)
                    .startAfter(lastVisible);
        } else {
            query = FirebaseFirestore.getInstance().collection(collectionRef)
                    .orderBy("date_created", com.google.firebase.firestore.Query.Direction.DESCENDING)
                    .limit(FireStoreHelper.NEWS_NUMBER_OF_ITEMS);
        }
        return query;
    }


    /**
     * The flag is read on every load, so if it changes between refreshes the next load switches
     * source.
     */
    private void checkLoadType() {
        if (SharedPrefHelper.getBooleanData(this, "is_search_active")) {
            searchWithAlgolia();
        } else {
            loadWithFirebase();
        }
    }


    /**
     * Fetches the first Firestore page. An empty result shows the error layout with an empty-state
     * message; otherwise each document is mapped and appended. Failures are logged and shown in
     * the error layout.
     */
    private void loadWithFirebase() {
        getQuery(false).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if (task.isSuccessful()) {
                    if (task.getResult() != null) {
                        if (task.getResult().size() == 0) {
                            showErrorLayout("لا يوجد بيانات!", R.drawable.icon_close);
                        } else {
                            for (DocumentSnapshot snapshot : task.getResult()) {
                                // toObject can return null; such documents are skipped rather than
                                // added.
                                NewsModel model = snapshot.toObject(NewsModel.class);
                                if (model != null) {
                                    model.setDocId(snapshot.getId());
                                    // The stored path is collection plus id, e.g. id "x1" gives
                                    // "news/x1"; deleteNews later uses it to address the document.
                                    model.setDocRef(collectionRef + "/" + snapshot.getId());
                                    items.add(model);
                                }
                            }

                            // The cursor is updated before the list is shown, so a scroll right
                            // after showResults already pages from the right place.
                            updateLastVisible(task);
                            showResults();
                        }
                    }
                } else {
                    StaticMethods.printError(task.getException().getMessage());
                    showErrorLayout(getString(R.string.error_in_loading), R.drawable.cancle_icon);
                }

            }
        });
    }

    /**
     * Appends the next Firestore page after lastVisible. Unlike the first load, an empty page is
     * not an error: updateLastVisible sees size 0 as a short page and stops paging. A failure here
     * swaps the whole list for the error layout.
     */
    private void loadMoreNews() {
        getQuery(true).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if (task.isSuccessful()) {
                    if (task.getResult() != null) {
                        for (DocumentSnapshot snapshot : task.getResult()) {
                            NewsModel model = snapshot.toObject(NewsModel.class);
                            if (model != null) {
                                model.setDocId(snapshot.getId());
                                model.setDocRef(collectionRef + "/" + snapshot.getId());
                                items.add(model);
                            }
                        }

                        updateLastVisible(task);
                        showResults();
                    }
                } else {
                    StaticMethods.printError(task.getException().getMessage());
                    showErrorLayout(getString(R.string.error_in_loading), R.drawable.cancle_icon);
                }

            }
        });
    }


    /**
     * A page shorter than NEWS_NUMBER_OF_ITEMS means no more documents. For example, with a page
     * size of 10, a result of 7 sets isLastItemReached and keeps the old cursor, while a result of
     * 10 sets lastVisible to the document at index 9. A full last page is followed by one empty
     * fetch, which then ends paging.
     */
    private void updateLastVisible(@NonNull Task<QuerySnapshot> task) {
        if (task.getResult().size() < FireStoreHelper.NEWS_NUMBER_OF_ITEMS) {
            isLastItemReached = true;
        } else {
            try {
                lastVisible = (DocumentSnapshot) task.getResult().getDocuments().get(task.getResult().size() - 1);
            } catch (Exception e) {
                StaticMethods.printError(e.getMessage());
            }
        }
    }


    /**
     * The navigation icon closes the screen.
     */
    private void initToolbar() {
        MaterialToolbar toolbar = findViewById(R.id.material_toolbar);
        toolbar.setTitle("الأخبار");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


    }


    /**
     * Leaves the recycler view alone; showResults makes it visible again after an error has hidden
     * it.
     */
    public void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
    }


    /**
     * Passing a null message or a 0 resource keeps the text or image that was shown before. It
     * also stops the refresh spinner and hides the list and both progress indicators, so the error
     * layout is the only content shown.
     */
    private void showErrorLayout(String errorMessage, int imageResource) {
        if (errorMessage != null) {
            errorText.setText(errorMessage);
        }
        if (imageResource != 0) {
            errorImage.setImageResource(imageResource);
        }
        swipeRefreshLayout.setRefreshing(false);
        loadMoreLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.INVISIBLE);
        errorLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }


    /**
     * App id and key are read from shared preferences, and a new client and index are built on
     * each search.
     */
    private void searchWithAlgolia() {
        String algoliaAppId = SharedPrefHelper.getStringData(this, "algolia_app_id");
        String algoliaSearchApiKey = SharedPrefHelper.getStringData(this, "algolia_browse_api_key");
        index = new Client(algoliaAppId, algoliaSearchApiKey).getIndex("news");
        beginQuery();
    }

    /**
     * Chooses the toast by connectivity: a no-connection message when offline, otherwise a generic
     * load-failure message.
     */
    private void checkErrorType() {
        if (!StaticMethods.checkConnection(this)) {
            Toast.makeText(this, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "خطأ في تحميل البيانات برجاء المحاولة لاحقا", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The empty query string matches all records in the index. The retrieved attributes are the
     * fields that addItemToList reads. Only page 0 is requested, so at most 1000 hits are ever
     * loaded.
     */
    private void beginQuery() {
        if (query == null) {
            query = new Query("")
                    .setAttributesToRetrieve("objectID", "date_created", "news_link", "thumb_link", "title", "anime_id")
                    .setHitsPerPage(1000);
        }
        query.setPage(0);
        loadAlgoliaData();
    }


    /**
     * On error it shows the connectivity toast, the error text and then the error layout. An empty
     * hits array shows the no-result view; otherwise each hit is appended. A JSONException while
     * reading hits is only printed and leaves the screen unchanged.
     */
    private void loadAlgoliaData() {
        index.searchAsync(query, new CompletionHandler() {
            @Override
            public void requestCompleted(JSONObject content, AlgoliaException error) {
                try {
                    if (error != null) {
                        checkErrorType();
                        Toast.makeText(NewsListActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                        swipeRefreshLayout.setRefreshing(false);
                        showErrorLayout(getString(R.string.error_in_loading), R.drawable.cancle_icon);
                    } else {
                        JSONArray array = content.getJSONArray("hits");
                        if (array.length() == 0) {
                            showNoResult();
                        } else {
                            for (int i = 0; i < array.length(); i++) {
                                addItemToList(array.getJSONObject(i));
                                // This runs once per hit, so the view is refreshed after every
                                // append; the call after the last hit leaves the full list shown.
                                showResults();
                            }
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }


    /**
     * Maps one search hit to a NewsModel. news_link, thumb_link, title, date_created._seconds and
     * objectID are required: if any is missing, getString or getJSONObject throws before
     * items.add, the catch swallows it, and that hit is dropped. anime_id is optional. The
     * _seconds long goes to setDate, which the adapter reads when date_created is null.
     */
    private void addItemToList(JSONObject jsonObject) throws JSONException {
        try {

            NewsModel model = new NewsModel();
            model.setNews_link(jsonObject.getString("news_link"));
            model.setThumb_link(jsonObject.getString("thumb_link"));
            model.setTitle(jsonObject.getString("title"));
            model.setDate(jsonObject.getJSONObject("date_created").getLong("_seconds"));

            if (jsonObject.has("anime_id")) {
                model.setAnime_id(jsonObject.getString("anime_id"));
            }
            model.setDocId(jsonObject.getString("objectID"));
            model.setDocRef(collectionRef + "/" + jsonObject.getString("objectID"));
            items.add(model);
        }catch (Exception e){

        }
    }


    /**
     * Unlike showErrorLayout, it explicitly makes the retry button visible and sets its own image
     * and text.
     */
    private void showNoResult() {
        swipeRefreshLayout.setRefreshing(false);
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        errorImage.setImageResource(R.drawable.cancle_icon);
        errorText.setText("لا يوجد بيانات");
        errorBtn.setVisibility(View.VISIBLE);
    }


    /**
     * Used for both first pages and appended pages; notifyDataSetChanged rebinds every row instead
     * of only the new ones.
     */
    private void showResults() {
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }

        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        loadMoreLayout.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
    }

    private void activateScrolling() {
    }


    /**
     * Confirming closes the dialog and starts the notification write from the first page of users
     * (afterLastVisible false). Cancelling only closes the dialog.
     */
    private void openSendNotifDialog(int position) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog2);
        TextView alertHeader = dialog.findViewById(R.id.alert_header);
        TextView alertMessage = dialog.findViewById(R.id.alert_message);
        TextView confirmText = dialog.findViewById(R.id.confirm_text);
        TextView cancelText = dialog.findViewById(R.id.cancel_text);
        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                loadUsersForNotif(false,position);
            }
        });

        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        alertHeader.setText("ارسال اشعار");
        alertMessage.setText("هل انت متأكد من ارسال الاشعار؟");
        confirmText.setText("ارسال");
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Selects users whose app_version_code equals the fixed value, at most 450 per query. It
     * writes one Notifications document per user in a single WriteBatch, so they all commit or
     * none do. The title and thumbnail come from items at position when the callback runs, not
     * when the dialog was opened.
     */
    private void loadUsersForNotif(boolean afterLastVisible, int position) {
        Integer appVersionCode=18;

        com.google.firebase.firestore.Query usersQuery = afterLastVisible ?
                FirebaseFirestore.getInstance().collection("users")
                .whereEqualTo("app_version_code",appVersionCode)
                        .limit(450)
                        .startAfter(usersLastVisible) :
                FirebaseFirestore.getInstance().collection("users")
                        .whereEqualTo("app_version_code",appVersionCode)
                        .limit(450);

        usersQuery.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if (task.isSuccessful()){
                    WriteBatch batch=FirebaseFirestore.getInstance().batch();
                    // The toast shows how many users matched.
                    Toast.makeText(NewsListActivity.this, String.valueOf(task.getResult().size()), Toast.LENGTH_SHORT).show();
                    for (DocumentSnapshot snapshot:task.getResult()){
                        HashMap<String,Object> user =new HashMap<>();
                            user.put("user_id",snapshot.getId());
                            user.put("user_name",snapshot.getString("user_name"));
                            // one_signal_id is copied only when the user document has one, so the
                            // key is absent rather than null otherwise.
                            if (snapshot.getString("one_signal_id")!=null) {
                                user.put("one_signal_id", snapshot.getString("one_signal_id"));
                            }
                            // serverTimestamp lets the server fill in the time at commit, not the
                            // device clock.
                            user.put("date", FieldValue.serverTimestamp());
                            user.put("header", "خبر جديد");
                            user.put("message", items.get(position).getTitle());
                            user.put("image",items.get(position).getThumb_link());
                        user.put("type","news_notif");
                        user.put("status","ready_to_send");
                            batch.set(FirebaseFirestore.getInstance().collection("Notifications").document(),user);
                    }

                    // The commit result is reported as a toast: "done" on success, or the
                    // exception message on failure.
                    batch.commit().addOnCompleteListener(new OnCompleteListener<Void>() {
                                                             @Override
                                                             public void onComplete(@NonNull Task<Void> task) {
                                                                 if (task.isSuccessful()){
                                                                     Toast.makeText(NewsListActivity.this, "done", Toast.LENGTH_SHORT).show();
                                                                 }
                                                                 else{
                                                                     Toast.makeText(NewsListActivity.this, task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                                                                 }
                                                             }
                                                         });
                }
            }
        });
    }

    /**
     * Bottom sheet with two actions, notify and delete; each one closes the sheet before opening
     * its confirmation dialog for the same position.
     */
    private void openModeratorDialog(int position){
        BottomSheetDialog sheetDialog=new BottomSheetDialog(this);
        sheetDialog.setContentView(R.layout.moderator_news_bottom_sheet);
        sheetDialog.setCancelable(true);
        sheetDialog.setCanceledOnTouchOutside(true);
        sheetDialog.setDismissWithAnimation(false);
        RelativeLayout sendNotif=sheetDialog.findViewById(R.id.moderator_news_bottom_sheet_send_notif);
        RelativeLayout deleteNews=sheetDialog.findViewById(R.id.moderator_news_bottom_sheet_delete_news);
        sendNotif.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sheetDialog.dismiss();
                openSendNotifDialog(position);
            }
        });

        deleteNews.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sheetDialog.dismiss();
                openDeleteDialog(position);
            }
        });

        sheetDialog.show();
    }

    /**
     * Same dialog layout as the notification prompt; confirming closes it and calls deleteNews.
     */
    private void openDeleteDialog(int position) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog2);
        TextView alertHeader = dialog.findViewById(R.id.alert_header);
        TextView alertMessage = dialog.findViewById(R.id.alert_message);
        TextView confirmText = dialog.findViewById(R.id.confirm_text);
        TextView cancelText = dialog.findViewById(R.id.cancel_text);
        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                deleteNews(position);

            }
        });

        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        alertHeader.setText("حذف الخبر");
        alertMessage.setText("هل انت متأكد من الحذف؟");
        confirmText.setText("حذف");
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Tries an explicit launcher component of a specific browser package with the link as data. If
     * that activity is absent, startActivity throws ActivityNotFoundException and the fallback
     * sends a plain ACTION_VIEW to whichever app handles the link.
     */
    private void openBrowser(String link){
        try{
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setComponent(ComponentName.unflattenFromString("com.android.chrome/com.android.chrome.Main"));
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setData(Uri.parse(link));
            startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
            // Chrome is probably not installed
            // Try with the default browser
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            startActivity(intent);
        }
    }


    /**
     * The delete request is sent without waiting for its result, and the row is removed locally at
     * once. notifyItemRemoved updates only that row, so later positions shift down by one.
     */
    private void deleteNews(int position) {
        FirebaseFirestore.getInstance().document(items.get(position).getDocRef()).delete();
        items.remove(position);
        adapter.notifyItemRemoved(position);
    }

}
