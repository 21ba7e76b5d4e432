/*
 * Static helpers with no shared state: a network check, email checks, Arabic relative-time and
 * countdown text built from millisecond values, opening links in Chrome or a fallback handler,
 * opening a Telegram chat with a prefilled message, and detecting a TV device. The sign-out
 * routine is the only one with an order of steps that matters. It clears local favorites, marks
 * the Firestore user document, signs out of Firebase Auth, clears saved preferences and restarts
 * at HomeActivity. The other methods each stand alone and can be called in any order.
 */
package com.dravinor.witcher.utils;

import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.util.Patterns;

import androidx.browser.customtabs.CustomTabsIntent;

import com.dravinor.witcher.HomeActivity;
import com.dravinor.witcher.litepal_models.FavAnime;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import java.text.SimpleDateFormat;

import org.litepal.LitePal;

public class StaticMethods {

    /**
     * Returns true only when the connectivity service exists and reports an active network that is
     * connected; a missing service or no active network gives false.
     */
    public static boolean checkConnection(Context mContext) {
        ConnectivityManager cm = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = null;
        if (cm != null) {
            activeNetwork = cm.getActiveNetworkInfo();
        }
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public static void printError(String error) {
        // Every message is logged at error level under one fixed tag, whatever its source.
        Log.e("firestore_error", error);
    }

    /**
     * Matches the whole input against the platform email pattern, so any extra text before or
     * after the address makes it fail.
     */
    public static boolean isEmailValid(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Passes when any of the three domain strings appears anywhere in the address, by
     * case-sensitive substring test; a null argument throws NullPointerException.
     */
    public static boolean isEmailTrusted(String email) {
        return email.contains("@gmail.com") ||
                email.contains("@outlook.com") ||
                email.contains("@yahoo.com");
    }

    /**
     * Maps a past timestamp to an Arabic relative phrase by bucketing the elapsed time, checked
     * from smallest range to largest so the first match wins; returns null for zero or negative
     * input.
     */
    public static String getTimeAgo(long time) {

        // Values below 10^12 are taken as seconds, so 1,700,000,000 becomes 1,700,000,000,000 ms;
        // negative values are multiplied too and then reach the null return below.
        if (time < 1000000000000L) {
            // if timestamp given in seconds, convert to millis
            time *= 1000;
        }

        long now = System.currentTimeMillis();
        // A timestamp ahead of the device clock gets the same phrase as an age under one minute.
        if (time > now) {
            return "منذ لحظات";
        } else if (time <= 0) {
            return null;
        }

        final long diff = now - time;

        final int SECOND_MILLIS = 1000;
        final int MINUTE_MILLIS = 60 * SECOND_MILLIS;
        final int HOUR_MILLIS = 60 * MINUTE_MILLIS;
        // 24 * HOUR_MILLIS is 86,400,000 and fits in int before widening; MONTH_MILLIS is a fixed
        // 30 days, not a calendar month.
        final long DAY_MILLIS = 24 * HOUR_MILLIS;
        final long MONTH_MILLIS = 30 * DAY_MILLIS;

        if (diff < MINUTE_MILLIS) {
            return "منذ لحظات";
        } else if (diff < 2 * MINUTE_MILLIS) {
            return "منذ دقيقة";
        } else if (diff < 3 * MINUTE_MILLIS) {
            return "منذ دقيقتين";
        } else if (diff < 50 * MINUTE_MILLIS) {

            // Minute counts 3 to 10 use one plural form and 11 to 49 another, e.g. a diff of
            // 300,000 ms gives 5 with the first form.
            if (diff / MINUTE_MILLIS <= 10) {
                return "منذ " + diff / MINUTE_MILLIS + " دقائق";
            }
            return "منذ " + diff / MINUTE_MILLIS + " دقيقة";

        } else if (diff < 90 * MINUTE_MILLIS) {
            return "منذ ساعة";
        } else if (diff < 3 * HOUR_MILLIS) {
            return "منذ ساعتين";
        } else if (diff < 10 * HOUR_MILLIS) {
            // Reached for 3 to 9 whole hours, while 10 to 23 use the next branch's form; 90
            // minutes up to 3 hours fall into the fixed phrases above.
            return "منذ " + diff / HOUR_MILLIS + " ساعات";
        } else if (diff < 24 * HOUR_MILLIS) {
            return "منذ " + diff / HOUR_MILLIS + " ساعة";
        } else if (diff < 48 * HOUR_MILLIS) {
            return "منذ يوم";
        } else if (diff < 3 * DAY_MILLIS) {
            return "منذ يومين";
        } else if (diff / DAY_MILLIS < 7) {
            return "منذ " + diff / DAY_MILLIS + " أيام";
        } else if (diff / DAY_MILLIS >= 7 && diff / DAY_MILLIS < 14) {
            return "منذ أسبوع";
        } else if (diff / DAY_MILLIS >= 14 && diff / DAY_MILLIS < 21) {
            return "منذ أسبوعين";
        } else if (diff / DAY_MILLIS >= 21 && diff / DAY_MILLIS < 28) {
            return "منذ 3 أسابيع";
        } else if (diff / DAY_MILLIS >= 28 && diff / DAY_MILLIS < 30) {
            return "منذ 4 أسابيع";
        } else if (diff / MONTH_MILLIS == 1) {
            return "منذ شهر";
        } else if (diff / MONTH_MILLIS == 2) {
            return "منذ شهرين";
        } else if (diff / MONTH_MILLIS >= 3 && diff / MONTH_MILLIS < 12) {
            return "منذ " + diff / MONTH_MILLIS + " أشهر";
        } else if (diff / MONTH_MILLIS >= 12 && diff / MONTH_MILLIS < 24) {
            return "منذ سنة";
        } else if (diff / MONTH_MILLIS >= 24 && diff / MONTH_MILLIS < 36) {
            return "منذ سنتين";
        } else if (diff / MONTH_MILLIS >= 36) {
            // Years are whole months divided by 12, e.g. 40 months gives 3.
            return "منذ " + (int) (diff / MONTH_MILLIS) / 12 + " سنوات";
        } else {
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
            String dateString = formatter.format(time);
            return dateString;
        }
    }

    /**
     * Formats a duration as Arabic day, hour, minute and second parts, dropping leading zero
     * units. Days are the remainder after whole weeks, so weeks never appear in the text. Example:
     * 90,061,000 ms gives 1 day, 1 hour, 1 minute, 1 second. Negative input yields negative parts,
     * because Java's % keeps the sign.
     */
    public static String getRemainingTime(long mills) {

        final int SECOND = 1000;
        final int MINUTE = 60 * SECOND;
        final int HOUR = 60 * MINUTE;
        final int DAY = 24 * HOUR;
        // 604,800,000 ms still fits in int, so none of the unit constants overflow.
        final int WEEK = 7 * DAY;

        final int weeks = (int) ((mills / (WEEK)));
        final int days = (int) ((mills % (WEEK)) / (DAY));
        final int hours = (int) ((mills % (DAY)) / (HOUR));
        final int minutes = (int) ((mills % (HOUR)) / (MINUTE));
        final int seconds = (int) ((mills % (MINUTE)) / (SECOND));


        // Zero units are dropped only from the front, so 1 hour 0 minutes 5 seconds still prints
        // the zero minutes.
        if (days == 0 && hours == 0 && minutes == 0) {
            return seconds + " ثانية ";
        }
        if (days == 0 && hours == 0) {
            return minutes + " دقيقة " + seconds + " ثانية ";
        }
        if (days == 0) {
            return hours + " ساعة " + minutes + " دقيقة " + seconds + " ثانية ";
        }
        return days + " يوم " + hours + " ساعة " + minutes + " دقيقة " + seconds + " ثانية ";

    }

    /**
     * Uses the same week-remainder day count as getRemainingTime, so 8 days of millis returns 1.
     */
    public static int getRemainingDays(long mills) {

        final int SECOND = 1000;
        final int MINUTE = 60 * SECOND;
        final int HOUR = 60 * MINUTE;
        final int DAY = 24 * HOUR;

        final int WEEK = 7 * DAY;

        final int days = (int) ((mills % (WEEK)) / (DAY));

        return days;


    }

    /**
     * Hours within the current day, 0 to 23 for non-negative input, e.g. 90,000,000 ms (25 h)
     * gives 1.
     */
    public static int getRemainingHours(long mills) {

        final int SECOND = 1000;
        final int MINUTE = 60 * SECOND;
        final int HOUR = 60 * MINUTE;
        final int DAY = 24 * HOUR;

        final int WEEK = 7 * DAY;

        final int hours = (int) ((mills % (DAY)) / (HOUR));

        return hours;


    }


    /**
     * Minutes within the current hour, 0 to 59 for non-negative input.
     */
    public static int getRemainingMinutes(long mills) {

        final int SECOND = 1000;
        final int MINUTE = 60 * SECOND;
        final int HOUR = 60 * MINUTE;
        final int DAY = 24 * HOUR;

        final int WEEK = 7 * DAY;

        final int minutes = (int) ((mills % (HOUR)) / (MINUTE));

        return minutes;


    }

    /**
     * Seconds within the current minute; leftover milliseconds are truncated, so 61,999 ms gives
     * 1.
     */
    public static int getRemainingSeconds(long mills) {

        final int SECOND = 1000;
        final int MINUTE = 60 * SECOND;
        final int HOUR = 60 * MINUTE;
        final int DAY = 24 * HOUR;

        final int WEEK = 7 * DAY;

        final int seconds = (int) ((mills % (MINUTE)) / (SECOND));

        return seconds;


    }

    /**
     * Tries a Custom Tab pinned to Chrome; if launching throws, e.g. when Chrome is absent, a
     * plain view intent lets any handler open the link. An exception from that fallback reaches
     * the caller.
     */
    public static void openLink(Context context, String link) {

        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                .setShowTitle(true)
                .build();
        try {
            customTabsIntent.intent.setPackage("com.android.chrome");
            customTabsIntent.launchUrl(context, Uri.parse(link));
        } catch (Exception e) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            context.startActivity(intent);
        }

    }

    /**
     * Launches Chrome's main activity directly with the link as data. Only
     * ActivityNotFoundException falls back to a generic view intent. A failure in that fallback is
     * swallowed, so the call may do nothing.
     */
    public static void openBrowser(Context context, String link) {
        try {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.setComponent(ComponentName.unflattenFromString("com.android.chrome/com.android.chrome.Main"));
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            i.setData(Uri.parse(link));
            context.startActivity(i);
        } catch (ActivityNotFoundException e) {
            // Chrome is probably not installed
            // Try with the default browser
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                context.startActivity(i);
            } catch (Exception ex) {
                // no app can open the link
            }
        }
    }

