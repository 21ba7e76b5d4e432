/*
 * Installs a toolbar as an activity's support action bar with white title text and the up button
 * enabled.
 */
package com.example.animewitcher.utils;

import android.graphics.Color;

import androidx.appcompat.app.AppCompatActivity;

public class ToolbarHelper {

    public static void initToolbar(AppCompatActivity activity, androidx.appcompat.widget.Toolbar toolbar, String header) {
        if (header != null) {
            toolbar.setTitle(header);
        }
        toolbar.setTitleTextColor(Color.WHITE);
        activity.setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar only after setSupportActionBar, so this order is
        // required.
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setHomeButtonEnabled(true);

    }

    public static void initHomeToolbar(AppCompatActivity activity, androidx.appcompat.widget.Toolbar toolbar, int myPoints) {
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }
}
