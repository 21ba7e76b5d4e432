/*
 * Shows the settings screen and wires each toggle and row to a handler. When a user id is stored,
 * the user's Firestore document under users/<id> is read once, and its settings object fills the
 * switches. Without a user id, the account-bound controls are disabled. Each switch change writes
 * one dotted field under settings in that document. Two of those switches, plus the new-episodes
 * choice, also cache the value through SharedPrefHelper, but only after the write succeeds; the
 * appearance dialog instead changes AppCompat's night mode, stores the choice locally, and
 * setAppearanceSetting reads it back at startup.
 */
package com.dravinor.witcher.activites.settings;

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

import com.dravinor.witcher.AboutActivity;
import com.dravinor.witcher.FreeResActivity;
import com.dravinor.witcher.R;
import com.dravinor.witcher.activites.user.EditUserInfoActivity;
import com.dravinor.witcher.models.user_models.UserModel;
import com.dravinor.witcher.utils.SharedPrefHelper;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;
import java.util.Map;

public class SettingsActivity extends AppCompatActivity {

    private RelativeLayout website,callUs,shareApp,freeRes,privacyPolicy,aboutApp;
    private SwitchMaterial newsNotifSwitch,favSwitch,showReviewsSwitch,showCommentsSwitch
           ,reviewsNotifSwitch,commentsNotifSwitch,saveEpisodesSwitch,ecchiSwitch;
    private RelativeLayout notifSetting,editInfoSettingsLayout,appearanceSetting;
    private TextView notifSettingText,editInfoSettingText,editAppearanceSettingText;
    /**
     * Index of the selected entry in listItems, used as the preselected row of the new-episodes
     * dialog. It is set from the stored preference in onCreate and from a click in the dialog.
     */
    private int checkedItem = 0;
    /**
     * Rebuilt each time the new-episodes dialog opens; updateUserSettings' callback reads it
     * together with checkedItem.
     */
    private String[] listItems;
    private int checkedItem2 = 0;
    private String[] listItems2;
    private int checkedItem3 = 0;
    private String[] listItems3;
    /**
     * Index into appearanceListItems; it stays 0 unless setAppearanceSetting finds a stored match.
     */
    private int appearanceCheckedItem = 0;
    private String[] appearanceListItems;
    /**
     * Null until loadUserData's read succeeds and the document maps to a UserModel; it is handed
     * to the edit screen as an extra.
     */
    private UserModel userModel;
    /**
     * Read once in onCreate. Null means no user, and every Firestore write method here also skips
     * an empty id.
     */
    private String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Must be read before the branch below and before any listener fires, because every
        // document path is built from it.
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
        appearanceSetting = (RelativeLayout) findViewById(R.id.appearance_setting);
        editAppearanceSettingText = (TextView) findViewById(R.id.appearance_setting_text);
        saveEpisodesSwitch = (SwitchMaterial) findViewById(R.id.switch2);
        ecchiSwitch = (SwitchMaterial) findViewById(R.id.ecchi_switch);
        newsNotifSwitch = (SwitchMaterial) findViewById(R.id.news_notif_switch);
        showReviewsSwitch = (SwitchMaterial) findViewById(R.id.reviews_switch);
        showCommentsSwitch = (SwitchMaterial) findViewById(R.id.comments_switch);
        newsNotifSwitch = (SwitchMaterial) findViewById(R.id.news_notif_switch);
        favSwitch = (SwitchMaterial) findViewById(R.id.fav_switch);
        editInfoSettingsLayout = (RelativeLayout) findViewById(R.id.edit_user_info_settings);
        editInfoSettingText = (TextView) findViewById(R.id.edit_user_info_settings_text);
        commentsNotifSwitch = (SwitchMaterial) findViewById(R.id.comments_notif_switch);
        reviewsNotifSwitch = (SwitchMaterial) findViewById(R.id.reviews_notif_switch);

