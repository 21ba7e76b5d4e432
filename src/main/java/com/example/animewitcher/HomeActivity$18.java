/*
 * Dialog button handler that opens the website through StaticMethods. It leaves the dialog open
 * when forceUpdate is true, so this button cannot be used to get past a forced update.
 */
package com.example.animewitcher;

import android.app.Dialog;
import android.view.View;

import com.example.animewitcher.utils.StaticMethods;

class HomeActivity$18 implements View.OnClickListener {
    final HomeActivity activity;
    final boolean forceUpdate;
    final Dialog dialog;

    HomeActivity$18(HomeActivity activity, boolean forceUpdate, Dialog dialog) {
        this.activity = activity;
        this.forceUpdate = forceUpdate;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        StaticMethods.openWebsite(this.activity);
        if (!this.forceUpdate) {
            this.dialog.dismiss();
        }
    }
}
