// Small working replacement for the TouchImageView library: a plain ImageView (no pinch zoom);
// the app only loads an image into it and listens for clicks.
package com.ortiz.touchview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TouchImageView extends ImageView {
    /**
     * Only the layout-inflation constructor exists here.
     */
    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