        // The read is asynchronous, so the switches keep their layout defaults until updateViews
        // runs in the callback.
        if(userId!=null){
            loadUserData();
        }else {
            saveEpisodesSwitch.setEnabled(false);
            ecchiSwitch.setEnabled(false);
            newsNotifSwitch.setEnabled(false);
            showReviewsSwitch.setEnabled(false);
            showCommentsSwitch.setEnabled(false);
            newsNotifSwitch.setEnabled(false);
            commentsNotifSwitch.setEnabled(false);
            reviewsNotifSwitch.setEnabled(false);
            favSwitch.setEnabled(false);
            notifSetting.setEnabled(false);
            notifSettingText.setTextColor(getResources().getColor(R.color.grey3));
            editInfoSettingsLayout.setEnabled(false);
            editInfoSettingText.setTextColor(getResources().getColor(R.color.grey3));
        }

        // Restores the dialog's preselected index from the cached choice by text: the first entry
        // gives 0, the second gives 1, and any other stored text gives 2. For example, a stored
        // value equal to listItems[1] is shown and opens the dialog on row 1. With nothing stored,
        // index 0 and the layout text remain.
        if(SharedPrefHelper.getStringData(this,"new_episodes_notif")!=null){
            String notifType = SharedPrefHelper.getStringData(this,"new_episodes_notif");
            if(notifType.equals("الكل")){
                checkedItem = 0;
            }else if(notifType.equals("المفضلة")){
                checkedItem = 1;
            }else {
                checkedItem = 2;
            }
            notifSettingText.setText(notifType);
        }

