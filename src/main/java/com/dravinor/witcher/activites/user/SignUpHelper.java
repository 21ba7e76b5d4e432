/*
 * Looks up and creates user documents in the Firestore "users" collection, and reports each
 * outcome asynchronously through a single onSignUpHelper listener. Every completion callback calls
 * that listener without a null check, so callers must register it with setOnSignUpHelper before
 * starting any lookup or upload. A typical flow checks for an existing user and, when none is
 * found, creates one. The Google-id lookup falls back to an email lookup, and both report through
 * the same callback. The static saveUserDataInPref copies a loaded or created UserModel into
 * shared preferences and marks the device as logged in.
 */
package com.dravinor.witcher.activites.user;

import android.content.Context;

import androidx.annotation.NonNull;

import com.dravinor.witcher.models.user_models.UserModel;
import com.dravinor.witcher.utils.SharedPrefHelper;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.onesignal.OneSignal;

public class SignUpHelper {


    /**
     * Callbacks for the asynchronous Firestore work; they run from the task completion listener,
     * after the calling method has already returned.
     */
    public interface onSignUpHelper {
        void onCheckUserExist(boolean isExist, UserModel user);

        void onUploadUserData(UserModel model, boolean isUploaded);
    }

    /**
     * One listener shared by every method; setOnSignUpHelper replaces it rather than adding
     * another.
     */
    private onSignUpHelper listener;

    /**
     * Queries users whose searchingField equals the given value, for example field "email", and
     * reports through onCheckUserExist.
     */
    public void checkUserIfExist(String searchingField, String username) {
        FirebaseFirestore.getInstance().collection("users").whereEqualTo(searchingField, username).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if (task.isSuccessful() && task.getResult() != null) {
                    // Only exactly one match counts as existing; zero matches and two or more
                    // matches are both reported as not existing, with a null user.
                    if (task.getResult().size() == 1) {
                        UserModel userModel = task.getResult().getDocuments().get(0).toObject(UserModel.class);

                        listener.onCheckUserExist(true, userModel);

                    } else {
                        listener.onCheckUserExist(false, null);

                    }
                } else {
                    // A failed query, or one with a null result, is reported through
                    // onUploadUserData with a null model and false, not through onCheckUserExist.
                    listener.onUploadUserData(null, false);
                }
            }
        });
    }

    /**
     * Looks up by google_id first; anything other than exactly one match hands over to
     * checkUserIfExist on the email field, so the listener hears from whichever lookup answers.
     */
    public void checkUserIfExistWithGoogleId(String googleId, String email) {
        FirebaseFirestore.getInstance().collection("users").whereEqualTo("google_id", googleId).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if (task.isSuccessful() && task.getResult() != null) {
                    if (task.getResult().size() == 1) {
                        UserModel userModel = task.getResult().getDocuments().get(0).toObject(UserModel.class);
                        listener.onCheckUserExist(true, userModel);
                    } else {
                        checkUserIfExist("email", email);
                    }
                }
            }
        });
    }


    /**
     * Builds a UserModel from email, username and picture URL, then adds it as a new document
     * whose id Firestore generates.
     */
    public void uploadUserData(String email, String username, String password, String picUrl, String googleId) {

        UserModel userModel = new UserModel();
        userModel.setEmail(email);
        userModel.setUser_name(username);
        userModel.setPic_uri(picUrl);
        // When getDeviceState returns null, one_signal_id is left unset instead of being read from
        // a null state.
        if (OneSignal.getDeviceState() != null) {
            userModel.setOne_signal_id(OneSignal.getDeviceState().getUserId());
        }
        FirebaseFirestore.getInstance().collection("users").add(userModel).addOnCompleteListener(new OnCompleteListener<DocumentReference>() {
            @Override
            public void onComplete(@NonNull Task<DocumentReference> task) {
                if (task.isSuccessful()) {

                    if (task.getResult() != null) {
                        DocumentReference docRef = task.getResult();
                        // The generated id is only known after the write, so it is copied into the
                        // model here; saveUserDataInPref later stores it as the user document id.
                        userModel.setDocId(docRef.getId());

                        listener.onUploadUserData(userModel, true);

                    }
                } else {
                    listener.onUploadUserData(null, false);
                }
            }
        });

    }

    /**
     * Writes the user under uid as the document id; set replaces any document already stored at
     * that id instead of creating a second one.
     */
    public void uploadUserData2(String uid, String email, String username, String picUrl, String signInMethod) {

        UserModel userModel = new UserModel();
        userModel.setUid(uid);
        userModel.setEmail(email);
        userModel.setUser_name(username);
        userModel.setPic_uri(picUrl);
        userModel.setSign_in_method(signInMethod);
        if (OneSignal.getDeviceState() != null) {
            userModel.setOne_signal_id(OneSignal.getDeviceState().getUserId());
        }
        FirebaseFirestore.getInstance().collection("users").document(uid).set(userModel).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    // The document was addressed by uid, so its id is uid and no result needs
                    // reading.
                    userModel.setDocId(uid);
                    listener.onUploadUserData(userModel, true);
                } else {
                    listener.onUploadUserData(null, false);
                }
            }
        });

    }

    /**
     * Sets the logged-in flag, then stores identity fields and two settings flags.
     * model.getSettings() must be non-null, or the settings lines throw a NullPointerException.
     */
    public static void saveUserDataInPref(Context context, UserModel model) {

        SharedPrefHelper.saveBooleanData(context, SharedPrefHelper.logged_in, true);

        SharedPrefHelper.saveStringData(context, SharedPrefHelper.user_doc_id, model.getDocId());
        SharedPrefHelper.saveStringData(context, SharedPrefHelper.user_name, model.getUser_name());
        SharedPrefHelper.saveStringData(context, SharedPrefHelper.pic_uri, model.getPic_uri());
        SharedPrefHelper.saveStringData(context, SharedPrefHelper.one_signal_id, model.getOne_signal_id());

        SharedPrefHelper.saveBooleanData(context, SharedPrefHelper.HIDE_ECCHI_ANIME, model.getSettings().isHide_ecchi_anime());
        SharedPrefHelper.saveBooleanData(context, SharedPrefHelper.SAVE_WATCHED_EPISODES, model.getSettings().isSave_watched_episodes());


    }

    /**
     * Must run before any lookup or upload, since the completion callbacks call the listener
     * directly.
     */
    public void setOnSignUpHelper(onSignUpHelper mListener) {
        listener = mListener;
    }


}
