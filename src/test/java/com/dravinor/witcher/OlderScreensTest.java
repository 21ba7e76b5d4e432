/*
 * Checks the older-version screens under Robolectric, each seeded straight through
 * FirebaseFirestore and started with the extras it reads. Seeding goes through db, map and
 * addEpisodes. Every write or query is followed by idle, so the task has completed before an
 * activity loads or an assertion reads the result. The tests cover the apps list's order and its
 * download link, the add-news form's required fields and the document it writes, the news details
 * screen with the Intents behind its buttons, and the episodes list with the user's watched marks.
 */
package com.dravinor.witcher;

import static com.dravinor.witcher.TestScreens.idle;
import static com.dravinor.witcher.TestScreens.menu;
import static com.dravinor.witcher.TestScreens.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravinor.witcher.activites.AnimeDetailsActivity;
import com.dravinor.witcher.activites.social.comments.CommentsActivity;
import com.example.animewitcher.activites.EpisodesActivity2;
import com.example.animewitcher.activites.OurAppsActivity;
import com.example.animewitcher.activites.moderator.AddNewsActivity;
import com.example.animewitcher.activites.news.NewsDetailsActivity;
import com.example.animewitcher.stream.StreamTrailerActivity;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The older-version screens that the manifest declares, each started with the extras it reads. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class OlderScreensTest {

    private static FirebaseFirestore db() {
        return FirebaseFirestore.getInstance();
    }

    /**
     * Arguments alternate key, value. An odd count throws ArrayIndexOutOfBoundsException on the
     * last key, and a non-String key throws ClassCastException. A repeated key keeps its last
     * value.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    private static void addEpisodes(String collection, String... names) {
        for (int i = 0; i < names.length; i++) {
            // Ids run ep1, ep2 and so on in argument order, so the third name gets ep3. Calling
            // again on the same collection overwrites those documents.
            String id = "ep" + (i + 1);
            db().collection(collection).document(id).set(map("doc_id", id, "name", names[i],
                    "thumb_uri", "android.resource://com.dravinor.witcher/drawable/profile_icon"));
        }
        idle();
    }

    @Test
    public void ourAppsAreListedByOrder() {
        // The orders 0 and 9 bracket the list. The rows are expected sorted by order, with the
        // Witcher Manga row between these two.
        db().document("OurApps/older_first").set(map("name", "First App", "link", "https://apps.example.com/first", "order", 0L));
        db().document("OurApps/older_last").set(map("name", "Last App", "link", "https://apps.example.com/last", "order", 9L));
        idle();
        OurAppsActivity activity = Robolectric.buildActivity(OurAppsActivity.class).setup().get();
        idle();

        assertEquals(Arrays.asList("First App", "Witcher Manga", "Last App"),
                rows(activity.findViewById(R.id.our_apps_recycler_view), R.id.our_apps_name));
        RecyclerView recycler = activity.findViewById(R.id.our_apps_recycler_view);
        // Child 2 is the last row, the order-9 app. Its download button must start a view of that
        // app's link.
        recycler.getChildAt(2).findViewById(R.id.our_apps_download).performClick();
        assertEquals("https://apps.example.com/last",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void addNewsRefusesEmptyRequiredFieldsAndAddsANewsDocument() {
        AddNewsActivity activity = Robolectric.buildActivity(AddNewsActivity.class).setup().get();
        EditText title = activity.findViewById(R.id.title_editText);
        EditText thumb = activity.findViewById(R.id.thumb_link_editText);
        EditText link = activity.findViewById(R.id.link_editText);
        View publish = activity.findViewById(R.id.publish_button);
        String newsTitle = "older screens test news";

        title.setText(newsTitle);
        thumb.setText("https://img.example.com/a.png");
        // With the link still empty, publishing is refused and the required-fields toast is shown.
        publish.performClick();
        idle();
        assertEquals("الحقول الالزامية فارغة", ShadowToast.getTextOfLatestToast());

        link.setText("https://news.example.com/older");
        publish.performClick();
        idle();
        // Once the link is filled in, the same click publishes, as the success toast shows.
        assertEquals("تم النشر", ShadowToast.getTextOfLatestToast());

        Task<QuerySnapshot> added = db().collection("news").whereEqualTo("title", newsTitle).get();
        idle();
        // Exactly one document with this title shows that the refused click wrote nothing.
        assertEquals(1, added.getResult().size());
        DocumentSnapshot news = added.getResult().getDocuments().get(0);
        assertEquals("https://img.example.com/a.png", news.getString("thumb_link"));
        assertEquals("https://news.example.com/older", news.getString("news_link"));
        // No anime id was entered, so the field must be absent rather than stored empty.
        // date_created is checked only for being set.
        assertFalse(news.contains("anime_id"));
        assertNotNull(news.get("date_created"));
    }

    @Test
    public void newsDetailsShowsTheNewsAndItsButtonsFireTheirIntents() {
        // youtube and linked_anime are stored as nested map fields. The screen reads the video id
        // and title, and the anime name and id, from them.
        db().document("news/older_news").set(map("title", "عنوان الخبر", "intro", "مقدمة الخبر",
                "youtube", map("id", "yt42", "title", "الإعلان"), "last", "خاتمة",
                "linked_anime", map("name", "Frieren", "id", "frieren")));
        // This second document has only a title and isCommentsClosed set to true; it is used at
        // the end for the closed-comments path.
        db().document("news/older_closed").set(map("title", "مغلق", "isCommentsClosed", true));
        idle();
        // docRef names the document to load. The title extra differs from the document's title,
        // and the screen must show the document's title.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), NewsDetailsActivity.class)
                .putExtra("docRef", "news/older_news").putExtra("title", "خبر");
        NewsDetailsActivity activity = Robolectric.buildActivity(NewsDetailsActivity.class, start).setup().get();
        idle();

        assertEquals("عنوان الخبر", ((TextView) activity.findViewById(R.id.news_title)).getText().toString());
        assertEquals("مقدمة الخبر", ((TextView) activity.findViewById(R.id.news_intro)).getText().toString());
        assertEquals("الإعلان", ((TextView) activity.findViewById(R.id.youtube_title)).getText().toString());
        assertEquals("خاتمة", ((TextView) activity.findViewById(R.id.news_last_text)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.info_layout).getVisibility());

        menu(activity, R.id.comment_menu_action);
        Intent comments = shadowOf(activity).getNextStartedActivity();
        assertEquals(CommentsActivity.class.getName(), comments.getComponent().getClassName());
        // The comments Intent carries the comments subcollection path, the bare news id and the
        // linked anime's id.
        assertEquals("news/older_news/comments", comments.getStringExtra("commentsColRef"));
        assertEquals("older_news", comments.getStringExtra("new_id"));
        assertEquals("frieren", comments.getStringExtra("linked_anime_id"));

        TextView anime = activity.findViewById(R.id.linked_anime_name);
        assertEquals("Frieren", anime.getText().toString());
        anime.performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(AnimeDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The anime link becomes anime_list/ followed by the linked id.
        assertEquals("anime_list/frieren", details.getStringExtra("doc_ref"));

        activity.findViewById(R.id.youtube_image_view).performClick();
        Intent trailer = shadowOf(activity).getNextStartedActivity();
        assertEquals(StreamTrailerActivity.class.getName(), trailer.getComponent().getClassName());
        assertEquals("yt42", trailer.getStringExtra("youtube_video_id"));

        // Copies start so the title extra stays and only docRef changes.
        Intent closedStart = new Intent(start).putExtra("docRef", "news/older_closed");
        NewsDetailsActivity closed = Robolectric.buildActivity(NewsDetailsActivity.class, closedStart).setup().get();
        idle();
        menu(closed, R.id.comment_menu_action);
        assertEquals("تم ايقاف التعليقات علي هذا الخبر", ShadowToast.getTextOfLatestToast());
        // With comments closed, the menu item shows a toast and starts nothing, so no Intent is
        // recorded.
        assertNull(shadowOf(closed).getNextStartedActivity());
    }

    @Test
    public void episodesActivity2ListsTheEpisodesWithTheUsersWatchedMarks() {
        // The sign-in comes first, so the screen reads this user's watched document.
        TestUsers.signIn(RuntimeEnvironment.getApplication(), "user1");
        addEpisodes("anime_list/older_anime/episodes", "الحلقة 1", "الحلقة 2", "الحلقة 3");
        // Only ep2 is marked watched for older_anime.
        db().document("users/user1/episodes_watched/older_anime").set(map("episodes_watched", Arrays.asList("ep2")));
        idle();
        Intent start = new Intent(RuntimeEnvironment.getApplication(), EpisodesActivity2.class)
                .putExtra("collection_ref", "anime_list/older_anime/episodes")
                .putExtra("anime_doc_id", "older_anime").putExtra("anime_name", "Older");
        EpisodesActivity2 activity = Robolectric.buildActivity(EpisodesActivity2.class, start).setup().get();
        idle();

        // The list shows the episodes in the reverse of the order they were added.
        assertEquals(Arrays.asList("الحلقة 3", "الحلقة 2", "الحلقة 1"),
                rows(activity.findViewById(R.id.anime_episodes_recycler_view), R.id.episode_view_holder_name));
        RecyclerView recycler = activity.findViewById(R.id.anime_episodes_recycler_view);
        List<Integer> marks = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            ImageView mark = recycler.getChildAt(i).findViewById(R.id.episode_item_watch_check_mark);
            // getCreatedFromResId gives the resource the mark was loaded from, so the check
            // compares resources, not pixels.
            marks.add(shadowOf(mark.getDrawable()).getCreatedFromResId());
        }
        // Row 1 is episode 2, the watched ep2, and shows the green mark. Rows 0 and 2 keep the
        // default mark.
        assertEquals(Arrays.asList(R.drawable.circle_check_mark_default, R.drawable.circle_check_mark_green,
                R.drawable.circle_check_mark_default), marks);
    }
}
