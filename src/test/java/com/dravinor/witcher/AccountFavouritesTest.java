/*
 * Robolectric tests of the favourites screen inside the home activity, opened from the drawer. The
 * first test follows user1's old-style favourite documents through several steps: a migration
 * recorded once in private preferences, the anime, character and manga chips, and a multi-select
 * delete. The delete must update both the stored documents and the local favourites set. The
 * second test checks that a signed-out visitor sees the empty state and that no migration runs.
 */
package com.dravinor.witcher;

import static com.dravinor.witcher.AccountScreens.confirm;
import static com.dravinor.witcher.AccountScreens.drawer;
import static com.dravinor.witcher.AccountScreens.favouriteAnime;
import static com.dravinor.witcher.AccountScreens.home;
import static com.dravinor.witcher.AccountScreens.idle;
import static com.dravinor.witcher.AccountScreens.localFavourites;
import static com.dravinor.witcher.AccountScreens.doc;
import static com.dravinor.witcher.AccountScreens.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AccountFavouritesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Reads the migration marker for user1; 0 is the default when the key was never written,
     * meaning the migration has not run.
     */
    private int migrationVersion() {
        return context.getSharedPreferences("app_migrations", Context.MODE_PRIVATE)
                .getInt("fav_anime_migration_user1", 0);
    }

    @Test
    public void tabsListTheFavouritesTheMigrationRunsOnceAndTwoAreDeletedInABatch() {
        // two favourites written the old way (only the anime's path and a date)
        favouriteAnime("user1", "acc_anime_1", "Account Anime 1", 1);
        favouriteAnime("user1", "acc_anime_2", "Account Anime 2", 2);
        TestUsers.signIn(context, "user1");
        HomeActivity home = home();
        drawer(home, R.id.drawer_fav_anime);

        RecyclerView list = home.findViewById(R.id.favorites_recycler_view);
        // Newest first by the day passed to favouriteAnime, with the favourite already in the test
        // data last.
        assertEquals(Arrays.asList("Account Anime 2", "Account Anime 1", "Sousou no Frieren"),
                rows(list, R.id.anime_item_name));
        assertEquals(1, migrationVersion());

        // opened again with a third old-style favourite: listed, and the migration is not run again
        favouriteAnime("user1", "acc_anime_3", "Account Anime 3", 3);
        // Switching to another drawer item and back reopens the favourites screen inside the same
        // activity.
        drawer(home, R.id.drawer_anime_home);
        drawer(home, R.id.drawer_fav_anime);
        list = home.findViewById(R.id.favorites_recycler_view);
        assertEquals(Arrays.asList("Account Anime 3", "Account Anime 2", "Account Anime 1", "Sousou no Frieren"),
                rows(list, R.id.anime_item_name));
        // The third favourite is listed, yet its document still has no name field, so the
        // migration did not rewrite it on the second visit.
        assertFalse(doc("users/user1/fav_anime/acc_anime_3").contains("name"));

        home.findViewById(R.id.characters_chip).performClick();
        idle();
        assertEquals(Arrays.asList("Frieren"), rows(list, R.id.character_name));
        home.findViewById(R.id.manga_chip).performClick();
        idle();
        assertEquals(Arrays.asList("Berserk"), rows(list, R.id.manga_item_name));

        home.findViewById(R.id.anime_chip).performClick();
        // The result is unused; the call comes before child views are tapped by index after the
        // chip switch.
        rows(list, R.id.anime_item_name);
        // The long press starts selection on row 0 (acc_anime_3) and the tap adds row 2
        // (acc_anime_1); row 1, acc_anime_2, must survive.
        list.getChildAt(0).performLongClick();
        list.getChildAt(2).performClick();
        MaterialToolbar toolbar = home.getMainToolbar();
        assertEquals("2 محدد", toolbar.getTitle().toString());
        assertTrue(localFavourites().contains("acc_anime_1"));
        // The menu action is followed by confirm(), after which both chosen documents and local
        // entries must be gone.
        toolbar.getMenu().performIdentifierAction(1001, 0);
        confirm();

        assertEquals("تم الحذف", ShadowToast.getTextOfLatestToast());
        assertFalse(doc("users/user1/fav_anime/acc_anime_3").exists());
        assertFalse(doc("users/user1/fav_anime/acc_anime_1").exists());
        assertTrue(doc("users/user1/fav_anime/acc_anime_2").exists());
        assertFalse(localFavourites().contains("acc_anime_3"));
        assertFalse(localFavourites().contains("acc_anime_1"));
        assertTrue(localFavourites().contains("acc_anime_2"));
        assertEquals(Arrays.asList("Account Anime 2", "Sousou no Frieren"), rows(list, R.id.anime_item_name));
        // When the delete ends selection, the title changes back from the selection count to the
        // screen title.
        assertEquals("المفضلة", toolbar.getTitle().toString());
    }

    @Test
    public void aGuestSeesTheEmptyMessage() {
        HomeActivity home = home();
        drawer(home, R.id.drawer_fav_anime);

        assertEquals(View.VISIBLE, home.findViewById(R.id.loading_error_layout).getVisibility());
        assertEquals("القائمة فارغة!",
                ((TextView) home.findViewById(R.id.loading_error_message)).getText().toString());
        // A guest has no signed-in user, so the user1 marker stays at its default 0.
        assertEquals(0, migrationVersion());
    }
}
