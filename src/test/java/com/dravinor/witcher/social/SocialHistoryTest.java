/*
 * Tests of a user's comment history, reached from the profile screen. The first test adds two
 * comments by user1, one on an anime and one on a character, to user1's seeded news and episode
 * comments. It then checks that the history lists all four in the asserted order and that each
 * row's reply button or tag launches the matching screen with the matching extra. The second test
 * views user2 as a visitor after user2's settings hide both comments and reviews, and checks the
 * refusal messages. It also checks that a profile that fails to load leaves the visitor signed in.
 * comment() writes documents shaped like the ones the app writes, so the history reads them as its
 * own.
 */
package com.dravinor.witcher.social;

import static com.dravinor.witcher.social.SocialScreens.idle;
import static com.dravinor.witcher.social.SocialScreens.next;
import static com.dravinor.witcher.social.SocialScreens.row;
import static com.dravinor.witcher.social.SocialScreens.rows;
import static com.dravinor.witcher.social.SocialScreens.start;
import static com.dravinor.witcher.social.SocialScreens.update;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravinor.witcher.R;
import com.dravinor.witcher.TestUsers;
import com.dravinor.witcher.activites.AnimeDetailsActivity;
import com.dravinor.witcher.activites.ServersActivity;
import com.dravinor.witcher.activites.news.NewsListActivity;
import com.dravinor.witcher.activites.social.RepliesActivity;
import com.dravinor.witcher.activites.social.comments.UserCommentsActivity;
import com.dravinor.witcher.activites.social.reviews.UserReviewsActivity;
import com.dravinor.witcher.activites.user.UserProfileActivity;
import com.dravinor.witcher.characters.CharacterDetailsActivity;
import com.dravinor.witcher.utils.SharedPrefHelper;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Pins one screen size and density so rows are laid out the same way on every run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class SocialHistoryTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The view_type extra picks own-profile or visitor mode; "same_user" with a null user_id opens
     * the signed-in user's own profile.
     */
    private UserProfileActivity profile(String viewType, String userId) {
        return start(UserProfileActivity.class, new Intent(context, UserProfileActivity.class)
                .putExtra("view_type", viewType).putExtra("user_id", userId));
    }

    /** A comment of user1 as AddCommentActivity writes it, at a given time. */
    private static void comment(String path, String text, String when, String... fields) {
        Map<String, Object> doc = new HashMap<>();
        doc.put("comment", text);
        doc.put("likes", 0);
        doc.put("replies", 0);
        doc.put("user_id", "user1");
        // The time is parsed from an ISO instant, so the order between added comments is fixed,
        // whatever the host clock says.
        doc.put("date", new Timestamp(Date.from(Instant.parse(when))));
        // Extra fields come in key, value pairs and may override the defaults, as user_id does in
        // the second test; an odd count makes fields[i + 1] throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2) {
            doc.put(fields[i], fields[i + 1]);
        }
        // set replaces any existing document at the path as a whole.
        FirebaseFirestore.getInstance().document(path).set(doc);
        idle();
    }

    /**
     * Taps one view in a history row and returns a string extra of the intent that tap started;
     * the history list reuses the comments_recycler_view id.
     */
    private static String extra(Activity from, Class<?> to, int position, int id, String name) {
        row(from.<RecyclerView>findViewById(R.id.comments_recycler_view), position, id).performClick();
        return next(from, to).getStringExtra(name);
    }

    @Test
    public void commentHistoryListsEveryKindOfThreadAndOpensEach() {
        TestUsers.signIn(context, "user1");
        comment("anime_list/spy_family/comments/history_anime", "تعليق على الأنمي", "2025-10-01T00:00:00Z",
                "anime_id", "spy_family");
        comment("characters_list/anya/comments/history_character", "تعليق على الشخصية", "2025-10-02T00:00:00Z",
                "character_id", "anya", "character_name", "Anya");
        // A hidden history stays open to its owner.
        update("users/user1", Collections.singletonMap("settings.show_comments_to_users", false));

        UserProfileActivity profile = profile("same_user", null);
        profile.findViewById(R.id.user_profile_bottom_list_comments).performClick();
        UserCommentsActivity history = start(UserCommentsActivity.class, next(profile, UserCommentsActivity.class));
        // The 2025-10-02 character comment comes before the 2025-10-01 anime comment, and both
        // come before the seeded news and episode comments.
        assertEquals(Arrays.asList("تعليق على الشخصية", "تعليق على الأنمي", "خبر رائع!", "أفضل حلقة أولى شاهدتها هذا العام!"),
                rows(history.findViewById(R.id.comments_recycler_view), R.id.episode_comment_item_comment));

        // The reply button passes the path of the comment's own replies subcollection as colRef.
        assertEquals("characters_list/anya/comments/history_character/replies",
                extra(history, RepliesActivity.class, 0, R.id.reply_layout, "colRef"));
        // A character tag passes only the document id, while an anime tag passes the whole
        // document path as doc_ref.
        assertEquals("anya", extra(history, CharacterDetailsActivity.class, 0, R.id.comment_view_holder_anime_tag, "doc_id"));
        assertEquals("anime_list/spy_family",
                extra(history, AnimeDetailsActivity.class, 1, R.id.comment_view_holder_anime_tag, "doc_ref"));
        // The news tag is checked only for the screen it opens, not for any extra.
        row(history.findViewById(R.id.comments_recycler_view), 2, R.id.comment_view_holder_news_tag).performClick();
        next(history, NewsListActivity.class);
        // An episode tag opens ServersActivity with the episode's comments collection, the same
        // path the episode thread uses.
        assertEquals("anime_list/frieren/episodes/01/comments",
                extra(history, ServersActivity.class, 3, R.id.comment_view_holder_episode_tag, "commentsColRef"));
    }

    @Test
    public void aHiddenHistoryShowsTheProgramsMessageToAVisitor() {
        TestUsers.signIn(context, "user1");
        // The user_id pair overrides the default, so this comment belongs to user2, not user1.
        comment("anime_list/spy_family/comments/history_user2", "تعليق مخفي", "2025-10-01T00:00:00Z",
                "anime_id", "spy_family", "user_id", "user2");
        Map<String, Object> settings = new HashMap<>();
        settings.put("show_comments_to_users", false);
        settings.put("show_reviews_to_users", false);
        // Replaces user2's whole settings map, with both visibility flags false.
        update("users/user2", Collections.singletonMap("settings", settings));

        // Visitor mode with user2's id, viewed by the signed-in user1.
        UserProfileActivity profile = profile("visitor", "user2");
        profile.findViewById(R.id.user_profile_bottom_list_comments).performClick();
        UserCommentsActivity comments = start(UserCommentsActivity.class, next(profile, UserCommentsActivity.class));
        assertEquals("هذا العضو لا يسمح بعرض التعليقات الخاصة به.",
                ((TextView) comments.findViewById(R.id.loading_error_message)).getText().toString());
        profile.findViewById(R.id.user_profile_bottom_list_reviews).performClick();
        UserReviewsActivity reviews = start(UserReviewsActivity.class, next(profile, UserReviewsActivity.class));
        assertEquals("هذا العضو لا يسمح بعرض المراجعات الخاصة به.",
                ((TextView) reviews.findViewById(R.id.loading_error_message)).getText().toString());

        // The profile of an account that no longer exists leaves the visitor signed in.
        UserProfileActivity gone = profile("visitor", "deleted_user");
        assertEquals("خطأ في تحميل البيانات", ((TextView) gone.findViewById(R.id.notify_text)).getText().toString());
        // The signed-in user id in shared preferences is still user1.
        assertEquals("user1", SharedPrefHelper.getUserId(context));
    }
}
