/*
 * Fetches a constants document from Firestore at startup, copies its fields into shared
 * preferences, fills in default local settings and then opens HomeActivity. On success
 * saveSettings writes each value through one shared editor before the next screen starts. On
 * failure no remote values are stored and HomeActivity is started with a vpn extra set to true.
 * onCreate must create the editor before the fetch, since saveSettings and set both depend on it.
 */
package com.example.animewitcher;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.animewitcher.utils.FireStoreHelper;
import com.example.animewitcher.utils.SharedPrefHelper;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class SplashActivity extends AppCompatActivity {

    public SharedPreferences sharedpreferences;

    private SharedPreferences.Editor editor;


    private void initUnityAds() {
    }

    private void initSettings() {
        // first_open ends up true when the key is missing and false once it exists, so it is true
        // only on the launch that first writes it.
        if (SharedPrefHelper.isContainKey(this, "first_open")) {
            SharedPrefHelper.saveBooleanData(this, "first_open", false);
        } else {
            SharedPrefHelper.saveBooleanData(this, "first_open", true);
        }
        // Defaults are written only when nothing is stored, so a value chosen later survives
        // further launches.
        if (SharedPrefHelper.getStringData(this, "default_player") == null) {
            SharedPrefHelper.saveStringData(this, "default_player", "السؤال كل مرة");
        }
        if (SharedPrefHelper.getStringData(this, "default_appearance") == null) {
            SharedPrefHelper.saveStringData(this, "default_appearance", "مظهر النظام");
        }
    }

    private void openMainActivity() {
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        sharedpreferences = getSharedPreferences(SharedPrefHelper.PREF_NAME, MODE_PRIVATE);
        editor = sharedpreferences.edit();
        initUnityAds();

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        db.document(FireStoreHelper.getConstantsDoc()).get().addOnSuccessListener(documentSnapshot -> {

            // saveSettings runs before openMainActivity so HomeActivity can read the freshly
            // fetched values.
            saveSettings(documentSnapshot);

            initSettings();

            openMainActivity();

        }).addOnFailureListener(e -> {
            initSettings();
            // This path skips saveSettings, so HomeActivity sees only previously stored values
            // plus the vpn flag.
            startActivity(new Intent(this, HomeActivity.class).putExtra("vpn", true));
            finish();
        });
    }

    public void saveSettings(DocumentSnapshot documentSnapshot) {
        try {
            editor.putString(SharedPrefHelper.ADS_PROVIDER, documentSnapshot.getString("ads_provider"));
            // getBoolean returns a Boolean; if the field is missing, unboxing null throws
            // NullPointerException, which the catch below turns into a toast.
            editor.putBoolean("load_mode", documentSnapshot.getBoolean("load_mode"));
            editor.putInt("version_code", Objects.requireNonNull(documentSnapshot.getLong("version_code")).intValue());
            editor.putString(SharedPrefHelper.CURRENT_SEASON_KEY, documentSnapshot.getString("current_season"));
            editor.putString("update_message", documentSnapshot.getString("update_message"));
            editor.putString("alert_message", documentSnapshot.getString("alert_message"));
            /**ads settings*/
            Map<String, Boolean> ads_settings = (Map<String, Boolean>) documentSnapshot.get("ads_settings");
            // If ads_settings is absent the map is null and this line throws; a missing key
            // unboxes null and throws the same way.
            editor.putBoolean("anime_details_ad", ads_settings.get("anime_details_ad"));
            editor.putBoolean("main_ad", ads_settings.get("main_ad"));
            editor.putBoolean("servers_ad", ads_settings.get("servers_ad"));
            editor.putBoolean("wallpapers_ad", ads_settings.get("wallpapers_ad"));

            Map<String, String> seasons = (Map<String, String>) documentSnapshot.get("seasons");
            editor.putString("season_past", seasons.get("past"));
            editor.putString("season_current", seasons.get("current"));
            editor.putString("season_next", seasons.get("next"));

            editor.putString("load_servers_type", documentSnapshot.getString("load_servers_type"));

            Map<String, Object> search_settings = (Map<String, Object>) documentSnapshot.get("search_settings");
            editor.putString("algolia_api_key", (String) search_settings.get("api_key"));
            editor.putString("algolia_app_id", (String) search_settings.get("app_id"));
            editor.putString("algolia_browse_api_key", (String) search_settings.get("browse_api_key"));
            editor.putBoolean("is_search_active", (Boolean) search_settings.get("is_search_active"));
            editor.putBoolean("key_search", (Boolean) search_settings.get("key_search"));


            /**Servers*/
            ArrayList<String> serverArr = new ArrayList<>();
            // addAll throws when the servers field is absent, so no server list is saved in that
            // case.
            serverArr.addAll((Collection<? extends String>) documentSnapshot.get("servers"));

            // set commits the shared editor, so every value put before this line is written at
            // this point, not only the server list.
            setServersList("servers", serverArr);

            editor.apply();
        } catch (Exception e) {
            // Values put before the failing line stay uncommitted in the editor, and startup still
            // continues to initSettings and HomeActivity.
            Toast.makeText(this, "خطأ في تحديث البيانات", Toast.LENGTH_SHORT).show();
        }
    }

    public void set(String key, String value) {
        editor.putString(key, value);
        editor.commit();
    }

    public <T> void setServersList(String key, List<T> list) {
        // Gson serialises the list as a JSON array string, for example ["a","b"] for two servers,
        // which is stored under the given key.
        String json = new Gson().toJson(list);
        set(key, json);
    }

}
