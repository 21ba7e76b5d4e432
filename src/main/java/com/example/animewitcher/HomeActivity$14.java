/*
 * Dialog button handler that dismisses the dialog first and then calls the activity's
 * openPlayStore, in that order.
 */
package com.example.animewitcher;

import android.app.Dialog;
import android.view.View;

class HomeActivity$14 implements View.OnClickListener {
    final HomeActivity activity;
    final Dialog dialog;

    HomeActivity$14(HomeActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        this.dialog.dismiss();
        this.activity.openPlayStore();
    }
}
