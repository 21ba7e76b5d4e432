/*
 * Tests the news list reached from Home's drawer, using twelve news items that each test adds in
 * addNews. The tests check paging in groups of five, the link, comments and anime taps of a row,
 * pull-to-refresh on a full and then an emptied collection, and the error layout when the search
 * service fails. Every Firestore change is followed by idle() so that its answer is delivered
 * before the screen is read.
 */
package com.dravinor.witcher.library;

import static com.dravinor.witcher.TestScreens.failSearchIndex;
import static com.dravinor.witcher.library.LibraryScreens.homeDrawer;
import static com.dravinor.witcher.library.LibraryScreens.idle;
import static com.dravinor.witcher.library.LibraryScreens.row;
import static com.dravinor.witcher.library.LibraryScreens.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dravinor.witcher.R;
import com.dravinor.witcher.activites.AnimeDetailsActivity;
import com.dravinor.witcher.activites.social.comments.CommentsActivity;
import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class LibraryNewsTest {

    /**
     * Twelve news items of the test's own, newer than any other: lib_news_1 is the newest. The list
     * pages through Firestore when the search service is off.
     */
    @Before
    public void addNews() {
        FirebaseFirestore.getInstance().document("Settings/constants").update("search_settings.is_search_active", false);
        for (int i = 1; i <= 12; i++) {
            Map<String, Object> doc = new HashMap<>();
            doc.put("title", "خبر " + i);
            doc.put("thumb_link", "android.resource://com.dravinor.witcher/drawable/image_gradient2");
            doc.put("news_link", "https://news.example.com/lib" + i);
            doc.put("anime_id", "frieren");
            // Each item is one hour (3,600,000 ms) older than the one before: lib_news_1 is the
            // base minus 3,600,000 ms and lib_news_12 the base minus 43,200,000 ms. Newest first
            // therefore means ascending i.
            doc.put("date_created", new Timestamp(new Date(4102444800000L - i * 3600000L)));
            FirebaseFirestore.getInstance().collection("news").document("lib_news_" + i).set(doc);
        }
        idle();
    }

    private static String title(RecyclerView list, int position) {
        // row() scrolls the position into view and lays it out, so reading a title can also load
        // the next page.
        return ((TextView) row(list, position).findViewById(R.id.news_view_Holder_title)).getText().toString();
    }

    @Test
    public void listsNewestFirstFiveAtATimeAndEachRowOpensItsLinkCommentsAndAnime() {
        Fragment news = homeDrawer(R.id.drawer_news, "news_fragment");
        RecyclerView list = news.requireView().findViewById(R.id.news_recycler_view);

        // Five rows leave the screen's end in sight, so a second page of five follows at once.
        assertEquals(10, list.getAdapter().getItemCount());
        assertEquals("خبر 1", title(list, 0));
        assertEquals("خبر 6", title(list, 5));
        // Scrolled to the end, the third page comes.
        row(list, 9);
        assertEquals("خبر 11", title(list, 10));
        assertEquals("خبر 12", title(list, 11));

        View first = row(list, 0);
        first.performClick();
        // The link opens by its URL and names no activity. next() would pass over such an intent,
        // so the started intent is read directly.
        Intent link = shadowOf(news.requireActivity()).getNextStartedActivity();
        assertEquals("https://news.example.com/lib1", link.getDataString());

        first.findViewById(R.id.news_comments).performClick();
        Intent comments = next(news.requireActivity(), CommentsActivity.class);
        // The comments screen gets the news item's comments path, its id and the id of its linked
        // anime.
        assertEquals("news/lib_news_1/comments", comments.getStringExtra("commentsColRef"));
        assertEquals("lib_news_1", comments.getStringExtra("new_id"));
        assertEquals("frieren", comments.getStringExtra("linked_anime_id"));

        first.findViewById(R.id.anime_link).performClick();
        Intent anime = next(news.requireActivity(), AnimeDetailsActivity.class);
        assertEquals("anime_list/frieren", anime.getStringExtra("doc_ref"));
    }

    private static void pullToRefresh(Fragment news) throws ReflectiveOperationException {
        SwipeRefreshLayout swipe = news.requireView().findViewById(R.id.swipe_refresh_layout);
        // The listener is a private field, read by reflection, so the refresh runs exactly as a
        // pull gesture would start it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Setting refreshing first matches what a real pull shows, so the test can later check
        // that the spinner was stopped.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    @Test
    public void aRefreshDropsTheOldRowsAndAnEmptyAnswerEndsTheSpinnerOnTheErrorLayout() throws Exception {
        Fragment news = homeDrawer(R.id.drawer_news, "news_fragment");
        RecyclerView list = news.requireView().findViewById(R.id.news_recycler_view);
        pullToRefresh(news);
        // Until the new page comes, no row on screen stands for an item of the cleared list.
        assertNull(list.findViewHolderForAdapterPosition(0));
        idle();
        assertEquals("خبر 1", title(list, 0));

        Task<QuerySnapshot> all = FirebaseFirestore.getInstance().collection("news").get();
        idle();
        // Deletes every news document, including any not added by this test, so the next refresh
        // gets an empty answer.
        for (DocumentSnapshot item : all.getResult()) {
            item.getReference().delete();
        }
        pullToRefresh(news);
        idle();
        View view = news.requireView();
        assertEquals("لا يوجد بيانات!", ((TextView) view.findViewById(R.id.loading_error_message)).getText().toString());
        // The empty answer must stop the refresh spinner as well as show the no-data message.
        assertFalse(((SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout)).isRefreshing());
    }

    @Test
    public void aFailedSearchShowsTheErrorLayout() throws Exception {
        // Turns the search service back on, which addNews switched off, so the list uses the
        // broken news index.
        FirebaseFirestore.getInstance().document("Settings/constants").update("search_settings.is_search_active", true);
        failSearchIndex("news");
        View view = homeDrawer(R.id.drawer_news, "news_fragment").requireView();
        // The progress bar is expected to be INVISIBLE, not GONE, once the failure shows the error
        // layout.
        assertEquals(View.INVISIBLE, view.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.loading_error_layout).getVisibility());
        assertEquals("خطأ في التحميل", ((TextView) view.findViewById(R.id.loading_error_message)).getText().toString());
    }
}
