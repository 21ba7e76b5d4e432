// Stand-in for the YouTube player API: the player and its initialisation callbacks.
package com.google.android.youtube.player;

public interface YouTubePlayer {
    /**
     * Only loadVideo is declared here; the library's player also has playback controls and
     * listeners.
     */
    void loadVideo(String videoId);

    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }
}
