/*
 * Sign-in completion handler that calls access$800 on the activity only when the authentication
 * task succeeds; failures do nothing.
 */
package com.example.animewitcher;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;

class HomeActivity$13 implements OnCompleteListener<AuthResult> {
    final HomeActivity activity;

    HomeActivity$13(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(Task<AuthResult> task) {
        if (task.isSuccessful()) {
            HomeActivity.access$800(this.activity);
        }
    }
}