    /**
     * The steps run in this order because the Firestore document id is read from preferences
     * before deleteUserDataFromPref clears them. The Firestore update is asynchronous and not
     * awaited, so auth sign-out and navigation go ahead before it completes.
     */
    public static void signOut(Context context) {
        // Removes every locally stored favorite, so the next account starts with none.
        LitePal.deleteAll(FavAnime.class);

        FirebaseFirestore.getInstance()
                .collection("users")
                .document(SharedPrefHelper.getStringData(context, SharedPrefHelper.user_doc_id))
                .update("status", "sign_out");

        FirebaseAuth.getInstance().signOut();
        SharedPrefHelper.deleteUserDataFromPref(context);
        Intent i = new Intent(context, HomeActivity.class);
        // NEW_TASK lets a non-activity context start the screen, and CLEAR_TASK removes the
        // existing back stack so Back cannot return to signed-in screens.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(i);
    }

    /**
     * Opens a fixed support chat with a prefilled message, first in the Telegram app and then with
     * any handler for the link.
     */
    public static void openTelegramSupport2(Context context) {
        String message = "مرحبًا 👋\nلدي مشكلة في التطبيق\n";

        try {
            // Uri.encode escapes the newlines and emoji so the message stays one query parameter.
            String url = "https://t.me/helpdesk_example?text=" + Uri.encode(message);

            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Pinning the package makes startActivity throw when the Telegram app is missing,
            // which sends control to the catch branch.
            i.setPackage("org.telegram.messenger");

            context.startActivity(i);

        } catch (Exception e) {

            String url = "https://t.me/helpdesk_example?text=" + Uri.encode(message);

            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(i);

        }

    }

    /**
     * Same flow as openTelegramSupport2, but to a caller-given username, with the given email
     * appended to the message; the username goes into the path unencoded.
     */
    public static void openTelegramSupport(Context context, String supportTelegramUsername, String userEmail) {
        String message =
                "مرحبًا 👋\n" +
                        "عندي مشكلة في حسابي\n" +
                        "📧 البريد الإلكتروني: " + userEmail;

        try {
            String url = "https://t.me/" + supportTelegramUsername + "?text=" + Uri.encode(message);

            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.setPackage("org.telegram.messenger");

            context.startActivity(i);

        } catch (Exception e) {

            String url = "https://t.me/" + supportTelegramUsername + "?text=" + Uri.encode(message);

            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(i);

        }

    }

    /**
     * True if the device declares the leanback feature or the current UI mode is television;
     * either signal alone is enough.
     */
    public static boolean isAndroidTV(Context context) {
        PackageManager pm = context.getPackageManager();

        boolean hasLeanback = pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK);
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);

        boolean isTvUiMode = uiModeManager.getCurrentModeType()
                == Configuration.UI_MODE_TYPE_TELEVISION;

        return hasLeanback || isTvUiMode;
    }


}
