/*
 * Resolves one redirect hop for a URL on a new background thread and hands the result to a
 * callback. The callback runs on that thread, so a caller that touches the UI must switch threads
 * itself.
 */
package com.dravinor.witcher.utils;

import java.net.HttpURLConnection;
import java.net.URL;

public class RedirectResolver {

    public interface RedirectCallback {
        void onResolved(String finalUrl);
        void onError(Exception e);
    }

    public static void getFinalDownloadUrl(String initialUrl, RedirectCallback callback) {
        new Thread(() -> {
            try {
                URL url = new URL(initialUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // Turned off so a 301, 302 or 303 response can be read here instead of being
                // followed; only the first hop's Location is reported.
                connection.setInstanceFollowRedirects(false);  // Disable auto-redirect
                connection.connect();

                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
                        responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                        responseCode == HttpURLConnection.HTTP_SEE_OTHER) {

                    String redirectedUrl = connection.getHeaderField("Location");
                    callback.onResolved(redirectedUrl);
                } else {
                    // Not a redirect; return original
                    callback.onResolved(initialUrl);
                }

            } catch (Exception e) {
                callback.onError(e);
            }
        }).start();
    }
}
