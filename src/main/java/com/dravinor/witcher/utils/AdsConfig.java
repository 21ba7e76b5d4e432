/*
 * Stores ad settings in the private preferences file "ads_pref": a display frequency, read with a
 * default of 1, and an ad type string. Both setters ignore null input, and the frequency setter
 * also ignores zero and negative values.
 */
package com.dravinor.witcher.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class AdsConfig {
    public static final String PREF = "ads_pref";
    public static final String KEY_AD_TYPE = "ad_type";
    public static final String KEY_AD_FREQ = "ad_frequency";

    public static final int DEFAULT_FREQ = 1;

    /**
     * Falls back to 1 when nothing was saved, which makes AdsManager.shouldShowAd return true on
     * every call.
     */
    public static int getFrequency(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        return sp.getInt(KEY_AD_FREQ, DEFAULT_FREQ);
    }

    public static void saveAdsFreq(Context ctx, Long freq) {
        if (freq != null && freq > 0) {
            int f = freq.intValue();
            SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            sp.edit().putInt(KEY_AD_FREQ, f).apply();
        }
    }

    public static void saveAdType(Context ctx, String adType) {
        if (adType != null) {
            SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            sp.edit().putString(KEY_AD_TYPE, adType).apply();
        }
    }
}
