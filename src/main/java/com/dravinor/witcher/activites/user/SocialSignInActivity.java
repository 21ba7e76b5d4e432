/*
 * Google sign-in screen with links to the email sign-in and sign-up screens. A tap signs the
 * Google client out and launches the account picker, and the picker's result passes the ID token
 * to Firebase. After Firebase sign-in, SignUpHelper looks up the user's Firestore record by email.
 * Its two callbacks either send an existing user home and fill in missing fields, or create the
 * record first. The uid, email, userName and picUri fields carry the Firebase user's data from
 * firebaseAuthWithGoogle to those callbacks.
 */
package com.dravinor.witcher.activites.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.dravinor.witcher.HomeActivity;
import com.dravinor.witcher.R;
import com.dravinor.witcher.litepal_models.FavAnime;
import com.dravinor.witcher.models.user_models.UserModel;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.firestore.FirebaseFirestore;

import org.litepal.LitePal;

/**
 * Silences deprecation warnings for the whole class, including those from the GoogleSignIn calls.
 */
@SuppressWarnings("deprecation")
public class SocialSignInActivity extends AppCompatActivity {

    /**
     * Its callbacks are registered in onCreate, before any tap can start a lookup.
     */
    private final SignUpHelper signUpHelper = new SignUpHelper();
    /**
     * Registered as a field initializer because registerForActivityResult must run before the
     * activity is started.
     */
    private final ActivityResultLauncher<Intent> googleLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        // A non-OK result code or missing data is treated as a cancellation.
                        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                            Task<GoogleSignInAccount> task =
                                    GoogleSignIn.getSignedInAccountFromIntent(result.getData());
                            try {
                                // getResult rethrows the sign-in failure, so an ApiException lands
                                // in the catch.
                                GoogleSignInAccount account = task.getResult(Exception.class);
                                if (account != null) {
                                    // The ID token is present only because the options call
                                    // requestIdToken.
                                    firebaseAuthWithGoogle(account.getIdToken());
                                } else {
                                    showError("حساب جوجل غير موجود");
                                    setLoading(false);
                                }
                            } catch (Exception e) {
                                showError("فشل تسجيل الدخول");
                                setLoading(false);
                            }
                        } else {
                            showError("تم الغاء تسجيل الدخول");
                            setLoading(false);
                        }
                    });
    /**
     * Serves both as the sign-in button and as the view every Snackbar is anchored to.
     */
    ImageView googleSignIn;
    private GoogleSignInClient googleClient;
    private FirebaseAuth auth;
    private LinearLayout signInLayout;
    /**
     * changeSignInVis shows this in place of signInLayout while Firebase works.
     */
    private ProgressBar lottieAnimationView;
    // User data
    private String uid, email, userName, picUri;


    /**
     * Public no-argument constructor, which the system needs to create the activity; it does
     * nothing else.
     */
    public SocialSignInActivity() {
    }

    /**
     * Callers pass opposite values: (INVISIBLE, VISIBLE) while work is running and (VISIBLE,
     * INVISIBLE) to give the buttons back.
     */
    private void changeSignInVis(int signInVisibility, int lottieVisibility) {
        signInLayout.setVisibility(signInVisibility);
        lottieAnimationView.setVisibility(lottieVisibility);
    }

    /**
     * Hides the buttons while Firebase exchanges the Google ID token. Both failure branches
     * restore them and re-enable the button.
     */
    private void firebaseAuthWithGoogle(String idToken) {
        changeSignInVis(View.INVISIBLE, View.VISIBLE);
        // The second argument is the access token, which this credential does not need.
        AuthCredential credential = GoogleAuthProvider.getCredential(idToken, null);
        // The listener is tied to this activity and is removed when the activity stops, so a
        // result that arrives after that is not handled.
        auth.signInWithCredential(credential)
                .addOnCompleteListener(this, task -> {
                    if (task.isSuccessful()) {
                        FirebaseUser user = auth.getCurrentUser();
                        if (user != null) {
                            // Kept in fields because onCheckUserExist may later need them to build
                            // a new account.
                            uid = user.getUid();
                            email = user.getEmail();
                            userName = user.getDisplayName();
                            // A Google account without a photo leaves picUri null.
                            picUri = user.getPhotoUrl() != null ? user.getPhotoUrl().toString() : null;

                            // Local favourites are wiped as soon as Firebase sign-in succeeds,
                            // before the user document is checked.
                            LitePal.deleteAll(FavAnime.class);
                            // The result returns in onCheckUserExist.
                            signUpHelper.checkUserIfExist("email", email);

                        } else {
                            // The sign-in produced no current user, so the buttons come back and
                            // the user can try again.
                            showError(getString(R.string.general_error));
                            setLoading(false);
                            changeSignInVis(View.VISIBLE, View.INVISIBLE);
                        }
                    } else {
                        // Any Firebase failure, such as a rejected token, shows the general error.
                        showError(getString(R.string.general_error));
                        setLoading(false);
                        changeSignInVis(View.VISIBLE, View.INVISIBLE);
                    }
                });
    }

    private void revokeAccess() {
        auth.signOut();
        googleClient.revokeAccess();
    }


    /**
     * Disabling the button blocks a second picker launch while one is in flight. Every failure
     * path calls this with false to re-enable it.
     */
    private void setLoading(boolean loading) {

        // Only the button's enabled state changes; changeSignInVis handles the visibility of the
        // layouts.
        if (loading) {

            googleSignIn.setEnabled(false);
        } else {
            googleSignIn.setEnabled(true);
        }
    }


    private void showError(String message) {
        // The Snackbar is anchored to the button, which it uses to find a parent view to show in.
        Snackbar.make(googleSignIn, message, Snackbar.LENGTH_LONG).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_social_sign_in2);

        googleSignIn = findViewById(R.id.google_sign_in_image);
        TextView signInText = findViewById(R.id.sign_in_text);
        TextView signUpText = findViewById(R.id.sign_up_text);
        signInLayout = findViewById(R.id.sign_in_layout);
        lottieAnimationView = findViewById(R.id.lottie_animation_view);

        auth = FirebaseAuth.getInstance();

        // Google Sign In configurations
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        // firebaseAuthWithGoogle needs the ID token requested above. Without requestIdToken,
        // getIdToken returns null.
        googleClient = GoogleSignIn.getClient(this, gso);

        // Handle Google Sign In
        googleSignIn.setOnClickListener(view -> {
            // Disabled before the asynchronous signOut, so a second tap cannot queue another
            // picker.
            setLoading(true);

            // The picker is launched only after signOut completes, so it asks for an account
            // instead of reusing the last one.
            googleClient.signOut().addOnCompleteListener(task -> {
                Intent signInIntent = googleClient.getSignInIntent();
                // The result comes back in googleLauncher's callback.
                googleLauncher.launch(signInIntent);
            });


        });

        // For an existing user: save to prefs, go home, then backfill missing fields. Otherwise a
        // new account is uploaded, and its result returns in onUploadUserData.
        signUpHelper.setOnSignUpHelper(new SignUpHelper.onSignUpHelper() {
            @Override
            public void onCheckUserExist(boolean check, @Nullable UserModel userModel) {
                if (check) {
                    SignUpHelper.saveUserDataInPref(SocialSignInActivity.this, userModel);
                    // Home is started before updateData runs. Its writes are not awaited, and
                    // finish follows immediately.
                    startActivity(new Intent(SocialSignInActivity.this, HomeActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    // Uses the uid field filled in firebaseAuthWithGoogle, which always runs
                    // before this callback.
                    updateData(userModel);
                    finish();
                } else {
                    // The new account uses the Firebase uid and "google" as the sign-in method.
                    signUpHelper.uploadUserData2(uid, email, userName, picUri, "google");
                }
            }

            @Override
            public void onUploadUserData(UserModel newUser, boolean check) {

                if (check) {
                    // The freshly uploaded record becomes the saved user, exactly as an existing
                    // record would.
                    SignUpHelper.saveUserDataInPref(SocialSignInActivity.this, newUser);
                    // Only this path re-enables the button, while the existing-user path leaves it
                    // disabled as the screen closes.
                    setLoading(false);

                    startActivity(new Intent(SocialSignInActivity.this, HomeActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));

                    finish();
                } else {
                    // A failed upload shows a toast rather than a Snackbar and gives the buttons
                    // back for another try.
                    Toast.makeText(SocialSignInActivity.this,
                            getResources().getString(R.string.general_error),
                            Toast.LENGTH_SHORT).show();
                    setLoading(false);
                    changeSignInVis(View.VISIBLE, View.INVISIBLE);
                }

            }
        });

        // Both links open their screen on top of this one, so Back returns here.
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
    }

    /**
     * Only calls super, so no signed-in check happens when the screen starts.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    // sign out from all accounts
    private void signOutAll() {
        auth.signOut();
        googleClient.signOut();
    }

    /**
     * Fields are written only where they are null, so an existing uid or sign_in_method is never
     * overwritten. The doc id builds the "users/<docId>" path.
     */
    private void updateData(UserModel model) {

        // For a record with docId "abc" and no uid, this writes the signed-in Firebase uid into
        // users/abc.
        if (model.getUid() == null) {
            FirebaseFirestore.getInstance().document("users/" + model.getDocId())
                    .update("uid", uid);
        }

        // This update is separate from the uid one, so a record missing both fields gets two
        // writes, and neither is awaited.
        if (model.getSign_in_method() == null) {
            FirebaseFirestore.getInstance().document("users/" + model.getDocId())
                    .update("sign_in_method", "google");
        }
    }
}
