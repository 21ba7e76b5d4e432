/*
 * Shared start-up for the browse tests. startHome builds Splash, then Home from the Intent Splash
 * sent, optionally with a seeded user signed in first. The drawer helper here adds a layout pass
 * so list rows exist before tests read them.
 */
package com.dravinor.witcher.browse;

import static org.robolectric.Shadows.shadowOf;

import com.dravinor.witcher.TestScreens;
import com.dravinor.witcher.HomeActivity;
import com.dravinor.witcher.SplashActivity;
import com.dravinor.witcher.TestUsers;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;


/** Shared steps of the browsing tests: the program's start, and the drawer on a phone-sized screen. */
public abstract class BrowseBase extends TestScreens {

    /** Launcher → Splash → Home, as a guest or as a seed user. */
    protected static HomeActivity startHome(String seedUser) {
        // Seeding before Splash is built means the session is already in place when Splash and
        // Home start.
        if (seedUser != null) TestUsers.signIn(RuntimeEnvironment.getApplication(), seedUser);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle();
        // Home is built from the Intent Splash started, not directly, so it gets whatever extras
        // Splash passes.
        HomeActivity activity = start(HomeActivity.class, next(splash, HomeActivity.class));
        // The sign-in screen a guest is sent to at start is not followed.
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    /** The search switched off, as Home stores it from Settings/constants. */
    protected static void searchOff() {
        // commit() writes synchronously, so the value is stored before the list screen reads it.
        prefs().edit().putBoolean("is_search_active", false).commit();
    }

    /** Picks a drawer item, then lays Home out on a phone-sized screen. */
    public static void drawer(HomeActivity home, int itemId) {
        TestScreens.drawer(home, itemId);
        // Without the layout pass, RecyclerView rows are not measured or bound, and tests reading
        // rows would see none.
        layout(home);
    }
}
