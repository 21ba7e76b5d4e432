/*
 * Runs Google sign-in for the app and then either logs in a matching account or creates a new one.
 * Tapping the Google image starts the chooser; onActivityResult passes the result to
 * handleSignInResult, which copies the account fields into this activity's fields and asks
 * SignUpHelper whether the user exists. The listener registered in onCreate answers: an existing
 * user is saved to preferences and gets its google_id updated, while an unknown user is uploaded
 * from those same fields. On success, local favorites are cleared and HomeActivity replaces the
 * task; on failure the buttons come back.
 */
package com.example.animewitcher.activites.user;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.example.animewitcher.HomeActivity;
import com.example.animewitcher.R;
import com.example.animewitcher.litepal_models.FavAnime;
import com.example.animewitcher.models.user_models.UserModel;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.firebase.firestore.FirebaseFirestore;

import org.litepal.LitePal;

@SuppressWarnings("deprecation")
public class SocialSignInActivity extends AppCompatActivity {

    /**
     * Request code sent with the sign-in intent; onActivityResult handles only results that carry
     * this value.
     */
    private static final int RC_SIGN_IN = 1;
    /**
     * Its callbacks only arrive once onCreate has registered the listener, so that registration
     * must come before any check or upload.
     */
    private final SignUpHelper signUpHelper = new SignUpHelper();
    private ImageView googleSignIn, facebookSignIn;
    private LinearLayout signInLayout;
    private ProgressBar lottieAnimationView;
    private GoogleSignInClient mGoogleSignInClient;


    // User data
    private String currentEmail, currentName, currentPass, picUri, googleId;

    public SocialSignInActivity() {
    }

    /**
     * Switches between the sign-in buttons and the progress bar; callers pass opposite values so
     * only one of them shows.
     */
    private void changeSignInVis(int sign_visibility, int lottie_visibility) {
        signInLayout.setVisibility(sign_visibility);
        lottieAnimationView.setVisibility(lottie_visibility);
    }

    /**
     * Deletes every locally stored FavAnime row, so favorites kept on the device before this
     * sign-in do not carry over to the account.
     */
    private void eraseLocalData() {
        LitePal.deleteAll(FavAnime.class);
    }

    // Handle Google Sign In
    private void handleSignInResult(@NonNull Task<GoogleSignInAccount> completedTask) {
        // Shows the progress bar before the task is read; the catch block and the failed-upload
        // callback restore the buttons.
        changeSignInVis(View.INVISIBLE, View.VISIBLE);
        try {
            // Throws ApiException when sign-in failed or was cancelled, which skips all the field
            // assignments below.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            currentEmail = account.getEmail();
            currentName = account.getDisplayName();
            // A Google account supplies no password, so null is what reaches uploadUserData for
            // new users.
            currentPass = null;
            if (account.getPhotoUrl() != null) {
                picUri = account.getPhotoUrl().toString();
            }
            googleId = account.getId();

            // Answers through onCheckUserExist; the fields set above must already hold this
            // account because the new-user branch reads them.
            signUpHelper.checkUserIfExistWithGoogleId(googleId, currentEmail);


        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            Log.w("Google Sign In", "signInResult:failed code=" + e.getStatusCode());
            Toast.makeText(this, "حدث خطأ في جلب البيانات!", Toast.LENGTH_SHORT).show();
            // Returns the screen to its buttons so the user can try again.
            changeSignInVis(View.VISIBLE, View.INVISIBLE);
        }
    }

    private void initToolbar() {
        final MaterialToolbar toolbar = findViewById(R.id.material_toolbar);
        toolbar.setTitle("تسجيل الدخول");

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void sendToHomeActivity() {
        Intent intent = new Intent(this, HomeActivity.class);
        // Clearing the task removes this screen and earlier sign-in screens, so Back from home
        // does not return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }


    private void signInWithGoogle() {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // The result arrives in onActivityResult tagged with RC_SIGN_IN.
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * Writes the current googleId into the user's document in the users collection; no completion
     * listener is attached, so the caller goes on without waiting for the write.
     */
    private void updateGoogleId(UserModel userModel) {
        FirebaseFirestore.getInstance()
                .collection("users")
                .document(userModel.getDocId())
                .update("google_id", googleId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from GoogleSignInClient.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            // handleSignInResult reads the account, or reports the failure and restores the
            // buttons.
            handleSignInResult(task);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_social_sign_in);

        initToolbar();

        TextView signInText = findViewById(R.id.sign_in_text);
        TextView signUpText = findViewById(R.id.sign_up_text);

        googleSignIn = findViewById(R.id.google_sign_in_image);
        facebookSignIn = findViewById(R.id.facebook_sign_in_image);

        signInLayout = findViewById(R.id.sign_in_layout);
        lottieAnimationView = findViewById(R.id.lottie_animation_view);

        // Google Sign In conf

        // Configure Google Sign In to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);


        googleSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {

                    // Signing out first clears the previously chosen account so the chooser can
                    // appear again; any exception is ignored so sign-in still starts.
                    mGoogleSignInClient.signOut();
                } catch (Exception ignored) {

                }
                signInWithGoogle();
            }
        });

        facebookSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        signInText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(SocialSignInActivity.this, SignInActivity.class));
            }
        });

        signUpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(SocialSignInActivity.this, SignUpActivity.class));
            }
        });


        // Both callbacks share the same success path: save the user to preferences, clear local
        // favorites, go home, and finish this activity.
        signUpHelper.setOnSignUpHelper(new SignUpHelper.onSignUpHelper() {
            @Override
            public void onCheckUserExist(boolean check, @Nullable UserModel userModel) {
                // check true means an account matching the Google id or email exists and userModel
                // describes it.
                if (check) {
                    SignUpHelper.saveUserDataInPref(SocialSignInActivity.this, userModel);

                    // add google id to account
                    updateGoogleId(userModel);


                    // Favorites are cleared before leaving so the home screen starts without the
                    // previous local list.
                    eraseLocalData();
                    sendToHomeActivity();
                    finish();
                } else {
                    // No account matched, so a new one is created from the fields filled in
                    // handleSignInResult; the result arrives in onUploadUserData.
                    signUpHelper.uploadUserData(currentEmail, currentName, currentPass, picUri, googleId);
                }
            }

            @Override
            public void onUploadUserData(UserModel newUser, boolean check) {

                // check reports whether creating the new user succeeded; newUser is what gets
                // stored in preferences.
                if (check) {
                    SignUpHelper.saveUserDataInPref(SocialSignInActivity.this, newUser);

                    eraseLocalData();
                    sendToHomeActivity();
                    finish();
                } else {
                    Toast.makeText(SocialSignInActivity.this, "خطأ في التسجيل!", Toast.LENGTH_SHORT).show();
                    // Restores the buttons hidden at the start of handleSignInResult.
                    changeSignInVis(View.VISIBLE, View.INVISIBLE);
                }

            }
        });

        // A view keeps one click listener, so this one replaces the listener set earlier and a tap
        // on the Facebook image shows this toast.
        facebookSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(SocialSignInActivity.this, "سيتم اضافة التسجيل بالفيس بوك قريبا", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
