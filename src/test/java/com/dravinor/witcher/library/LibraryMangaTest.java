/*
 * Tests the manga screens reached from Home's drawer and from a details intent, checking the
 * Firestore documents that each action writes through doc. A signed-in user toggles the favourite,
 * picks a list type, rates the manga, marks chapters and opens one in an external reader, whose
 * presence the test installs through Robolectric's package manager. A guest is checked to get a
 * sign-in toast and no writes. The last test builds a manga with 101 chapters to check that the
 * chapter list loads in pages.
 */
package com.dravinor.witcher.library;

import static com.dravinor.witcher.TestScreens.doc;
import static com.dravinor.witcher.library.LibraryScreens.homeDrawer;
import static com.dravinor.witcher.library.LibraryScreens.idle;
import static com.dravinor.witcher.library.LibraryScreens.layout;
import static com.dravinor.witcher.library.LibraryScreens.start;
import static com.dravinor.witcher.library.LibraryScreens.row;
import static com.dravinor.witcher.library.LibraryScreens.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dravinor.witcher.R;
import com.dravinor.witcher.TestUsers;
import com.dravinor.witcher.activites.manga.ChaptersActivity;
import com.dravinor.witcher.activites.manga.MangaDetailsActivity;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FirebaseFirestore;
import com.willy.ratingbar.ScaleRatingBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class LibraryMangaTest {

    /**
     * Package of the external reader app; the second test installs it, with an activity, only
     * after checking the behaviour without it.
     */
    private static final String READER = "com.awystudio.awplayer";
    private static void signIn() {
        // Signs in as the seed user whose favourites, list entry and last-read document the first
        // two tests expect to find.
        TestUsers.signIn(RuntimeEnvironment.getApplication(), "user1");
    }

    private static MangaDetailsActivity details(Intent intent) {
        return start(MangaDetailsActivity.class, intent);
    }

    private static ChaptersActivity chapters(MangaDetailsActivity details) {
        // Taps the details screen's chapters button, then starts ChaptersActivity with the intent
        // that next returns for that class.
        details.findViewById(R.id.open_episodes_layout).performClick();
        return start(ChaptersActivity.class, next(details, ChaptersActivity.class));
    }

    /**
     * Reads the chapter title shown in the given row of the chapter list.
     */
    private static String name(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.chapter_view_holder_name)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void listOpensDetailsWhereFavouriteListAndRatingAreSaved() {
        // Opens the all-manga list from the drawer and taps row 0, whose intent must carry the
        // berserk document id before the details screen is started with it.
        signIn();
        Fragment list = homeDrawer(R.id.drawer_manga_all, "manga_list_fragment");
        RecyclerView grid = list.requireView().findViewById(R.id.anime_list_recycler_view);
        layout(grid);
        row(grid, 0).performClick();
        Intent intent = next(list.requireActivity(), MangaDetailsActivity.class);
        assertEquals("berserk", intent.getStringExtra("manga_doc_id"));
        MangaDetailsActivity details = details(intent);

        assertEquals("Berserk", ((TextView) details.findViewById(R.id.anime_title)).getText().toString());
        // The quick details line joins the status label and the year with two spaces on each side
        // of the bullet.
        assertEquals("مستمر  •  1989", ((TextView) details.findViewById(R.id.quick_details_text1)).getText().toString());
        // The seed user's list entry shows in the header.
        assertEquals("اشاهدها حاليا", ((TextView) details.findViewById(R.id.add_anime_to_list_type)).getText().toString());

        // Berserk is a favourite of the seed user: a tap removes it, a second adds it back.
        details.findViewById(R.id.user_add_to_fav_layout).performClick();
        // Each tap is followed by idle so the Firestore write has finished before the document is
        // read.
        idle();
        assertFalse(doc("users/user1/fav_manga/berserk").exists());
        details.findViewById(R.id.user_add_to_fav_layout).performClick();
        idle();
        assertEquals("berserk", doc("users/user1/fav_manga/berserk").getString("manga_id"));

        // The list button opens a bottom-sheet dialog; row 1 of its recycler is expected to save
        // the completed type and to update the header label.
        details.findViewById(R.id.user_add_to_list_layout).performClick();
        idle();
        RecyclerView types = ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_rec);
        row(types, 1).performClick();
        idle();
        assertEquals("completed", doc("users/user1/user_manga/berserk").getString("type"));
        assertEquals("تم مشاهدتها", ((TextView) details.findViewById(R.id.add_anime_to_list_type)).getText().toString());

        // The rating dialog's bar is set to 8 and confirmed, which must store 8 as a long under
        // the user's id in the manga's ratings and show it as 8 /10.
        details.findViewById(R.id.user_rate_anime_layout).performClick();
        idle();
        Dialog rate = ShadowDialog.getLatestDialog();
        ((ScaleRatingBar) rate.findViewById(R.id.rating_bar)).setRating(8);
        rate.findViewById(R.id.confirm_text).performClick();
        idle();
        assertEquals(8L, (long) doc("manga_list/berserk/ratings/user1").getLong("rate"));
        assertEquals("8 /10", ((TextView) details.findViewById(R.id.user_rate_number)).getText().toString());
    }

    @Test
    public void summaryChaptersAreMarkedAndReadInTheReaderAppOrAskForIt() {
        signIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MangaDetailsActivity.class)
                .putExtra("manga_doc_id", "berserk");
        // Opens the berserk details screen from an explicit intent and goes straight on to its
        // chapter list.
        ChaptersActivity chapters = chapters(details(intent));
        RecyclerView list = chapters.findViewById(R.id.anime_episodes_recycler_view);
        // Newest first by default.
        assertEquals(3, list.getAdapter().getItemCount());
        // With three chapters newest first, row 0 is chapter 3 and row 2 is chapter 1.
        assertEquals("الفصل 3", name(list, 0));
        assertEquals("الفصل 1", name(list, 2));

        // The check mark on row 2 (chapter 1) adds its zero-padded id 001 to the user's watched
        // array, and a second tap removes it, leaving an empty array rather than no document.
        row(list, 2).findViewById(R.id.chapter_watch_check_mark).performClick();
        idle();
        assertEquals(Collections.singletonList("001"), doc("users/user1/chapters_watched/berserk").get("chapters_watched"));
        row(list, 2).findViewById(R.id.chapter_watch_check_mark).performClick();
        idle();
        assertEquals(Collections.emptyList(), doc("users/user1/chapters_watched/berserk").get("chapters_watched"));

        // Without the reader app: the install dialog, and nothing recorded as read.
        Timestamp before = doc("users/user1/last_watched_manga/berserk").getTimestamp("date");
        // Tapping a chapter with no reader installed must show the install dialog, start no
        // activity and leave the last-read time unchanged.
        row(list, 0).performClick();
        idle();
        assertTrue(text(ShadowDialog.getLatestDialog(), R.id.alert_message).contains("AW Player"));
        assertEquals("تحميل من جوجل بلاي", text(ShadowDialog.getLatestDialog(), R.id.confirm_text));
        assertNull(shadowOf(chapters).getNextStartedActivity());
        assertEquals(before, doc("users/user1/last_watched_manga/berserk").getTimestamp("date"));

        // Installs the reader package and registers its reader activity, so the chapter tap can
        // resolve an explicit component in that package.
        PackageInfo reader = new PackageInfo();
        reader.packageName = READER;
        shadowOf(chapters.getPackageManager()).installPackage(reader);
        ActivityInfo readerActivity = new ActivityInfo();
        readerActivity.packageName = READER;
        readerActivity.name = READER + ".activities.manga.MangaReaderActivity";
        shadowOf(chapters.getPackageManager()).addOrUpdateActivity(readerActivity);

        // Row 1 is chapter 2; its intent must name the reader activity and carry three image uris,
        // the manga name and the chapter name.
        row(list, 1).performClick();
        idle();
        Intent read = shadowOf(chapters).getNextStartedActivity();
        assertEquals(READER + ".activities.manga.MangaReaderActivity", read.getComponent().getClassName());
        assertEquals(3, read.getStringArrayListExtra("images").size());
        assertEquals("android.resource://com.dravinor.witcher/drawable/profile_cover",
                read.getStringArrayListExtra("images").get(0));
        assertEquals("Berserk", read.getStringExtra("manga_name"));
        assertEquals("الفصل 2", read.getStringExtra("chapter_name"));
        // The last-read time must move past the value read before the reader opened.
        assertTrue(doc("users/user1/last_watched_manga/berserk").getTimestamp("date").toDate()
                .after(before.toDate()));
        // Reading marks the chapter, as the user's settings ask.
        assertTrue(((List<?>) doc("users/user1/chapters_watched/berserk").get("chapters_watched")).contains("002"));
    }

    @Test
    public void aGuestIsAskedToSignInBeforeFavouriteListRatingOrMarks() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MangaDetailsActivity.class)
                .putExtra("manga_doc_id", "berserk");
        MangaDetailsActivity details = details(intent);
        // The toast is reset before each tap, so each assertion reads the toast of that tap and
        // not one left by the previous button.
        for (int id : new int[]{R.id.user_add_to_fav_layout, R.id.user_add_to_list_layout, R.id.user_rate_anime_layout}) {
            ShadowToast.reset();
            details.findViewById(id).performClick();
            idle();
            assertEquals("يجب تسجيل الدخول", ShadowToast.getTextOfLatestToast());
        }
        // No favourite document may exist under users/null, and no dialog may have been shown
        // during the whole test.
        assertFalse(doc("users/null/fav_manga/berserk").exists());
        assertNull(ShadowDialog.getLatestDialog());

        ChaptersActivity chapters = chapters(details);
        RecyclerView list = chapters.findViewById(R.id.anime_episodes_recycler_view);
        ShadowToast.reset();
        // As a guest, the chapter check mark must also give the sign-in toast and leave no watched
        // document under users/null.
        row(list, 0).findViewById(R.id.chapter_watch_check_mark).performClick();
        idle();
        assertEquals("يجب تسجيل الدخول", ShadowToast.getTextOfLatestToast());
        assertFalse(doc("users/null/chapters_watched/berserk").exists());
    }

    @Test
    public void chaptersWithoutASummaryArePagedFromTheCollection() {
        // Copies the seed berserk document under a new id and name, so the details screen has the
        // fields it reads.
        Map<String, Object> manga = new HashMap<>(doc("manga_list/berserk").getData());
        manga.put("name", "Paged Manga");
        FirebaseFirestore.getInstance().document("manga_list/lib_paged_manga").set(manga);
        // Writes 101 chapters with ids 001 to 101 and order equal to i; idle then waits for all
        // writes before the screen opens.
        for (int i = 1; i <= 101; i++) {
            String id = String.format("%03d", i);
            Map<String, Object> chapter = new HashMap<>();
            chapter.put("name", "الفصل " + i);
            chapter.put("doc_id", id);
            chapter.put("order", i);
            FirebaseFirestore.getInstance().document("manga_list/lib_paged_manga/chapters/" + id).set(chapter);
        }
        idle();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MangaDetailsActivity.class)
                .putExtra("manga_doc_id", "lib_paged_manga");
        ChaptersActivity chapters = chapters(details(intent));
        RecyclerView list = chapters.findViewById(R.id.anime_episodes_recycler_view);

        // A first page of 100 newest-first chapters runs from chapter 101 at row 0 down to chapter
        // 2 at row 99.
        assertEquals(100, list.getAdapter().getItemCount());
        assertEquals("الفصل 101", name(list, 0));
        assertEquals("الفصل 2", name(list, 99));
        // Scrolled to the end, the next page brings the last chapter.
        assertEquals(101, list.getAdapter().getItemCount());
        // The second page holds only the one chapter left, 101 - 100 = 1, so chapter 1 lands at
        // row 100.
        assertEquals("الفصل 1", name(list, 100));
    }
}
