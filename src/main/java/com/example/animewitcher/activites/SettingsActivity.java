/*
 * Settings screen that binds its rows and switches, shows the stored preferences in them, and
 * writes each change to the signed-in user's Firestore document under users/<id>, to local shared
 * preferences through SharedPrefHelper, or to both. onCreate reads the stored user id first. With
 * an id, it starts an asynchronous fetch whose result later sets the switches through updateViews.
 * Without one, it disables the account-bound controls. The four choice dialogs share one pattern:
 * a label array plus an int field holding the pre-selected index, which onCreate or the
 * set...Setting helpers derive from the stored label text. Profile switches send dotted field
 * paths, so each write changes only one nested settings field.
 */
package com.example.animewitcher.activites;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.example.animewitcher.AboutActivity;
import com.example.animewitcher.FreeResActivity;
import com.example.animewitcher.R;
import com.example.animewitcher.activites.settings.CallUsActivity;
import com.example.animewitcher.models.user_models.UserModel;
import com.example.animewitcher.user.EditUserInfoActivity;
import com.example.animewitcher.utils.SharedPrefHelper;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;
import java.util.Map;

public class SettingsActivity extends AppCompatActivity {
    private RelativeLayout website, callUs, shareApp, freeRes, privacyPolicy, aboutApp,
            notifSetting, playerSetting, playerSeekSetting, appearanceSetting;
    private TextView editDefaultPlayerSettingText, notifSettingText, playerSeekSettingText,
            editAppearanceSettingText, editInfoSettingText;
    private SwitchMaterial saveEpisodesSwitch, favSwitch, reviewsSwitch, commentsSwitch,
            ecchiSwitch, commentsNotifSwitch, reviewsNotifSwitch, newsNotifSwitch;
    /**
     * Label arrays for the dialogs, rebuilt each time their dialog opens. Preferences store the
     * label text itself, so the index order here must match the mappings in onCreate,
     * setPlayerSetting and setAppearanceSetting.
     */
    private String[] listItems, listItems2, listItems3, appearanceListItems;
    /**
     * Pre-selected row for each dialog. 0 is also what remains when a stored value matches no
     * case, so a missing or unknown value shows the first option checked.
     */
    private int checkedItem = 0, checkedItem2 = 0, checkedItem3 = 0, appearanceCheckedItem = 0;
    private RelativeLayout editInfoSettingsLayout;
    /**
     * Read once in onCreate. Every Firestore write below is skipped when it is null or empty, so
     * without an id only local preferences change.
     */
    private String userId;
    /**
     * Set only by the loadUserData callback and null until that fetch succeeds. The edit-info row
     * forwards whatever value it holds at click time.
     */
    private UserModel userModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Must be read before the view setup below, since the null test on it decides whether the
        // switches load remote state or get disabled.
        userId = SharedPrefHelper.getUserId(this);

        initToolbar();

        website = (RelativeLayout) findViewById(R.id.website_setting);
        callUs = (RelativeLayout) findViewById(R.id.call_us_setting);
        shareApp = (RelativeLayout) findViewById(R.id.share_setting);
        freeRes = (RelativeLayout) findViewById(R.id.free_responsibility_setting);
        privacyPolicy = (RelativeLayout) findViewById(R.id.privacy_policy_setting);
        aboutApp = (RelativeLayout) findViewById(R.id.about_app_setting);
        notifSetting = (RelativeLayout) findViewById(R.id.notifications_setting);
        notifSettingText = (TextView) findViewById(R.id.notif_setting_text);
        playerSetting = (RelativeLayout) findViewById(R.id.player_setting);
        playerSeekSetting = (RelativeLayout) findViewById(R.id.player_seek_time_setting);
        editDefaultPlayerSettingText = (TextView) findViewById(R.id.player_setting_text);
        playerSeekSettingText = (TextView) findViewById(R.id.player_seek_time_setting_text);
        appearanceSetting = (RelativeLayout) findViewById(R.id.appearance_setting);
        editAppearanceSettingText = (TextView) findViewById(R.id.appearance_setting_text);
        favSwitch = findViewById(R.id.fav_switch);
        saveEpisodesSwitch = findViewById(R.id.switch2);
        ecchiSwitch = findViewById(R.id.ecchi_switch);
        reviewsSwitch = findViewById(R.id.reviews_switch);
        commentsSwitch = findViewById(R.id.comments_switch);
        newsNotifSwitch = findViewById(R.id.news_notif_switch);
        editInfoSettingsLayout = (RelativeLayout) findViewById(R.id.edit_user_info_settings);
        editInfoSettingText = (TextView) findViewById(R.id.edit_user_info_settings_text);
        commentsNotifSwitch = findViewById(R.id.comments_notif_switch);
        reviewsNotifSwitch = findViewById(R.id.reviews_notif_switch);

