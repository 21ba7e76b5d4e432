// Stand-in for the Cloud Functions client: callables run in this process (see
// HttpsCallableReference), so every region gives the same instance.
package com.google.firebase.functions;

public class FirebaseFunctions {

    private static final FirebaseFunctions INSTANCE = new FirebaseFunctions();

    public static FirebaseFunctions getInstance() {
        return INSTANCE;
    }

    /**
     * Ignores region; Firebase keeps one instance per region.
     */
    public static FirebaseFunctions getInstance(String region) {
        return INSTANCE;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name);
    }
}
