/*
 * Shows a three-column grid of wallpapers read from a Firestore collection whose path arrives in
 * the launching intent, ordered by save_count descending and fetched in pages of limitNumber
 * documents. onCreate builds the toolbar and grid, may load an interstitial ad depending on stored
 * preferences, then loadData fetches the first page. Only after that page succeeds is the scroll
 * listener attached, and it fetches each following page with startAfter on the stored cursor. The
 * adapter reads the same items list the queries append to, so each append is followed by a notify
 * call. Tapping a tile opens a save dialog with that item's original URI and document path.
 */
package com.dravinor.witcher.wallpapers;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dravinor.witcher.R;
import com.dravinor.witcher.utils.SharedPrefHelper;
import com.dravinor.witcher.utils.StaticMethods;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class WallpapersActivity extends AppCompatActivity {
    private RecyclerView recyclerView;
    private TextView notifyTextView;
    private AppLovinInterstitialAdDialog interstitialAd;
    private ProgressBar lottieAnimationView, loadMoreProgressBar;
    /**
     * Shared with the adapter by reference and only ever appended to, so an adapter position
     * always indexes the matching entry here.
     */
    private List<WallpaperModel> items = new ArrayList<>();
    private GridLayoutManager layoutManager;
    private String collectionRef;
    private WallpapersAdapter adapter;
    /**
     * isScrolling gates whether a new page request may start; isLastItemReached becomes true once
     * a page returns fewer than limitNumber documents and stops all further requests.
     */
    private boolean isScrolling = true, isLastItemReached;
    /**
     * Paging cursor: the last document of the most recent full page, passed to startAfter.
     */
    private DocumentSnapshot lastVisible;
    /**
     * Page size for the first query and every follow-up query, and also the threshold
     * updateLastVisible compares a page's size against.
     */
    private final int limitNumber = 18;
    private RecyclerView.OnScrollListener onScrollListener;
    private MaxInterstitialAd maxInterstitialAd;
    private String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallpapers);

        // toolbar
        initToolbar();

        // init views
        lottieAnimationView = (ProgressBar) findViewById(R.id.lottie_animation_view);
        notifyTextView = (TextView) findViewById(R.id.notify_text);
        loadMoreProgressBar = (ProgressBar) findViewById(R.id.load_more_progressBar);

        // init recyclerview
        initRecyclerView();

        // check if there is a collection reference
        if (getIntent().getStringExtra("collection_ref").equals("")) {
            notifyTextView.setText("لا يوجد خلفيات!");
            notifyTextView.setVisibility(View.VISIBLE);
            return;
        }

        // get server ad
        userId = SharedPrefHelper.getStringData(WallpapersActivity.this, SharedPrefHelper.user_doc_id);
        loadAd();

        // get collection reference
        collectionRef = getIntent().getStringExtra("collection_ref");

        // load data
        loadData();

        // set click listener on every item
        adapter.setOnItemClickListener(new WallpapersAdapter.onItemClickListener() {
            @Override
            public void onItemClick(int position) {
                WallpaperSaveDialog.show(WallpapersActivity.this, items.get(position).getOriginal_uri(), items.get(position).getDoc_ref());
            }
        });
    }

    /**
     * Ads are considered only when servers_ad is true, and show_ads counts as true when the key is
     * absent. An ADS_PROVIDER of applovin or unity picks that network; any other value picks one
     * at random, where nextInt(2) gives 0 for AppLovin or 1 for Unity.
     */
    private void loadAd() {
        if (SharedPrefHelper.getBooleanData(this, "servers_ad")) {
            boolean showAds = true;
            if (SharedPrefHelper.isContainKey(this, "show_ads")) {
                showAds = SharedPrefHelper.getBooleanData(this, "show_ads");
            }
            if (showAds) {
                if (SharedPrefHelper.getStringData(this, SharedPrefHelper.ADS_PROVIDER).equals("applovin"))
                    loadApplovinAd();
                else if (SharedPrefHelper.getStringData(this, SharedPrefHelper.ADS_PROVIDER).equals("unity"))
                    loadUnityAd();
                else {
                    int randomNumber = new Random().nextInt(2);
                    if (randomNumber == 0) {
                        loadApplovinAd();
                    } else {
                        loadUnityAd();
                    }
                }
            }
        }
    }

    private void loadUnityAd() {

    }

    /**
     * Returns a value from min up to but excluding max; for min 3 and max 7 it computes nextInt(4)
     * + 3, giving 3 to 6. max must exceed min, since nextInt throws IllegalArgumentException for a
     * bound of zero or less.
     */
    public int getRandomNumber(int min, int max) {
        Random r = new Random();
        return r.nextInt(max - min) + min;
    }

    private void loadApplovinAd() {
        // The ad is shown as soon as it is received; a failed load is ignored, so the screen
        // simply carries on without an ad.
        AppLovinSdk.getInstance( this ).getAdService().loadNextAd( AppLovinAdSize.INTERSTITIAL, new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd loadedAd) {
                interstitialAd.showAndRender( loadedAd );
            }

            @Override
            public void failedToReceiveAd(int errorCode) { }
        } );
        interstitialAd = AppLovinInterstitialAd.create( AppLovinSdk.getInstance( this ), this );
    }

    /**
     * Fetches the first page only. On success the order is: append items, refresh the adapter,
     * record the cursor, then attach the scroll listener, so paging cannot begin before
     * lastVisible or isLastItemReached has been set from this page.
     */
    private void loadData() {
        lottieAnimationView.setVisibility(View.VISIBLE);
        FirebaseFirestore.getInstance().collection(collectionRef)
                .orderBy("save_count", Query.Direction.DESCENDING)
                .limit(limitNumber)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful() && task.getResult() != null) {
                            for (DocumentSnapshot documentSnapshot : task.getResult())
                                addObjectToItems(documentSnapshot);

                            showResults();
                            updateLastVisible(task);
                            activateScrolling();
                        } else {
                            lottieAnimationView.setVisibility(View.GONE);
                            if (task.getException() != null)
                                StaticMethods.printError(task.getException().getMessage());
                            notifyTextView.setText("خطأ في تحميل البيانات");
                            notifyTextView.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    private void activateScrolling() {
        onScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition(),
                        visibleItemCount = layoutManager.getChildCount(),
                        totalItemCount = layoutManager.getItemCount();

                // Fires when the last item is on screen. For example, with 18 items, first visible
                // position 9 and 9 visible children, 9 + 9 equals 18 and the next page is
                // requested.
                if (isScrolling && (firstVisibleItem + visibleItemCount == totalItemCount) && !isLastItemReached) {
                    loadMoreProgressBar.setVisibility(View.VISIBLE);
                    // Cleared before the query starts so further scroll events don't issue a
                    // second request for the same page. It is set back to true once a page
                    // arrives or the request fails.
                    isScrolling = false;
                    FirebaseFirestore.getInstance().collection(collectionRef)
                            .orderBy("save_count", Query.Direction.DESCENDING)
                            .limit(limitNumber)
                            .startAfter(lastVisible)
                            .get()
                            .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                                @Override
                                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                    if (task.isSuccessful()) {
                                        loadMoreProgressBar.setVisibility(View.GONE);
                                        if (task.getResult() != null) {
                                            // previousItemCount is read before appending, so the
                                            // inserted range starts at the old end: with 18 items
                                            // and 18 new documents, positions 18 to 35 are
                                            // announced.
                                            int itemCount = task.getResult().size(), previousItemCount = items.size();
                                            for (DocumentSnapshot documentSnapshot : task.getResult())
                                                addObjectToItems(documentSnapshot);

                                            adapter.notifyItemRangeInserted(previousItemCount, itemCount);
                                            // A short page here sets isLastItemReached, which ends
                                            // paging for good.
                                            updateLastVisible(task);
                                            isScrolling = true;
                                        }
                                    } else {
                                        // Re-enabling isScrolling with lastVisible unchanged means
                                        // the next scroll to the end retries the same page.
                                        loadMoreProgressBar.setVisibility(View.GONE);
                                        isScrolling = true;
                                        if (task.getException() != null)
                                            StaticMethods.printError(task.getException().getMessage());
                                    }
                                }
                            });
                }
            }
        };
        recyclerView.addOnScrollListener(onScrollListener);
    }

    /**
     * A full refresh is used only after the first page; later pages announce their additions as
     * range inserts.
     */
    public void showResults() {
        adapter.notifyDataSetChanged();
        lottieAnimationView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * A page shorter than limitNumber marks the end and leaves lastVisible alone; a full page
     * moves the cursor to its last document. With a limit of 18, a page of 18 sets lastVisible to
     * index 17, while a page of 5 stops paging. If the final page holds exactly 18, one more query
     * returns 0 documents, and that marks the end.
     */
    private void updateLastVisible(Task<QuerySnapshot> task) {
        if (task.getResult() != null) {
            if (task.getResult().size() < limitNumber)
                isLastItemReached = true;
            else
                lastVisible = task.getResult().getDocuments().get(task.getResult().size() - 1);
        }
    }

    /**
     * Documents that toObject cannot map are skipped. Doc_ref becomes collectionRef + "/" + the
     * document id, the full path later handed to the save dialog.
     */
    private void addObjectToItems(DocumentSnapshot documentSnapshot) {
        WallpaperModel model = documentSnapshot.toObject(WallpaperModel.class);
        if (model != null) {
            model.setDoc_ref(collectionRef + "/" + documentSnapshot.getId());
            items.add(model);
        }
    }

    private void initRecyclerView() {
        recyclerView = (RecyclerView) findViewById(R.id.wallpaper_recyclerview);
        // Three columns per row.
        layoutManager = new GridLayoutManager(WallpapersActivity.this, 3);
        adapter = new WallpapersAdapter(WallpapersActivity.this, items);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
    }

    private void initToolbar() {
        MaterialToolbar toolbar = (MaterialToolbar) findViewById(R.id.material_toolbar);
        // The title puts a fixed word in front of the intent's name extra, and the navigation
        // button closes the activity.
        toolbar.setTitle("خلفيات " + getIntent().getStringExtra("name"));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