        // The fetch is asynchronous. The switches keep their layout defaults until the callback
        // runs, which is after the listeners below are attached.
        if (userId != null){
            loadUserData();
        }else {
            // Without an id, the eight switches and the two account rows are disabled and their
            // labels greyed, since their changes are written to the user document.
            favSwitch.setEnabled(false);
            saveEpisodesSwitch.setEnabled(false);
            ecchiSwitch.setEnabled(false);
            reviewsSwitch.setEnabled(false);
            commentsSwitch.setEnabled(false);
            newsNotifSwitch.setEnabled(false);
            commentsNotifSwitch.setEnabled(false);
            reviewsNotifSwitch.setEnabled(false);
            notifSetting.setEnabled(false);
            notifSettingText.setTextColor(getResources().getColor(R.color.grey3));
            editInfoSettingsLayout.setEnabled(false);
            editInfoSettingText.setTextColor(getResources().getColor(R.color.grey3));
        }

        // The stored label is matched back to its position in listItems, and any label other than
        // the first two maps to index 2. For example, a stored second label gives checkedItem 1,
        // so that row is pre-checked when the dialog opens.
        if (SharedPrefHelper.getStringData(this, "new_episodes_notif") != null){
            String notifType = SharedPrefHelper.getStringData(this, "new_episodes_notif");
            if (notifType.equals("الكل")){
                checkedItem = 0;
            }else if (notifType.equals("المفضلة")){
                checkedItem = 1;
            }else {
                checkedItem = 2;
            }
            notifSettingText.setText(notifType);
        }

        // Maps the stored number of seconds to its index in listItems3; for example, "20" gives 3.
        // A value outside the six cases leaves checkedItem3 at 0 but is still shown as text.
        if (SharedPrefHelper.getStringData(this, "seek_time") != null){
            String seekTime = SharedPrefHelper.getStringData(this, "seek_time");
            switch (seekTime) {
                case "5":
                    checkedItem3 = 0;
                    break;
                case "10":
                    checkedItem3 = 1;
                    break;
                case "15":
                    checkedItem3 = 2;
                    break;
                case "20":
                    checkedItem3 = 3;
                    break;
                case "30":
                    checkedItem3 = 4;
                    break;
                case "60":
                    checkedItem3 = 5;
                    break;
            }
            playerSeekSettingText.setText(seekTime);
        }

