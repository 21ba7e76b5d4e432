/*
 * Robolectric tests of the user's anime lists and the last-watched screen, both opened from the
 * home drawer. inList seeds user1's list entries; the tabs then split entries by type, and chips
 * on each page switch between anime and manga. Deletion is tested with multi-select on the
 * watching page and checked both in the stored documents and in the list shown.
 */
package com.dravinor.witcher;

import static com.dravinor.witcher.AccountScreens.anime;
import static com.dravinor.witcher.AccountScreens.confirm;
import static com.dravinor.witcher.AccountScreens.day;
import static com.dravinor.witcher.AccountScreens.drawer;
import static com.dravinor.witcher.AccountScreens.home;
import static com.dravinor.witcher.AccountScreens.idle;
import static com.dravinor.witcher.AccountScreens.put;
import static com.dravinor.witcher.AccountScreens.doc;
import static com.dravinor.witcher.AccountScreens.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AccountListsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each entry stores the path to the anime document rather than its data, plus the type that
     * chooses its tab and a date used for ordering.
     */
    private static void inList(String animeId, String type, int day) {
        Map<String, Object> entry = new HashMap<>();
        entry.put("doc_ref", "anime_list/" + animeId);
        entry.put("type", type);
        entry.put("date", day(day));
        put("users/user1/user_anime/" + animeId, entry);
    }

    /** The page of the tab, laid out: its list of anime or manga. */
    private static View page(ViewPager pager, int tab) {
        // Called only after the tab is selected and idle() has run, so the page's view has been
        // created.
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab).getView();
    }

    @Test
    public void myListsShowEachTypeInItsTabAndDeleteTwoInABatch() {
        anime("acc_anime_1", "Account Anime 1");
        anime("acc_anime_2", "Account Anime 2");
        inList("acc_anime_1", "watching", 1);
        inList("acc_anime_2", "watching", 2);
        TestUsers.signIn(context, "user1");
        HomeActivity home = home();
        drawer(home, R.id.drawer_user_list);

        TabLayout tabs = home.findViewById(R.id.tab_layout);
        // Tab 1 holds the watching list; tab 2 shows one entry of another type that is already in
        // the test data.
        assertEquals(5, tabs.getTabCount());
        assertEquals("اشاهدها حاليا", tabs.getTabAt(1).getText().toString());
        ViewPager pager = home.findViewById(R.id.user_anime_view_pager);
        tabs.getTabAt(2).select();
        idle();
        assertEquals(Collections.singletonList("Sousou no Frieren"),
                rows(page(pager, 2).findViewById(R.id.recycler_view), R.id.anime_item_name));

        tabs.getTabAt(1).select();
        idle();
        View watching = page(pager, 1);
        RecyclerView list = watching.findViewById(R.id.recycler_view);
        // Newest first: the entry already in the test data, then day 2, then day 1.
        assertEquals(Arrays.asList("Spy x Family Season 3", "Account Anime 2", "Account Anime 1"),
                rows(list, R.id.anime_item_name));

        // After each chip switch the recycler is looked up again instead of reusing list.
        watching.findViewById(R.id.manga_chip).performClick();
        idle();
        assertEquals(Collections.singletonList("Berserk"),
                rows(watching.findViewById(R.id.recycler_view), R.id.manga_item_name));
        watching.findViewById(R.id.anime_chip).performClick();
        idle();
        list = watching.findViewById(R.id.recycler_view);
        // The result is unused; the call comes before rows are tapped by index after switching
        // back to anime.
        rows(list, R.id.anime_item_name);

        // Rows 0 and 1 are the spy_family entry and acc_anime_2, so only acc_anime_1 should
        // remain.
        list.getChildAt(0).performLongClick();
        list.getChildAt(1).performClick();
        assertEquals("2 محدد", home.getMainToolbar().getTitle().toString());
        home.getMainToolbar().getMenu().performIdentifierAction(2001, 0);
        confirm();

        assertEquals("تم الحذف", ShadowToast.getTextOfLatestToast());
        assertFalse(doc("users/user1/user_anime/acc_anime_2").exists());
        // Only the user_anime entries are checked; the anime documents they point to are not
        // asserted here.
        assertFalse(doc("users/user1/user_anime/spy_family").exists());
        assertTrue(doc("users/user1/user_anime/acc_anime_1").exists());
        assertEquals(Collections.singletonList("Account Anime 1"), rows(list, R.id.anime_item_name));
    }

    @Test
    public void lastWatchedListsTheAnimeAndTheManga() {
        // No list entries are seeded, so the last-watched rows come only from user1's existing
        // test data.
        TestUsers.signIn(context, "user1");
        HomeActivity home = home();
        drawer(home, R.id.drawer_user_last_watched);

        assertEquals("اخر المشاهدات", home.getMainToolbar().getTitle().toString());
        assertEquals(Collections.singletonList("Sousou no Frieren"),
                rows(home.findViewById(R.id.recycler_view), R.id.anime_item_name));
        home.findViewById(R.id.manga_chip).performClick();
        idle();
        assertEquals(Collections.singletonList("Berserk"),
                rows(home.findViewById(R.id.recycler_view), R.id.manga_item_name));
    }
}
