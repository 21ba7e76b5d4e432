// Stand-in for the YouTube player API: the activity that hosts a YouTubePlayerView.
package com.google.android.youtube.player;

import android.app.Activity;

/**
 * Empty here; the library's class also manages the lifecycle of its player views.
 */
public class YouTubeBaseActivity extends Activity {
}
