/*
 * Holds stateless static helpers: error logging under one tag, a network check, splitting a
 * millisecond span into days, hours, minutes and seconds and rendering it as Arabic text, a
 * relative "time ago" phrase, two e-mail checks and URL launching. The duration helpers share the
 * platform DateUtils units, so their parts agree for one input, while getTimeAgo uses this class's
 * own constants with a fixed 30-day month.
 */
package com.example.animewitcher.utils;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Patterns;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StaticMethods {

    private static final long MINUTE_MILLIS = 60 * 1000;
    private static final long HOUR_MILLIS = 60 * MINUTE_MILLIS;
    private static final long DAY_MILLIS = 24 * HOUR_MILLIS;
    /**
     * A month is taken as exactly 30 days, so in getTimeAgo a year is 12 of these, or 360 days.
     */
    private static final long MONTH_MILLIS = 30 * DAY_MILLIS;

    /**
     * Prints an error message into the logs.
     *
     * @param message the error message to print.
     */

    public static void printError(String message) {
        // Every message goes under the same log tag, so filtering logcat by that tag shows them
        // all whatever the caller.
        Log.e("firestore_error", message);
    }

    /**
     * Returns true only when a connectivity manager exists and its active network is connected; a
     * missing manager or no active network both give false.
     */
    public static boolean checkConnection(final Context context) {
        final ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = connMgr != null ? connMgr.getActiveNetworkInfo() : null;
        return (networkInfo != null && networkInfo.isConnected());

    }

    /**
     * Peels off whole weeks, days, hours and minutes by divide-and-subtract; weeks are removed but
     * never printed, so the day part runs 0 to 6. Leading zero units are dropped: 61000 ms gives
     * only minutes and seconds (1 and 1), while 90061000 ms gives the full day, hour, minute and
     * second form with each 1.
     */
    public static String getRemainingTime(long ms) {
        int seconds, minutes, hours, days, weeks;

        weeks = (int) (ms / DateUtils.WEEK_IN_MILLIS);
        ms -= weeks * DateUtils.WEEK_IN_MILLIS;

        days = (int) (ms / DateUtils.DAY_IN_MILLIS);
        ms -= days * DateUtils.DAY_IN_MILLIS;

        hours = (int) (ms / DateUtils.HOUR_IN_MILLIS);
        ms -= hours * DateUtils.HOUR_IN_MILLIS;

        minutes = (int) (ms / DateUtils.MINUTE_IN_MILLIS);
        ms -= minutes * DateUtils.MINUTE_IN_MILLIS;

        seconds = (int) (ms / 1000);


        if (days == 0 && hours == 0 && minutes == 0)
            return seconds + " ثانية " ;
        else if (days == 0 && hours == 0)
            return minutes + " دقيقة " + seconds + " ثانية " ;
        else if (days == 0)
            return hours + " ساعة " + minutes + " دقيقة " + seconds + " ثانية " ;
        else
            return days + " يوم " + hours + " ساعة " + minutes + " دقيقة " + seconds + " ثانية " ;
    }

    /**
     * These four getters each return one part of the same split as getRemainingTime, using
     * remainders instead of subtraction; for 90061000 ms each returns 1.
     */
    public static int getRemainingDays(long ms) {
        int days;
        ms %= DateUtils.WEEK_IN_MILLIS;
        days = (int) (ms / DateUtils.DAY_IN_MILLIS);
        return days;
    }

    public static int getRemainingHours(long ms) {
        int hours;
        ms %= DateUtils.WEEK_IN_MILLIS;
        ms %= DateUtils.DAY_IN_MILLIS;

        hours = (int) (ms / DateUtils.HOUR_IN_MILLIS);
        return hours;
    }

    public static int getRemainingMinutes(long ms) {
        int minutes;
        ms %= DateUtils.WEEK_IN_MILLIS;
        ms %= DateUtils.DAY_IN_MILLIS;
        ms %= DateUtils.HOUR_IN_MILLIS;

        minutes = (int) (ms / DateUtils.MINUTE_IN_MILLIS);
        return minutes;
    }

    public static int getRemainingSeconds(long ms) {
        int seconds;
        ms %= DateUtils.WEEK_IN_MILLIS;
        ms %= DateUtils.DAY_IN_MILLIS;
        ms %= DateUtils.HOUR_IN_MILLIS;
        ms %= DateUtils.MINUTE_IN_MILLIS;
        seconds = (int) (ms / 1000);
        return seconds;
    }

    /**
     * Returns true when any of three fixed mail-domain strings appears anywhere in the address;
     * String.contains is case-sensitive, and a null email throws NullPointerException.
     */
    public static boolean isEmailTrusted(String email) {
        return (email.contains("@gmail.com") || email.contains("@outlook.com") || email.contains("@yahoo.com"));
    }

    public static boolean isEmailValid(CharSequence target) {
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    public static String getTimeAgo(long time) {

        // from seconds to ms
        if (time < 1000000000000L)
            time *= 1000;

        long now = System.currentTimeMillis();
        if (time > now)
            return "منذ لحظات";

        // invalid time
        if (time <= 0)
            return null;

        long diff = now - time;

        if (diff < MINUTE_MILLIS)
            return "منذ لحظات";


        if (diff < 2 * MINUTE_MILLIS)
            return "منذ دقيقة";
        if (diff < 3 * MINUTE_MILLIS)
            return "منذ دقيقتين";

        // From 3 to 49 minutes the whole-minute count is shown, with one plural word up to 10 and
        // another above: 7 minutes takes the first, 25 the second.
        if (diff < 50 * MINUTE_MILLIS)
            return (diff / MINUTE_MILLIS) <= 10 ? ("منذ " + (diff / MINUTE_MILLIS) + " دقائق")
                    : "منذ " + (diff / MINUTE_MILLIS) + " دقيقة";
        if (diff < 90 * MINUTE_MILLIS)
            return "منذ ساعة";
        if (diff < 3 * HOUR_MILLIS)
            return "منذ ساعتين";

        if (diff < 10 * HOUR_MILLIS)
            return "منذ " + (diff / HOUR_MILLIS) + " ساعات";
        if (diff < 24 * HOUR_MILLIS)
            return "منذ " + (diff / HOUR_MILLIS) + " ساعة";

        if (diff < 48 * HOUR_MILLIS)
            return "منذ يوم";

        if (diff < 3 * DAY_MILLIS)
            return "منذ يومين";
        if (diff / DAY_MILLIS < 7)
            return "منذ " + (diff / DAY_MILLIS) + " أيام";

        if (diff / DAY_MILLIS >= 7 && diff / DAY_MILLIS < 14)
            return "منذ " + "أسبوع";
        if (diff / DAY_MILLIS >= 14 && diff / DAY_MILLIS < 21)
            return "منذ " + "أسبوعين";
        if (diff / DAY_MILLIS >= 21 && diff / DAY_MILLIS < 28)
            return "منذ " + "3 أسابيع";
        if (diff / DAY_MILLIS >= 28 && diff / DAY_MILLIS < 30)
            return "منذ " + "4 أسابيع";

        // Past this point the age is at least 30 days, so the month count is at least 1: 45 days
        // gives 1 month, 75 days gives 2.
        if (diff / MONTH_MILLIS == 1)
            return "منذ " + "شهر";
        if (diff / MONTH_MILLIS == 2)
            return "منذ " + "شهرين";
        if (diff / MONTH_MILLIS >= 3 && diff / MONTH_MILLIS < 12)
            return "منذ " + (diff / MONTH_MILLIS) + " أشهر";
        if (diff / MONTH_MILLIS >= 12 && diff / MONTH_MILLIS < 24)
            return "منذ " + "سنة";
        if (diff / MONTH_MILLIS >= 24 && diff / MONTH_MILLIS < 36)
            return "منذ " + "سنتين";
        // Years are whole months divided by 12 with integer division: 40 months gives 3.
        if (diff / MONTH_MILLIS >= 36)
            return "منذ " + ((int) (diff / MONTH_MILLIS)) / 12 + " سنوات";

        return new SimpleDateFormat("dd/MM/yyyy").format(new Date(time));

    }

    /**
     * Tries a hard-coded browser component first; only ActivityNotFoundException switches to a
     * plain ACTION_VIEW intent, which lets the system pick any app for the URL.
     */
    public static void openBrowser(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setComponent(ComponentName.unflattenFromString("com.android.chrome/com.android.chrome.Main"));
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setData(Uri.parse(url));
            context.startActivity(intent);
        }
        // Chrome browser presumably not installed so allow user to choose instead
        catch (ActivityNotFoundException ex) {
            // If the fallback launch also fails, the exception is ignored and nothing opens.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(intent);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Same two-step launch as openBrowser for the app's fixed site; this fallback is unwrapped, so
     * its ActivityNotFoundException reaches the caller.
     */
    public static void openWebsite(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setComponent(ComponentName.unflattenFromString("com.android.chrome/com.android.chrome.Main"));
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setData(Uri.parse("http://www.appsite.example"));
            context.startActivity(intent);
        }
        // Chrome browser presumably not installed so allow user to choose instead
        catch (ActivityNotFoundException ex) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.appsite.example"));
            context.startActivity(intent);
        }
    }
}
