/*
 * Robolectric tests of the servers screen for Frieren's episodes, reached the way a user gets
 * there: the episodes list, the episode's details dialog, then its watch button. They cover the
 * server list grouped under quality headers, playback in the in-app player, a backup server opened
 * in a WebView, and stepping between episodes. They also cover the report dialog, handing the link
 * to an external player by deep link or offering its install, and cutting a link out of a page
 * with words from the search index or Firestore. setUp signs in user2 and stores the prefs the
 * screen reads, and every started activity is captured as an Intent and built by hand.
 */
package com.dravinor.witcher;

import static com.dravinor.witcher.TestScreens.idle;
import static com.dravinor.witcher.TestScreens.menu;
import static com.dravinor.witcher.TestScreens.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dravinor.witcher.activites.EpisodesActivity;
import com.dravinor.witcher.activites.ServersActivity;
import com.dravinor.witcher.activites.videoplayer.activities.VideoPlayerActivity;
import com.dravinor.witcher.dialogs.EpisodeDetailsDialog;
import com.dravinor.witcher.utils.SharedPrefHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.android.gms.tasks.Task;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class WatchServersTest {

    /** Play services present, as on a phone with Google's apps. */
    @Implements(GoogleApiAvailability.class)
    public static class ShadowPlayServicesPresent {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        TestUsers.signIn(context, "user2");
        // What Home stores from Settings/constants.
        SharedPrefHelper.saveStringData(context, "where_to_watch", "app");
        // The words test seeds its server only under the episode's servers subcollection, so this
        // collection mode lets the screen find it. The external player test overrides
        // where_to_watch.
        SharedPrefHelper.saveStringData(context, "load_servers_type", "collection");
    }

    /** Episodes list of the anime → the row's details dialog → "watch": the Intent for ServersActivity. */
    static Intent watchFromEpisodes(String animeId, String animeName, int row) {
        // Builds the episodes list straight from its extras, clicks the card at the given row,
        // then the watch button of the details dialog found by its tag. The returned Intent is
        // null if nothing was started. The list is newest first, so for Frieren row 2 is episode
        // 01 and row 0 is episode 03.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EpisodesActivity.class);
        intent.putExtra("collection_ref", "anime_list/" + animeId + "/episodes");
        intent.putExtra("anime_name", animeName);
        intent.putExtra("anime_type", "مسلسل");
        intent.putExtra("anime_doc_id", animeId);
        EpisodesActivity episodes = Robolectric.buildActivity(EpisodesActivity.class, intent).setup().get();
        idle();
        RecyclerView list = episodes.findViewById(R.id.anime_episodes_recycler_view);
        row(list, row, R.id.episode_card_view).performClick();
        idle();
        DialogFragment dialog = (DialogFragment) episodes.getSupportFragmentManager().findFragmentByTag(EpisodeDetailsDialog.TAG);
        dialog.requireView().findViewById(R.id.episode_details_dialog_watch).performClick();
        idle();
        return shadowOf(episodes).getNextStartedActivity();
    }

    private static ServersActivity servers(Intent intent) {
        ServersActivity servers = Robolectric.buildActivity(ServersActivity.class, intent).setup().get();
        idle();
        return servers;
    }

    /**
     * The list mixes quality headers, which have a quality view, with server rows, which have a
     * server name. For episode 01 this gives 1080p, PD, 720p, MF, so position 1 is PD at 1080p and
     * position 3 is MF at 720p.
     */
    private static List<String> rowTexts(ServersActivity servers) {
        RecyclerView list = servers.findViewById(R.id.server_recyclerview);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View item = row(list, i);
            TextView quality = item.findViewById(R.id.quality);
            texts.add(quality != null ? quality.getText().toString()
                    : ((TextView) item.findViewById(R.id.server_name)).getText().toString());
        }
        return texts;
    }

    /**
     * Returns the Intent the choose button started, or null if it started none, as in the install
     * case.
     */
    private static Intent choose(ServersActivity servers, int position) {
        row(servers.findViewById(R.id.server_recyclerview), position, R.id.server_choose_btn).performClick();
        idle();
        return shadowOf(servers).getNextStartedActivity();
    }

    private static DocumentSnapshot lastWatched() {
        Task<DocumentSnapshot> task = FirebaseFirestore.getInstance().document("users/user2/last_watched/frieren").get();
        idle();
        return task.getResult();
    }

    @Test
    public void anEpisodePlaysInTheAppPlayerFromItsServersGroupedByQuality() {
        Intent intent = watchFromEpisodes("frieren", "Sousou no Frieren", 2);
        assertEquals(ServersActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("01", intent.getStringExtra("episode_id"));

        // The last_watched document is written when the servers screen opens, before any server is
        // chosen.
        assertFalse(lastWatched().exists());
        ServersActivity servers = servers(intent);
        assertEquals(java.util.Arrays.asList("1080p", "سيرفر : PD", "720p", "سيرفر : MF"), rowTexts(servers));
        assertNotNull(lastWatched().get("date"));

        // Position 3 is MF under 720p, so the in-app player gets the 720 link and takes its titles
        // from the anime and episode names.
        Intent play = choose(servers, 3);
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup().get();
        VideoView video = player.findViewById(R.id.video_view);
        assertEquals("https://video.example.com/frieren/01/720.mp4", shadowOf(video).getVideoURIString());
        assertEquals("Sousou no Frieren", ((TextView) player.findViewById(R.id.video_title)).getText().toString());
        assertEquals("الحلقة 1", ((TextView) player.findViewById(R.id.video_title2)).getText().toString());
    }

    @Test
    public void anEnabledBackupServerStreamsItsLinkInAWebView() {
        ServersActivity servers = servers(watchFromEpisodes("frieren", "Sousou no Frieren", 0));
        // For episode 03 (row 0), position 5 is an enabled backup server. It opens the stream
        // activity with JavaScript turned on and its link loaded.
        Intent stream = choose(servers, 5);
        assertEquals(com.dravinor.witcher.activites.StreamWebActivity.class.getName(), stream.getComponent().getClassName());
        android.webkit.WebView web = Robolectric.buildActivity(com.dravinor.witcher.activites.StreamWebActivity.class, stream)
                .setup().get().findViewById(R.id.webView);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals("https://video.example.com/frieren/03/backup.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void theArrowsStepToTheNextAndPreviousEpisode() {
        ServersActivity servers = servers(watchFromEpisodes("frieren", "Sousou no Frieren", 2));
        MaterialToolbar toolbar = servers.findViewById(R.id.material_toolbar);

        // The screen starts on episode 01, and the left arrow leaves the title on episode 1. The
        // right arrow moves to episode 2, and after each step the first server's link belongs to
        // the episode now shown.
        menu(servers, R.id.arrow_left_menu_action);
        assertEquals("الحلقة 1", toolbar.getTitle().toString());

        menu(servers, R.id.arrow_right_menu_action);
        assertEquals("الحلقة 2", toolbar.getTitle().toString());
        assertEquals("https://video.example.com/frieren/02/1080.mp4", choose(servers, 1).getStringExtra("temp_video_uri"));

        menu(servers, R.id.arrow_left_menu_action);
        assertEquals("الحلقة 1", toolbar.getTitle().toString());
        assertEquals("https://video.example.com/frieren/01/1080.mp4", choose(servers, 1).getStringExtra("temp_video_uri"));
    }

    @Test
    public void theReportDialogSendsOnceForEachKind() {
        ServersActivity servers = servers(watchFromEpisodes("frieren", "Sousou no Frieren", 2));
        String path = "anime_list/frieren/episodes/01/reports/user2";
        // The send button stays disabled until a reason is picked and, for "other", some text is
        // typed. The report is stored at reports/user2, one document per user. The first round
        // sends it and closes the dialog; the second is refused with the already-reported toast
        // and leaves the dialog open.
        for (int round = 0; round < 2; round++) {
            menu(servers, R.id.report_episode_action);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            Button send = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            assertFalse(send.isEnabled());
            ((RadioButton) dialog.findViewById(R.id.radioOther)).setChecked(true);
            assertFalse(send.isEnabled());
            ((EditText) dialog.findViewById(R.id.editOther)).setText("الصوت متأخر");
            assertTrue(send.isEnabled());
            send.performClick();
            idle();
            if (round == 0) {
                assertEquals("تم الارسال", ShadowToast.getTextOfLatestToast());
                assertFalse(dialog.isShowing());
            } else {
                assertEquals("لقد قمت بالابلاغ مسبقاً", ShadowToast.getTextOfLatestToast());
                assertTrue(dialog.isShowing());
            }
        }
        Task<DocumentSnapshot> report = FirebaseFirestore.getInstance().document(path).get();
        idle();
        // The document holds the first round's kind and message.
        assertEquals("other", report.getResult().getString("report"));
        assertEquals("الصوت متأخر", report.getResult().getString("message"));
    }

    @Test
    @Config(shadows = ShadowPlayServicesPresent.class)
    public void theExternalPlayerGetsTheDeepLinkOrIsOfferedForInstall() {
        // The player mode must be stored before the screen is built, so it replaces the setUp
        // value.
        SharedPrefHelper.saveStringData(context, "where_to_watch", "player");
        ServersActivity servers = servers(watchFromEpisodes("frieren", "Sousou no Frieren", 2));

        // With no app able to take the deep link, choosing starts nothing and the install dialog
        // appears instead.
        assertNull(choose(servers, 1));
        Dialog install = ShadowDialog.getLatestDialog();
        assertTrue(install.isShowing());
        assertEquals("تحميل من جوجل بلاي", ((TextView) install.findViewById(R.id.confirm_text)).getText().toString());
        install.dismiss();

        // Registering the player activity with a VIEW filter for the anime_witcher scheme makes
        // the deep link resolvable, so the same choice now yields an Intent.
        ComponentName player = new ComponentName("com.awystudio.awplayer", "com.awystudio.awplayer.PlayActivity");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(player);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("anime_witcher");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(player, filter);

        Intent deepLink = choose(servers, 1);
        // The deep link targets the player package. It carries the stream link, the anime and
        // episode ids, and the broadcast action that WatchContinueTest sends back as progress.
        assertEquals("com.awystudio.awplayer", deepLink.getPackage());
        Uri uri = deepLink.getData();
        assertEquals("anime_witcher", uri.getScheme());
        assertEquals("https://video.example.com/frieren/01/1080.mp4", uri.getQueryParameter("url"));
        assertEquals("frieren", uri.getQueryParameter("anime_id"));
        assertEquals("01", uri.getQueryParameter("episode_id"));
        assertEquals("com.dravinor.witcher.VIDEO_PROGRESS", uri.getQueryParameter("callback_action"));
    }

    /**
     * A server that needs its words: its page is read and the link cut out between word1 and
     * word2, taken from Algolia's servers index when its keys are stored, else from Firestore.
     */
    @Test
    public void theWordsComeFromAlgoliaOrFromFirestore() throws Exception {
        // The page is a local file holding two links. The server's link is this file's URI and
        // direct_link is false, so the screen reads the page and cuts the link out of it.
        File page = new File(context.getCacheDir(), "watch_page.html");
        try (FileWriter writer = new FileWriter(page)) {
            writer.write("<a href=\"https://cdn.example.com/a.mp4\">x</a><video src=\"https://cdn.example.com/v.mp4\"></video>");
        }
        Map<String, Object> server = new HashMap<>();
        server.put("name", "PD");
        server.put("quality", "480p");
        server.put("visible", true);
        server.put("link", Uri.fromFile(page).toString());
        server.put("direct_link", false);
        server.put("open_browser", false);
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        Map<String, Object> episode = new HashMap<>();
        episode.put("name", "الحلقة 1");
        episode.put("doc_id", "01");
        db.document("anime_list/watch_words/episodes/01").set(episode);
        db.document("anime_list/watch_words/episodes_summery/summery").set(
                Collections.singletonMap("episodes", Collections.singletonList(episode)));
        db.document("anime_list/watch_words/episodes/01/servers/pd").set(server);
        Map<String, Object> words = new HashMap<>();
        words.put("name", "PD");
        // With word1 src=" and word2 "><, the text between them in the page is the video tag's
        // src, so the Firestore words give the v.mp4 link.
        words.put("word1", "src=\"");
        words.put("word2", "\"><");
        db.document("Settings/servers/servers/PD").set(words);
        idle();
        // The Intent carries the ids and names the screen reads, skipping the episodes list.
        Intent intent = new Intent(context, ServersActivity.class);
        intent.putExtra("anime_id", "watch_words");
        intent.putExtra("anime_name", "Words");
        intent.putExtra("episode_id", "01");
        intent.putExtra("episode_name", "الحلقة 1");

        assertEquals("https://cdn.example.com/v.mp4", pageLink(servers(intent)));

        SharedPrefHelper.saveStringData(context, "algolia_api_key2", "local-search-key");
        SharedPrefHelper.saveStringData(context, "algolia_app_id2", "LOCAL");
        // Once both search keys are stored, a fresh screen takes the words from the servers index
        // instead, and the expected link becomes the anchor's a.mp4.
        assertEquals("https://cdn.example.com/a.mp4", pageLink(servers(intent)));
    }

    /**
     * Reading and cutting the page finishes later than one idle, so this polls until a started
     * activity is recorded. It runs up to 100 rounds of a 50 ms sleep and an idle, about 5 seconds
     * in all.
     */
    private static String pageLink(ServersActivity servers) throws InterruptedException {
        // Row 0 is the 480p header, so row 1 is the PD server.
        row(servers.findViewById(R.id.server_recyclerview), 1, R.id.server_choose_btn).performClick();
        Intent play = null;
        for (int i = 0; i < 100 && play == null; i++) {
            Thread.sleep(50);
            idle();
            play = shadowOf(servers).getNextStartedActivity();
        }
        return play.getStringExtra("temp_video_uri");
    }
}
