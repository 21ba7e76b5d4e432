/*
 * Tests of the replies screen for user1's episode comment c1, reached from the episode thread. The
 * first test sends two replies, meets the one-minute reply limit between them, and shows that each
 * new reply needs a retry before it is listed. It then likes, edits and deletes replies and checks
 * both the list and the Firestore subcollection. The second test shows that the reply input is
 * shown or hidden according to c1's replies_closed flag, read each time the screen opens. send and
 * retry are used in pairs because each new reply starts without user data.
 */
package com.dravinor.witcher.social;

import static com.dravinor.witcher.social.SocialScreens.clickInDialog;
import static com.dravinor.witcher.social.SocialScreens.confirm;
import static com.dravinor.witcher.social.SocialScreens.doc;
import static com.dravinor.witcher.social.SocialScreens.episodeThread;
import static com.dravinor.witcher.social.SocialScreens.idle;
import static com.dravinor.witcher.social.SocialScreens.next;
import static com.dravinor.witcher.social.SocialScreens.row;
import static com.dravinor.witcher.social.SocialScreens.rows;
import static com.dravinor.witcher.social.SocialScreens.start;
import static com.dravinor.witcher.social.SocialScreens.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravinor.witcher.R;
import com.dravinor.witcher.TestUsers;
import com.dravinor.witcher.activites.social.RepliesActivity;
import com.dravinor.witcher.activites.social.comments.CommentsActivity;
import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class SocialRepliesTest {

    /**
     * The parent comment; its replies subcollection holds the seeded reply r1 and every reply
     * these tests send.
     */
    private static final String C1 = "anime_list/frieren/episodes/01/comments/c1";

    private final Context context = RuntimeEnvironment.getApplication();

    /** The episode thread, as EpisodesActivity opens it, and the replies button of user1's comment c1. */
    private RepliesActivity openReplies() {
        CommentsActivity comments = start(CommentsActivity.class, episodeThread());
        // Newest first puts user2's c2 at row 0, so row 1 is user1's c1.
        row(comments.findViewById(R.id.comments_recycler_view), 1, R.id.reply_layout).performClick();
        return start(RepliesActivity.class, next(comments, RepliesActivity.class));
    }

    /**
     * Sets the input and taps send; the same input also carries an edited reply's text back.
     */
    private static void send(RepliesActivity replies, String text) {
        ((EditText) replies.findViewById(R.id.reply_editText)).setText(text);
        replies.findViewById(R.id.send_icon).performClick();
        idle();
    }

    /** A new reply has no user data yet: the screen asks update_all_comments and the user retries. */
    private static void retry(RepliesActivity replies) {
        assertEquals("جاري تحديث الردود , برجاء الانتظار بضع ثواني ثم اضغط اعادة المحاولة",
                ((TextView) replies.findViewById(R.id.loading_error_message)).getText().toString());
        replies.findViewById(R.id.loading_error_btn).performClick();
        idle();
    }

    @Test
    public void addedRepliesListInDateOrderAndCanBeLikedEditedDeleted() {
        TestUsers.signIn(context, "user1");
        RepliesActivity replies = openReplies();
        // The replies list uses the reviews_recycler id and review_comment_* row ids.
        RecyclerView list = replies.findViewById(R.id.reviews_recycler);
        // Only the seeded reply r1 exists at first.
        assertEquals(Collections.singletonList("أتفق معك تماما"), rows(list, R.id.review_comment_item_comment));

        send(replies, "الرد الأول");
        retry(replies);
        // Sent inside the same minute, so it is refused and nothing is listed.
        send(replies, "الرد الثاني");
        assertEquals("انتظر قليلا حتي يمكنك الرد مرة اخري", ShadowToast.getTextOfLatestToast());
        // The rule compares the host's clock (System.currentTimeMillis, which Robolectric leaves
        // running) with the stored time, so a passing minute is the first reply's time moved back.
        Task<QuerySnapshot> mine = FirebaseFirestore.getInstance().collection(C1 + "/replies")
                .orderBy("date", Query.Direction.DESCENDING).limit(1).get();
        // Sorting by date and keeping one picks the newest reply, which is user1's first reply and
        // not the older seeded r1.
        idle();
        // Moving it two minutes back puts it outside the one-minute window, so the next send
        // passes.
        update(mine.getResult().getDocuments().get(0).getReference().getPath(), Collections.singletonMap("date",
                new Timestamp(new Date(System.currentTimeMillis() - 2 * 60 * 1000))));
        send(replies, "الرد الثاني");
        retry(replies);
        // Replies are listed oldest first, the reverse of the comment thread.
        assertEquals(Arrays.asList("أتفق معك تماما", "الرد الأول", "الرد الثاني"),
                rows(list, R.id.review_comment_item_comment));

        // The seeded r1 already had one like, so user1's like makes it 2 and writes likes/user1
        // under r1.
        row(list, 0, R.id.like_layout).performClick();
        idle();
        assertEquals("2", ((TextView) row(list, 0, R.id.review_comment_likes_counter)).getText().toString());
        assertTrue(doc(C1 + "/replies/r1/likes/user1").exists());

        // Edit loads the reply's text into the same input; sending then replaces the reply in
        // place, with no retry, and the list stays three rows long.
        row(list, 1, R.id.review_comment_comment_more_options).performClick();
        clickInDialog(R.id.bottom_sheet_edit);
        assertEquals("الرد الأول", ((EditText) replies.findViewById(R.id.reply_editText)).getText().toString());
        send(replies, "رد معدل");
        assertEquals(Arrays.asList("أتفق معك تماما", "رد معدل", "الرد الثاني"),
                rows(list, R.id.review_comment_item_comment));

        // Delete needs a confirmation, after which the row and its document are both gone.
        row(list, 2, R.id.review_comment_comment_more_options).performClick();
        clickInDialog(R.id.bottom_sheet_delete);
        confirm();
        assertEquals(Arrays.asList("أتفق معك تماما", "رد معدل"), rows(list, R.id.review_comment_item_comment));
        Task<QuerySnapshot> left = FirebaseFirestore.getInstance().collection(C1 + "/replies").get();
        idle();
        // The seeded r1 and the edited reply are the two documents left.
        assertEquals(2, left.getResult().size());
    }

    @Test
    public void aClosedThreadHidesTheInput() {
        TestUsers.signIn(context, "user1");
        // Each openReplies call starts a new screen, so the second call reads the updated flag.
        assertEquals(View.VISIBLE, openReplies().findViewById(R.id.reply_editText_layout).getVisibility());
        update(C1, Collections.singletonMap("replies_closed", true));
        // With replies_closed true the whole input layout is GONE, not merely disabled.
        assertEquals(View.GONE, openReplies().findViewById(R.id.reply_editText_layout).getVisibility());
    }
}
