/*
 * Lists news items either from a Firestore collection, paged by date_created from newest to
 * oldest, or, when the "is_search_active" preference is set, from an Algolia index returned in one
 * page of up to 1000 hits. The activity and the adapter share one list: each load adds to it and
 * then calls showResults, which notifies the adapter. The first load, a swipe refresh and the
 * error retry button all run the same three steps, clearData, showLoading and checkLoadType, so
 * every new load starts from an empty list and the first page. For Firestore, updateLastVisible
 * stores a cursor and an end flag that getQuery and the scroll listener use to fetch the next
 * page.
 */
package com.dravinor.witcher.activites.news;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.algolia.search.saas.AlgoliaException;
import com.algolia.search.saas.Client;
import com.algolia.search.saas.CompletionHandler;
import com.algolia.search.saas.Index;
import com.algolia.search.saas.Query;
import com.dravinor.witcher.EndlessRecyclerViewScrollListener;
import com.dravinor.witcher.R;
import com.dravinor.witcher.activites.AnimeDetailsActivity;
import com.dravinor.witcher.activites.social.comments.CommentsActivity;
import com.dravinor.witcher.models.news.NewsModel;
import com.dravinor.witcher.utils.FireStoreHelper;
import com.dravinor.witcher.utils.SharedPrefHelper;
import com.dravinor.witcher.utils.StaticMethods;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsListActivity extends AppCompatActivity {

    /**
     * Passed to the adapter by reference; each change here is followed by a call to
     * notifyDataSetChanged.
     */
    private final List<NewsModel> items = new ArrayList<>();
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private NewsListAdapter adapter;

    //for pagination
    private LinearLayout loadMoreLayout;
    /**
     * Last document of the most recent full Firestore page; getQuery(true) starts the next page
     * after it.
     */
    private DocumentSnapshot lastVisible;
    /**
     * Set once a page comes back shorter than the page limit; it stops the scroll listener from
     * asking for more.
     */
    private boolean isLastItemReached;
    private int firstItemToInsertPosition;
    private int newItemsCount;
    private DocumentSnapshot usersLastVisible;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RelativeLayout errorLayout;
    private ImageView errorImage;
    private TextView errorText;
    private Button errorBtn;
    private String collectionRef;
    private String userId;
    private Client client;
    private Index index;
    /**
     * Algolia query, built on the first search and reused for later ones.
     */
    private Query query;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_list);
        userId = SharedPrefHelper.getStringData(this, SharedPrefHelper.user_doc_id);
        // Used both as the Firestore collection name and as the prefix of each item's document
        // path, e.g. "news/abc".
        collectionRef = "news";
        initToolbar();
        recyclerView =  findViewById(R.id.news_recycler_view);
        progressBar =  findViewById(R.id.progress_bar);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        loadMoreLayout =  findViewById(R.id.progress_bar_layout);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        adapter = new NewsListAdapter(this, items, 0);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new NewsListAdapter.onItemClickListener() {
            @Override
            public void onItemClick(int position) {
                if (items.get(position).getNews_link() != null) {
                    openBrowser(items.get(position).getNews_link());
                }
            }

            @Override
            public void onCommentsClicked(int position) {
                Intent i = new Intent(NewsListActivity.this, CommentsActivity.class);
                // Builds the comments path under the news document, e.g. "news/abc/comments".
                i.putExtra("commentsColRef", items.get(position).getDocRef() + "/comments");
                i.putExtra("new_id", items.get(position).getDocId());
                if (items.get(position).getAnime_id() != null)
                    i.putExtra("linked_anime_id", items.get(position).getAnime_id());
                startActivity(i);

            }

            @Override
            public void onAnimeLinkClicked(int position) {
                Intent i = new Intent(NewsListActivity.this, AnimeDetailsActivity.class);
                // The adapter shows the anime link only when anime_id is non-null, so this path
                // always gets an id, e.g. "anime_list/42".
                i.putExtra("doc_ref", "anime_list/" + items.get(position).getAnime_id());
                startActivity(i);
            }
        });

        errorLayout =  findViewById(R.id.loading_error_layout);
        errorImage =  findViewById(R.id.loading_error_image);
        errorText =  findViewById(R.id.loading_error_message);
        errorBtn =  findViewById(R.id.loading_error_btn);
        errorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry runs the same steps as a first load, so it starts again from the first
                // page.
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

        EndlessRecyclerViewScrollListener scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, int lastVisibleItemPosition, RecyclerView view) {
                // Search mode gets every hit in one page, so more pages are fetched only in
                // Firestore mode, and only until the end flag is set.
                if (!isLastItemReached && !SharedPrefHelper.getBooleanData(NewsListActivity.this, "is_search_active")) {
                    loadMoreLayout.setVisibility(View.VISIBLE);
                    loadMoreNews();
                }
            }
        };

        recyclerView.addOnScrollListener(scrollListener);

        // The first load goes through the same reset as refresh and retry.
        clearData();
        showLoading();
        checkLoadType();

    }

    private void checkLoadType(){
        // The flag is read again on each load, so a change to the preference takes effect at the
        // next refresh.
        boolean isSearchMode = SharedPrefHelper.getBooleanData(this, "is_search_active");
        if (isSearchMode){
            searchWithAlgolia();
        }else
            loadWithFirebase();
    }

    private void searchWithAlgolia(){
        String appId = SharedPrefHelper.getStringData(NewsListActivity.this, "algolia_app_id");
        String apiKey = SharedPrefHelper.getStringData(NewsListActivity.this, "algolia_browse_api_key");
        // A new client is built on each search from the app id and key kept in shared preferences,
        // and points at the "news" index.
        index = new Client(appId, apiKey).getIndex("news");
        beginQuery();
    }

    private void beginQuery(){
        if (query == null){
            query = new Query("")
                    .setAttributesToRetrieve("objectID", "date_created", "news_link", "thumb_link", "title", "anime_id")
                    .setHitsPerPage(1000);

        }
        // Resets the reused query to the first page, so each search starts at the top.
        query.setPage(0);

        loadAlgoliaData();
    }
    private void loadAlgoliaData(){
        index.searchAsync(query, new CompletionHandler() {
            @Override
            public void requestCompleted(JSONObject content, AlgoliaException error) {

                try {
                    // On failure: a toast for the cause, the refresh spinner stopped, and the
                    // error layout shown in place of the list.
                    if (error != null){
                        checkErrorType();
                        swipeRefreshLayout.setRefreshing(false);
                        showErrorLayout(getString(R.string.error_in_loading), R.drawable.cancle_icon);
                        return;
                    }

                    // A reply without a "hits" array throws JSONException, which the catch below
                    // only logs.
                    JSONArray hits = content.getJSONArray("hits");
                    if (hits.length() == 0){
                        showNoResult();
                        return;
                    }

                    // Each hit is added and showResults runs after it, so the list is refreshed
                    // once per hit.
                    for(int i = 0; i < hits.length(); i++){
                        addItemToList(hits.getJSONObject(i));
                        showResults();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Turns one Algolia hit into a NewsModel and adds it to the list. news_link, thumb_link,
     * title, date_created._seconds and objectID are required: if any is missing, the lookup throws
     * inside the try and that hit is dropped. anime_id is read only when present. The document
     * path uses the same "news/<objectID>" form as Firestore items, so the comments and anime
     * links work the same for both sources.
     */
    private void addItemToList(JSONObject jsonObject) throws JSONException {

        try {
            NewsModel newsModel = new NewsModel();
            newsModel.setNews_link(jsonObject.getString("news_link"));
            newsModel.setThumb_link(jsonObject.getString("thumb_link"));
            newsModel.setTitle(jsonObject.getString("title"));
            newsModel.setDate(jsonObject.getJSONObject("date_created").getLong("_seconds"));
            if (jsonObject.has("anime_id"))
                newsModel.setAnime_id(jsonObject.getString("anime_id"));
            newsModel.setDocId(jsonObject.getString("objectID"));
            newsModel.setDocRef(collectionRef + "/" + jsonObject.getString("objectID"));

            items.add(newsModel);
        }catch (Exception e){
        }
    }

    /**
     * The toast is chosen by connectivity: the no-connection message when checkConnection fails, a
     * general load error otherwise.
     */
    private void checkErrorType() {
        if (!StaticMethods.checkConnection(this)){
            Toast.makeText(this, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
        }else {
            Toast.makeText(this, "خطأ في تحميل البيانات برجاء المحاولة لاحقا", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Unlike showErrorLayout, this also shows the retry button.
     */
    private void showNoResult() {
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        errorImage.setImageResource(R.drawable.cancle_icon);
        errorText.setText("لا يوجد بيانات");
        errorBtn.setVisibility(View.VISIBLE);
    }

    /**
     * First tries Chrome's launcher activity by its explicit component with the URL as data; if no
     * such activity exists, a plain ACTION_VIEW intent lets the system pick a handler.
     */
    private void openBrowser(String url) {
        try {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.setComponent(ComponentName.unflattenFromString("com.android.chrome/com.android.chrome.Main"));
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            i.setData(Uri.parse(url));
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            // Chrome is not installed
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
        }
    }

    /**
     * Fetches the page after lastVisible and appends it. An empty page is not treated as an error:
     * its size of 0 is below the limit, so updateLastVisible sets the end flag.
     */
    private void loadMoreNews() {
        getQuery(true).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if (task.isSuccessful()) {
                    if (task.getResult() != null) {
                        for (DocumentSnapshot documentSnapshot : task.getResult()) {
                            // A document that cannot be mapped comes back null and is skipped.
                            NewsModel newsModel = documentSnapshot.toObject(NewsModel.class);
                            if (newsModel != null) {
                                newsModel.setDocId(documentSnapshot.getId());
                                newsModel.setDocRef(collectionRef + "/" + documentSnapshot.getId());
                                items.add(newsModel);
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
     * Fetches the first page. An empty collection shows the error layout and returns before
     * updateLastVisible, so the cursor stays null.
     */
    private void loadWithFirebase(){
        getQuery(false).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if (task.isSuccessful()){
                    if (task.getResult() != null){
                        if (task.getResult().size() == 0){
                            showErrorLayout("لا يوجد بيانات!", R.drawable.icon_close);
                            return;
                        }

                        for (DocumentSnapshot documentSnapshot : task.getResult()) {
                            NewsModel newsModel = documentSnapshot.toObject(NewsModel.class);
                            if (newsModel != null) {
                                newsModel.setDocId(documentSnapshot.getId());
                                newsModel.setDocRef(collectionRef + "/" + documentSnapshot.getId());
                                items.add(newsModel);
                            }
                        }
                        updateLastVisible(task);
                        showResults();
                    }
                }else {
                    StaticMethods.printError(task.getException().getMessage());
                    showErrorLayout(getString(R.string.error_in_loading), R.drawable.cancle_icon);
                }
            }
        });
    }

    /**
     * A page shorter than NEWS_NUMBER_OF_ITEMS marks the end and leaves the cursor as it was. A
     * full page moves the cursor to its last document, ready for the next startAfter.
     */
    private void updateLastVisible(Task<QuerySnapshot> task){
        if (task.getResult().size() < FireStoreHelper.NEWS_NUMBER_OF_ITEMS){
            isLastItemReached = true;
        }else {
            try {
                lastVisible = task.getResult().getDocuments().get(task.getResult().size() - 1);
            } catch (Exception e) {
                StaticMethods.printError(e.getMessage());
            }
        }
    }
    /**
     * Shared by every successful load: it stops the spinners, hides the load-more footer, shows
     * the list and refreshes the adapter.
     */
    private void showResults(){
        if (swipeRefreshLayout.isRefreshing())
            swipeRefreshLayout.setRefreshing(false);
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        loadMoreLayout.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
    }

    private void activateScrolling() {

    }

    /**
     * A null message or an image id of 0 leaves that part of the error layout as it was.
     */
    private void showErrorLayout(String errorMessage, int errorImageId){
        if (errorMessage != null)
            errorText.setText(errorMessage);
        if (errorImageId != 0)
            errorImage.setImageResource(errorImageId);
        progressBar.setVisibility(View.INVISIBLE);
        errorLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }


    /**
     * Both branches use the same order and page limit, so pages follow on from each other. The
     * more-items branch needs lastVisible to have been set by an earlier full page. The local
     * variable hides the Algolia query field of the same name.
     */
    public com.google.firebase.firestore.Query getQuery(boolean isLoadingMore) {
        com.google.firebase.firestore.Query query;

        if (isLoadingMore) {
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

    private void initToolbar(){
        MaterialToolbar toolbar = findViewById(R.id.material_toolbar);
        toolbar.setTitle("الأخبار");
        // The navigation icon closes this screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    /**
     * Clears the list, resets the cursor and end flag and notifies the adapter, so old rows
     * disappear before the next first-page load.
     */
    public void clearData() {

        if (items.size() > 0) items.clear();
        adapter.notifyDataSetChanged();
        lastVisible = null;
        isLastItemReached = false;
        firstItemToInsertPosition = 0;
        newItemsCount = 0;
    }
    /**
     * Hides any earlier error; showResults or showErrorLayout later decides whether the list is
     * visible.
     */
    public void showLoading(){
        progressBar.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
    }
}
