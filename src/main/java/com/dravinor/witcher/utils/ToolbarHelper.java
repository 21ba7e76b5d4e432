/*
 * Installs a Toolbar as an activity's action bar with the Up arrow on; initToolbar also sets an
 * optional title and white title text.
 */
package com.dravinor.witcher.utils;

import android.graphics.Color;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class ToolbarHelper {

    public static void initHomeToolbar(AppCompatActivity appCompatActivity, Toolbar toolbar, int headerResId) {
        appCompatActivity.setSupportActionBar(toolbar);
        // getSupportActionBar is non-null only after setSupportActionBar, so this call must stay
        // after it.
        appCompatActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }


    public static void initToolbar(AppCompatActivity appCompatActivity, Toolbar toolbar, String header) {
        // A null header leaves the toolbar's current title unchanged.
        if (header != null) {
            toolbar.setTitle(header);

        }
        toolbar.setTitleTextColor(Color.WHITE);
        appCompatActivity.setSupportActionBar(toolbar);
        appCompatActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        appCompatActivity.getSupportActionBar().setHomeButtonEnabled(true);
    }
}
