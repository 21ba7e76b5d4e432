/*
 * Lists the download and stream servers for one anime episode and turns a tapped server into a
 * playable or downloadable link. onCreate reads the episode from the intent or the saved state,
 * then checkDNS starts loadData. loadData fills items either from a live Firestore query or from
 * one summary document, and showResults regroups items into items2, which is the list the adapter
 * draws. Tapping a row either uses the stored link or fetches the server page and extracts the
 * link between marker words, then passes it to openServerOkDialog to play, download or share. The
 * toolbar arrows walk through allIds, reload the episode through loadEpisodeData and re-enter the
 * same checkDNS, loadData and showResults path.
 */
package com.example.animewitcher.activites;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdService;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.example.animewitcher.R;
import com.example.animewitcher.adapters.ServersAdapter;
import com.example.animewitcher.episodes.servers.QualityModel;
import com.example.animewitcher.episodes.servers.ServerModel;
import com.example.animewitcher.models.ServerWords;
import com.example.animewitcher.utils.AdsManager;
import com.example.animewitcher.utils.EpisodeCounter;
import com.example.animewitcher.utils.FireStoreHelper;
import com.example.animewitcher.utils.RedirectResolver;
import com.example.animewitcher.utils.SharedPrefHelper;
import com.example.animewitcher.utils.StaticMethods;
import com.example.animewitcher.utils.TokenSigner;
import com.example.animewitcher.utils.UrlResolver;
import com.example.animewitcher.utils.WitcherDialog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsShowOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Screen for one episode's servers. It keeps two lists: items holds the raw ServerModel rows and
 * items2 holds the same rows grouped under quality headers. The adapter, click positions and
 * status icons all refer to items2, while the failure count is compared against items.
 */
public class ServersActivity extends AppCompatActivity {

