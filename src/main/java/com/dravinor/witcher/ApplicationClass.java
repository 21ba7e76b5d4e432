/*
 * Runs once when the process starts and sets up shared services before any screen opens: Firebase,
 * AppLovin ads, the saved night-mode preference, the LitePal database and OneSignal push
 * notifications. Night mode is applied here so every activity created afterwards inherits it. The
 * OneSignal handlers registered last route each tapped notification by the activityName field of
 * its additional data to a browser, to one of four screens, or to the home screen. Each screen
 * route wraps its intent in a TaskStackBuilder PendingIntent, and a failed JSON lookup falls back
 * to opening the home screen.
 */
package com.dravinor.witcher;

import android.app.Application;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AppCompatDelegate;

import com.dravinor.witcher.activites.AnimeDetailsActivity;
import com.dravinor.witcher.activites.news.NewsListActivity;
import com.dravinor.witcher.activites.social.comments.CommentsActivity;
import com.dravinor.witcher.activites.social.reviews.UserReviewsActivity;
import com.dravinor.witcher.utils.SharedPrefHelper;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.google.firebase.FirebaseApp;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OneSignal;

import org.json.JSONException;
import org.litepal.LitePal;

public class ApplicationClass extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // Firebase is set up first so its default app instance exists before any activity starts.
        FirebaseApp.initializeApp(this);
        initApplovinAds();
        // Sets the process-wide night mode before any activity is created, so the first screen
        // already uses it.
        getAppearanceSetting();
        // Initialize LitePal ORM
        LitePal.initialize(this);

        // OneSignal Initialization
        OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE);

        // Logging set just above is verbose in logcat with no on-screen alerts; the SDK then
        // receives the context, followed by the app ID.
        OneSignal.initWithContext(this);
        OneSignal.setAppId(ONESIGNAL_APP_ID);

        // Completing the event with the same notification object displays it unchanged even while
        // the app is in the foreground.
        OneSignal.setNotificationWillShowInForegroundHandler
                (new OneSignal.OSNotificationWillShowInForegroundHandler() {
                    @Override
                    public void notificationWillShowInForeground(OSNotificationReceivedEvent osNotificationReceivedEvent) {
                        OSNotification notification = osNotificationReceivedEvent.getNotification();
                        osNotificationReceivedEvent.complete(notification);
                    }
                });

        OneSignal.setNotificationOpenedHandler(new OneSignal.OSNotificationOpenedHandler() {
            @Override
            public void notificationOpened(OSNotificationOpenedResult osNotificationOpenedResult) {
                // Each branch reads activityName again; JSONObject.get and getString throw
                // JSONException when the key is missing, which lands in the catch below and opens
                // the home screen.
                try {
                    // A notification with no additional data simply opens the app.
                    if (osNotificationOpenedResult.getNotification().getAdditionalData() == null) {
                        openApp();
                    } else if (osNotificationOpenedResult.getNotification()
                            .getAdditionalData().get("activityName").equals("openBrowser")) {
                        // For the browser route the payload must also carry a url string; a
                        // missing url throws into the same catch.
                        openBrowser(osNotificationOpenedResult.getNotification().getAdditionalData()
                                .getString("url"));
                    } else if (osNotificationOpenedResult.getNotification().getAdditionalData()
                            .getString("activityName").equals("UserReviewsActivity")) {
                        openReviewActivity(osNotificationOpenedResult);
                    } else if (osNotificationOpenedResult.getNotification().getAdditionalData()
                            .getString("activityName").equals("CommentsActivity")) {
                        openCommentsActivity(osNotificationOpenedResult);
                    } else if (osNotificationOpenedResult.getNotification().getAdditionalData()
                            .getString("activityName").equals("AnimeDetailsActivity")) {
                        openAnimeDetailsActivity(osNotificationOpenedResult);
                    } else if (osNotificationOpenedResult.getNotification().getAdditionalData()
                            .getString("activityName").equals("NewsListActivity")) {
                        openNewsActivity(osNotificationOpenedResult);
                    } else {
                        // An activityName that matches none of the names above also falls back to
                        // the home screen.
                        openApp();
                    }
                } catch (JSONException e) {
                    // A failed lookup still opens the app, so the tap leads somewhere.
                    openApp();
                    e.printStackTrace();
                }
            }
        });

    }

    private void initApplovinAds() {
        String sdkKey = "YOUR_APPLOVIN_SDK_KEY";

        // The builder takes the SDK key and this application context; the mediation provider is
        // set to the string max.
        AppLovinSdkInitializationConfiguration initConfig = AppLovinSdkInitializationConfiguration.builder( sdkKey, this )
                .setMediationProvider( "max" )
                .build();

        // The completion callback is empty, so nothing in this class reacts when the SDK finishes
        // initializing.
        AppLovinSdk.getInstance( this ).initialize(initConfig, new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration)
            {
            }
        } );
    }

    private static final String ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID";

    /**
     * Opens the news list with no extras; with request code 0 and only FLAG_IMMUTABLE, a matching
     * PendingIntent that already exists is returned as it is.
     */
    private void openNewsActivity(OSNotificationOpenedResult osNotificationOpenedResult) {
        try {
            Intent resultIntent = new Intent(getApplicationContext(), NewsListActivity.class);
            // addNextIntentWithParentStack places any parent activities declared in the manifest
            // under NewsListActivity, so Back from the opened screen leads through them.
            PendingIntent resultPendingIntent = TaskStackBuilder.create(getApplicationContext()).addNextIntentWithParentStack(resultIntent)
                    .getPendingIntent(0,
                            PendingIntent.FLAG_IMMUTABLE);
            // send() launches the stack at once; a CanceledException is only logged, and the tap
            // then opens nothing.
            resultPendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the details screen for the document reference carried under doc_ref in the payload.
     */
    private void openAnimeDetailsActivity(OSNotificationOpenedResult osNotificationOpenedResult) {
        try {
            Intent resultIntent = new Intent(getApplicationContext(), AnimeDetailsActivity.class);
            try {
                // If doc_ref is missing, the JSONException is only logged and the screen still
                // opens without the extra.
                resultIntent.putExtra("doc_ref", osNotificationOpenedResult.getNotification()
                        .getAdditionalData().getString("doc_ref"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Every route uses request code 0, so FLAG_UPDATE_CURRENT makes a matching
            // PendingIntent take this notification's doc_ref instead of keeping an older one.
            PendingIntent resultPendingIntent = TaskStackBuilder.create(getApplicationContext()).addNextIntentWithParentStack(resultIntent)
                    .getPendingIntent(0,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            resultPendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the stored default_appearance label to a night mode; with no stored key the app follows
     * the system, and a stored value matching none of the three labels leaves the mode unchanged.
     */
    private void getAppearanceSetting() {
        if (!SharedPrefHelper.isContainKey(this, "default_appearance")) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        } else {
            String appearanceSetting = SharedPrefHelper.
                    getStringData(this, "default_appearance");
            switch (appearanceSetting) {
                // A case takes effect only when the saved string equals its label exactly.
                case "مظهر النظام":
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                    break;
                case "ليلي":
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    break;
                case "فاتح":
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    break;
            }
        }
    }

    /**
     * Same pattern as openAnimeDetailsActivity, forwarding reviewDocRef from the payload to
     * UserReviewsActivity.
     */
    private void openReviewActivity(OSNotificationOpenedResult osNotificationOpenedResult) {
        try {
            Intent resultIntent = new Intent(getApplicationContext(), UserReviewsActivity.class);
            try {
                resultIntent.putExtra("reviewDocRef", osNotificationOpenedResult.getNotification()
                        .getAdditionalData().getString("reviewDocRef"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            PendingIntent resultPendingIntent = TaskStackBuilder.create(getApplicationContext()).addNextIntentWithParentStack(resultIntent)
                            .getPendingIntent(0,
                                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            resultPendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern again, forwarding commentDocRef from the payload to CommentsActivity.
     */
    private void openCommentsActivity(OSNotificationOpenedResult osNotificationOpenedResult) {
        try {
            Intent resultIntent = new Intent(getApplicationContext(), CommentsActivity.class);
            try {
                resultIntent.putExtra("commentDocRef", osNotificationOpenedResult.getNotification()
                        .getAdditionalData().getString("commentDocRef"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            PendingIntent resultPendingIntent = TaskStackBuilder.create(getApplicationContext()).addNextIntentWithParentStack(resultIntent)
                            .getPendingIntent(0,
                                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            resultPendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /**
     * Route for payloads without data, for unknown activity names and for failed JSON lookups.
     */
    private void openApp() {
        Intent i = new Intent(getApplicationContext(), HomeActivity.class);
        // NEW_TASK is required because the start comes from the application context, which has no
        // activity task to join.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    /**
     * Tries a fixed browser launcher component first, with the URL as data; if that component
     * cannot be resolved, startActivity throws ActivityNotFoundException and a plain ACTION_VIEW
     * intent lets the system pick a handler.
     */
    private void openBrowser(String url) {
        try {
            final Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setComponent(ComponentName.unflattenFromString("com.android.chrome/com.android.chrome.Main"));
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setData(Uri.parse(url));
            // Started from the application context, so a new task is required
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

}
