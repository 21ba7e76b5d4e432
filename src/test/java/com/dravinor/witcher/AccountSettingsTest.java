/*
 * Drives the settings screen under Robolectric against Firestore data that the tests set up. A
 * signed-in user flips every account switch and picks a new-episodes option, and the test checks
 * the settings map in users/user1 and the values mirrored through SharedPrefHelper. A guest finds
 * the switches and the account entries disabled. The contact, about and disclaimer entries must
 * start their screens, and the contact Intents must carry the app version and the user id. Every
 * test reaches settings through openSettings, which goes Home, then the drawer item, then the
 * Intent that Home recorded.
 */
package com.dravinor.witcher;

import static com.dravinor.witcher.AccountScreens.drawer;
import static com.dravinor.witcher.AccountScreens.home;
import static com.dravinor.witcher.AccountScreens.idle;
import static com.dravinor.witcher.AccountScreens.doc;
import static com.dravinor.witcher.AccountScreens.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dravinor.witcher.activites.settings.CallUsActivity;
import com.dravinor.witcher.activites.settings.SettingsActivity;
import com.dravinor.witcher.utils.SharedPrefHelper;
import com.google.android.material.switchmaterial.SwitchMaterial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AccountSettingsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Home → drawer "settings" → SettingsActivity, built from the Intent Home fired. */
    private SettingsActivity openSettings() {
        HomeActivity home = home();
        drawer(home, R.id.drawer_settings);
        // The activity is built from the Intent that Home recorded, because Robolectric only
        // records a start and does not run it. setup takes the screen through create to resume.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                next(home, SettingsActivity.class)).setup().get();
        // Lets the screen's loads finish so the switches hold their stored states before they are
        // read.
        idle();
        return settings;
    }

    /**
     * Reads the user's document again on each call through doc, so before and after are separate
     * snapshots. The cast gives null if the field is absent.
     */
    private Map<?, ?> storedSettings() {
        return (Map<?, ?>) doc("users/user1").get("settings");
    }

    @Test
    public void eachSwitchWritesItsSettingAndTheMirroredPrefs() {
        TestUsers.signIn(context, "user1");
        SettingsActivity settings = openSettings();

        SwitchMaterial ecchi = settings.findViewById(R.id.ecchi_switch);
        assertFalse(ecchi.isChecked());
        // Each switch is clicked exactly once, so every stored flag must end as the negation of
        // its value in before. A switch that writes nothing, or writes twice, fails the check
        // below.
        int[] ids = {R.id.switch2, R.id.ecchi_switch, R.id.fav_switch, R.id.reviews_switch,
                R.id.comments_switch, R.id.comments_notif_switch, R.id.reviews_notif_switch,
                R.id.news_notif_switch};
        String[] fields = {"save_watched_episodes", "hide_ecchi_anime", "show_fav_to_users",
                "show_reviews_to_users", "show_comments_to_users", "comments_notif",
                "reviews_notif", "news_notif"};
        Map<?, ?> before = storedSettings();
        for (int id : ids) {
            SwitchMaterial box = settings.findViewById(id);
            // When signed in, every switch must be enabled, which is the opposite of what the
            // guest test expects.
            assertTrue(box.isEnabled());
            box.performClick();
        }
        // One idle after all the clicks lets every write land before the settings map is read
        // again.
        idle();

        Map<?, ?> after = storedSettings();
        for (String field : fields) {
            // The field name serves as the failure message. before.get(field) must hold a Boolean,
            // or the unboxing cast throws.
            assertEquals(field, !(Boolean) before.get(field), after.get(field));
        }
        // The local prefs mirror the new values: hide-ecchi, which was asserted off above, is now
        // true, and save-watched is now false.
        assertTrue(SharedPrefHelper.getBooleanData(context, SharedPrefHelper.HIDE_ECCHI_ANIME));
        assertFalse(SharedPrefHelper.getBooleanData(context, SharedPrefHelper.SAVE_WATCHED_EPISODES));

        // new-episodes notifications: the single-choice dialog stores the picked label
        settings.findViewById(R.id.notifications_setting).performClick();
        AlertDialog dialog = (AlertDialog)
                ShadowDialog.getLatestDialog();
        // Clicks row 0 of the single-choice list. The label it stores must then appear in three
        // places: Firestore, the prefs and the screen's text.
        dialog.getListView().performItemClick(null, 0, 0);
        idle();
        assertEquals("الكل", storedSettings().get("new_episodes_notif"));
        assertEquals("الكل", SharedPrefHelper.getStringData(context, SharedPrefHelper.new_episodes_notif));
        assertEquals("الكل", ((TextView) settings.findViewById(R.id.notif_setting_text)).getText().toString());
    }

    @Test
    public void aGuestFindsTheAccountSwitchesDisabled() {
        // There is no signIn here, so the screen runs as a guest.
        SettingsActivity settings = openSettings();

        for (int id : new int[]{R.id.switch2, R.id.ecchi_switch, R.id.fav_switch, R.id.reviews_switch,
                R.id.comments_switch, R.id.comments_notif_switch, R.id.reviews_notif_switch,
                R.id.news_notif_switch}) {
            assertFalse(settings.findViewById(id).isEnabled());
        }
        assertFalse(settings.findViewById(R.id.notifications_setting).isEnabled());
        assertFalse(settings.findViewById(R.id.edit_user_info_settings).isEnabled());
    }

    @Test
    public void contactCarriesTheVersionAndUserIdAndAboutShowsTheVersion() {
        TestUsers.signIn(context, "user1");
        SettingsActivity settings = openSettings();

        // Each entry's click is followed by next, which fails unless that entry started exactly
        // the named activity.
        settings.findViewById(R.id.call_us_setting).performClick();
        CallUsActivity callUs = Robolectric.buildActivity(CallUsActivity.class,
                next(settings, CallUsActivity.class)).setup().get();

        callUs.findViewById(R.id.card_email).performClick();
        // The email card starts a chooser that wraps an ACTION_SEND Intent. The recipient array
        // and the body text are on that inner Intent.
        Intent chooser = shadowOf(callUs).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("contact@mail.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String body = email.getStringExtra(Intent.EXTRA_TEXT);
        // The body must carry both the version string and the user-id line. The body itself is the
        // failure message.
        assertTrue(body, body.contains("1.4.9") && body.contains("معرف المستخدم: user1"));

        callUs.findViewById(R.id.card_telegram).performClick();
        Intent telegram = shadowOf(callUs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, telegram.getAction());
        Uri link = telegram.getData();
        // The Telegram card starts an ACTION_VIEW of a link whose host is checked. Its text query
        // parameter must repeat the same version and user id.
        assertEquals("t.me", link.getHost());
        String text = link.getQueryParameter("text");
        assertTrue(text, text.contains("1.4.9") && text.contains("معرف المستخدم: user1"));

        settings.findViewById(R.id.about_app_setting).performClick();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class,
                next(settings, AboutActivity.class)).setup().get();
        assertEquals("اصدار التطبيق : 1.4.9",
                ((TextView) about.findViewById(R.id.app_version_text_view)).getText().toString());

        settings.findViewById(R.id.free_responsibility_setting).performClick();
        // The test checks only that the disclaimer screen is started; it does not build it.
        next(settings, FreeResActivity.class);
    }
}
