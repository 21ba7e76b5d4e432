/*
 * Reads and writes simple values in the private preferences file named by PREF_NAME, with public
 * static fields naming the keys and the allowed listing choices. Each getter supplies its own
 * default when a key is missing. Every write uses apply(), which updates the in-memory values at
 * once and saves to disk in the background. deleteUserDataFromPref signs the user out of Firebase
 * and clears the account and user-choice keys, leaving sorting choices and the current season in
 * place.
 */
package com.dravinor.witcher.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.Set;

public class SharedPrefHelper {

    /**
     * Non-final, so reassigning it makes every helper below read and write a different file.
     */
    public static String PREF_NAME = "my_pref";

    public static String logged_in = "logged_in";
    public static String user_name = "user_name";
    public static String pic_uri = "pic_uri";
    public static String user_doc_id = "user_doc_id";

    // for one signal
    public static String one_signal_id = "one_signal_id";

    public static String show_ads = "show_ads";

    // for ads provider
    public static String ADS_PROVIDER = "ads_provider";

    public static String SAVE_WATCHED_EPISODES = "save_watched_episodes";
    public static String HIDE_ECCHI_ANIME = "hide_ecchi_anime";

    public static String new_episodes_notif = "new_episodes_notif";

    public static String LISTING_CHOICE_KEY = "episodes_listing_choice";

    public static String LISTING_CHOICE_DESCENDING = "episodes_listing_descending";
    public static String LISTING_CHOICE_ASCENDING = "episodes_listing_ascending";

    // for sorting posts
    public static String POSTS_LISTING_KEY = "posts_listing_key";
    public static String POSTS_NEW = "posts_new";
    public static String POSTS_OLD = "posts_old";

    public static String POSTS_BEST = "posts_best";

    // for sorting replies
    public static String REPLIES_LISTING_KEY = "replies_listing_key";
    public static String REPLIES_NEW = "replies_new";
    public static String REPLIES_OLD = "replies_old";

    public static String REPLIES_BEST = "replies_best";

    public static String CURRENT_SEASON_KEY = "current_season";

    /**
     * Signs out first, then removes keys one by one; the remove helpers drop a key whatever type
     * its value has, so the string and boolean variants have the same effect.
     */
    public static void deleteUserDataFromPref(Context context) {
        FirebaseAuth.getInstance().signOut();
        removeBooleanData(context, logged_in);
        removeStringData(context, user_doc_id);
        removeStringData(context, user_name);
        removeStringData(context, pic_uri);
        removeStringData(context, one_signal_id);
        removeBooleanData(context, show_ads);
        removeStringData(context, HIDE_ECCHI_ANIME);
        removeBooleanData(context, SAVE_WATCHED_EPISODES);
        removeStringData(context, new_episodes_notif);
    }

    public static void saveStringData(Context context, String KEY, String value) {
        SharedPreferences sharedpreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(KEY, value);
        editor.apply();
    }

    public static void removeStringData(Context context, String KEY) {
        SharedPreferences sharedpreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.remove(KEY).apply();
    }


    public static String getStringData(Context context, String KEY) {
        SharedPreferences sharedpreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Returns null when the key is missing; a key saved with another type makes getString
        // throw ClassCastException.
        return sharedpreferences.getString(KEY, null);
    }

    public static void saveBooleanData(Context context, String KEY, boolean value) {
        SharedPreferences sharedpreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putBoolean(KEY, value);
        editor.apply();
    }

    public static void removeBooleanData(Context context, String KEY) {
        SharedPreferences sharedpreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.remove(KEY).apply();
    }

    public static boolean getBooleanData(Context context, String KEY) {
        SharedPreferences sharedpreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Returns false both for a missing key and for a saved false; isContainKey tells these
        // apart.
        return sharedpreferences.getBoolean(KEY, false);
    }

    public static boolean isContainKey(Context context, String KEY) {
        SharedPreferences sharedpreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return sharedpreferences.contains(KEY);
    }

    public static ArrayList<String> getStringList(Context context, String KEY) {
        SharedPreferences sharedpreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // The set's order is not kept, so the list order is arbitrary. Copying into a new list
        // lets callers change it without touching the set held by the preferences, and a missing
        // key gives an empty list, never null.
        Set<String> set = sharedpreferences.getStringSet(KEY, null);
        ArrayList<String> arraylist = new ArrayList<>();
        if (set != null) {
            arraylist.addAll(set);
        }
        return arraylist;
    }

    public static String getListChoice(Context context, String KEY) {
        SharedPreferences sharedpreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Any key can be passed, but the default is always the descending episode choice.
        return sharedpreferences.getString(KEY, LISTING_CHOICE_DESCENDING);
    }

    public static String getPostsListingChoice(Context context, String KEY) {
        SharedPreferences sharedpreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Defaults to POSTS_NEW when the key is unset.
        return sharedpreferences.getString(KEY, POSTS_NEW);

    }

    public static String getRepliesListingChoice(Context context, String KEY) {
        SharedPreferences sharedpreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Defaults to REPLIES_OLD, whereas posts default to POSTS_NEW.
        return sharedpreferences.getString(KEY, REPLIES_OLD);

    }

    public static void saveIntData(Context context, String KEY, int value) {
        SharedPreferences sharedpreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putInt(KEY, value);
        editor.apply();
    }

    public static int getIntData(Context context, String KEY) {
        SharedPreferences sharedpreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Returns 0 both for a missing key and for a saved 0.
        return sharedpreferences.getInt(KEY, 0);
    }

    public static boolean getLoadMode(Context context) {
        SharedPreferences sharedpreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Uses the literal key "load_mode"; there is no dedicated setter here, and saveBooleanData
        // with the same literal key would set it.
        return sharedpreferences.getBoolean("load_mode", false);
    }

    public static String getCurrentSeasonName(Context context) {
        SharedPreferences sharedpreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Returns an empty string, not null, when no season is saved.
        return sharedpreferences.getString(CURRENT_SEASON_KEY, "");
    }


    public static String getUserId(Context context) {
        // Same as getStringData with user_doc_id: null until a user id is saved, and null again
        // after deleteUserDataFromPref.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(user_doc_id, null);
    }


}
