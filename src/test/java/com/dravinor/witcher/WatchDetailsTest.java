/*
 * Robolectric tests of the anime details page reached from Home's best-ranked row. One test edits
 * Frieren's Firestore document and shows that the page keeps the search-index values while the
 * search key is stored, then shows the edited document once the key is cleared. The others toggle
 * a favourite after a guest is refused, put the anime on the completed list with every episode
 * marked, and set then remove a rating. Every page is built from an Intent that Robolectric
 * records on the click.
 */
package com.dravinor.witcher;

import static com.dravinor.witcher.TestScreens.doc;
import static com.dravinor.witcher.TestScreens.confirm;
import static com.dravinor.witcher.TestScreens.idle;
import static com.dravinor.witcher.TestScreens.localFavourites;
import static com.dravinor.witcher.TestScreens.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravinor.witcher.activites.AnimeDetailsActivity;
import com.dravinor.witcher.utils.SharedPrefHelper;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.willy.ratingbar.ScaleRatingBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class WatchDetailsTest {

    private final FirebaseFirestore db = FirebaseFirestore.getInstance();
    private final Context context = RuntimeEnvironment.getApplication();

    /** Home's "best ranked" row: a click on its first anime (Frieren) opens its page. */
    private Intent clickHomeRow() {
        // A new Home is built on each call. Clearing its recorded starts discards any Intent from
        // setup, so the next one read belongs to the row click.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        shadowOf(home).clearNextStartedActivities();
        RecyclerView list = home.findViewById(R.id.best_mal_ranked_recycler);
        // Later expectations rely on Frieren's seed data, so the row's identity is checked before
        // clicking.
        assertEquals("Sousou no Frieren", ((TextView) row(list, 0, R.id.anime_item_name)).getText().toString());
        row(list, 0).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(AnimeDetailsActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static AnimeDetailsActivity details(Intent intent) {
        AnimeDetailsActivity details = Robolectric.buildActivity(AnimeDetailsActivity.class, intent).setup().get();
        idle();
        return details;
    }

    private static List<String> texts(AnimeDetailsActivity details, int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids) texts.add(((TextView) details.findViewById(id)).getText().toString());
        return texts;
    }

    /**
     * The twelve views are read in this fixed order; the expected lists in the test match them one
     * to one.
     */
    private static List<String> detailsShown(AnimeDetailsActivity details) {
        return texts(details, R.id.anime_title, R.id.anime_title_english, R.id.quick_details_text1,
                R.id.quick_details_text2, R.id.snippet_text_anime_source, R.id.broadcasting_date_text_view1,
                R.id.broadcasting_date_text_view2, R.id.english_title_text, R.id.mall_score,
                R.id.mall_score_num_users, R.id.mal_rank, R.id.witcher_score);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theDetailsShowTheSearchObjectOrTheFirestoreDocument() {
        TestUsers.signIn(context, "user2");
        // The nested details map is copied before the edits, so the changes go only into the
        // document written back. Rating 8.0 with count 3 replaces the seed rating.
        Map<String, Object> seed = doc("anime_list/frieren").getData();
        Map<String, Object> changed = new HashMap<>(seed);
        Map<String, Object> firestoreDetails = new HashMap<>((Map<String, Object>) seed.get("details"));
        firestoreDetails.put("english_title", "Frieren (Firestore)");
        firestoreDetails.put("state", "مستمر");
        firestoreDetails.put("mal_rank", 2);
        firestoreDetails.put("source", "رواية");
        changed.put("details", firestoreDetails);
        changed.put("rating", new HashMap<>(Map.of("rate", 8.0, "count", 3)));
        db.document("anime_list/frieren").set(changed);
        idle();
        Intent intent = clickHomeRow();
        // With the search key stored, the page ignores the Firestore edits: the English title,
        // source, rank #1 and score 9.1 are the seed values.
        assertEquals(Arrays.asList("Sousou no Frieren", "Frieren: Beyond Journey's End", "مكتمل  •  خريف 2023",
                "مسلسل  •  28 حلقة  •  +13", "مانجا", "2023-09-29", "2024-03-22", "Frieren: Beyond Journey's End",
                "9.3", "(250000)", "#1", "9.1"), detailsShown(details(intent)));

        // Without the search keys the page reads the Firestore document.
        SharedPrefHelper.saveStringData(context, "algolia_api_key", "");
        // The same Intent now yields every edited value: rank #2 from mal_rank, source "رواية",
        // and score 8 from rate 8.0. The ongoing state "مستمر" also puts the weekday "(الجمعة)" in
        // front of the first quick-details line.
        assertEquals(Arrays.asList("Sousou no Frieren", "Frieren (Firestore)", "(الجمعة) مستمر  •  خريف 2023",
                "مسلسل  •  28 حلقة  •  +13", "رواية", "2023-09-29", "2024-03-22", "Frieren (Firestore)",
                "9.3", "(250000)", "#2", "8"), detailsShown(details(intent)));
    }

    /**
     * Counts the documents under the user's fav_anime that point at Frieren; their ids are not
     * compared.
     */
    private List<String> favourites(String uid) {
        Task<QuerySnapshot> task = db.collection("users/" + uid + "/fav_anime").whereEqualTo("anime_doc_id", "anime_list/frieren").get();
        idle();
        List<String> ids = new ArrayList<>();
        for (DocumentSnapshot doc : task.getResult().getDocuments()) ids.add(doc.getId());
        return ids;
    }

    @Test
    public void aFavouriteIsAddedAndRemovedAndAGuestIsAskedToSignIn() {
        // No sign-in has happened yet, so this page belongs to a guest and the favourite click
        // only shows the sign-in toast.
        AnimeDetailsActivity guest = details(clickHomeRow());
        guest.findViewById(R.id.user_add_to_fav_layout).performClick();
        idle();
        assertEquals("يجب تسجيل الدخول", ShadowToast.getTextOfLatestToast());

        TestUsers.signIn(context, "user2");
        // A fresh Home and details page are built after sign-in, since the guest page was set up
        // without a user.
        AnimeDetailsActivity details = details(clickHomeRow());
        details.findViewById(R.id.user_add_to_fav_layout).performClick();
        idle();
        assertEquals(1, favourites("user2").size());
        // A favourite changes the Firestore collection and the local id list together; the second
        // click below clears both.
        assertEquals(Arrays.asList("frieren"), localFavourites());

        details.findViewById(R.id.user_add_to_fav_layout).performClick();
        idle();
        assertTrue(favourites("user2").isEmpty());
        assertTrue(localFavourites().isEmpty());
    }

    @Test
    public void aPersonalListWithAllEpisodesWatchedAndARating() {
        TestUsers.signIn(context, "user2");
        AnimeDetailsActivity details = details(clickHomeRow());
        details.findViewById(R.id.user_add_to_list_layout).performClick();
        idle();
        // The list button opens a bottom sheet of list kinds. Row 1 is the completed kind, as its
        // text check confirms.
        RecyclerView choices = ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_rec);
        View completed = row(choices, 1);
        assertEquals("تم مشاهدتها", ((TextView) completed.findViewById(R.id.bottom_sheet_holder_text)).getText().toString());
        completed.performClick();
        idle();
        // Picking completed raises a second dialog asking to mark every episode watched.
        // Confirming it writes the list type, the doc_ref back to the anime and the
        // all_eps_watched flag.
        Dialog markAll = ShadowDialog.getLatestDialog();
        assertEquals("هل تريد التأشير علي جميع الحلقات بتم مشاهدتها؟", ((TextView) markAll.findViewById(R.id.alert_message)).getText().toString());
        confirm();
        assertEquals("completed", doc("users/user2/user_anime/frieren").getString("type"));
        assertEquals("anime_list/frieren", doc("users/user2/user_anime/frieren").getString("doc_ref"));
        assertEquals(Boolean.TRUE, doc("users/user2/episodes_watched/frieren").getBoolean("all_eps_watched"));
        assertEquals("تم مشاهدتها", ((TextView) details.findViewById(R.id.add_anime_to_list_type)).getText().toString());

        details.findViewById(R.id.user_rate_anime_layout).performClick();
        idle();
        Dialog rate = ShadowDialog.getLatestDialog();
        ((ScaleRatingBar) rate.findViewById(R.id.rating_bar)).setRating(8);
        // The bar's value is set directly above, so confirm() stores 8 in user2's rating document
        // and the page shows "8 /10".
        confirm();
        assertEquals(8L, (long) doc("anime_list/frieren/ratings/user2").getLong("rate"));
        assertEquals("8 /10", ((TextView) details.findViewById(R.id.user_rate_number)).getText().toString());

        details.findViewById(R.id.user_rate_anime_layout).performClick();
        idle();
        // cancel_rate deletes the rating document and puts the placeholder label back.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_rate).performClick();
        idle();
        assertFalse(doc("anime_list/frieren/ratings/user2").exists());
        assertEquals("اضف تقييم", ((TextView) details.findViewById(R.id.user_rate_number)).getText().toString());
    }
}
