/*
 * Hosts the main screen: a navigation drawer whose items swap fragments into one frame, plus
 * startup work started from onCreate. On launch it reads remote settings and version info, first
 * from an Algolia index when search keys saved on an earlier run exist, else from Firestore, and
 * writes them into SharedPreferences through one shared editor. Once the settings load completes,
 * whether it succeeds or fails, it opens the home fragment and may load an AppLovin interstitial,
 * while version info may raise update or notice dialogs. It also syncs the signed-in user's
 * Firestore document into the drawer header through a live listener kept until onDestroy, and lets
 * fragments borrow the toolbar and lock the drawer.
 */
package com.dravinor.witcher;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.algolia.search.saas.AlgoliaException;
import com.algolia.search.saas.Client;
import com.algolia.search.saas.CompletionHandler;
import com.algolia.search.saas.Index;
import com.dravinor.witcher.activites.DownloadsFragment;
import com.dravinor.witcher.activites.manga.MangaListFragment;
import com.dravinor.witcher.activites.news.NewsListFragment;
import com.dravinor.witcher.activites.settings.SettingsActivity;
import com.dravinor.witcher.activites.user.FavFragment;
import com.dravinor.witcher.activites.user.LastWatchedFragment;
import com.dravinor.witcher.activites.user.SocialSignInActivity;
import com.dravinor.witcher.activites.user.UserProfileActivity;
import com.dravinor.witcher.activites.user.user_list.UserListItemsFragment;
import com.dravinor.witcher.activites.user.user_list.UserListsFragment;
import com.dravinor.witcher.characters.CharactersFragment;
import com.dravinor.witcher.characters.CharactersFragmentByIds;
import com.dravinor.witcher.fragments.AnimeRankingFragment;
import com.dravinor.witcher.fragments.MainAnimeListFragment;
import com.dravinor.witcher.fragments.SeasonsFragament;
import com.dravinor.witcher.fragments.home_fragment.HomeFragment;
import com.dravinor.witcher.litepal_models.FavAnime;
import com.dravinor.witcher.models.user_models.UserModel;
import com.dravinor.witcher.show_times.ShowsTimeFragment;
import com.dravinor.witcher.user.notifications.NotificationsActivity;
import com.dravinor.witcher.utils.AdsConfig;
import com.dravinor.witcher.utils.FireStoreHelper;
import com.dravinor.witcher.utils.SharedPrefHelper;
import com.dravinor.witcher.utils.StaticMethods;
import com.dravinor.witcher.utils.WitcherDialog;
import com.dravinor.witcher.utils.version_settings.VersionSettings;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.navigation.NavigationView;
import com.google.common.reflect.TypeToken;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.onesignal.OneSignal;

import de.hdodenhof.circleimageview.CircleImageView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.LitePal;

/**
 * Registers itself as the drawer's item listener, so every drawer tap lands in
 * onNavigationItemSelected; fragments reach the toolbar and drawer lock through the public methods
 * at the end.
 */
