/*
 * Main screen activity that owns the navigation drawer, the toolbar and the content fragments, and
 * ties together user data, ads, version checks and search indexing. Every method here is declared
 * native, so the class holds only fields and signatures. The static access$ methods are the entry
 * points through which the listener classes in this package reach its private state and behavior.
 * Fragment instances are created once as final fields and reused across drawer switches.
 */
package com.example.animewitcher;

import DordeDex.TheeInvisibleMan;
import DordeDex.hidden.Hidden0;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.algolia.search.saas.AlgoliaException;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.example.animewitcher.characters.CharactersFragment;
import com.example.animewitcher.fragments.HomeFragment;
import com.example.animewitcher.fragments.MainAnimeListFragment;
import com.example.animewitcher.models.user_models.UserModel;
import com.example.animewitcher.show_times.ShowsTimeFragment;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.firestore.DocumentSnapshot;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import org.json.JSONObject;

/**
 * Implementing OnNavigationItemSelectedListener routes drawer selections to
 * onNavigationItemSelected.
 */
public class HomeActivity extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener {
    /**
     * Holds the activity itself as a Context, fixed when the instance is built.
     */
    private final Context context = this;
    private final MainAnimeListFragment mainAnimeListFragment = new MainAnimeListFragment();
    /**
     * A second, separate MainAnimeListFragment instance, so the anime list and the animation list
     * keep independent fragment state.
     */
    private final MainAnimeListFragment mainAnimationListFragment = new MainAnimeListFragment();
    private final HomeFragment homeFragment = new HomeFragment();
    private final ShowsTimeFragment showsTimeFragment = new ShowsTimeFragment();
    private final CharactersFragment charactersFragment = new CharactersFragment();
    private ActivityResultLauncher<String> requestPermissionLauncher;
    /**
     * Starts at zero for every activity instance.
     */
    private int exitCounter = 0;
    private DrawerLayout drawer;
    private MaterialToolbar toolbar;
    private NavigationView navigationView;
    public SharedPreferences sharedpreferences;
    private SharedPreferences.Editor editor;
    /**
     * Starts at drawer_anime_recent; $22 compares access$1300 against drawer_characters to choose
     * between character and anime search.
     */
    private int navigationLastCheckItem = R.id.drawer_anime_recent;
    private TextView userName;
    private CircleImageView profileImage;
    private String userId;
    /**
     * Its type matches what access$300 returns, and $10 uses that result to render loaded ads.
     */
    private AppLovinInterstitialAdDialog interstitialAd;

    static {
        // the method bodies live in native code and are bound here
        TheeInvisibleMan.registerNativesForClass(0, HomeActivity.class);
        // Runs after the registration call, while the class is still being initialized.
        Hidden0.special_clinit_0_630(HomeActivity.class);
    }

    /**
     * The failure callback in $2 calls this first and access$100 right after.
     */
    static native void access$000(HomeActivity activity);

    static native void access$100(HomeActivity activity);

    /**
     * Returns the CircleImageView that $17 loads the profile picture into.
     */
    static native CircleImageView access$1000(HomeActivity activity);

    /**
     * $21 passes force_upgrade and message here when the server's last_version is above 37.
     */
    static native void access$1100(HomeActivity activity, boolean forceUpdate, String message);

    /**
     * $21 passes the notify fields here; forceAlert is a boxed Boolean, so it can carry null.
     */
    static native void access$1200(HomeActivity activity, Boolean forceAlert, String message, String confirm);

    /**
     * $22 compares its int result against R.id.drawer_characters.
     */
    static native int access$1300(HomeActivity activity);

    /**
     * Supplies the Context that $22 builds its search intents with.
     */
    static native Context access$1400(HomeActivity activity);

    /**
     * $22 calls this for the filter_action menu item.
     */
    static native void access$1500(HomeActivity activity);

    static native MainAnimeListFragment access$1600(HomeActivity activity);

    static native void access$200(HomeActivity activity);

    /**
     * $10 calls showAndRender on the returned dialog when an ad arrives.
     */
    static native AppLovinInterstitialAdDialog access$300(HomeActivity activity);

    /**
     * $11 calls this with the user's email and either the stored password or a fixed fallback when
     * the uid is null.
     */
    static native void access$400(HomeActivity activity, String email, String password);

    /**
     * Its String result is the segment after "users/" in the Firestore paths built by $11 and $12.
     */
    static native String access$500(HomeActivity activity);

    /**
     * $11 calls this when the user's ztotal is 0.
     */
    static native void access$600(HomeActivity activity);

    /**
     * $11 passes the whole UserModel here when ztotal is non-zero.
     */
    static native void access$700(HomeActivity activity, UserModel userModel);

    /**
     * $13 calls this only after a successful sign-in task.
     */
    static native void access$800(HomeActivity activity);

    /**
     * Returns the TextView that $17 fills from user_name.
     */
    static native TextView access$900(HomeActivity activity);

    @Override
    protected native void onCreate(Bundle savedInstanceState);

    @Override
    protected native void onResume();

    @Override
    public native void onBackPressed();

    private native void qwer();

    @Override
    public native void onStart();

    /**
     ToolBar
     */
    private native void initToolbar();
    private native void updateToolbarViews(int type, boolean addSearch);
    private native void updateUserUID();

    @Override
    public native boolean onNavigationItemSelected(@NonNull MenuItem item);

    private native void initSettings();
    private native void checkCurrentVersion();

    public native <T> void setServersList(String key, List<T> objectArrayList);

    /**
     Show Ads
     */
    private native void loadAd();
    private native void loadUnityAd();
    private native void loadApplovinAd();

    /**
     Check Version
     */
    private native void showAlertMessage(Boolean forceAlert, String message, String confirm);
    private native void showUpdateDialog(boolean forceUpdate, String message);
    /**
     * Public so the dialog handler in $14 can call it after dismissing its dialog.
     */
    public native void openPlayStore();

    /**
     Initial methods
     */
    private native void loadSettings();
    private native String getUserUID();

    public native String getFacebookPageURL(Context context);

    /**
     Open Fragments
     */
    private native void loadUserAnimeList();
    private native void openFragment(final Fragment fragment, final String action);
    private native void openAllAnimeFragment();
    private native void openAllAnimationFragment();
    private native boolean isFragmentExist(Fragment fragment, String fragmentName);

    /**
     * shows the VPN alert dialog
     */
    private native void showVpnAlertDialog();

    /**
     * opens the app appearance dialog
     */
    private native void openAppAppearanceDialog();

    private native void openFilterDialog();

    public native void set(String apiKey, String applicationID);
    private native void loadFavAnimeToLocalDatabase();
    private native void authenticateUserForFirstTime(final String email, final String password);
    private native void updateUserData();
    private native void setToolBarTitle();

    public native void saveSettings(DocumentSnapshot documentSnapshot);

    private native void addAnimationsToAlgolia();
    private native void _lambda$addAnimationsToAlgolia$1(JSONObject jsonObject, AlgoliaException e);
    private native void _lambda$addAnimationsToAlgolia$2(Task task);

    private native void addNewsToAlgolia();

    private native void checkNotifPermissionInAndroid33();

    /**
     * Being static and taking only the Boolean result, it cannot read or change instance state.
     */
    private static native void _lambda$checkNotifPermissionInAndroid33$0(Boolean isGranted);

    private native void saveUserAnimeStatistics(UserModel userModel);

    private native void listenToUserChanges();

    private static native boolean appInstalledOrNot(Context context, String packageName);

    private native void addRecentToAlgolia();
}