    /**
     * bunnyServer is the link for the extra last row that showResults adds. It stays null when the
     * intent gives none, and then no such row exists.
     */
    private String animeName, episodeId, episodeName, animeId, userId, animeType, bunnyServer;
    /**
     * Raw server rows for the current episode, in the order the source returned them. showResults
     * copies them into items2, and items.size() is the target that errorCounter must reach.
     */
    private List<ServerModel> items = new ArrayList<>();
    /**
     * Display list shared with ServersAdapter. It mixes QualityModel headers and ServerModel rows,
     * so each position in it must be cast to the right type.
     */
    private List<Object> items2 = new ArrayList<>();
    private ProgressBar progressBar;
    RecyclerView recyclerView;
    RelativeLayout dnsLayout;
    MaterialButton dnsBtn;
    private ServersAdapter adapter;
    private GridLayoutManager layoutManager;
    private Dialog loadingDialog, serverOkDialog, downloadDialog;
    private boolean isCommentsClosed;
    private RelativeLayout errorLayout;
    private ImageView errorImage;
    private TextView errorText;
    private Button errorBtn;
    /**
     * Number of distinct server rows marked as failed. Each row counts only once because the
     * red-icon check runs before the increment. clearData resets it to zero on every reload.
     */
    private int errorCounter = 0;
    /**
     * Index of the chosen report reason, with -1 meaning none chosen. It is a field, so reopening
     * the report dialog preselects the last choice.
     */
    private int reportCheckedItem = -1;
    private AppLovinInterstitialAdDialog interstitialAd;
    /**
     * Episode ids in navigation order. It stays empty unless the intent supplied more than one id.
     */
    private ArrayList<String> allIds = new ArrayList<>();
    private EpisodeCounter episodeCounter;
    /**
     * True when the screen was rebuilt from saved state. loadAd returns early while it is set, and
     * moving to another episode clears it.
     */
    private boolean onSaveInstance = false;
    private MaterialToolbar toolbar;
    /**
     * Marker words for the last tapped server, read from the Settings/servers/servers document
     * named after that server.
     */
    private ServerWords currentServerWords;
    /**
     * Registration of the live servers query. It is removed before each new query and in
     * onDestroy, so only one listener feeds items at a time.
     */
    private ListenerRegistration serversListener;
    /**
     * Network callback registered by checkDNS. It is kept so the next checkDNS call or onDestroy
     * can unregister it.
     */
    private ConnectivityManager.NetworkCallback dnsCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_servers);

        // Counts this screen visit. The same counter later records ad requests and results.
        episodeCounter = new EpisodeCounter();
        episodeCounter.incrementServersPageCount();

        // Intent extras come first. Saved-state values below overwrite them, so a recreated screen
        // keeps the episode the user had moved to with the arrows, not the one it was opened with.
        if (getIntent() != null) {
            animeId = getIntent().getStringExtra("anime_id");
            animeName = getIntent().getStringExtra("anime_name");
            episodeId = getIntent().getStringExtra("episode_id");
            episodeName = getIntent().getStringExtra("episode_name");
            animeType = getIntent().getStringExtra("anime_type");
            bunnyServer = getIntent().getStringExtra("bunny_server");
            isCommentsClosed = getIntent().getBooleanExtra("comments_closed", false);
        }
        if (savedInstanceState != null) {
            animeId = savedInstanceState.getString("animeId");
            animeName = savedInstanceState.getString("animeName");
            episodeId = savedInstanceState.getString("episodeId");
            episodeName = savedInstanceState.getString("episodeName");
            animeType = savedInstanceState.getString("animeType");
            bunnyServer = savedInstanceState.getString("bunnyServer");
            isCommentsClosed = savedInstanceState.getBoolean("isCommentsClosed", false);
            // Marks a restored instance. Only the arrow handlers clear this flag again, and loadAd
            // checks it.
            onSaveInstance = true;
        } else onSaveInstance = false;

        // The toolbar must exist before hideNavigationEpisodesItems and the arrow helpers, because
        // they read its menu items by index.
        initToolbar();
        // A list with zero or one id cannot be navigated, so both arrows are hidden and allIds
        // stays an empty list.
        if (getIntent().getStringArrayListExtra("all_ids") != null && getIntent().getStringArrayListExtra("all_ids").size() > 1) {
            allIds = getIntent().getStringArrayListExtra("all_ids");
        } else hideNavigationEpisodesItems();

        // A null user id means nobody is signed in. In that case no last-watched or
        // watched-episode writes are made.
        userId = SharedPrefHelper.getUserId(this);
        if (userId != null) {
            updateLastWatchedAnime(animeId);
        }

        // The announcement is marked seen right after it is shown, whatever button is pressed, so
        // it appears at most once per install.
        if (!SharedPrefHelper.getBooleanData(this, "new_player_announcement_dialog_seen")) {
            showNewPlayerAnnouncement();
            SharedPrefHelper.saveBooleanData(this, "new_player_announcement_dialog_seen", true);
        }

        progressBar = findViewById(R.id.progress_bar);
        recyclerView = findViewById(R.id.server_recyclerview);
        dnsLayout = findViewById(R.id.dns_layout);
        dnsBtn = findViewById(R.id.dns_error_btn);
        layoutManager = new GridLayoutManager(this, 1);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        // The adapter holds items2 itself. Later changes to the list are made in place and
        // followed by notify calls, and the list is never replaced.
        adapter = new ServersAdapter(this, items2);
        recyclerView.setAdapter(adapter);
        initErrorLayout();

        // With no connection the screen shows the error with its retry button hidden and returns
        // early. The click listener is then never set and no data is requested.
        if (!StaticMethods.checkConnection(this)) {
            showError(getResources().getString(R.string.no_internet_connection), R.drawable.error_icon);
            errorBtn.setVisibility(View.GONE);
            return;
        }

        // Data loading starts from checkDNS, which either calls loadData at once or waits for the
        // network callback.
        checkDNS();

        // Greys out the arrow that has nowhere to go. For example, with ids [a, b, c] and episode
        // c, only the next arrow is greyed out. The two cases are exclusive, so a one-episode list
        // cannot reach this point because allIds would be empty.
        if (allIds != null && allIds.size() > 0) {
            if (episodeId.equals(allIds.get(allIds.size() - 1)))
                deactivateNextEpisodeArrow();
            else if (episodeId.equals(allIds.get(0)))
                deactivatePreviousEpisodeArrow();
        }

        adapter.setOnItemClickListener(new ServersAdapter.onItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Guards against positions that no longer exist, for example after a snapshot
                // event has emptied or rebuilt items2 between the tap and this callback.
                if (position >= 0 && position < items2.size()) {
                    // The row whose name matches this literal is the one showResults appends from
                    // bunnyServer. It opens StreamWebActivity with the stored link only once
                    // setBtnEnabled(true) has been applied. Otherwise a toast is shown.
                    if (((ServerModel) items2.get(position)).getName().equals("سيرفر احتياطي")) {
                        if (((ServerModel) items2.get(position)).isBtnEnabled()) {
                            Intent intent = new Intent(ServersActivity.this, StreamWebActivity.class);
                            intent.putExtra("bunny_video_id", ((ServerModel) items2.get(position)).getLink());
                            startActivity(intent);
                        } else
                            Toast.makeText(ServersActivity.this, "يتم تفعيل السيرفر الاحتياطي عند عطل جميع السيرفرات الأخري", Toast.LENGTH_SHORT).show();
                    } else if ("BU".equals(((ServerModel) items2.get(position)).getName())) {
                        ((ServerModel) items2.get(position)).setStatusImageId(R.drawable.check_mark_icon_green);
                        adapter.notifyItemChanged(position);
                        // BU rows already hold the final link. They are marked working straight
                        // away and their link goes through SignTokenAuth, which signs it only when
                        // the bu_auth_enabled preference is set.
                        openServerOkDialog(SignTokenAuth(((ServerModel) items2.get(position)).getLink()), ((ServerModel) items2.get(position)).getQuality(), position);
                    }
                    // Handle direct links directly
                    else if (((ServerModel) items2.get(position)).isDirect_link()) {
                        ((ServerModel) items2.get(position)).setStatusImageId(R.drawable.check_mark_icon_green);
                        adapter.notifyItemChanged(position);
                        openServerOkDialog(SignTokenAuth(((ServerModel) items2.get(position)).getLink()), ((ServerModel) items2.get(position)).getQuality(), position);
                    } else {
                        // Any other server needs its marker words first. The loading dialog stays
                        // up until loadPage's branch or showServerError dismisses it, or until
                        // this read fails or the document lacks word1.
                        showLoadingDialog();
                        FirebaseFirestore.getInstance()
                                .collection("Settings/servers/servers")
                                .document(((ServerModel) items2.get(position)).getName())
                                .get()
                                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                    @Override
                                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                        if (task.isSuccessful()) {
                                            // A document without word1 cannot be parsed, so the
                                            // tap ends with only the dialog dismissed and no
                                            // status change.
                                            if (task.getResult().getString("word1") != null) {
                                                currentServerWords = task.getResult().toObject(ServerWords.class);
                                                loadPage(position, currentServerWords);
                                            } else if (loadingDialog != null) loadingDialog.dismiss();
                                        } else if (loadingDialog != null) loadingDialog.dismiss();
                                    }
                                });
                    }
                }
            }
        });
    }

    /**
     * Returns the URL signed with the stored bu_auth_key when the bu_auth_enabled preference is
     * true, and the input URL unchanged otherwise. If TokenSigner throws, the unsigned URL is
     * returned, so the caller always gets a link.
     */
    private String SignTokenAuth(String url) {
        if (SharedPrefHelper.getBooleanData(ServersActivity.this, "bu_auth_enabled")) {
            TokenSigner tokenSigner = new TokenSigner();
            String signingKey = SharedPrefHelper.getStringData(ServersActivity.this, "bu_auth_key");
            String expirationTime = "28800";

            try {
                // The expiry string and the fixed extra arguments go to TokenSigner as they stand.
                // Its result replaces the link shown in the play and download dialog.
                return tokenSigner.signUrl(url, signingKey, expirationTime, null, false, "", null, null);

            } catch (Exception e) {
                System.out.println("Failed to sign");
            }
            return url;
        }
        return url;
    }


    /**
     * Binds the shared error panel. The retry button reloads the episode document before the
     * server list, so a changed episode name or id is picked up before checkDNS runs again.
     */
    private void initErrorLayout() {
        errorLayout = findViewById(R.id.loading_error_layout);
        errorImage = findViewById(R.id.loading_error_image);
        errorText = findViewById(R.id.loading_error_message);
        errorBtn = findViewById(R.id.loading_error_btn);
        errorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clearData empties both lists and resets errorCounter before the loading spinner
                // replaces the error panel.
                clearData();
                showLoading();
                loadEpisodeData();
            }
        });
    }

    /**
     * Records the episode as watched only when a user is signed in and the SAVE_WATCHED_EPISODES
     * preference is on. The arrow handlers call this after switching episodes.
     */
    private void addToEpisodeWatched() {
        if (userId != null && SharedPrefHelper.getBooleanData(ServersActivity.this, SharedPrefHelper.SAVE_WATCHED_EPISODES))
            FireStoreHelper.updateEpisodesWatched(userId, animeId, null, episodeId, true);
    }

    /**
     * On API 24 and later, with the block_dns preference set, loading is driven by a network
     * callback: every link-property change on a matching network calls loadData again, which
     * clears and rebuilds the list. Otherwise, or if anything here throws, loadData runs once at
     * once.
     */
    private void checkDNS() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

                if (cm != null && SharedPrefHelper.getBooleanData(ServersActivity.this, "block_dns")) {
                    NetworkRequest networkRequest = new NetworkRequest.Builder().build();
                    // Unregisters the previous callback first. loadEpisodeData calls checkDNS
                    // again on each episode change, and without this step every switch would add
                    // one more callback that reloads the list.
                    if (dnsCallback != null) cm.unregisterNetworkCallback(dnsCallback);
                    dnsCallback = null;
                    ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
                                @Override
                                public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                                    super.onLinkPropertiesChanged(network, linkProperties);
                                    // Network callbacks do not run on the main thread, and
                                    // loadData touches views and the adapter, so the call is
                                    // posted with runOnUiThread.
                                    runOnUiThread(() -> loadData());
                                }
                            };
                    cm.registerNetworkCallback(networkRequest, callback);
                    dnsCallback = callback;
                } else loadData();
            } else loadData();
        } catch (Exception e) {
            loadData();
        }
    }

    /**
     * Sets the title and wires the menu. The episode arrows rely on getItem(0) being previous and
     * getItem(1) being next in the toolbar menu.
     */
    private void initToolbar() {
        toolbar = findViewById(R.id.material_toolbar);
        toolbar.setTitle(episodeName);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if (item.getItemId() == R.id.anime_page_menu_action) {
                    Intent intent = new Intent(ServersActivity.this, AnimeDetailsActivity.class);
                    intent.putExtra("doc_ref", FireStoreHelper.createAnimeDocRef(animeId));
                    intent.putExtra("name", animeName);
                    startActivity(intent);
                } else if (item.getItemId() == R.id.report_episode_action) {
                    openReportDialog();
                } else if (item.getItemId() == R.id.arrow_right_menu_action) {
                    if (StaticMethods.checkConnection(ServersActivity.this)) {
                        // At the last id the tap is ignored. Otherwise the next id is taken from
                        // the current index plus one; if the current id is not in the list,
                        // indexOf returns -1 and index 0 is used.
                        if (episodeId.equals(allIds.get(allIds.size() - 1)))
                            return false;
                        else {
                            // Moving forward always leaves an earlier episode, so the previous
                            // arrow is re-enabled before the switch.
                            activatePreviousEpisodeArrow();
                            onSaveInstance = false;
                            int currentLocation = allIds.indexOf(episodeId);
                            // episodeId changes before the fetch completes. loadEpisodeData then
                            // reloads the title and servers for the new id, and
                            // addToEpisodeWatched records this id. For example, ids [a, b, c] at b
                            // become c, and the next arrow then greys out.
                            episodeId = allIds.get(currentLocation + 1);
                            showLoadingDialog();
                            loadEpisodeData();
                            if (episodeId.equals(allIds.get(allIds.size() - 1)))
                                deactivateNextEpisodeArrow();
                            addToEpisodeWatched();
                        }
                    } else
                        Toast.makeText(ServersActivity.this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
                } else if (item.getItemId() == R.id.arrow_left_menu_action) {
                    if (StaticMethods.checkConnection(ServersActivity.this)) {
                        if (episodeId.equals(allIds.get(0)))
                            return false;
                        else {
                            activateNextEpisodeArrow();
                            onSaveInstance = false;
                            int currentLocation = allIds.indexOf(episodeId);
                            // Mirror of the next-arrow branch: it steps back one index and
                            // re-enables the next arrow, since a later episode now exists.
                            episodeId = allIds.get(currentLocation - 1);
                            showLoadingDialog();
                            loadEpisodeData();
                            if (episodeId.equals(allIds.get(0)))
                                deactivatePreviousEpisodeArrow();
                            addToEpisodeWatched();
                        }
                    } else
                        Toast.makeText(ServersActivity.this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        });
    }

    private void hideNavigationEpisodesItems() {
        // Hides both episode arrows by position. It runs from onCreate before any arrow state is
        // set.
        MenuItem previousItem = toolbar.getMenu().getItem(0);
        MenuItem nextItem = toolbar.getMenu().getItem(1);
        previousItem.setVisible(false);
        nextItem.setVisible(false);
        toolbar.invalidate();
    }

    private void deactivateNextEpisodeArrow() {
        MenuItem nextEpisodeMenuItem = toolbar.getMenu().getItem(1);
        nextEpisodeMenuItem.setIcon(R.drawable.arrow_right_grey);
        toolbar.invalidate();
    }

    private void activatePreviousEpisodeArrow() {
        MenuItem previousEpisodeMenuItem = toolbar.getMenu().getItem(0);
        previousEpisodeMenuItem.setIcon(R.drawable.arrow_left);
        toolbar.invalidate();
    }

    private void deactivatePreviousEpisodeArrow() {
        MenuItem previousEpisodeMenuItem = toolbar.getMenu().getItem(0);
        previousEpisodeMenuItem.setIcon(R.drawable.arrow_left_grey);
        toolbar.invalidate();
    }

    private void activateNextEpisodeArrow() {
        MenuItem nextEpisodeMenuItem = toolbar.getMenu().getItem(1);
        nextEpisodeMenuItem.setIcon(R.drawable.arrow_right);
        toolbar.invalidate();
    }

    /**
     * Single-choice report dialog. The chosen index is stored in reportCheckedItem on each
     * selection, and send only uploads once a choice exists.
     */
    private void openReportDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("ابلاغ");
        String[] items = {"مشكلة في الصوت", "مشكلة في الترجمة", "السيرفرات لا تعمل", "الجودة ضعيفة", "الحلقة غير صحيحة"};
        builder.setSingleChoiceItems(items, reportCheckedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                reportCheckedItem = which;
            }
        });
        builder.setNegativeButton("الغاء", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("ارسال", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Pressing send with no choice shows a toast. The dialog is not dismissed in this
                // branch, unlike the send branch below.
                if (reportCheckedItem == -1)
                    Toast.makeText(ServersActivity.this, "اختر نوع الابلاغ", Toast.LENGTH_SHORT).show();
                else {
                    uploadReport();
                    dialog.dismiss();
                }
            }
        });
        AlertDialog customAlertDialog = builder.create();
        customAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button negativeButton = customAlertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                negativeButton.setTextColor(getResources().getColor(R.color.textColor2));
                Button positiveButton = customAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                positiveButton.setTextColor(getResources().getColor(R.color.textColor));
            }
        });
        customAlertDialog.show();
    }

    /**
     * Maps the chosen index 0 to 4 to a fixed report key in the same order as the dialog labels.
     * An index outside 0 to 4 leaves the key null.
     */
    private void uploadReport() {
        String report = null;
        switch (reportCheckedItem) {
            case 0:
                report = "sound_problem";
                break;
            case 1:
                report = "subtitle_problem";
                break;
            case 2:
                report = "servers_not_working";
                break;
            case 3:
                report = "low_quality";
                break;
            case 4:
                report = "wrong_episode";
                break;
        }
        Map<String, Object> reportMap = new HashMap<>();
        reportMap.put("report", report);
        reportMap.put("date", FieldValue.serverTimestamp());
        if (userId != null) {
            // The report document is keyed by the user id, so a second report by the same user on
            // the same episode overwrites the first. The toast is shown as soon as the write is
            // issued, without waiting for its result.
            FirebaseFirestore.getInstance()
                    .document("anime_list/" + animeId + "/episodes/" + episodeId)
                    .collection("reports")
                    .document(userId)
                    .set(reportMap);
            Toast.makeText(ServersActivity.this, "تم الارسال", Toast.LENGTH_SHORT).show();
        } else
            Toast.makeText(ServersActivity.this, "يجب تسجيل الدخول", Toast.LENGTH_SHORT).show();
    }

    /**
     * Live query over the episode's servers collection. Each snapshot event clears everything,
     * including errorCounter and status icons, and rebuilds the list, so a server-side change
     * while the screen is open resets any failure marks.
     */
    private void loadAllServers2() {
        items.clear();
        items2.clear();
        // Removes any earlier listener so two queries never append into the same lists.
        if (serversListener != null) serversListener.remove();
        // Keeps only documents with visible true and a name other than the empty string, capped at
        // 20. A Firestore not-equal filter also drops documents that lack the name field.
        serversListener = FirebaseFirestore.getInstance()
                .collection(getServersCol())
                .whereNotEqualTo("name", "")
                .whereEqualTo("visible", true)
                .limit(Long.parseLong("20"))
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(@Nullable QuerySnapshot value, @Nullable FirebaseFirestoreException error) {
                        if (error == null && value != null) {
                            clearData();
                            for (DocumentSnapshot item : value.getDocuments()) {
                                addObjectToItems(item);
                            }
                            showResults();
                        } else {
                            // An error event replaces the list with the error panel. The retry
                            // button then goes through loadEpisodeData, which starts a new query.
                            showError("لا يوجد بيانات", R.drawable.error_icon);
                            StaticMethods.printError(error.getMessage());
                        }
                    }
                });
    }

    /**
     * One-read alternative that takes every server from a servers array inside a single
     * all_servers document. A failed read, a missing document or any error while reading the array
     * falls back to the live query in loadAllServers2.
     */
    private void loadSummaryServers() {
        items.clear();
        items2.clear();
        FirebaseFirestore.getInstance()
                .collection("anime_list/" + animeId + "/episodes/" + episodeId + "/servers2")
                .document("all_servers")
                .get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            if (task.getResult().exists()) {
                                try {
                                    // A missing servers field gives a null list, so the loop
                                    // throws and the catch switches to loadAllServers2. Entries
                                    // that are not maps, or fields of the wrong type, end the same
                                    // way through a cast error.
                                    List<Map<String, Object>> servers = (List<Map<String, Object>>) task.getResult().get("servers");
                                    for (Map<String, Object> server : servers) {
                                        ServerModel serverModel = new ServerModel();
                                        serverModel.setName((String) server.get("name"));
                                        serverModel.setQuality((String) server.get("quality"));
                                        serverModel.setLink((String) server.get("link"));
                                        // Boolean.TRUE.equals treats a missing or non-boolean flag
                                        // as false instead of throwing on unboxing.
                                        serverModel.setOpen_browser(Boolean.TRUE.equals(server.get("open_browser")));
                                        serverModel.setDirect_link(Boolean.TRUE.equals(server.get("direct_link")));
                                        items.add(serverModel);
                                    }
                                    showResults();
                                } catch (Exception e) {
                                    loadAllServers2();
                                }
                            } else loadAllServers2();
                        } else loadAllServers2();
                    }
                });
    }

    private String getServersCol() {
        return "anime_list/" + animeId + "/episodes/" + episodeId + "/servers";
    }

    /**
     * Resets the screen to the loading state and picks the source: summary only when
     * load_servers_type is exactly summary, the live query in every other case, including when the
     * preference is unset.
     */
    final void loadData() {
        clearData();
        showLoading();
        // The live listener is removed even when the summary path is chosen, so live updates stop
        // once that path is taken.
        if (serversListener != null) serversListener.remove();
        if (SharedPrefHelper.getStringData(this, "load_servers_type") != null) {
            if (SharedPrefHelper.getStringData(this, "load_servers_type").equals("summary"))
                loadSummaryServers();
            else loadAllServers2();
        } else loadAllServers2();
    }

    /**
     * Adds a document only when it maps to a ServerModel with a non-empty link. Rows with an empty
     * link are left out of items and of the failure total.
     */
    private void addObjectToItems(DocumentSnapshot documentSnapshot) {
        ServerModel serverModel = documentSnapshot.toObject(ServerModel.class);
        if (serverModel != null && !serverModel.getLink().equals("")) {
            items.add(serverModel);
        }
    }

    /**
     * Shows the play and download choice for a resolved link. For a row flagged open_browser, the
     * stored server link, not finalUri, is also opened in the browser first.
     */
    private void openServerOkDialog(String finalUri, String serverQuality, int position) {
        if (((ServerModel) items2.get(position)).isOpen_browser())
            StaticMethods.openBrowser(this, ((ServerModel) items2.get(position)).getLink());

        serverOkDialog = new Dialog(this);
        serverOkDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        serverOkDialog.setContentView(R.layout.server_ok_dialog);

        ImageView playImage = serverOkDialog.findViewById(R.id.play_image),
                downloadImage = serverOkDialog.findViewById(R.id.download_image);
        TextView qualityText = serverOkDialog.findViewById(R.id.quality_text);

        qualityText.setText(serverQuality);
        playImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                serverOkDialog.dismiss();

                try {
                    // The saved player label selects the player. An unset preference gives a null
                    // string, and switching on null throws, so the catch falls back to the
                    // ask-every-time dialog. Any unknown label reaches the same dialog through
                    // default.
                    String playerVersion = SharedPrefHelper.getStringData(ServersActivity.this, "default_player_version2");
                    switch (playerVersion) {
                        case "المشغل السريع":
                            openStreamActivity(finalUri);
                            break;
                        case "مشغل MX Player":
                            if (!SharedPrefHelper.getBooleanData(ServersActivity.this, "mx_player_message_seen")) {
                                showMxPlayerMessage(finalUri);
                                SharedPrefHelper.saveBooleanData(ServersActivity.this, "mx_player_message_seen", true);
                            } else openMxPlayer(finalUri);
                            break;
                        default:
                            openAskEveryTimeDialog(finalUri);
                            break;
                    }
                } catch (Exception ignored) {
                    openAskEveryTimeDialog(finalUri);
                }

            }
        });
        downloadImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                serverOkDialog.dismiss();
                // The download choice gets the row position so downloadVideo can read the quality
                // for the file name.
                openDownloadDialog(finalUri, position);
            }
        });

        serverOkDialog.setCancelable(true);
        serverOkDialog.show();
    }

    /**
     * Lets the user pick a player for one link. It reuses the downloadDialog field, so only the
     * most recent of the two dialogs is referenced.
     */
    private void openAskEveryTimeDialog(String finalUri) {
        // MX Player is preceded by a one-time warning. Once mx_player_message_seen is stored,
        // later picks open it directly.
        downloadDialog = new Dialog(this);
        downloadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        downloadDialog.setContentView(R.layout.ask_where_to_watch_dialog);

        TextView mxPlayerOptionText, fastPlayerOptionText, otherOptionsText;
        mxPlayerOptionText = downloadDialog.findViewById(R.id.mx_player_option_text);
        fastPlayerOptionText = downloadDialog.findViewById(R.id.fast_player_option_text);
        otherOptionsText = downloadDialog.findViewById(R.id.other_options_text);

        mxPlayerOptionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadDialog.dismiss();
                if (!SharedPrefHelper.getBooleanData(ServersActivity.this, "mx_player_message_seen")) {
                    showMxPlayerMessage(finalUri);
                    SharedPrefHelper.saveBooleanData(ServersActivity.this, "mx_player_message_seen", true);
                } else openMxPlayer(finalUri);
            }
        });
        fastPlayerOptionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStreamActivity(finalUri);
                downloadDialog.dismiss();
            }
        });
        otherOptionsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadDialog.dismiss();
                sendLinkToOthers(finalUri);
            }
        });

        downloadDialog.setCancelable(true);
        downloadDialog.show();
    }

    /**
     * Downloads the tapped server's page and hands the HTML to the extractor chosen by the server
     * name. An empty items2 means the list was cleared while the server words were loading, so
     * nothing is fetched.
     */
    private void loadPage(int position, ServerWords serverWords) {
        if (items2.isEmpty())
            return;
        // The fetch error is not checked. A null result makes the extractor throw, which the catch
        // below turns into showServerError.
        Ion.with(getApplicationContext())
                .load(((ServerModel) items2.get(position)).getLink())
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        try {
                            // PD, ST and KF run only after the one-time browser note, with their
                            // own try blocks because they may run later from the dialog callback.
                            // AR, MF and WC, and the default extractor, run at once inside this
                            // try.
                            switch (((ServerModel) items2.get(position)).getName()) {
                                case "PD":
                                    showBrowserWarning(() -> {
                                        try {
                                            loadServer(result, serverWords, position);
                                        } catch (Exception e1) {
                                            showServerError(position);
                                        }
                                    });
                                    break;
                                case "ST":
                                    showBrowserWarning(() ->
                                    {
                                        try {
                                            loadSTServer(result, serverWords, position);
                                        } catch (Exception e1) {
                                            showServerError(position);
                                        }
                                    });
                                    break;
                                case "AR":
                                    loadArServer(result, serverWords, position);
                                    break;
                                case "KF":
                                    showBrowserWarning(() ->
                                    {
                                        try {
                                            loadKFServer(result, serverWords, position);
                                        } catch (Exception e1) {
                                            showServerError(position);
                                        }
                                    });
                                    break;
                                case "MF":
                                    loadMFServer(result, serverWords, position);
                                    break;
                                case "WC":
                                    loadWCServer(result, serverWords, position);
                                    break;
                                default:
                                    loadServer(result, serverWords, position);
                                    break;
                            }
                        } catch (Exception e1) {
                            // Catches failures of the immediate branches, including a marker word
                            // missing from the page, which makes the substring helpers throw.
                            showServerError(position);
                        }
                    }
                });
    }

    /**
     * Runs the action at once when browser_message_dialog_seen is set. Otherwise it shows the note
     * and runs the action only on confirm. The flag is saved as soon as the note is shown, so
     * dismissing it without confirming still stops it from appearing again.
     */
    private void showBrowserWarning(Runnable onConfirmAction) {
        if (isFinishing()) return;
        if (SharedPrefHelper.getBooleanData(this, "browser_message_dialog_seen")) {
            onConfirmAction.run();
        } else {
            WitcherDialog witcherDialog = new WitcherDialog();
            witcherDialog.openConfirmDialog(this, "ملاحظة!", "سيتم الآن فتح رابط السيرفر في المتصفح. يمكنك إغلاق المتصفح فورًا والعودة للتطبيق، وستجد المشاهدة والتحميل جاهزين.", "حسنا", false, false).show();
            witcherDialog.setOnClickListener(new WitcherDialog.onClickListener() {
                @Override
                public void onConfirmClicked() {
                    onConfirmAction.run();
                }

                @Override
                public void onCancelClicked() {
                }
            });
            SharedPrefHelper.saveBooleanData(this, "browser_message_dialog_seen", true);
        }
    }

    /**
     * Marks a row as failed and, when the number of failed rows equals the number of raw servers,
     * enables the last row of items2. For example, with three servers, the third distinct failure
     * makes errorCounter 3 equal items.size() 3.
     */
    private void showServerError(int position) {
        if (((ServerModel) items2.get(position)).isOpen_browser())
            StaticMethods.openBrowser(this, ((ServerModel) items2.get(position)).getLink());
        // Only a row that is not already red is counted, so tapping the same failed server again
        // does not push the count past the total.
        if (((ServerModel) items2.get(position)).getStatusImageId() != R.drawable.error_icon_red)
            errorCounter++;

        ((ServerModel) items2.get(position)).setStatusImageId(R.drawable.error_icon_red);
        adapter.notifyItemChanged(position);
        // loadingDialog must already exist here. Each caller reaches this point after
        // showLoadingDialog was called for the tap.
        if (loadingDialog.isShowing())
            loadingDialog.dismiss();
        // Enable the backup server once every server has failed
        if (errorCounter == items.size()) {
            ((ServerModel) items2.get(items2.size() - 1)).setBtnEnabled(true);
            adapter.notifyItemChanged(items2.size() - 1);
        }
    }

    /**
     * Opens the store app page for the package, and the store web page when no app handles the
     * market scheme.
     */
    public void openPlayStore(String packageName) {
        Uri webpage = Uri.parse("market://details?id=" + packageName);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(intent);
        } catch (android.content.ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Gets the text between word1 and word2, then follows redirects to the final download address
     * before showing the dialog.
     */
    private void loadWCServer(String result, ServerWords serverWords, int position) {
        Log.e("resultTag", result);
        // Extract the download link from the result
        String word1 = serverWords.getWord1();
        String word2 = serverWords.getWord2();

        // Worked case: with page text xx<a href="L">yy, word1 href=" and word2 "> , removeTillWord
        // gives href="L">yy and removeAfterWord gives href="L, and the replace calls then leave L.
        // replace removes every occurrence of each word, not only the first.
        String removeAfter = removeAfterWord(removeTillWord(result, word1), word2);
        String downloadLink = removeAfter.replace(word1, "").
                replace(word2, "");

        // Mark the server as working
        ((ServerModel) items2.get(position)).setStatusImageId(R.drawable.check_mark_icon_green);
        adapter.notifyItemChanged(position);

        // Resolve the final redirect URL
        RedirectResolver.getFinalDownloadUrl(downloadLink.replace("amp;", ""), new RedirectResolver.RedirectCallback() {
            @Override
            public void onResolved(String finalUrl) {
                // Resolver callbacks may come off the main thread, so dialog and adapter work is
                // posted with runOnUiThread.
                runOnUiThread(() -> {
                    if (loadingDialog.isShowing())
                        loadingDialog.dismiss();
                    openServerOkDialog(finalUrl, ((ServerModel) items2.get(position)).getQuality(), position);
                    Log.e("final url : ", finalUrl );
                });
            }

            @Override
            public void onError(Exception e) {
                // On failure the row, already marked green above, is switched to red and counted
                // by showServerError.
                runOnUiThread(() -> {
                    Toast.makeText(ServersActivity.this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    showServerError(position);
                });
            }
        });
    }

    /**
     * First of two steps. It pulls a host path from the server page and trims it, then
     * loadMFServer2 fetches that path and extracts the file link with word3 and word4.
     */
    private void loadMFServer(String result, ServerWords serverWords, int position) {
        Log.e("errorTag", result);
        String word1 = serverWords.getWord1();
        String word2 = serverWords.getWord2();
        String removedAfter = removeAfterWord(removeTillWord(result, word1), word2);
        String finalResult = removedAfter.replace(word1, "").replace(word2, "").trim();
        loadMFServer2(finalResult, serverWords, position);
    }

    private void loadMFServer2(String result, ServerWords serverWords, int position) {
        Ion.with(getApplicationContext())
                .load("https://" + (result.substring(0, result.length() - 1)))
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        try {
                            String word3 = serverWords.getWord3();
                            String word4 = serverWords.getWord4();
                            // Same cut as the first step, with the second pair of words applied to
                            // the second page.
                            String removedAfter = removeTillWord(result, word3);
                            String finalResult = removeAfterWord(removedAfter, word4).replace(word3, "").replace(word4, "");
                            if (loadingDialog.isShowing())
                                loadingDialog.dismiss();
                            ((ServerModel) items2.get(position)).setStatusImageId(R.drawable.check_mark_icon_green);
                            adapter.notifyItemChanged(position);
                            openServerOkDialog(finalResult, ((ServerModel) items2.get(position)).getQuality(), position);
                        } catch (Exception e1) {
                            // On any failure this branch always opens the stored link in the
                            // browser, whatever open_browser says. It then counts the failure the
                            // same way showServerError does.
                            StaticMethods.openBrowser(ServersActivity.this, ((ServerModel) items2.get(position)).getLink());
                            if (((ServerModel) items2.get(position)).getStatusImageId() != R.drawable.error_icon_red)
                                errorCounter++;
                            ((ServerModel) items2.get(position)).setStatusImageId(R.drawable.error_icon_red);
                            adapter.notifyItemChanged(position);
                            if (loadingDialog.isShowing())
                                loadingDialog.dismiss();
                            if (errorCounter == items.size()) {
                                ((ServerModel) items2.get(items2.size() - 1)).setBtnEnabled(true);
                                adapter.notifyItemChanged(items2.size() - 1);
                            }
                        }
                    }
                });
    }

    /**
     * Requests the page and ignores both the result and the error.
     */
    private void loadPageOnly(String link) {
        Ion.with(getApplicationContext())
                .load(link)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                    }
                });
    }

    /**
     * Narrows the page to the section that follows the label for the row's quality before looking
     * for word1. Qualities other than 480p, 720p and 1080p search the whole page.
     */
    private void loadArServer(String result, ServerWords serverWords, int position) {
        Log.e("resultTag", result);
        String word1 = serverWords.getWord1();
        String word2 = serverWords.getWord2();
        switch (((ServerModel) items2.get(position)).getQuality()) {
            case "480p":
                String word3 = "جودة منخفضة";
                result = removeTillWord(result, word3);
                break;
            case "720p":
                String word4 = "جودة متوسطة";
                result = removeTillWord(result, word4);
                break;
            case "1080p":
                String word5 = "جودة عالية [1080p]";
                result = removeTillWord(result, word5);
                break;
        }
        // Same word1 to word2 cut as the other extractors. The amp; removal below is applied
        // before the link is passed to UrlResolver.
        String removeAfter = removeAfterWord(removeTillWord(result, word1), word2);
        String downloadLink = removeAfter.replace(word1, "").
                replace(word2, "");

        ((ServerModel) items2.get(position)).setStatusImageId(R.drawable.check_mark_icon_green);
        adapter.notifyItemChanged(position);
        // The row turns green before resolution. Failure marks it as failed.
        UrlResolver.getFinalUrl(downloadLink.replace("amp;", ""), new UrlResolver.UrlCallback() {
            @Override
            public void onSuccess(String finalUrl) {
                // The dialog and adapter are updated on the main thread because the resolver's
                // callback thread is not fixed here.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingDialog.isShowing())
                            loadingDialog.dismiss();
                        openServerOkDialog(finalUrl, ((ServerModel) items2.get(position)).getQuality(), position);
                    }
                });
                Log.e("final url : ", finalUrl);
            }

            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> showServerError(position));
            }
        });
    }


    /**
     * Default extractor for servers without a dedicated branch. It cuts the link between word1 and
     * word2 and shows the dialog with no further request.
     */
    private void loadServer(String result, ServerWords serverWords, int position) {
        Log.e("resultTag", result);
        String word1 = serverWords.getWord1();
        String word2 = serverWords.getWord2();

        String removeAfter = removeAfterWord(removeTillWord(result, word1), word2);
        String downloadLink = removeAfter.replace(word1, "").
                replace(word2, "");
        if (loadingDialog.isShowing())
            loadingDialog.dismiss();
        ((ServerModel) items2.get(position)).setStatusImageId(R.drawable.check_mark_icon_green);
        adapter.notifyItemChanged(position);
        // Removing "amp;" turns HTML-escaped "&amp;" separators back into "&".
        openServerOkDialog(downloadLink.replace("amp;", ""), ((ServerModel) items2.get(position)).getQuality(), position);
    }

    /**
     * Offers three ways to download the resolved link: the system DownloadManager, the ADM app, or
     * a share chooser.
     */
    private void openDownloadDialog(String finalUri, int position) {
        downloadDialog = new Dialog(this);
        downloadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        downloadDialog.setContentView(R.layout.download_video_dialog);

        TextView directDownloadText = downloadDialog.findViewById(R.id.download_direct);
        TextView admText = downloadDialog.findViewById(R.id.download_adm);
        TextView anotherDownloadText = downloadDialog.findViewById(R.id.download_with_text);
        TextView downloadVideoMessage = downloadDialog.findViewById(R.id.download_video_dialog_message);

        // The prompt includes the current episode name, which loadEpisodeData refreshes after
        // arrow navigation.
        String message = "تحميل (" + episodeName + ") بواسطة؟";
        downloadVideoMessage.setText(message);

        directDownloadText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadDialog.dismiss();
                downloadVideo(finalUri, position);
            }
        });
        admText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadDialog.dismiss();
                // Sends the link to the ADM package. If it is not installed, sendLinkToApp opens
                // its store page instead.
                sendLinkToApp("com.dv.adm", finalUri);
            }
        });
        anotherDownloadText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadDialog.dismiss();
                sendLinkToOthers(finalUri);
            }
        });

        downloadDialog.setCancelable(true);
        downloadDialog.show();
    }

    /**
     * Queues a system download into the Movies folder. Any failure, such as a URI DownloadManager
     * rejects, only shows an error toast.
     */
    private void downloadVideo(String finalUri, int position) {
        try {
            DownloadManager.Request directDownload = new DownloadManager.Request(Uri.parse(finalUri));
            // Films are named without an episode part. For example, anime X, episode id 5 and
            // quality 720p give the title X 5 720p and the file X 5 720p.mp4, and a film with the
            // same values gives X 720p.mp4.
            if (animeType != null && animeType.equals("فيلم"))
                directDownload.setTitle(animeName + " " + ((ServerModel) items2.get(position)).getQuality());
            else
                directDownload.setTitle(animeName + " " + episodeId + " " + ((ServerModel) items2.get(position)).getQuality());
            directDownload.setDescription("جاري التحميل...");
            directDownload.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            String fileName;
            if (animeType != null && animeType.equals("فيلم"))
                fileName = animeName + " " + ((ServerModel) items2.get(position)).getQuality() + ".mp4";
            else
                fileName = animeName + " " + episodeId + " " + ((ServerModel) items2.get(position)).getQuality() + ".mp4";
            directDownload.setDestinationInExternalPublicDir(Environment.DIRECTORY_MOVIES, "Anime Witcher Downloads/" + fileName);
            DownloadManager manager2 = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            manager2.enqueue(directDownload);
            Toast.makeText(ServersActivity.this, "جاري التحميل...", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(ServersActivity.this, "خطأ في التحميل", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the link in one named app. When that app cannot handle it, the user is sent to its
     * store page.
     */
    private void sendLinkToApp(String packageName, String finalUri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(finalUri));
            intent.setPackage(packageName);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            openPlayStore(packageName);
        }
    }

    /**
     * Shares the link as plain text through the system chooser, so any app can receive it.
     */
    private void sendLinkToOthers(String finalUri) {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, finalUri);
            startActivity(Intent.createChooser(shareIntent, "Share Video"));
        } catch (Exception e) {
            Toast.makeText(ServersActivity.this, "خطأ في المشاركة", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Extracts an assignment between word1 and word2 and keeps the part after the first equals
     * sign. With no equals sign, indexOf gives -1 and the whole trimmed text is kept.
     */
    private void loadSTServer(String result, ServerWords serverWords, int position) {
        String word1 = serverWords.getWord1();
        String word2 = serverWords.getWord2();
        result = removeAfterWord(removeTillWord(result, word1), word2);
        String finalResult = result.replace(word1, "").replace(word2, "");
        result = finalResult;
        String downloadLink = result.substring(result.indexOf("=") + 1).trim();
        // A value containing a plus sign is refused with a retry toast. The row is neither marked
        // red nor counted, so it does not help enable the last row.
        if (downloadLink.contains("+")) {
            Log.e("errorTag", downloadLink);
            Toast.makeText(ServersActivity.this, "حاول مرة اخري", Toast.LENGTH_SHORT).show();
            if (loadingDialog.isShowing())
                loadingDialog.dismiss();
        } else {
            // For the server named ST the extracted value is used as an id in a fixed download
            // address. For example, id=abc gives abc placed in that address with the download flag
            // set.
            if (serverWords.getName().equals("ST"))
                downloadLink = "https://streamtape.com/get_video?id=" + downloadLink + "&dl=1";
            if (loadingDialog.isShowing())
                loadingDialog.dismiss();
            ((ServerModel) items2.get(position)).setStatusImageId(R.drawable.check_mark_icon_green);
            adapter.notifyItemChanged(position);
            openServerOkDialog(downloadLink, ((ServerModel) items2.get(position)).getQuality(), position);
        }
    }

    // Cuts the string at the first occurrence of the word (word excluded)
    public String removeAfterWord(String baseString, String word) {
        // A missing word makes indexOf return -1, and substring(0, -1) throws. The extractors rely
        // on this to report a bad page as a failed server.
        return baseString.substring(0, baseString.indexOf(word));
    }

    // Drops everything before the first occurrence of the word (word kept)
    public String removeTillWord(String baseString, String word) {
        // A missing word gives substring(-1), which throws as well, so the word1 search fails the
        // same way.
        return baseString.substring(baseString.indexOf(word));
    }

    /**
     * Cuts the link between word1 and word2, strips amp; and adds the https scheme, because this
     * page gives the link without one.
     */
    private void loadKFServer(String result, ServerWords serverWords, int position) {
        Log.e("errorTag", result);
        String word1 = serverWords.getWord1();
        String word2 = serverWords.getWord2();


        String removeAfter = removeAfterWord(removeTillWord(result, word1), word2);
        String downloadLink = removeAfter.replace(word1, "").
                replace(word2, "").replace("amp;", "");
        downloadLink = "https://" + downloadLink;

        if (loadingDialog.isShowing())
            loadingDialog.dismiss();
        ((ServerModel) items2.get(position)).setStatusImageId(R.drawable.check_mark_icon_green);
        adapter.notifyItemChanged(position);
        openServerOkDialog(downloadLink, ((ServerModel) items2.get(position)).getQuality(), position);
    }

    /**
     * Opens the link as video in MX Player when it is installed, and its store page otherwise.
     */
    private void openMxPlayer(String finalUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(finalUri), "video/*");
        intent.setPackage("com.mxtech.videoplayer.ad");
        if (intent.resolveActivity(getPackageManager()) != null)
            startActivity(intent);
        else
            openPlayStore("com.mxtech.videoplayer.ad");
    }

    /**
     * Creates a new, non-cancelable loading dialog on each call. While the activity is finishing
     * nothing is shown and the previous dialog reference is kept.
     */
    private void showLoadingDialog() {
        if (!isFinishing()) {
            loadingDialog = new Dialog(this);
            loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            loadingDialog.setContentView(R.layout.loading_dialog);
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        }
    }

    /**
     * Reads the current episode document, takes its name, id and comments flag, and then restarts
     * server loading through checkDNS. It runs after an arrow tap and after a retry.
     */
    private void loadEpisodeData() {
        FirebaseFirestore.getInstance()
                .collection("anime_list/" + animeId + "/episodes/")
                .document(episodeId)
                .get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            if (task.getResult().exists()) {
                                // The id is taken from the returned document, so episodeId matches
                                // the document actually read.
                                episodeName = task.getResult().getString("name");
                                episodeId = task.getResult().getId();
                                if (task.getResult().getBoolean("comments_closed") != null)
                                    isCommentsClosed = task.getResult().getBoolean("comments_closed");
                                updateTitleName();
                                if (loadingDialog != null)
                                    loadingDialog.dismiss();
                                // Server loading restarts only when the episode document exists. A
                                // missing document or a failed read dismisses the dialog and
                                // leaves the list as it was.
                                checkDNS();
                            } else {
                                if (loadingDialog != null)
                                    loadingDialog.dismiss();
                                Toast.makeText(ServersActivity.this, "لا يوجد حلقات!", Toast.LENGTH_SHORT).show();
                            }
                        } else if (loadingDialog != null)
                            loadingDialog.dismiss();
                    }
                });
    }

    private void updateTitleName() {
        toolbar.setTitle(episodeName);
    }

    /**
     * Shows an interstitial only when the screen is not restored, servers_ad is true, and show_ads
     * is true or absent. The ads provider preference then picks AppLovin, which also needs
     * AdsManager's approval, or Unity. Any other value picks one of the two at random, since
     * nextInt(2) returns 0 or 1.
     */
    private void loadAd() {
        if (onSaveInstance)
            return;
        if (!SharedPrefHelper.getBooleanData(ServersActivity.this, "servers_ad"))
            return;
        boolean showAll = SharedPrefHelper.isContainKey(this, "show_ads") ? SharedPrefHelper.getBooleanData(ServersActivity.this, "show_ads") : true;
        if (!showAll)
            return;
        String adsProvider = SharedPrefHelper.getStringData(ServersActivity.this, SharedPrefHelper.ADS_PROVIDER);
        if (adsProvider.equals("applovin")) {
            if (AdsManager.shouldShowAd(ServersActivity.this))
                loadApplovinAd();
        } else if (adsProvider.equals("unity")) {
            loadUnityAd();
        } else {
            Random r = new Random();
            int randomIndex = r.nextInt(2);
            if (randomIndex == 0) loadApplovinAd();
            else loadUnityAd();
        }
    }

    /**
     * Records the ad request in episodeCounter and creates the AppLovin interstitial dialog. When
     * the load listener's adReceived runs, it renders the ad and records displays, hides and
     * failures. Each display also adds one to the stored sda_views count.
     */
    private void loadApplovinAd() {
        episodeCounter.incrementAdsRequestCount();
        final AppLovinSdk sdk = AppLovinSdk.getInstance(this);
        final AppLovinAdService adService = sdk.getAdService();
        final AppLovinAdSize adSize = AppLovinAdSize.INTERSTITIAL;
        AppLovinAdLoadListener loadListener = new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd ad) {
                interstitialAd.showAndRender(ad);
                interstitialAd.setAdDisplayListener(new AppLovinAdDisplayListener() {
                    @Override
                    public void adDisplayed(AppLovinAd ad) {
                        episodeCounter.incrementAdsDisplayedCount();
                        SharedPrefHelper.saveIntData(ServersActivity.this, "sda_views", SharedPrefHelper.getIntData(ServersActivity.this, "sda_views") + 1);
                    }

                    @Override
                    public void adHidden(AppLovinAd ad) {
                        episodeCounter.incrementAdsHiddenCount();
                    }
                });
            }

            @Override
            public void failedToReceiveAd(int errorCode) {
                episodeCounter.incrementAdsFailedCount(errorCode);
            }
        };
        interstitialAd = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(ServersActivity.this), ServersActivity.this);
    }

    /**
     * Loads the Interstitial_Android placement and shows it on the loaded callback. A load failure
     * displays the SDK's message as a toast, and the show callbacks do nothing.
     */
    private void loadUnityAd() {
        UnityAds.load("Interstitial_Android", new IUnityAdsLoadListener() {
            @Override
            public void onUnityAdsAdLoaded(String s) {
                UnityAds.show((Activity) getApplicationContext(), "Interstitial_Android", new UnityAdsShowOptions(), new IUnityAdsShowListener() {
                    @Override
                    public void onUnityAdsShowFailure(String s2, UnityAds.UnityAdsShowError unityAdsShowError, String s) {
                    }

                    @Override
                    public void onUnityAdsShowStart(String s) {
                    }

                    @Override
                    public void onUnityAdsShowClick(String s) {
                    }

                    @Override
                    public void onUnityAdsShowComplete(String s, UnityAds.UnityAdsShowCompletionState unityAdsShowCompletionState) {
                    }
                });
            }

            @Override
            public void onUnityAdsFailedToLoad(String s, UnityAds.UnityAdsLoadError unityAdsLoadError, String s2) {
                Toast.makeText(ServersActivity.this, s2, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Writes a server timestamp to the user's last-watched document for this anime. set replaces
     * the document, so it only holds the latest visit time.
     */
    private void updateLastWatchedAnime(String animeId) {
        if (animeId != null) {
            Map<String, Object> map = new HashMap<>();
            map.put("date", FieldValue.serverTimestamp());
            FirebaseFirestore.getInstance()
                    .collection(FireStoreHelper.getUserLastWatchedColRef(userId))
                    .document(animeId)
                    .set(map);
        }
    }

    /**
     * Two-step extractor like the MF pair. The first cut is joined to a fixed host for the server
     * named VT after removing the closing quote and bracket, then loadVTServer2 fetches that page.
     */
    private void loadVTServer(String result, ServerWords serverWords, int position) {
        String word1 = serverWords.getWord1();
        String word2 = serverWords.getWord2();
        String removeAfter = removeAfterWord(removeTillWord(result, word1), word2);
        String downloadLink = removeAfter.replace(word1, "").
                replace(word2, "");
        if (serverWords.getName().equals("VT"))
            downloadLink = "https://vidtube.one" + downloadLink.replace("\">", "").trim();
        loadVTServer2(downloadLink, serverWords, position);
    }

    private void loadVTServer2(String result, ServerWords serverWords, int position) {
        Ion.with(getApplicationContext())
                .load(result)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        try {
                            String word3 = serverWords.getWord3();
                            String word4 = serverWords.getWord4();
                            // Cuts the second page between word3 and word4 and adds the https
                            // scheme. A missing word throws and moves to the failure branch below.
                            result = removeTillWord(result, word3);
                            result = removeAfterWord(result, word4).replace(word3, "").replace(word4, "");
                            result = "https://" + result;
                            if (loadingDialog.isShowing())
                                loadingDialog.dismiss();
                            ((ServerModel) items2.get(position)).setStatusImageId(R.drawable.check_mark_icon_green);
                            adapter.notifyItemChanged(position);
                            openServerOkDialog(result, ((ServerModel) items2.get(position)).getQuality(), position);
                        } catch (Exception e1) {
                            // The browser is opened only for rows flagged open_browser. The
                            // failure is then counted exactly as showServerError does it.
                            if (((ServerModel) items2.get(position)).isOpen_browser())
                                StaticMethods.openBrowser(ServersActivity.this, ((ServerModel) items2.get(position)).getLink());
                            if (((ServerModel) items2.get(position)).getStatusImageId() != R.drawable.error_icon_red)
                                errorCounter++;
                            ((ServerModel) items2.get(position)).setStatusImageId(R.drawable.error_icon_red);
                            adapter.notifyItemChanged(position);
                            if (loadingDialog.isShowing())
                                loadingDialog.dismiss();
                            if (errorCounter == items.size()) {
                                ((ServerModel) items2.get(items2.size() - 1)).setBtnEnabled(true);
                                adapter.notifyItemChanged(items2.size() - 1);
                            }
                        }
                    }
                });
    }

    /**
     * Informational one-time note. Both buttons only close it, and onCreate saves the seen flag.
     */
    private void showNewPlayerAnnouncement() {
        if (isFinishing()) return;
        WitcherDialog witcherDialog = new WitcherDialog();
        witcherDialog.openConfirmDialog(ServersActivity.this, "تنبيه", "🎉 لقد تطور المشغل السريع بشكل مذهل! 🚀  لم يعد يقتصر على الإمكانيات البسيطة، بل أصبح الآن مليئًا بالمميزات القوية التي تمنحك تجربة مشاهدة أفضل وأسهل من أي وقت مضى وبدون أي اعلانات أثناء المشاهدة. 🔥✨\n", "حسنا", false, false).show();
        witcherDialog.setOnClickListener(new WitcherDialog.onClickListener() {
            @Override
            public void onConfirmClicked() {

            }

            @Override
            public void onCancelClicked() {

            }
        });
    }

    /**
     * Hands the link to the separate player app through its anime_witcher play URI. Each value is
     * passed through Uri.encode, so characters such as & or spaces in the stream URL cannot break
     * the query string.
     */
    private void openStreamActivity(String finalUri) {
        String encodedUri = Uri.encode(finalUri);
        String encodedEpisodeName = Uri.encode(episodeName);
        String encodedAnimeName = Uri.encode(animeName);
        Uri awPlayerUri = Uri.parse("anime_witcher://play?url=" + encodedUri + "&episode_name=" + encodedEpisodeName + "&anime_name=" + encodedAnimeName);
        Intent intent = new Intent(Intent.ACTION_VIEW, awPlayerUri);
        // When no app handles the URI, the dialog offers the player's store page. Nothing is
        // played in that case.
        if (intent.resolveActivity(getPackageManager()) != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            if (isFinishing()) return;
            WitcherDialog witcherDialog = new WitcherDialog();
            witcherDialog.openConfirmDialog(ServersActivity.this, "تنبيه", "لتشغيل الحلقة، يجب تثبيت تطبيق المشاهدة من متجر جوجل الرسمي.", "تثبيت", "الغاء", false, true).show();
            witcherDialog.setOnClickListener(new WitcherDialog.onClickListener() {
                @Override
                public void onConfirmClicked() {
                    openPlayStore("com.awystudio.awplayer");
                }

                @Override
                public void onCancelClicked() {

                }
            });
        }
    }

    /**
     * Warns once about the external player. The confirm button just closes the dialog, and only
     * the other button goes on to open MX Player.
     */
    private void showMxPlayerMessage(String finalUri) {
        if (isFinishing()) return;
        WitcherDialog witcherDialog = new WitcherDialog();
        witcherDialog.openConfirmDialog(ServersActivity.this, "تنبيه", "المشغل الذي اخترته يحتوي على إعلانات مزعجة أثناء المشاهدة، مما قد يؤثر على تجربتك. يُفضل استخدام المشغل السريع، حيث يمكنك الاستمتاع بالمشاهدة بدون أي إعلانات!\n", "حسنا", "المتابعة علي أي حال", false, true).show();
        witcherDialog.setOnClickListener(new WitcherDialog.onClickListener() {
            @Override
            public void onConfirmClicked() {

            }

            @Override
            public void onCancelClicked() {
                openMxPlayer(finalUri);
            }
        });
    }

    /**
     * Builds items2 from items in a fixed order: 1080p, 720p, 480p, 360p, 240p, then the other
     * label. Each group has one header before its first server. For example, items [A 720p, B
     * 1080p, C 720p] give [1080p header, B, 720p header, A, C]. Rows with any other quality are
     * not shown but stay in items.
     */
    private void showResults() {
        boolean is1080Added = false, is720Added = false, is480Added = false, is360Added = false, is240Added = false, isOtherAdded = false;

        for (ServerModel i : items) {
            if ("1080p".equals(i.getQuality())) {
                if (!is1080Added) {
                    QualityModel quality = new QualityModel("1080p");
                    items2.add(quality);
                    is1080Added = true;
                }
                items2.add(i);
            }
        }
        for (ServerModel i : items) {
            if ("720p".equals(i.getQuality())) {
                if (!is720Added) {
                    QualityModel quality = new QualityModel("720p");
                    items2.add(quality);
                    is720Added = true;
                }
                items2.add(i);
            }
        }
        for (ServerModel i : items) {
            if ("480p".equals(i.getQuality())) {
                if (!is480Added) {
                    QualityModel quality = new QualityModel("480p");
                    items2.add(quality);
                    is480Added = true;
                }
                items2.add(i);
            }
        }

        for (ServerModel i : items) {
            if ("360p".equals(i.getQuality())) {
                if (!is360Added) {
                    QualityModel quality = new QualityModel("360p");
                    items2.add(quality);
                    is360Added = true;
                }
                items2.add(i);
            }
        }

        for (ServerModel i : items) {
            if ("240p".equals(i.getQuality())) {
                if (!is240Added) {
                    QualityModel quality = new QualityModel("240p");
                    items2.add(quality);
                    is240Added = true;
                }
                items2.add(i);
            }
        }
        for (ServerModel i : items) {
            if ("اخري".equals(i.getQuality())) {
                if (!isOtherAdded) {
                    QualityModel quality = new QualityModel("اخري");
                    items2.add(quality);
                    isOtherAdded = true;
                }
                items2.add(i);
            }
        }
        // When the intent gave a bunny link, a multi-quality header and the extra row are always
        // appended last, which is why showServerError can enable items2's last element.
        if (bunnyServer != null) {
            QualityModel multiQualityModel = new QualityModel("متعدد");
            items2.add(multiQualityModel);
            ServerModel buServerModel = new ServerModel();
            buServerModel.setName("سيرفر احتياطي");
            buServerModel.setQuality("متعدد");
            buServerModel.setLink(bunnyServer);
            buServerModel.setStatusImageId(R.drawable.check_mark_icon_green);
            // At this point items2 holds only the new header when no other server was shown, so
            // size 1 makes the row usable at once. Otherwise it waits for every server to fail.
            buServerModel.setBtnEnabled(items2.size() == 1);
            items2.add(buServerModel);
        }
        // A full refresh is needed because items2 was rebuilt from scratch, and the list then
        // replaces the spinner.
        adapter.notifyDataSetChanged();
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Empties both lists and resets errorCounter together, so the failure count always matches the
     * rows on screen.
     */
    private void clearData() {
        errorCounter = 0;
        items.clear();
        items2.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * Loading state: only the spinner is visible, with the list, the error panel and the DNS panel
     * hidden.
     */
    private void showLoading() {
        dnsLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
    }

    /**
     * Error state: the panel shows the given text and icon, while the list is made invisible
     * rather than gone.
     */
    private void showError(String error, int imageId) {
        errorLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.GONE);
        errorImage.setImageResource(imageId);
        errorText.setText(error);
    }

    /**
     * Saves the fields that onCreate reads back from the bundle, using the same keys, including
     * the episode reached with the arrows.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("animeId", animeId);
        outState.putString("animeName", animeName);
        outState.putString("episodeId", episodeId);
        outState.putString("episodeName", episodeName);
        outState.putString("animeType", animeType);
        outState.putString("bunnyServer", bunnyServer);
        outState.putBoolean("isCommentsClosed", isCommentsClosed);
    }

    /**
     * A loading dialog left over a stopped screen is dismissed. Later callbacks check isShowing
     * first, so they just skip the dismiss.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (loadingDialog != null)
            loadingDialog.dismiss();
    }

    /**
     * Stops both sources that can call loadData after the screen is gone: the live servers query
     * and the network callback registered by checkDNS.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (serversListener != null) serversListener.remove();
        // The API check matches checkDNS, which registers the callback only on API 24 and later.
        if (dnsCallback != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) cm.unregisterNetworkCallback(dnsCallback);
        }
    }
}
