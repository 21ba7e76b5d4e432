package com.dravinor.witcher.social;

import static com.dravinor.witcher.social.SocialScreens.drawer;
import static com.dravinor.witcher.social.SocialScreens.episodeThread;
import static com.dravinor.witcher.social.SocialScreens.home;
import static com.dravinor.witcher.social.SocialScreens.idle;
import static com.dravinor.witcher.social.SocialScreens.next;
import static com.dravinor.witcher.social.SocialScreens.row;
import static com.dravinor.witcher.social.SocialScreens.rows;
import static com.dravinor.witcher.social.SocialScreens.start;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravinor.witcher.HomeActivity;
import com.dravinor.witcher.R;
import com.dravinor.witcher.TestUsers;
import com.dravinor.witcher.activites.settings.SettingsActivity;
import com.dravinor.witcher.activites.social.RepliesActivity;
import com.dravinor.witcher.activites.social.comments.CommentsActivity;
import com.dravinor.witcher.user.notifications.NotificationsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Likes and replies on user1's comment c1 of frieren's first episode: its counters and user1's notifications. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class SocialReactionsTest {

    private static final String REPLY = "قام Anime Lover بالرد علي تعليقك في Sousou no Frieren";
    private static final String LIKE = "قام Anime Lover بالاعجاب بتعليقك في Sousou no Frieren";

    private final Context context = RuntimeEnvironment.getApplication();

    /** c1 is the thread's second row, after user2's newer c2. */
    private static RecyclerView list(CommentsActivity comments) {
        return comments.findViewById(R.id.comments_recycler_view);
    }

    /** c1's likes and replies counters. */
    private static List<String> counters(CommentsActivity comments) {
        return Arrays.asList(
                ((TextView) row(list(comments), 1, R.id.episode_comment_item_likes_count)).getText().toString(),
                ((TextView) row(list(comments), 1, R.id.episode_comment_item_replies_count)).getText().toString());
    }

    private static void reply(CommentsActivity comments, String text) {
        row(list(comments), 1, R.id.reply_layout).performClick();
        RepliesActivity replies = start(RepliesActivity.class, next(comments, RepliesActivity.class));
        ((EditText) replies.findViewById(R.id.reply_editText)).setText(text);
        replies.findViewById(R.id.send_icon).performClick();
        idle();
    }

    /** Signs user1 in, checks Home's drawer badge and opens the notifications from the drawer header. */
    private NotificationsActivity user1Notifications(String badge) {
        TestUsers.signIn(context, "user1");
        HomeActivity home = home();
        assertEquals(badge, ((TextView) home.findViewById(R.id.notif_counter)).getText().toString());
        home.findViewById(R.id.notif_counter_layout).performClick();
        return start(NotificationsActivity.class, next(home, NotificationsActivity.class));
    }

    private static List<String> shown(NotificationsActivity notifications) {
        return rows(notifications.findViewById(R.id.recycler_view), R.id.notification_text);
    }

    @Test
    public void user2RepliesToAndLikesUser1sCommentCountedAndNotified() {
        TestUsers.signIn(context, "user2");
        Intent thread = episodeThread();
        // user2's like of c1 is in the seed: taking it back counts down, liking again counts up.
        row(list(start(CommentsActivity.class, thread)), 1, R.id.like_layout).performClick();
        idle();
        CommentsActivity comments = start(CommentsActivity.class, thread);
        assertEquals(Arrays.asList("1", "1"), counters(comments));
        row(list(comments), 1, R.id.like_layout).performClick();
        idle();
        reply(comments, "رد على التعليق");
        assertEquals(Arrays.asList("2", "2"), counters(start(CommentsActivity.class, thread)));

        NotificationsActivity notifications = user1Notifications("3");
        // The new notifications have no user data yet: the screen asks for it and the user retries.
        notifications.findViewById(R.id.loading_error_btn).performClick();
        idle();
        assertEquals(Arrays.asList(REPLY, LIKE, REPLY), shown(notifications));
    }

    @Test
    public void withCommentsNotificationsSwitchedOffAReplyNotifiesNobody() {
        TestUsers.signIn(context, "user1");
        HomeActivity home = home();
        drawer(home, R.id.drawer_settings);
        start(SettingsActivity.class, next(home, SettingsActivity.class)).findViewById(R.id.comments_notif_switch).performClick();
        idle();

        TestUsers.signIn(context, "user2");
        Intent thread = episodeThread();
        reply(start(CommentsActivity.class, thread), "رد على التعليق");
        assertEquals("2", counters(start(CommentsActivity.class, thread)).get(1));
        assertEquals(Collections.singletonList(REPLY), shown(user1Notifications("1")));
    }
}
