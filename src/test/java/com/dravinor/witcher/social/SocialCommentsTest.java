/*
 * Robolectric tests that drive the comment-thread screens end to end by launching real activities,
 * then check both the rows on screen and the Firestore documents behind them through the
 * SocialScreens helpers. The first test takes one signed-in user from an empty anime thread
 * through every refusal the add screen makes (blank text, rate limit, ban, account age) to two
 * published comments. The second works an episode thread, first as a guest and then as user1:
 * toggling a like, reporting a spoiler, closing replies, editing and deleting. The helpers
 * openAdd, publish and confirmAndReturn run in that order, because the forwarded result is what
 * makes the thread reload. Every Firestore query or write is followed by idle() before its result
 * is read.
 */
package com.dravinor.witcher.social;

import static com.dravinor.witcher.social.SocialScreens.clickInDialog;
import static com.dravinor.witcher.social.SocialScreens.confirm;
import static com.dravinor.witcher.social.SocialScreens.doc;
import static com.dravinor.witcher.social.SocialScreens.episodeThread;
import static com.dravinor.witcher.social.SocialScreens.fromAnimeDetails;
import static com.dravinor.witcher.social.SocialScreens.idle;
import static com.dravinor.witcher.social.SocialScreens.menu;
import static com.dravinor.witcher.social.SocialScreens.next;
import static com.dravinor.witcher.social.SocialScreens.row;
import static com.dravinor.witcher.social.SocialScreens.rows;
import static com.dravinor.witcher.social.SocialScreens.start;
import static com.dravinor.witcher.social.SocialScreens.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravinor.witcher.R;
import com.dravinor.witcher.TestUsers;
import com.dravinor.witcher.activites.social.comments.AddCommentActivity;
import com.dravinor.witcher.activites.social.comments.CommentsActivity;
import com.dravinor.witcher.utils.SharedPrefHelper;
import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Date;

