/*
 * Robolectric tests of continue-watching for the seed user2. One test seeds two entries straight
 * into Firestore and checks that Home and the full list show them newest first. It then checks
 * that deleting one row, and then everything, removes the Firestore documents and shows the empty
 * state. The other test sends the player's progress broadcast and checks that it is stored only
 * once a user is signed in. Every Firebase write or query is followed by idle() so its Task is
 * complete before results are read.
 */
package com.dravinor.witcher;

import static com.dravinor.witcher.TestScreens.confirm;
import static com.dravinor.witcher.TestScreens.idle;
import static com.dravinor.witcher.TestScreens.menu;
import static com.dravinor.witcher.TestScreens.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravinor.witcher.activites.ContinueWatchListActivity;
import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class WatchContinueTest {

    /**
     * Both tests sign in user2, so seeding, reading back and the broadcast's write all meet in
     * this one subcollection.
     */
    private static final String LIST = "users/user2/continue_watching";
    private final FirebaseFirestore db = FirebaseFirestore.getInstance();
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Writes the fields the list rows bind without waiting; the caller idles once after all
     * entries. The anime id becomes the document id, which stored() returns.
     */
    private void entry(String animeId, String animeName, String episodeName, long seconds) {
        Map<String, Object> doc = new HashMap<>();
        doc.put("anime_name", animeName);
        doc.put("anime_type", "مسلسل");
        doc.put("episode_id", "01");
        doc.put("episode_name", episodeName);
        doc.put("progress", 40);
        // seconds is a long, so seconds * 1000 stays a long: 1_760_000_000 gives 1_760_000_000_000
        // ms, far beyond int range. This timestamp is what puts the later entry first on screen.
        doc.put("date_updated", new Timestamp(new Date(seconds * 1000)));
        db.collection(LIST).document(animeId).set(doc);
    }

    /**
     * Reads the ids back from Firestore rather than from the adapter, so the test sees whether a
     * delete really reached the store.
     */
    private List<String> stored() {
        Task<QuerySnapshot> list = db.collection(LIST).get();
        idle();
        List<String> ids = new ArrayList<>();
        for (DocumentSnapshot doc : list.getResult().getDocuments()) ids.add(doc.getId());
        return ids;
    }

    private static List<String> animeNames(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(((TextView) row(list, i, R.id.anime_name)).getText().toString());
        }
        return names;
    }

    @Test
    public void homeAndTheFullListShowContinueWatchingAndDeleteOneThenAll() {
        // Signing in before Home is built makes Home load user2's list. The two timestamps make
        // Spy x Family (1_760_000_000) newer than Frieren (1_700_000_000).
        TestUsers.signIn(context, "user2");
        entry("frieren", "Sousou no Frieren", "الحلقة 1", 1_700_000_000L);
        entry("spy_family", "Spy x Family Season 3", "الحلقة 2", 1_760_000_000L);
        idle();

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        RecyclerView row = home.findViewById(R.id.continue_watch_recycler);
        assertEquals(Arrays.asList("Spy x Family Season 3", "Sousou no Frieren"), animeNames(row));

        home.findViewById(R.id.text1_2).performClick();
        // Robolectric only records the started Intent, so the test checks its target and builds
        // ContinueWatchListActivity from it by hand.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ContinueWatchListActivity.class.getName(), intent.getComponent().getClassName());
        ContinueWatchListActivity list = Robolectric.buildActivity(ContinueWatchListActivity.class, intent).setup().get();
        idle();
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        assertEquals(Arrays.asList("Spy x Family Season 3", "Sousou no Frieren"), animeNames(rows));

        // Row 0 is the newest entry, Spy x Family. After confirm() accepts the dialog, only
        // Frieren is left, both on screen and in Firestore.
        row(rows, 0, R.id.delete_layout).performClick();
        confirm();
        assertEquals(Arrays.asList("Sousou no Frieren"), animeNames(rows));
        assertEquals(Arrays.asList("frieren"), stored());

        menu(list, R.id.delete_all_action);
        confirm();
        assertTrue(stored().isEmpty());
        // With no rows left, the list screen shows its empty-state message and layout.
        assertEquals("لا يوجد بيانات!", ((TextView) list.findViewById(R.id.loading_error_message)).getText().toString());
        assertEquals(View.VISIBLE, list.findViewById(R.id.loading_error_layout).getVisibility());
    }

    /** The external player reports the position through the callback action of its deep link. */
    private void progress(String animeId, long position, long duration) {
        // The same action string is the callback_action that WatchServersTest expects in the
        // external player's deep link. setPackage keeps the broadcast within this app's package.
        Intent report = new Intent("com.dravinor.witcher.VIDEO_PROGRESS");
        report.setPackage(context.getPackageName());
        report.putExtra("anime_id", animeId);
        report.putExtra("episode_id", "03");
        report.putExtra("position", position);
        report.putExtra("duration", duration);
        context.sendBroadcast(report);
        idle();
    }

    @Test
    public void theProgressBroadcastIsStoredForASignedInUserOnly() {
        // No sign-in has happened yet in this test, so a collection-group query over every user's
        // continue_watching must not contain the guest id.
        progress("watch_cw_guest", 30_000L, 120_000L);
        Task<QuerySnapshot> guest = db.collectionGroup("continue_watching").get();
        idle();
        for (DocumentSnapshot doc : guest.getResult().getDocuments()) {
            assertFalse(doc.getId().equals("watch_cw_guest"));
        }

        TestUsers.signIn(context, "user2");
        progress("watch_cw", 30_000L, 120_000L);
        Task<DocumentSnapshot> doc = db.document(LIST + "/watch_cw").get();
        idle();
        // progress is position as a percentage of duration: 30_000 / 120_000 = 0.25, stored as 25.
        // episode_id is taken from the broadcast extra "03".
        assertEquals(25L, (long) doc.getResult().getLong("progress"));
        assertEquals("03", doc.getResult().getString("episode_id"));
        assertTrue(doc.getResult().get("date_updated") != null);
    }
}
