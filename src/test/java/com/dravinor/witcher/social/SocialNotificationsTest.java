/*
 * Tests of the notifications list and how it is reached. like() writes a like notification from
 * user2 about Frieren, with or without embedded user data. The first test opens the list from
 * Home's drawer badge and relies on a notification without user data needing a retry. The second
 * opens the list from the user's own profile. It checks that the list resets the unseen counter,
 * that tapping a notification marks it clicked and opens its target comment or review, and that
 * deleting one through the popup removes only that notification. The seeded reply notification n1
 * appears in both lists, below the newer test notifications.
 */
package com.dravinor.witcher.social;

import static com.dravinor.witcher.social.SocialScreens.chooseInPopup;
import static com.dravinor.witcher.social.SocialScreens.doc;
import static com.dravinor.witcher.social.SocialScreens.home;
import static com.dravinor.witcher.social.SocialScreens.idle;
import static com.dravinor.witcher.social.SocialScreens.next;
import static com.dravinor.witcher.social.SocialScreens.put;
import static com.dravinor.witcher.social.SocialScreens.row;
import static com.dravinor.witcher.social.SocialScreens.rows;
import static com.dravinor.witcher.social.SocialScreens.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.dravinor.witcher.HomeActivity;
import com.dravinor.witcher.R;
import com.dravinor.witcher.TestUsers;
import com.dravinor.witcher.activites.social.comments.CommentsActivity;
import com.dravinor.witcher.activites.social.reviews.UserReviewsActivity;
import com.dravinor.witcher.activites.user.UserProfileActivity;
import com.dravinor.witcher.user.notifications.NotificationsActivity;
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

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class SocialNotificationsTest {

    /**
     * Path of the review-like notification the second test writes, then opens and deletes.
     */
    private static final String LIKE = "users/user1/notifications/review_like_test";
    /**
     * The seeded reply notification's text; it stays last in both lists and survives the deletion.
     */
    private static final String REPLY_TEXT = "قام Anime Lover بالرد علي تعليقك في Sousou no Frieren";

    private final Context context = RuntimeEnvironment.getApplication();

    /** A like of user2's on Frieren, dated 2025-01-01, stored at {@code path} for user1. */
    private static void like(String path, String type, String refField, String ref, Map<String, Object> user) {
        Map<String, Object> like = new HashMap<>();
        like.put("type", type);
        like.put("user_id", "user2");
        // With no user map the notification has no user data, which is the case that makes the
        // list ask for a retry.
        if (user != null) like.put("user", user);
        // Starts unclicked, so that tapping it can be seen to set clicked to true.
        like.put("clicked", false);
        like.put("anime_name", "Sousou no Frieren");
        // refField names the target field, comment_doc_ref or review_doc_ref, which determines
        // what a tap opens.
        like.put(refField, ref);
        like.put("date", new Timestamp(Date.from(Instant.parse("2025-01-01T00:00:00Z"))));
        put(path, like);
    }

    /** Home's drawer badge shows the seed's unseen count and opens the list; a notification without user data waits for a retry. */
    @Test
    public void theBadgeOpensTheListWhereANotificationWithoutUserIsFetchedOnRetry() {
        TestUsers.signIn(context, "user1");
        like("users/user1/notifications/without_user", "episode_comment_like", "comment_doc_ref",
                "anime_list/frieren/episodes/01/comments/c1", null);

        HomeActivity home = home();
        assertEquals("1", ((TextView) home.findViewById(R.id.notif_counter)).getText().toString());
        home.findViewById(R.id.notif_counter_layout).performClick();
        NotificationsActivity notifications = start(NotificationsActivity.class, next(home, NotificationsActivity.class));
        assertEquals("جاري تحديث الاشعارات الخاصة بك , برجاء الانتظار بضع ثواني ثم اضغط اعادة المحاولة",
                ((TextView) notifications.findViewById(R.id.loading_error_message)).getText().toString());

        // On retry the notification's user data is present and both rows are listed.
        notifications.findViewById(R.id.loading_error_btn).performClick();
        idle();
        // The newer like is listed above the seeded reply notification.
        assertEquals(Arrays.asList("قام Anime Lover بالاعجاب بتعليقك في Sousou no Frieren", REPLY_TEXT),
                rows(notifications.findViewById(R.id.recycler_view), R.id.notification_text));
    }

    @Test
    public void listedNewestFirstCounterResetTapOpensItsTargetAndDelete() {
        TestUsers.signIn(context, "user1");
        Map<String, Object> user = new HashMap<>();
        user.put("name", "Anime Lover");
        user.put("pic", "android.resource://com.dravinor.witcher/drawable/profile_icon");
        like(LIKE, "review_like", "review_doc_ref", "anime_list/frieren/reviews/rev1", user);

        // No user_id extra: the signed-in user's own profile, whose notif_icon opens the list.
        UserProfileActivity profile = start(UserProfileActivity.class,
                new Intent(context, UserProfileActivity.class).putExtra("view_type", "same_user"));
        profile.findViewById(R.id.notif_icon).performClick();
        NotificationsActivity notifications = start(NotificationsActivity.class, next(profile, NotificationsActivity.class));
        RecyclerView list = notifications.findViewById(R.id.recycler_view);
        assertEquals(Arrays.asList("قام Anime Lover بالاعجاب بمراجعتك في Sousou no Frieren",
                REPLY_TEXT), rows(list, R.id.notification_text));
        // Opening the list resets statistics.not_seen_notif to zero; Firestore returns the integer
        // as a Long, hence 0L.
        assertEquals(0L, doc("users/user1").get("statistics.not_seen_notif"));

        // A comment notification opens its comment alone (single-comment mode).
        row(list, 1, R.id.notif_text_layout).performClick();
        idle();
        // The tap marks the notification clicked before the comment screen opens.
        assertEquals(Boolean.TRUE, doc("users/user1/notifications/n1").getBoolean("clicked"));
        CommentsActivity comment = start(CommentsActivity.class, next(notifications, CommentsActivity.class));
        assertEquals(Collections.singletonList("أفضل حلقة أولى شاهدتها هذا العام!"),
                rows(comment.findViewById(R.id.comments_recycler_view), R.id.episode_comment_item_comment));
        // In single-comment mode the add item is hidden, so nothing can be added from this screen.
        assertFalse(((Toolbar) comment.findViewById(R.id.material_toolbar)).getMenu().findItem(R.id.menu_add).isVisible());

        // A review notification opens the review.
        row(list, 0, R.id.notif_text_layout).performClick();
        idle();
        assertEquals(Boolean.TRUE, doc(LIKE).getBoolean("clicked"));
        // The request intent is kept so the review screen can be launched again after the review
        // is deleted.
        Intent reviewRequest = next(notifications, UserReviewsActivity.class);
        UserReviewsActivity review = start(UserReviewsActivity.class, reviewRequest);
        assertEquals(Collections.singletonList("قصة هادئة وعميقة عن الزمن والذكريات، والرسوم رائعة."),
                rows(review.findViewById(R.id.reviews_recycler), R.id.review_item_review_text));
        // Once the review is deleted, its notification opens the screen's no-data message.
        FirebaseFirestore.getInstance().document("anime_list/frieren/reviews/rev1").delete();
        idle();
        // The same request, started again, now finds no review.
        review = start(UserReviewsActivity.class, reviewRequest);
        assertEquals("لا يوجد بيانات.", ((TextView) review.findViewById(R.id.loading_error_message)).getText().toString());

        // The more icon opens a popup menu, and choice 1 deletes the notification.
        row(list, 0, R.id.more_icon).performClick();
        idle();
        chooseInPopup(1);
        assertFalse(doc(LIKE).exists());
        assertEquals(Collections.singletonList(REPLY_TEXT),
                rows(list, R.id.notification_text));
        // Only the chosen notification is deleted; the seeded n1 remains.
        assertTrue(doc("users/user1/notifications/n1").exists());
    }
}
