/*
 * Shows the streaming servers for one episode, grouped under quality headers, and turns a chosen
 * server's page into a direct video link. onCreate wires the views and starts loadData, which
 * reads server documents from the Firestore collection named in the intent into items. showResults
 * then builds items2, the header-plus-server list the adapter renders. A tap on a server fetches
 * that server's settings document, downloads the server page with Ion and cuts the link out
 * between two marker strings. Success marks the row green and, for SF and MF, opens a
 * play-or-download dialog; failure marks the row red, and once every fetched server has failed the
 * backup row's button is enabled.
 */
package com.example.animewitcher.episodes.servers;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.example.animewitcher.R;
import com.example.animewitcher.stream.StreamActivity;
import com.example.animewitcher.stream.StreamWebActivity;
import com.example.animewitcher.utils.FireStoreHelper;
import com.example.animewitcher.utils.SharedPrefHelper;
import com.example.animewitcher.utils.StaticMethods;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ServersActivity extends AppCompatActivity {

    private String collectionRef;
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private ServersAdapter adapter;
    /**
     * Server models exactly as read from Firestore, in query order; showResults reads them and
     * errorCounter is compared with their count.
     */
    private List<ServerModel> items = new ArrayList<>();
    /**
     * The display list shared with the adapter: QualityModel headers mixed with ServerModel rows,
     * so every position read from here must be cast.
     */
    private List<Object> items2 = new ArrayList<>();
    /**
     * loadingDialog is built anew by openLoadingDialog on each server tap and stays null until the
     * first tap, which is why onStop checks it.
     */
    private Dialog downloadDialog, loadingDialog, serverOkDialog;
    private LottieAnimationView lottieAnimationView;
    private Button errorBtn;
    private ImageView errorImage;
    private TextView errorText;
    private RelativeLayout errorLayout;
    private AppLovinInterstitialAdDialog interstitialAd;
    /**
     * Number of distinct server rows currently marked red; each row adds at most one.
     */
    private int errorCounter = 0;
    private String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_servers);
        // This value is the one updateLastWatchedAnime uses just below, because the field is
        // reassigned from another preference right after.
        userId = SharedPrefHelper.getUserId(this);

        if (getIntent().getStringExtra("animeDocId") != null) {
            updateLastWatchedAnime(getIntent().getStringExtra("animeDocId"));
        }

        userId = SharedPrefHelper.getStringData(
                this,
                SharedPrefHelper.user_doc_id
        );
        // Ads load only when servers_ad is on and either no user document id is stored or show_ads
        // is on; for example, servers_ad on, a stored id and show_ads off means no ad.
        if (SharedPrefHelper.getBooleanData(this, "servers_ad") && (userId == null ||
                SharedPrefHelper.getBooleanData(this, "show_ads"))) {
            loadAds();
        }

        initToolbar();

        if (getIntent().getStringExtra("collection_ref") != null) {
            collectionRef = getIntent().getStringExtra("collection_ref");
        }

        lottieAnimationView = findViewById(R.id.lottie_animation_view);
        recyclerView = findViewById(R.id.server_recyclerview);
        layoutManager = new GridLayoutManager(this, 1);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        // The adapter receives items2 itself, not a copy, so every later change to items2 shows up
        // after a notify call.
        adapter = new ServersAdapter(this, items2);
        recyclerView.setAdapter(adapter);

        //initialize error layout item
        initErrorLayout();

        //clear data then load it
        clearData();
        // initErrorLayout must run before this, since showLoading hides errorLayout and the field
        // would otherwise still be null.
        showLoading();
        loadData();

        adapter.setOnItemClickListener(new ServersAdapter.onItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The backup row is recognised by its display name, the same literal showResults
                // gives it.
                if (((ServerModel) items2.get(position)).getName().equals("سيرفر احتياطي")) {
                    if (((ServerModel) items2.get(position)).isBtnEnabled()) {

                        // The backup row's link is passed on as a video id to the web-based
                        // player, not resolved here.
                        Intent i = new Intent(ServersActivity.this, StreamWebActivity.class);
                        i.putExtra("bunny_video_id", ((ServerModel) items2.get(position)).getLink());
                        startActivity(i);

                    } else {
                        Toast.makeText(ServersActivity.this, "يتم تفعيل السيرفر الاحتياطي عند عطل جميع السيرفرات الأخري", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Other servers need their settings document, named after the server, for the
                    // word1 and word2 markers; if that fetch fails or returns nothing, the tap
                    // does nothing and no loading dialog appears.
                    FirebaseFirestore.getInstance().collection("Settings/servers/servers")
                            .document(((ServerModel) items2.get(position)).getName())
                            .get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                @Override
                                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                    if (task.isSuccessful() && task.getResult() != null) {
                                        // The loading dialog opens before the page request and is
                                        // closed by every parse path and by the failure branch in
                                        // loadPage.
                                        openLoadingDialog();
                                        loadPage(position, task.getResult());
                                    }
                                }
                            });
                }
            }
        });
    }

    /**
     * Stores a server timestamp under the anime's id in the user's last-watched collection; set
     * without merge replaces the whole document, so it holds only the date. No completion listener
     * is attached.
     */
    private void updateLastWatchedAnime(String animeDocId) {
        Map<String, Object> map = new HashMap<>();
        map.put("date", FieldValue.serverTimestamp());
        FirebaseFirestore.getInstance()
                .collection(FireStoreHelper.getUserLastWatchedColRef(userId))
                .document(animeDocId)
                .set(map);
    }

    /**
     * Returns a value from min inclusive to max exclusive, e.g. (3, 7) gives 3 to 6; nextInt needs
     * a positive bound, so max must exceed min.
     */
    public int getRandomNumber(int min, int max) {
        return (new Random()).nextInt((max - min)) + min;
    }

    /**
     * Requests one interstitial ad and shows it as soon as it arrives; a failed load is ignored
     * and the screen works without an ad. The dialog field is assigned after the request starts
     * and is read only inside the callback.
     */
    private void loadAds() {
        AppLovinSdk.getInstance(this).getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd ad) {
                interstitialAd.showAndRender(ad);
            }

            @Override
            public void failedToReceiveAd(int errorCode) {

            }
        });
        interstitialAd = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(this), this);
    }

    /**
     * Downloads the server page as a string and hands it to the parser chosen by the row's name;
     * the position captured at tap time is used to find the row again when the download completes.
     */
    private void loadPage(int position, DocumentSnapshot documentSnapshot) {
        Ion.with(getApplicationContext())
                .load(((ServerModel) items2.get(position)).getLink())
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // Any exception from the parsers, such as a marker not found (indexOf
                        // gives -1 and substring throws) or a null page after a failed download,
                        // lands in the catch below and marks the row as failed.
                        try {
                            if (((ServerModel) items2.get(position)).getName().equals("SF")) {
                                loadSFServer(result, documentSnapshot, position);
                            }
                            if (((ServerModel) items2.get(position)).getName().equals("MF")) {
                                loadMFServer(result, documentSnapshot, position);
                            }
                            if (((ServerModel) items2.get(position)).getName().equals("ZS")) {
                                loadZSServer(result, position);
                            }

                        } catch (Exception exception) {
                            // A row is counted only on its first failure, so tapping a red server
                            // again does not raise the count; e.g. with three servers, A failing
                            // twice and B once leaves errorCounter at 2 and the backup still
                            // disabled.
                            if (((ServerModel) items2.get(position)).getStatusImageId() != R.drawable.error_icon_red) {
                                errorCounter++;
                            }
                            ((ServerModel) items2.get(position)).setStatusImageId(R.drawable.error_icon_red);
                            adapter.notifyItemChanged(position);
                            if (loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                            // enable the backup server, which is the last item in the list
                            if (errorCounter == items.size()) {
                                ((ServerModel) items2.get(items2.size() - 1)).setBtnEnabled(true);
                                // Rebinds the backup row so its button is drawn with the enabled
                                // background.
                                adapter.notifyItemChanged(items2.size() - 1);
                            }
                        }
                    }
                });
    }

    private void loadZSServer(String result, int position) {
        String tillWord = "document.getElementById('dlbutton').href = \"";
        String afterWord = "\";\n" +
                "    if (document.getElementById('fimage')) {";

        String s = removeTillWord(result, tillWord);
        String finalUri = removeAfterWord(s, afterWord).replace(tillWord, "").replace(afterWord, "");

        String s1 = finalUri.substring(finalUri.indexOf("(") + 1);
        s1 = s1.substring(0, s1.indexOf(")"));
        String firstN = "", secondN = "";
        for (int i = 0; i < 4; i++) {

            if (i == 0) {
                firstN = s1.substring(0, s1.indexOf(" "));
            }
            if (i == 1) {
                String s2 = s1.substring(s1.indexOf("% ") + 2);
                secondN = s2.substring(0, s2.indexOf("+"));
            }
        }

        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        ((ServerModel) items2.get(position)).setStatusImageId(R.drawable.check_mark_icon_green);
        adapter.notifyItemChanged(position);
        Toast.makeText(this, s1, Toast.LENGTH_SHORT).show();
        Toast.makeText(this, secondN, Toast.LENGTH_SHORT).show();

    }

    /**
     * Both markers come from the server's settings document; a missing field gives null, and
     * indexOf(null) throws, which loadPage's catch handles.
     */
    private void loadSFServer(String result, DocumentSnapshot documentSnapshot, int position) {
        String tillWord = documentSnapshot.getString("word1");
        String afterWord = documentSnapshot.getString("word2");

        String s = removeTillWord(result, tillWord);
        String finalUri = removeAfterWord(s, afterWord).replace(tillWord, "").replace(afterWord, "");

        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        ((ServerModel) items2.get(position)).setStatusImageId(R.drawable.check_mark_icon_green);
        adapter.notifyItemChanged(position);

        openServerOkDialog(finalUri, ((ServerModel) items2.get(position)).getQuality(), position);
    }

    /**
     * Same marker extraction as loadSFServer, followed by extra trimming of an href attribute
     * around the link.
     */
    private void loadMFServer(String result, DocumentSnapshot documentSnapshot, int position) {
        String tillWord = documentSnapshot.getString("word1");
        String afterWord = documentSnapshot.getString("word2");

        String s = removeTillWord(result, tillWord);
        String finalUri = removeAfterWord(s, afterWord).replace(tillWord, "").replace(afterWord, "");

        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        finalUri = finalUri.trim().replace("href=\"", "");
        finalUri = finalUri.substring(0, finalUri.length() - 1);
        ((ServerModel) items2.get(position)).setStatusImageId(R.drawable.check_mark_icon_green);
        adapter.notifyItemChanged(position);

        openServerOkDialog(finalUri, ((ServerModel) items2.get(position)).getQuality(), position);
    }

    /**
     * A new dialog is built on every call and the field is overwritten, so the click handlers
     * always dismiss the dialog they belong to.
     */
    private void openServerOkDialog(String finalUri, String quality, int position) {
        serverOkDialog = new Dialog(this);
        serverOkDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        serverOkDialog.setContentView(R.layout.server_ok_dialog);

        ImageView play = serverOkDialog.findViewById(R.id.play_image);
        ImageView download = serverOkDialog.findViewById(R.id.download_image);
        TextView serverQuality = serverOkDialog.findViewById(R.id.quality_text);
        serverQuality.setText(quality);

        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Play hands the extracted link to the in-app player under temp_video_uri.
                Intent i = new Intent(ServersActivity.this, StreamActivity.class);
                i.putExtra("temp_video_uri", finalUri);
                startActivity(i);
                serverOkDialog.dismiss();
            }
        });

        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The choice dialog closes before the download dialog opens, so only one dialog is
                // on screen.
                serverOkDialog.dismiss();
                openDownloadDialog(finalUri, position);
            }
        });

        serverOkDialog.setCancelable(true);
        serverOkDialog.show();
    }

    /**
     * Offers two ways to download the same link; the message is built from the episode_name extra,
     * the same one used for the toolbar title.
     */
    private void openDownloadDialog(String finalUri, int position) {
        downloadDialog = new Dialog(this);
        downloadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        downloadDialog.setContentView(R.layout.download_video_dialog);

        TextView adm = downloadDialog.findViewById(R.id.download_adm);
        TextView downloadWith = downloadDialog.findViewById(R.id.download_with_text);

        TextView message = downloadDialog.findViewById(R.id.download_video_dialog_message);
        message.setText("تحميل (" + getIntent().getStringExtra("episode_name") + ") بواسطة؟");

        adm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                downloadDialog.dismiss();
                sendLinkToADM(finalUri);
            }
        });

        downloadWith.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                downloadDialog.dismiss();
                sendLinkToOthers(finalUri);
            }
        });

        downloadDialog.setCancelable(true);
        downloadDialog.show();
    }

    /**
     * ACTION_VIEW with the link lets the system pick whichever app handles that URI, for example a
     * browser.
     */
    private void sendLinkToOthers(String finalUri) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(finalUri));
        startActivity(i);
    }

    /**
     * The intent is limited to one package; if that app is not installed, startActivity throws
     * ActivityNotFoundException and the user is sent to its store listing instead.
     */
    private void sendLinkToADM(String finalUri) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setPackage("com.dv.adm");
            i.setData(Uri.parse(finalUri));
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            openPlayStore();
        }
    }

    /**
     * Tries the store app through the market scheme first and falls back to the web listing in a
     * browser when no app handles that scheme.
     */
    public void openPlayStore() {
        Uri uri = Uri.parse("market://details?id=com.dv.adm");
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=com.dv.adm")));
        }
    }

    /**
     * Returns the text from the first occurrence of word onward, word included; e.g. ("ab<W>cd",
     * "<W>") gives "<W>cd". If word is absent, substring(-1) throws
     * StringIndexOutOfBoundsException.
     */
    public String removeTillWord(String input, String word) {
        int startPoint = input.indexOf(word);
        input = input.substring(startPoint);
        return input;
    }

    /**
     * Returns the text before the first occurrence of word, word excluded; word at index 0 gives
     * "", and a missing word makes substring(0, -1) throw.
     */
    public String removeAfterWord(String input, String word) {
        int startPoint = input.indexOf(word);
        input = input.substring(0, startPoint);
        return input;
    }

    /**
     * Both lists are emptied before the query, so a retry never duplicates rows. The descending
     * orderBy sorts the quality strings, but showResults regroups them in its own fixed order.
     */
    private void loadData() {
        items.clear();
        items2.clear();
        FirebaseFirestore.getInstance()
                .collection(collectionRef)
                .orderBy("quality", Query.Direction.DESCENDING)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            if (task.getResult() != null) {
                                // Documents that map to null are dropped in addObjectToItems.
                                for (DocumentSnapshot documentSnapshot : task.getResult()) {
                                    addObjectToItems(documentSnapshot);
                                }
                                // showResults is not called on failure; the error layout is
                                // shown instead.
                                showResults();
                            }
                        } else {
                            if (task.getException() != null) {
                                StaticMethods.printError(task.getException().getMessage());
                            }
                            // The loading animation gives way to the error layout, whose retry
                            // button runs the load again.
                            lottieAnimationView.setVisibility(View.GONE);
                            errorLayout.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    /**
     * Non-cancelable, so back presses and outside taps cannot close it; only the parse paths, the
     * failure branch and onStop dismiss it.
     */
    private void openLoadingDialog() {
        loadingDialog = new Dialog(this);
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.setContentView(R.layout.loading_dialog);
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The dialog cannot be cancelled by the user, so it is dismissed here when the activity
        // stops.
        if (loadingDialog != null) loadingDialog.dismiss();
    }

    /**
     * Rebuilds items2 from items in fixed order 1080p, 720p, 480p, 360p, 240p, adding one header
     * before the first server of each quality. Example: items [A 720p, B 1080p, C 720p] gives
     * [1080p header, B, 720p header, A, C]. Servers with any other quality string are left out.
     */
    private void showResults() {
        boolean c1080p = false, c720p = false, c480p = false, c360p = false, c240p = false;
        for (ServerModel i : items) {
            if ("1080p".equals(i.getQuality())) {
                if (!c1080p) {
                    QualityModel qualityModel = new QualityModel("1080p");
                    items2.add(qualityModel);
                    c1080p = true;
                }
                items2.add(i);
            }
        }
        for (ServerModel i : items) {
            if ("720p".equals(i.getQuality())) {
                if (!c720p) {
                    QualityModel qualityModel = new QualityModel("720p");
                    items2.add(qualityModel);
                    c720p = true;
                }
                items2.add(i);
            }
        }
        for (ServerModel i : items) {
            if ("480p".equals(i.getQuality())) {
                if (!c480p) {
                    QualityModel qualityModel = new QualityModel("480p");
                    items2.add(qualityModel);
                    c480p = true;
                }
                items2.add(i);
            }
        }
        for (ServerModel i : items) {
            if ("360p".equals(i.getQuality())) {
                if (!c360p) {
                    QualityModel qualityModel = new QualityModel("360p");
                    items2.add(qualityModel);
                    c360p = true;
                }
                items2.add(i);
            }
        }
        for (ServerModel i : items) {
            if ("240p".equals(i.getQuality())) {
                if (!c240p) {
                    QualityModel qualityModel = new QualityModel("240p");
                    items2.add(qualityModel);
                    c240p = true;
                }
                items2.add(i);
            }
        }
        //showing the backup stream server
        if (getIntent().getStringExtra("bunny_server") != null) {
            // The backup row gets its own header, the link from the bunny_server extra and a green
            // status from the start.
            QualityModel qualityModel = new QualityModel("متعدد");
            items2.add(qualityModel);
            ServerModel model = new ServerModel();
            model.setName("سيرفر احتياطي");
            model.setQuality("متعدد");
            model.setLink(getIntent().getStringExtra("bunny_server"));
            model.setStatusImageId(R.drawable.check_mark_icon_green);
            // Enabled at once only when items2 held nothing before its header, i.e. no regular
            // servers were listed: zero servers gives size 1 and an enabled button. Otherwise
            // loadPage enables it after every server has failed.
            model.setBtnEnabled(items2.size() == 1);
            items2.add(model);
        }

        // items2 has been rebuilt from scratch, so the whole list is rebound rather than single
        // rows.
        adapter.notifyDataSetChanged();
        lottieAnimationView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    private void addObjectToItems(DocumentSnapshot documentSnapshot) {
        ServerModel i = documentSnapshot.toObject(ServerModel.class);
        if (i != null) {
            items.add(i);
        }
    }

    /**
     * Shows only the loading animation, hiding both the error layout and the list until loadData
     * finishes.
     */
    private void showLoading() {
        lottieAnimationView.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
    }

    /**
     * Empties both lists and tells the adapter at once, so no stale rows stay bound while the
     * reload runs.
     */
    private void clearData() {
        items.clear();
        items2.clear();
        adapter.notifyDataSetChanged();
    }

    private void initErrorLayout() {
        errorLayout = findViewById(R.id.loading_error_layout);
        errorImage = findViewById(R.id.loading_error_image);
        errorText = findViewById(R.id.loading_error_message);
        errorBtn = findViewById(R.id.loading_error_btn);
        // Retry repeats the same clear, show-loading and load steps that onCreate runs.
        errorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearData();
                showLoading();
                loadData();
            }
        });
    }

    private void initToolbar() {
        MaterialToolbar toolbar = findViewById(R.id.material_toolbar);
        // The title comes from the episode_name extra; the navigation icon simply finishes the
        // activity.
        toolbar.setTitle(getIntent().getStringExtra("episode_name"));
        toolbar.setNavigationOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                finish();
            }
        });
    }
}
