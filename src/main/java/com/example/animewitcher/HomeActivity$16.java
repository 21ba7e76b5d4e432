/*
 * Dialog button handler whose only action is dismissing its dialog; the stored activity reference
 * plays no part.
 */
package com.example.animewitcher;

import android.app.Dialog;
import android.view.View;

class HomeActivity$16 implements View.OnClickListener {
    final HomeActivity activity;
    final Dialog dialog;

    HomeActivity$16(HomeActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        this.dialog.dismiss();
    }
}
