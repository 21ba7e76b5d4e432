/*
 * Shows a scrolling list of news items from the "news" collection and opens an item's link,
 * comments or linked anime when tapped. In the normal mode it reads Firestore in pages ordered by
 * date_created, newest first. When the "is_search_active" preference is set it instead loads up to
 * 1000 records in one Algolia request. Both paths add to the same items list that the adapter
 * displays, then call showResults or one of the error views. Startup, swipe-to-refresh and the
 * retry button all run clearData, then showLoading, then checkLoadType, so the list and the paging
 * cursor are reset before each fresh load.
 */
package com.dravinor.witcher.activites.news;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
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
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsListFragment extends Fragment {
    private String collectionRef;
    /**
     * The adapter is given this same list object, so rows appear only after items is changed and
     * notifyDataSetChanged is called.
     */
    private final List<NewsModel> items = new ArrayList<>();
    private RecyclerView recyclerView;
    private NewsListAdapter adapter;
    private ProgressBar progressBar;
    private LinearLayoutManager layoutManager;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout loadMoreLayout;
    private RelativeLayout errorLayout;
    private ImageView errorImage;
    private TextView errorText;
    private Button errorBtn;
    /**
     * Paging cursor: the last document of the previous full Firestore page, passed to startAfter;
     * it is null after clearData.
     */
    private DocumentSnapshot lastVisible;
    /**
     * Set once a page comes back short, which stops scroll-triggered loads until clearData resets
     * it.
     */
    private boolean isLastItemReached;
    /**
     * Algolia query, built on the first search and reused afterwards, with its page reset each
     * time.
     */
    private Query query;

    private Client client;
    private Index index;

    public NewsListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news_list, container, false);
        // One name serves as the Firestore collection, the Algolia index name and the prefix of
        // each item's docRef.
        collectionRef = "news";

        recyclerView = view.findViewById(R.id.news_recycler_view);
        progressBar = view.findViewById(R.id.progress_bar);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        loadMoreLayout = view.findViewById(R.id.progress_bar_layout);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        adapter = new NewsListAdapter(getContext(), items, 0);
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
                Intent i = new Intent(getContext(), CommentsActivity.class);
                // The comments collection path is the item's document path plus "/comments"; for
                // example, "news/abc" gives "news/abc/comments".
                i.putExtra("commentsColRef", items.get(position).getDocRef() + "/comments");
                i.putExtra("new_id", items.get(position).getDocId());
                // The anime id extra is only added when the item has one.
                if (items.get(position).getAnime_id() != null) {
                    i.putExtra("linked_anime_id", items.get(position).getAnime_id());
                }
                startActivity(i);
            }

            @Override
            public void onAnimeLinkClicked(int position) {
                Intent i = new Intent(getContext(), AnimeDetailsActivity.class);
                // Builds the anime document path from the item's anime id; for example, id "42"
                // gives "anime_list/42".
                i.putExtra("doc_ref", "anime_list/" + items.get(position).getAnime_id());
                startActivity(i);
            }
        });

        //error Layout
        errorLayout = view.findViewById(R.id.loading_error_layout);
        errorImage = view.findViewById(R.id.loading_error_image);
        errorText = view.findViewById(R.id.loading_error_message);
        errorBtn = view.findViewById(R.id.loading_error_btn);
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


        EndlessRecyclerViewScrollListener scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, int lastVisibleItemPosition, RecyclerView view) {
                // Extra pages come only from Firestore, so loading more is skipped in search mode,
                // where a single Algolia request already holds up to 1000 hits.
                if (!isLastItemReached && !SharedPrefHelper.getBooleanData(getContext(), "is_search_active")) {
                    loadMoreLayout.setVisibility(View.VISIBLE);
                    loadMoreNews();
                }
            }
        };
        recyclerView.addOnScrollListener(scrollListener);

        clearData();
        showLoading();
        checkLoadType();

        return view;
    }


    //perform search query depending on Settings
    private void checkLoadType() {
        // The preference is read on every load, so a changed setting takes effect at the next
        // refresh or retry.
        if (SharedPrefHelper.getBooleanData(getContext(), "is_search_active")) {
            //search with algolia
            searchWithAlgolia();
        } else {
            //load without search
            loadWithFirebase();
        }
    }

    /**
     * The app id and browse key come from shared preferences, and a new Client and Index are
     * created on every call.
     */
    private void searchWithAlgolia() {
        //Get keys
        String appID = SharedPrefHelper.getStringData(getContext(), "algolia_app_id");
        String apiKey = SharedPrefHelper.getStringData(getContext(), "algolia_browse_api_key");
        //Begin Algolia
        client = new Client(appID, apiKey);
        index = client.getIndex(collectionRef);
        beginQuery();

    }


    private void beginQuery() {

        // init the query only once
        if (query == null) {
            // An empty query text matches every record; only the fields that addItemToList reads
            // are retrieved.
            query = new Query("")
                    .setAttributesToRetrieve("objectID", "date_created", "news_link", "thumb_link", "title", "anime_id")
                    .setHitsPerPage(1000);
        }

        //always start from first index
        query.setPage(0);
        loadAlgoliaData();


    }


    private void loadAlgoliaData() {
        //Algolia search
        index.searchAsync(query, new CompletionHandler() {
            @Override
            public void requestCompleted(JSONObject content, AlgoliaException error) {
                // The callback can arrive after the fragment has been detached; the later
                // getString and view calls need it to be attached.
                if (!isAdded()) return;
                try {
                    // An Algolia error shows a toast and the error layout.
                    if (error != null) {
                        checkErrorType();
                        showErrorLayout(getString(R.string.error_in_loading), R.drawable.cancle_icon);
                        return;
                    }

                    // Each hit is mapped on its own, so one malformed hit does not stop the rest
                    // from being added.
                    JSONArray hits = content.getJSONArray("hits");
                    if (hits.length() == 0) {
                        showNoResult();
                        return;
                    }
                    // Append to list

                    for (int i = 0; i < hits.length(); i++) {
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
     * getString and getJSONObject throw when a key is missing, and the catch below drops that hit.
     * date_created must be an object with a "_seconds" number; for example, {"_seconds": 120} sets
     * the date to 120. anime_id is the only optional field.
     */
    private void addItemToList(JSONObject jsonObject) throws JSONException {
        try {
            NewsModel newsModel = new NewsModel();
            newsModel.setNews_link(jsonObject.getString("news_link"));
            newsModel.setThumb_link(jsonObject.getString("thumb_link"));
            newsModel.setTitle(jsonObject.getString("title"));
            newsModel.setDate(jsonObject.getJSONObject("date_created").getLong("_seconds"));
            if (jsonObject.has("anime_id")) { //set linked anime id
                newsModel.setAnime_id(jsonObject.getString("anime_id"));
            }
            newsModel.setDocId(jsonObject.getString("objectID"));
            // The docRef has the same "collection/id" form as the Firestore path, so the comments
            // screen works for results from either source.
            newsModel.setDocRef(collectionRef + "/" + jsonObject.getString("objectID"));
            items.add(newsModel);
        } catch (Exception e) {
            // hits with missing fields are skipped
        }

    }


    /**
     * Picks the toast text by connectivity: one message when there is no connection, another
     * generic loading error otherwise.
     */
    private void checkErrorType() {
        if (!StaticMethods.checkConnection(getContext())) {
            Toast.makeText(getContext(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), "خطأ في تحميل البيانات برجاء المحاولة لاحقا", Toast.LENGTH_SHORT).show();
        }
    }

    //show empty result layout
    private void showNoResult() {
        // Hides the list and shows the error layout with its retry button, which reloads through
        // the same path.
        swipeRefreshLayout.setRefreshing(false);
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        errorImage.setImageResource(R.drawable.cancle_icon);
        errorText.setText("لا يوجد بيانات");
        errorBtn.setVisibility(View.VISIBLE);
    }

    /**
     * First tries an explicit browser component via ACTION_MAIN. If that activity does not exist,
     * ActivityNotFoundException falls back to a plain ACTION_VIEW intent that any capable app can
     * handle.
     */
    private void openBrowser(String news_link) {
        try {
            //open link with Chrome
            Intent browserIntent = new Intent(Intent.ACTION_MAIN);
            browserIntent.setComponent(ComponentName.unflattenFromString("com.android.chrome/com.android.chrome.Main"));
            browserIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            browserIntent.setData(Uri.parse(news_link));
            startActivity(browserIntent);
        } catch (ActivityNotFoundException activityNotFoundException) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(news_link));
            startActivity(browserIntent);
        }
    }

    private void loadMoreNews() {

        // getQuery(true) continues after lastVisible, and the new documents are appended after
        // those already listed.
        getQuery(true).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(Task<QuerySnapshot> task) {
                if (!isAdded()) return;
                if (task.isSuccessful()) {

                    if (task.getResult() != null) {
                        for (DocumentSnapshot documentSnapshot : task.getResult()) {
                            NewsModel newsModel = documentSnapshot.toObject(NewsModel.class);
                            if (newsModel != null) {
                                // toObject does not set the document id, so the id and path are
                                // copied from the snapshot.
                                newsModel.setDocId(documentSnapshot.getId());
                                newsModel.setDocRef(collectionRef + "/" + documentSnapshot.getId());
                                items.add(newsModel);
                            }
                        }
                        // The cursor is updated before the rows are shown, so the next scroll load
                        // continues from this page's last document.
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

    private void loadWithFirebase() {

        // Loads the first page. clearData has already reset the cursor and emptied the list.
        getQuery(false).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(Task<QuerySnapshot> task) {
                if (!isAdded()) return;
                if (task.isSuccessful()) {

                    if (task.getResult() != null) {

                        // An empty first page returns before updateLastVisible, so
                        // isLastItemReached stays false.
                        if (task.getResult().size() == 0) {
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

                } else {
                    StaticMethods.printError(task.getException().getMessage());
                    showErrorLayout(getString(R.string.error_in_loading), R.drawable.cancle_icon);
                }
            }
        });
    }


    /**
     * A page shorter than the limit marks the end. For example, with a limit of 10, a page of 7
     * sets isLastItemReached, while a page of 10 stores its tenth document as lastVisible.
     */
    private void updateLastVisible(Task<QuerySnapshot> task) {
        if (task.getResult().size() < FireStoreHelper.NEWS_NUMBER_OF_ITEMS) {
            isLastItemReached = true;

        } else {
            try {
                lastVisible = task.getResult().getDocuments().get(task.getResult().size() - 1);
            } catch (Exception exception) {
                StaticMethods.printError(exception.getMessage());
            }
        }
    }

    /**
     * Clears every loading indicator, both the swipe spinner and the bottom "load more" bar,
     * before refreshing all rows.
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
     * A null message or a zero icon leaves the text or image from the previous error in place.
     */
    private void showErrorLayout(String message, int errorIcon) {
        if (message != null) {
            errorText.setText(message);
        }
        if (errorIcon != 0) {
            errorImage.setImageResource(errorIcon);
        }
        swipeRefreshLayout.setRefreshing(false);
        loadMoreLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.INVISIBLE);
        errorLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    /**
     * Both queries sort by date_created descending and cap results at NEWS_NUMBER_OF_ITEMS. The
     * loadMore form adds startAfter(lastVisible), so the next page begins just after the last
     * document already shown.
     */
    public com.google.firebase.firestore.Query getQuery(boolean loadMore) {
        if (loadMore) {
            return FirebaseFirestore.getInstance()
                    .collection(collectionRef)
                    .orderBy("date_created", com.google.firebase.firestore.Query.Direction.DESCENDING)
                    .limit(FireStoreHelper.NEWS_NUMBER_OF_ITEMS)
                    .startAfter(lastVisible);

        } else {
            return FirebaseFirestore.getInstance()
                    .collection(collectionRef)
                    .orderBy("date_created", com.google.firebase.firestore.Query.Direction.DESCENDING)
                    .limit(FireStoreHelper.NEWS_NUMBER_OF_ITEMS);
        }

    }

    /**
     * Resets the list and the paging state, and tells the adapter that the rows are gone.
     */
    public void clearData() {
        // The adapter is only notified when there were rows to remove.
        if (items.size() > 0) {
            items.clear();
            adapter.notifyDataSetChanged();
        }
        // Resetting the cursor and end flag lets scroll loading work again after a refresh.
        lastVisible = null;
        isLastItemReached = false;
    }

    /**
     * Only shows the spinner and hides the error layout; the recycler view keeps whatever
     * visibility it had.
     */
    public void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
    }
}