        // Switch listeners fire on any state change, including the setChecked calls in
        // updateViews. So a loaded value that differs from the layout default is also passed
        // straight back through the matching update method.
        favSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateFavSwitch(isChecked);
            }
        });

        saveEpisodesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateEpisodesSwitch(isChecked);
            }
        });

        ecchiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateEcchiSwitch(isChecked);
            }
        });

        // These four rows only open a dialog. The dialog's item handler, not this listener, stores
        // the choice.
        notifSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSingleChoiceDialog();
            }
        });

        playerSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSingleChoiceDialog2();
            }
        });

        playerSeekSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSingleChoiceDialog3();
            }
        });

        appearanceSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAppAppearanceDialog();
            }
        });

        editInfoSettingsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, EditUserInfoActivity.class);
                intent.putExtra("user_model", userModel);
                startActivity(intent);
            }
        });

        reviewsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateReviewsSwitch(isChecked);
            }
        });

        commentsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateCommentsSwitch(isChecked);
            }
        });

        commentsNotifSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The dotted path targets one field inside the nested settings map, so the other
                // settings fields in the document are left as they are.
                updateNotifSwitch("settings.comments_notif", isChecked);
            }
        });

        reviewsNotifSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateNotifSwitch("settings.reviews_notif", isChecked);
            }
        });

        newsNotifSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateNotifSwitch("settings.news_notif", isChecked);
            }
        });

        website.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBrowser();
            }
        });

        callUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, CallUsActivity.class);
                startActivity(intent);
            }
        });

        shareApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });

        freeRes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, FreeResActivity.class);
                startActivity(intent);
            }
        });

        privacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        aboutApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, AboutActivity.class);
                startActivity(intent);
            }
        });

        // Runs after the listeners are set. Both helpers only fill label text and indices, and
        // each catches every exception internally.
        setPlayerSetting();
        setAppearanceSetting();
    }

    /**
     * Seek-time picker. Tapping a row saves the bare number under seek_time, the form onCreate
     * matches, while the shown label gets a suffix appended. The dialog closes on the first tap;
     * there is no confirm button.
     */
    private void openSingleChoiceDialog3() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("اختر ");
        listItems3 = new String[]{"5", "10", "15", "20", "30", "60"};

        alertDialog.setSingleChoiceItems(listItems3, checkedItem3, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                checkedItem3 = which;
                SharedPrefHelper.saveStringData(SettingsActivity.this, "seek_time", listItems3[checkedItem3]);
                playerSeekSettingText.setText(listItems3[which] + " ثواني");
                dialog.dismiss();
            }
        });

        alertDialog.setNegativeButton("الغاء", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog customAlertDialog = alertDialog.create();

        customAlertDialog.show();
    }

    /**
     * Shared by the three notification switches. The write has no completion listener and keeps no
     * local copy, unlike the ecchi and saved-episodes switches.
     */
    private void updateNotifSwitch(String notifType, boolean check) {
        Map<String, Object> map = new HashMap<>();
        map.put(notifType, check);
        if (userId != null && !userId.equals("")) {
            FirebaseFirestore.getInstance().document("users/" + userId).update(map);
        }
    }

    /**
     * The local flag under HIDE_ECCHI_ANIME is written only after Firestore reports success, so a
     * failed update leaves the local flag at its previous value.
     */
    private void updateEcchiSwitch(boolean check) {
        Map<String, Object> map = new HashMap<>();
        map.put("settings.hide_ecchi_anime", check);
        if (userId != null && !userId.equals("")) {
            FirebaseFirestore.getInstance().document("users/" + userId).update(map)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()){
                                SharedPrefHelper.saveBooleanData(SettingsActivity.this, SharedPrefHelper.HIDE_ECCHI_ANIME, check);
                            }
                        }
                    });
        }
    }

    /**
     * Switching on a null String throws NullPointerException. Here that and any other exception
     * are swallowed, so with nothing stored appearanceCheckedItem stays 0 and the label keeps its
     * layout text.
     */
    private void setAppearanceSetting() {
        try{
            switch (SharedPrefHelper.getStringData(this, "default_appearance")){
                case "مظهر النظام":
                    appearanceCheckedItem = 0;
                    editAppearanceSettingText.setText("مظهر النظام");
                    break;
                case "ليلي":
                    appearanceCheckedItem = 1;
                    editAppearanceSettingText.setText("ليلي");
                    break;
                case "فاتح":
                    appearanceCheckedItem = 2;
                    editAppearanceSettingText.setText("فاتح");
                    break;
            }
        }catch (Exception e){

        }
    }

    /**
     * Same mapping as setAppearanceSetting, but the catch explicitly resets to index 0 and its
     * label, so a missing stored value shows the first player option. A non-null value that
     * matches no case leaves both untouched.
     */
    private void setPlayerSetting() {
        try{
            switch (SharedPrefHelper.getStringData(this, "default_player_version2")){
                case "السؤال كل مرة":
                    checkedItem2 = 0;
                    editDefaultPlayerSettingText.setText("السؤال كل مرة");
                    break;
                case "المشغل السريع":
                    checkedItem2 = 1;
                    editDefaultPlayerSettingText.setText("المشغل السريع");
                    break;
                case "مشغل MX Player":
                    checkedItem2 = 2;
                    editDefaultPlayerSettingText.setText("مشغل MX Player");
                    break;
            }
        }catch (Exception e){
            checkedItem2 = 0;
            editDefaultPlayerSettingText.setText("السؤال كل مرة");
        }
    }

    /**
     * Changes one nested field in the user document. Nothing is stored locally and the result of
     * the write is not observed; updateReviewsSwitch and updateCommentsSwitch follow the same
     * form.
     */
    private void updateFavSwitch(boolean check) {
        Map<String, Object> map = new HashMap<>();
        map.put("settings.show_fav_to_users", check);

        if (userId != null && !userId.equals("")){
            FirebaseFirestore.getInstance().document("users/" + userId).update(map);
        }
    }

    private void updateReviewsSwitch(boolean check) {
        Map<String, Object> map = new HashMap<>();
        map.put("settings.show_reviews_to_users", check);

        if (userId != null && !userId.equals("")){
            FirebaseFirestore.getInstance().document("users/" + userId).update(map);
        }
    }

    private void updateCommentsSwitch(boolean check) {
        Map<String, Object> map = new HashMap<>();
        map.put("settings.show_comments_to_users", check);

        if (userId != null && !userId.equals("")){
            FirebaseFirestore.getInstance().document("users/" + userId).update(map);
        }
    }

    /**
     * Same confirm-then-cache order as updateEcchiSwitch, storing the flag under
     * SAVE_WATCHED_EPISODES only after a successful write.
     */
    private void updateEpisodesSwitch(boolean check) {
        Map<String, Object> map = new HashMap<>();
        map.put("settings.save_watched_episodes", check);

        if (userId != null && !userId.equals("")) {
            FirebaseFirestore.getInstance().document("users/" + userId).update(map)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()){
                                SharedPrefHelper.saveBooleanData(SettingsActivity.this, SharedPrefHelper.SAVE_WATCHED_EPISODES, check);
                            }
                        }
                    });
        }
    }

    /**
     * Reads users/<userId> once. Task listeners added without an executor run on the main thread,
     * so updateViews may touch views directly. A failure, a missing document or absent settings
     * does nothing, leaving the switches at their layout defaults.
     */
    private void loadUserData() {
        FirebaseFirestore.getInstance().document("users/" + userId).get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        if (task.isSuccessful() && task.getResult() != null){
                            userModel = task.getResult().toObject(UserModel.class);
                            // updateViews dereferences getSettings() on every line, so both null
                            // checks must pass before calling it.
                            if (userModel != null && userModel.getSettings() != null) {
                                updateViews();
                            }
                        }
                    }
                });
    }

    /**
     * Each setChecked that changes a switch's state triggers that switch's listener. The listener
     * sends the same value back to Firestore and, for the ecchi and episodes switches, refreshes
     * the local flag.
     */
    private void updateViews() {
        favSwitch.setChecked(userModel.getSettings().isShow_fav_to_users());
        reviewsSwitch.setChecked(userModel.getSettings().isShow_reviews_to_users());
        commentsSwitch.setChecked(userModel.getSettings().isShow_comments_to_users());
        saveEpisodesSwitch.setChecked(userModel.getSettings().isSave_watched_episodes());
        ecchiSwitch.setChecked(userModel.getSettings().isHide_ecchi_anime());
        commentsNotifSwitch.setChecked(userModel.getSettings().isComments_notif());
        reviewsNotifSwitch.setChecked(userModel.getSettings().isReviews_notif());
        newsNotifSwitch.setChecked(userModel.getSettings().isNews_notif());
    }

    /**
     * New-episode notification picker. The choice updates checkedItem and the label at once, then
     * goes to Firestore; the local copy is written only when that write succeeds.
     */
    private void openSingleChoiceDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("اختر ");
        listItems = new String[]{"الكل", "المفضلة", "غير مفعل"};

        alertDialog.setSingleChoiceItems(listItems, checkedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                checkedItem = which;
                notifSettingText.setText(listItems[which]);
                updateUserSettings("settings.new_episodes_notif", listItems[which]);
                dialog.dismiss();
            }
        });

        alertDialog.setNegativeButton("الغاء", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog customAlertDialog = alertDialog.create();

        customAlertDialog.show();
    }

    private void openSingleChoiceDialog2() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("اختر ");
        listItems2 = new String[]{"السؤال كل مرة", "المشغل السريع", "مشغل MX Player"};

        alertDialog.setSingleChoiceItems(listItems2, checkedItem2, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                checkedItem2 = which;
                // Saved as the label text under the key setPlayerSetting reads, so renaming a
                // label here without renaming its case there loses the saved choice on the next
                // start.
                SharedPrefHelper.saveStringData(SettingsActivity.this, "default_player_version2", listItems2[checkedItem2]);
                editDefaultPlayerSettingText.setText(listItems2[which]);
                dialog.dismiss();
            }
        });

        alertDialog.setNegativeButton("الغاء", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog customAlertDialog = alertDialog.create();

        customAlertDialog.show();
    }

    /**
     * Maps row index to night mode: 0 follows the system, 1 forces dark, 2 forces light. The label
     * is saved so setAppearanceSetting can restore the index next time.
     */
    private void openAppAppearanceDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("اختر المظهر");
        appearanceListItems = new String[]{"مظهر النظام", "ليلي", "فاتح"};

        alertDialog.setSingleChoiceItems(appearanceListItems, appearanceCheckedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                appearanceCheckedItem = which;
                if (which == 0) {
                    // setDefaultNightMode applies to the whole app, and AppCompat may recreate
                    // running activities to apply the new mode.
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                }else if (which == 1){
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                }else{
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                }
                editAppearanceSettingText.setText(appearanceListItems[which]);
                SharedPrefHelper.saveStringData(SettingsActivity.this, "default_appearance", appearanceListItems[which]);
                dialog.dismiss();
            }
        });

        alertDialog.setNegativeButton("الغاء", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog customAlertDialog = alertDialog.create();
        // The dialog's buttons are only available once it is shown, so the negative button's text
        // colour is set in the show callback rather than right after create().
        customAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                customAlertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.textColor));
            }
        });

        customAlertDialog.show();
    }

    /**
     * updateValue is what gets sent, but the success callback caches listItems[checkedItem]. The
     * two agree because openSingleChoiceDialog sets checkedItem to the same choice before calling
     * this.
     */
    private void updateUserSettings(String updateKey, String updateValue) {
        Map<String, Object> map = new HashMap<>();
        map.put(updateKey, updateValue);
        if (userId != null && !userId.equals("")) {
            FirebaseFirestore.getInstance().document("users/" + userId).update(map)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()){
                                SharedPrefHelper.saveStringData(SettingsActivity.this, SharedPrefHelper.new_episodes_notif, listItems[checkedItem]);
                            }
                        }
                    });
        }
    }

    /**
     * The navigation icon finishes the activity, returning to whichever screen started it.
     */
    private void initToolbar() {
        MaterialToolbar toolbar = findViewById(R.id.material_toolbar);
        toolbar.setTitle("الاعدادات");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Builds plain text from a leading newline and mark, the app name, a blank line and the site
     * link, then routes it through a chooser. Any exception is swallowed, so a failure shows
     * nothing.
     */
    public void share() {
        try {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
            StringBuilder builder = new StringBuilder("");
            String text = builder.append("\nِ").append(getResources().getString(R.string.app_name)).append("\n\n").toString();
            String shareText = text + "https://www.streamapp.example";
            share.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(Intent.createChooser(share, getString(R.string.choose_app_to_share)));
        } catch (Exception e) {

        }
    }

    /**
     * First asks for one specific browser by explicit component with the launcher category. When
     * that component is not installed, startActivity throws ActivityNotFoundException, and the
     * generic ACTION_VIEW intent lets the system pick any handler for the URL.
     */
    private void openBrowser() {
        String url = "http://www.streamapp.example";
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setComponent(ComponentName.unflattenFromString("com.android.chrome/com.android.chrome.Main"));
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            //If Chrome not found then open with default browser
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
        }
    }
}
