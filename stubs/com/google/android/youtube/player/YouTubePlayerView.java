// Stand-in for the YouTube player API: an empty view with no player behind it; initialize
// reports (on the main looper) that the YouTube service is missing.
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {
    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        // The developer key is ignored, so the library's DEVELOPER_KEY_INVALID result can't occur.
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationFailure(
                this, YouTubeInitializationResult.SERVICE_MISSING));
    }
}
