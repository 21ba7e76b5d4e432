/*
 * Drives the account screens end to end under Robolectric, usually starting as a guest whom Home
 * forwards to the social sign-in screen. Each step types into fields or clicks, then checks the
 * visible texts, an input's error, the latest dialog, the FirebaseAuth current user, the stored
 * preferences and the next started Intent. No screen is followed by itself: next() reads the
 * Intent an activity started and builds that screen, so every hop in a flow is an explicit step.
 * Clicks are followed by idle() so asynchronous results have landed before the assertions run. The
 * profile tests skip the sign-in screens and start from a seeded user2.
 */
package com.dravinor.witcher.activites.user;

import static com.dravinor.witcher.TestScreens.chooseInPopup;
import static com.dravinor.witcher.TestScreens.confirm;
import static com.dravinor.witcher.TestScreens.doc;
import static com.dravinor.witcher.TestScreens.home;
import static com.dravinor.witcher.TestScreens.idle;
import static com.dravinor.witcher.TestScreens.popup;
import static com.dravinor.witcher.TestScreens.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dravinor.witcher.HomeActivity;
import com.dravinor.witcher.R;
import com.dravinor.witcher.TestScreens;
import com.dravinor.witcher.TestUsers;
import com.dravinor.witcher.utils.SharedPrefHelper;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class SignInFlowTest {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Builds the screen that {@code from} started last, checked against its class. */
    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        // Takes the Intent that TestScreens.next returns for the screen started by from and builds
        // cls with it, so the caller gets a live screen of type T rather than just an Intent.
        return start(cls, TestScreens.next(from, cls));
    }

    /** Google's client answers the picker's sign-out on its own thread; waits for the picker. */
    private static Intent startedLater(Activity from) throws InterruptedException {
        Intent intent = null;
        // At most 100 rounds of 50 ms, about 5 s in all. Each round idles and checks again, and
        // the loop stops as soon as an Intent appears. If none appears, null is returned, and the
        // caller asserts against that.
        for (int i = 0; i < 100 && intent == null; i++) {
            Thread.sleep(50);
            idle();
            intent = shadowOf(from).getNextStartedActivity();
        }
        return intent;
    }

    private static void type(Activity activity, int inputId, String text) {
        View view = activity.findViewById(inputId);
        // The id may name a TextInputLayout wrapper or the EditText itself; any other view type
        // makes the cast throw ClassCastException.
        EditText edit = view instanceof TextInputLayout ? ((TextInputLayout) view).getEditText() : (EditText) view;
        edit.setText(text);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling after the click lets listeners that post work or wait on Firebase tasks finish
        // before the caller asserts.
        idle();
    }

    private static List<String> texts(View view, List<String> out) {
        // Depth-first walk, in child order, collecting the text of every shown TextView, which
        // includes buttons and edit fields. Views under a hidden ancestor are still visited but
        // add nothing, since isShown checks the whole ancestor chain.
        if (view instanceof TextView && view.isShown()) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    private static List<String> screen(Activity activity) {
        // Starts from the decor view, so the toolbar and all window content are searched. Dialogs
        // have their own windows and are not included.
        return texts(activity.getWindow().getDecorView(), new ArrayList<>());
    }

    private static String error(Activity activity, int inputId) {
        // The cast means inputId must name the TextInputLayout, not its EditText. The result is
        // null when no error is set.
        CharSequence error = ((TextInputLayout) activity.findViewById(inputId)).getError();
        return error == null ? null : error.toString();
    }

    private static String userDocId() {
        // Null after a refused sign-in or a sign-out, as the tests assert.
        return SharedPrefHelper.getStringData(app(), SharedPrefHelper.user_doc_id);
    }

    /** A guest opens the app; Home sends them to the social sign-in screen. */
    private static SocialSignInActivity openSignInAsGuest() {
        return next(home(), SocialSignInActivity.class);
    }

    @Test
    public void emailSignInHoldsThroughHomeAndAWrongPasswordIsRefused() {
        SocialSignInActivity social = openSignInAsGuest();
        click(social, R.id.sign_in_text);
        SignInActivity signIn = next(social, SignInActivity.class);

        type(signIn, R.id.sign_in_email_input, "user1@example.com");
        type(signIn, R.id.sign_in_pass_input, "password9");
        // The first attempt uses the wrong password9. It must show email_pass_not_true and leave
        // no Firebase user, no stored doc id and no started screen.
        click(signIn, R.id.sign_in_btn);
        assertTrue(screen(signIn).contains(signIn.getString(R.string.email_pass_not_true)));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(userDocId());
        assertNull(shadowOf(signIn).getNextStartedActivity());

        // The same activity is reused for the retry, showing that a refused attempt leaves the
        // form usable.
        type(signIn, R.id.sign_in_pass_input, "password1");
        click(signIn, R.id.sign_in_btn);
        assertEquals("user1", FirebaseAuth.getInstance().getCurrentUser().getUid());
        HomeActivity home = next(signIn, HomeActivity.class);

        // The prefs are checked after Home has been built, so they show that Home kept the
        // signed-in session.
        assertEquals("user1", userDocId());
        assertTrue(SharedPrefHelper.getBooleanData(app(), SharedPrefHelper.logged_in));
        NavigationView drawer = home.findViewById(R.id.nav_view);
        // Header 0 is the drawer header. Tapping its profile image must open UserProfileActivity
        // with view_type same_user, the own-profile mode.
        drawer.getHeaderView(0).findViewById(R.id.drawer_profile_image_layout).performClick();
        idle();
        Intent profile = shadowOf(home).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("same_user", profile.getStringExtra("view_type"));
    }

    @Test
    public void signUpVerifiesThenSignsInWithTheNewAccount() {
        SocialSignInActivity social = openSignInAsGuest();
        click(social, R.id.sign_up_text);
        SignUpActivity signUp = next(social, SignUpActivity.class);

        type(signUp, R.id.sign_up_email_edit_text, "wt7.newcomer@gmail.com");
        type(signUp, R.id.sign_up_user_name_edit_text, "New Comer");
        // Five characters sets password_length_error and keeps register_btn disabled. Six
        // characters, typed next, pass the check.
        type(signUp, R.id.sign_up_password_edit_text, "12345");
        assertEquals(signUp.getString(R.string.password_length_error), error(signUp, R.id.sign_up_password_edit_text));
        assertFalse(signUp.findViewById(R.id.register_btn).isEnabled());

        type(signUp, R.id.sign_up_password_edit_text, "123456");
        click(signUp, R.id.register_btn);
        // The verification dialog shows while getCurrentUser is null, so sign-up alone leaves no
        // session.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("تأكيد البريد الالكتروني", ((TextView) dialog.findViewById(R.id.alert_header)).getText().toString());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // Confirming the dialog leads to the sign-in screen, where the new credentials are then
        // used.
        dialog.findViewById(R.id.confirm_button).performClick();
        SignInActivity signIn = next(signUp, SignInActivity.class);

        type(signIn, R.id.sign_in_email_input, "wt7.newcomer@gmail.com");
        type(signIn, R.id.sign_in_pass_input, "123456");
        click(signIn, R.id.sign_in_btn);
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        assertEquals("wt7.newcomer@gmail.com", user.getEmail());
        next(signIn, HomeActivity.class);
        // After sign-in, the stored doc id equals the Firebase uid, and the name typed at sign-up
        // comes back from preferences.
        assertEquals(user.getUid(), userDocId());
        assertEquals("New Comer", SharedPrefHelper.getStringData(app(), SharedPrefHelper.user_name));
    }

    @Test
    public void aNewGoogleUserGetsAUserDocumentUnderItsUid() throws InterruptedException {
        SocialSignInActivity social = openSignInAsGuest();
        click(social, R.id.google_sign_in_image);
        // The click is answered asynchronously, so the picker Intent is polled for rather than
        // read once.
        Intent picker = startedLater(social);
        assertNotNull(picker);

        // The ID token has three dot-separated parts. The middle part is the URL-safe, unpadded,
        // unwrapped Base64 of this JSON, carrying the email and name; the outer parts are the
        // fixed strings h and s.
        String payload = "{\"email\":\"wt7.googler@gmail.com\",\"name\":\"Google Fan\"}";
        String idToken = "h." + Base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + ".s";
        // The account handed back as the picker's result; its email and display name match the
        // token payload.
        GoogleSignInAccount account = GoogleSignInAccount.zab("g-wt7", idToken, "wt7.googler@gmail.com",
                "Google Fan", null, null, null, 4102444800L, "g-wt7", new HashSet<>());
        // Returning RESULT_OK with the account under the googleSignInAccount extra, for the picker
        // Intent, reaches the social screen's result handler. The following idle() lets the
        // Firebase sign-in complete.
        shadowOf(social).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        idle();

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        assertEquals("wt7.googler@gmail.com", user.getEmail());
        next(social, HomeActivity.class);
        assertEquals(user.getUid(), userDocId());
        // The new user's document is keyed by the Firebase uid and records sign_in_method google
        // and the Google display name.
        DocumentSnapshot userDoc = doc("users/" + user.getUid());
        assertEquals(user.getUid(), userDoc.getString("uid"));
        assertEquals("google", userDoc.getString("sign_in_method"));
        assertEquals("Google Fan", userDoc.getString("user_name"));
    }

    @Test
    public void restorePasswordRefusesAnEmptyEmailAndSendsTheResetForAKnownOne() {
        SocialSignInActivity social = openSignInAsGuest();
        click(social, R.id.sign_in_text);
        SignInActivity signIn = next(social, SignInActivity.class);
        click(signIn, R.id.restore_account_text);
        RestoreAccountActivity restore = next(signIn, RestoreAccountActivity.class);

        // Records the latest dialog before the click, so the empty-email case can show that no new
        // dialog appeared.
        Dialog before = ShadowDialog.getLatestDialog();
        click(restore, R.id.restore_account_btn);
        assertEquals(restore.getString(R.string.valid_email_required), error(restore, R.id.restore_account_email_input));
        // An empty email only sets valid_email_required on the field. Any dialog shown here would
        // replace the latest one and fail assertSame.
        assertSame(before, ShadowDialog.getLatestDialog());

        type(restore, R.id.restore_account_email_input, "user1@example.com");
        click(restore, R.id.restore_account_btn);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("تم إرسال رابط تغيير كلمة المرور", ((TextView) dialog.findViewById(R.id.alert_header)).getText().toString());
    }

    /** user2 signed in, on the own profile. */
    private static UserProfileActivity ownProfile() {
        // Signs user2 in directly, bypassing the sign-in screens, then opens the profile with the
        // same view_type the drawer header sends.
        TestUsers.signIn(app(), "user2");
        return start(UserProfileActivity.class, new Intent(app(), UserProfileActivity.class).putExtra("view_type", "same_user"));
    }

    /** Sends the change-password form with the current password given and the new one "newpass22". */
    private static void changePassword(ChangePasswordActivity password, String current) {
        type(password, R.id.current_password_edit, current);
        type(password, R.id.new_password_edit, "newpass22");
        type(password, R.id.confirm_password_edit, "newpass22");
        click(password, R.id.change_password_btn);
    }

    @Test
    public void changePasswordAndEmail() {
        UserProfileActivity profile = ownProfile();
        menu(profile, R.id.profile_menu_change_password);
        ChangePasswordActivity password = next(profile, ChangePasswordActivity.class);
        // A wrong current password shows the invalid-credentials text on the same screen. The
        // second call, with user2's seed password, succeeds.
        changePassword(password, "password9");
        assertTrue(screen(password).contains("بيانات تسجيل الدخول غير صحيحة"));
        changePassword(password, "password2");
        assertTrue(screen(password).contains("تم تغيير كلمة المرور بنجاح"));

        // The profile is still open, so its menu is used again. The email change must be confirmed
        // with newpass22, the password just set.
        menu(profile, R.id.profile_menu_change_email);
        ChangeEmailActivity email = next(profile, ChangeEmailActivity.class);
        type(email, R.id.new_email_edit, "wt7.user2@gmail.com");
        type(email, R.id.password_edit, "newpass22");
        click(email, R.id.change_email_btn);
        Dialog sent = ShadowDialog.getLatestDialog();
        assertTrue(sent.isShowing());
        // The email change ends in the same verification header as sign-up.
        assertEquals("تأكيد البريد الالكتروني", ((TextView) sent.findViewById(R.id.alert_header)).getText().toString());
    }

    @Test
    public void signOutClearsTheSessionAndThePrefsAndOpensHome() {
        UserProfileActivity profile = ownProfile();
        menu(profile, R.id.profile_menu_log_out);
        // confirm() answers the sign-out confirmation. After that, the users/user2 status, the
        // auth session, the doc id and the logged_in flag must all reflect the sign-out, and Home
        // must be the next screen.
        confirm();
        assertEquals("sign_out", doc("users/user2").getString("status"));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(userDocId());
        assertFalse(SharedPrefHelper.getBooleanData(app(), SharedPrefHelper.logged_in));
        assertEquals(HomeActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
    }

    /** Opens the profile's "more" menu and picks the item {@code itemId}. */
    private static void menu(Activity activity, int itemId) {
        activity.findViewById(R.id.profile_more_icon).performClick();
        idle();
        ListAdapter items = popup().getAdapter();
        // Items are matched by id, not position. If no id matches, nothing is chosen and the
        // caller's following next() fails.
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getItemId() == itemId) {
                chooseInPopup(i);
            }
        }
    }
}