public class HomeActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Opened in onCreate before loadSettings and checkCurrentVersion, which both read the saved
     * search keys from it.
     */
    public SharedPreferences sharedpreferences;
    /**
     * One editor shared by saveSettings, saveSettingsFromAlgolia and set; because set commits it,
     * every put queued on it so far is written at that moment too.
     */
    private SharedPreferences.Editor editor;
    private TextView notifCounter, userName;
    private CircleImageView profileImage;
    private String userId;
    private MaterialToolbar toolbar;
    private DrawerLayout drawer;
    //Load Ads
    private AppLovinInterstitialAdDialog interstitialAd;
    /**
     * The activity itself, kept as a Context for use inside callbacks and anonymous classes.
     */
    private final Context context = this;
    /**
     * These fragments are built once with the activity and reused on each drawer selection, so
     * each keeps its own fields between visits; the two extra MainAnimeListFragment instances get
     * an index name (and, for coming soon, a status) right before being opened.
     */
    private final MainAnimeListFragment mainAnimeListFragment = new MainAnimeListFragment(false);
    private final MangaListFragment mangaListFragment = new MangaListFragment();
    private final MainAnimeListFragment mainAnimationListFragment = new MainAnimeListFragment(false);
    private final MainAnimeListFragment mainComingSoonFragment = new MainAnimeListFragment(true);
    private final HomeFragment homeFragment = new HomeFragment();
    private final ShowsTimeFragment showsTimeFragment = new ShowsTimeFragment();
    private final SeasonsFragament seasonsFragment = new SeasonsFragament();
    private final AnimeRankingFragment animeRankingFragment = new AnimeRankingFragment();
    private final CharactersFragment charactersFragment = new CharactersFragment();
    private final DownloadsFragment downloadsFragment = new DownloadsFragment();
    private final UserListsFragment parentListFragment = new UserListsFragment();
    private final NewsListFragment newsFragment = new NewsListFragment();
    private ActivityResultLauncher<String> requestPermissionLauncher;

    /**
     * Counts back presses that reach the exit branch of onBackPressed; the activity finishes on
     * the second.
     */
    private int exitCounter = 0;
    private NavigationView navigationView;
    /**
     * Drawer item to show as checked; starts on home and is re-applied in onResume.
     */
    private int navigationLastCheckItem = R.id.drawer_anime_home;
    private LastWatchedFragment lastWatchedFragment;
    private FavFragment userFavAnimeListFragment;
    private CharactersFragmentByIds userFavCharactersListFragment;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Live Firestore listener on the user document, removed and cleared in onDestroy.
     */
    private ListenerRegistration userListenerRegistration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // Read before the sign-in check; this id drives the user-specific calls below: profile
        // fetch, favorites import and the live listener.
        userId = SharedPrefHelper.getUserId(this);


        //Show social Sign in activity
        if (!SharedPrefHelper.getBooleanData(this, "continue_as_guest") && userId == null) {
            Intent intent = new Intent(this, SocialSignInActivity.class);
            startActivity(intent);
        }
        forceLogoutFirstTimeOnly();

        //Clear local user data if not signed in
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            SharedPrefHelper.deleteUserDataFromPref(this);
        }

        // Must be set before loadSettings: both settings paths write through editor, and
        // loadSettings reads the saved search keys from this file.
        sharedpreferences = getSharedPreferences(SharedPrefHelper.PREF_NAME,
                Context.MODE_PRIVATE);
        editor = sharedpreferences.edit();

        // init Settings
        loadSettings();

        checkNotifPermissionInAndroid33();

        // initSettings, which writes first_open, runs later from an async settings callback, so
        // this check sees the value stored by an earlier launch.
        if (SharedPrefHelper.getBooleanData(this, "first_open")) {
            openAppAppearanceDialog();
        }
        //Load Fav anime to local database
        loadFavAnimeToLocalDatabase();

        // init toolbar and drawer menu
        initToolbar();
        // Like loadSettings, picks Algolia or Firestore from keys saved on an earlier run, since
        // this launch's settings have not arrived yet.
        checkCurrentVersion();
        drawer = findViewById(R.id.drawer_layout);
        // initToolbar has already run, so the toggle gets a non-null toolbar to attach its
        // hamburger icon to.
        drawerToggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(drawerToggle);
        // syncState draws the icon to match the drawer's current open or closed state.
        drawerToggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.setCheckedItem(navigationLastCheckItem);
        // Runs before the header views below are bound; its callback touches no header view, so
        // that order is harmless for it.
        updateUserData();
        // Header widgets come from the drawer's first header view, at index 0.
        View view = navigationView.getHeaderView(0);
        final RelativeLayout profileLayout = view.findViewById(R.id.drawer_profile_image_layout);
        profileImage = view.findViewById(R.id.drawer_profile_image);
        userName = view.findViewById(R.id.drawer_user_name);
        notifCounter = view.findViewById(R.id.notif_counter);
        final RelativeLayout notifLayout = view.findViewById(R.id.notif_counter_layout);
        notifLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(HomeActivity.this, NotificationsActivity.class);
                startActivity(i);
            }
        });
        // Shows the cached name and picture at once; listenToUserChanges later overwrites both
        // from the live document.
        if (SharedPrefHelper.getStringData(this, SharedPrefHelper.user_name) != null) {
            userName.setText(SharedPrefHelper.getStringData(this, SharedPrefHelper.user_name));
        }
        if (SharedPrefHelper.getStringData(this, SharedPrefHelper.pic_uri) != null) {
            Glide.with(this)
                    .setDefaultRequestOptions(new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .fitCenter())
                    .load(SharedPrefHelper.getStringData(this, SharedPrefHelper.pic_uri))
                    .into(profileImage);
        }

        profileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The logged_in flag, not userId, decides whether tapping the avatar opens sign-in
                // or the user's own profile (view_type same_user).
                if (!SharedPrefHelper.getBooleanData(HomeActivity.this, SharedPrefHelper.logged_in)) {
                    startActivity(new Intent(HomeActivity.this, SocialSignInActivity.class));
                } else {
                    Intent i = new Intent(HomeActivity.this, UserProfileActivity.class);
                    i.putExtra("view_type", "same_user");
                    startActivity(i);
                }
            }
        });

        // Must follow the header binding above, because its callback writes to userName,
        // profileImage and notifCounter.
        listenToUserChanges();

        // Label for manga All
        MenuItem item = navigationView.getMenu().findItem(R.id.drawer_manga_all);
        // The badge word sits at the start of the title, and its bounds come from indexOf so both
        // spans cover exactly that word, e.g. a four-character word at index 0 gives start 0 and
        // end 4.
        String title = "جديد     قائمة المانجا";
        SpannableString spannable = new SpannableString(title);
        int start = title.indexOf("جديد");
        int end = start + "جديد".length();
        spannable.setSpan(new RoundedBackgroundSpan(Color.RED, Color.WHITE), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        item.setTitle(spannable);
    }

    /**
     * Entering selection mode locks the drawer shut and hides the hamburger; leaving unlocks it,
     * shows the icon again and syncState redraws it for the current drawer state.
     */
    public void setFavoritesSelectionMode(boolean enabled) {
        if (enabled) {
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            drawerToggle.setDrawerIndicatorEnabled(false);
        } else {
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

            drawerToggle.setDrawerIndicatorEnabled(true);
            drawerToggle.syncState();
        }
    }

    /**
     * Wipes saved user data while the stored last_version_code reads 0, then stores the current
     * build code; after that save the wipe does not repeat unless the stored value reads 0 again.
     */
    private void forceLogoutFirstTimeOnly() {

        int savedVersion = SharedPrefHelper.getIntData(this, "last_version_code");
        int currentVersion = BuildConfig.VERSION_CODE;

        if (savedVersion == 0) {
            SharedPrefHelper.deleteUserDataFromPref(this);
        }

        SharedPrefHelper
                .saveIntData(this, "last_version_code", currentVersion);

    }

    /**
     * Chooses the settings source from the second search key pair saved by an earlier settings
     * load; blank or whitespace-only values count as missing, so a run with empty preferences
     * starts with Firestore.
     */
    private void loadSettings() {
        String algoliaApiKey2 = sharedpreferences.getString("algolia_api_key2", null);
        String algoliaAppId2 = sharedpreferences.getString("algolia_app_id2", null);

        boolean hasAlgoliaSettings =
                algoliaApiKey2 != null && !algoliaApiKey2.trim().isEmpty() &&
                        algoliaAppId2 != null && !algoliaAppId2.trim().isEmpty();

        if (hasAlgoliaSettings) {
            loadSettingsFromAlgolia();
        } else {
            loadSettingsFromFirestore();
        }
    }

    /**
     * Re-reads the keys through SharedPrefHelper and falls back to Firestore if either is null or
     * empty; otherwise it fetches the object constants from the Settings index asynchronously.
     */
    private void loadSettingsFromAlgolia() {
        String searchApiKey = SharedPrefHelper.getStringData(this, "algolia_api_key2");
        String appId = SharedPrefHelper.getStringData(this, "algolia_app_id2");

        if (searchApiKey == null || appId == null || searchApiKey.isEmpty() || appId.isEmpty()) {
            // fallback
            loadSettingsFromFirestore();
            return;
        }

        Client client = new Client(appId, searchApiKey);
        Index index = client.getIndex("Settings");

        // Every failure here, a request error, a null object, or an exception while saving,
        // opening home or starting the ad, ends in loadSettingsFromFirestore, so the app still
        // gets settings from the other source.
        index.getObjectAsync("constants", null, new CompletionHandler() {
            @Override
            public void requestCompleted(@Nullable JSONObject jsonObject, @Nullable AlgoliaException e) {

                if (e != null) {
                    //  fallback
                    loadSettingsFromFirestore();
                    return;
                }

                if (jsonObject == null) {
                    //  fallback
                    loadSettingsFromFirestore();
                    return;
                }

                try {
                    saveSettingsFromAlgolia(jsonObject);
                    initSettings();
                    loadAd();
                } catch (Exception ex) {
                    Log.e("ALGOLIA_SETTINGS", "Settings parse error", ex);
                    loadSettingsFromFirestore();
                }
            }
        });
    }

    /**
     * Copies the constants object into preferences, mostly through opt getters with defaults: a
     * missing top-level scalar stores a default such as an empty string, false or 0, while a
     * missing nested object is skipped and keeps whatever was stored before.
     */
    private void saveSettingsFromAlgolia(JSONObject o) throws JSONException {

        // getLong and getString throw JSONException when the field holds a value they cannot
        // convert, which the caller turns into the Firestore fallback.
        if (o.has("ads_frequency")) {
            AdsConfig.saveAdsFreq(this, o.getLong("ads_frequency"));
        }

        if (o.has("ads_type")) {
            AdsConfig.saveAdType(this, o.getString("ads_type"));
        }

        editor.putString(SharedPrefHelper.ADS_PROVIDER, o.optString("ads_provider2", ""));
        editor.putString("where_to_watch", o.optString("where_to_watch", ""));
        editor.putBoolean("load_mode", o.optBoolean("load_mode", false));
        editor.putInt("version_code", o.optInt("version_code", 0));
        editor.putString(SharedPrefHelper.CURRENT_SEASON_KEY, o.optString("current_season", ""));
        editor.putString("update_message", o.optString("update_message", ""));
        editor.putBoolean("update_message_close_window", o.optBoolean("update_message_close_window", false));
        editor.putString("alert_message", o.optString("alert_message", ""));


        // The five ad placement flags are written only when ads_settings is present; each missing
        // flag inside it becomes false.
        JSONObject adsSettings = o.optJSONObject("ads_settings");
        if (adsSettings != null) {
            editor.putBoolean("anime_details_ad", adsSettings.optBoolean("anime_details_ad", false));
            editor.putBoolean("main_ad", adsSettings.optBoolean("main_ad", false));
            editor.putBoolean("servers_ad", adsSettings.optBoolean("servers_ad", false));
            editor.putBoolean("wallpapers_ad", adsSettings.optBoolean("wallpapers_ad", false));
            editor.putBoolean("manga_reader_ad", adsSettings.optBoolean("manga_reader_ad", false));
        }

        editor.putBoolean("block_dns", o.optBoolean("block_dns", false));
        editor.putBoolean("block_watch_sda_limit", o.optBoolean("block_watch_sda_limit", false));


        JSONObject seasons = o.optJSONObject("seasons");
        if (seasons != null) {
            editor.putString("season_past", seasons.optString("past", ""));
            editor.putString("season_current", seasons.optString("current", ""));
            editor.putString("season_next", seasons.optString("next", ""));
        }


        JSONObject comments = o.optJSONObject("comments");
        if (comments != null) {
            editor.putInt("comments_limit", comments.optInt("limit", 0));
        }

        JSONObject reviews = o.optJSONObject("reviews");
        if (reviews != null) {
            editor.putInt("reviews_limit", reviews.optInt("limit", 0));
        }

        editor.putString("load_servers_type", o.optString("load_servers_type", ""));


        JSONObject searchSettings = o.optJSONObject("search_settings");
        if (searchSettings != null) {
            editor.putString("algolia_api_key", searchSettings.optString("api_key", ""));
            editor.putString("algolia_app_id", searchSettings.optString("app_id_v4", ""));
            editor.putString("algolia_browse_api_key", searchSettings.optString("browse_api_key", ""));
            editor.putBoolean("is_search_active", searchSettings.optBoolean("is_search_active", false));
            editor.putBoolean("key_search", searchSettings.optBoolean("key_search", false));
        }


        // Writes the very keys loadSettings and checkCurrentVersion test, so the source chosen on
        // the next launch depends on what is stored here.
        JSONObject searchSettings2 = o.optJSONObject("search_settings2");
        if (searchSettings2 != null) {
            editor.putString("algolia_api_key2", searchSettings2.optString("api_key", ""));
            editor.putString("algolia_app_id2", searchSettings2.optString("app_id", ""));
        }


        JSONObject bu = o.optJSONObject("BU");
        if (bu != null) {
            editor.putBoolean("bu_auth_enabled", bu.optBoolean("auth_enabled", false));
            editor.putString("bu_auth_key", bu.optString("auth_key", ""));
        }


        // Gson turns each server entry into a Map whose numbers become Double, so re-serializing
        // in setServersList writes 2 as 2.0, while the Firestore path keeps Long values.
        JSONArray serversArray = o.optJSONArray("servers");
        if (serversArray != null) {
            List<Map<String, Object>> servers = new ArrayList<>();
            Gson gson = new Gson();
            Type listType = new TypeToken<List<Map<String, Object>>>() {
            }.getType();

            servers = gson.fromJson(serversArray.toString(), listType);
            // setServersList commits the shared editor, which also writes every put queued above;
            // the puts after it are written by apply at the end.
            setServersList("servers", servers);
        }

        editor.apply();
    }

    /**
     * On success saves ad and other settings, then opens home and may load an ad; on failure it
     * still opens home with whatever preferences already hold, then shows the connection dialog.
     */
    private void loadSettingsFromFirestore() {

        FirebaseFirestore.getInstance().document(FireStoreHelper.getConstantsDoc())
                .get()
                .addOnSuccessListener(documentSnapshot -> {
                    // Ads
                    AdsConfig.saveAdsFreq(this, documentSnapshot.getLong("ads_frequency"));
                    AdsConfig.saveAdType(this, documentSnapshot.getString("ads_type"));

                    // Other settings
                    saveSettings(documentSnapshot);
                    initSettings();
                    loadAd();
                })
                .addOnFailureListener(e -> {
                    // Handle error
                    initSettings();
                    showVpnAlertDialog();
                });
    }

    /**
     * Uses strict getters and casts: a missing boolean makes putBoolean unbox null, a missing
     * nested map fails on get, and a limit past int range makes Math.toIntExact throw, e.g.
     * 3000000000. Any such exception jumps to the toast.
     */
    public void saveSettings(DocumentSnapshot documentSnapshot) {
        try {
            editor.putString(SharedPrefHelper.ADS_PROVIDER, documentSnapshot.getString("ads_provider2"));
            editor.putString("where_to_watch", documentSnapshot.getString("where_to_watch"));
            editor.putBoolean("load_mode", documentSnapshot.getBoolean("load_mode"));
            // requireNonNull turns a missing version_code into an exception, handled by the catch
            // below like the others.
            editor.putInt("version_code", Objects.requireNonNull(documentSnapshot.getLong("version_code")).intValue());
            editor.putString(SharedPrefHelper.CURRENT_SEASON_KEY, documentSnapshot.getString("current_season"));
            editor.putString("update_message", documentSnapshot.getString("update_message"));
            editor.putBoolean("update_message_close_window", documentSnapshot.getBoolean("update_message_close_window"));
            editor.putString("alert_message", documentSnapshot.getString("alert_message"));

            //Advertisements settings
            Map<String, Object> adsSettings = (Map<String, Object>) documentSnapshot.get("ads_settings");

            editor.putBoolean("anime_details_ad", (Boolean) adsSettings.get("anime_details_ad"));
            editor.putBoolean("main_ad", (Boolean) adsSettings.get("main_ad"));
            editor.putBoolean("servers_ad", (Boolean) adsSettings.get("servers_ad"));
            editor.putBoolean("wallpapers_ad", (Boolean) adsSettings.get("wallpapers_ad"));
            editor.putBoolean("manga_reader_ad", (Boolean) adsSettings.get("manga_reader_ad"));
            editor.putBoolean("block_dns", documentSnapshot.getBoolean("block_dns"));
            editor.putBoolean("block_watch_sda_limit", documentSnapshot.getBoolean("block_watch_sda_limit"));


            // seasons
            Map<String, Object> seasons = (Map<String, Object>) documentSnapshot.get("seasons");
            editor.putString("season_past", (String) seasons.get("past"));
            editor.putString("season_current", (String) seasons.get("current"));
            editor.putString("season_next", (String) seasons.get("next"));

            // Comment & Review
            Map<String, Object> comments = (Map<String, Object>) documentSnapshot.get("comments");
            Map<String, Object> reviews = (Map<String, Object>) documentSnapshot.get("reviews");
            editor.putInt("comments_limit", Math.toIntExact(((Long) comments.get("limit"))));
            editor.putInt("reviews_limit", Math.toIntExact(((Long) reviews.get("limit"))));

            //Servers
            editor.putString("load_servers_type", documentSnapshot
                    .getString("load_servers_type"));

            //Algolia
            Map<String, Object> search = (Map<String, Object>) documentSnapshot.get("search_settings");
            editor.putString("algolia_api_key", (String) search.get("api_key"));
            editor.putString("algolia_app_id", (String) search.get("app_id_v4"));
            editor.putString("algolia_browse_api_key", (String) search.get("browse_api_key"));
            editor.putBoolean("is_search_active", (Boolean) search.get("is_search_active"));
            editor.putBoolean("key_search", (Boolean) search.get("key_search"));


            Map<String, Object> search2 = (Map<String, Object>) documentSnapshot.get("search_settings2");
            editor.putString("algolia_api_key2", (String) search2.get("api_key"));
            editor.putString("algolia_app_id2", (String) search2.get("app_id"));

            // The shared editor gets committed here, through set; an exception after this point
            // still leaves the earlier puts saved, while one before it leaves them queued on the
            // editor.
            List<Map<String, Object>> servers = new ArrayList<>();
            servers.addAll((Collection<? extends Map<String, Object>>) documentSnapshot.get("servers"));
            setServersList("servers", servers);

            //BU
            Map<String, Object> bu = (Map<String, Object>) documentSnapshot.get("BU");
            editor.putBoolean("bu_auth_enabled", (Boolean) bu.get("auth_enabled"));
            editor.putString("bu_auth_key", (String) bu.get("auth_key"));

            editor.apply();
        } catch (Exception e) {

            // A failed update only shows this toast; the caller still goes on to initSettings and
            // loadAd with whatever preferences hold.
            Toast.makeText(this, "خطأ في تحديث البيانات", Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * Called from each settings outcome, so it may run more than once per launch, e.g. after an
     * Algolia parse error and then the Firestore fallback. first_open becomes true only on the run
     * where the key was absent, and false on every run after.
     */
    private void initSettings() {
        // check if first time open app
        if (SharedPrefHelper.isContainKey(this, "first_open")) {
            SharedPrefHelper.saveBooleanData(this, "first_open", false);
        } else {
            SharedPrefHelper.saveBooleanData(this, "first_open", true);
        }
        //Save Default player if not exist
        if (SharedPrefHelper.getStringData(this, "default_player") == null) {
            SharedPrefHelper.saveStringData(this, "default_player", "السؤال كل مرة");
        }
        if (SharedPrefHelper.getStringData(this, "default_appearance") == null) {
            SharedPrefHelper.saveStringData(this, "default_appearance", "مظهر النظام");
        }
        // Opening home here, rather than in onCreate, leaves the frame empty until a settings load
        // completes or a drawer item is chosen; repeated calls show the existing home fragment.
        openFragment(homeFragment, "home_fragment");
    }

    /**
     * Serializes the list with Gson and stores it as a JSON string under key via set, e.g. one map
     * name=a becomes [{"name":"a"}].
     */
    public <T> void setServersList(String key, List<T> list) {

        Gson gson = new Gson();
        String json = gson.toJson(list);

        set(key, json);

    }

    /**
     * commit writes synchronously on the calling thread and flushes every pending put on the
     * shared editor, not just this key.
     */
    public void set(String key, String value) {

        editor.putString(key, value);
        editor.commit();

    }

    /**
     * Only on Android 13 (API 33) and up, where posting notifications needs a runtime grant. The
     * launcher is registered here in onCreate, as registerForActivityResult requires before the
     * activity starts; the grant result is ignored.
     */
    private void checkNotifPermissionInAndroid33() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Register the permissions callback
            requestPermissionLauncher =
                    registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                    });


            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED) {
                // Permission already granted


            } else {
                // Directly ask for the permission
                requestPermissionLauncher.launch(
                        Manifest.permission.POST_NOTIFICATIONS);
            }
        }

    }

    /**
     * Loads an interstitial only when main_ad is true, show_ads allows it (taken as true while the
     * key is absent) and the stored provider equals applovin. show_ads is written by
     * updateUserData's callback, so the value used may come from an earlier launch.
     */
    private void loadAd() {

        if (SharedPrefHelper.getBooleanData(this, "main_ad")) {
            boolean show_ads = true;
            if (SharedPrefHelper.isContainKey(this, "show_ads")) {
                show_ads = SharedPrefHelper.getBooleanData(this, "show_ads");
            }

            if (show_ads) {
                if (SharedPrefHelper.getStringData(this, SharedPrefHelper.ADS_PROVIDER).equals("applovin")) {
                    loadApplovinAd();
                }
            }

        }
    }

    /**
     * Mirrors the user's Firestore favorites into the LitePal FavAnime table once, tracked by a
     * flag in the separate app_settings file. The table is cleared before the fetch and the flag
     * is set only after a successful read, so a failed fetch leaves the table empty and retries on
     * the next launch.
     */
    private void loadFavAnimeToLocalDatabase() {
        if (userId == null) return;
        SharedPreferences prefs = getSharedPreferences("app_settings", MODE_PRIVATE);
        boolean isLoaded = prefs.getBoolean("fav_anime_loaded_to_local", false);

        if (isLoaded) return;

        LitePal.deleteAll(FavAnime.class); // مسح بيانات قديمة

        FirebaseFirestore.getInstance()
                .collection(FireStoreHelper.getFavAnimeColRef(userId))
                .get()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) return;

                    QuerySnapshot snap = task.getResult();
                    if (snap == null) return;

                    for (DocumentSnapshot doc : snap.getDocuments()) {
                        String animeDocId = doc.getString("anime_doc_id");
                        if (animeDocId == null) continue;

                        // Stored references carry a collection prefix; stripping it keeps only the
                        // document id, e.g. anime_list/abc123 becomes abc123.
                        animeDocId = animeDocId.replace("anime_list/", "");

                        FavAnime favAnime = new FavAnime();
                        favAnime.setAnime_doc_id(animeDocId);
                        favAnime.save();
                    }

                    prefs.edit().putBoolean("fav_anime_loaded_to_local", true).apply();
                });
    }

    /**
     * Preselects the radio item from the stored label: the second and third labels map to indexes
     * 1 and 2, anything else to 0. The switch needs default_appearance to be non-null, which
     * initSettings stores on the earlier launch that made first_open true.
     */
    private void openAppAppearanceDialog() {
        int checkedItem = 0;
        switch (SharedPrefHelper.getStringData(this, "default_appearance")) {
            case "ليلي":
                checkedItem = 1;
                break;
            case "فاتح":
                checkedItem = 2;
                break;
        }
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(HomeActivity.this);
        alertDialog.setTitle("اختر المظهر");
        final String appearanceListItems[] = new String[]{"مظهر النظام", "ليلي", "فاتح"};
        alertDialog.setSingleChoiceItems(appearanceListItems, checkedItem,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Index 0 follows the system, 1 forces night mode, 2 forces day; the
                        // chosen label is saved so the switch above maps it back next time.
                        if (which == 0) {
                            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);

                        } else if (which == 1) {
                            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);

                        } else {
                            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

                        }
                        SharedPrefHelper.saveStringData(HomeActivity.this, "default_appearance", appearanceListItems[which]);
                        dialog.dismiss();

                    }
                });
        alertDialog.setNegativeButton("الغاء", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog customAlertDialog = alertDialog.create();
        // getButton has a view to color only once the dialog has been shown, hence the show
        // listener.
        customAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                customAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                        .setTextColor(HomeActivity.this.getResources().getColor(R.color.textColor));
            }
        });
        // Outside taps do not close the dialog; a list choice or the cancel button does.
        customAlertDialog.setCanceledOnTouchOutside(false);
        customAlertDialog.show();
    }

    /**
     * Requests the next interstitial; when one arrives it is shown through interstitialAd, which
     * is created right after the request is issued. Load failures are ignored.
     */
    private void loadApplovinAd() {

        AppLovinSdk.getInstance(this).getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd ad) {
                interstitialAd.showAndRender(ad);
            }

            @Override
            public void failedToReceiveAd(int i) {

            }

        });

        interstitialAd = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(this), this);
    }

    /**
     * Fetches the user document once and batches stale fields into a single update: the OneSignal
     * id only when the document has none, and app_version_code when it differs from this build. A
     * document that no longer exists maps to null and signs the user out.
     */
    private void updateUserData() {
        if (userId != null && !userId.isEmpty()) {
            FirebaseFirestore.getInstance().document("users/" + userId)
                    .get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                            if (task.isSuccessful()) {
                                UserModel user = task.getResult().toObject(UserModel.class);
                                if (user != null) {
                                    Map<String, Object> updateInfoMap = new HashMap<>();

                                    // one signal id
                                    if (user.getOne_signal_id() == null) {
                                        // The OneSignal device state must be non-null; an id is
                                        // written only once the device has one.
                                        if (Objects.requireNonNull(OneSignal.getDeviceState()).getUserId() != null) {
                                            updateInfoMap.put("one_signal_id", OneSignal.getDeviceState().getUserId());
                                        }
                                    }
                                    // FCM token
                                    if (user.getFcm_token() == null || !Objects.equals(user.getFcm_token(),
                                            SharedPrefHelper.getStringData(HomeActivity.this, "fcm_token"))
                                    ) {
                                        // Runs when the document has no token or it differs from
                                        // the one stored locally under fcm_token; it writes
                                        // separately from the batched update below.
                                        updateFcmToken();
                                    }

                                    // Records this build's number on the user document.
                                    if (user.getApp_version_code() != BuildConfig.VERSION_CODE) {
                                        updateInfoMap.put("app_version_code", BuildConfig.VERSION_CODE);
                                    }
                                    // Skips the write when nothing changed, avoiding an empty
                                    // update call.
                                    if (!updateInfoMap.isEmpty()) {
                                        FirebaseFirestore.getInstance().document("users/" + userId)
                                                .update(updateInfoMap);
                                    }

                                    // Caches the user's ad preference read later by loadAd; the
                                    // document must carry a settings object for this read.
                                    SharedPrefHelper.saveBooleanData(HomeActivity.this, "show_ads", user.getSettings().isShow_ads());
                                    saveUserAnimeStatistics(user);
                                } else {
                                    StaticMethods.signOut(HomeActivity.this);
                                }
                            }

                        }
                    });
        }
    }

    /**
     * Fetches the current FCM registration token and writes it to the user document; a failed
     * fetch is dropped without a write.
     */
    private void updateFcmToken() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (!task.isSuccessful()) {
                    return;
                }
                // Get new FCM registration token
                String token = task.getResult();

                //update FCM token
                FirebaseFirestore.getInstance().document("users/" + userId).update("fcm_token", token);
            }
        });
    }


    /**
     * Copies anime and manga status counts into int preferences. Each group has its own try, so a
     * document without manga statistics still saves the anime counts; a failure partway through a
     * group keeps the keys already written.
     */
    private void saveUserAnimeStatistics(UserModel user) {
        //for watching completed paused watching
        try {
            SharedPrefHelper.saveIntData(context, "user_anime_completed", user.getStatistics_user_anime().getCompleted());
            SharedPrefHelper.saveIntData(context, "user_anime_watching", user.getStatistics_user_anime().getWatching());
            SharedPrefHelper.saveIntData(context, "user_anime_pin", user.getStatistics_user_anime().getPin());
            SharedPrefHelper.saveIntData(context, "user_anime_onHold", user.getStatistics_user_anime().getOnHold());
            SharedPrefHelper.saveIntData(context, "user_anime_noWatching", user.getStatistics_user_anime().getNoWatching());
            SharedPrefHelper.saveIntData(context, "user_anime_total", user.getStatistics_user_anime().getZtotal());
        } catch (Exception e) {
        }
        //for manga completed paused watching
        try {
            SharedPrefHelper.saveIntData(context, "user_manga_pin", user.getStatistics_user_manga().getPin());
            SharedPrefHelper.saveIntData(context, "user_manga_watching", user.getStatistics_user_manga().getWatching());
            SharedPrefHelper.saveIntData(context, "user_manga_completed", user.getStatistics_user_manga().getCompleted());
            SharedPrefHelper.saveIntData(context, "user_manga_onHold", user.getStatistics_user_manga().getOnHold());
            SharedPrefHelper.saveIntData(context, "user_manga_noWatching", user.getStatistics_user_manga().getNoWatching());
            SharedPrefHelper.saveIntData(context, "user_manga_total", user.getStatistics_user_manga().getZtotal());
        } catch (Exception e) {
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        // Removing the listener stops snapshot callbacks from writing to this activity's views
        // after it is gone; nulling it makes a repeat call do nothing.
        if (userListenerRegistration != null) {
            userListenerRegistration.remove();
            userListenerRegistration = null;
        }
        super.onDestroy();
    }

    /**
     * Shown when the Firestore settings read fails; back and outside taps cannot dismiss it, only
     * its two buttons.
     */
    private void showVpnAlertDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_dialog_vpn);
        TextView header, alertMessage, confirmText, cancelText;

        header = dialog.findViewById(R.id.alert_header);
        alertMessage = dialog.findViewById(R.id.alert_message);
        confirmText = dialog.findViewById(R.id.confirm_text);
        cancelText = dialog.findViewById(R.id.cancel_text);

        header.setText("تنبيه!");
        alertMessage.setText("خطأ في الاتصال.. من فضلك تفقد اتصال الانترنت لديك. \n" +
                " او اذا كنت من الدول المحظورة الاتية : سوريا , ايران , السودان.... فيجب استخدام vpn");

        dialog.setCancelable(false);

        // Confirm closes the dialog and opens a store page; cancel only closes it.
        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // open play store to down a vpn
                openPlayStore();
            }
        });
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // The failure callback can arrive after the activity started finishing, so the dialog is
        // skipped then.
        if (!isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Tries the store app's market scheme first and falls back to the web page when no app handles
     * it (ActivityNotFoundException); FLAG_ACTIVITY_MULTIPLE_TASK is added only to the first
     * intent.
     */
    public void openPlayStore() {
        Uri uri = Uri.parse("market://details?id=com.fast.free.unblock.secure.vpn");
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=com.fast.free.unblock.secure.vpn")));
        }
    }

    /**
     * Attaches a live listener to users/{userId} that keeps the drawer header in sync: name,
     * picture when present and the unseen-notification badge. Nothing is attached for guests with
     * a null userId.
     */
    private void listenToUserChanges() {
        if (userId != null) {
            final DocumentReference docRef =
                    FirebaseFirestore.getInstance().collection("users").document(userId);
            userListenerRegistration = docRef.addSnapshotListener(new EventListener<DocumentSnapshot>() {
                @Override
                public void onEvent(@Nullable DocumentSnapshot snapshot,
                                    @Nullable FirebaseFirestoreException e) {
                    if (e != null) {
                        Log.w("TAG", "Listen failed.", e);
                        return;
                    }

                    if (snapshot != null && snapshot.exists()) {
                        try {
                            UserModel user = snapshot.toObject(UserModel.class);
                            // The name is set even when the field is absent, which leaves the
                            // label empty.
                            userName.setText(snapshot.getString("user_name"));
                            if (snapshot.getString("pic_uri") != null) {
                                Glide.with(HomeActivity.this)
                                        .setDefaultRequestOptions(new RequestOptions()
                                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                                .fitCenter())
                                        .load(snapshot.getString("pic_uri"))
                                        .into(profileImage);
                            }
                            // A positive unseen count shows the badge with the number, e.g. 3
                            // shows 3; zero or less hides it. Any exception in this block, such as
                            // missing statistics, is swallowed and stops the update at that point.
                            if (user.getStatistics().getNot_seen_notif() > 0) {
                                notifCounter.setText(String.valueOf(user.getStatistics().getNot_seen_notif()));
                                notifCounter.setVisibility(View.VISIBLE);
                            } else {
                                notifCounter.setVisibility(View.GONE);
                            }
                        } catch (Exception ex) {
                        }


                    } else {
                        Log.d("TAG", "Current data: null");
                    }
                }
            });
        }
    }

    /**
     * The message uses two dots as a line-break marker, e.g. A..B shows A and B on two lines.
     */
    private void showUpdateDialog(boolean forceUpdate, String updateMessage) {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.update_app_dialog);
        TextView updateMessageTextView, confirmText, cancelText;

        updateMessageTextView = dialog.findViewById(R.id.update_message);
        confirmText = dialog.findViewById(R.id.confirm_text);
        cancelText = dialog.findViewById(R.id.cancel_text);
        updateMessageTextView.setText(updateMessage.replace("..", "\n"));

        // A forced update hides cancel, blocks back and outside taps, and confirm opens the link
        // without dismissing, so the dialog stays up.
        if (forceUpdate) {
            cancelText.setVisibility(View.GONE);
        }
        dialog.setCancelable(!forceUpdate);


        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StaticMethods.openLink(HomeActivity.this, "http://www.vendor-site.example");
                if (!forceUpdate) {
                    dialog.dismiss();
                }
            }
        });

        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();


    }

    /**
     * Same source choice as loadSettings, made from keys stored by an earlier settings load.
     */
    private void checkCurrentVersion() {
        String algoliaApiKey2 = sharedpreferences.getString("algolia_api_key2", null);
        String algoliaAppId2 = sharedpreferences.getString("algolia_app_id2", null);

        boolean hasAlgoliaSettings =
                algoliaApiKey2 != null && !algoliaApiKey2.trim().isEmpty() &&
                        algoliaAppId2 != null && !algoliaAppId2.trim().isEmpty();

        if (hasAlgoliaSettings) {
            loadCurrentVersionFromAlgolia();
        } else {
            loadCurrentVersionFromFirestore();
        }
    }

    /**
     * Looks up this build's entry in all_versions by object id, the build code as text, e.g. build
     * 50 reads object 50. Every failure path, including exceptions while building the client,
     * falls back to loadCurrentVersionFromFirestore.
     */
    private void loadCurrentVersionFromAlgolia() {
        try {
            String searchApiKey = SharedPrefHelper.getStringData(this, "algolia_api_key2");
            String appId = SharedPrefHelper.getStringData(this, "algolia_app_id2");

            if (searchApiKey == null || appId == null || searchApiKey.isEmpty() || appId.isEmpty()) {

                loadCurrentVersionFromFirestore();
                return;
            }

            Client client = new Client(appId, searchApiKey);
            Index index = client.getIndex("all_versions");

            String versionId = String.valueOf(BuildConfig.VERSION_CODE);

            index.getObjectAsync(versionId, null, new CompletionHandler() {
                @Override
                public void requestCompleted(@Nullable JSONObject jsonObject, @Nullable AlgoliaException e) {

                    if (e != null) {
                        loadCurrentVersionFromFirestore();
                        return;
                    }

                    if (jsonObject == null) {
                        loadCurrentVersionFromFirestore();
                        return;
                    }

                    try {
                        // Gson maps fields by name onto VersionSettings; an empty object still
                        // yields a non-null instance whose update and notify parts are null.
                        VersionSettings versionSettings =
                                new Gson().fromJson(jsonObject.toString(), VersionSettings.class);

                        if (versionSettings == null) {
                            loadCurrentVersionFromFirestore();
                            return;
                        }

                        handleVersionSettings(versionSettings);

                    } catch (Exception ex) {
                        loadCurrentVersionFromFirestore();
                    }
                }
            });

        } catch (Exception e) {
            loadCurrentVersionFromFirestore();
        }
    }
    /**
     * Handles two independent parts: an update prompt when this build is older than last_version
     * (build 48 with last_version 50 shows it, 50 with 50 does not), then a notice dialog unless
     * the user hid this notify_version.
     */
    private void handleVersionSettings(VersionSettings versionSettings) {

        // Update logic
        if (versionSettings.getUpdate() != null) {
            if (BuildConfig.VERSION_CODE < versionSettings.getUpdate().getLast_version()) {
                showUpdateDialog(
                        versionSettings.getUpdate().getForce_upgrade(),
                        versionSettings.getUpdate().getMessage()
                );
            }
        }

        // Notify message logic
        if (versionSettings.getNotify() != null) {

            int hiddenVersion =
                    SharedPrefHelper.getIntData(this, "hide_notify_message");

            // The early return only skips the notice; the update check above has already run. A
            // new notify_version no longer matches the hidden one, so the notice shows again.
            if (hiddenVersion == versionSettings.getNotify().getNotify_version()) {
                return;
            }

            WitcherDialog dialog = new WitcherDialog();
            dialog.openAlertDialog(
                    this,
                    "تنبيه",
                    versionSettings.getNotify().getMessage(),
                    versionSettings.getNotify().isForce()
            ).show();

            // Attached right after show(), before any click can be handled; confirming with the
            // option ticked stores the version to hide.
            dialog.setOnClickListener2(new WitcherDialog.onClickListener2() {
                @Override
                public void onConfirmClicked(boolean dontShowAgain) {
                    if (dontShowAgain) {
                        SharedPrefHelper.saveIntData(
                                HomeActivity.this,
                                "hide_notify_message",
                                versionSettings.getNotify().getNotify_version()
                        );
                    }
                }

                @Override
                public void onCancelClicked() {
                    // Do nothing
                }
            });
        }
    }
    /**
     * Reads one fixed version document; a missing document or a failure shows nothing, and
     * failures are only printed.
     */
    private void loadCurrentVersionFromFirestore() {
        FirebaseFirestore.getInstance()
                .document("Settings/versions/all_versions/49")
                .get()
                .addOnSuccessListener(documentSnapshot -> {
                    if (!documentSnapshot.exists()) {
                        return;
                    }
                    // Firestore maps fields by name onto VersionSettings, the same class the
                    // Algolia path fills.
                    VersionSettings versionSettings = documentSnapshot.toObject(VersionSettings.class);

                    if (versionSettings != null) {
                        handleVersionSettings(versionSettings);
                    }

                })
                .addOnFailureListener(e -> {
                    e.printStackTrace();

                });
    }

    /**
     * Must run before the drawer toggle is built in onCreate, which needs this toolbar.
     */
    private void initToolbar() {
        toolbar = findViewById(R.id.material_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle("الصفحة الرئيسية");
    }

    /**
     * Handles back in priority order: cancel selection mode in a user list fragment (found even
     * when nested), then in favorites, then close an open drawer, and only then count toward exit.
     * exitCounter is never reset, so any second press reaching that branch exits: press one shows
     * the toast, press two finishes.
     */
    @Override
    public void onBackPressed() {
        Fragment currentFragment =
                getSupportFragmentManager().findFragmentById(R.id.frame_layout);

        // 1️⃣ Handle selection mode first (priority)
        UserListItemsFragment listFragment = findUserListItemsFragment(currentFragment);
        if (listFragment != null && listFragment.isSelectionMode()) {
            listFragment.cancelSelectionMode();
            return;
        }

        // 2️⃣ Favorites selection mode
        if (currentFragment instanceof FavFragment) {
            FavFragment favFragment = (FavFragment) currentFragment;
            if (favFragment.isSelectionMode()) {
                favFragment.cancelSelectionMode();
                return;
            }
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            exitCounter++;
            if (exitCounter == 2) {
                super.onBackPressed();
            } else {
                Toast.makeText(HomeActivity.this, "اضغط مرة أخري للخروج من التطبيق", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Records the chosen item except settings, so onResume re-checks the previous screen's item
     * after returning from SettingsActivity. Each branch opens a fragment under a fixed tag and
     * sets the title; every path closes the drawer and returns true.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull final MenuItem item) {
        // Handle navigation view item clicks here.

        int id = item.getItemId();

        // Update last clicked navigation
        if (id != R.id.drawer_settings) navigationLastCheckItem = id;

        if (id == R.id.drawer_anime_home) {
            openFragment(homeFragment, "home_fragment");
            toolbar.setTitle("الصفحة الرئيسية");
        } else if (id == R.id.drawer_anime_all) {
            openFragment(mainAnimeListFragment, "anime_list_fragment");
            toolbar.setTitle("قائمة الانمي");
        } else if (id == R.id.drawer_manga_all) {
            openAllMangaFragment();

        } else if (id == R.id.drawer_animation_all) {
            // The reused instances are configured before opening; setIndexName runs on every
            // selection, even when openFragment ends up showing an existing instance.
            mainAnimationListFragment.setIndexName("all_animation");
            openFragment(mainAnimationListFragment, "animation_list_fragment");
            toolbar.setTitle("قائمة الانميشن");
        } else if (id == R.id.drawer_anime_seasons) {
            openFragment(seasonsFragment, "seasons_fragment");
            toolbar.setTitle("المواسم");
        } else if (id == R.id.drawer_anime_ranking) {
            openFragment(animeRankingFragment, "anime_ranking_fragment");
            toolbar.setTitle("الاحصائيات العالمية");
        } else if (id == R.id.drawer_coming_soon) {
            mainComingSoonFragment.setIndexName("series");
            mainComingSoonFragment.setStatus("لم يتم بثه بعد");
            openFragment(mainComingSoonFragment, "coming_soon_fragment");
            toolbar.setTitle("قادم قريبا");
        } else if (id == R.id.drawer_characters) {
            toolbar.setTitle("الشخصيات");
            openFragment(charactersFragment, "characters_fragment");
        } else if (id == R.id.drawer_news) {
            toolbar.setTitle("اخر الأخبار");
            openFragment(newsFragment, "news_fragment");
        } else if (id == R.id.drawer_user_list) {
            toolbar.setTitle("قائمتي");
            openFragment(parentListFragment, "user_lists_fragment");
        } else if (id == R.id.drawer_fav_anime) {
            // Favorites and last watched get a new instance each time; openFragment adds it only
            // when no fragment with that tag is in the manager, otherwise the existing one is
            // shown.
            userFavAnimeListFragment = FavFragment.newInstance(userId);
            openFragment(userFavAnimeListFragment, "user_fav_anime_list_fragment");
            toolbar.setTitle("المفضلة");
        } else if (id == R.id.drawer_user_last_watched) {
            lastWatchedFragment = new LastWatchedFragment();
            openFragment(lastWatchedFragment, "user_last_watched_fragment");
            toolbar.setTitle("اخر المشاهدات");
        } else if (id == R.id.drawer_shows_time) {
            openFragment(showsTimeFragment, "showsTimeFragment");
            toolbar.setTitle("جدول الحلقات");
        } else if (id == R.id.drawer_telegram) {
            openTelegram();
        } else if (id == R.id.drawer_settings) {
            startActivity(new Intent(context, SettingsActivity.class));
        }
        drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    private void openAllMangaFragment() {
        openFragment(mangaListFragment, "manga_list_fragment");
        toolbar.setTitle("قائمة المانجا (قيد التطوير)");
    }


    /**
     * Reports whether a fragment with that tag is registered; the answer comes from the tag alone.
     */
    private boolean isFragmentExist(Fragment fragment, String fragmentName) {
        FragmentManager manager = getSupportFragmentManager();
        Fragment frag = manager.findFragmentByTag(fragmentName);
        if (frag != null) {
            return true;
        }
        return false;
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which maps
     * to false.
     */
    private static boolean appInstalledOrNot(Context context, String uri) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return false;
    }

    /**
     * Re-applies the checked drawer item, e.g. after returning from SettingsActivity, whose item
     * is never stored.
     */
    @Override
    protected void onResume() {
        super.onResume();
        navigationView.setCheckedItem(navigationLastCheckItem);
    }

    /**
     * Because replace removes every fragment in frame_layout, a tag lookup normally finds only the
     * one shown there, so re-selecting the current item just shows it while switching re-adds the
     * held instance. mainAnimeListFragment has its filters reset only when re-added; fragment
     * equals is identity. commitAllowingStateLoss lets async callbacks call this after state is
     * saved, at the cost of that transaction not being restored.
     */
    private void openFragment(Fragment fragment, String fragmentName) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment existing = fm.findFragmentByTag(fragmentName);
        if (existing != null) {
            ft.show(existing);
        } else {
            if (fragment.equals(mainAnimeListFragment)) {
                mainAnimeListFragment.resetFilters();
            }
            ft.replace(R.id.frame_layout, fragment, fragmentName);
        }
        ft.commitAllowingStateLoss();
    }

    /**
     * Opens a Telegram chat with a prefilled support message; the user id line is added only when
     * one is stored. Uri.encode escapes newlines and spaces for the text parameter. Pinning the
     * package targets the Telegram app; if that launch throws, the same link opens with any
     * handler.
     */
    private void openTelegram() {

        String username = "app_support_team";

        String message;
        if (userId != null) {
            message =
                    "مرحبًا،\n\n" +
                            "أريد التواصل بخصوص:\n\n" +
                            "------------------\n" +
                            "اسم التطبيق: Anime Witcher\n" +
                            "الإصدار: 1.4.9\n" +
                            "أندرويد: " + Build.VERSION.RELEASE + "\n" +
                            "الجهاز: " + Build.MANUFACTURER + " " + Build.MODEL + "\n" +
                            "معرف المستخدم: " + userId + "\n" +
                            "------------------\n";
        }
        else {
            message =
                    "مرحبًا،\n\n" +
                            "أريد التواصل بخصوص:\n\n" +
                            "------------------\n" +
                            "اسم التطبيق: Anime Witcher\n" +
                            "الإصدار: 1.4.9\n" +
                            "أندرويد: " + Build.VERSION.RELEASE + "\n" +
                            "الجهاز: " + Build.MANUFACTURER + " " + Build.MODEL + "\n" +
                            "------------------\n";
        }
        try {
            String url = "https://t.me/" + username +
                    "?text=" + Uri.encode(message);

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setPackage("org.telegram.messenger");
            startActivity(intent);

        } catch (Exception e) {

            String url = "https://t.me/" + username +
                    "?text=" + Uri.encode(message);

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }
    }

    /**
     * Gives fragments the activity's toolbar so they can set their own menu; restoreMainToolbar
     * undoes that.
     */
    public MaterialToolbar getMainToolbar() {
        return toolbar;
    }

    /**
     * Locks the drawer closed when disabled; unlike setFavoritesSelectionMode it leaves the
     * hamburger icon alone.
     */
    public void setDrawerEnabled(boolean enabled) {
        if (enabled)
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        else
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Clears any menu and click listener a fragment put on the toolbar, shows the hamburger again,
     * and invalidateOptionsMenu makes the activity rebuild its own menu.
     */
    public void restoreMainToolbar() {

        toolbar.getMenu().clear();
        toolbar.setOnMenuItemClickListener(null);

        drawerToggle.setDrawerIndicatorEnabled(true);
        drawerToggle.syncState();

        invalidateOptionsMenu();
    }

    /**
     * Depth-first search through the fragment and its child fragment managers, returning the first
     * UserListItemsFragment found, or null for a null start or when none is found.
     */
    private UserListItemsFragment findUserListItemsFragment(Fragment fragment) {

        if (fragment == null) return null;

        if (fragment instanceof UserListItemsFragment) {
            return (UserListItemsFragment) fragment;
        }

        for (Fragment child : fragment.getChildFragmentManager().getFragments()) {
            UserListItemsFragment result = findUserListItemsFragment(child);
            if (result != null) {
                return result;
            }
        }

        return null;
    }

}
