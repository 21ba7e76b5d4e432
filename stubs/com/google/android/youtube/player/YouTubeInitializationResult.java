// Stand-in for the YouTube player API: why a player could not start (the YouTube service is
// not on this device).
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    /**
     * This is the only value here; the library also has SUCCESS and other reasons.
     */
    SERVICE_MISSING
}
