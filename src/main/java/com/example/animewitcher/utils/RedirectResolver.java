/*
 * Resolves one redirect hop of a URL on a new background thread and reports the result through a
 * callback.
 */
package com.example.animewitcher.utils;

import java.net.HttpURLConnection;
import java.net.URL;

public class RedirectResolver {

    public interface RedirectCallback {
        void onResolved(String redirectUrl);
        void onError(Exception e);
    }

    /**
     * Redirects are not followed automatically. For 301, 302 and 303 the Location header is
     * returned as received, so it may be relative or null. Any other code, including 307, 308 and
     * errors such as 404, returns the original URL. Only one hop is taken, so a chain yields its
     * second URL. Both callbacks run on the background thread, so UI work must be posted to the
     * main thread.
     */
    public static void getFinalDownloadUrl(String directUrl, RedirectCallback callback) {
        new Thread(() -> {
            try {
                URL url = new URL(directUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.connect();

                int responseCode = connection.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                        || responseCode == HttpURLConnection.HTTP_MOVED_PERM
                        || responseCode == HttpURLConnection.HTTP_SEE_OTHER) {

                    String redirectUrl = connection.getHeaderField("Location");
                    callback.onResolved(redirectUrl);

                } else {
                    callback.onResolved(directUrl);
                }

            } catch (Exception e) {
                callback.onError(e);
            }
        }).start();
    }
}