/**
 * Pins a 360x640 dp xxhdpi device so every test lays out the same screens and rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class SocialCommentsTest {

    /**
     * The episode thread's collection: the intent extra must equal it, and documents under it (c1,
     * c2 and their likes and reports) are checked against what the rows show.
     */
    private static final String EPISODE_COMMENTS = "anime_list/frieren/episodes/01/comments";

    /**
     * The application context serves for sign-in and shared preferences, which the launched
     * activities read.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** The thread's add button, as a user taps it; answers the AddCommentActivity it opens. */
    private static AddCommentActivity openAdd(CommentsActivity comments) {
        menu(comments, R.id.menu_add);
        // The menu tap only records an intent; next takes the AddCommentActivity intent the thread
        // started and start launches it, so the add screen sees the thread's extras.
        return start(AddCommentActivity.class, next(comments, AddCommentActivity.class));
    }

    /**
     * Sets the text and taps publish; a refusal shows a toast and leaves the add screen open, so
     * the same activity can be published again, as the first test does four times.
     */
    private static void publish(AddCommentActivity add, String text) {
        ((EditText) add.findViewById(R.id.comment_edit_text)).setText(text);
        add.findViewById(R.id.publish_comment_btn).performClick();
        idle();
    }

    /** Confirms the "published / edited" dialog and hands its result back to the thread, which reloads. */
    private static void confirmAndReturn(AddCommentActivity add, CommentsActivity comments) {
        confirm();
        // The confirm must have finished the add screen; only a finished screen's result is
        // forwarded.
        assertTrue(add.isFinishing());
        // Robolectric does not carry results between activities, so the add screen's result code
        // and intent are handed to the thread by hand, matched by the add screen's own launch
        // intent.
        shadowOf(comments).receiveResult(add.getIntent(), shadowOf(add).getResultCode(),
                shadowOf(add).getResultIntent());
        idle();
    }

    /**
     * The thread reports its empty and still-updating states as text in loading_error_message
     * rather than as rows.
     */
    private static String shownMessage(CommentsActivity comments) {
        return ((TextView) comments.findViewById(R.id.loading_error_message)).getText().toString();
    }

    @Test
    public void addedCommentsListNewestFirstAfterTheRefusals() {
        TestUsers.signIn(context, "user1");
        // Home stores Settings/constants comments.limit under this key.
        SharedPrefHelper.saveIntData(context, "comments_limit", 50);
        // Opens the thread as anime details does for frieren, by tapping open_comments_layout.
        CommentsActivity comments = start(CommentsActivity.class,
                fromAnimeDetails("frieren", R.id.open_comments_layout, CommentsActivity.class));
        // Frieren's anime-level thread starts empty, so the empty-thread message shows.
        assertEquals("لا يوجد تعليقات\n كن أول من يشارك رأيه.", shownMessage(comments));

        AddCommentActivity add = openAdd(comments);
        // Text of spaces only counts as empty: the toast appears and nothing is written, which the
        // final count of two confirms.
        publish(add, "   ");
        assertEquals("يرجي ادخال نص", ShadowToast.getTextOfLatestToast());
        publish(add, "التعليق الأول");
        confirmAndReturn(add, comments);
        // The new comment has no user data yet: the thread asks update_all_comments and offers a retry.
        assertEquals("جاري تحديث التعليقات , برجاء الانتظار بضع ثواني ثم اضغط اعادة المحاولة", shownMessage(comments));
        // By the time of the retry the comment's user data is in place, so the single row appears.
        comments.findViewById(R.id.loading_error_btn).performClick();
        idle();
        RecyclerView list = comments.findViewById(R.id.comments_recycler_view);
        assertEquals(Collections.singletonList("التعليق الأول"), rows(list, R.id.episode_comment_item_comment));

        // A second comment within the minute is refused by the rate limit.
        add = openAdd(comments);
        publish(add, "التعليق الثاني");
        assertEquals("انتظر قليلا حتي يمكنك التعليق مرة اخري", ShadowToast.getTextOfLatestToast());
        // The rule compares the host's clock (System.currentTimeMillis, which Robolectric leaves
        // running) with the stored time, so a passing minute is the first comment's time moved back.
        Task<QuerySnapshot> mine = FirebaseFirestore.getInstance().collection("anime_list/frieren/comments").get();
        idle();
        // The second comment was refused, so user1's first comment is the only document in this
        // collection and index 0 is it.
        String firstPath = mine.getResult().getDocuments().get(0).getReference().getPath();
        // Two minutes back clears the one-minute window: for example, now minus 120000 ms.
        update(firstPath, Collections.singletonMap("date",
                new Timestamp(new Date(System.currentTimeMillis() - 2 * 60 * 1000))));

        // With the rate limit passed, the ban check is what refuses the next attempt.
        update("users/user1", Collections.singletonMap("banned", true));
        publish(add, "التعليق الثاني");
        assertEquals("تم حظرك من التعليق!", ShadowToast.getTextOfLatestToast());
        // Keeps the seeded registration date so it can be restored after the account-age check.
        Timestamp registered = doc("users/user1").getTimestamp("registration_date");
        // One update both lifts the ban and makes the account one day old, so the account-age rule
        // is the one that refuses.
        update("users/user1", new java.util.HashMap<String, Object>() {{
            put("banned", false);
            put("registration_date", new Timestamp(new Date(System.currentTimeMillis() - 24 * 3600 * 1000)));
        }});
        publish(add, "التعليق الثاني");
        assertEquals("يجب أن يمر على إنشاء حسابك 7 أيام قبل أن تتمكن من كتابة التعليقات.", ShadowToast.getTextOfLatestToast());
        // With the original date back, every check passes on the next publish.
        update("users/user1", Collections.singletonMap("registration_date", registered));

        publish(add, "التعليق الثاني");
        confirmAndReturn(add, comments);
        // The second comment also lacks user data at first, so the thread needs the same retry.
        comments.findViewById(R.id.loading_error_btn).performClick();
        idle();
        // Newest first: the second comment sits above the first.
        assertEquals(java.util.Arrays.asList("التعليق الثاني", "التعليق الأول"), rows(list, R.id.episode_comment_item_comment));
        // Exactly two of user1's documents exist, which proves none of the refused attempts wrote
        // anything.
        assertEquals(2, mineCount());
    }

    @Test
    public void likeReportEditStopRepliesAndDeleteInAnEpisodeThread() {
        // episodeThread builds the intent the episode list sends; its commentsColRef extra names
        // the collection that the thread reads.
        Intent fromEpisodes = episodeThread();
        assertEquals(EPISODE_COMMENTS, fromEpisodes.getStringExtra("commentsColRef"));
        CommentsActivity guest = start(CommentsActivity.class, fromEpisodes);
        RecyclerView guestList = guest.findViewById(R.id.comments_recycler_view);
        // No user is signed in yet, so a like is refused with the sign-in toast.
        row(guestList, 0, R.id.like_layout).performClick();
        assertEquals("يجب تسجيل الدخول", ShadowToast.getTextOfLatestToast());

        TestUsers.signIn(context, "user1");
        // A fresh activity from the same intent reads the now signed-in user.
        CommentsActivity comments = start(CommentsActivity.class, fromEpisodes);
        RecyclerView list = comments.findViewById(R.id.comments_recycler_view);
        // Newest first: user2's spoiler comment c2, then user1's own c1.
        assertEquals(java.util.Arrays.asList("هذا التعليق يحتوي علي حرق , اضغط للمشاهدة", "أفضل حلقة أولى شاهدتها هذا العام!"),
                rows(list, R.id.episode_comment_item_comment));

        // A like writes likes/user1 under c2 and raises the count to 1; a second tap deletes that
        // document and brings the count back to 0.
        row(list, 0, R.id.like_layout).performClick();
        idle();
        assertEquals("1", ((TextView) row(list, 0, R.id.episode_comment_item_likes_count)).getText().toString());
        assertTrue(doc(EPISODE_COMMENTS + "/c2/likes/user1").exists());
        row(list, 0, R.id.like_layout).performClick();
        idle();
        assertEquals("0", ((TextView) row(list, 0, R.id.episode_comment_item_likes_count)).getText().toString());
        assertFalse(doc(EPISODE_COMMENTS + "/c2/likes/user1").exists());

        // The report is stored per reporter, as reports/user1 under c2, with the kind "spoiler".
        row(list, 0, R.id.episode_comment_bottom_sheet_icon).performClick();
        clickInDialog(R.id.spoiler_report);
        assertEquals("تم الابلاغ", ShadowToast.getTextOfLatestToast());
        assertEquals("spoiler", doc(EPISODE_COMMENTS + "/c2/reports/user1").getString("report"));

        // Row 1 is user1's own c1; stopping replies needs a confirmation and sets replies_closed
        // on the document.
        row(list, 1, R.id.episode_comment_bottom_sheet_icon).performClick();
        clickInDialog(R.id.bottom_sheet_stop_replies);
        confirm();
        assertEquals("تم الايقاف", ShadowToast.getTextOfLatestToast());
        assertEquals(Boolean.TRUE, doc(EPISODE_COMMENTS + "/c1").getBoolean("replies_closed"));

        // Edit opens the add screen with c1's current text already filled in.
        row(list, 1, R.id.episode_comment_bottom_sheet_icon).performClick();
        clickInDialog(R.id.bottom_sheet_edit);
        AddCommentActivity edit = start(AddCommentActivity.class, next(comments, AddCommentActivity.class));
        assertEquals("أفضل حلقة أولى شاهدتها هذا العام!",
                ((EditText) edit.findViewById(R.id.comment_edit_text)).getText().toString());
        publish(edit, "تعليق معدل");
        confirmAndReturn(edit, comments);
        // The edited comment keeps position 1, and its document's comment field is overwritten.
        assertEquals("تعليق معدل", rows(list, R.id.episode_comment_item_comment).get(1));
        assertEquals("تعليق معدل", doc(EPISODE_COMMENTS + "/c1").getString("comment"));

        // Delete needs a confirmation, then removes both the row and the c1 document.
        row(list, 1, R.id.episode_comment_bottom_sheet_icon).performClick();
        clickInDialog(R.id.bottom_sheet_delete);
        confirm();
        assertEquals(1, rows(list, R.id.episode_comment_item_comment).size());
        assertFalse(doc(EPISODE_COMMENTS + "/c1").exists());
    }

    /**
     * Counts user1's documents in frieren's anime thread by filtering on user_id; idle runs before
     * getResult reads the finished query.
     */
    private static int mineCount() {
        Task<QuerySnapshot> task = FirebaseFirestore.getInstance().collection("anime_list/frieren/comments")
                .whereEqualTo("user_id", "user1").get();
        idle();
        return task.getResult().size();
    }
}
