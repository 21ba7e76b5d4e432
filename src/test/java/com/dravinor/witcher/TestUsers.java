/*
 * Puts the app into a signed-in state for tests. Firebase Auth signs the seed account in, its
 * users document is read from Firestore and passed to the app's own pref writer, and the main
 * looper is drained after each Firebase call so that each Task has finished before the next step
 * reads it.
 */
package com.dravinor.witcher;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.dravinor.witcher.activites.user.SignUpHelper;
import com.dravinor.witcher.models.user_models.UserModel;
import com.dravinor.witcher.utils.SharedPrefHelper;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

/**
 * Leaves a seed user signed in as the program's sign-in does: the Auth session with the seed
 * account, the prefs that SignUpHelper.saveUserDataInPref saves, and the version that Home's
 * first-run wipe looks for.
 */
public final class TestUsers {

    private TestUsers() {
    }

    /** Signs in seed user "user1" or "user2" (password "password1" / "password2"). */
    public static UserModel signIn(Context context, String uid) {
        // The password is "password" plus the uid's last character, so "user2" signs in with
        // "password2". The returned Task is not kept, so only the idle below lets it finish before
        // the Firestore read.
        FirebaseAuth.getInstance().signInWithEmailAndPassword(uid + "@example.com",
                "password" + uid.substring(uid.length() - 1));
        shadowOf(Looper.getMainLooper()).idle();
        Task<DocumentSnapshot> task = FirebaseFirestore.getInstance().collection("users").document(uid).get();
        shadowOf(Looper.getMainLooper()).idle();
        UserModel model = task.getResult().toObject(UserModel.class);
        SignUpHelper.saveUserDataInPref(context, model);
        SharedPrefHelper.saveIntData(context, "last_version_code", 49);
        return model;
    }
}
