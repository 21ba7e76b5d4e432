package com.dravinor.witcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;


import com.dravinor.witcher.litepal_models.FavAnime;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FirebaseFirestore;

import org.litepal.LitePal;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Shared steps of the Account* tests: reaching screens as a user does and reading what they show. */
final class AccountScreens extends TestScreens {

    private AccountScreens() {
    }

    /** The next Intent the activity fired for the given screen, skipping others (the sign-in screen for a guest). */
    static Intent started(Activity activity, Class<?> screen) {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && (intent.getComponent() == null
                || !intent.getComponent().getClassName().equals(screen.getName())));
        return intent;
    }

    /** The anime ids in the local favourites table. */
    static List<String> localFavourites() {
        List<String> ids = new ArrayList<>();
        for (FavAnime row : LitePal.findAll(FavAnime.class)) {
            ids.add(row.getAnime_doc_id());
        }
        return ids;
    }

    static void put(String path, Map<String, Object> data) {
        FirebaseFirestore.getInstance().document(path).set(data);
        idle();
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

    /** A day of January 2025. */
    static Timestamp day(int day) {
        return new Timestamp(new Date(1735689600000L + day * 86400000L));
    }

    /** An anime of the test's own, and the user's favourite of it (path and date only, as older favourites are). */
    static void favouriteAnime(String userId, String animeId, String name, int day) {
        anime(animeId, name);
        Map<String, Object> fav = new HashMap<>();
        fav.put("anime_doc_id", "anime_list/" + animeId);
        fav.put("date", day(day));
        put("users/" + userId + "/fav_anime/" + animeId, fav);
    }
}
