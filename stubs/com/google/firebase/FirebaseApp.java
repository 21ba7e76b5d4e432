// Stand-in for the Firebase app object: keeps the application context for the other stand-ins.
// Each initializeApp call replaces the app, so a new Application (a new Robolectric test) starts
// with fresh per-app state such as FirebaseAuth's accounts.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp instance;

    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        // Replaces any existing app and reads no options; the library returns the existing default
        // app instead.
        instance = new FirebaseApp(context.getApplicationContext());
        return instance;
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        }
        return instance;
    }

    public Context getApplicationContext() {
        return context;
    }
}
