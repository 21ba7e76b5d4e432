/*
 * Robolectric tests of the profile editor reached from user1's own profile. They cover a failed
 * then successful save, an editor started with a null model, and the thirty-day lock on the name.
 * openEditor stores the profile activity and the editor's start intent in fields, so the editor's
 * result can later go back to that same profile. Data writes and listeners settle only in idle(),
 * so each action that touches data is followed by it.
 */
package com.dravinor.witcher;

import static com.dravinor.witcher.AccountScreens.favouriteAnime;
import static com.dravinor.witcher.AccountScreens.ownProfile;
import static com.dravinor.witcher.AccountScreens.idle;
import static com.dravinor.witcher.AccountScreens.chooseInPopup;
import static com.dravinor.witcher.AccountScreens.doc;
import static com.dravinor.witcher.AccountScreens.rows;
import static com.dravinor.witcher.AccountScreens.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.dravinor.witcher.activites.user.EditUserInfoActivity;
import com.dravinor.witcher.activites.user.UserProfileActivity;
import com.dravinor.witcher.models.user_models.UserModel;
import com.dravinor.witcher.utils.SharedPrefHelper;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AccountEditProfileTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private UserProfileActivity profile;
    private Intent editRequest;

    @Before
    public void signedInWithSixFavourites() {
        // Six favourites on increasing days, one more than the profile preview shows, so the
        // reload check can show the preview stays capped.
        for (int i = 1; i <= 6; i++) {
            favouriteAnime("user1", "acc_anime_" + i, "Account Anime " + i, i);
        }
        TestUsers.signIn(context, "user1");
    }

    private void nameChangedDaysAgo(int days) {
        FirebaseFirestore.getInstance().document("users/user1").update(Collections.singletonMap(
                "last_name_change_date", new Timestamp(new Date(System.currentTimeMillis() - days * 86400000L))));
        idle();
    }

    /** Home → the drawer's avatar → own profile → menu "edit account". */
    private EditUserInfoActivity openEditor() {
        profile = ownProfile();
        profile.findViewById(R.id.profile_more_icon).performClick();
        // The first popup entry opens the editor; it is then built from the exact intent the
        // profile started.
        chooseInPopup(0);
        // Kept so the editor's result can be delivered to the profile as the answer to this
        // request.
        editRequest = next(profile, EditUserInfoActivity.class);
        EditUserInfoActivity edit = Robolectric.buildActivity(EditUserInfoActivity.class, editRequest)
                .setup().get();
        idle();
        return edit;
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Answers the gallery picker with a picture file, then the crop screen with its own result. */
    private void pickPicture(EditUserInfoActivity edit) throws IOException {
        // Five bytes are enough for the picked file; the later check that the stored picture is 5
        // bytes long traces this file through the crop and the upload.
        File picture = new File(context.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(new byte[]{1, 2, 3, 4, 5});
        }
        edit.findViewById(R.id.user_image).performClick();
        Intent gallery = shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, gallery.getAction());
        // Answering the chooser with the file URI makes the editor start the crop screen next.
        shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent cropRequest = next(edit, CropImageActivity.class);
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropRequest).setup().get();
        // The crop activity's own result code and intent are forwarded unchanged.
        shadowOf(edit).receiveResult(cropRequest, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        idle();
    }

    @Test
    public void aFutureBirthYearIsRefusedAndTheRestIsSavedAndReloaded() throws IOException {
        EditUserInfoActivity edit = openEditor();
        assertEquals("Witcher Fan", ((TextView) edit.findViewById(R.id.edit_user_info_username)).getText().toString());
        assertTrue(edit.findViewById(R.id.edit_user_info_username).isEnabled());

        // 2030 is outside the range the toast names, so the save must be refused, the stored birth
        // year must stay at its seeded 2000, and the editor must stay open.
        type(edit, R.id.edit_user_info_birth_date, "2030");
        edit.findViewById(R.id.save_data_btn).performClick();
        idle();
        assertEquals("سنة الميلاد يجب ان تكون بين 1970 الي 2020", ShadowToast.getTextOfLatestToast());
        assertEquals("2000", doc("users/user1").getString("birth_date"));
        assertFalse(edit.isFinishing());

        type(edit, R.id.edit_user_info_birth_date, "1995");
        type(edit, R.id.edit_user_info_username, "New Witcher");
        type(edit, R.id.edit_user_info_bio, "نبذة جديدة");
        type(edit, R.id.edit_user_info_country, "المغرب");
        pickPicture(edit);
        edit.findViewById(R.id.save_data_btn).performClick();
        idle();

        DocumentSnapshot user = doc("users/user1");
        assertEquals("New Witcher", user.getString("user_name"));
        assertEquals("نبذة جديدة", user.getString("bio"));
        assertEquals("المغرب", user.getString("country"));
        assertEquals("1995", user.getString("birth_date"));
        File stored = new File(Uri.parse(user.getString("pic_uri")).getPath());
        // Only the folder path and the profile_image_ prefix are checked; the rest of the file
        // name is free.
        assertTrue(stored.getPath(), stored.getPath().contains("firebase_storage/users_ver2/user1/profile_image_"));
        assertEquals(5, stored.length());
        // The new name is also written into a settings subdocument and local preferences, and the
        // local pic_uri must equal the stored one.
        assertEquals("New Witcher", doc("users/user1/settings/user_data_update").getString("name"));
        assertEquals("New Witcher", SharedPrefHelper.getStringData(context, SharedPrefHelper.user_name));
        assertEquals(user.getString("pic_uri"), SharedPrefHelper.getStringData(context, SharedPrefHelper.pic_uri));
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

        // the profile reloads after the edit: new name, and still the five newest favourites
        shadowOf(profile).receiveResult(editRequest, shadowOf(edit).getResultCode(), null);
        idle();
        assertEquals("New Witcher", ((TextView) profile.findViewById(R.id.user_name_text)).getText().toString());
        assertEquals(5, rows(profile.findViewById(R.id.user_profile_recycler1), R.id.anime_item_name).size());
    }

    @Test
    public void anEditorOpenedBeforeTheUserLoadsShowsAnEmptyForm() {
        // Settings passes a null model when tapped before the user document arrives.
        EditUserInfoActivity edit = Robolectric.buildActivity(EditUserInfoActivity.class,
                new Intent(context, EditUserInfoActivity.class).putExtra("user_model", (UserModel) null)).setup().get();
        // idle() lets any pending load callbacks run before the field is read.
        idle();
        assertEquals("", ((EditText) edit.findViewById(R.id.edit_user_info_username)).getText().toString());
    }

    @Test
    public void theNameLocksForThirtyDaysAfterAChange() {
        // Five days after a change the field is disabled, and the toast gives the rest of the
        // lock, 30 - 5 = 25 days.
        nameChangedDaysAgo(5);
        EditUserInfoActivity edit = openEditor();
        assertFalse(edit.findViewById(R.id.edit_user_info_username).isEnabled());
        assertEquals("يمكنك تغيير الاسم بعد 25 يوم", ShadowToast.getTextOfLatestToast());
        edit.finish();

        // 31 days is past the lock, so an editor opened from a fresh profile has the field
        // enabled.
        nameChangedDaysAgo(31);
        edit = openEditor();
        assertTrue(edit.findViewById(R.id.edit_user_info_username).isEnabled());
    }
}
