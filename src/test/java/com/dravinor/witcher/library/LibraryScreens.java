/*
 * Adds a helper that opens Home through TestScreens, picks a drawer item and returns the fragment
 * it shows.
 */
package com.dravinor.witcher.library;

import androidx.fragment.app.Fragment;

import com.dravinor.witcher.TestScreens;
import com.dravinor.witcher.HomeActivity;


/** Reaching the library's screens as a user does: Home's drawer. */
final class LibraryScreens extends TestScreens {

    private LibraryScreens() {
    }

    /** Home as the launcher leaves it, with the drawer item {@code itemId} picked. */
    static Fragment homeDrawer(int itemId, String fragmentTag) {
        HomeActivity home = home();
        drawer(home, itemId);
        // findFragmentByTag returns null when no fragment with that tag was added.
        return home.getSupportFragmentManager().findFragmentByTag(fragmentTag);
    }
}
