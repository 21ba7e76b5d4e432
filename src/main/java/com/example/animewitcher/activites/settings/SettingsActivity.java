/*
 * Shows the app's settings screen and keeps each choice in two places: the user's Firestore
 * document at users/<userId> and local storage through SharedPrefHelper. onCreate binds the views
 * and reads the stored user id. It then either starts an asynchronous Firestore load that fills
 * the switches, or disables the account-bound controls when there is no id. It restores the dialog
 * selections from SharedPrefHelper and attaches the click and switch listeners. Each single-choice
 * dialog keeps its selected index in a field, so that reopening it preselects the last choice. The
 * same index picks the label that is shown and saved.
 */
package com.example.animewitcher.activites.settings;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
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
import com.example.animewitcher.activites.user.EditUserInfoActivity;
import com.example.animewitcher.models.user_models.UserModel;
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

    /**
     * These switches mirror boolean fields under the settings map of the user document;
     * updateViews sets them from userModel once loadUserData succeeds.
     */
    private SwitchMaterial saveEpisodesSwitch, ecchiSwitch;
    /**
     * Null until loadUserData succeeds; it stays null when there is no user id or the read fails.
     */
    private UserModel userModel;
    private SwitchMaterial newsNotifSwitch;
    private TextView notifSettingText, editDefaultPlayerSettingText,playerSeekSettingText, editAppearanceSettingText, editInfoSettingText;
    private RelativeLayout website, callUs, shareApp, freeRes, privacyPolicy, aboutApp , notifSetting , playerSetting, appearanceSetting, playerSeekSetting, editInfoSettingsLayout;
    /**
     * Each label array is assigned when its dialog opens, and the matching checkedItem field
     * indexes into it.
     */
    private String[] listItems;
    private String[] listItems2;
    private String[] listItems3;
    /**
     * Index into listItems, set from the saved new_episodes_notif label in onCreate and updated on
     * each pick; updateUserSettings reads it back in its completion callback.
     */
    private int checkedItem=0;
    private String[] appearanceListItems;
    private int checkedItem2=0;
    private int checkedItem3 =0;
    /**
     * Read once in onCreate; null disables the account controls, and the update methods skip
     * Firestore when it is null or empty.
     */
    private String userId;
    private int appearanceCheckedItem=0;


    /**
     * The navigation icon finishes the activity, which returns to whatever screen started it.
     */
    private void initToolbar() {
        MaterialToolbar materialToolbar = findViewById(R.id.material_toolbar);
        materialToolbar.setTitle("الاعدادات");
        materialToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               finish();
            }
        });
    }

    /**
     * Reads users/<userId> once and, on success, converts it to a UserModel; on failure or a
     * missing result nothing changes and the switches keep their layout defaults.
     */
    private void loadUserData() {
        FirebaseFirestore.getInstance()
                .document("users/"+userId)
                .get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        if (task.isSuccessful() && task.getResult()!=null){
                            userModel = task.getResult().toObject(UserModel.class);
                            // updateViews dereferences getSettings without checks, so a document
                            // without a settings map must not reach it.
                            if (userModel != null && userModel.getSettings() != null){
                                updateViews();
                            }
                        }
                    }
                });
    }

    /**
     * The appearance list order is fixed: index 0 follows the system, 1 forces night, 2 forces
     * light, and setAppearanceSetting maps the saved label back to the same index.
     */
    private void openAppAppearanceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("اختر المظهر");
        appearanceListItems = new String[]{"مظهر النظام", "ليلي", "فاتح"};

        builder.setSingleChoiceItems(appearanceListItems, appearanceCheckedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Stored so that the dialog opens with this entry preselected if it is shown again
                // during this activity's life.
                appearanceCheckedItem = which;

                // setDefaultNightMode applies app-wide and may recreate started activities,
                // including this one.
                if (which == 0) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                } else if (which == 1) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                } else {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                }

                editAppearanceSettingText.setText(appearanceListItems[which]);
                // The saved label is what setAppearanceSetting matches on in the next onCreate, so
                // it survives the recreation that the mode change can cause.
                SharedPrefHelper.saveStringData(SettingsActivity.this,"default_appearance",appearanceListItems[which]);
                dialog.dismiss();

            }
        });

        builder.setNegativeButton("الغاء", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        final AlertDialog customAlertDialog = builder.create();
        // getButton returns null until the dialog has been created and shown, so the button colour
        // is set in the show callback rather than before show().
        customAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button negativeButton = customAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                negativeButton.setTextColor(getResources().getColor(R.color.textColor));
            }
        });
        customAlertDialog.show();
    }


    /**
     * First targets the Chrome launcher component directly with the site URL as data; if Chrome is
     * not installed, startActivity throws ActivityNotFoundException.
     */
    private void openBrowser(){
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setComponent(ComponentName.unflattenFromString("com.android.chrome/com.android.chrome.Main"));
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setData(Uri.parse("http://www.streaming-site.example"));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Fallback lets the system pick any app that handles a VIEW intent for the URL.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.streaming-site.example")));
        }
    }
    /**
     * Notification preference dialog; picking an entry updates the label at once and then writes
     * the label to settings.new_episodes_notif in Firestore.
     */
    private void openSingleChoiceDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("اختر ");
        listItems = new String[]{"الكل", "المفضلة", "غير مفعل"};

       builder.setSingleChoiceItems(listItems, checkedItem, new DialogInterface.OnClickListener() {
           @Override
           public void onClick(DialogInterface dialogInterface, int i) {
                checkedItem = i;
               notifSettingText.setText(listItems[i]);
               // The local cache is written only from updateUserSettings' success callback, so a
               // failed write leaves the label changed on screen but not in SharedPrefHelper.
               updateUserSettings("settings.new_episodes_notif",listItems[i]);
               dialogInterface.dismiss();
           }
       });
       builder.setNegativeButton("الغاء", new DialogInterface.OnClickListener() {
           @Override
           public void onClick(DialogInterface dialogInterface, int i) {

               dialogInterface.dismiss();
           }
       });
       
       builder.create().show();
    }
    /**
     * Default player choice is stored only locally, under the key default_player_version2, which
     * setPlayerSetting reads back on the next onCreate.
     */
    private void openSingleChoiceDialog2(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("اختر ");
        listItems2 = new String[]{"السؤال كل مرة", "المشغل السريع", "مشغل MX Player"};

       builder.setSingleChoiceItems(listItems2, checkedItem2, new DialogInterface.OnClickListener() {
           @Override
           public void onClick(DialogInterface dialogInterface, int i) {

                checkedItem2 = i;
                SharedPrefHelper.saveStringData(SettingsActivity.this,"default_player_version2",listItems2[checkedItem2]);
                editDefaultPlayerSettingText.setText(listItems2[i]);
                dialogInterface.dismiss();
           }
       });
       builder.setNegativeButton("الغاء", new DialogInterface.OnClickListener() {
           @Override
           public void onClick(DialogInterface dialogInterface, int i) {
               dialogInterface.dismiss();
           }
       });

       builder.create().show();
    }
    /**
     * Seek interval choices are seconds stored as strings; onCreate maps each string back to its
     * index, for example "15" becomes 2.
     */
    private void openSingleChoiceDialog3(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("اختر ");
        listItems3 = new String[]{"5","10", "15", "20","30","60"};

       builder.setSingleChoiceItems(listItems3, checkedItem3, new DialogInterface.OnClickListener() {
           @Override
           public void onClick(DialogInterface dialogInterface, int i) {
                checkedItem3 = i;
                // Only the bare number is saved; the unit suffix is added just to the displayed
                // text.
                SharedPrefHelper.saveStringData(SettingsActivity.this,"seek_time",listItems3[checkedItem3]);
                playerSeekSettingText.setText(listItems3[i]+" ثواني");
                dialogInterface.dismiss();
           }
       });
       builder.setNegativeButton("الغاء", new DialogInterface.OnClickListener() {
           @Override
           public void onClick(DialogInterface dialogInterface, int i) {
               dialogInterface.dismiss();
           }
       });
       
       builder.create().show();
       
    }



    /**
     * Restores the appearance index and label from the saved label. An unmatched label leaves the
     * defaults (index 0, layout text). A null value makes the String switch throw, and the empty
     * catch also leaves the defaults.
     */
    private void setAppearanceSetting(){
        try {
            String appearanceSetting = SharedPrefHelper.getStringData(this,"default_appearance");
            switch (appearanceSetting){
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
        }catch (Exception exception){
            // do nothing
        }

    }

    /**
     * Restores the player index and label from the saved label; on any exception, such as a null
     * value in the String switch, it falls back to index 0 and the first label.
     */
    private void setPlayerSetting(){

        try {

            String playerSetting = SharedPrefHelper.getStringData(this,"default_player_version2");

            switch (playerSetting) {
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
        }catch (Exception exception){

            // An unmatched but non-null label does not reach this branch and leaves checkedItem2
            // at 0 with the layout's text.
            checkedItem2 = 0;
            editDefaultPlayerSettingText.setText("السؤال كل مرة");

        }



    }

    /**
     * Runs from the Firestore callback after onCreate has attached the switch listeners. A
     * setChecked that changes a switch therefore also fires its listener and writes the same value
     * back.
     */
    private void updateViews(){
        saveEpisodesSwitch.setChecked(userModel.getSettings().isSave_watched_episodes());
        ecchiSwitch.setChecked(userModel.getSettings().isHide_ecchi_anime());
        newsNotifSwitch.setChecked(userModel.getSettings().isNews_notif());

    }

    /**
     * Updates only the nested field through Firestore's dotted-path update, leaving the rest of
     * the settings map untouched. The local cache follows only after the server write succeeds.
     */
    private void updateEpisodesSwitch(boolean isChecked){
        Map<String,Object> map = new HashMap<>();
        map.put("settings.save_watched_episodes",isChecked);
        // A null or empty id would produce the path users/ or users/null, so the write is skipped
        // entirely and no local value is saved.
        if (userId!=null&&!userId.equals("")){
            FirebaseFirestore.getInstance()
                    .document("users/"+userId)
                    .update(map)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()){
                                SharedPrefHelper.saveBooleanData(SettingsActivity.this,SharedPrefHelper.SAVE_WATCHED_EPISODES,isChecked);
                            }
                        }
                    });
        }
    }
    /**
     * Same flow as updateEpisodesSwitch, for the hide_ecchi_anime field and its SharedPrefHelper
     * key.
     */
    private void updateEcchiSwitch(boolean isChecked){
        Map<String,Object> map = new HashMap<>();
        map.put("settings.hide_ecchi_anime",isChecked);
        if (userId!=null&&!userId.equals("")){
            FirebaseFirestore.getInstance()
                    .document("users/"+userId)
                    .update(map)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()){
                                SharedPrefHelper.saveBooleanData(SettingsActivity.this,SharedPrefHelper.HIDE_ECCHI_ANIME,isChecked);
                            }
                        }
                    });
        }
    }
    /**
     * Writes value under the given dotted key. The success callback caches listItems[checkedItem]
     * under SharedPrefHelper.new_episodes_notif. Its only caller is the notification dialog, which
     * sets both fields just before calling, so that entry is the label just picked.
     */
    private void updateUserSettings(String key,String value){
        Map<String,Object> map = new HashMap<>();
        map.put(key,value);
        if (userId!=null&&!userId.equals("")){
            FirebaseFirestore.getInstance()
                    .document("users/"+userId)
                    .update(map)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()){
                                SharedPrefHelper.saveStringData(SettingsActivity.this,SharedPrefHelper.new_episodes_notif,listItems[checkedItem]);
                            }
                        }
                    });
        }
    }

    private void updateReviewsSwitch(boolean isChecked){
        Map<String,Object> map = new HashMap<>();
        map.put("settings.show_reviews_to_users",isChecked);
        if (userId!=null&&!userId.equals("")){
            FirebaseFirestore.getInstance()
                    .document("users/"+userId)
                    .update(map);
        }
    }
    private void updateCommentsSwitch(boolean isChecked){
        Map<String,Object> map = new HashMap<>();
        map.put("settings.show_comments_to_users",isChecked);
        if (userId!=null&&!userId.equals("")){
            FirebaseFirestore.getInstance()
                    .document("users/"+userId)
                    .update(map);
        }
    }
    private void updateFavSwitch(boolean isChecked){
        Map<String,Object> map = new HashMap<>();
        map.put("settings.show_fav_to_users",isChecked);
        if (userId!=null&&!userId.equals("")){
            FirebaseFirestore.getInstance()
                    .document("users/"+userId)
                    .update(map);
        }
    }
    /**
     * Writes a boolean at any dotted field path; unlike the episodes and ecchi updates, it keeps
     * no local copy and ignores the result.
     */
    private void updateNotifSwitch(String field,boolean isChecked){
        Map<String,Object> map = new HashMap<>();
        map.put(field,isChecked);
        if (userId!=null&&!userId.equals("")){
            FirebaseFirestore.getInstance()
                    .document("users/"+userId)
                    .update(map);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views must be bound before the restore steps and listeners below, since each of them
        // dereferences these fields.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // A null id means guest mode below; an empty id still starts loadUserData, and that
        // request targets users/.
        userId= SharedPrefHelper.getUserId(this);
        initToolbar();
        website = findViewById(R.id.website_setting);
        callUs = findViewById(R.id.call_us_setting);
        shareApp = findViewById(R.id.share_setting);
        freeRes = findViewById(R.id.free_responsibility_setting);
        privacyPolicy = findViewById(R.id.privacy_policy_setting);
        aboutApp = findViewById(R.id.about_app_setting);
        notifSetting = findViewById(R.id.notifications_setting);
        notifSettingText = findViewById(R.id.notif_setting_text);
        playerSetting = findViewById(R.id.player_setting);
        playerSeekSetting = findViewById(R.id.player_seek_time_setting);
        editDefaultPlayerSettingText = findViewById(R.id.player_setting_text);
        playerSeekSettingText = findViewById(R.id.player_seek_time_setting_text);
        appearanceSetting = findViewById(R.id.appearance_setting);
        editAppearanceSettingText = findViewById(R.id.appearance_setting_text);
        saveEpisodesSwitch = findViewById(R.id.switch2);
        ecchiSwitch = findViewById(R.id.ecchi_switch);
        newsNotifSwitch = findViewById(R.id.news_notif_switch);
        editInfoSettingsLayout = findViewById(R.id.edit_user_info_settings);
        editInfoSettingText = findViewById(R.id.edit_user_info_settings_text);

        // The load is asynchronous, so the switches are filled only after onCreate returns and the
        // listeners are already attached.
        if (userId != null){
            loadUserData();
        }else{

            // Without a user the account-bound controls are disabled and their texts greyed; the
            // player, seek and appearance rows stay usable because they are stored only locally.
            saveEpisodesSwitch.setEnabled(false);
            ecchiSwitch.setEnabled(false);
            newsNotifSwitch.setEnabled(false);

            notifSetting.setEnabled(false);
            notifSettingText.setTextColor(getResources().getColor(R.color.grey3));

            editInfoSettingsLayout.setEnabled(false);
            editInfoSettingText.setTextColor(getResources().getColor(R.color.grey3));


        }


            // Maps the cached label to its dialog index: the first label gives 0, the second gives
            // 1, and any other non-null text gives 2. The raw text is then shown.
            if (SharedPrefHelper.getStringData(SettingsActivity.this,"new_episodes_notif")!=null){
                String text =  SharedPrefHelper.getStringData(SettingsActivity.this,"new_episodes_notif");
                if (text.equals("الكل")){
                    checkedItem=0;
                }else if(text.equals("المفضلة")){
                    checkedItem=1;
                }else{
                    checkedItem=2;
                }

                notifSettingText.setText(text);
            }

            // Each known interval string maps to its position in listItems3. An unknown string
            // keeps index 0 but is still shown.
            if (SharedPrefHelper.getStringData(SettingsActivity.this,"seek_time")!=null){
                String interval =  SharedPrefHelper.getStringData(SettingsActivity.this,"seek_time");
                switch (interval){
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
                // Shows the bare number without the seconds suffix that the dialog adds when a
                // value is picked.
                playerSeekSettingText.setText(interval);
            }







        // Fires on every change, including ones made programmatically by updateViews, and each
        // change triggers a Firestore write.
        saveEpisodesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                updateEpisodesSwitch(isChecked);
            }
        });

        ecchiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                updateEcchiSwitch(isChecked);
            }
        });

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
            public void onClick(View view) {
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
            public void onClick(View view) {
                Intent intent = new Intent(SettingsActivity.this, EditUserInfoActivity.class);
                // Passes userModel as it stands when the row is tapped; it is null if the
                // Firestore load has not finished or failed.
                intent.putExtra("user_model",userModel);
                startActivity(intent);
            }
        });

        // The news toggle goes straight to Firestore through updateNotifSwitch with no local copy.
        newsNotifSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                updateNotifSwitch("settings.news_notif",isChecked);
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
                // contact page
                startActivity(new Intent(SettingsActivity.this, CallUsActivity.class));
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
                startActivity(new Intent(SettingsActivity.this, FreeResActivity.class));
            }
        });

        privacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // app policies page
            }
        });

        aboutApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // about page
                startActivity(new Intent(SettingsActivity.this, AboutActivity.class));
            }
        });


        // Restores the player and appearance rows from local storage regardless of user id, after
        // the views they write to have been bound.
        setPlayerSetting();
        setAppearanceSetting();

    }


    /**
     * Builds a plain-text share message of the app name followed by the site link and opens the
     * system chooser; any exception while building or launching is swallowed.
     */
    public void share(){
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT,getResources().getString(R.string.app_name));
            String body = "\nِ"+getResources().getString(R.string.app_name)+"\n\n";
            intent.putExtra(Intent.EXTRA_TEXT,body+"https://www.streaming-site.example");
            startActivity(Intent.createChooser(intent,getString(R.string.choose_app_to_share)));
        }catch (Exception exception){

        }

    }


}
