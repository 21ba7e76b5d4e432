/*
 * Robolectric tests for the home screen's lists and the screens they lead to. Each test starts
 * HomeActivity as a guest and lays it out so the RecyclerViews bind rows, then compares row texts
 * with the seeded data in the order each section sorts it. One test follows a section's more link
 * into ViewMoreHostActivity, built from the captured intent. The other opens a recent episode's
 * dialog and checks the extras it passes to the comments and servers screens.
 */
package com.dravinor.witcher.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dravinor.witcher.HomeActivity;
import com.dravinor.witcher.R;
import com.dravinor.witcher.activites.ServersActivity;
import com.dravinor.witcher.activites.social.comments.CommentsActivity;
import com.dravinor.witcher.dialogs.EpisodeDetailsDialog;
import com.dravinor.witcher.fragments.home_fragment.ViewMoreHostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class BrowseHomeTest extends BrowseBase {

    @Test
    public void sectionsAreFilledFromTheIndexesAndMoreOpensTheWholeSection() {
        HomeActivity home = startHome(null);
        // RecyclerViews only bind their children during layout, so this pass must come before any
        // rows are read.
        layout(home);

        // The same titles appear in a different order in each section: top-ranked here, newest
        // added below, and the animation section holding only three. Each list therefore checks
        // its own sort and filter.
        assertEquals(Arrays.asList("Sousou no Frieren", "Kimi no Na wa.", "Spy x Family Season 3",
                        "Jujutsu Kaisen: Shimetsu Kaiyuu - Zenpen"),
                rows(home.findViewById(R.id.best_mal_ranked_recycler), R.id.anime_item_name));
        // Recent episodes come newest first: the episode 2 entry comes before episode 1.
        assertEquals(Arrays.asList("الحلقة 2", "الحلقة 1"),
                rows(home.findViewById(R.id.recyclerRecent), R.id.recent_item_ep_name));
        assertEquals(Arrays.asList("Jujutsu Kaisen: Shimetsu Kaiyuu - Zenpen", "Spy x Family Season 3",
                        "Sousou no Frieren", "Kimi no Na wa."),
                rows(home.findViewById(R.id.latest_added_anime_recycler), R.id.anime_item_name));
        assertEquals(Arrays.asList("Kimi no Na wa.", "Sousou no Frieren", "Spy x Family Season 3"),
                rows(home.findViewById(R.id.best_animations_ranked_recycler), R.id.anime_item_name));

        // text4_2 is the top-ranked section's more link. Robolectric records a started activity
        // without launching it, so the captured intent is fed to a new ViewMoreHostActivity.
        home.findViewById(R.id.text4_2).performClick();
        Intent more = next(home, ViewMoreHostActivity.class);
        ViewMoreHostActivity moreScreen = Robolectric.buildActivity(ViewMoreHostActivity.class, more).setup().get();
        // idle runs before the layout pass so the section's rows have been loaded when the list is
        // laid out.
        idle();
        layout(moreScreen);
        assertEquals("الأعلى تقييما", ((androidx.appcompat.widget.Toolbar) moreScreen.findViewById(R.id.material_toolbar)).getTitle().toString());
        // The full section lists the same four titles in the same order as the home row, so
        // opening more keeps the section's sort.
        assertEquals(Arrays.asList("Sousou no Frieren", "Kimi no Na wa.", "Spy x Family Season 3",
                        "Jujutsu Kaisen: Shimetsu Kaiyuu - Zenpen"),
                rows(moreScreen.findViewById(R.id.recycler_view_more), R.id.anime_item_name));
    }

    @Test
    public void aRecentEpisodeOpensItsDialogWhoseButtonsOpenItsCommentsAndTheServers() {
        HomeActivity home = startHome(null);
        layout(home);
        RecyclerView recent = home.findViewById(R.id.recyclerRecent);

        // The first recent row is episode 2. idle runs before the tag lookup so the dialog
        // fragment is attached when it is searched for.
        row(recent, 0).performClick();
        idle();
        Fragment dialog = home.getSupportFragmentManager().findFragmentByTag(EpisodeDetailsDialog.TAG);
        assertNotNull(dialog);
        assertEquals("الحلقة 2", ((TextView) dialog.getView().findViewById(R.id.episode_name)).getText().toString());
        dialog.getView().findViewById(R.id.episode_comments).performClick();
        Intent comments = next(home, CommentsActivity.class);
        // The comments path is built from the anime document, the episodes collection, the episode
        // id 02 and comments.
        assertEquals("anime_list/spy_family/episodes/02/comments", comments.getStringExtra("commentsColRef"));
        // The dialog view is reused for the watch button. Started intents are read in click order,
        // so the comments intent is taken before this click adds the servers one.
        dialog.getView().findViewById(R.id.episode_details_dialog_watch).performClick();
        idle();

        Intent servers = next(home, ServersActivity.class);
        // The servers screen gets ids and display names separately: anime id spy_family with its
        // title, and episode id 02 with the episode name shown in the dialog.
        assertEquals("spy_family", servers.getStringExtra("anime_id"));
        assertEquals("Spy x Family Season 3", servers.getStringExtra("anime_name"));
        assertEquals("02", servers.getStringExtra("episode_id"));
        assertEquals("الحلقة 2", servers.getStringExtra("episode_name"));
    }
}
