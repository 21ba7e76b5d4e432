/*
 * Displays one manga chapter as a vertical list of page images with a current-of-total page
 * counter. onCreate reads the manga and chapter ids from the intent and closes if either is
 * missing. It then loads pages first from a single summary document holding a pages array. If that
 * document, field or array is absent, or the read fails, it falls back to the chapter's pages
 * subcollection. For users with a stored id it also writes a server timestamp on the manga in
 * their last-watched collection, and it may load and show an interstitial ad depending on two
 * preferences.
 */
package com.dravinor.witcher.activites.manga;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dravinor.witcher.R;
import com.dravinor.witcher.utils.FireStoreHelper;
import com.dravinor.witcher.utils.SharedPrefHelper;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.SetOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MangaReaderActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private MangaReaderAdapter adapter;
    private LinearLayoutManager layoutManager;
    private ProgressBar progressBar;
    private ImageView backBtn;
    private TextView titleText;
    private TextView pageIndicatorText;

    /**
     * Shared with the adapter. The loaders clear and refill it in place and then notify.
     */
    private final List<MangaPageModel> pageList = new ArrayList<>();
    private FirebaseFirestore db;

    private String mangaId;
    private String chapterId;
    private String chapterName;
    private String userId;

    private AppLovinInterstitialAdDialog interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manga_reader);
        // userId decides whether the last-watched record is written at the end of onCreate.
        userId = SharedPrefHelper.getUserId(this);
        loadAd();

        db = FirebaseFirestore.getInstance();

        // initViews must run before getIntentData, which writes into titleText, and before
        // setupRecycler.
        initViews();
        getIntentData();
        setupRecycler();

        mangaId = getIntent().getStringExtra("manga_doc_id");
        chapterId = getIntent().getStringExtra("chapter_doc_id");

        // Both ids are path segments in every Firestore read below, so the activity closes with a
        // toast instead of querying with an empty id.
        if (TextUtils.isEmpty(mangaId) || TextUtils.isEmpty(chapterId)) {
            Toast.makeText(this, "بيانات الفصل غير مكتملة", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        loadPages();

        if (userId != null) {
            updateLastWatchedAnime(mangaId);
        }
    }


    private void loadAd() {
        if (SharedPrefHelper.getBooleanData(this, "manga_reader_ad")) {
            // An ad loads when manga_reader_ad is on and show_ads is absent or true. A missing
            // show_ads key counts as enabled.
            boolean show_ad = true;
            if (SharedPrefHelper.isContainKey(this, "show_ads"))
                show_ad = SharedPrefHelper.getBooleanData(this, "show_ads");
            if (show_ad) {
                loadApplovinAd();
            }
        }
    }

    private void updateLastWatchedAnime(String mediaId) {
        if (mediaId != null) {
            Map<String, Object> map = new HashMap<>();
            // The merge sets only date and keeps the document's other fields. The document id is
            // the manga id, so reading again refreshes the same record's timestamp.
            map.put("date", FieldValue.serverTimestamp());
            FirebaseFirestore.getInstance().collection(FireStoreHelper.getUserLastWatchedMangaColRef(userId))
                    .document(mediaId).set(map, SetOptions.merge());
        }
    }

    private void loadApplovinAd() {
        AppLovinSdk.getInstance(this).getAdService()
                .loadNextAd(AppLovinAdSize.INTERSTITIAL, new AppLovinAdLoadListener() {
                    @Override
                    public void adReceived(AppLovinAd appLovinAd) {
                        // The loaded ad is shown as soon as it arrives.
                        interstitialAd.showAndRender(appLovinAd);
                    }

                    @Override
                    public void failedToReceiveAd(int i) {

                    }
                });
        interstitialAd = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(this), this);
    }

    private void initViews() {
        recyclerView = findViewById(R.id.reader_recycler);
        progressBar = findViewById(R.id.reader_progress);
        titleText = findViewById(R.id.reader_title);
        pageIndicatorText = findViewById(R.id.reader_page_indicator);
        backBtn = findViewById(R.id.reader_back);

        backBtn.setOnClickListener(v -> finish());
    }

    private void getIntentData() {

        if (getIntent() != null) {
            mangaId = getIntent().getStringExtra("manga_doc_id");
            chapterId = getIntent().getStringExtra("chapter_doc_id");
            chapterName = getIntent().getStringExtra("chapter_name");
        }


        // Falls back to a fixed title when no chapter name was passed.
        if (!TextUtils.isEmpty(chapterName)) {
            titleText.setText(chapterName);
        } else {
            titleText.setText("قارئ المانجا");
        }
    }

    private void setupRecycler() {
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter also receives the RecyclerView itself.
        adapter = new MangaReaderAdapter(this, pageList, recyclerView);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Recomputed on every scroll event, because the counter follows the first visible
                // row.
                updatePageIndicator();
            }
        });
    }

    private void loadPages() {
        showLoading(true);

        // The fast path is a single document named summery whose pages field is a list of maps
        // with name and image_url.
        db.collection("manga_list")
                .document(mangaId)
                .collection("chapters")
                .document(chapterId)
                .collection("summary_pages")
                .document("summery")
                .get()
                .addOnSuccessListener(documentSnapshot -> {
                    if (documentSnapshot.exists() && documentSnapshot.contains("pages")) {

                        List<Map<String, Object>> pages =
                                (List<Map<String, Object>>) documentSnapshot.get("pages");

                        // Only a non-empty array is used. An empty one falls through to the
                        // subcollection.
                        if (pages != null && !pages.isEmpty()) {
                            pageList.clear();

                            for (Map<String, Object> page : pages) {
                                MangaPageModel model = new MangaPageModel();
                                model.setName((String) page.get("name"));
                                model.setImage_url((String) page.get("image_url"));
                                pageList.add(model);
                            }

                            adapter.notifyDataSetChanged();
                            showLoading(false);
                            updatePageIndicator();
                            return;
                        }
                    }

                    // Reached when the document, the field or the array is missing.
                    loadPagesFromCollection();
                })
                .addOnFailureListener(e -> loadPagesFromCollection());
    }

    /**
     * Each document in the pages subcollection becomes one MangaPageModel, in query order. An
     * empty result leaves the counter at 0 / 0.
     */
    private void loadPagesFromCollection() {
        db.collection("manga_list")
                .document(mangaId)
                .collection("chapters")
                .document(chapterId)
                .collection("pages")
                .get()
                .addOnSuccessListener(queryDocumentSnapshots -> {
                    pageList.clear();

                    for (QueryDocumentSnapshot snapshot : queryDocumentSnapshots) {
                        MangaPageModel model = snapshot.toObject(MangaPageModel.class);
                        pageList.add(model);
                    }

                    adapter.notifyDataSetChanged();
                    showLoading(false);
                    updatePageIndicator();
                })
                .addOnFailureListener(e -> {
                    showLoading(false);
                    Toast.makeText(this, "فشل تحميل الصفحات", Toast.LENGTH_SHORT).show();
                });
    }

    private void updatePageIndicator() {
        if (pageList.isEmpty()) {
            pageIndicatorText.setText("0 / 0");
            return;
        }

        int firstVisible = layoutManager.findFirstVisibleItemPosition();
        // The position is zero-based and is -1 when nothing is laid out. The clamps below keep the
        // counter between 1 and the page count, so -1 shows as 1, and with 12 pages position 11
        // shows 12 / 12.
        int currentPage = firstVisible + 1;

        if (currentPage < 1) currentPage = 1;
        if (currentPage > pageList.size()) currentPage = pageList.size();

        pageIndicatorText.setText(currentPage + " / " + pageList.size());
    }

    private void showLoading(boolean show) {
        progressBar.setVisibility(show ? android.view.View.VISIBLE : android.view.View.GONE);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
