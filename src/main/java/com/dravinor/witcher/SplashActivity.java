/*
 * Fetches a Firestore constants document at launch, copies its fields into the app's private
 * shared preferences, sets local defaults, then opens HomeActivity and finishes itself. On
 * success, saveSettings runs first, then initSettings, then openMainActivity. On failure, the
 * remote values are skipped, initSettings still runs, and HomeActivity is opened with a "vpn"
 * extra set to true. saveSettings and set share the one editor created in onCreate, so it must be
 * assigned before either Firestore callback can write.
 */
package com.dravinor.witcher;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.dravinor.witcher.utils.FireStoreHelper;
import com.dravinor.witcher.utils.SharedPrefHelper;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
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
    /**
     * Single editor shared by saveSettings and set; every put waits in it until set commits or
     * saveSettings applies.
     */
    private SharedPreferences.Editor editor;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        sharedpreferences = getSharedPreferences(SharedPrefHelper.PREF_NAME, Context.MODE_PRIVATE) ;
        editor = sharedpreferences.edit();
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        firestore.document(FireStoreHelper.getConstantsDoc()).get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot documentSnapshot) {
                        // Settings are stored before initSettings runs and before HomeActivity is
                        // launched, so the values are already in the preferences when the next
                        // screen starts.
                        saveSettings(documentSnapshot);
                        initSettings();
                        openMainActivity();
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {

                        // The failure path still writes the local defaults and leaves earlier
                        // stored remote values as they were; the "vpn" extra is its only
                        // difference from the success launch.
                        initSettings();

                        startActivity(new Intent(SplashActivity.this,HomeActivity.class)
                                .putExtra("vpn",true));
                        finish();
                    }
                });
    }



    private void openMainActivity(){
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    /**
     * Queues each remote field on the shared editor, flattening the nested maps into plain keys,
     * e.g. seasons.past becomes season_past.
     */
    public void saveSettings(DocumentSnapshot documentSnapshot){

           try {

               editor.putString(SharedPrefHelper.ADS_PROVIDER,documentSnapshot.getString("ads_provider"));

               editor.putBoolean("load_mode",documentSnapshot.getBoolean("load_mode"));

               // requireNonNull, the casts and the Boolean unboxing throw when a field is missing
               // or has another type; control then jumps to the catch, a toast is shown, and
               // nothing queued in this method is committed or applied.
               editor.putInt("version_code", Objects.requireNonNull(documentSnapshot.getLong("version_code")).intValue()) ;

               editor.putString(SharedPrefHelper.CURRENT_SEASON_KEY,documentSnapshot.getString("current_season"));

               editor.putString("update_message",documentSnapshot.getString("update_message"));

               editor.putString("alert_message",documentSnapshot.getString("alert_message"));

               Map<String,Object> adsSettings = (Map<String, Object>) documentSnapshot.get("ads_settings");

               editor.putBoolean("anime_details_ad", (Boolean) adsSettings.get("anime_details_ad"));

               editor.putBoolean("main_ad", (Boolean) adsSettings.get("main_ad"));

               editor.putBoolean("servers_ad", (Boolean) adsSettings.get("servers_ad"));

               editor.putBoolean("wallpapers_ad", (Boolean) adsSettings.get("wallpapers_ad"));

               Map<String,Object> seasonsMap = (Map<String, Object>) documentSnapshot.get("seasons");
               editor.putString("season_past",(String) seasonsMap.get("past"));
               editor.putString("season_current",(String) seasonsMap.get("current"));
               editor.putString("season_next",(String) seasonsMap.get("next"));

               editor.putString("load_servers_type", documentSnapshot.getString("load_servers_type"));

              Map<String,Object> searchSettings = (Map<String, Object>) documentSnapshot.get("search_settings");
              editor.putString("algolia_api_key",(String) searchSettings.get("api_key"));
              editor.putString("algolia_app_id", (String) searchSettings.get("app_id"));
              editor.putString("algolia_browse_api_key", (String) searchSettings.get("browse_api_key"));
              editor.putBoolean("is_search_active", (Boolean) searchSettings.get("is_search_active"));
              editor.putBoolean("key_search", (Boolean) searchSettings.get("key_search"));


               // The servers array arrives as a collection of maps; it is copied into a list and
               // stored as one Gson JSON string under "servers". Because set commits the shared
               // editor, every value queued above is written at this point too.
               ArrayList<Map<String,Object>> serversList = new ArrayList<>(((Collection<? extends Map<String,Object>>) documentSnapshot.get("servers")));
               setServersList("servers",serversList);

                  editor.apply();
           }
           catch (Exception e){
               Toast.makeText(this,"خطأ في تحديث البيانات",Toast.LENGTH_SHORT).show();
           }
    }



    /**
     * first_open ends up true only when the key did not exist before this call: the first launch
     * stores true, and each later launch overwrites it with false. default_player and
     * default_appearance get their default text only while unset, so a value chosen later is kept.
     */
    private void initSettings(){

        // Define "first_open" once per install: true on first open, false on subsequent opens
        if(SharedPrefHelper.isContainKey(this,"first_open")){
            SharedPrefHelper.saveBooleanData(this,"first_open",false);
        }else{
            SharedPrefHelper.saveBooleanData(this,"first_open",true);
        }



        if(SharedPrefHelper.getStringData(this,"default_player") == null){
            SharedPrefHelper.saveStringData(this,"default_player", "السؤال كل مرة");
        }
        if(SharedPrefHelper.getStringData(this,"default_appearance") == null){
            SharedPrefHelper.saveStringData(this,"default_appearance", "مظهر النظام");
        }

    }

    /**
     * Serializes any list to JSON with Gson and stores it through set.
     */
    public <T> void setServersList(String key, List<T> list) {
        Gson gson = new Gson();
        String json = gson.toJson(list);
        set(key, json);
    }


    /**
     * Uses commit, so the write finishes synchronously before returning; it also writes every
     * other change pending on the shared editor.
     */
    public void set(String key, String value) {
        editor.putString(key, value);
        editor.commit();
    }
}
