/*
 * Signs a user in with a Google account and sends them to the home screen once a matching user
 * record is found or created. Tapping the Google image clears any cached Google session and
 * launches the sign-in intent. The result arrives in onActivityResult, and handleSignInResult
 * copies the email, name, photo and id into fields. The SignUpHelper callbacks read those fields:
 * an existing user is saved to preferences, gets the Google id written to Firestore and has local
 * favourites cleared, while a missing user is uploaded first. The form and progress bar swap
 * visibility while the lookup runs and swap back on failure.
 */
package com.example.animewitcher.signup;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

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

public class SocialSignInActivity extends AppCompatActivity {

    private GoogleSignInClient mGoogleSignInClient;
    private ImageView googleSignIn;
    private ImageView facebookSignIn;
    /**
     * Request code passed to startActivityForResult and matched in onActivityResult; results with
     * any other code are not handled here.
     */
    private static final int RC_SIGN_IN = 1;
    /**
     * Filled from the Google account in handleSignInResult and read later by the onCheckUserExist
     * callback when a new user must be uploaded; currentPass is set to null for Google accounts.
     */
    private String currentEmail, currentName, currentPass;
    private String picUri, googleId;
    private LinearLayout signInLayout;
    private ProgressBar lottieAnimationView;
    /**
     * Its listener is registered in onCreate, so lookups started later in handleSignInResult
     * report back through that listener.
     */
    private final SignUpHelper signUpHelper = new SignUpHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_social_sign_in);

        initToolbar();

        TextView signIn = findViewById(R.id.sign_in_text);
        TextView signUp = findViewById(R.id.sign_up_text);
        googleSignIn = findViewById(R.id.google_sign_in_image);
        facebookSignIn = findViewById(R.id.facebook_sign_in_image);
        signInLayout = findViewById(R.id.sign_in_layout);
        lottieAnimationView = findViewById(R.id.lottie_animation_view);

        // requestEmail makes getEmail return the address that is sent with the Google id for the
        // user lookup.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        googleSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    // Clearing the cached Google session first makes the sign-in intent offer the
                    // account chooser instead of reusing the last account.
                    mGoogleSignInClient.signOut();
                }catch (Exception e){

                }
                signInWithGoogle();
            }
        });
        facebookSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(SocialSignInActivity.this, SignInActivity.class));
            }
        });
        signUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(SocialSignInActivity.this, SignUpActivity.class));
            }
        });
        signUpHelper.setOnSignUpHelper(new SignUpHelper.onSignUpHelper() {
            @Override
            public void onCheckUserExist(boolean exist, UserModel userModel) {
                // Preferences and the Firestore google_id are written before local data is
                // cleared, the home screen opens and this activity finishes.
                if(exist){
                    SignUpHelper.saveUserDataInPref(SocialSignInActivity.this, userModel);
                    updateGoogleId(userModel);
                    // Deletes every FavAnime row in the local LitePal database before the home
                    // screen opens.
                    eraseLocalData();

                    sendToHomeActivity();
                    finish();
                }else{
                    // No record matched, so a new one is created from the account fields; the
                    // outcome comes back in onUploadUserData.
                    signUpHelper.uploadUserData(currentEmail, currentName, currentPass, picUri, googleId);
                }
            }

            @Override
            public void onUploadUserData(UserModel userModel, boolean success) {
                if(success){
                    SignUpHelper.saveUserDataInPref(SocialSignInActivity.this, userModel);
                    eraseLocalData();

                    sendToHomeActivity();
                    finish();
                }else{
                    Toast.makeText(SocialSignInActivity.this, "خطأ في التسجيل!", Toast.LENGTH_SHORT).show();
                    // Restores the sign-in form and hides the progress bar so the user can try
                    // again.
                    changeSignInVis(View.VISIBLE, View.INVISIBLE);
                }
            }
        });
        // A view holds a single click listener, so this lambda replaces the empty one set earlier
        // on the same image.
        facebookSignIn.setOnClickListener(view -> {
            Toast.makeText(SocialSignInActivity.this, "سيتم اضافة التسجيل بالفيس بوك قريبا", Toast.LENGTH_SHORT).show();
        });
    }

    private void updateGoogleId(UserModel userModel){
        // Writes the current Google id to the matched user's document; the returned task is not
        // awaited, so navigation goes ahead whatever the write's outcome.
        FirebaseFirestore.getInstance().collection("users")
                .document(userModel.getDocId())
                .update("google_id", googleId);
    }

    private void eraseLocalData(){
        LitePal.deleteAll(FavAnime.class);
    }

    private void sendToHomeActivity(){
        Intent i = new Intent(SocialSignInActivity.this, HomeActivity.class);
        // NEW_TASK combined with CLEAR_TASK empties the back stack, so Back from the home screen
        // cannot return to the sign-in screens.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }
    private void signInWithGoogle(){
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            // A cancelled or failed sign-in comes back as a task whose getResult throws, which
            // handleSignInResult catches.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        // Hides the form and shows the progress bar before the result is read; each path below
        // either hands off to SignUpHelper or restores the form.
        changeSignInVis(View.INVISIBLE, View.VISIBLE);
        try {
            // Throws ApiException when sign-in failed or was cancelled, which lands in the catch
            // below.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            currentEmail = account.getEmail();
            currentName = account.getDisplayName();
            currentPass = null;
            if(account.getPhotoUrl() != null)
                picUri = account.getPhotoUrl().toString();
            googleId = account.getId();

            signUpHelper.checkUserIfExistWithGoogleId(googleId, currentEmail);

        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            Log.w("Google Sign In", "signInResult:failed code=" + e.getStatusCode());
            Toast.makeText(SocialSignInActivity.this, "حدث خطأ في جلب البيانات!", Toast.LENGTH_SHORT).show();
            changeSignInVis(View.VISIBLE, View.INVISIBLE);
        }
    }

    /**
     * The first value applies to the form and the second to the progress bar; callers pass
     * opposite visibilities to swap the two.
     */
    private void changeSignInVis(int visibility1, int visibility2) {
        signInLayout.setVisibility(visibility1);
        lottieAnimationView.setVisibility(visibility2);
    }

    private void initToolbar() {
        MaterialToolbar toolbar = findViewById(R.id.material_toolbar);
        toolbar.setTitle("تسجيل الدخول");
        // The navigation icon finishes this activity, returning to whichever screen launched it.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
