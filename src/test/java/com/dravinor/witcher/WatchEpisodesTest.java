/*
 * Robolectric tests of the episodes screen for the anime watch_eps. Before each test, setUp copies
 * it from the Frieren seed together with a four-episode summary (03 is filler) and a full document
 * for episode 02 that carries star counts. Each test reaches the screen through the details page,
 * so the list is read from the summary. Marks, filters, sort order, mark-all and an episode's
 * rating are then checked against the views and against user1's Firestore documents.
 */
package com.dravinor.witcher;

import static com.dravinor.witcher.TestScreens.confirm;
import static com.dravinor.witcher.TestScreens.doc;
import static com.dravinor.witcher.TestScreens.idle;
import static com.dravinor.witcher.TestScreens.menu;
import static com.dravinor.witcher.TestScreens.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dravinor.witcher.activites.AnimeDetailsActivity;
import com.dravinor.witcher.activites.EpisodesActivity;
import com.dravinor.witcher.dialogs.EpisodeDetailsDialog;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class WatchEpisodesTest {

    private static final String ANIME = "watch_eps";
    private final FirebaseFirestore db = FirebaseFirestore.getInstance();
    private Context context;

    /**
     * The name goes through Integer.parseInt, so "01" becomes "الحلقة 1" without the zero. The
     * thumbnail is a drawable of the app's own package, so rows bind no remote image.
     */
    private static Map<String, Object> summaryEntry(String id, boolean filler) {
        Map<String, Object> entry = new HashMap<>();
        entry.put("name", "الحلقة " + Integer.parseInt(id));
        entry.put("doc_id", id);
        entry.put("thumb_uri", "android.resource://com.dravinor.witcher/drawable/image_gradient2");
        entry.put("filler", filler);
        return entry;
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        TestUsers.signIn(context, "user1");
        // Frieren's fields are copied so the details page finds a complete anime document; only
        // the name differs.
        Task<DocumentSnapshot> frieren = db.document("anime_list/frieren").get();
        idle();
        Map<String, Object> anime = new HashMap<>(frieren.getResult().getData());
        anime.put("name", "Watch Eps");
        db.document("anime_list/" + ANIME).set(anime);
        // The list is built from this summary document, so all four episodes appear although only
        // 02 has its own episode document.
        db.document("anime_list/" + ANIME + "/episodes_summery/summery").set(java.util.Collections.singletonMap("episodes",
                Arrays.asList(summaryEntry("01", false), summaryEntry("02", false), summaryEntry("03", true), summaryEntry("04", false))));
        Map<String, Object> episode = new HashMap<>(summaryEntry("02", false));
        Map<String, Object> rate = new HashMap<>();
        // The counts are star4 = 1 and star5 = 3, others 0: four votes in all, so 1 / 4 = 25%
        // four-star and 3 / 4 = 75% five-star, the figures the rating test reads.
        for (int star = 1; star <= 5; star++) rate.put("star" + star, star == 4 ? 1 : star == 5 ? 3 : 0);
        episode.put("rate", rate);
        db.document("anime_list/" + ANIME + "/episodes/02").set(episode);
        idle();
    }

    /** The anime's page → "episodes". */
    private EpisodesActivity openEpisodes() {
        // Each call builds a new details page and a new episodes screen from the recorded Intent,
        // which lets the sort test see the order a later visit starts with.
        Intent intent = new Intent(context, AnimeDetailsActivity.class);
        intent.putExtra("doc_ref", "anime_list/" + ANIME);
        intent.putExtra("name", "Watch Eps");
        AnimeDetailsActivity details = Robolectric.buildActivity(AnimeDetailsActivity.class, intent).setup().get();
        idle();
        details.findViewById(R.id.open_episodes_layout).performClick();
        Intent next = shadowOf(details).getNextStartedActivity();
        assertEquals(EpisodesActivity.class.getName(), next.getComponent().getClassName());
        EpisodesActivity episodes = Robolectric.buildActivity(EpisodesActivity.class, next).setup().get();
        idle();
        return episodes;
    }

    private static List<String> shown(EpisodesActivity episodes) {
        RecyclerView list = episodes.findViewById(R.id.anime_episodes_recycler_view);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(((TextView) row(list, i, R.id.episode_view_holder_name)).getText().toString());
        }
        return names;
    }

    private static View rowView(EpisodesActivity episodes, int position, int id) {
        return row(episodes.findViewById(R.id.anime_episodes_recycler_view), position, id);
    }

    @SuppressWarnings("unchecked")
    private List<String> watchedIds() {
        Task<DocumentSnapshot> doc = db.document("users/user1/episodes_watched/" + ANIME).get();
        idle();
        return (List<String>) doc.getResult().get("episodes_watched");
    }

    @Test
    public void marksTwoEpisodesWatchedAndUnmarksOneThenFiltersByTheMarks() {
        EpisodesActivity episodes = openEpisodes();
        // The default order is newest first, so position 3 is episode 1 and position 2 is episode
        // 2.
        assertEquals(Arrays.asList("الحلقة 4", "الحلقة 3", "الحلقة 2", "الحلقة 1"), shown(episodes));

        rowView(episodes, 3, R.id.episode_item_watch_check_mark).performClick();
        rowView(episodes, 2, R.id.episode_item_watch_check_mark).performClick();
        idle();
        // The ids come back in click order. Clicking position 3 again takes 01 out and leaves 02.
        assertEquals(Arrays.asList("01", "02"), watchedIds());
        rowView(episodes, 3, R.id.episode_item_watch_check_mark).performClick();
        idle();
        assertEquals(Arrays.asList("02"), watchedIds());

        // Each menu item filters the loaded list: watched keeps episode 2, unwatched keeps 4, 3
        // and 1, and hide-filler then drops the filler 03 from that unwatched view.
        menu(episodes, R.id.done_watching_option);
        assertEquals(Arrays.asList("الحلقة 2"), shown(episodes));
        menu(episodes, R.id.no_watching_option);
        assertEquals(Arrays.asList("الحلقة 4", "الحلقة 3", "الحلقة 1"), shown(episodes));
        menu(episodes, R.id.hide_filler_option);
        assertEquals(Arrays.asList("الحلقة 4", "الحلقة 1"), shown(episodes));
    }

    @Test
    public void theSortOrderFlipsAndIsKeptForTheNextVisit() {
        EpisodesActivity episodes = openEpisodes();
        // One flip gives ascending order, and a freshly opened screen starts ascending too, so the
        // choice outlives the activity. Flipping the first screen again restores descending order.
        menu(episodes, R.id.list_action);
        assertEquals(Arrays.asList("الحلقة 1", "الحلقة 2", "الحلقة 3", "الحلقة 4"), shown(episodes));

        assertEquals(Arrays.asList("الحلقة 1", "الحلقة 2", "الحلقة 3", "الحلقة 4"), shown(openEpisodes()));
        menu(episodes, R.id.list_action);
        assertEquals(Arrays.asList("الحلقة 4", "الحلقة 3", "الحلقة 2", "الحلقة 1"), shown(episodes));
    }

    @Test
    public void markAllSetsTheFlagAndMarksEveryEpisodeOfTheOpenList() {
        EpisodesActivity episodes = openEpisodes();
        // confirm() accepts the mark-all dialog. Besides the flag, each of the four rows must show
        // the green check drawable, read through Robolectric's drawable shadow.
        menu(episodes, R.id.all_episodes_watched_action);
        confirm();
        assertEquals(Boolean.TRUE, doc("users/user1/episodes_watched/" + ANIME).getBoolean("all_eps_watched"));
        for (int i = 0; i < 4; i++) {
            ImageView mark = (ImageView) rowView(episodes, i, R.id.episode_item_watch_check_mark);
            assertEquals(R.drawable.circle_check_mark_green, shadowOf(mark.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void anEpisodeIsRatedAndUnratedInItsDetailsDialog() {
        EpisodesActivity episodes = openEpisodes();
        // Position 2 is episode 02, the only one with a full document, so its details dialog has
        // star counts to show. The dialog fragment is found by its tag.
        rowView(episodes, 2, R.id.episode_card_view).performClick();
        idle();
        View dialog = ((DialogFragment) episodes.getSupportFragmentManager()
                .findFragmentByTag(EpisodeDetailsDialog.TAG)).requireView();
        assertEquals("الحلقة 2", ((TextView) dialog.findViewById(R.id.episode_name)).getText().toString());

        // A click on star 4 stores rate 4 under rates/user1 and makes the percentages visible. The
        // same star clicked again deletes that document and hides them.
        dialog.findViewById(R.id.star4).performClick();
        idle();
        TextView star4Percent = dialog.findViewById(R.id.star4_percent_text);
        TextView star5Percent = dialog.findViewById(R.id.star5_percent_text);
        assertEquals(View.VISIBLE, star4Percent.getVisibility());
        assertEquals("25%", star4Percent.getText().toString());
        assertEquals("75%", star5Percent.getText().toString());
        Task<DocumentSnapshot> rate = db.document("anime_list/" + ANIME + "/episodes/02/rates/user1").get();
        idle();
        assertEquals(4L, (long) rate.getResult().getLong("rate"));

        dialog.findViewById(R.id.star4).performClick();
        idle();
        assertEquals(View.INVISIBLE, star4Percent.getVisibility());
        rate = db.document("anime_list/" + ANIME + "/episodes/02/rates/user1").get();
        idle();
        assertFalse(rate.getResult().exists());
    }
}
