package com.dravinor.witcher.social;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dravinor.witcher.TestScreens;
import com.dravinor.witcher.R;
import com.dravinor.witcher.activites.AnimeDetailsActivity;
import com.dravinor.witcher.activites.EpisodesActivity;
import com.dravinor.witcher.activites.social.comments.CommentsActivity;
import com.google.firebase.firestore.FirebaseFirestore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/** What the Social tests share: starting a screen, reading list rows, answering dialogs, Firestore. */
final class SocialScreens extends TestScreens {

    private SocialScreens() {
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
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
        row(list, rows(list, R.id.episode_view_holder_name).indexOf("الحلقة 1"), R.id.episode_item_comments).performClick();
        return next(episodes, CommentsActivity.class);
    }

    /** The Intent the activity fired last, for the screen it names. */
    static Intent next(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        org.junit.Assert.assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static View row(RecyclerView list, int position, int id) {
        layout(list);
        return list.getChildAt(position).findViewById(id);
    }

    private static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 6000);
    }

    /** Clicks view {@code id} of the dialog shown last (a bottom sheet item, a confirm button). */
    static void clickInDialog(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(id).performClick();
        idle();
    }

    static void confirm() {
        clickInDialog(R.id.confirm_text);
    }

    static void update(String path, Map<String, Object> fields) {
        FirebaseFirestore.getInstance().document(path).update(fields);
        idle();
    }
}
