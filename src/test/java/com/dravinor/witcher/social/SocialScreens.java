/*
 * Gives the Social tests their starting screens the way a user reaches them. fromAnimeDetails
 * opens an anime's details page for a document path, clicks one of its buttons and returns the
 * Intent fired toward the target. episodeThread builds on it to reach frieren's episode list and
 * returns the Intent of the first episode's comments button. Callers then start the target
 * activity with that Intent themselves.
 */
package com.dravinor.witcher.social;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.dravinor.witcher.TestScreens;
import com.dravinor.witcher.R;
import com.dravinor.witcher.activites.AnimeDetailsActivity;
import com.dravinor.witcher.activites.EpisodesActivity;
import com.dravinor.witcher.activites.social.comments.CommentsActivity;

import org.robolectric.RuntimeEnvironment;

/** What the Social tests share: reaching an anime's and an episode's threads as a user does. */
final class SocialScreens extends TestScreens {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private SocialScreens() {
    }

    /** The Intent that a button of an anime's details page (opened as a list row opens it) fires. */
    static Intent fromAnimeDetails(String animeId, int button, Class<?> target) {
        AnimeDetailsActivity details = start(AnimeDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AnimeDetailsActivity.class)
                        .putExtra("doc_ref", "anime_list/" + animeId));
        details.findViewById(button).performClick();
        return next(details, target);
    }

    /** The Intent that the comments button of frieren's first episode fires, from its details page. */
    static Intent episodeThread() {
        EpisodesActivity episodes = start(EpisodesActivity.class,
                fromAnimeDetails("frieren", R.id.open_episodes_layout, EpisodesActivity.class));
        RecyclerView list = episodes.findViewById(R.id.anime_episodes_recycler_view);
        // The row is found by its shown name, Episode 1, not by its position, so the order of the
        // list doesn't matter.
        row(list, rows(list, R.id.episode_view_holder_name).indexOf("الحلقة 1"), R.id.episode_item_comments).performClick();
        return next(episodes, CommentsActivity.class);
    }
}
