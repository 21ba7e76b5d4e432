/*
 * Tests how an opened push notification picks the screen it starts, going through the notification
 * library's own code path. The open helper builds a notification payload, turns it into an opened
 * result through a private library method reached by reflection, and passes it to the handler the
 * library holds. It then runs the main looper and returns the last started intent. The two tests
 * check the named screens with their extras, and the fallback to Home when the name is unknown,
 * the data is missing or a needed key is absent.
 */
package com.dravinor.witcher.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dravinor.witcher.HomeActivity;
import com.dravinor.witcher.activites.AnimeDetailsActivity;
import com.dravinor.witcher.activites.news.NewsListActivity;
import com.dravinor.witcher.activites.social.comments.CommentsActivity;
import com.dravinor.witcher.activites.social.reviews.UserReviewsActivity;
import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OneSignal;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * A push opened by the user: OneSignal 4.8.12 turns the notification payload into an
 * OSNotificationOpenedResult (its own generateNotificationOpenedResult) and hands it to the
 * handler that ApplicationClass registered with setNotificationOpenedHandler.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class LibraryPushTest {

    /** Opens a notification whose additional data is {@code data} (none when null). */
    private static Intent open(JSONObject data) throws Exception {
        // The custom object carries the notification id under i and, when given, the additional
        // data under a; it is put into the payload as a JSON string, not as a nested object.
        JSONObject custom = new JSONObject().put("i", "notification-1");
        if (data != null) {
            custom.put("a", data);
        }
        JSONObject payload = new JSONObject().put("alert", "رسالة").put("custom", custom.toString());
        // The private static method is made accessible and called with a one-element array holding
        // the payload; invoke takes null because the method is static.
        Method generate = OneSignal.class.getDeclaredMethod("generateNotificationOpenedResult", JSONArray.class);
        generate.setAccessible(true);
        OSNotificationOpenedResult result = (OSNotificationOpenedResult) generate.invoke(null, new JSONArray().put(payload));
        // The opened handler is read from the library's private static field, so this needs the
        // handler to be registered before a test calls open.
        Field handler = OneSignal.class.getDeclaredField("notificationOpenedHandler");
        handler.setAccessible(true);
        ((OneSignal.OSNotificationOpenedHandler) handler.get(null)).notificationOpened(result);
        // Runs the main looper so any work the handler posts finishes before the started intents
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        // A TaskStackBuilder starts the parent stack first; the screen the user lands on is last.
        Intent last = null;
        // Drains every intent started on the application, so none carries over to the next call of
        // open.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            last = next;
        }
        // Fails the test if the handler started no activity at all.
        assertNotNull(last);
        return last;
    }

    private static JSONObject data(String activityName) throws Exception {
        // Additional data that holds only the screen name; callers add the screen's own keys to
        // the returned object.
        return new JSONObject().put("activityName", activityName);
    }

    @Test
    public void routesEachNamedScreenWithItsExtra() throws Exception {
        Intent details = open(data("AnimeDetailsActivity").put("doc_ref", "anime_list/frieren"));
        assertEquals(AnimeDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("anime_list/frieren", details.getStringExtra("doc_ref"));
        // A second push of the same screen opens its own document, not the first one's.
        assertEquals("anime_list/spy_family", open(data("AnimeDetailsActivity").put("doc_ref", "anime_list/spy_family"))
                .getStringExtra("doc_ref"));

        Intent comments = open(data("CommentsActivity")
                .put("commentDocRef", "anime_list/frieren/episodes/01/comments/c1"));
        assertEquals(CommentsActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals("anime_list/frieren/episodes/01/comments/c1", comments.getStringExtra("commentDocRef"));

        Intent reviews = open(data("UserReviewsActivity").put("reviewDocRef", "anime_list/frieren/reviews/rev1"));
        assertEquals(UserReviewsActivity.class.getName(), reviews.getComponent().getClassName());
        assertEquals("anime_list/frieren/reviews/rev1", reviews.getStringExtra("reviewDocRef"));

        Intent news = open(data("NewsListActivity"));
        assertEquals(NewsListActivity.class.getName(), news.getComponent().getClassName());

        Intent browser = open(data("openBrowser").put("url", "https://news.example.com/n1"));
        assertEquals("https://news.example.com/n1", browser.getDataString());
        // Masking with the new-task flag checks only that bit, whatever other flags the browser
        // intent carries.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, browser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void anUnknownNameNoDataOrAMissingKeyOpensHome() throws Exception {
        // Three fallbacks to Home: a name the router does not know, no additional data at all, and
        // openBrowser without its url key.
        assertEquals(HomeActivity.class.getName(), open(data("SomethingElse")).getComponent().getClassName());
        assertEquals(HomeActivity.class.getName(), open(null).getComponent().getClassName());
        assertEquals(HomeActivity.class.getName(), open(data("openBrowser")).getComponent().getClassName());
    }
}
