/*
 * Completion handler for a user_anime query: when exactly one document comes back, it writes the
 * fixed value "ddd" into that document's fire_update_list field under the current user's path.
 */
package com.example.animewitcher;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

class HomeActivity$12 implements OnCompleteListener<QuerySnapshot> {
    final HomeActivity activity;

    HomeActivity$12(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(Task<QuerySnapshot> task) {
        // A failed task, zero or several results, or a null first entry all skip the write; the
        // double negation amounts to requiring all three success conditions.
        if (!(!task.isSuccessful() || task.getResult().size() != 1 || task.getResult().getDocuments().get(0) == null)) {
            FirebaseFirestore.getInstance().document("users/" + HomeActivity.access$500(this.activity) + "/user_anime/" + ((DocumentSnapshot) task.getResult().getDocuments().get(0)).getId()).update("fire_update_list", "ddd", new Object[0]);
        }
    }
}
