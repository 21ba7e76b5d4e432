/*
 * Robolectric tests of the user profile screen. They cover the owner's five-item favourites
 * preview and full list with long-press delete, a visitor's read-only view reached through a
 * notification, and the profile picture opening the image viewer. Setup gives user1 six favourites
 * newer than the one already in the test data and signs user1 in. Screens are chained by taking
 * the intent an activity started through next() and building the target activity from it.
 */
package com.dravinor.witcher;

import static com.dravinor.witcher.AccountScreens.confirm;
import static com.dravinor.witcher.AccountScreens.favouriteAnime;
import static com.dravinor.witcher.AccountScreens.ownProfile;
import static com.dravinor.witcher.AccountScreens.idle;
import static com.dravinor.witcher.AccountScreens.localFavourites;
import static com.dravinor.witcher.AccountScreens.doc;
import static com.dravinor.witcher.AccountScreens.rows;
import static com.dravinor.witcher.AccountScreens.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravinor.witcher.activites.ViewImageActivity;
import com.dravinor.witcher.activites.user.FavAnimeActivity;
import com.dravinor.witcher.activites.user.UserProfileActivity;
import com.dravinor.witcher.user.notifications.NotificationsActivity;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AccountProfileTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void sixFavouritesNewerThanTheSeedOne() {
        // Days 1 to 6 make Account Anime 6 the newest, so the preview lists 6 down to 2 and leaves
        // out 1 and the older one.
        for (int i = 1; i <= 6; i++) {
            favouriteAnime("user1", "acc_anime_" + i, "Account Anime " + i, i);
        }
        TestUsers.signIn(context, "user1");
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void ownProfileShowsTheFiveNewestAndTheFullListDeletesOnLongPress() {
        UserProfileActivity profile = ownProfile();
        View screen = profile.getWindow().getDecorView();

        assertEquals("Witcher Fan", text(screen, R.id.user_name_text));
        assertEquals("أحب الأنمي", text(screen, R.id.user_bio));
        assertEquals(Arrays.asList("Account Anime 6", "Account Anime 5", "Account Anime 4",
                "Account Anime 3", "Account Anime 2"),
                rows(profile.findViewById(R.id.user_profile_recycler1), R.id.anime_item_name));
        // The more link is shown because there are more favourites than the preview holds.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.more_anime_text).getVisibility());

        screen.findViewById(R.id.more_anime_text).performClick();
        Intent more = next(profile, FavAnimeActivity.class);
        // The full list is opened for the profile owner's id.
        assertEquals("user1", more.getStringExtra("userId"));
        FavAnimeActivity all = Robolectric.buildActivity(FavAnimeActivity.class, more).setup().get();
        idle();
        RecyclerView grid = all.findViewById(R.id.anime_list_recycler_view);
        List<String> names = rows(grid, R.id.anime_item_name);
        // Seven rows: the six seeded here plus the older one already present, which sorts last.
        assertEquals(7, names.size());
        assertEquals("Sousou no Frieren", names.get(6));
        assertTrue(localFavourites().contains("acc_anime_6"));

        // A long press on row 0, acc_anime_6 as the newest, asks for confirmation and then removes
        // it from the stored documents and the local set, leaving six rows.
        grid.getChildAt(0).performLongClick();
        confirm();

        assertFalse(doc("users/user1/fav_anime/acc_anime_6").exists());
        assertTrue(doc("users/user1/fav_anime/acc_anime_5").exists());
        assertFalse(localFavourites().contains("acc_anime_6"));
        assertTrue(localFavourites().contains("acc_anime_5"));
        assertEquals(6, rows(grid, R.id.anime_item_name).size());
    }

    @Test
    public void aVisitorSeesTheFavouritesButCannotDeleteThem() {
        // user1 opens user2's profile from the picture on a notification that user2 caused
        for (int i = 1; i <= 5; i++) {
            favouriteAnime("user2", "acc_anime_" + i, "Account Anime " + i, i);
        }
        Map<String, Object> settings = new HashMap<>();
        // A dotted field path in update() changes only the nested flag and leaves the rest of the
        // settings map as it is.
        settings.put("settings.show_fav_to_users", true);
        FirebaseFirestore.getInstance().document("users/user2").update(settings);
        UserProfileActivity own = ownProfile();
        own.findViewById(R.id.notif_icon).performClick();
        NotificationsActivity notifications = Robolectric.buildActivity(NotificationsActivity.class,
                next(own, NotificationsActivity.class)).setup().get();
        idle();
        RecyclerView list = notifications.findViewById(R.id.recycler_view);
        // The result is unused; the call comes before the first notification's picture is tapped
        // by index.
        rows(list, R.id.notification_text);
        list.getChildAt(0).findViewById(R.id.notif_item_image_layout).performClick();
        Intent visit = next(notifications, UserProfileActivity.class);
        // Opening a profile from a notification gives visitor mode.
        assertEquals("visitor", visit.getStringExtra("view_type"));
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class, visit)
                .setup().get();
        idle();

        assertEquals("Anime Lover", text(profile.getWindow().getDecorView(), R.id.user_name_text));
        // A visitor gets no more menu, so the edit entry can't be reached.
        assertEquals(View.GONE, profile.findViewById(R.id.profile_more_icon).getVisibility());
        assertEquals(5, rows(profile.findViewById(R.id.user_profile_recycler1), R.id.anime_item_name).size());
        profile.findViewById(R.id.more_anime_text).performClick();
        FavAnimeActivity all = Robolectric.buildActivity(FavAnimeActivity.class,
                next(profile, FavAnimeActivity.class)).setup().get();
        idle();
        RecyclerView grid = all.findViewById(R.id.anime_list_recycler_view);
        // Five rows, matching the five favourites seeded for user2 above.
        assertEquals(5, rows(grid, R.id.anime_item_name).size());

        // Comparing the number of shown dialogs before and after the long press shows that none
        // opened, and the document must still exist.
        int dialogs = ShadowDialog.getShownDialogs().size();
        grid.getChildAt(0).performLongClick();
        idle();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertTrue(doc("users/user2/fav_anime/acc_anime_5").exists());
    }

    @Test
    public void thePictureOpensInTheImageViewer() {
        UserProfileActivity profile = ownProfile();

        profile.findViewById(R.id.profile_image).performClick();
        Intent view = next(profile, ViewImageActivity.class);
        // The viewer receives the profile image as a resource URI string for the bundled drawable.
        assertEquals("android.resource://com.dravinor.witcher/drawable/profile_icon",
                view.getStringExtra("image_uri"));
    }
}
