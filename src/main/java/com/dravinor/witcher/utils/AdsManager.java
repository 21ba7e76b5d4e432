/*
 * Decides whether to show an ad by counting calls in the same "ads_pref" file that AdsConfig
 * writes, and reads back the ad type saved there.
 */
package com.dravinor.witcher.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class AdsManager {
    private static final String PREF = "ads_pref";
    private static final String SERVERS_OPEN_COUNT = "servers_open_count";

    /**
     * With frequency 3 and a stored count of 0, three calls return false, false, true, and the
     * third call resets the count to 0.
     */
    public static boolean shouldShowAd(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        int count = sp.getInt(SERVERS_OPEN_COUNT, 0) + 1;
        int frequency = AdsConfig.getFrequency(ctx);

        if (count >= frequency) {
            sp.edit().putInt(SERVERS_OPEN_COUNT, 0).apply();
            return true;
        } else {
            sp.edit().putInt(SERVERS_OPEN_COUNT, count).apply();
            return false;
        }
    }

    public static String getAdType(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        // Same key as AdsConfig.KEY_AD_TYPE; "Reward" is returned until a type is saved.
        return sp.getString("ad_type", "Reward");
    }
}
