/*
 * Tests the wallpapers screen opened from an anime's details page, using two anime documents
 * copied from the seed Frieren entry. One copy links a wallpapers collection of three items with
 * save counts 3, 7 and 5, and the other has no link. Tests open a wallpaper's save dialog, wait
 * for its picture, and check the saved file count in the public Pictures folder together with the
 * stored save counts. Each test covers one case: a granted save, a refused permission, or an anime
 * with no wallpapers.
 */
package com.dravinor.witcher.library;

import static com.dravinor.witcher.library.LibraryScreens.idle;
import static com.dravinor.witcher.library.LibraryScreens.layout;
import static com.dravinor.witcher.library.LibraryScreens.row;
import static com.dravinor.witcher.library.LibraryScreens.start;
import static com.dravinor.witcher.library.LibraryScreens.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dravinor.witcher.R;
import com.dravinor.witcher.activites.AnimeDetailsActivity;
import com.dravinor.witcher.wallpapers.WallpaperSaveDialog;
import com.dravinor.witcher.wallpapers.WallpapersActivity;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class LibraryWallpapersTest {

    private static final String ANIME = "anime_list/lib_wall_anime";
    private static final String BARE = "anime_list/lib_wall_bare";
    /**
     * IDS and COUNTS are parallel: wa starts at 3 saves, wb at 7 and wc at 5.
     */
    private static final String[] IDS = {"wa", "wb", "wc"};
    private static final long[] COUNTS = {3, 7, 5};

    /** An anime of the test's own (the seed's Frieren under another id) with three wallpapers. */
    @Before
    public void addAnime() {
        // The seed document is read and idle lets the task finish, so getResult is ready on the
        // next line.
        Task<DocumentSnapshot> seed = FirebaseFirestore.getInstance().document("anime_list/frieren").get();
        idle();
        Map<String, Object> anime = new HashMap<>(seed.getResult().getData());
        // Only ANIME gets wallpapers_doc_ref; BARE gets the same data without the field, which is
        // what leads to the empty message.
        anime.put("wallpapers_doc_ref", ANIME + "/wallpapers");
        FirebaseFirestore.getInstance().document(ANIME).set(anime);
        anime.remove("wallpapers_doc_ref");
        FirebaseFirestore.getInstance().document(BARE).set(anime);
        for (int i = 0; i < IDS.length; i++) {
            Map<String, Object> wallpaper = new HashMap<>();
            wallpaper.put("original_uri", "android.resource://com.dravinor.witcher/drawable/profile_cover");
            wallpaper.put("thumb_uri", "android.resource://com.dravinor.witcher/drawable/profile_cover");
            wallpaper.put("save_count", COUNTS[i]);
            FirebaseFirestore.getInstance().document(ANIME + "/wallpapers/" + IDS[i]).set(wallpaper);
        }
        idle();
    }

    /**
     * Reads a wallpaper's current save_count, running the looper so the read task has completed
     * before its result is taken.
     */
    private static long saveCount(String id) {
        Task<DocumentSnapshot> task = FirebaseFirestore.getInstance().document(ANIME + "/wallpapers/" + id).get();
        idle();
        return task.getResult().getLong("save_count");
    }

    /** The wallpapers screen that the details page of {@code docRef} opens. */
    private static WallpapersActivity wallpapers(String docRef) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AnimeDetailsActivity.class).putExtra("doc_ref", docRef);
        AnimeDetailsActivity details = start(AnimeDetailsActivity.class, intent);
        details.findViewById(R.id.open_wallpapers_layout).performClick();
        // Taps the details page's wallpapers button and starts WallpapersActivity with the intent
        // that next returns for that class.
        return start(WallpapersActivity.class, next(details, WallpapersActivity.class));
    }

    /** Taps a wallpaper and waits until its picture has loaded in the save dialog. */
    private static View openDialog(WallpapersActivity wallpapers, int position) throws InterruptedException {
        RecyclerView list = wallpapers.findViewById(R.id.wallpaper_recyclerview);
        row(list, position).performClick();
        idle();
        // The save dialog is found through the fragment manager by the tag WallpaperSaveDialog
        // declares.
        DialogFragment dialog = (DialogFragment) wallpapers.getSupportFragmentManager().findFragmentByTag(WallpaperSaveDialog.TAG);
        View view = dialog.requireView();
        ImageView image = view.findViewById(R.id.wallpaper_dialog_image);
        // Polls for the picture up to 400 times at 25 ms, about 10 seconds, laying out the
        // dialog's window each time so the image view can receive it.
        for (int i = 0; i < 400 && image.getDrawable() == null; i++) {
            layout(dialog.requireDialog().getWindow().getDecorView());
            Thread.sleep(25);
        }
        assertNotNull(image.getDrawable());
        return view;
    }

    private static int savedFiles() {
        // Counts the files in the Witcher folder under the public Pictures directory; listFiles
        // gives null when the folder does not exist yet, which counts as 0.
        File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Witcher").listFiles();
        return files == null ? 0 : files.length;
    }

    @Test
    public void listedBySaveCountAndSavingOneWritesTheFileAndCountsIt() throws InterruptedException {
        WallpapersActivity wallpapers = wallpapers(ANIME);
        // The toolbar title is the wallpapers label followed by the anime's name, here the copied
        // Frieren name.
        assertEquals("خلفيات Sousou no Frieren",
                ((MaterialToolbar) wallpapers.findViewById(R.id.material_toolbar)).getTitle().toString());
        RecyclerView list = wallpapers.findViewById(R.id.wallpaper_recyclerview);
        layout(list);
        assertEquals(3, list.getAdapter().getItemCount());

        // Granting the storage permission first lets the save go ahead without a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Files are counted before and after, so the check holds whatever earlier runs left in the
        // folder.
        int filesBefore = savedFiles();
        // The first row is the most saved one.
        openDialog(wallpapers, 0).findViewById(R.id.save_wallpaper_btn).performClick();
        idle();
        assertEquals("تم الحفظ", ShadowToast.getTextOfLatestToast());
        assertEquals(filesBefore + 1, savedFiles());
        // With counts 3, 7 and 5, row 0 is wb; saving it raises 7 to 8, while wc and wa stay at 5
        // and 3.
        assertEquals(8, saveCount("wb"));
        assertEquals(5, saveCount("wc"));
        assertEquals(3, saveCount("wa"));
    }

    @Test
    public void aRefusedPermissionSavesNothing() throws InterruptedException {
        WallpapersActivity wallpapers = wallpapers(ANIME);
        layout(wallpapers.findViewById(R.id.wallpaper_recyclerview));
        int filesBefore = savedFiles();
        // Row 2 is the least saved wallpaper, wa with 3; with no permission granted the save
        // button records a request instead of saving.
        openDialog(wallpapers, 2).findViewById(R.id.save_wallpaper_btn).performClick();
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(wallpapers).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        wallpapers.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals("يجب السماح باذن حفظ الصور في الهاتف!", ShadowToast.getTextOfLatestToast());
        // After the refusal no file may be added and wa's count must still be 3.
        assertEquals(filesBefore, savedFiles());
        assertEquals(3, saveCount("wa"));
    }

    @Test
    public void anAnimeWithoutWallpapersShowsTheEmptyMessage() {
        // BARE has no wallpapers link, so the notify text must be visible with the no-wallpapers
        // message.
        WallpapersActivity wallpapers = wallpapers(BARE);
        TextView notify = wallpapers.findViewById(R.id.notify_text);
        assertEquals(View.VISIBLE, notify.getVisibility());
        assertEquals("لا يوجد خلفيات!", notify.getText().toString());
    }
}
