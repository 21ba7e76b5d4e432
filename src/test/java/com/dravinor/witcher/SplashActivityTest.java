/*
 * Checks what the splash screen does with the Settings/constants document. With every field
 * present, it copies the values into the app's preferences and opens Home. With one field missing,
 * it stores none of them, shows an error toast and still opens Home. launch writes the document,
 * starts the splash and returns the Intent it started, so each test only shapes the document and
 * then reads the prefs.
 */
package com.dravinor.witcher;

import static com.dravinor.witcher.TestScreens.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Builds a fresh, mutable document on each call, so the second test can remove servers without
     * affecting the first.
     */
    private static Map<String, Object> constants() {
        Map<String, Object> doc = new HashMap<>();
        doc.put("ads_provider", "none");
        doc.put("load_mode", true);
        doc.put("version_code", 49L);
        doc.put("current_season", "winter");
        doc.put("update_message", "");
        doc.put("alert_message", "");
        Map<String, Object> ads = new HashMap<>();
        for (String key : Arrays.asList("anime_details_ad", "main_ad", "servers_ad", "wallpapers_ad")) {
            ads.put(key, false);
        }
        doc.put("ads_settings", ads);
        Map<String, Object> seasons = new HashMap<>();
        seasons.put("past", "autumn");
        seasons.put("current", "winter");
        seasons.put("next", "spring");
        doc.put("seasons", seasons);
        doc.put("load_servers_type", "collection");
        Map<String, Object> search = new HashMap<>();
        search.put("api_key", "key");
        search.put("app_id", "APP");
        search.put("browse_api_key", "browse");
        search.put("is_search_active", true);
        search.put("key_search", false);
        doc.put("search_settings", search);
        // servers is a list holding one map. The first test expects it stored in prefs as the
        // matching JSON text.
        doc.put("servers", Collections.singletonList(Collections.singletonMap("name", "PD")));
        return doc;
    }

    private Intent launch(Map<String, Object> doc) {
        FirebaseFirestore.getInstance().document("Settings/constants").set(doc);
        // This idle completes the write before the splash reads the document.
        shadowOf(Looper.getMainLooper()).idle();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // This idle lets the splash's read finish, so its prefs writes, toast and start have all
        // happened.
        shadowOf(Looper.getMainLooper()).idle();
        // The splash must finish itself, not only start Home.
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void storesTheConstantsAndOpensHome() {
        Intent next = launch(constants());

        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.hasExtra("vpn"));
        assertEquals("winter", prefs().getString("season_current", null));
        assertEquals("autumn", prefs().getString("season_past", null));
        assertEquals("APP", prefs().getString("algolia_app_id", null));
        assertEquals(49, prefs().getInt("version_code", 0));
        // The list of maps must be stored as JSON text, key and quotes included.
        assertEquals("[{\"name\":\"PD\"}]", prefs().getString("servers", null));
        assertEquals(true, prefs().getBoolean("first_open", false));
    }

    @Test
    public void aDocumentMissingAFieldStoresNothingButStillOpensHome() {
        Map<String, Object> doc = constants();
        doc.remove("servers");

        Intent next = launch(doc);

        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("خطأ في تحديث البيانات", ShadowToast.getTextOfLatestToast());
        // Fields that are present in the document are missing from prefs too: storing is all or
        // nothing.
        assertFalse(prefs().contains("season_current"));
        assertFalse(prefs().contains("algolia_app_id"));
        assertFalse(prefs().contains("servers"));
    }
}
