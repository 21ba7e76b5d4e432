/*
 * Lists the playable servers for one anime episode and turns a tapped server into a video URL that
 * is handed to a player. Server entries come from Firestore, either from a single summary document
 * or from a live query on the episode's servers collection. They are grouped under quality headers
 * in items2 and shown through ServersAdapter. For most servers, a tap fetches the server's page
 * with Ion, cuts the link out of the HTML between marker words loaded from Algolia or Firestore,
 * and passes the result to openStreamActivity, which opens an external player by deep link or
 * VideoPlayerActivity. Loading waits on a private-DNS check, the toolbar steps through the episode
 * ids in allIds, and optional AppLovin ads are requested when the screen is created.
 */
package com.dravinor.witcher.activites;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.algolia.search.saas.AlgoliaException;
import com.algolia.search.saas.Client;
import com.algolia.search.saas.CompletionHandler;
import com.algolia.search.saas.Index;
import com.dravinor.witcher.R;
import com.dravinor.witcher.activites.social.comments.CommentsActivity;
import com.dravinor.witcher.activites.videoplayer.activities.VideoPlayerActivity;
import com.dravinor.witcher.adapters.ServersAdapter;
import com.dravinor.witcher.episodes.servers.QualityModel;
import com.dravinor.witcher.episodes.servers.ServerModel;
import com.dravinor.witcher.models.ServerWords;
import com.dravinor.witcher.utils.AdsManager;
import com.dravinor.witcher.utils.FireStoreHelper;
import com.dravinor.witcher.utils.SharedPrefHelper;
import com.dravinor.witcher.utils.StaticMethods;
import com.dravinor.witcher.utils.WitcherDialog;
import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.google.gson.Gson;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import org.json.JSONObject;

/**
 * Its fields carry the current episode, the two server lists and the load guards that the
 * asynchronous Firestore, Algolia, Ion and ad callbacks below read and update.
 */
public class ServersActivity extends AppCompatActivity {
    /**
     * Flat list of ServerModel entries as loaded. showResults reads it to build items2, and its
     * size is the failure count at which showServerError enables the last entry of items2.
     */
    private List<ServerModel> items = new ArrayList<>();
    /**
     * What the adapter actually displays: QualityModel headers interleaved with ServerModel rows.
     * Positions from the click listener index this list, not items.
     */
    private List<Object> items2 = new ArrayList<>();
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private RelativeLayout errorLayout, dnsLayout;
    private Button errorBtn;
    private MaterialButton dnsBtn;
    private ImageView errorImage;
    private TextView errorText;
    private ServersAdapter adapter;
    private GridLayoutManager layoutManager;
    private MaterialToolbar toolbar;
    private String animeId, animeName, episodeId, episodeName, episodeTitle, animeType, userId, unityAdId;
    /**
     * errorCounter counts distinct servers marked with the red error icon since the last
     * clearData. lastPosition is the items2 index of the most recent tap and later supplies the
     * quality extra to the built-in player.
     */
    private int errorCounter = 0, lastPosition;
    /**
     * Ordered episode document ids used by the toolbar arrows; filled from the intent or,
     * asynchronously, from the episodes summary document.
     */
    private ArrayList<String> allIds = new ArrayList<>();
    private ServerWords currentServerWords;
    /**
     * onSaveInstance records whether the activity was rebuilt from saved state and is reset when
     * the user steps to another episode; dnsCallbackRegistered keeps the network callback from
     * being registered twice.
     */
    private boolean isCommentsClosed, onSaveInstance = false, dnsCallbackRegistered = false;
    private boolean showAds = true;
    /**
     * Main-thread handler on which an ad-loading timeout runnable can be posted;
     * cancelAdLoadingTimeout removes it.
     */
    private final Handler adTimeoutHandler = new Handler(Looper.getMainLooper());
    private Runnable adTimeoutRunnable;
    private AppLovinIncentivizedInterstitial rewardedAd;
    private AppLovinInterstitialAdDialog interstitialAd;
    private AppLovinAd interstitialLoadedAd;
    /**
     * Hidden WebView with JavaScript on; server pages and direct-link originals are loaded into it
     * but it is never made visible.
     */
    private WebView webView;
    private Dialog loadingDialog, loadingAdDialog, serverOkDialog, downloadDialog;
    private ConnectivityManager.NetworkCallback dnsCallback;
    private boolean unityAdReady = false;
    /**
     * Lets loadData start the server query only once per episode even though DNS callbacks may
     * call it repeatedly; loadEpisodeData clears it before reloading.
     */
    private boolean serversLoadStarted = false;
    /**
     * Live Firestore registration from loadAllServers2. It is removed before a new load and in
     * onDestroy, so snapshots for an old episode stop refilling the lists.
     */
    private ListenerRegistration serversListener;

