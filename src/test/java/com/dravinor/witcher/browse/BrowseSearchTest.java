/*
 * Robolectric tests for SearchActivity, covering typed queries, the sort dialog, the type chips,
 * the switched-off search message and the favourite heart. openSearch goes through the anime
 * list's toolbar search item and builds SearchActivity from the captured intent, passing its user
 * id on to startHome, with null meaning a guest. query submits text through the toolbar
 * SearchView. results lays the activity out before reading a row text id that depends on the kind
 * of result. The favourite test checks both the Firestore collection under users/user1 and the
 * local favourites list, so one heart click must update both.
 */
package com.dravinor.witcher.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.dravinor.witcher.HomeActivity;
import com.dravinor.witcher.R;
import com.dravinor.witcher.activites.AnimeDetailsActivity;
import com.dravinor.witcher.activites.search.SearchActivity;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class BrowseSearchTest extends BrowseBase {

    /** Anime list → the toolbar's search icon → SearchActivity. */
    private static SearchActivity openSearch(String seedUser) {
        HomeActivity home = startHome(seedUser);
        drawer(home, R.id.drawer_anime_all);
        shadowOf(home).clickMenuItem(R.id.search_action);
        Intent intent = next(home, SearchActivity.class);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        idle();
        return search;
    }

    /**
     * Passing true submits the query the same way the keyboard's search key does. idle then runs
     * so the results are in place before anything is read.
     */
    private static void query(SearchActivity search, String text) {
        Toolbar toolbar = search.findViewById(R.id.material_toolbar);
        SearchView view = (SearchView) toolbar.getMenu().findItem(R.id.search_action).getActionView();
        view.setQuery(text, true);
        idle();
    }

    /**
     * The text id depends on the kind of result: anime rows use search_view_holder_anime_name and
     * character rows use character_name.
     */
    private static List<String> results(SearchActivity search, int textId) {
        layout(search);
        return rows(search.findViewById(R.id.anime_list_recycler_view), textId);
    }

    /**
     * Asserts that the error layout is visible before returning its message, so the test fails
     * here when results were shown instead of the error.
     */
    private static String error(SearchActivity search) {
        assertEquals(View.VISIBLE, search.findViewById(R.id.loading_error_layout).getVisibility());
        return ((TextView) search.findViewById(R.id.loading_error_message)).getText().toString();
    }

    @Test
    public void queriesSortingAndTypeChipsChangeTheResults() {
        SearchActivity search = openSearch(null);

        query(search, "Family");
        assertEquals(Collections.singletonList("Spy x Family Season 3"), results(search, R.id.search_view_holder_anime_name));
        row(search.findViewById(R.id.anime_list_recycler_view), 0).performClick();
        // A result row opens AnimeDetailsActivity with that anime's document path in doc_ref.
        assertEquals("anime_list/spy_family", next(search, AnimeDetailsActivity.class).getStringExtra("doc_ref"));
        query(search, "Naruto");
        assertEquals("لا توجد نتائج", error(search));

        // An empty query brings back all four anime for the sort dialog to order. Item 4 is picked
        // by position, so reordering the dialog's choices changes which sort this test checks.
        query(search, "");
        menu(search, R.id.filter_search_results_action);
        AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
        sort.getListView().performItemClick(null, 4, 4);
        sort.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The expected last title is cut after 30 characters, ending at Kaiyu, followed by three
        // dots; the other titles here are short enough to show whole.
        assertEquals(Arrays.asList("Spy x Family Season 3", "Sousou no Frieren",
                        "Kimi no Na wa.", "Jujutsu Kaisen: Shimetsu Kaiyu..."),
                results(search, R.id.search_view_holder_anime_name));

        // The manga chip switches the results to manga, where only Berserk is seeded. The
        // characters chip switches to character rows, which are read by a different text id.
        search.findViewById(R.id.manga_chip).performClick();
        idle();
        assertEquals(Collections.singletonList("Berserk"), results(search, R.id.search_view_holder_anime_name));
        search.findViewById(R.id.characters_chip).performClick();
        idle();
        assertEquals(Arrays.asList("Anya Forger", "Frieren", "Himmel"), results(search, R.id.character_name));
    }

    @Test
    public void aSwitchedOffSearchShowsItsMessage() {
        HomeActivity home = startHome(null);
        searchOff();
        // SearchActivity is built straight from a plain intent rather than through the toolbar,
        // after searchOff has switched search off.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                new Intent(home, SearchActivity.class)).setup().get();
        idle();
        query(search, "Frieren");
        assertEquals("سوف يعود البحث للعمل مجددا في خلال ساعة!", error(search));
    }

    /**
     * Looks up the user's favourites for the Spy x Family document path. idle runs first because
     * Task.getResult throws on a task that has not completed.
     */
    private static QuerySnapshot favourites() {
        Task<QuerySnapshot> task = FirebaseFirestore.getInstance().collection("users/user1/fav_anime")
                .whereEqualTo("anime_doc_id", "anime_list/spy_family").get();
        idle();
        return task.getResult();
    }

    @Test
    public void theHeartAsksAGuestToSignInAndAddsAndRemovesAFavouriteForASignedInUser() {
        SearchActivity guest = openSearch(null);
        query(guest, "Family");
        results(guest, R.id.search_view_holder_anime_name);
        // A guest's heart click only shows the sign-in toast.
        row(guest.findViewById(R.id.anime_list_recycler_view), 0, R.id.search_view_holder_heart).performClick();
        assertEquals("يجب تسجيل الدخول", ShadowToast.getTextOfLatestToast());

        SearchActivity search = openSearch("user1");
        query(search, "Family");
        RecyclerView list = search.findViewById(R.id.anime_list_recycler_view);
        // results is called here only for its layout pass, so the heart view exists before row
        // looks it up; its return value is not used.
        results(search, R.id.search_view_holder_anime_name);

        row(list, 0, R.id.search_view_holder_heart).performClick();
        idle();
        // Exactly one document and one local entry are expected, so a duplicate add would fail
        // either count.
        assertEquals(1, favourites().size());
        assertEquals(1, Collections.frequency(localFavourites(), "spy_family"));

        // The activity is laid out again so the row rebinds with its new favourite state. The
        // second click must then remove both the document and the local entry.
        results(search, R.id.search_view_holder_anime_name);
        row(list, 0, R.id.search_view_holder_heart).performClick();
        idle();
        assertTrue(favourites().isEmpty());
        assertEquals(0, Collections.frequency(localFavourites(), "spy_family"));
    }
}
