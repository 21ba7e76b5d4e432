/*
 * Success handler for the version settings document. It maps the document to VersionSettings and
 * can raise two independent prompts, an update dialog and a notice, and both can fire for the same
 * snapshot.
 */
package com.example.animewitcher;

import com.example.animewitcher.utils.version_settings.VersionSettings;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;

class HomeActivity$21 implements OnSuccessListener<DocumentSnapshot> {
    final HomeActivity activity;

    HomeActivity$21(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(DocumentSnapshot documentSnapshot) {
        VersionSettings versionSettings = (VersionSettings) documentSnapshot.toObject(VersionSettings.class);
        // An update prompt shows only when the server's last_version exceeds the local 37; for
        // example, 38 triggers it and 37 does not.
        if (versionSettings.getUpdate() != null && 37 < versionSettings.getUpdate().getLast_version()) {
            HomeActivity.access$1100(this.activity, versionSettings.getUpdate().getForce_upgrade(), versionSettings.getUpdate().getMessage());
        }
        // The notice is shown whenever a notify block exists, with no version condition.
        if (versionSettings.getNotify() != null) {
            HomeActivity.access$1200(this.activity, versionSettings.getNotify().isForce(), versionSettings.getNotify().getMessage(), versionSettings.getNotify().getBtnTitle());
        }
    }
}
