/*
 * Load callback for an AppLovin interstitial: a received ad is shown through the activity's
 * interstitial dialog, and a failed load falls back to a StartApp ad.
 */
package com.example.animewitcher;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.startapp.sdk.adsbase.StartAppAd;

class HomeActivity$10 implements AppLovinAdLoadListener {
    final HomeActivity activity;

    HomeActivity$10(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void adReceived(AppLovinAd ad) {
        HomeActivity.access$300(this.activity).showAndRender(ad);
    }

    @Override
    public void failedToReceiveAd(int errorCode) {
        // errorCode is ignored, so every failure takes the same fallback.
        StartAppAd.showAd(this.activity);
    }
}
