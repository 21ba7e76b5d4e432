/*
 * Checks the anime list opened from Home's drawer. The filter dialog's type and genre chips narrow
 * the grid, a row opens AnimeDetailsActivity with its document path, and a filter with no match
 * shows the no-results message. A second test writes thirty documents into the Firestore instance
 * the list's query holds, reached by reflection. It checks that scrolling loads the next page and
 * that the hide-ecchi setting drops exactly one of them, then deletes them in a finally block so
 * other tests see only the seed data.
 */
package com.dravinor.witcher.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dravinor.witcher.HomeActivity;
import com.dravinor.witcher.R;
import com.dravinor.witcher.activites.AnimeDetailsActivity;
import com.dravinor.witcher.animelist.AnimeListQueries;
import com.dravinor.witcher.utils.SharedPrefHelper;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class BrowseAnimeListTest extends BrowseBase {

    private static Fragment openList(HomeActivity home) {
        drawer(home, R.id.drawer_anime_all);
        // The fragment is looked up by its tag once the drawer pick has laid Home out.
        return home.getSupportFragmentManager().findFragmentByTag("anime_list_fragment");
    }

    private static Dialog openFilter(HomeActivity home) {
        // The filter is Home's menu action. It opens a dialog, which is taken as the latest dialog
        // after idling.
        shadowOf(home).clickMenuItem(R.id.filter_action);
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private static TextView chip(Dialog dialog, int cloudId, String label) {
        ViewGroup cloud = dialog.findViewById(cloudId);
        // Linear scan of the chip cloud by label, casting every child to TextView. A missing label
        // fails the test with its name.
        for (int i = 0; i < cloud.getChildCount(); i++) {
            TextView chip = (TextView) cloud.getChildAt(i);
            if (chip.getText().toString().equals(label)) return chip;
        }
        throw new AssertionError("no chip " + label);
    }

    private static int background(TextView chip) {
        // Requires the chip's background to be a GradientDrawable with a colour set. Selection is
        // only visible through this fill colour changing.
        return ((GradientDrawable) chip.getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void theFilterNarrowsTheListAndARowOpensItsDetails() {
        HomeActivity home = startHome(null);
        Fragment list = openList(home);
        RecyclerView grid = list.getView().findViewById(R.id.anime_list_recycler_view);
        // A guest sees four seeded rows before any filter.
        assertEquals(4, rows(grid, R.id.anime_item_name).size());

        Dialog filter = openFilter(home);
        TextView series = chip(filter, R.id.filter_anime_tags2, "مسلسل");
        int unselected = background(series);
        series.performClick();
        assertNotEquals(unselected, background(series));
        // The genre chips are reached by tapping genre_text first.
        filter.findViewById(R.id.genre_text).performClick();
        chip(filter, R.id.filter_anime_tags_genre, "اكشن").performClick();
        // confirm_text applies the choice and closes the dialog. The grid then holds only the two
        // series with the chosen genre, in this order.
        filter.findViewById(R.id.confirm_text).performClick();
        idle();
        assertFalse(filter.isShowing());
        assertEquals(Arrays.asList("Jujutsu Kaisen: Shimetsu Kaiyuu - Zenpen", "Spy x Family Season 3"),
                rows(grid, R.id.anime_item_name));

        // Row 1 is Spy x Family. Its Intent carries the Firestore path as doc_ref and the display
        // name.
        row(grid, 1).performClick();
        Intent details = next(home, AnimeDetailsActivity.class);
        assertEquals("anime_list/spy_family", details.getStringExtra("doc_ref"));
        assertEquals("Spy x Family Season 3", details.getStringExtra("name"));

        filter = openFilter(home);
        // With the خاصة type chip picked, nothing matches, so the list shows its error layout with
        // the no-results text instead of rows.
        chip(filter, R.id.filter_anime_tags2, "خاصة").performClick();
        filter.findViewById(R.id.confirm_text).performClick();
        idle();
        assertEquals(View.VISIBLE, list.getView().findViewById(R.id.loading_error_layout).getVisibility());
        assertEquals("لا يوجد نتائج!", ((TextView) list.getView().findViewById(R.id.loading_error_message)).getText().toString());
    }

    /** The store that the list's Firestore queries read (a static query keeps the first one). */
    private static FirebaseFirestore listStore() throws Exception {
        // Query's private firestore field is read from ALL_QUERY. Writing through that same
        // instance guarantees the list's queries see the added documents.
        Field field = com.google.firebase.firestore.Query.class.getDeclaredField("firestore");
        field.setAccessible(true);
        return (FirebaseFirestore) field.get(AnimeListQueries.ALL_QUERY);
    }

    private static int addAnime(FirebaseFirestore db) {
        // Ids run from wt10_00 to wt10_29. Only number 3 is tagged ايتشي, the one the second half
        // of the test expects hidden.
        for (int i = 0; i < 30; i++) {
            Map<String, Object> doc = new HashMap<>();
            doc.put("name", "wt10 anime " + i);
            doc.put("type", "مسلسل");
            doc.put("tags", Collections.singletonList(i == 3 ? "ايتشي" : "دراما"));
            db.collection("anime_list").document(String.format("wt10_%02d", i)).set(doc);
        }
        idle();
        // Counted after the writes land, so the total covers the seed documents plus the thirty
        // new ones, more than one page.
        Task<QuerySnapshot> all = db.collection("anime_list").get();
        idle();
        // getResult throws if the task is not complete, so the idle before it is required.
        return all.getResult().size();
    }

    private static void removeAnime(FirebaseFirestore db) {
        for (int i = 0; i < 30; i++) db.collection("anime_list").document(String.format("wt10_%02d", i)).delete();
        idle();
    }

    private static List<String> pagedList(HomeActivity home) {
        searchOff();
        Fragment list = openList(home);
        RecyclerView grid = list.getView().findViewById(R.id.anime_list_recycler_view);
        // At most 24 rows before scrolling, while the total is over 30, so matching the full count
        // later proves another page was loaded.
        assertTrue(grid.getAdapter().getItemCount() <= 24);
        layout(home);
        // A 5000 px scroll after layout reaches the end of the grid and triggers the next page.
        // idle() lets that page arrive before the rows are read.
        grid.scrollBy(0, 5000);
        idle();
        return rows(grid, R.id.anime_item_name);
    }

    @Test
    public void scrollingLoadsTheNextPageAndOnlyAUserWhoHidesEcchiDoesNotSeeIt() throws Exception {
        FirebaseFirestore db = listStore();
        int total = addAnime(db);
        try {
            List<String> names = pagedList(startHome(null));
            // A guest sees every document, including number 3 and the last one, number 29.
            assertEquals(total, names.size());
            assertTrue(names.contains("wt10 anime 3"));
            assertTrue(names.contains("wt10 anime 29"));

            HomeActivity home = startHome("user1");
            // The flag is saved after Home has started but before the list opens, so the list's
            // query sees it. Exactly one row, number 3, disappears.
            SharedPrefHelper.saveBooleanData(home, SharedPrefHelper.HIDE_ECCHI_ANIME, true);
            names = pagedList(home);
            assertEquals(total - 1, names.size());
            assertFalse(names.contains("wt10 anime 3"));
        } finally {
            // Runs even if an assertion fails, so the thirty documents never leak into later
            // tests.
            removeAnime(db);
        }
    }
}
