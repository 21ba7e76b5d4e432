/*
 * Shows a three-column grid of wallpapers from a Firestore collection whose path arrives as the
 * "collection_ref" intent extra. Documents are ordered by save_count, highest first, and fetched
 * 18 at a time. loadData fetches the first page, then attaches a scroll listener that requests
 * each following page with startAfter on the last document seen. The isScrolling and
 * isLastItemReached flags keep at most one page request running and stop paging after a short
 * page. Tapping a cell opens WallpaperSaveDialog for that wallpaper's image and document path.
 */
package com.example.animewitcher.wallpapers;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.example.animewitcher.utils.SharedPrefHelper;
import com.example.animewitcher.utils.StaticMethods;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.startapp.sdk.adsbase.StartAppAd;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class WallpapersActivity extends AppCompatActivity {
    private WallpapersAdapter adapter;
    private String collectionRef;
    private AppLovinInterstitialAdDialog interstitialAd;
    /**
     * Paging cursor: the last document of the most recent full page. It stays null when the first
     * page was already short.
     */
    private DocumentSnapshot lastVisible;
    private GridLayoutManager layoutManager;
    private ProgressBar loadMoreProgressBar;
    private ProgressBar lottieAnimationView;
    private MaxInterstitialAd maxInterstitialAd;
    private TextView notifyTextView;
    private RecyclerView.OnScrollListener onScrollListener;
    private RecyclerView recyclerView;
    private String userId;
    /**
     * The same list instance is handed to the adapter, so appending here and then notifying the
     * adapter updates the grid.
     */
    private List<WallpaperModel> items = new ArrayList();
    /**
     * True while no page request is running. It is cleared when a request starts and set again on
     * success or on a failed task with an exception.
     */
    private boolean isScrolling = true;
    /**
     * Page size. The queries and updateLastVisible repeat 18 as a literal, so all of them must
     * change together.
     */
    private final int limitNumber = 18;
    /**
     * Set once a page returns fewer than 18 documents. After that, scrolling never issues another
     * request.
     */
    private boolean isLastItemReached;

    /**
     * Called only after the first page has loaded, so lastVisible is already set, or
     * isLastItemReached is true, before any scroll can trigger a query.
     */
    private void activateScrolling() {
        this.onScrollListener = new RecyclerView.OnScrollListener() {
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int findFirstVisibleItemPosition = WallpapersActivity.this.layoutManager.findFirstVisibleItemPosition();
                int childCount = WallpapersActivity.this.layoutManager.getChildCount();
                int itemCount = WallpapersActivity.this.layoutManager.getItemCount();
                // The last item is on screen when first visible position plus visible child count
                // equals the item count. For example, with 18 items, first visible 9 and 9
                // children laid out, 9 + 9 = 18, so the next page loads.
                if (WallpapersActivity.this.isScrolling && findFirstVisibleItemPosition + childCount == itemCount && !WallpapersActivity.this.isLastItemReached) {
                    WallpapersActivity.this.loadMoreProgressBar.setVisibility(View.VISIBLE);
                    WallpapersActivity.this.isScrolling = false;
                    // Uses the same ordering and limit as loadData, so startAfter continues the
                    // same sequence without gaps or repeats.
                    FirebaseFirestore.getInstance().collection(WallpapersActivity.this.collectionRef).orderBy("save_count", Query.Direction.DESCENDING).limit(18).startAfter(WallpapersActivity.this.lastVisible).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        public void onComplete(Task<QuerySnapshot> task) {
                            if (task.isSuccessful()) {
                                WallpapersActivity.this.loadMoreProgressBar.setVisibility(View.GONE);
                                if (task.getResult() != null) {
                                    int size = task.getResult().size();
                                    // The old size is captured before appending so the insert
                                    // range starts at the right position. For example, 18 existing
                                    // items plus a page of 18 gives notifyItemRangeInserted(18,
                                    // 18).
                                    int size2 = WallpapersActivity.this.items.size();
                                    for (DocumentSnapshot snapshot : task.getResult()) {
                                        WallpapersActivity.this.addObjectToItems(snapshot);
                                    }
                                    WallpapersActivity.this.adapter.notifyItemRangeInserted(size2, size);
                                    WallpapersActivity.this.updateLastVisible(task);
                                    WallpapersActivity.this.isScrolling = true;
                                }
                            } else if (task.getException() != null) {
                                // Resetting isScrolling lets the next scroll retry the same page.
                                WallpapersActivity.this.loadMoreProgressBar.setVisibility(View.GONE);
                                WallpapersActivity.this.isScrolling = true;
                                StaticMethods.printError(task.getException().getMessage());
                            }
                        }
                    });
                }
            }
        };
        this.recyclerView.addOnScrollListener(this.onScrollListener);
    }

    private void addObjectToItems(DocumentSnapshot documentSnapshot) {
        // Documents that toObject cannot map (null) are skipped. The path is built from
        // collectionRef and the document id so the dialog can address the document directly.
        WallpaperModel wallpaperModel = (WallpaperModel) documentSnapshot.toObject(WallpaperModel.class);
        if (wallpaperModel != null) {
            wallpaperModel.setDoc_ref(this.collectionRef + "/" + documentSnapshot.getId());
            this.items.add(wallpaperModel);
        }
    }

    private void initRecyclerView() {
        this.recyclerView = (RecyclerView) findViewById(com.example.animewitcher.R.id.wallpaper_recyclerview);
        // 3 is the grid's column count. The adapter receives the shared items list.
        this.layoutManager = new GridLayoutManager(this, 3);
        this.adapter = new WallpapersAdapter(this, this.items);
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setAdapter(this.adapter);
    }

    private void initToolbar() {
        MaterialToolbar materialToolbar = (MaterialToolbar) findViewById(com.example.animewitcher.R.id.material_toolbar);
        // The toolbar title is a fixed label followed by the "name" intent extra.
        materialToolbar.setTitle("خلفيات " + getIntent().getStringExtra("name"));
        materialToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                WallpapersActivity.this.finish();
            }
        });
    }

    private void loadAd() {
        // Ads run only when "servers_ad" is true. "show_ads" counts as true when the key is
        // missing. A provider of "applovin" or "unity" picks that network, and any other value
        // picks one of them 50/50 through nextInt(2).
        if (SharedPrefHelper.getBooleanData(this, "servers_ad")) {
            boolean z = true;
            if (SharedPrefHelper.isContainKey(this, "show_ads")) {
                z = SharedPrefHelper.getBooleanData(this, "show_ads");
            }
            if (!z) {
                return;
            }
            if (SharedPrefHelper.getStringData(this, SharedPrefHelper.ADS_PROVIDER).equals("applovin")) {
                loadApplovinAd();
            } else if (SharedPrefHelper.getStringData(this, SharedPrefHelper.ADS_PROVIDER).equals("unity")) {
                loadUnityAd();
            } else if (new Random().nextInt(2) == 0) {
                loadApplovinAd();
            } else {
                loadUnityAd();
            }
        }
    }

    private void loadApplovinAd() {
        AppLovinSdk.getInstance(this).getAdService();
        AppLovinAdSize size = AppLovinAdSize.INTERSTITIAL;
        new AppLovinAdLoadListener() {
            public void adReceived(AppLovinAd appLovinAd) {
                WallpapersActivity.this.interstitialAd.showAndRender(appLovinAd);
            }

            public void failedToReceiveAd(int errorCode) {
                StartAppAd.showAd(WallpapersActivity.this);
            }
        };
        // The interstitial dialog is created for this activity and kept in interstitialAd.
        this.interstitialAd = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(this), this);
    }

    /**
     * On success the order is: fill items, refresh the grid, set the cursor, then attach the
     * scroll listener, so paging cannot start before the cursor exists. On failure the spinner is
     * hidden and an error message is shown.
     */
    private void loadData() {
        this.lottieAnimationView.setVisibility(View.VISIBLE);
        FirebaseFirestore.getInstance().collection(this.collectionRef).orderBy("save_count", Query.Direction.DESCENDING).limit(18).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            public void onComplete(Task<QuerySnapshot> task) {
                if (task.isSuccessful() && task.getResult() != null) {
                    for (DocumentSnapshot snapshot : task.getResult()) {
                        WallpapersActivity.this.addObjectToItems(snapshot);
                    }
                    WallpapersActivity.this.showResults();
                    WallpapersActivity.this.updateLastVisible(task);
                    WallpapersActivity.this.activateScrolling();
                } else {
                    WallpapersActivity.this.lottieAnimationView.setVisibility(View.GONE);
                    if (task.getException() != null) {
                        StaticMethods.printError(task.getException().getMessage());
                    }
                    WallpapersActivity.this.notifyTextView.setText("خطأ في تحميل البيانات");
                    WallpapersActivity.this.notifyTextView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void loadUnityAd() {
    }

    private void updateLastVisible(Task<QuerySnapshot> task) {
        if (task.getResult() != null) {
            // A page shorter than 18 means the collection is exhausted, so lastVisible is not
            // updated. If the final page is exactly 18, the next query returns 0 documents and
            // ends paging then. Otherwise the cursor becomes the document at index size - 1, for
            // example index 17.
            if (task.getResult().size() < 18) {
                this.isLastItemReached = true;
            } else {
                this.lastVisible = (DocumentSnapshot) task.getResult().getDocuments().get(task.getResult().size() - 1);
            }
        }
    }

    /**
     * Returns a value from min to max - 1. For example, min 2 and max 5 gives nextInt(3) + 2, so 2
     * to 4. max must exceed min, or nextInt throws IllegalArgumentException.
     */
    public int getRandomNumber(int min, int max) {
        return new Random().nextInt(max - min) + min;
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView((int) com.example.animewitcher.R.layout.activity_wallpapers);
        initToolbar();
        // These views must be found before loadData runs, because its callbacks use the spinner
        // and the message text.
        this.lottieAnimationView = (ProgressBar) findViewById(com.example.animewitcher.R.id.lottie_animation_view);
        this.notifyTextView = (TextView) findViewById(com.example.animewitcher.R.id.notify_text);
        this.loadMoreProgressBar = (ProgressBar) findViewById(com.example.animewitcher.R.id.load_more_progressBar);
        initRecyclerView();
        // An empty collection path shows the "no wallpapers" text, and no query or click listener
        // is set up.
        if (getIntent().getStringExtra("collection_ref").equals("")) {
            this.notifyTextView.setText("لا يوجد خلفيات!");
            this.notifyTextView.setVisibility(View.VISIBLE);
        } else {
            this.userId = SharedPrefHelper.getStringData(this, SharedPrefHelper.user_doc_id);
            this.collectionRef = getIntent().getStringExtra("collection_ref");
            loadData();
            // The listener takes the clicked position's model from the shared list and passes its
            // original URI and document path to the dialog.
            this.adapter.setOnItemClickListener(new WallpapersAdapter.onItemClickListener() {
                public void onItemClick(int position) {
                    WallpaperSaveDialog.show(WallpapersActivity.this, ((WallpaperModel) WallpapersActivity.this.items.get(position)).getOriginal_uri(), ((WallpaperModel) WallpapersActivity.this.items.get(position)).getDoc_ref());
                }
            });
        }
    }

    public void showResults() {
        // A full refresh is used for the first page, because the grid was empty before it.
        this.adapter.notifyDataSetChanged();
        this.lottieAnimationView.setVisibility(View.GONE);
        this.recyclerView.setVisibility(View.VISIBLE);
    }
}
