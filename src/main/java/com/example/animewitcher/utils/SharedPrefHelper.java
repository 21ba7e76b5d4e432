/*
 * Wraps the "my_pref" SharedPreferences file with static key names and typed read, write and
 * remove helpers. Writes use apply, so they are visible in memory at once and reach disk later.
 * Each getter fixes a default for missing keys: false, null, 0, "" or a listing choice. It also
 * parses a stored JSON server list with Gson.
 */
package com.example.animewitcher.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.example.animewitcher.models.ServerWords;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SharedPrefHelper {

    /**
     * File name and keys are plain non-final statics; every caller relies on these exact strings.
     */
    public static String PREF_NAME = "my_pref";
    public static String logged_in = "logged_in";
    public static String user_name = "user_name";
    public static String pic_uri = "pic_uri";
    public static String show_ads = "show_ads";
    public static String user_doc_id = "user_doc_id";
    public static String one_signal_id = "one_signal_id";
    public static String new_episodes_notif = "new_episodes_notif";
    public static String SAVE_WATCHED_EPISODES = "save_watched_episodes";
    public static String HIDE_ECCHI_ANIME = "hide_ecchi_anime";
    public static String CURRENT_SEASON_KEY = "current_season";
    public static String ADS_PROVIDER = "ads_provider";

    /**
     * LISTING_CHOICE_KEY is the key; the next two constants are the values stored under it. The
     * posts and replies groups follow the same pattern.
     */
    public static String LISTING_CHOICE_KEY = "episodes_listing_choice";
    public static String LISTING_CHOICE_DESCENDING = "episodes_listing_descending";
    public static String LISTING_CHOICE_ASCENDING = "episodes_listing_ascending";

    public static String POSTS_LISTING_KEY = "posts_listing_key";
    public static String POSTS_NEW = "posts_new";
    public static String POSTS_OLD = "posts_old";
    public static String POSTS_BEST = "posts_best";

    public static String REPLIES_LISTING_KEY = "replies_listing_key";
    public static String REPLIES_NEW = "replies_new";
    public static String REPLIES_OLD = "replies_old";
    public static String REPLIES_BEST = "replies_best";

    public static void saveStringData(Context context, String key, String value) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void saveIntData(Context context, String key, int value) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void saveBooleanData(Context context, String key, boolean value) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Both remove helpers delete the key whatever type it holds; the name does not restrict the
     * type.
     */
    public static void removeBooleanData(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        preferences.edit().remove(key).apply();
    }

    public static void removeStringData(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        preferences.edit().remove(key).apply();
    }

    public static boolean getBooleanData(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean(key, false);
    }

    public static String getStringData(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return preferences.getString(key, null);
    }

    /**
     * Returns 0 when missing; like the other typed getters it throws ClassCastException if the key
     * holds another type.
     */
    public static int getIntData(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return preferences.getInt(key, 0);
    }

    /**
     * Signs the user out locally. The season, ads provider, listing choices, load mode and server
     * list keys are kept. removeStringData on HIDE_ECCHI_ANIME and new_episodes_notif works
     * whatever type they were stored as.
     */
    public static void deleteUserDataFromPref(Context context) {
        removeBooleanData(context, logged_in);
        removeBooleanData(context , show_ads) ;
        removeStringData(context, user_name);
        removeStringData(context, user_doc_id);
        removeStringData(context, pic_uri);
        removeStringData(context, one_signal_id);
        removeStringData(context, HIDE_ECCHI_ANIME);
        removeBooleanData(context, SAVE_WATCHED_EPISODES);
        removeStringData(context , new_episodes_notif);
    }

    /**
     * Returns an empty list when the key is missing. The order follows the stored Set's iteration,
     * which is not defined.
     */
    public static ArrayList<String> getStringList(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        Set<String> stringSet = sharedPreferences.getStringSet(key, null);

        ArrayList<String> arrayList = new ArrayList<>();
        if (stringSet != null) {
            arrayList.addAll (stringSet);
        }
        return arrayList;
    }


    /**
     * Same as getStringData(context, user_doc_id): null when no user is stored.
     */
    public static String getUserId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return preferences.getString(user_doc_id, null);
    }

    /**
     * Defaults to "" rather than null, unlike getStringData.
     */
    public static String getCurrentSeasonName(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return preferences.getString(CURRENT_SEASON_KEY, "");
    }

    public static boolean isContainKey(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return preferences.contains(key);
    }

    /**
     * Defaults to LISTING_CHOICE_DESCENDING. The posts and replies variants below default to
     * POSTS_NEW and REPLIES_OLD.
     */
    public static String getListChoice(Context context, String listChoiceKey) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return preferences.getString(listChoiceKey, LISTING_CHOICE_DESCENDING);
    }

    public static String getPostsListingChoice(Context context, String listChoiceKey) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return preferences.getString(listChoiceKey, POSTS_NEW);
    }

    public static String getRepliesListingChoice(Context context, String listChoiceKey) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return preferences.getString(listChoiceKey, REPLIES_OLD);
    }

    /**
     * Uses the literal key "load_mode", which has no constant in this class.
     */
    public static boolean getLoadMode(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean("load_mode", false);
    }



    /**
     * Returns null, not an empty list, when "servers" is missing. Otherwise Gson parses the JSON
     * using a TypeToken subclass, which keeps the generic List<ServerWords> type. Malformed JSON
     * makes Gson throw JsonSyntaxException.
     */
    public static List<ServerWords> getServersList(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String serverJson = preferences.getString("servers", null);

        if (serverJson == null) return null;

        Gson gson = new Gson();
        Type type = new TypeToken<List<ServerWords>>() {
        }.getType();

        return gson.fromJson(serverJson, type);
    }

}
