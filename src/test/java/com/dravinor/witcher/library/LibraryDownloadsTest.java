/*
 * Tests the downloads screen against a MediaStore video table held by the Videos provider, with
 * rows inserted through addVideo before the activity opens. The first test checks the listing,
 * then a row tap that plays the video and a delete that removes both the row and the stored entry.
 * The second test checks the two messages the screen shows when the video permission is refused
 * and when the folder holds no videos. Each test gets a new provider from setUpMediaStore, so rows
 * from one test never reach the other.
 */
package com.dravinor.witcher.library;

import static com.dravinor.witcher.library.LibraryScreens.confirm;
import static com.dravinor.witcher.library.LibraryScreens.idle;
import static com.dravinor.witcher.library.LibraryScreens.layout;
import static com.dravinor.witcher.library.LibraryScreens.row;
import static com.dravinor.witcher.library.LibraryScreens.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravinor.witcher.R;
import com.dravinor.witcher.activites.DownloadsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * DownloadsActivity has no route in the program (no drawer item opens it), so it is started by
 * explicit intent. The device's MediaStore videos are a small SQLite table behind the "media"
 * authority, queried with the screen's own selection.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class LibraryDownloadsTest {

    /**
     * Relative path of the videos the screen lists; each test also adds a video under another
     * folder, and the expected counts depend on the screen leaving that one out.
     */
    private static final String FOLDER = "Movies/Anime Witcher Downloads/";

    /**
     * Content provider whose one SQLite table has the MediaStore video columns that addVideo
     * writes, so the activity's ContentResolver calls read and change these rows.
     */
    public static class Videos extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // Passing null to create gives an in-memory database, which starts empty for each new
            // provider instance.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY, _display_name TEXT, _size INTEGER,"
                    + " relative_path TEXT, date_added INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The uri is ignored, and the caller's projection, selection, arguments and sort order
            // go straight to SQLite, so the screen's own filter and ordering run as SQL on this
            // table.
            return db.query("video", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Returns the given uri with the new row id appended, so the first insert yields the
            // content uri ending in 1; the play test expects this same uri on the intent.
            return ContentUris.withAppendedId(uri, db.insert("video", null, values));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Only the row whose id is the uri's last segment is removed; the caller's selection
            // is not used.
            return db.delete("video", "_id = ?", new String[]{String.valueOf(ContentUris.parseId(uri))});
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return "video/*";
        }
    }

    private Videos videos;

    @Before
    public void setUpMediaStore() {
        // Robolectric creates the provider and registers it under the MediaStore authority, so the
        // screen's queries on MediaStore uris reach it; the instance is kept so tests can insert
        // and query it directly.
        videos = Robolectric.setupContentProvider(Videos.class, MediaStore.AUTHORITY);
    }

    /**
     * Every video is 3 * 1024 * 1024 = 3145728 bytes, which the row is expected to show as 3 MB;
     * added goes into date_added, the value the expected row order follows.
     */
    private Uri addVideo(String name, String folder, long added) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Video.Media.SIZE, 3 * 1024 * 1024);
        values.put(MediaStore.Video.Media.RELATIVE_PATH, folder);
        values.put(MediaStore.Video.Media.DATE_ADDED, added);
        return videos.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    private static DownloadsActivity open() {
        return start(DownloadsActivity.class, new Intent(RuntimeEnvironment.getApplication(), DownloadsActivity.class));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String message(DownloadsActivity downloads) {
        // The error layout must be visible before its text is read, so a message that is set but
        // hidden still fails the test.
        assertEquals(View.VISIBLE, downloads.findViewById(R.id.loading_error_layout).getVisibility());
        return ((TextView) downloads.findViewById(R.id.loading_error_message)).getText().toString();
    }

    @Test
    public void listsTheAppFolderVideosPlaysOneAndDeletesOne() {
        // The permission is granted before the screen opens, so it can list the videos at once
        // without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        // The episode has date_added 200 and the movie 100, so the episode is expected in row 0
        // and the movie in row 1.
        Uri episode = addVideo("Sousou_no_Frieren-12_1080p.mp4", FOLDER, 200);
        Uri movie = addVideo("Kimi no Na wa 720p.mkv", FOLDER, 100);
        addVideo("Holiday 05.mp4", "Movies/Camera/", 300);

        DownloadsActivity downloads = open();
        RecyclerView list = downloads.findViewById(R.id.downloads_recycler);
        layout(list);
        assertEquals(2, list.getAdapter().getItemCount());
        View first = row(list, 0);
        assertEquals("Sousou no Frieren", text(first, R.id.anime_name));
        assertEquals("الحلقة 12", text(first, R.id.episode_name));
        assertEquals("3 MB", text(first, R.id.episode_size));
        assertEquals("Kimi no Na wa", text(row(list, 1), R.id.anime_name));
        assertEquals("فيلم", text(row(list, 1), R.id.episode_name));

        row(list, 0).performClick();
        Intent play = shadowOf(downloads).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(episode, play.getData());
        assertEquals("video/*", play.getType());
        // Masking with the read-grant flag checks only that bit, whatever other flags the intent
        // carries.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, play.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);

        row(list, 1).findViewById(R.id.delete_layout).performClick();
        // The looper is run before confirm so the confirmation dialog that the delete tap opens is
        // showing when it is answered.
        idle();
        confirm();
        assertEquals("تم الحذف", ShadowToast.getTextOfLatestToast());
        // The list is found and laid out again so the adapter count and rows reflect the deletion.
        list = downloads.findViewById(R.id.downloads_recycler);
        layout(list);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Sousou no Frieren", text(row(list, 0), R.id.anime_name));
        // Querying the provider by the movie's id shows that the row is gone from the table and
        // not just from the list.
        Cursor left = videos.query(movie, null, "_id = ?", new String[]{movie.getLastPathSegment()}, null);
        assertFalse(left.moveToFirst());
    }

    @Test
    public void aRefusedPermissionAndAnEmptyFolderShowTheirMessages() {
        addVideo("Holiday 05.mp4", "Movies/Camera/", 300);
        DownloadsActivity downloads = open();
        // No permission is granted in this test, so opening the screen records a request; the test
        // answers it with the recorded request code.
        ShadowActivity.PermissionsRequest request = shadowOf(downloads).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_MEDIA_VIDEO, request.requestedPermissions[0]);
        downloads.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("تحتاج السماح للتطبيق للوصول إلى التحميلات لعرضها.", message(downloads));

        // A second answer with the same request code grants access; the only video lies outside
        // FOLDER, so the empty-folder message is expected.
        downloads.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("لا يوجد تحميلات!", message(downloads));
    }
}