    /**
     * Reads the episode from the intent or saved state, sets up views and toolbar, and then either
     * shows the offline error or starts the DNS check that leads to loading servers. Server taps
     * are wired last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_servers);

        // The stored show_ads value overrides the default of true only when the key exists, so
        // with no stored value ads stay on.
        if (SharedPrefHelper.isContainKey(this,"show_ads")) {
            showAds = SharedPrefHelper.getBooleanData(this, "show_ads");
        }
        // Ads are requested before the intent extras are read; loadAd depends only on preferences.
        loadAd();
        if (getIntent() != null) {
            animeId = getIntent().getStringExtra("anime_id");
            animeName = getIntent().getStringExtra("anime_name");
            episodeId = getIntent().getStringExtra("episode_id");
            episodeName = getIntent().getStringExtra("episode_name");
            animeType = getIntent().getStringExtra("anime_type");
            isCommentsClosed = getIntent().getBooleanExtra("comments_closed", false);
            episodeTitle = getIntent().getStringExtra("episode_title");
        }

        // Saved state wins over the intent for every key it stores. episodeTitle is not saved, so
        // after recreation it keeps the intent's value.
        if (savedInstanceState != null) {
            animeId = savedInstanceState.getString("animeId");
            animeName = savedInstanceState.getString("animeName");
            episodeId = savedInstanceState.getString("episodeId");
            episodeName = savedInstanceState.getString("episodeName");
            animeType = savedInstanceState.getString("animeType");
            isCommentsClosed = savedInstanceState.getBoolean("isCommentsClosed", false);
            onSaveInstance = true;
        } else {
            onSaveInstance = false;
        }

        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setVisibility(View.GONE);
        // With a WebViewClient set, pages and redirects load inside this hidden view instead of
        // being handed to a browser.
        webView.setWebViewClient(new WebViewClient());

        initToolbar();

        // Three cases: a supplied list of two or more ids is used as is; a missing list is fetched
        // from Firestore; a list of zero or one id hides both arrows, since there is nowhere to
        // step.
        if (getIntent().getStringArrayListExtra("all_ids") != null &&
                getIntent().getStringArrayListExtra("all_ids").size() > 1) {
            allIds = getIntent().getStringArrayListExtra("all_ids");
        } else if (getIntent().getStringArrayListExtra("all_ids") == null) {
            loadAllEpisodes();
        } else {
            hideNavigationEpisodesItems();
        }

        userId = SharedPrefHelper.getUserId(this);
        // The last-watched write is only made for a signed-in user, because the collection path is
        // built from userId.
        if (userId != null) {
            updateLastWatchedAnime(animeId);
        }

        progressBar = findViewById(R.id.progress_bar);
        recyclerView = findViewById(R.id.server_recyclerview);
        dnsLayout = findViewById(R.id.dns_layout);
        dnsBtn = findViewById(R.id.dns_error_btn);
        layoutManager = new GridLayoutManager(this, 1);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        // The adapter is given items2, the grouped list with headers, so indices from its click
        // listener must be read against items2.
        adapter = new ServersAdapter(this, items2);
        recyclerView.setAdapter(adapter);

        initErrorLayout();

        // Without a connection the screen stops here: the retry button is hidden, no item listener
        // is set and checkDNS never runs.
        if (!StaticMethods.checkConnection(this)) {
            showError(getResources().getString(R.string.no_internet_connection), R.drawable.error_icon);
            errorBtn.setVisibility(View.GONE);
            return;
        }

        // checkDNS ends in loadData unless private DNS is active, in which case the DNS notice is
        // shown instead of the list.
        checkDNS();

        // Only an id list passed in the intent is seen here; a list fetched by loadAllEpisodes
        // arrives later, so its end arrows are not greyed at start. episodeId must be non-null.
        // Example: ids [e1, e2, e3] with episodeId e3 greys the next arrow; with e1 it greys the
        // previous one.
        if (allIds != null && allIds.size() > 0) {
            if (episodeId.equals(allIds.get(allIds.size() - 1))) {
                deactivateNextEpisodeArrow();
            } else if (episodeId.equals(allIds.get(0))) {
                deactivatePreviousEpisodeArrow();
            }
        }

        adapter.setOnItemClickListener(new ServersAdapter.onItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // lastPosition is stored before the range check, so openStreamActivity later reads
                // the quality of this row.
                lastPosition = position;
                if (position >= 0 && position < items2.size()) {
                    // The entry with this fixed name responds only once its button has been
                    // enabled, which showServerError does for the last row of items2 when every
                    // loaded server has failed. It then opens StreamWebActivity with its link as
                    // bunny_video_id; before that it only shows a toast.
                    if (((ServerModel) items2.get(position)).getName().equals("سيرفر احتياطي")) {
                        if (((ServerModel) items2.get(position)).isBtnEnabled()) {
                            Intent i = new Intent(ServersActivity.this, StreamWebActivity.class);
                            i.putExtra("bunny_video_id", ((ServerModel) items2.get(position)).getLink());
                            startActivity(i);
                        } else {
                            Toast.makeText(ServersActivity.this, "يتم تفعيل السيرفر الاحتياطي عند عطل جميع السيرفرات الأخري", Toast.LENGTH_SHORT).show();
                        }
                    } else if ("BU".equals(((ServerModel) items2.get(position)).getName())) {
                        ((ServerModel) items2.get(position)).setStatusImageId(R.drawable.check_mark_icon_green);
                        // BU links are played exactly as stored, with no page fetch or marker
                        // parsing; the row is marked green before the player opens.
                        adapter.notifyItemChanged(position);
                        openServerOkDialog(((ServerModel) items2.get(position)).getLink());
                    } else if (((ServerModel) items2.get(position)).isDirect_link()) {
                        if (((ServerModel) items2.get(position)).getOriginal_link() != null) {
                            webView.loadUrl(((ServerModel) items2.get(position)).getOriginal_link());
                        }
                        ((ServerModel) items2.get(position)).setStatusImageId(R.drawable.check_mark_icon_green);
                        adapter.notifyItemChanged(position);
                        openServerOkDialog(((ServerModel) items2.get(position)).getLink());
                    } else {
                        // All other servers need marker words to extract the video link. The
                        // loading dialog cannot be cancelled, so it stays up until loadPage or a
                        // failure path calls hideLoadingDialog.
                        showLoadingDialog();
                        loadCurrentServerWords(position);
                    }
                }
            }
        });
    }

    /**
     * Reads the episodes array from the summary document and appends each doc_id in array order.
     * Entries without doc_id are skipped, and a missing array leaves allIds empty, which makes
     * both arrow actions return early. Ids are appended rather than replacing existing ones.
     */
    private void loadAllEpisodes() {
        FirebaseFirestore.getInstance().document("anime_list/" + animeId + "/episodes_summery/summery")
                .get().addOnSuccessListener(doc -> {
                    List<Map<String, Object>> episodes = (List<Map<String, Object>>) doc.get("episodes");
                    if (episodes == null) return;
                    for (Map<String, Object> map : episodes) {
                        Object id = map.get("doc_id");
                        if (id != null) {
                            allIds.add(id.toString());
                        }
                    }
                });
    }

    /**
     * Algolia is chosen only when both its key and app id are stored and non-blank; otherwise the
     * Firestore settings document is used.
     */
    private void loadCurrentServerWords(int position) {
        final String algoliaApiKey2 = SharedPrefHelper.getStringData(this, "algolia_api_key2");
        final String algoliaAppId2 = SharedPrefHelper.getStringData(this, "algolia_app_id2");
        final boolean hasAlgoliaSettings = algoliaApiKey2 != null && !algoliaApiKey2.trim().isEmpty()
                && algoliaAppId2 != null && !algoliaAppId2.trim().isEmpty();

        if (hasAlgoliaSettings) {
            loadCurrentServerWordsFromAlgolia(position);
        } else {
            loadCurrentServerWordsFromFirestore(position);
        }
    }

    /**
     * Looks up the object whose id is the server name in the servers index and maps its JSON to
     * ServerWords with Gson. Missing settings, a request error, a null object and a parse
     * exception each fall through to the Firestore lookup.
     */
    private void loadCurrentServerWordsFromAlgolia(int position) {
        final String searchApiKey = SharedPrefHelper.getStringData(this, "algolia_api_key2");
        final String appId = SharedPrefHelper.getStringData(this, "algolia_app_id2");

        // Checks the raw values for null or empty only; the caller has already rejected blank
        // ones.
        if (searchApiKey == null || appId == null || searchApiKey.isEmpty() || appId.isEmpty()) {
            loadCurrentServerWordsFromFirestore(position);
            return;
        }
        final Client client = new Client(appId, searchApiKey);
        final Index index = client.getIndex("servers");

        index.getObjectAsync(((ServerModel) items2.get(position)).getName(), null, new CompletionHandler() {
            @Override
            public void requestCompleted(JSONObject jsonObject, AlgoliaException e) {
                if (e != null) {
                    loadCurrentServerWordsFromFirestore(position);
                    return;
                }
                if (jsonObject == null) {
                    loadCurrentServerWordsFromFirestore(position);
                    return;
                }
                try {
                    Gson gson = new Gson();
                    currentServerWords = gson.fromJson(jsonObject.toString(), ServerWords.class);
                    loadPage(position, currentServerWords);
                } catch (Exception ex) {
                    android.util.Log.e("ALGOLIA_SETTINGS", "Settings parse error", ex);
                    loadCurrentServerWordsFromFirestore(position);
                }
            }
        });
    }

