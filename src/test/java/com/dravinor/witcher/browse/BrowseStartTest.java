/*
 * Robolectric tests for the dialogs HomeActivity shows at start, driven by the versions settings
 * document and by the first-open appearance choice. Each test writes that document with versionDoc
 * before startHome, so it is in place when the activity starts. The test then finds a shown dialog
 * by a view that only that dialog contains. The state these tests set and check is the stored
 * preferences hide_notify_message and default_appearance, plus the global night mode that
 * resetAppearance puts back after every test.
 */
package com.dravinor.witcher.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import com.dravinor.witcher.R;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class BrowseStartTest extends BrowseBase {

    /**
     * setDefaultNightMode is process-wide, so a mode chosen in one test would otherwise carry into
     * the next.
     */
    @After
    public void resetAppearance() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /**
     * Writes both parts of the document: update, with last_version, force_upgrade and a message,
     * and notify, with a message, notify_version and force always true. The tests treat 49, the
     * last path segment, as the current version: last_version 49 shows no update dialog, while 50
     * shows one.
     */
    private static void versionDoc(int lastVersion, boolean force, int notifyVersion) {
        Map<String, Object> update = new HashMap<>();
        update.put("last_version", lastVersion);
        update.put("force_upgrade", force);
        update.put("message", "نسخة جديدة..حدث الان");
        Map<String, Object> notify = new HashMap<>();
        notify.put("message", "رسالة للمستخدمين");
        notify.put("notify_version", notifyVersion);
        notify.put("force", true);
        Map<String, Object> doc = new HashMap<>();
        doc.put("update", update);
        doc.put("notify", notify);
        FirebaseFirestore.getInstance().document("Settings/versions/all_versions/49").set(doc);
        idle();
    }

    /**
     * Returns the first showing dialog that contains the given view, or null. Matching by view id
     * tells the update and notify dialogs apart when both are open.
     */
    private static Dialog dialogWith(int viewId) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (Dialog dialog : shown) {
            if (dialog.isShowing() && dialog.findViewById(viewId) != null) return dialog;
        }
        return null;
    }

    @Test
    public void aForcedUpdateCannotBeDismissedAndTheNotifyMessageCanBeHidden() {
        versionDoc(50, true, 3);
        startHome(null);

        Dialog update = dialogWith(R.id.update_message);
        // The stored message's two dots are shown as a line break.
        assertEquals("نسخة جديدة\nحدث الان", ((TextView) update.findViewById(R.id.update_message)).getText().toString());
        assertEquals(View.GONE, update.findViewById(R.id.cancel_text).getVisibility());
        assertFalse(shadowOf(update).isCancelable());
        // A forced update shows no cancel text, cannot be cancelled, and stays open after confirm.
        update.findViewById(R.id.confirm_text).performClick();
        idle();
        assertTrue(update.isShowing());

        Dialog notify = dialogWith(R.id.dont_show_again);
        assertEquals("رسالة للمستخدمين", ((TextView) notify.findViewById(R.id.alert_message)).getText().toString());
        ((CheckBox) notify.findViewById(R.id.dont_show_again)).setChecked(true);
        // Ticking don't-show-again and confirming stores the notify_version, 3, in
        // hide_notify_message.
        notify.findViewById(R.id.confirm_button).performClick();
        idle();
        assertFalse(notify.isShowing());
        assertEquals(3, prefs().getInt("hide_notify_message", 0));
    }

    @Test
    public void anOptionalUpdateIsCancelledAndAHiddenNotifyMessageStaysHidden() {
        versionDoc(50, false, 3);
        // hide_notify_message already equals notify_version 3, so the notify dialog is never
        // shown.
        prefs().edit().putInt("hide_notify_message", 3).commit();
        startHome(null);

        Dialog update = dialogWith(R.id.update_message);
        assertTrue(shadowOf(update).isCancelable());
        update.findViewById(R.id.cancel_text).performClick();
        idle();
        assertFalse(update.isShowing());
        assertEquals(null, dialogWith(R.id.dont_show_again));
    }

    @Test
    public void noUpdateDialogForTheCurrentVersionAndTheFirstOpenStoresTheAppearance() {
        // last_version 49 matches the current version, so no update dialog appears.
        // hide_notify_message 1 matches notify_version 1, so the only dialog left is the
        // appearance choice.
        versionDoc(49, false, 1);
        prefs().edit().putInt("hide_notify_message", 1).commit();
        startHome(null);

        assertEquals(null, dialogWith(R.id.update_message));
        AlertDialog appearance = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(appearance.isShowing());
        // Position 2 of the appearance list is stored under default_appearance as its label,
        // switches the app to MODE_NIGHT_NO and closes the dialog.
        shadowOf(appearance.getListView()).performItemClick(2);
        idle();
        assertEquals("فاتح", prefs().getString("default_appearance", null));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        assertFalse(appearance.isShowing());
    }
}
