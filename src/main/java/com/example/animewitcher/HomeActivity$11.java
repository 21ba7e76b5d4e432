/*
 * Completion handler for reading the signed-in user's Firestore document. It maps the document to
 * a UserModel and collects the fields that need changing, a missing OneSignal id or a different
 * app version code, into one map that is written in a single update. It signs in again when the
 * uid is missing and caches the show_ads setting in shared preferences. It then routes to one of
 * two activity methods by whether the user's anime total is zero. Failed tasks and documents that
 * map to null do nothing.
 */
package com.example.animewitcher;

import com.example.animewitcher.models.user_models.UserModel;
import com.example.animewitcher.utils.SharedPrefHelper;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.onesignal.OneSignal;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

class HomeActivity$11 implements OnCompleteListener<DocumentSnapshot> {
    final HomeActivity activity;

    HomeActivity$11(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(Task<DocumentSnapshot> task) {
        if (task.isSuccessful()) {
            UserModel userModel = (UserModel) task.getResult().toObject(UserModel.class);
            if (userModel != null) {
                HashMap<String, Object> updatedValues = new HashMap();
                // The device id is copied only when the stored one is null; requireNonNull throws
                // if OneSignal has no device state yet.
                if (userModel.getOne_signal_id() == null && Objects.requireNonNull(OneSignal.getDeviceState()).getUserId() != null) {
                    updatedValues.put("one_signal_id", OneSignal.getDeviceState().getUserId());
                }
                // Any mismatch, older or newer, writes 37 back; for example, a stored 35 becomes
                // 37.
                if (userModel.getApp_version_code() != 37) {
                    //37 is the current version code
                    updatedValues.put("app_version_code", 37);
                }
                if (userModel.getUid() == null) {
                    // The document's password field is passed when present; otherwise a fixed
                    // fallback string is passed with the email.
                    if (task.getResult().getString("password") != null) {
                        HomeActivity.access$400(this.activity, userModel.getEmail(), task.getResult().getString("password"));
                    } else {
                        HomeActivity.access$400(this.activity, userModel.getEmail(), "123456");
                    }
                }
                // Skipping the write when the map is empty avoids sending a Firestore update with
                // no fields.
                if (!updatedValues.isEmpty()) {
                    FirebaseFirestore.getInstance().document("users/" + HomeActivity.access$500(this.activity)).update((Map) updatedValues);
                }
                SharedPrefHelper.saveBooleanData(this.activity, "show_ads", userModel.getSettings().isShow_ads());
                // A ztotal of 0 goes to access$600; any other count hands the whole model to
                // access$700.
                if (userModel.getStatistics_user_anime().getZtotal() == 0) {
                    HomeActivity.access$600(this.activity);
                } else {
                    HomeActivity.access$700(this.activity, userModel);
                }
            }
        }
    }
}
