/*
 * Stores and reads the ad frequency in its own preference file, "config_pref", apart from the file
 * used by SharedPrefHelper; AdsManager reads it on every decision.
 */
package com.example.animewitcher.utils;

import android.content.Context;

public class AdsConfig {

    private static final String PREF = "config_pref";
    private static final String KEY_FREQ = "ads_frequency";

    // قيمة افتراضية
    private static final int DEFAULT_FREQ = 1;

    /**
     * Null, zero and negative values are ignored, so the previous value stays. The long is
     * narrowed to int by the cast, so values above Integer.MAX_VALUE wrap.
     */
    public static void saveData(Context context , Long freq) {
        if (freq != null && freq > 0) {
            int value = (int) (long) freq;

            context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                    .edit()
                    .putInt(KEY_FREQ, value)
                    .apply();
        }
    }

    /**
     * Returns 1 until a value has been saved.
     */
    public static int getFrequency(Context context) {
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .getInt(KEY_FREQ, DEFAULT_FREQ);
    }
}
