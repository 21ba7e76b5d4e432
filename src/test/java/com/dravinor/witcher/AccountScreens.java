package com.dravinor.witcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravinor.witcher.litepal_models.FavAnime;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.litepal.LitePal;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Shared steps of the Account* tests: reaching screens as a user does and reading what they show. */
final class AccountScreens {

    private AccountScreens() {
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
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

    static HomeActivity home() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        return home;
    }

    /** Picks a drawer item of Home, as a tap on it does. */
    static void drawer(HomeActivity home, int itemId) {
        NavigationView nav = home.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /** Lays the list out on a large area and returns the text of each row's view with that id. */
    static List<String> rows(RecyclerView list, int textId) {
        idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 6000, 6000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(textId);
            texts.add(text.getText().toString());
        }
        return texts;
    }

    /** The anime ids in the local favourites table. */
    static List<String> localFavourites() {
        List<String> ids = new ArrayList<>();
        for (FavAnime row : LitePal.findAll(FavAnime.class)) {
            ids.add(row.getAnime_doc_id());
        }
        return ids;
    }

    static DocumentSnapshot read(String path) {
        Task<DocumentSnapshot> task = FirebaseFirestore.getInstance().document(path).get();
        idle();
        return task.getResult();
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
