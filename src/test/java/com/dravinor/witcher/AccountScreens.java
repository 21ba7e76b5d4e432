/*
 * Seeds the Firestore documents and opens the screens that the Account tests share, building on
 * put, home, next and start from TestScreens. anime writes an anime_list document, and
 * favouriteAnime writes that document first and then points a fav_anime entry at it, so a
 * favourite's target is always present. day turns a day number into the Timestamp that those
 * entries carry.
 */
package com.dravinor.witcher;

import com.dravinor.witcher.activites.user.UserProfileActivity;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.Timestamp;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** Shared steps of the Account* tests: the anime and favourites of their own that they list, the own profile. */
final class AccountScreens extends TestScreens {

    private AccountScreens() {
    }

    /** An anime of the test's own in anime_list. */
    static void anime(String animeId, String name) {
        Map<String, Object> anime = new HashMap<>();
        anime.put("name", name);
        anime.put("type", "مسلسل");
        anime.put("poster_uri", "android.resource://com.dravinor.witcher/drawable/imdb_title");
        anime.put("details", new HashMap<>(Map.of("year", "2025")));
        put("anime_list/" + animeId, anime);
    }

    /** Home → the drawer's avatar → the own profile. */
    static UserProfileActivity ownProfile() {
        HomeActivity home = home();
        NavigationView nav = home.findViewById(R.id.nav_view);
        // Header view 0 holds the avatar layout. Its click makes Home start the profile, and next
        // takes that Intent and checks its class.
        nav.getHeaderView(0).findViewById(R.id.drawer_profile_image_layout).performClick();
        return start(UserProfileActivity.class, next(home, UserProfileActivity.class));
    }

    /** A day of January 2025. */
    static Timestamp day(int day) {
        // day is widened to long before the multiply, so the sum never overflows an int. day 1
        // gives the base plus 86 400 000 ms, exactly one day later.
        return new Timestamp(new Date(1735689600000L + day * 86400000L));
    }

    /** An anime of the test's own, and the user's favourite of it (path and date only, as older favourites are). */
    static void favouriteAnime(String userId, String animeId, String name, int day) {
        anime(animeId, name);
        Map<String, Object> fav = new HashMap<>();
        fav.put("anime_doc_id", "anime_list/" + animeId);
        fav.put("date", day(day));
        // The favourite's document id equals the anime id, so a user has at most one favourite per
        // anime, and a second call overwrites it.
        put("users/" + userId + "/fav_anime/" + animeId, fav);
    }
}