    /**
     * Reads the document named after the server in Settings/servers/servers. A document without
     * word1, or a failed read, only hides the dialog: the row is not marked as failed and
     * errorCounter is unchanged.
     */
    private void loadCurrentServerWordsFromFirestore(int position) {
        FirebaseFirestore.getInstance().collection("Settings/servers/servers")
                .document(((ServerModel) items2.get(position)).getName()).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            if (task.getResult().getString("word1") != null) {
                                currentServerWords = task.getResult().toObject(ServerWords.class);
                                loadPage(position, currentServerWords);
                            } else {
                                hideLoadingDialog();
                            }
                        } else {
                            hideLoadingDialog();
                        }
                    }
                });
    }

    /**
     * Menu items 1 and 2 are the previous and next arrows, the same indices the arrow activate and
     * deactivate helpers change.
     */
    private void hideNavigationEpisodesItems() {
        MenuItem menuItem = toolbar.getMenu().getItem(1);
        MenuItem menuItem2 = toolbar.getMenu().getItem(2);
        menuItem.setVisible(false);
        menuItem2.setVisible(false);
        toolbar.invalidate();
    }

    /**
     * Nothing is loaded when ads are off or servers_ad is false. With AppLovin as provider and
     * AdsManager allowing an ad, the type Inter loads an interstitial and Reward a rewarded ad.
     * Any other type picks one at random, nextInt(2) giving 0 for interstitial and 1 for rewarded.
     * With another provider, the AppLovin interstitial is used only on devices without Google Play
     * Services.
     */
    private void loadAd() {
        if (!showAds) {
            return;
        }

        if (SharedPrefHelper.getBooleanData(this, "servers_ad")) {
            if (SharedPrefHelper.getStringData(this, SharedPrefHelper.ADS_PROVIDER).equals("applovin")) {
                if (AdsManager.shouldShowAd(this)) {
                    if (AdsManager.getAdType(this).equals("Inter")) {
                        loadApplovinAd();
                    } else if (AdsManager.getAdType(this).equals("Reward")) {
                        initApplovinRewardedAd();
                    } else {
                        int n = new Random().nextInt(2);
                        if (n == 0) {
                            loadApplovinAd();
                        } else {
                            initApplovinRewardedAd();
                        }
                    }
                }
            } else if (!hasGooglePlayServices(this)) {
                loadApplovinAd();
            }
        }
    }

    /**
     * Decides whether the server list may load. Below API 24, without a ConnectivityManager, or
     * with the block_dns preference off, it loads at once; any exception while checking also falls
     * back to loading.
     */
    private void checkDNS() {
        try {
            if (Build.VERSION.SDK_INT < 24) {
                loadData();
                return;
            }

            ConnectivityManager cMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cMgr == null || !SharedPrefHelper.getBooleanData(this, "block_dns")) {
                loadData();
                return;
            }

            // Registered once and kept until onStop or loadEpisodeData unregisters it, so later
            // private-DNS changes can hide the list or start the load.
            if (!dnsCallbackRegistered) {
                dnsCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onLinkPropertiesChanged(@NonNull Network network,
                                                        @NonNull LinkProperties linkProperties) {
                        super.onLinkPropertiesChanged(network, linkProperties);
                        // Network callbacks do not arrive on the main thread, so every view update
                        // is posted to the UI thread.
                        runOnUiThread(() -> handleDnsState(linkProperties));
                    }

                    @Override
                    public void onLost(@NonNull Network network) {
                        super.onLost(network);
                        runOnUiThread(() -> {
                            // On loss the list and DNS notice are hidden only if no connection
                            // remains at all, since another network may still be up.
                            if (!StaticMethods.checkConnection(ServersActivity.this)) {
                                dnsLayout.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.GONE);
                            }
                        });
                    }
                };

                NetworkRequest request = new NetworkRequest.Builder().build();
                cMgr.registerNetworkCallback(request, dnsCallback);
                dnsCallbackRegistered = true;
            }

            // The active network is also checked right away. If a callback later reports the same
            // state, serversLoadStarted keeps loadData from starting a second query.
            Network activeNetwork = cMgr.getActiveNetwork();
            LinkProperties currentLinkProperties = cMgr.getLinkProperties(activeNetwork);
            handleDnsState(currentLinkProperties);

        } catch (Exception e) {
            loadData();
        }
    }

    /**
     * Private DNS can only be detected from API 28; below that, or with null link properties,
     * loading proceeds. When it is active, the list, spinner and error views are hidden and the
     * DNS notice offers the wireless settings screen. The load is not started, so it only begins
     * once the callback reports private DNS off.
     */
    private void handleDnsState(LinkProperties linkProperties) {
        boolean privateDnsActive = false;

        if (Build.VERSION.SDK_INT >= 28 && linkProperties != null) {
            privateDnsActive = linkProperties.isPrivateDnsActive();
        }

        if (privateDnsActive) {
            recyclerView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            errorLayout.setVisibility(View.GONE);
            dnsLayout.setVisibility(View.VISIBLE);

            // Errors while opening settings are swallowed so a device without that screen does not
            // crash here.
            dnsBtn.setOnClickListener(view -> {
                try {
                    startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
                } catch (Exception ignored) {}
            });
        } else {
            dnsLayout.setVisibility(View.GONE);
            loadData();
        }
    }

    /**
     * Runs once per episode: after the flag is set, further calls return until loadEpisodeData
     * clears it. Any earlier snapshot listener is removed first so the old episode's updates
     * cannot refill the cleared lists. A load_servers_type of summary reads the single summary
     * document; any other or missing value uses the live query.
     */
    private void loadData() {
        if (serversLoadStarted) {
            return;
        }
        serversLoadStarted = true;
        if (serversListener != null) {
            serversListener.remove();
            serversListener = null;
        }

        clearData();
        showLoading();

        if (SharedPrefHelper.getStringData(this, "load_servers_type") != null) {
            if (SharedPrefHelper.getStringData(this, "load_servers_type").equals("summary")) {
                loadSummaryServers();
            } else {
                loadAllServers2();
            }
        } else {
            loadAllServers2();
        }
    }

    /**
     * Writes a server timestamp to a document named by the anime id in the user's last-watched
     * collection; merge keeps any other fields already in that document.
     */
    private void updateLastWatchedAnime(String animeDocId) {
        if (animeDocId != null) {
            Map<String, Object> map = new HashMap<>();
            map.put("date", FieldValue.serverTimestamp());

            FirebaseFirestore.getInstance().collection(FireStoreHelper.getUserLastWatchedColRef(userId))
                    .document(animeDocId).set(map, SetOptions.merge());
        }
    }

    /**
     * Loads the server URL into the hidden WebView and also fetches it as a string with Ion, then
     * dispatches on the server name to the matching extractor. Any exception, including a null
     * result after a failed fetch or a marker word missing from the HTML, ends in showServerError.
     */
    private void loadPage(final int position, ServerWords currentServerWords) {
        // Guards the index access below when the list has been cleared before this call.
        if (items2.isEmpty()) {
            return;
        }
        webView.loadUrl(((ServerModel) items2.get(position)).getLink());

        Ion.with(getApplicationContext())
                .load(((ServerModel) items2.get(position)).getLink())
                .asString().setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result1) {
                        try {
                            // MF needs a second fetch. KF, ST and PD each have their own guarded
                            // call, and every other name uses the generic extractor under the
                            // outer catch.
                            switch (((ServerModel) items2.get(position)).getName()) {
                                case "MF":
                                    loadMFServer(result1, currentServerWords, position);
                                    break;
                                case "KF":
                                    try {
                                        loadKFServer(result1, currentServerWords, position);
                                    } catch (Exception ex) {
                                        showServerError(position);
                                    }
                                    break;
                                case "ST":
                                    try {
                                        loadSTServer(result1, currentServerWords, position);
                                    } catch (Exception ex) {
                                        showServerError(position);
                                    }
                                    break;
                                case "PD":
                                    try {
                                        loadServer(result1, currentServerWords, position);
                                    } catch (Exception ex) {
                                        showServerError(position);
                                    }
                                    break;
                                default:
                                    loadServer(result1, currentServerWords, position);
                            }
                        } catch (Exception ex) {
                            showServerError(position);
                        }
                    }
                });
    }

    /**
     * Marks a server as failed, and when open_browser is set also opens its raw link in a browser.
     * errorCounter rises only on the first failure of a row, so a broken server tapped twice
     * counts once. Example: with 3 loaded servers each failing once, the counter reaches 3 ==
     * items.size() and the last entry of items2 is enabled.
     */
    private void showServerError(int position) {
        if (((ServerModel) items2.get(position)).isOpen_browser()) {
            StaticMethods.openBrowser(ServersActivity.this, ((ServerModel) items2.get(position)).getLink());
        }
        if (((ServerModel) items2.get(position)).getStatusImageId() != R.drawable.error_icon_red) {
            errorCounter++;
        }

        ((ServerModel) items2.get(position)).setStatusImageId(R.drawable.error_icon_red);
        adapter.notifyItemChanged(position);
        hideLoadingDialog();

        if (errorCounter == items.size()) {
            ((ServerModel) items2.get(items2.size() - 1)).setBtnEnabled(true);
            adapter.notifyItemChanged(items2.size() - 1);
        }
    }

    private void loadKFServer(String result, ServerWords currentServerWords, int position) {
        android.util.Log.e("errorTag", result);
        String tillWord = currentServerWords.getWord1();
        String afterWord = currentServerWords.getWord2();
        String string2 = removeTillWord(result, tillWord);
        String string3 = removeAfterWord(string2, afterWord);
        // Both words are removed wherever they occur, not only at the ends, so a word that also
        // appears inside the link is cut out of it too. Dropping "amp;" turns an HTML-escaped
        // "&amp;" into "&".
        String finalUri = string3.replace(tillWord, "").replace(afterWord, "");
        // KF needs host
        finalUri = "https://" + finalUri.replace("amp;", "");

        hideLoadingDialog();
        ((ServerModel) items2.get(position)).setStatusImageId(R.drawable.check_mark_icon_green);
        adapter.notifyItemChanged(position);

        openServerOkDialog(finalUri);
    }

    private void loadServer(String result, ServerWords currentServerWords, int position) {
        android.util.Log.e("resultTag", result);
        final String tillWord = currentServerWords.getWord1();
        final String afterWord = currentServerWords.getWord2();
        String string2 = removeTillWord(result, tillWord);
        String string3 = removeAfterWord(string2, afterWord);
        String finalUri = string3.replace(tillWord, "").replace(afterWord, "");

        hideLoadingDialog();
        ((ServerModel) items2.get(position)).setStatusImageId(R.drawable.check_mark_icon_green);
        adapter.notifyItemChanged(position);
        // HTML-escaped &amp; in the link becomes &; this happens after the row is already marked
        // green.
        finalUri = finalUri.replace("amp;", "");

        openServerOkDialog(finalUri);
    }

    /**
     * The extracted text holds an assignment. Only what follows the first = is kept and trimmed,
     * or the whole text when there is no =, since -1 plus one is 0. Example: " id=abc123 " becomes
     * abc123. A + in the value is rejected: the user is asked to retry and the row is marked
     * neither green nor failed.
     */
    private void loadSTServer(String result, ServerWords currentServerWords, int position) {
        String tillWord = currentServerWords.getWord1();
        String afterWord = currentServerWords.getWord2();
        String string2 = removeTillWord(result, tillWord);
        String string3 = removeAfterWord(string2, afterWord);
        String finalUri = string3.replace(tillWord, "").replace(afterWord, "");
        finalUri = finalUri.substring(finalUri.indexOf("=") + 1).trim();
        if (finalUri.contains("+")) {
            android.util.Log.e("errorTag", finalUri);
            Toast.makeText(this, "حاول مرة اخري", Toast.LENGTH_SHORT).show();
            hideLoadingDialog();
            return;
        }
        // Only a settings record named ST turns the value into the host's download URL; any other
        // name reaching here passes the value on unchanged.
        if (currentServerWords.getName().equals("ST")) {
            finalUri = "https://streamtape.com/get_video?id=" + finalUri + "&dl=1";
        }

        hideLoadingDialog();
        ((ServerModel) items2.get(position)).setStatusImageId(R.drawable.check_mark_icon_green);
        adapter.notifyItemChanged(position);

        openServerOkDialog(finalUri);
    }

    /**
     * First stage: markers word1 and word2 locate a link without a scheme in the page. It is
     * trimmed and handed to loadMFServer2 for a second fetch.
     */
    private void loadMFServer(String result, ServerWords currentServerWords, int position) {
        android.util.Log.e("errorTag", result);
        String tillWord = currentServerWords.getWord1();
        String afterWord = currentServerWords.getWord2();
        String string2 = removeTillWord(result, tillWord);
        String string3 = removeAfterWord(string2, afterWord);
        String newLink = string3.replace(tillWord, "").replace(afterWord, "").trim();
        // MF needs host
        loadMFServer2(newLink, currentServerWords, position);
    }

    private void loadMFServer2(String newLink, ServerWords currentServerWords, final int position) {
        Ion.with(getApplicationContext())
                .load("https://" + newLink.substring(0, newLink.length() - 1)).asString().setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result1) {
                        try {
                            String tillWord = currentServerWords.getWord3();
                            String afterWord = currentServerWords.getWord4();
                            String string2 = removeTillWord(result1, tillWord);
                            String string3 = removeAfterWord(string2, afterWord);
                            String finalUri = string3.replace(tillWord, "").replace(afterWord, "");

                            hideLoadingDialog();
                            ((ServerModel) items2.get(position)).setStatusImageId(R.drawable.check_mark_icon_green);
                            adapter.notifyItemChanged(position);

                            openServerOkDialog(finalUri);
                        } catch (Exception ex) {
                            // Here the server page is opened in a browser on every failure,
                            // whereas showServerError checks open_browser first; the counting and
                            // enabling of the last entry match showServerError.
                            StaticMethods.openBrowser(ServersActivity.this, ((ServerModel) items2.get(position)).getLink());
                            if (((ServerModel) items2.get(position)).getStatusImageId() != R.drawable.error_icon_red) {
                                errorCounter++;
                            }
                            ((ServerModel) items2.get(position)).setStatusImageId(R.drawable.error_icon_red);
                            adapter.notifyItemChanged(position);
                            hideLoadingDialog();
                            if (errorCounter == items.size()) {
                                ((ServerModel) items2.get(items2.size() - 1)).setBtnEnabled(true);
                                adapter.notifyItemChanged(items2.size() - 1);
                            }
                        }
                    }
                });
    }

    /**
     * Every resolved URL passes through here on its way to openStreamActivity.
     */
    private void openServerOkDialog(String finalUri) {
        openStreamActivity(finalUri);
    }

    private void openStreamActivity(String finalUri) {
        // افتح عبر البلاير الخارجي لو المستخدم اختاره والجهاز ليس تلفاز ويدعم خدمات جوجل
        boolean usePlayer = SharedPrefHelper.getStringData(this, "where_to_watch")
                .equals("player")
                && !StaticMethods.isAndroidTV(this)
                && ServersActivity.hasGooglePlayServices(this);
        if (usePlayer) {
            // Each parameter is URL-encoded on its own. callback_action carries the same action
            // string the receiver registered in onStart listens for, and start_position is always
            // 0.
            Uri deepUri = Uri.parse("anime_witcher://play?" +
                    "url="           + Uri.encode(finalUri)    + "&" +
                    "anime_id="      + Uri.encode(animeId)      + "&" +
                    "anime_name="    + Uri.encode(animeName)    + "&" +
                    "episode_id="    + Uri.encode(episodeId)    + "&" +
                    "episode_name="  + Uri.encode(episodeName) + "&" +
                    "episode_title="  + Uri.encode(episodeTitle)  + "&" +                    "start_position=0&" +
                    "callback_package=" + Uri.encode(getPackageName()) + "&" +
                    "callback_action="  + Uri.encode("com.dravinor.witcher.VIDEO_PROGRESS")
            );

            Intent intent = new Intent(Intent.ACTION_VIEW, deepUri);
            // Pinning the intent to one package makes resolveActivity return null unless that
            // player is installed. In that case, if the activity is still alive, a dialog offers
            // the store page or the player's website.
            intent.setPackage("com.awystudio.awplayer");

            PackageManager pm = getPackageManager();
            if (intent.resolveActivity(pm) != null) {
                startActivity(intent);
            } else if (!isFinishing()) {
                WitcherDialog witcherDialog = new WitcherDialog();
                witcherDialog.openConfirmDialog4(this,
                        "تنبيه",
                        "لتشغيل او تحميل الحلقة، يجب تثبيت تطبيق المشاهدة والتحميل الرسمي:\n\n«AW Player»\n\nيرجى تثبيته من متجر Google Play للمتابعة.",
                        "تحميل من جوجل بلاي",
                        "تحميل من الموقع الرسمي",
                        true, true).show();
                witcherDialog.setOnClickListener(new WitcherDialog.onClickListener() {
                    @Override
                    public void onConfirmClicked() {
                        openPlayStore("com.awystudio.awplayer");
                    }

                    @Override
                    public void onCancelClicked() {
                        StaticMethods.openBrowser(ServersActivity.this, "https://www.player-site.example/");
                    }
                });
            }

        } else {
            // Built-in player path. The quality extra comes from items2 at lastPosition, the row
            // last tapped, so that index must still hold a ServerModel when a resolved URL
            // arrives.
            Intent i = new Intent(this, VideoPlayerActivity.class);
            i.putExtra("temp_video_uri", finalUri);
            i.putExtra("episode_id", episodeId);
            i.putExtra("episode_name", episodeName);
            i.putExtra("anime_id", animeId);
            i.putExtra("anime_name", animeName);
            i.putExtra("quality", ((ServerModel) items2.get(lastPosition)).getQuality());
            if (animeType != null) {
                i.putExtra("anime_type", animeType);
            }
            i.putExtra("video_title", animeName);
            i.putExtra("video_title2", episodeName);
            // The poster extra is forwarded from this screen's own intent only when present.
            if (getIntent().getStringExtra("poster") != null) {
                i.putExtra("poster", getIntent().getStringExtra("poster"));
            }
            startActivity(i);
        }
    }

    /**
     * يتحقق إن كان الجهاز يدعم Google Play Services
     */
    public static boolean hasGooglePlayServices(Context context) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int result = apiAvailability.isGooglePlayServicesAvailable(context);
        // Any status other than SUCCESS, such as an update being required or the services being
        // disabled, counts as unavailable.
        return (result == ConnectionResult.SUCCESS);
    }

    /** يفتح Play Store على صفحة التطبيق */
    public void openPlayStore(String packageName) {
        Uri uri = Uri.parse("market://details?id=" + packageName);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            // لو مفيش Play Store يفتح المتصفح
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }
    }


    /**
     * Returns input from the first occurrence of word onward, keeping word itself. It throws
     * StringIndexOutOfBoundsException when word is absent (indexOf -1) and NullPointerException
     * for null input. Example: ("abcSTARTx", "START") gives "STARTx".
     */
    public String removeTillWord(String input, String word) {
        return input.substring(input.indexOf(word));
    }

    /**
     * Returns input up to, but not including, the first occurrence of word; an absent word gives
     * indexOf -1 and substring throws. Example: ("STARTxEND!", "END") gives "STARTx".
     */
    public String removeAfterWord(String input, String word) {
        return input.substring(0, input.indexOf(word));
    }

    /**
     * Reads the servers array from the episode's servers2/all_servers document and builds one
     * ServerModel per map. Boolean.TRUE.equals makes missing or non-boolean flags read as false. A
     * failed read, a missing document, or any exception while mapping, including a missing array,
     * falls back to the live query. No listener is kept, so later changes to this document are not
     * reflected.
     */
    private void loadSummaryServers() {
        items.clear();
        items2.clear();

        FirebaseFirestore.getInstance().collection("anime_list/" + animeId + "/episodes/" + episodeId + "/servers2")
                .document("all_servers").get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            if (task.getResult().exists()) {
                                try {
                                    List<Map<String, Object>> rawList =
                                            (List<Map<String, Object>>) task.getResult().get("servers");

                                    for (Map<String, Object> item : rawList) {
                                        ServerModel s = new ServerModel();
                                        s.setName((String) item.get("name"));
                                        s.setQuality((String) item.get("quality"));
                                        s.setLink((String) item.get("link"));
                                        s.setOpen_browser(Boolean.TRUE.equals(item.get("open_browser")));
                                        s.setDirect_link(Boolean.TRUE.equals(item.get("direct_link")));

                                        // لو الاسم "PD" نضيف وصف "الأسرع"
                                        if ("PD".equals(s.getName())) {
                                            s.setDescription("الأسرع");
                                        }

                                        items.add(s);
                                    }
                                    showResults();
                                } catch (Exception e) {
                                    loadAllServers2();
                                }
                            } else {
                                loadAllServers2();
                            }
                        } else {
                            loadAllServers2();
                        }
                    }
                });
    }

    private String getServersCol() {
        return "anime_list/" + animeId + "/episodes/" + episodeId + "/servers";
    }

    /**
     * Attaches a live listener to the episode's servers collection, limited to 20 visible
     * documents whose name is not empty. Firestore's not-equal filter also leaves out documents
     * with no name field. Each snapshot clears everything, errorCounter included, and rebuilds the
     * list, so red and green marks reset whenever the data changes. The registration is kept so
     * loadData and onDestroy can remove it.
     */
    private void loadAllServers2() {
        items.clear();
        items2.clear();

        serversListener = FirebaseFirestore.getInstance().collection(getServersCol())
                .whereNotEqualTo("name", "")
                .whereEqualTo("visible", true)
                .limit(20)
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(@Nullable QuerySnapshot value, @Nullable FirebaseFirestoreException error) {
                        if (error == null && value != null) {
                            clearData();
                            for (DocumentSnapshot documentSnapshot : value.getDocuments()) {
                                addObjectToItems(documentSnapshot);
                            }
                            showResults();
                        } else {
                            showError("لا يوجد بيانات", R.drawable.error_icon);
                            StaticMethods.printError(error.getMessage());
                        }

                    }
                });

    }

    /**
     * The dialog cannot be dismissed by the user, so every path after a call here must reach
     * hideLoadingDialog. It is skipped while the activity is finishing or destroyed, and only one
     * is shown at a time.
     */
    private void showLoadingDialog() {
        if (isFinishing() || isDestroyed()) return;
        // إذا كان الديالوج يظهر فعلاً لا تنشئ واحد جديد
        if (loadingDialog != null && loadingDialog.isShowing()) return;
        loadingDialog = new Dialog(this);
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.setContentView(R.layout.loading_dialog);
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }

    /**
     * Dismiss errors are ignored and the reference is always cleared, so the next
     * showLoadingDialog builds a new dialog.
     */
    private void hideLoadingDialog() {
        try {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        } catch (Exception ignored) {
        } finally {
            loadingDialog = null; // تفريغ
        }
    }

    /**
     * Pairs with onStart: the progress receiver registered there is removed here. The DNS callback
     * is unregistered too, so network changes while stopped no longer touch the list, and the
     * loading dialog is closed.
     */
    @Override
    public void onStop() {
        super.onStop();

        hideLoadingDialog();
        try {
            if (dnsCallbackRegistered && dnsCallback != null) {
                final ConnectivityManager cm =
                        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) cm.unregisterNetworkCallback(dnsCallback);
            }
        } catch (Exception ignored) {}
        dnsCallbackRegistered = false;
        dnsCallback = null;
        try { unregisterReceiver(videoProgressReceiver); } catch (Exception ignore) {}
    }

    /**
     * Rebuilds items2 in the fixed order 1080p, 720p, 480p, 360p, 240p, then the catch-all label.
     * One QualityModel header goes before the first server of each quality present, and load order
     * is kept within a group. Servers with any other quality value are not shown. Example: items
     * [A 720p, B 1080p, C 720p] gives [header 1080p, B, header 720p, A, C]. items2 is appended to,
     * so callers clear it first.
     */
    private void showResults() {
        boolean c1080p = false;
        boolean c720p = false;
        boolean c480p = false;
        boolean c360p = false;
        boolean c240p = false;
        boolean other = false;
        for (ServerModel serverModel : items) {
            if ("1080p".equals(serverModel.getQuality())) {
                if (!c1080p) {
                    QualityModel qualityModel = new QualityModel("1080p");
                    items2.add(qualityModel);
                    c1080p = true;
                }
                items2.add(serverModel);
            }
        }
        for (ServerModel serverModel : items) {
            if ("720p".equals(serverModel.getQuality())) {
                if (!c720p) {
                    QualityModel qualityModel = new QualityModel("720p");
                    items2.add(qualityModel);
                    c720p = true;
                }
                items2.add(serverModel);
            }
        }
        for (ServerModel serverModel : items) {
            if ("480p".equals(serverModel.getQuality())) {
                if (!c480p) {
                    QualityModel qualityModel = new QualityModel("480p");
                    items2.add(qualityModel);
                    c480p = true;
                }
                items2.add(serverModel);
            }
        }
        for (ServerModel serverModel : items) {
            if ("360p".equals(serverModel.getQuality())) {
                if (!c360p) {
                    QualityModel qualityModel = new QualityModel("360p");
                    items2.add(qualityModel);
                    c360p = true;
                }
                items2.add(serverModel);
            }
        }
        for (ServerModel serverModel : items) {
            if ("240p".equals(serverModel.getQuality())) {
                if (!c240p) {
                    QualityModel qualityModel = new QualityModel("240p");
                    items2.add(qualityModel);
                    c240p = true;
                }
                items2.add(serverModel);
            }
        }
        for (ServerModel serverModel : items) {
            if ("اخري".equals(serverModel.getQuality())) {
                if (!other) {
                    QualityModel qualityModel = new QualityModel("اخري");
                    items2.add(qualityModel);
                    other = true;
                }
                items2.add(serverModel);
            }
        }
        // The whole list is reported changed, then the spinner gives way to the list.
        adapter.notifyDataSetChanged();
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Servers whose link is "" are skipped. PD gets the same description as in loadSummaryServers.
     */
    private void addObjectToItems(DocumentSnapshot documentSnapshot) {
        // A null mapping result is ignored, as is any server whose link is the empty string.
        ServerModel serverModel = documentSnapshot.toObject(ServerModel.class);
        if (serverModel != null) {
            if (!serverModel.getLink().equals("")) {
                // لو الاسم "PD" نضيف وصف "الأسرع"
                if ("PD".equals(serverModel.getName())) {
                    serverModel.setDescription("الأسرع");
                }

                items.add(serverModel);
            }
        }
    }

    /**
     * Shows only the spinner; list, error and DNS views are hidden.
     */
    private void showLoading() {
        dnsLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
    }

    /**
     * Also resets errorCounter, so failure counting starts over with each new list.
     */
    private void clearData() {
        errorCounter = 0;
        items.clear();
        items2.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * The list is made INVISIBLE rather than GONE, so it keeps its space while the error views are
     * shown.
     */
    private void showError(String message, int imageId) {
        errorLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.GONE);
        errorImage.setImageResource(imageId);
        errorText.setText(message);

    }

    private void initErrorLayout() {
        errorLayout = findViewById(R.id.loading_error_layout);
        errorImage = findViewById(R.id.loading_error_image);
        errorText = findViewById(R.id.loading_error_message);
        errorBtn = findViewById(R.id.loading_error_btn);
        // Retry reloads the current episode document, which then reruns the DNS check and the
        // server load.
        errorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearData();
                showLoading();
                loadEpisodeData();
            }
        });
    }

    /**
     * Navigation closes the screen; menu actions open the anime page, the comments, the report
     * dialog, or step between episodes. Every branch of the menu handler returns false.
     */
    private void initToolbar() {
        toolbar = findViewById(R.id.material_toolbar);
        toolbar.setTitle(episodeName);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.setOnMenuItemClickListener(new androidx.appcompat.widget.Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.anime_page_menu_action) {
                    Intent intent = new Intent(ServersActivity.this, AnimeDetailsActivity.class);
                    intent.putExtra("doc_ref", FireStoreHelper.createAnimeDocRef(animeId));
                    intent.putExtra("name", animeName);
                    startActivity(intent);
                }

                if (item.getItemId() == R.id.comment_menu_action) {
                    // The flag comes from the intent, saved state, or the last loaded episode
                    // document.
                    if (isCommentsClosed) {
                        Toast.makeText(ServersActivity.this, "تم ايقاف التعليقات علي هذه الحلقة", Toast.LENGTH_SHORT).show();
                    } else {
                        final Intent i = new Intent(ServersActivity.this, CommentsActivity.class);
                        i.putExtra("animeId", animeId);
                        i.putExtra("anime_name", animeName);
                        i.putExtra("commentsColRef", "anime_list/" + animeId + "/episodes/" + episodeId + "/comments");
                        i.putExtra("episode_name", episodeName);
                        i.putExtra("episode_id", episodeId);
                        startActivity(i);
                    }
                } else if (item.getItemId() == R.id.report_episode_action) {
                    openReportDialog();
                } else if (item.getItemId() == R.id.arrow_right_menu_action) {
                    // Next-episode action: nothing happens offline, before allIds is filled, or on
                    // the last id. Moving forward means a previous episode exists, so the previous
                    // arrow is re-enabled first, and the next arrow is greyed if the new id is the
                    // last. Example: with [e1, e2, e3] at e2, the screen moves to e3 and greys
                    // next.
                    if (!StaticMethods.checkConnection(ServersActivity.this)) {
                        Toast.makeText(ServersActivity.this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    // قائمة الحلقات قد تكون فارغة أو لم تُحمّل بعد
                    if (allIds.isEmpty()) {
                        return false;
                    }
                    if (episodeId.equals(allIds.get(allIds.size() - 1))) {
                        return false;
                    } else {
                        activatePreviousEpisodeArrow();
                    }
                    onSaveInstance = false;
                    int lastPosition = allIds.indexOf(episodeId);
                    // Only episodeId changes here; the name, title and comments flag are refreshed
                    // when loadEpisodeData's read completes.
                    episodeId = allIds.get(lastPosition + 1);

                    showLoadingDialog();
                    loadEpisodeData();

                    if (episodeId.equals(allIds.get(allIds.size() - 1))) {
                        deactivateNextEpisodeArrow();
                    }
                    // The new episode is recorded as watched at once, before its data has loaded.
                    addToEpisodeWatched();
                } else if (item.getItemId() == R.id.arrow_left_menu_action) {
                    // Mirror of the next action: moves to the previous id, re-enables the next
                    // arrow, and greys the previous arrow on reaching the first id.
                    if (!StaticMethods.checkConnection(ServersActivity.this)) {
                        Toast.makeText(ServersActivity.this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    // قائمة الحلقات قد تكون فارغة أو لم تُحمّل بعد
                    if (allIds.isEmpty()) {
                        return false;
                    }
                    if (episodeId.equals(allIds.get(0))) {
                        return false;
                    } else {
                        activateNextEpisodeArrow();
                    }
                    onSaveInstance = false;
                    int lastPosition = allIds.indexOf(episodeId);
                    episodeId = allIds.get(lastPosition - 1);

                    showLoadingDialog();
                    loadEpisodeData();

                    if (episodeId.equals(allIds.get(0))) {
                        deactivatePreviousEpisodeArrow();
                    }
                    addToEpisodeWatched();
                }
                return false;
            }
        });

    }

    /**
     * Only for signed-in users who enabled saving watched episodes; it marks the current episodeId
     * of animeId as watched.
     */
    private void addToEpisodeWatched() {
        if (userId != null && SharedPrefHelper.getBooleanData(this, SharedPrefHelper.SAVE_WATCHED_EPISODES)) {
            FireStoreHelper.updateEpisodesWatched(userId, animeId, null, episodeId, true);
        }
    }

    /**
     * Index 1 is the previous-episode item. A grey icon marks the start of the list without
     * disabling the item, whose click handler checks the bounds itself.
     */
    private void deactivatePreviousEpisodeArrow() {
        toolbar.getMenu().getItem(1).setIcon(R.drawable.arrow_left_grey);
        toolbar.invalidate();
    }

    private void activatePreviousEpisodeArrow() {
        toolbar.getMenu().getItem(1).setIcon(R.drawable.arrow_left);
        toolbar.invalidate();
    }

    /**
     * Index 2 is the next-episode item; greyed the same way when the current id is the last.
     */
    private void deactivateNextEpisodeArrow() {
        toolbar.getMenu().getItem(2).setIcon(R.drawable.arrow_right_grey);
        toolbar.invalidate();
    }

    private void activateNextEpisodeArrow() {
        toolbar.getMenu().getItem(2).setIcon(R.drawable.arrow_right);
        toolbar.invalidate();
    }

    /**
     * Requires a signed-in user, since the report document is keyed by userId. The positive button
     * gets a null listener in the builder and its real handler is set in the show listener. That
     * replaces the default click handling, so a tap does not close the dialog; it closes only
     * after uploadReport succeeds.
     */
    private void openReportDialog() {
        if (userId == null) {
            Toast.makeText(this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
            return;
        }

        View view = LayoutInflater.from(this).inflate(R.layout.dialog_report, null);

        RadioGroup radioGroup = view.findViewById(R.id.reportRadioGroup);
        EditText editOther = view.findViewById(R.id.editOther);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("ابلاغ")
                .setView(view)
                .setPositiveButton("ارسال", null)
                .setNegativeButton("الغاء", (d, which) -> d.dismiss())
                .create();

        dialog.setOnShowListener(dialogInterface -> {

            Button sendButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

            // تعطيل الزر في البداية
            sendButton.setEnabled(false);

            // Any choice enables sending, except Other, which also needs non-blank text. Switching
            // to Other re-checks the current text. Example: choosing Other with an empty box keeps
            // the button off until a non-space character is typed.
            radioGroup.setOnCheckedChangeListener((group, checkedId) -> {

                sendButton.setEnabled(true);

                if (checkedId == R.id.radioOther) {
                    editOther.setVisibility(View.VISIBLE);
                    sendButton.setEnabled(editOther.getText().toString().trim().length() > 0);
                } else {
                    editOther.setVisibility(View.GONE);
                }
            });

            editOther.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    // Text changes only affect the button while Other is selected.
                    if (radioGroup.getCheckedRadioButtonId() == R.id.radioOther) {
                        sendButton.setEnabled(s.toString().trim().length() > 0);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {}
            });

            sendButton.setOnClickListener(v -> {

                String reportType = null;
                String customText = null;

                // The button is enabled only after a choice, so the checked id normally matches
                // one of these cases. customText stays null except for Other.
                switch (radioGroup.getCheckedRadioButtonId()) {

                    case R.id.radioWrong:
                        reportType = "wrong_episode";
                        break;

                    case R.id.radioSubtitle:
                        reportType = "subtitle_problem";
                        break;

                    case R.id.radioQuality:
                        reportType = "low_quality";
                        break;

                    case R.id.radioServer:
                        reportType = "servers_not_working";
                        break;

                    case R.id.radioSound:
                        reportType = "sound_problem";
                        break;

                    case R.id.radioOther:
                        reportType = "other";
                        customText = editOther.getText().toString().trim();
                        break;
                }

                uploadReport(reportType, customText, dialog);
            });
        });

        dialog.show();

        // The buttons exist only after show(), so their colors are set here.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(getResources().getColor(R.color.textColor));

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setTextColor(getResources().getColor(R.color.textColor2));
    }

    /**
     * Stores one report per user per episode, at episodes/<id>/reports/<userId>. If the existing
     * report has the same type, the user is told it was already sent; a different type overwrites
     * it with the new map. Example: an earlier low_quality report followed by sound_problem
     * replaces the document. The dialog closes only when the write succeeds.
     */
    private void uploadReport(String reportType, String customText, AlertDialog dialog) {

        Map<String, Object> reportMap = new HashMap<>();
        reportMap.put("report", reportType);
        reportMap.put("message", customText);
        reportMap.put("date", FieldValue.serverTimestamp());

        DocumentReference reportRef = FirebaseFirestore.getInstance()
                .document("anime_list/" + animeId + "/episodes/" + episodeId)
                .collection("reports")
                .document(userId);

        reportRef.get().addOnSuccessListener(snapshot -> {

            if (snapshot.exists() && Objects.requireNonNull(snapshot.getString("report")).equals(reportType)) {
                Toast.makeText(this, "لقد قمت بالابلاغ مسبقاً", Toast.LENGTH_SHORT).show();
            } else {

                reportRef.set(reportMap)
                        .addOnSuccessListener(unused -> {
                            Toast.makeText(this, "تم الارسال", Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                        })
                        .addOnFailureListener(e ->
                                Toast.makeText(this, "حدث خطأ", Toast.LENGTH_SHORT).show());
            }
        });
    }

    /**
     * Reloads the current episodeId. It drops the DNS callback and clears serversLoadStarted so
     * checkDNS can register again and loadData can run for the new episode. On success the name,
     * id, Arabic translated title and comments flag are refreshed, the toolbar title updated, and
     * checkDNS restarts the server load. A missing document only shows a toast.
     */
    private void loadEpisodeData() {
        // وقف أي NetworkCallback قديم قبل التحميل
        try {
            if (dnsCallbackRegistered && dnsCallback != null) {
                final ConnectivityManager cm =
                        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) cm.unregisterNetworkCallback(dnsCallback);
            }
        } catch (Exception ignored) {}
        dnsCallbackRegistered = false;
        dnsCallback = null;

        serversLoadStarted = false;

        FirebaseFirestore.getInstance()
                .collection("anime_list/" + animeId + "/episodes")
                .document(episodeId)
                .get()
                .addOnCompleteListener(task -> {
                    hideLoadingDialog();

                    if (!task.isSuccessful()) {
                        String msg = "حدث خطأ أثناء تحميل الحلقة";
                        if (task.getException() != null && task.getException().getMessage() != null) {
                            android.util.Log.e("ServersActivity", task.getException().getMessage());
                        }
                        Toast.makeText(ServersActivity.this, msg, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    DocumentSnapshot snapshot = task.getResult();
                    if (snapshot != null && snapshot.exists()) {
                        episodeName = snapshot.getString("name");
                        episodeId = snapshot.getId();

                        try {
                            // A title_translated value of another type throws ClassCastException,
                            // which is only printed and leaves the previous title in place.
                            Map<String, Object> titleMap = (Map<String, Object>) snapshot.get("title_translated");
                            if (titleMap != null && titleMap.get("ar") != null) {
                                episodeTitle = (String) titleMap.get("ar");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // A missing flag keeps the previous value.
                        Boolean commentsClosed = snapshot.getBoolean("comments_closed");
                        if (commentsClosed != null) {
                            isCommentsClosed = commentsClosed;
                        }
                        updateTitleName();
                        checkDNS();
                    } else {
                        Toast.makeText(ServersActivity.this, "لا يوجد حلقات!", Toast.LENGTH_SHORT).show();
                    }
                })
                .addOnFailureListener(e -> {
                    hideLoadingDialog();
                    android.util.Log.e("ServersActivity", "loadEpisodeData failed", e);
                    Toast.makeText(ServersActivity.this, "حدث خطأ أثناء تحميل الحلقة", Toast.LENGTH_SHORT).show();
                });
    }

    private void updateTitleName() {
        toolbar.setTitle(episodeName);
    }

    /**
     * Saves the ids, names, type and comments flag that onCreate restores. episodeTitle and the
     * server lists are not saved; the lists are reloaded.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("animeId", animeId);
        outState.putString("animeName", animeName);
        outState.putString("episodeId", episodeId);
        outState.putString("episodeName", episodeName);
        outState.putString("animeType", animeType);
        outState.putBoolean("isCommentsClosed", isCommentsClosed);
    }

    @Override
    protected void onResume() {
        super.onResume();


    }

    /**
     * Stops the Firestore listener so snapshots no longer reach this activity after it is
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (serversListener != null) {
            serversListener.remove();
            serversListener = null;
        }

    }

    /**
     * Also cancels any pending ad timeout so it cannot run after the dialog is closed.
     */
    private void hideLoadingAdDialog() {
        cancelAdLoadingTimeout();
        if (loadingAdDialog != null && loadingAdDialog.isShowing()) {
            loadingAdDialog.dismiss();
        }
    }

    /**
     * ---------------ApplovinRewardedAd------------------
     */
    public void initApplovinRewardedAd() {
        rewardedAd = AppLovinIncentivizedInterstitial.create(AppLovinSdk.getInstance(this));
        loadApplovinRewardedAd();
    }

    /**
     * Preloads a rewarded ad, creating the object if needed. A received ad is shown at once only
     * while the ad loading dialog is visible; otherwise it stays loaded for
     * showApplovinRewardedAd. On failure while offline the preload is retried, and on every
     * failure the timeout and the loading dialog are cleared.
     */
    public void loadApplovinRewardedAd() {
        if (rewardedAd == null) {
            rewardedAd = AppLovinIncentivizedInterstitial.create(AppLovinSdk.getInstance(this));
        }
        rewardedAd.preload(new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd ad) {
                cancelAdLoadingTimeout();
                if (loadingAdDialog != null && loadingAdDialog.isShowing()) {
                    showApplovinRewardedAd();
                }
            }

            @Override
            public void failedToReceiveAd(int errorCode) {
                if (!StaticMethods.checkConnection(ServersActivity.this)) {
                    loadApplovinRewardedAd();
                }
                cancelAdLoadingTimeout();
                hideLoadingAdDialog();
            }
        });
    }

    /**
     * Shows the ad only when one is ready; reward and playback events are not acted on. After the
     * ad closes, the next one is preloaded.
     */
    public void showApplovinRewardedAd() {
        hideLoadingAdDialog();
        if (rewardedAd != null && rewardedAd.isAdReadyToDisplay()) {
            rewardedAd.show(this, new AppLovinAdRewardListener() {
                @Override
                public void userRewardVerified(AppLovinAd appLovinAd, Map<String, String> map) {
                }

                @Override
                public void userRewardRejected(AppLovinAd appLovinAd, Map<String, String> map) {
                }

                @Override
                public void userOverQuota(AppLovinAd appLovinAd, Map<String, String> map) {
                }

                @Override
                public void validationRequestFailed(AppLovinAd appLovinAd, int i) {
                }
            }, new AppLovinAdVideoPlaybackListener() {
                @Override
                public void videoPlaybackBegan(AppLovinAd appLovinAd) {
                }

                @Override
                public void videoPlaybackEnded(AppLovinAd appLovinAd, double v, boolean b) {
                }
            }, new AppLovinAdDisplayListener() {
                @Override
                public void adDisplayed(AppLovinAd ad) {
                    hideLoadingAdDialog();
                }

                @Override
                public void adHidden(AppLovinAd appLovinAd) {
                    hideLoadingAdDialog();
                    loadApplovinRewardedAd();
                }
            });
        }
    }

    /**
     * Requests an interstitial from the ad service and shows it through interstitialAd as soon as
     * it arrives; a failed load is ignored. The display dialog is created right after the request
     * is issued and used inside the callback.
     */
    private void loadApplovinAd() {
        AppLovinSdk.getInstance(this).getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd appLovinAd) {
                interstitialAd.showAndRender(appLovinAd);
            }

            @Override
            public void failedToReceiveAd(int i) {
            }
        });
        interstitialAd = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(this), this);
    }

    /**
     * Removes a posted timeout, if any, and clears the reference so a second call does nothing.
     */
    private void cancelAdLoadingTimeout() {
        if (adTimeoutRunnable != null) {
            adTimeoutHandler.removeCallbacks(adTimeoutRunnable);
            adTimeoutRunnable = null;
        }
    }

    /**
     * Receives broadcasts whose action is the one passed as callback_action in the player deep
     * link. It shows the reported position as a toast, with 0 when the extra is missing; the local
     * episodeId shadows the field.
     */
    private BroadcastReceiver videoProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String episodeId = intent.getStringExtra("episode_id");
            long position = intent.getLongExtra("position", 0);
            Toast.makeText(context, String.valueOf(position), Toast.LENGTH_SHORT).show();

            if (episodeId == null) {
                return;
            }
        }
    };

    /**
     * Registered on every start and removed in onStop. From API 33 the export state must be
     * declared, and RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
     */
    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter("com.dravinor.witcher.VIDEO_PROGRESS");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(videoProgressReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(videoProgressReceiver, filter);
        }
    }
}
