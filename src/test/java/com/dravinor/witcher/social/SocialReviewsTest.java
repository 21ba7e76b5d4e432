/*
 * Drives the review flow end to end under Robolectric: user1 opens spy_family's reviews thread
 * from its details page, is refused a review shorter than the 25-letter minimum, then publishes
 * two longer ones, each confirmed and handed back to the thread, and sees them newest first. It
 * then lowers the stored reviews limit and is refused a third. Last, it finds both new reviews
 * above an older one in the list reached from the profile's reviews row. The helpers must run in
 * order: open the add screen, publish, then confirm and return, with idle called after each click
 * and before any check.
 */
package com.dravinor.witcher.social;

import static com.dravinor.witcher.social.SocialScreens.confirm;
import static com.dravinor.witcher.social.SocialScreens.fromAnimeDetails;
import static com.dravinor.witcher.social.SocialScreens.idle;
import static com.dravinor.witcher.social.SocialScreens.menu;
import static com.dravinor.witcher.social.SocialScreens.next;
import static com.dravinor.witcher.social.SocialScreens.rows;
import static com.dravinor.witcher.social.SocialScreens.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravinor.witcher.R;
import com.dravinor.witcher.TestUsers;
import com.dravinor.witcher.activites.social.reviews.AddReviewActivity;
import com.dravinor.witcher.activites.social.reviews.ReviewsActivity;
import com.dravinor.witcher.activites.social.reviews.UserReviewsActivity;
import com.dravinor.witcher.activites.user.UserProfileActivity;
import com.dravinor.witcher.utils.SharedPrefHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class SocialReviewsTest {

    /**
     * Both texts are well over the 25-letter minimum and are used both to publish and to check the
     * order of the lists.
     */
    private static final String FIRST = "بداية قوية ورسوم جميلة، والقصة تشد المشاهد من أول حلقة.";
    private static final String SECOND = "الحلقات الأخيرة أفضل بكثير، والعائلة مضحكة ومؤثرة معا.";

    /**
     * Robolectric gives each test a new Application, and the stubbed search indexes read their
     * seed again when it changes, so every test starts from the same data.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Opens the add screen as a user does, through the thread's add menu item, then starts it from
     * the Intent the thread fired, since the test starts every next screen itself.
     */
    private static AddReviewActivity openAdd(ReviewsActivity reviews) {
        menu(reviews, R.id.menu_add);
        return start(AddReviewActivity.class, next(reviews, AddReviewActivity.class));
    }

    private static void publish(AddReviewActivity add, String text) {
        ((EditText) add.findViewById(R.id.review_edit_text)).setText(text);
        add.findViewById(R.id.publish_review_btn).performClick();
        // Idles before returning so that the publish's posted results, a toast or the confirm
        // dialog, are already shown when the caller checks them.
        idle();
    }

    /** Confirms the "published" dialog, hands the result back, and retries once the user data is filled in. */
    private static void confirmAndReturn(AddReviewActivity add, ReviewsActivity reviews) {
        // The dialog is confirmed first; the add screen finishes only then, and without that there
        // would be no result to hand back.
        confirm();
        assertTrue(add.isFinishing());
        // Robolectric passes no result between activities the test started itself, so the result
        // code and Intent that the add screen set are delivered to the thread by hand, matched by
        // the Intent the add screen was started with.
        shadowOf(reviews).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        idle();
        // After the result, the thread shows this notice (reviews are being updated, wait a few
        // seconds, then press retry) instead of the list, and only the retry button reloads it.
        assertEquals("جاري تحديث المراجعات , برجاء الانتظار بضع ثواني ثم اضغط اعادة المحاولة",
                ((TextView) reviews.findViewById(R.id.loading_error_message)).getText().toString());
        // Retry and idle again, so the reloaded list with the new review is on screen before the
        // next step.
        reviews.findViewById(R.id.loading_error_btn).performClick();
        idle();
    }

    @Test
    public void addedReviewsListInTheThreadAndTheUsersReviews() {
        // Reviews are published as user1, and the profile at the end lists that same user's
        // reviews.
        TestUsers.signIn(context, "user1");
        // Home stores Settings/constants reviews.limit under this key.
        SharedPrefHelper.saveIntData(context, "reviews_limit", 5);
        // The thread is reached from the anime's details page through its open-reviews button, as
        // a user reaches it.
        ReviewsActivity reviews = start(ReviewsActivity.class,
                fromAnimeDetails("spy_family", R.id.open_reviews_layout, ReviewsActivity.class));
        AddReviewActivity add = openAdd(reviews);
        publish(add, "قصة جميلة جدا");
        // This short text is refused with the minimum-length toast, and the add screen stays open,
        // so the next publish reuses it.
        assertEquals("الحد الأدني للحروف 25 حرفا", ShadowToast.getTextOfLatestToast());
        publish(add, FIRST);
        confirmAndReturn(add, reviews);
        // A fresh add screen is needed, because confirming finished the previous one.
        add = openAdd(reviews);
        publish(add, SECOND);
        confirmAndReturn(add, reviews);
        RecyclerView list = reviews.findViewById(R.id.reviews_recycler);
        // Newest first: the second review is listed above the first.
        assertEquals(Arrays.asList(SECOND, FIRST), rows(list, R.id.review_item_review_text));

        // The limit is lowered after the thread opened and still refuses the next publish, so it
        // is read after this change; user1's reviews now reach 2.
        SharedPrefHelper.saveIntData(context, "reviews_limit", 2);
        add = openAdd(reviews);
        publish(add, "مراجعة ثالثة لن تنشر لأن الحد قد وصل.");
        // The refusal comes as this toast (maximum number of reviews reached) when publishing, not
        // when the add screen opens.
        assertEquals("لقد وصلت للحد الأقصي لعدد المراجعات!", ShadowToast.getTextOfLatestToast());

        // The user's reviews, from the profile's reviews row.
        UserProfileActivity profile = start(UserProfileActivity.class,
                new Intent(context, UserProfileActivity.class).putExtra("view_type", "same_user"));
        profile.findViewById(R.id.user_profile_bottom_list_reviews).performClick();
        UserReviewsActivity mine = start(UserReviewsActivity.class, next(profile, UserReviewsActivity.class));
        // The two new reviews come newest first, followed by one that user1 had before this test
        // and that no step here published.
        assertEquals(Arrays.asList(SECOND, FIRST, "قصة هادئة وعميقة عن الزمن والذكريات، والرسوم رائعة."),
                rows(mine.findViewById(R.id.reviews_recycler), R.id.review_item_review_text));
    }
}