        // The Firestore callback from loadUserData runs later on the main thread, after these
        // listeners are attached, so updateViews' setChecked calls reach them. A listener fires
        // only when the checked state actually changes, and then it writes the same value back.
        saveEpisodesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                updateEpisodesSwitch(b);
            }
        });

        ecchiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                updateEcchiSwitch(b);
            }
        });

        // Clickable only when a user id exists, because the branch above disables the row
        // otherwise.
        notifSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSingleChoiceDialog();
            }
        });

        appearanceSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAppAppearanceDialog();
            }
        });

        // Passes whatever model has loaded, which is still null if the read has not completed.
        editInfoSettingsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(SettingsActivity.this,EditUserInfoActivity.class);
                i.putExtra("user_model",userModel);
                startActivity(i);
            }
        });

        showReviewsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                updateReviewsSwitch(b);
            }
        });

        showCommentsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                updateCommentsSwitch(b);
            }
        });

       // Four switches share updateNotifSwitch, each passing its own dotted field path under
       // settings.
       commentsNotifSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
           @Override
           public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
               updateNotifSwitch("settings.comments_notif", b);
           }
       });

       reviewsNotifSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
           @Override
           public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
               updateNotifSwitch("settings.reviews_notif", b);
           }
       });

       newsNotifSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
           @Override
           public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
               updateNotifSwitch("settings.news_notif", b);
           }
       });

       favSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
           @Override
           public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
               updateNotifSwitch("settings.show_fav_to_users", b);
           }
       });


        website.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openBrowser();
            }
        });

        callUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(SettingsActivity.this,CallUsActivity.class);
                startActivity(i);
            }
        });

        shareApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                share();
            }
        });

        freeRes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(SettingsActivity.this, FreeResActivity.class);
                startActivity(i);
            }
        });

        privacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        aboutApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(SettingsActivity.this, AboutActivity.class);
                startActivity(i);
            }
        });



       // Runs last so the appearance text and index reflect the stored choice before the first
       // dialog opens.
       setAppearanceSetting();

    }

    /**
     * A dotted key such as settings.news_notif makes update change only that nested field and
     * leaves the rest of the settings map intact. Nothing is cached locally and no completion is
     * observed.
     */
    private void updateNotifSwitch(String notifType, boolean val) {
        Map<String,Object> map = new HashMap<>();
        map.put(notifType,val);
        if(userId!=null && !userId.equals("")){
            FirebaseFirestore.getInstance().document("users/"+userId).update(map);
        }
    }

    /**
     * Unlike the plain toggles, the local HIDE_ECCHI_ANIME flag is saved only when the server
     * write succeeds, so the cached flag follows successful writes only.
     */
    private void updateEcchiSwitch(boolean isChecked) {
        Map<String,Object> map = new HashMap<>();
        map.put("settings.hide_ecchi_anime",isChecked);
        if(userId!=null && !userId.equals("")){
            FirebaseFirestore.getInstance().document("users/"+userId)
                    .update(map).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if(task.isSuccessful()){
                        SharedPrefHelper.saveBooleanData(SettingsActivity.this,
                                SharedPrefHelper.HIDE_ECCHI_ANIME,isChecked);
                    }
                }
            });
        }
    }

    /**
     * Maps the stored appearance text to a dialog index: the first entry gives 0, the second gives
     * 1 and the third gives 2, and any other text keeps index 0 and the layout text. A missing
     * value makes the string switch throw NullPointerException, which the empty catch absorbs with
     * the same outcome.
     */
    private void setAppearanceSetting() {
        try{
            switch (SharedPrefHelper.getStringData(this,"default_appearance")){
                case "مظهر النظام": {
                    appearanceCheckedItem = 0;
                    editAppearanceSettingText.setText("مظهر النظام");
                    break;
                }
                case "ليلي":{
                    appearanceCheckedItem = 1;
                    editAppearanceSettingText.setText("ليلي");
                    break;
                }
                case "فاتح":{
                    appearanceCheckedItem = 2;
                    editAppearanceSettingText.setText("فاتح");
                    break;
                }
                default:break;
            }
        }catch (Exception e){}
    }


    /**
     * Writes the same field that favSwitch's listener writes through updateNotifSwitch.
     */
    private void updateFavSwitch(boolean isChecked) {
         Map<String,Object> map = new HashMap<>();
         map.put("settings.show_fav_to_users",isChecked);
         if(userId!=null && !userId.equals("")){
             FirebaseFirestore.getInstance().document("users/"+userId).update(map);
         }
    }

    /**
     * Writes only settings.show_reviews_to_users and does not wait for the result.
     */
    private void updateReviewsSwitch(boolean isChecked) {
        Map<String,Object> map = new HashMap<>();
        map.put("settings.show_reviews_to_users",isChecked);
        if(userId!=null && !userId.equals("")){
            FirebaseFirestore.getInstance().document("users/"+userId).update(map);
        }
    }

    private void updateCommentsSwitch(boolean isChecked) {
        Map<String,Object> map = new HashMap<>();
        map.put("settings.show_comments_to_users",isChecked);
        if(userId!=null && !userId.equals("")){
            FirebaseFirestore.getInstance().document("users/"+userId).update(map);
        }
    }

    /**
     * Same pattern as updateEcchiSwitch: SAVE_WATCHED_EPISODES is cached only after a successful
     * update.
     */
    private void updateEpisodesSwitch(boolean isChecked) {
       Map<String,Object> map = new HashMap<>();
       map.put("settings.save_watched_episodes",isChecked);
       if(userId!=null && !userId.equals("")){
           FirebaseFirestore.getInstance().document("users/"+userId)
                   .update(map).addOnCompleteListener(new OnCompleteListener<Void>() {
               @Override
               public void onComplete(@NonNull Task<Void> task) {
                   if(task.isSuccessful()){
                       SharedPrefHelper.saveBooleanData(SettingsActivity.this,
                               SharedPrefHelper.SAVE_WATCHED_EPISODES,isChecked);
                   }
               }
           });
       }
    }

    /**
     * One-shot read. On failure, a missing result, or a document that maps to null, the views stay
     * as laid out and userModel stays null.
     */
    private void loadUserData() {
        FirebaseFirestore.getInstance()
                .document("users/"+userId).get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        if(task.isSuccessful() && task.getResult()!=null){
                            userModel = task.getResult().toObject(UserModel.class);
                            if(userModel!=null){
                                updateViews();
                            }
                        }
                    }
                });
    }

    /**
     * Relies on getSettings() being non-null for the loaded model; each switch mirrors one boolean
     * of that object.
     */
    private void updateViews() {
        saveEpisodesSwitch.setChecked(userModel.getSettings().isSave_watched_episodes());
        ecchiSwitch.setChecked(userModel.getSettings().isHide_ecchi_anime());
        newsNotifSwitch.setChecked(userModel.getSettings().isNews_notif());
        favSwitch.setChecked(userModel.getSettings().isShow_fav_to_users());
        showReviewsSwitch.setChecked(userModel.getSettings().isShow_reviews_to_users());
        showCommentsSwitch.setChecked(userModel.getSettings().isShow_comments_to_users());
        commentsNotifSwitch.setChecked(userModel.getSettings().isComments_notif());
        reviewsNotifSwitch.setChecked(userModel.getSettings().isReviews_notif());
    }

    /**
     * The three entries are stored verbatim, both in Firestore and locally, and onCreate maps them
     * back to an index by text. Changing their text or order therefore changes what previously
     * saved values select.
     */
    private void openSingleChoiceDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("اختر ");

        listItems = new String[]{"الكل", "المفضلة", "غير مفعل"};

        alertDialog.setSingleChoiceItems(listItems, checkedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // checkedItem is set before updateUserSettings so that its success callback caches
                // the entry just chosen.
                checkedItem = which;
                notifSettingText.setText(listItems[which]);
                updateUserSettings("settings.new_episodes_notif", listItems[which]);
                dialog.dismiss();
            }
        });

        // Cancelling keeps the earlier selection and writes nothing.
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
     * Applies the chosen night mode at once and saves the chosen text under default_appearance,
     * which setAppearanceSetting matches by text on the next start.
     */
    private void openAppAppearanceDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("اختر المظهر");

        appearanceListItems = new String[]{"مظهر النظام", "ليلي", "فاتح"};

        alertDialog.setSingleChoiceItems(appearanceListItems, appearanceCheckedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                appearanceCheckedItem = which;
                // Index 0 follows the system setting, 1 forces night, and 2 forces day.
                if(which==0){
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                }else if(which==1){
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                }else {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                }
                editAppearanceSettingText.setText(appearanceListItems[which]);
                SharedPrefHelper.saveStringData(SettingsActivity.this,"default_appearance",appearanceListItems[which]);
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

        // The negative button exists only once the dialog is shown, so its color is set in the
        // show listener.
        customAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                final Button btn = customAlertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                btn.setTextColor(getResources().getColor(R.color.textColor));
            }
        });
        customAlertDialog.show();
    }

    /**
     * Writes one string field, then caches listItems[checkedItem] locally on success. The cached
     * value equals mString only because the dialog sets checkedItem first; for example, choosing
     * row 2 writes and caches listItems[2].
     */
    private void updateUserSettings(String moreCategory, String mString) {
        Map<String, Object> map = new HashMap<>();
        map.put(moreCategory, mString);
        if (userId != null && !userId.equals("")) {
            FirebaseFirestore.getInstance().document("users/" + userId).update(map)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                SharedPrefHelper.saveStringData(SettingsActivity.this,
                                        SharedPrefHelper.new_episodes_notif,listItems[checkedItem]);
                            }
                        }
                    });
        }
    }

    /**
     * The navigation icon finishes the activity and returns to the previous screen.
     */
    private void initToolbar() {
        MaterialToolbar toolbar = (MaterialToolbar) findViewById(R.id.material_toolbar);
        toolbar.setTitle("الاعدادات");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Builds a plain-text message of the app name followed by the site link and lets the user pick
     * the target app. Any exception is swallowed, so a failed share leaves the screen unchanged.
     */
    public void share() {
        try {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));

            String description = "\nِ"+getResources().getString(R.string.app_name) +"\n"+ "\n";
            description = description + "https://www.site.example";

            i.putExtra(Intent.EXTRA_TEXT, description);
            startActivity(Intent.createChooser(i, getString(R.string.choose_app_to_share)));
        } catch (Exception e) {
        }
    }

    /**
     * First tries an explicit browser launcher component with the URL as its data; if that
     * component cannot be resolved, it falls back to a generic view intent that any handler may
     * take.
     */
    private void openBrowser() {
        String url = "http://www.site.example";
        try {
            Intent i = new Intent("android.intent.action.MAIN");
            i.setComponent(ComponentName.unflattenFromString("com.android.chrome/com.android.chrome.Main"));
            i.addCategory("android.intent.category.LAUNCHER");
            i.setData(Uri.parse(url));
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            // Chrome is not installed
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
        }
    }
}
