/*
 * Tests the characters area: the character list reached from Home's drawer, the character search,
 * the details page with its comments, likes and favourite heart, and the full main and supporting
 * casts opened from an anime's details page. Each test starts Home through startHome, drives
 * screens with taps and menu picks, and then builds the next activity from the intent the previous
 * one started. Firestore reads and writes resolve only when idle() runs the main looper, so every
 * action is followed by idle() before its result is read. Some tests write their own documents,
 * such as the wt10_ anime and characters, before opening the screen that reads them.
 */
package com.dravinor.witcher.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dravinor.witcher.HomeActivity;
import com.dravinor.witcher.R;
import com.dravinor.witcher.activites.AnimeDetailsActivity;
import com.dravinor.witcher.activites.CharactersByIdsActivity;
import com.dravinor.witcher.activites.SearchCharactersActivity;
import com.dravinor.witcher.activites.social.comments.CommentsActivity;
import com.dravinor.witcher.characters.CharacterDetailsActivity;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class BrowseCharactersTest extends BrowseBase {

    /** Drawer → characters → the row at position → CharacterDetailsActivity. */
    private static CharacterDetailsActivity details(String seedUser, int position) {
        // Opens the list through the drawer and taps the row at position. The test that asserts
        // the list order shows position 2 is Himmel.
        HomeActivity home = startHome(seedUser);
        drawer(home, R.id.drawer_characters);
        Fragment list = home.getSupportFragmentManager().findFragmentByTag("characters_fragment");
        row(list.getView().findViewById(R.id.characters_recycler_view), position).performClick();
        // next() asserts that the started intent names CharacterDetailsActivity, and that same
        // intent is used to build the details screen, so its extras reach the activity as the app
        // set them.
        Intent intent = next(home, CharacterDetailsActivity.class);
        CharacterDetailsActivity activity = Robolectric.buildActivity(CharacterDetailsActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static boolean favourite(String uid, String characterId) {
        // The favourite state is read straight from users/<uid>/fav_characters/<characterId>, and
        // the document's existence is the answer; the screen's heart icon is not used.
        Task<DocumentSnapshot> task = FirebaseFirestore.getInstance().document("users/" + uid + "/fav_characters/" + characterId).get();
        idle();
        return task.getResult().exists();
    }

    @Test
    public void theListAndTheSearchOpenACharacter() {
        HomeActivity home = startHome(null);
        drawer(home, R.id.drawer_characters);
        Fragment list = home.getSupportFragmentManager().findFragmentByTag("characters_fragment");
        // rows() lays the whole list out, so all three seeded characters are read in the order the
        // list shows them.
        assertEquals(Arrays.asList("Anya Forger", "Frieren", "Himmel"),
                rows(list.getView().findViewById(R.id.characters_recycler_view), R.id.character_name));

        shadowOf(home).clickMenuItem(R.id.search_action);
        Intent intent = next(home, SearchCharactersActivity.class);
        SearchCharactersActivity search = Robolectric.buildActivity(SearchCharactersActivity.class, intent).setup().get();
        idle();
        Toolbar toolbar = search.findViewById(R.id.material_toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.search_action).getActionView()).setQuery("Himmel", true);
        idle();
        layout(search);
        RecyclerView found = search.findViewById(R.id.characters_recycler_view);
        assertEquals(Collections.singletonList("Himmel"), rows(found, R.id.character_name));
        row(found, 0).performClick();
        Intent character = next(search, CharacterDetailsActivity.class);
        // The details intent carries the Firestore document id in lower case, while the row shows
        // the display name.
        assertEquals("himmel", character.getStringExtra("doc_id"));
    }

    @Test
    public void aFailedSearchShowsTheErrorLayoutAndOneThatFailsAfterTheScreenIsLeftIsDropped() throws Exception {
        HomeActivity home = startHome(null);
        // Breaks the characters index before the drawer opens the list, so the list's first search
        // already fails.
        failSearchIndex("characters");
        drawer(home, R.id.drawer_characters);
        View list = home.getSupportFragmentManager().findFragmentByTag("characters_fragment").getView();
        assertEquals(View.GONE, list.findViewById(R.id.lottie_animation_view).getVisibility());
        assertEquals(View.VISIBLE, list.findViewById(R.id.loading_error_layout).getVisibility());
        assertEquals("خطأ في التحميل", ((TextView) list.findViewById(R.id.loading_error_message)).getText().toString());

        // The user goes to the news and back, and leaves again before the new search answers.
        drawer(home, R.id.drawer_news);
        // The drawer menu is driven directly here, with no idle between the picks, so the new
        // characters search is still waiting when the news fragment replaces it.
        Menu menu = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
        menu.performIdentifierAction(R.id.drawer_characters, 0);
        // executePendingTransactions commits each fragment swap at once without running the
        // looper, so the search answer stays queued until the idle below.
        home.getSupportFragmentManager().executePendingTransactions();
        menu.performIdentifierAction(R.id.drawer_news, 0);
        home.getSupportFragmentManager().executePendingTransactions();
        // This idle delivers the late search answer after the characters fragment is gone. Any
        // exception it throws would fail the test.
        idle();
        assertNull(home.getSupportFragmentManager().findFragmentByTag("characters_fragment"));
    }

    @Test
    public void detailsShowTheCharacterAndOpenItsComments() {
        // Position 2 is Himmel, the third row in the order asserted by the list test.
        CharacterDetailsActivity activity = details(null, 2);
        assertEquals("Himmel", ((TextView) activity.findViewById(R.id.character_name)).getText().toString());
        assertEquals("95", ((TextView) activity.findViewById(R.id.character_likes)).getText().toString());

        activity.findViewById(R.id.open_comments_layout).performClick();
        Intent comments = next(activity, CommentsActivity.class);
        // The comments screen gets the full path of the character's comments collection,
        // characters_list/<id>/comments, plus the id and the display name.
        assertEquals("characters_list/himmel/comments", comments.getStringExtra("commentsColRef"));
        assertEquals("himmel", comments.getStringExtra("characterId"));
        assertEquals("Himmel", comments.getStringExtra("characterName"));
    }

    @Test
    public void aCharacterInNoAnimeEndsItsAnimeListsSpinner() {
        // Empties the character's anime list before the page opens, so the anime section has
        // nothing to load. The progress bar must still end up GONE.
        FirebaseFirestore.getInstance().document("characters_list/himmel")
                .update("data.anime", Collections.emptyList());
        CharacterDetailsActivity activity = details(null, 2);
        assertEquals(View.GONE, activity.findViewById(R.id.anime_list_progressBar).getVisibility());
    }

    @Test
    public void theHeartAsksAGuestToSignInAndFavouritesAndUnfavouritesForASignedInUser() {
        // With a null user the heart only shows a toast with the sign-in message, so no favourite
        // document is checked.
        details(null, 2).findViewById(R.id.user_add_to_fav_layout).performClick();
        assertEquals("يجب تسجيل الدخول", ShadowToast.getTextOfLatestToast());

        CharacterDetailsActivity activity = details("user1", 2);

        // The first tap writes users/user1/fav_characters/himmel and the second removes it. Each
        // tap is followed by idle so the write lands before favourite() reads it.
        activity.findViewById(R.id.user_add_to_fav_layout).performClick();
        idle();
        assertTrue(favourite("user1", "himmel"));
        activity.findViewById(R.id.user_add_to_fav_layout).performClick();
        idle();
        assertFalse(favourite("user1", "himmel"));
    }

    /** An anime of the test's own with ten main and ten supporting characters. */
    private static List<String> addCast(String role) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            // Ids run wt10_Main0 to wt10_Main9, or wt10_Supporting0 to wt10_Supporting9, so the
            // two calls never overwrite each other.
            String id = "wt10_" + role + i;
            Map<String, Object> link = new HashMap<>();
            link.put("role", role);
            // Each link's date is one millisecond later than the previous one (base + i), so the
            // ten links have distinct dates in index order.
            link.put("date", new Date(1700000000000L + i));
            // The link under the anime's characters subcollection holds only the role and date.
            // The character's own fields go into a separate characters_list document.
            FirebaseFirestore.getInstance().document("anime_list/wt10_cast/characters/" + id).set(link);
            Map<String, Object> character = new HashMap<>();
            character.put("name", role + " " + i);
            character.put("main_picture", "android.resource://com.dravinor.witcher/drawable/profile_icon");
            character.put("role", role);
            character.put("likes", i);
            Map<String, Object> jpg = Collections.singletonMap("image_url", character.get("main_picture"));
            Map<String, Object> data = new HashMap<>();
            // The name is stored both at the top level and under data.name, next to
            // data.images.jpg.image_url, so either field finds it.
            data.put("name", role + " " + i);
            data.put("images", Collections.singletonMap("jpg", jpg));
            character.put("data", data);
            FirebaseFirestore.getInstance().document("characters_list/" + id).set(character);
            // Names come out as "Main 0" … "Main 9", already in string order because i is a single
            // digit. This lets them match the sorted list more() returns.
            names.add(role + " " + i);
        }
        idle();
        return names;
    }

    private static List<String> more(AnimeDetailsActivity activity, RecyclerView list, String title) {
        // Rows 0–9 are the ten characters. The row at position 10, after them, is the one expected
        // to open CharactersByIdsActivity.
        row(list, 10).performClick();
        Intent intent = next(activity, CharactersByIdsActivity.class);
        assertEquals(title, intent.getStringExtra("activityName"));
        CharactersByIdsActivity byIds = Robolectric.buildActivity(CharactersByIdsActivity.class, intent).setup().get();
        idle();
        layout(byIds);
        List<String> names = rows(byIds.findViewById(R.id.characters_recycler_view), R.id.character_name);
        // Sorted because the order the full list shows is not what this test checks; only the set
        // of names and the screen title are compared.
        Collections.sort(names);
        return names;
    }

    @Test
    public void theDetailsPageOpensAllMainAndAllSupportingCharacters() {
        startHome(null);
        // Copies Spy x Family's document into wt10_cast so the new anime has every field a details
        // page reads. Only its cast comes from addCast.
        Task<DocumentSnapshot> spy = FirebaseFirestore.getInstance().document("anime_list/spy_family").get();
        idle();
        FirebaseFirestore.getInstance().document("anime_list/wt10_cast").set(spy.getResult().getData());
        List<String> main = addCast("Main");
        List<String> supporting = addCast("Supporting");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AnimeDetailsActivity.class);
        intent.putExtra("name", "Spy x Family Season 3");
        intent.putExtra("doc_ref", "anime_list/wt10_cast");
        AnimeDetailsActivity activity = Robolectric.buildActivity(AnimeDetailsActivity.class, intent).setup().get();
        idle();
        layout(activity);
        ((TabLayout) activity.findViewById(R.id.anime_details_tab_layout)).getTabAt(2).select();
        idle();
        layout(activity);
        ViewPager pager = activity.findViewById(R.id.anime_details_view_pager);
        View cast = ((FragmentPagerAdapter) pager.getAdapter()).getItem(2).getView();

        // The first list holds the main characters and the second the supporting ones. Each "more"
        // row must open a screen titled with its own heading that lists all ten names.
        assertEquals(main, more(activity, cast.findViewById(R.id.characters_recycler_view), "الشخصيات الرئيسية"));
        assertEquals(supporting, more(activity, cast.findViewById(R.id.characters_recycler_view2), "الشخصيات المساعدة"));
    }
}
