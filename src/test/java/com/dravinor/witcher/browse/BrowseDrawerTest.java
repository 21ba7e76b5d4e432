/*
 * Robolectric tests that drive the home screen's navigation drawer and header controls. Each test
 * starts HomeActivity as a guest through the shared base, then picks a drawer item or clicks a
 * header view. It then checks either the fragment placed in the main frame or the intent the
 * activity tried to start. The shown helper checks tag, visibility and toolbar title together, and
 * first reads the top row of a list inside the fragment it returns, so a screen must be opened
 * with shown before its list is read.
 */
package com.dravinor.witcher.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dravinor.witcher.HomeActivity;
import com.dravinor.witcher.R;
import com.dravinor.witcher.activites.user.SocialSignInActivity;
import com.dravinor.witcher.user.notifications.NotificationsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class BrowseDrawerTest extends BrowseBase {

    /**
     * Opens the drawer item and returns whatever fragment now sits in R.id.frame_layout; the tag,
     * visibility and toolbar-title asserts fail the test if the item put another screen there or
     * left the old title.
     */
    private static Fragment shown(HomeActivity home, int itemId, String tag, String title) {
        drawer(home, itemId);
        Fragment fragment = home.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
        assertEquals(tag, fragment.getTag());
        assertTrue(fragment.isVisible());
        assertEquals(title, ((Toolbar) home.findViewById(R.id.material_toolbar)).getTitle().toString());
        return fragment;
    }

    /**
     * Reads only the first row's text; get(0) throws if the list is empty, so a list that never
     * filled fails here rather than at the equality check.
     */
    private static String first(Fragment fragment, int listId, int textId) {
        RecyclerView list = fragment.getView().findViewById(listId);
        return rows(list, textId).get(0);
    }

    /** The drawer items that no other test opens. */
    @Test
    public void theAnimationComingSoonAndTelegramItemsOpenTheirScreens() {
        HomeActivity home = startHome(null);

        Fragment animation = shown(home, R.id.drawer_animation_all, "animation_list_fragment", "قائمة الانميشن");
        assertEquals("Kimi no Na wa.", first(animation, R.id.anime_list_recycler_view, R.id.anime_item_name));
        Fragment soon = shown(home, R.id.drawer_coming_soon, "coming_soon_fragment", "قادم قريبا");
        assertEquals("Jujutsu Kaisen: Shimetsu Kaiyuu - Zenpen", first(soon, R.id.anime_list_recycler_view, R.id.anime_item_name));

        drawer(home, R.id.drawer_telegram);
        // This item opens no screen inside the app, so the test takes the next started intent from
        // the Robolectric shadow and checks the view action, the Telegram package and that the
        // link carries a text query.
        Intent telegram = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, telegram.getAction());
        assertEquals("org.telegram.messenger", telegram.getPackage());
        assertTrue(telegram.getData().toString().startsWith("https://t.me/app_support_team?text="));
    }

    @Test
    public void theBellOpensNotificationsAndAGuestsAvatarTheSignInScreen() {
        HomeActivity home = startHome(null);

        // A guest is started with startHome(null) so that the avatar click leads to the sign-in
        // screen; on the bell, the counter layout is the view that takes the click.
        home.findViewById(R.id.notif_counter_layout).performClick();
        next(home, NotificationsActivity.class);
        home.findViewById(R.id.drawer_profile_image_layout).performClick();
        next(home, SocialSignInActivity.class);
    }
}
