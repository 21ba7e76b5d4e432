/*
 * Decides, one call at a time, whether an ad should be shown by keeping a call counter in
 * "ads_pref" and comparing it with AdsConfig's frequency.
 */
package com.example.animewitcher.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class AdsManager {

    private static final String PREF = "ads_pref";
    private static final String SERVERS_OPEN_COUNT = "servers_open_count";

    /**
     * Each call adds one to the stored count. Example with frequency 3: stored 0→1 returns false,
     * 1→2 returns false, the third call reaches 3, stores 0 and returns true. With frequency 1
     * every call returns true.
     */
    public static boolean shouldShowAd(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);

        int count = prefs.getInt(SERVERS_OPEN_COUNT, 0);
        count++;

        if (count >= AdsConfig.getFrequency(context)) {
            // نبدأ العد من جديد
            prefs.edit().putInt(SERVERS_OPEN_COUNT, 0).apply();
            return true; // يعرض إعلان
        } else {
            prefs.edit().putInt(SERVERS_OPEN_COUNT, count).apply();
            return false; // لا يعرض إعلان
        }
    }
}
