// Stand-in for Firestore's SetOptions: merge() makes set() keep the fields it does not name.
package com.google.firebase.firestore;

public final class SetOptions {

    private SetOptions() {
    }

    public static SetOptions merge() {
        // A new object on each call, where the real client's merge() returns one shared instance.
        return new SetOptions();
    }
}
